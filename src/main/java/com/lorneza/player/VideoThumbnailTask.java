/*
 * Background task that takes one frame from a video at a given path or URL and shows it in an
 * ImageView. doInBackground runs createThumbnail off the main thread, and onPostExecute hands the
 * bitmap to showThumbnail on the main thread. A missing frame or any caught exception yields a
 * blank 400×400 ARGB_8888 bitmap instead of null, so the view is cleared rather than left unset.
 */
package com.lorneza.player;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import kotlin.Unit;

import java.util.HashMap;

public final class VideoThumbnailTask extends AsyncTask {
    private String videoUrl =  null;
    private final ImageView imageView;

    protected Bitmap createThumbnail(Void... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Bitmap thumb;
            Log.v("SetImageFromVideo", "doInBackground" + this.videoUrl);
            // The header-map overload accepts a network URL; the map is empty, so no extra request
            // headers are sent.
            retriever.setDataSource(this.videoUrl, new HashMap<String, String>());
            // Frame closest to the 2 second mark
            thumb = retriever.getFrameAtTime(2000000L, MediaMetadataRetriever.OPTION_CLOSEST);
            if (thumb == null) {
                // Blank placeholder when no frame could be extracted
                return Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            } else {
                Log.v("SetImageFromVideo", "doInBackground 1- " + thumb.getHeight());
                Log.v("SetImageFromVideo", "doInBackground 2- " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                return thumb;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("SetImageFromVideo", "doInBackground " + Unit.INSTANCE);
            // This is the same placeholder as the null-frame case, so the view cannot tell a
            // failure from a video with no frame.
            return Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        } finally {
            // The retriever holds native resources and the opened file or connection.
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Called from onPostExecute on the main thread, where setting the view's bitmap is allowed.
     */
    protected void showThumbnail(Bitmap result) {
            this.imageView.setImageBitmap(result);

        super.onPostExecute(result);
    }

    @Override
    public Object doInBackground(Object[] params) {
        return this.createThumbnail((Void[]) params);
    }

    @Override
    public void onPostExecute(Object result) {
        this.showThumbnail((Bitmap) result);
    }

    /**
     * The task holds a strong reference to imageView until it finishes.
     */
    public VideoThumbnailTask(ImageView imageView, String videoUrl) {
        super();

        this.imageView = imageView;
        this.videoUrl = videoUrl;
    }
}
