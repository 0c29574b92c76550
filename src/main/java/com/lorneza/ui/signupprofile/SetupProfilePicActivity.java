/*
 * Lets the user pick a profile picture, crop it, preview it and upload it, either as the last
 * signup step or, with flag "1", as an update of an existing picture. onCreate reads the FLAG
 * extra before setupViews, which uses it to choose between the signup layout (Skip and Finish) and
 * the update layout (Update button, current picture shown). Tapping the image or the floating
 * button opens ImagePickerDialog; its onImageSelected callback starts the crop screen with request
 * code 102, and onActivityResult stores the cropped file path in imagePath and shows it. Finish
 * checks that imagePath is set, then uploadProfileImage sends it and, on success, saves the
 * profile, posts an update notification and leaves the screen.
 */
package com.lorneza.ui.signupprofile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.bumptech.glide.Glide;
import com.lorneza.R;
import com.lorneza.ui.BaseActivity;
import com.lorneza.util.DialogUtils;
import com.lorneza.util.ImageLoader;
import com.lorneza.util2.NotificationCenter;
import com.lorneza.util2.PreferenceHelper;
import com.lorneza.util2.StoragePaths;
import com.lorneza.media.ImagePickerDialog;
import com.lorneza.media.MediaHelper;
import com.lorneza.custom.CircleImageView;
import com.lorneza.retrofit.RemoteCallback;
import com.lorneza.retrofit.WebAPIManager;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class SetupProfilePicActivity extends BaseActivity implements View.OnClickListener, ImagePickerDialog.Callback2 {
    private HashMap viewCache;
    /**
     * Local file path of the cropped image; it stays null until a crop succeeds, which keeps
     * validateImage from letting an upload start.
     */
    private String imagePath;
    /**
     * "1" selects update mode; the default "0" is replaced in onCreate by the FLAG extra whenever
     * the Intent has extras.
     */
    private String flag = "0";

    public static final Starter starter = new Starter(null);

    public static final class Starter {
        private Starter() {
        }

        public Starter(DefaultConstructorMarker marker) {
            this();
        }

        public final void start(Context context, String flag) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(flag, "flag");
            Intent intent = new Intent(context, SetupProfilePicActivity.class);
            // Stored under the same "FLAG" key that onCreate reads back.
            intent.putExtra("FLAG", flag);
            context.startActivity(intent);
        }
    }

    /**
     * Relies on flag already being read from the Intent, which is why onCreate calls this last.
     */
    private final void setupViews() {

        ((FrameLayout) findCachedView(R.id.flImageContainer)).setOnClickListener(this);
        ((AppCompatButton) this.findCachedView(R.id.btnSkip)).setOnClickListener(this);
        ((AppCompatButton) this.findCachedView(R.id.btnFinish)).setOnClickListener(this);
        ((FloatingActionButton) this.findCachedView(R.id.fabProfilePic)).setOnClickListener(this);

        // Flag "1" means an existing profile picture is being updated
        if (StringsKt.equals(flag, "1", false)) {
            ((AppCompatButton) this.findCachedView(R.id.btnFinish)).setText(getString(R.string.update));
            ((AppCompatButton) this.findCachedView(R.id.btnSkip)).setVisibility(View.GONE);
            // In update mode a stored profile is required; without one this throws rather than
            // showing an empty picture.
            ProfileResponse profile = PreferenceHelper.Companion.getInstance().getProfile();
            if (profile == null) {
                Intrinsics.throwNpe();
            }
            ImageLoader.load((ImageView) findCachedView(R.id.civProfilePic), "" + profile.getImage());
        }
    }

    private final boolean validateImage() {
        // Covers both a null path (no crop yet) and an empty one.
        if (TextUtils.isEmpty(this.imagePath)) {
            String message = this.getString(R.string.please_select_profile_image);
            Intrinsics.checkExpressionValueIsNotNull(message, "getString(R.string.please_select_profile_image)");
            DialogUtils.showError(this, message);
            return false;
        }

        return true;
    }

    private final void openMain() {
        startActivity(MainActivity.companion.createIntent(this));
        // Finishing here keeps Back on the main screen from returning to this step.
        finish();
    }

    private final void openImagePicker() {
        // The requested image is cropped before use, via onImageSelected.
        ImagePickerDialog picker = ImagePickerDialog.newInstance(1, "profile_", 0, 0);
        // The choice comes back through the Callback2 methods this activity implements, mainly
        // onImageSelected.
        picker.showDialog(this.getSupportFragmentManager());
    }

    private final void uploadProfileImage() {
        DialogUtils.showProgress(this);
        // Sends only the cropped file at imagePath; the progress dialog stays up until a callback
        // hides it, each of which does so first.
        WebAPIManager.Companion.newInstance().updateProfileImage(this.imagePath, new RemoteCallback() {
            public void onProfileUpdated(ProfileResponse profile) {
                DialogUtils.hideProgress(SetupProfilePicActivity.this);
                // Same merge rule as the text profile: update the stored profile if one exists,
                // otherwise store the response as it is.
                ProfileResponse saved = PreferenceHelper.Companion.getInstance().getProfile();
                if (saved != null) {
                    if (profile == null) {
                        Intrinsics.throwNpe();
                    }
                    saved.update(profile);
                    PreferenceHelper.Companion.getInstance().saveProfile(saved);
                } else {
                    PreferenceHelper preferences = PreferenceHelper.Companion.getInstance();
                    if (profile == null) {
                        Intrinsics.throwNpe();
                    }
                    preferences.saveProfile(profile);
                }

                // Posted after saving, so listeners that reload the profile see the new picture.
                NotificationCenter.Companion.getInstance().postNotification("UPDATE_PROFILE");
                // In signup mode the main screen is opened next; in update mode the activity just
                // closes, returning to whatever opened it.
                if (!StringsKt.equals(SetupProfilePicActivity.this.getFlag(), "1", false)) {
                    SetupProfilePicActivity.this.startActivity(MainActivity.companion.createIntent(SetupProfilePicActivity.this));
                }

                SetupProfilePicActivity.this.finish();
            }

            @Override
            public void onEmptyResponse() {
                DialogUtils.hideProgress(SetupProfilePicActivity.this);
                DialogUtils.showMessage(SetupProfilePicActivity.this, R.string.no_data_available);
            }

            @Override
            public void onUnauthorized(Throwable throwable) {
                Intrinsics.checkParameterIsNotNull(throwable, "throwable");
                DialogUtils.hideProgress(SetupProfilePicActivity.this);
                String message = throwable.getMessage();
                if (message == null) {
                    Intrinsics.throwNpe();
                }
                DialogUtils.showMessage(SetupProfilePicActivity.this, message);
                // The server message is shown before logoutToLogin leaves for the login screen.
                SetupProfilePicActivity.this.logoutToLogin();
            }

            @Override
            public void onInternetFailed() {
                DialogUtils.hideProgress(SetupProfilePicActivity.this);
                DialogUtils.showNoInternet(SetupProfilePicActivity.this);
            }

            @Override
            public void onSuccess(Object result) {
                // The generic result is cast to ProfileResponse and handled by onProfileUpdated.
                onProfileUpdated((ProfileResponse) result);
            }

            @Override
            public void onFailed(Throwable throwable) {
                Intrinsics.checkParameterIsNotNull(throwable, "throwable");
                DialogUtils.hideProgress(SetupProfilePicActivity.this);
                String message = throwable.getMessage();
                if (message == null) {
                    Intrinsics.throwNpe();
                }
                DialogUtils.showError(SetupProfilePicActivity.this, message);
            }
        });
    }

    @Override
    public void onPickerCancel() {

    }

    @Override
    public void onImageSelected(int type, String uri, String name) {
        // The cropped copy is written into the app's images directory, which is created here if it
        // is missing.
        File file = new File(StoragePaths.getInstance().imagesDir);
        if (!file.exists() && !file.mkdirs()) {
            MediaHelper.ensureImageDirectory();
        }

        String temp_file_name = MediaHelper.createImageName("crop_");
        // The crop output goes to a new file in that directory, so the picked source file is never
        // overwritten.
        String path = file.getPath() + File.separator + temp_file_name;
        CropProfilePicActivity.Companion companion = CropProfilePicActivity.Companion;
        Context context = this;
        Uri cropUri = Uri.fromFile(new File(uri));
        Intrinsics.checkExpressionValueIsNotNull(cropUri, "Uri.fromFile(File(uri))");
        Uri outputUri = Uri.fromFile(new File(path));
        Intrinsics.checkExpressionValueIsNotNull(outputUri, "Uri.fromFile(File(path))");
        // Request code 102 is the value onActivityResult checks to recognise the crop result.
        startActivityForResult(companion.createIntent(context, cropUri, outputUri), 102);
    }

    @Override
    public void onImagesSelected(int requestCode, ArrayList<String> paths) {

    }

    @Override
    public View findCachedView(int id) {
        // findViewById returning null is stored too, but a null entry looks like a miss, so such
        // ids are looked up again on each call.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }

    /**
     * Read from the upload callback to decide whether to open the main screen after success.
     */
    public final String getFlag() {
        return this.flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed crop leaves imagePath and the preview unchanged.
        if (resultCode == RESULT_OK && requestCode == 102 && data != null) {
            // Throws if the crop screen reported success without an output Uri under that key.
            Uri uri = (Uri) data.getParcelableExtra("com.yalantis.ucrop.OutputUri");
            Intrinsics.checkExpressionValueIsNotNull(uri, "uri");
            this.imagePath = uri.getPath();
            // The same cached CircleImageView is both Glide's lifecycle anchor and the target, so
            // the new picture replaces the preview straight away.
            Glide.with((CircleImageView) this.findCachedView(R.id.civProfilePic)).load(this.imagePath).into((CircleImageView) this.findCachedView(R.id.civProfilePic));
        }

    }

    @Override
    public void onClick(View v) {
        Integer viewId;
        if (v != null) {
            viewId = v.getId();
        } else {
            viewId = null;
        }

        // The image container and the floating button both open the picker; otherwise Skip goes to
        // the main screen without uploading, and Finish uploads only once validateImage passes. A
        // null view does nothing.
        if ((viewId == null || viewId != R.id.flImageContainer) && (viewId == null || viewId != R.id.fabProfilePic)) {
            if (viewId != null && viewId == R.id.btnSkip) {
                this.openMain();
            } else if (viewId != null && viewId == R.id.btnFinish && this.validateImage()) {
                this.uploadProfileImage();
            }
        } else {
            this.openImagePicker();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_setup_profile_pic);
        Intent intent = this.getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        // With no extras, flag keeps its default "0"; with extras but no FLAG key, getString gives
        // null, which also fails the comparison with "1".
        if (intent.getExtras() != null) {
            Intent intent1 = this.getIntent();
            Intrinsics.checkExpressionValueIsNotNull(intent1, "intent");
            flag = intent1.getExtras().getString("FLAG");
        }

        // Called after flag is set, since setupViews uses flag to choose the layout variant.
        this.setupViews();
    }
}
