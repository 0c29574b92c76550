/*
 * Collects a first name, last name and bio, checks them, sends them to the server and then opens
 * the interest-area screen. onCreate inflates the layout and calls setupViews, which wires the bio
 * counter and the Next button and pre-fills the fields from the profile kept by PreferenceHelper,
 * if there is one. A Next click runs validateInput and, only when that passes, submitProfile,
 * which shows a progress dialog and posts an update request whose callbacks each hide it again. On
 * success the returned profile is merged into the stored one, or stored as it is, before
 * navigating on. All view lookups go through findCachedView.
 */
package com.lorneza.ui.signupprofile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import com.lorneza.R;
import com.lorneza.ui.BaseActivity;
import com.lorneza.util.DialogUtils;
import com.lorneza.util2.PreferenceHelper;
import com.lorneza.retrofit.RemoteCallback;
import com.lorneza.retrofit.WebAPIManager;
import com.lorneza.retrofit.request.UpdateProfileRequest;
import com.lorneza.retrofit.response.ProfileResponse;

import java.util.HashMap;

public final class SetupProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Map from view id to the View found for it, created on the first findCachedView call rather
     * than at construction.
     */
    private HashMap viewCache;

    /**
     * Shared launcher, so callers open this screen with
     * SetupProfileActivity.starter.start(context) instead of building the Intent themselves.
     */
    public final static Starter starter = new Starter(null);

    public static final class Starter {
        private Starter() {
        }

        /**
         * The marker argument is ignored; it only gives the outer class a reachable constructor
         * next to the private one.
         */
        public Starter(DefaultConstructorMarker marker) {
            this();
        }

        public final void start(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // No extras are added, so the screen always starts from the stored profile rather than
            // from caller data.
            Intent intent = new Intent(context, SetupProfileActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Must run after setContentView in onCreate, since every lookup here resolves ids against the
     * inflated layout.
     */
    private final void setupViews() {
        ((AppCompatEditText) this.findCachedView(R.id.etBio)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows how many of the 30 bio characters are left
                TextView counterView = (TextView) SetupProfileActivity.this.findCachedView(R.id.tvBioCounter);
                // Throws if the counter view is missing from the layout instead of failing later
                // with a bare null dereference.
                Intrinsics.checkExpressionValueIsNotNull(counterView, "tvBioCounter");
                // The remaining count is 30 minus the current length, so a 12-character bio shows
                // 18; the value is recomputed on every edit, including the setText in the pre-fill
                // below.
                counterView.setText(String.valueOf(30 - ((AppCompatEditText) SetupProfileActivity.this.findCachedView(R.id.etBio)).length()));
            }
        });
        ((AppCompatButton) this.findCachedView(R.id.btnNext)).setOnClickListener(this);
        // Pre-filling happens after the watcher is attached, so a stored bio also updates the
        // counter straight away.
        ProfileResponse profile = PreferenceHelper.Companion.getInstance().getProfile();
        if (profile != null) {
            ((AppCompatEditText) this.findCachedView(R.id.etFirstName)).setText(profile.getFirstName());
            ((AppCompatEditText) this.findCachedView(R.id.etLastName)).setText(profile.getLastName());
            ((AppCompatEditText) this.findCachedView(R.id.etBio)).setText(profile.getBio());
        }
    }

    /**
     * Checks the fields in order first name, last name, bio and reports only the first empty one,
     * so at most one error dialog appears per click. TextUtils.isEmpty tests length only, so a
     * field holding just spaces passes.
     */
    private final boolean validateInput() {
        AppCompatEditText firstNameInput = (AppCompatEditText) this.findCachedView(R.id.etFirstName);
        Intrinsics.checkExpressionValueIsNotNull(firstNameInput, "etFirstName");
        String message;
        String expression;
        if (TextUtils.isEmpty(String.valueOf(firstNameInput.getText()))) {
            message = this.getString(R.string.please_enter_first_name);
            expression = "getString(R.string.please_enter_first_name)";
        } else {
            AppCompatEditText lastNameInput = (AppCompatEditText) this.findCachedView(R.id.etLastName);
            Intrinsics.checkExpressionValueIsNotNull(lastNameInput, "etLastName");
            if (TextUtils.isEmpty(String.valueOf(lastNameInput.getText()))) {
                message = this.getString(R.string.please_enter_last_name);
                expression = "getString(R.string.please_enter_last_name)";
            } else {
                AppCompatEditText bioInput = (AppCompatEditText) this.findCachedView(R.id.etBio);
                Intrinsics.checkExpressionValueIsNotNull(bioInput, "etBio");
                if (!TextUtils.isEmpty(String.valueOf(bioInput.getText()))) {
                    return true;
                }

                message = this.getString(R.string.please_enter_your_bio);
                expression = "getString(R.string.please_enter_your_bio)";
            }
        }

        // Reached only on failure; message holds the text for whichever field was empty, and
        // expression just labels that text if it is null.
        Intrinsics.checkExpressionValueIsNotNull(message, expression);
        DialogUtils.showError(this, message);
        return false;
    }

    private final void submitProfile() {
        // Field of study and education degree are sent as empty strings, since this screen has no
        // inputs for them.
        UpdateProfileRequest request = (new UpdateProfileRequest()).withFirstName(String.valueOf(((AppCompatEditText) this.findCachedView(R.id.etFirstName)).getText()))
                .withLastName(String.valueOf(((AppCompatEditText) this.findCachedView(R.id.etLastName)).getText()))
                .withBio(String.valueOf(((AppCompatEditText) this.findCachedView(R.id.etBio)).getText()))
                .withFieldOfStudy("")
                .withEducationDegree("");
        // The progress dialog stays up until one of the callbacks below hides it, each of which
        // does so first.
        DialogUtils.showProgress(this);
        WebAPIManager.Companion.newInstance()
                .updateProfile(request, new RemoteCallback() {
                    public void onProfileUpdated(ProfileResponse profile) {
                        DialogUtils.hideProgress(SetupProfileActivity.this);
                        // Merging into the saved profile keeps any stored fields the response does
                        // not carry; with nothing saved yet, the response itself becomes the
                        // stored profile.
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

                        // This activity is not finished, so Back from the interest screen returns
                        // to this form.
                        YourInterestAreaActivity.starter.start(SetupProfileActivity.this);
                    }

                    @Override
                    public void onEmptyResponse() {
                        DialogUtils.hideProgress(SetupProfileActivity.this);
                        DialogUtils.showMessage(SetupProfileActivity.this, R.string.no_data_available);
                    }

                    @Override
                    public void onUnauthorized(Throwable throwable) {
                        Intrinsics.checkParameterIsNotNull(throwable, "throwable");
                        DialogUtils.hideProgress(SetupProfileActivity.this);
                        String message = throwable.getMessage();
                        if (message == null) {
                            Intrinsics.throwNpe();
                        }
                        DialogUtils.showMessage(SetupProfileActivity.this, message);
                        // The server message is shown before logoutToLogin leaves for the login
                        // screen.
                        SetupProfileActivity.this.logoutToLogin();
                    }

                    @Override
                    public void onInternetFailed() {
                        DialogUtils.hideProgress(SetupProfileActivity.this);
                        DialogUtils.showNoInternet(SetupProfileActivity.this);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        // The generic success result is cast to ProfileResponse and handled by
                        // onProfileUpdated, so a result of another type fails with a
                        // ClassCastException.
                        onProfileUpdated((ProfileResponse) result);
                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        Intrinsics.checkParameterIsNotNull(throwable, "throwable");
                        DialogUtils.hideProgress(SetupProfileActivity.this);
                        String message = throwable.getMessage();
                        if (message == null) {
                            Intrinsics.throwNpe();
                        }
                        DialogUtils.showError(SetupProfileActivity.this, message);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_setup_profile);
        this.setupViews();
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

    @Override
    public void onClick(View v) {
        Integer viewId;
        if (v != null) {
            viewId = v.getId();
        } else {
            viewId = null;
        }

        // A null view or any id other than Next is ignored; submitProfile runs only after
        // validateInput returns true.
        if (viewId != null && viewId.intValue() == R.id.btnNext && this.validateInput()) {
            this.submitProfile();
        }

    }
}
