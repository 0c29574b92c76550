// Stand-in for uCrop's GestureCropImageView (com.yalantis:ucrop is not served). It shows the picked
// image centred behind a frame of the target aspect ratio (1:1), zooms between getMinScale() and
// getMaxScale() as its caller asks (scale 1 = the image just fills the frame), and cropAndSaveImage
// writes what the frame shows, the centred crop of the image, to the output Uri. It has no touch
// gestures.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.yalantis.ucrop.callback.BitmapCropCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GestureCropImageView extends ImageView {
    private static final int MAX_SIDE = 2048;
    /**
     * The bounds are fixed here, where uCrop derives the minimum from how the image fits the frame
     * and the maximum as a multiple of it, so its scale values differ.
     */
    private final float minScale = 1f;
    private final float maxScale = 10f;
    /**
     * Always 1:1 here, with no setter, where uCrop's ratio can be set or taken from the image.
     */
    private final float targetAspectRatio = 1f;
    private final Paint framePaint = new Paint();
    private float currentScale = 1f;
    private Bitmap bitmap;
    private Uri outputUri;

    public GestureCropImageView(Context context) {
        this(context, null);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3f);
    }

    /** The stand-in has no rotate gesture, so there is nothing to switch. */
    public void setRotateEnabled(boolean enabled) {
    }

    /**
     * Decodes on the calling thread and throws if the image cannot be read, where uCrop loads it
     * in the background and reports to its listener.
     */
    public void setImageUri(Uri imageUri, Uri outputUri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = open(imageUri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (InputStream in = open(imageUri)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        }
        if (decoded == null) throw new IOException("Cannot decode " + imageUri);
        this.bitmap = decoded;
        this.outputUri = outputUri;
        this.currentScale = minScale;
        setImageBitmap(decoded);
        updateMatrix();
    }

    public float getTargetAspectRatio() {
        return targetAspectRatio;
    }

    public float getCurrentScale() {
        return currentScale;
    }

    public float getMinScale() {
        return minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void zoomInImage(float scale) {
        zoomTo(scale);
    }

    public void zoomOutImage(float scale) {
        zoomTo(scale);
    }

    private void zoomTo(float scale) {
        // Out-of-range scales are clamped here; uCrop's zoom calls leave the image as it is when
        // the scale passes the bound.
        currentScale = Math.max(minScale, Math.min(maxScale, scale));
        updateMatrix();
    }

    /**
     * Runs on the calling thread and calls back before returning, where uCrop crops in a
     * background task.
     */
    public void cropAndSaveImage(Bitmap.CompressFormat format, int quality, BitmapCropCallback callback) {
        if (bitmap == null || outputUri == null) {
            callback.onCropFailure(new IllegalStateException("No image set"));
            return;
        }
        int[] crop = cropRect();
        Bitmap cropped = Bitmap.createBitmap(bitmap, crop[0], crop[1], crop[2], crop[3]);
        try (OutputStream out = openOutput(outputUri)) {
            if (!cropped.compress(format, quality, out)) throw new IOException("Cannot write " + outputUri);
        } catch (Exception e) {
            callback.onCropFailure(e);
            return;
        }
        callback.onBitmapCropped(outputUri, crop[0], crop[1], crop[2], crop[3]);
    }

    /** x, y, width, height in the image of the frame's content: the largest centred rectangle of
     *  the target ratio, shrunk by the current scale. */
    private int[] cropRect() {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        if (w / h > targetAspectRatio) w = h * targetAspectRatio; else h = w / targetAspectRatio;
        int cw = Math.max(1, Math.round(w / currentScale));
        int ch = Math.max(1, Math.round(h / currentScale));
        return new int[]{(bitmap.getWidth() - cw) / 2, (bitmap.getHeight() - ch) / 2, cw, ch};
    }

    /** The frame: the largest centred rectangle of the target ratio in the view. */
    private float[] frame() {
        float w = getWidth(), h = getHeight();
        if (w / h > targetAspectRatio) w = h * targetAspectRatio; else h = w / targetAspectRatio;
        return new float[]{(getWidth() - w) / 2, (getHeight() - h) / 2, w, h};
    }

    private void updateMatrix() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        int[] crop = cropRect();
        float[] frame = frame();
        float scale = frame[2] / crop[2];
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f - bitmap.getWidth() * scale / 2f,
                getHeight() / 2f - bitmap.getHeight() * scale / 2f);
        setImageMatrix(matrix);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) return;
        float[] frame = frame();
        canvas.drawRect(frame[0], frame[1], frame[0] + frame[2], frame[1] + frame[3], framePaint);
    }

    private InputStream open(Uri uri) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) return new FileInputStream(new File(uri.getPath()));
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        return in;
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) return new FileOutputStream(new File(uri.getPath()));
        OutputStream out = getContext().getContentResolver().openOutputStream(uri);
        if (out == null) throw new IOException("Cannot open " + uri);
        return out;
    }
}
