/*
 * Lets the user crop a chosen picture in the uCrop GestureCropImageView. createIntent packs an
 * input and an output URI into extras; onCreate reads them back under the same keys and, when both
 * are present, loads the image with rotation off. A seek bar zooms the image, the crop button
 * saves the cropped bitmap and returns its URI with size and offset extras, and the skip button
 * returns the original input URI. Each of these ends the activity; a crop failure returns result
 * code 96 with the throwable.
 */
package com.lorneza.ui.signupprofile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.lorneza.R;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CropProfilePicActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Seek bar progress seen at the previous callback; it starts at 1, so the first change is
     * measured from 1 rather than from the bar's initial progress.
     */
    private float lastScale = 1.0F;
    private Uri inputUri;
    private Uri outputUri;
    /**
     * Format and quality passed to cropAndSaveImage; the format is the library's default and the
     * quality is 90.
     */
    private Bitmap.CompressFormat compressFormat = UCropActivity.DEFAULT_COMPRESS_FORMAT;
    private int compressQuality = 90;
    private static String inputUriKey;
    private static String outputUriKey;
    public static final CropProfilePicActivity.Companion Companion;
    /**
     * Lazily created map from view id to the View found for it, filled by getView.
     */
    private HashMap viewCache;

    /**
     * Looks up a view once and reuses it; a null result is stored but retried next time, since get
     * returns null for it.
     */
    public View getView(int id) {
        if (null == viewCache) {
            viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (null == view) {
            view = findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    private final void setupViews() {
        ((GestureCropImageView) this.getView(R.id.civProfilePic)).setRotateEnabled(false);
        ((SeekBar) this.getView(R.id.seekbarScale)).setOnSeekBarChangeListener(this);
        ((AppCompatButton) this.getView(R.id.btnCrop)).setOnClickListener(this);
        ((AppCompatButton) this.getView(R.id.btnSkipCrop)).setOnClickListener(this);
        // Without both URIs the crop view gets no image; a load failure is printed and the screen
        // still opens.
        if (this.inputUri != null && outputUri != null) {
            try {
                ((GestureCropImageView)this.getView(R.id.civProfilePic)).setImageUri(this.inputUri,outputUri);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Saves asynchronously; both the success and failure callbacks set a result first and then
     * finish the activity.
     */
    protected final void cropImage() {
        ((GestureCropImageView)this.getView(R.id.civProfilePic)).cropAndSaveImage(compressFormat,compressQuality,new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                Intrinsics.checkParameterIsNotNull(resultUri, "resultUri");
                // The aspect ratio is read from the crop view at callback time and passed on with
                // the offsets and size the library reports.
                CropProfilePicActivity.this.onCropSuccess(resultUri,((GestureCropImageView)CropProfilePicActivity.this.getView(R.id.civProfilePic)).getTargetAspectRatio(),offsetX,offsetY,imageWidth,imageHeight);
                CropProfilePicActivity.this.finish();
            }

             @Override
             public void onCropFailure(Throwable t) {
                Intrinsics.checkParameterIsNotNull(t, "t");
                CropProfilePicActivity.this.onCropError(t);
                CropProfilePicActivity.this.finish();
             }
        });
    }

    protected final void onCropSuccess(Uri uri,float aspectRatio,int offsetX,int offsetY,int imageWidth,int imageHeight) {
        Intrinsics.checkParameterIsNotNull(uri, "uri");
        Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
        // The result carries the cropped URI, aspect ratio, width, height and both offsets, each
        // under its own uCrop-prefixed key.
        Intent intent = (new Intent()).putExtra("com.yalantis.ucrop.OutputUri", uri).putExtra("com.yalantis.ucrop.CropAspectRatio", aspectRatio).putExtra("com.yalantis.ucrop.ImageWidth", imageWidth).putExtra("com.yalantis.ucrop.ImageHeight", imageHeight).putExtra("com.yalantis.ucrop.OffsetX", offsetX).putExtra("com.yalantis.ucrop.OffsetY", offsetY);
        this.setResult(RESULT_OK, intent);
    }

    protected final void onCropError(Throwable throwable) {
        Intrinsics.checkParameterIsNotNull(throwable, "throwable");
        Intent intent = (new Intent()).putExtra("com.yalantis.ucrop.Error", throwable);
        // Result code 96 with the throwable under the error key, so a caller checking only for
        // RESULT_OK sees this as not cropped.
        this.setResult(96, intent);
    }

    @Override
    public void onClick(View v) {
        Integer viewId = v != null ? v.getId() : null;
        int targetId = R.id.btnCrop;
        if (viewId != null && viewId == targetId) {
            this.cropImage();
        } else {
            targetId = R.id.btnSkipCrop;
            if (viewId != null && viewId == targetId) {
                // Skipping hands back the input URI under the same output key as a crop, but
                // without size, offset or aspect ratio extras.
                this.setResult(RESULT_OK, (new Intent()).putExtra("com.yalantis.ucrop.OutputUri", this.inputUri));
                this.finish();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_crop_profile_pic);
        Intent intent = this.getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        Bundle extras = intent.getExtras();
        // Missing extras leave both URIs null, and setupViews then loads no image.
        this.inputUri = extras != null ? (Uri) extras.getParcelable(inputUriKey) : null;
        this.outputUri = extras != null ? (Uri) extras.getParcelable(outputUriKey) : null;
        this.setupViews();
    }

    // Zooms by the change in seek bar progress since the previous callback.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Negative means progress rose since the last callback. The target is the current scale
        // plus the change times one 1500th of the span between max and min scale; e.g. a rise from
        // 10 to 14 adds 4 × (max − min) / 1500, and a drop subtracts the same way. The sign only
        // picks which zoom call receives it, zero going to zoomInImage.
        float scale = lastScale - (float)((SeekBar)getView(R.id.seekbarScale)).getProgress();
        if (scale < 0.0F) {
            ((GestureCropImageView) getView(R.id.civProfilePic)).zoomOutImage(((GestureCropImageView) CropProfilePicActivity.this.getView(R.id.civProfilePic)).getCurrentScale() + -scale * ((((GestureCropImageView)CropProfilePicActivity.this.getView(R.id.civProfilePic)).getMaxScale() - ((GestureCropImageView) CropProfilePicActivity.this.getView(R.id.civProfilePic)).getMinScale()) / 1500F));
        } else {
            ((GestureCropImageView) getView(R.id.civProfilePic)).zoomInImage(((GestureCropImageView) CropProfilePicActivity.this.getView(R.id.civProfilePic)).getCurrentScale() + -scale * ((((GestureCropImageView)CropProfilePicActivity.this.getView(R.id.civProfilePic)).getMaxScale() - ((GestureCropImageView) CropProfilePicActivity.this.getView(R.id.civProfilePic)).getMinScale()) / 1500F));
        }
        // Stored after zooming so the next callback measures only its own change.
        this.lastScale = (float)((SeekBar)this.getView(R.id.seekbarScale)).getProgress();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * All three arguments are checked for null; both URIs go into one Bundle under the keys
         * onCreate reads.
         */
        public final Intent createIntent(Context context, Uri inputUri, Uri outputUri) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(inputUri, "inputUri");
            Intrinsics.checkParameterIsNotNull(outputUri, "outputUri");
            Bundle args = new Bundle();
            args.putParcelable(CropProfilePicActivity.getInputUriKey(), inputUri);
            args.putParcelable(CropProfilePicActivity.getOutputUriKey(), outputUri);
            Intent intent = (new Intent(context, CropProfilePicActivity.class)).putExtras(args);
            return intent;
        }
    }

    public static final String getInputUriKey() {
        return inputUriKey;
    }

    public static final String getOutputUriKey() {
        return outputUriKey;
    }

    static {
        // Key strings shared by createIntent and onCreate, so changing them changes both sides
        // together.
        inputUriKey = "KEY_INPUT_URI";
        outputUriKey = "KEY_OUTPUT_URI";
        Companion = new CropProfilePicActivity.Companion((DefaultConstructorMarker)null);
        inputUriKey = "KEY_INPUT_URI";
        outputUriKey = "KEY_OUTPUT_URI";
    }
}
