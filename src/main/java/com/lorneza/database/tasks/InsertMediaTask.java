package com.lorneza.database.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorneza.database.AppDatabase;
import com.lorneza.database.ResultCallback;
import com.lorneza.database.dao.MediaDao;
import com.lorneza.database.helper.DatabaseHelper;
import com.lorneza.database.helper.MediaEntity;

/**
 * Inserts one media row and, on success, hands the same entity back to the callback with its new
 * id set.
 */
public final class InsertMediaTask extends AsyncTask<Void, Void, Long>
{
    private AppDatabase database;

    private MediaEntity media;

    private ResultCallback<MediaEntity> callback;

    public InsertMediaTask(Context context, MediaEntity media, ResultCallback<MediaEntity> callback) {

        this.callback = callback;
        this.media = media;
        database = DatabaseHelper.Companion.getInstance(context).getDatabase();
    }


    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to {@link #execute}
     * by the caller of this task.
     *
     * This method can call {@link #publishProgress} to publish updates
     * on the UI thread.
     *
     * @param voids The parameters of the task.
     *
     * @return A result, defined by the subclass of this task.
     *
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    @Override
    protected Long doInBackground(Void... voids) {

        // A missing database or a null media gives a null id, which onPostExecute reports through
        // onError.
        if (null == database ||
            null == media) {

            return null;
        }

        Log.v("InsertMediaTask", "doInBackground");
        MediaDao mediaDao = database.mediaDao();


        return mediaDao.insert(media);
    }


    @Override
    protected void onPostExecute(Long id) {

        super.onPostExecute(id);
        // Success needs a positive id; null, zero or negative ids go to onError.
        if (null != id &&
            id > 0) {

            if (null != media) {

                // The entity is changed in place, so any other reference to it also sees the new
                // id.
                media.setId(id.intValue());
            }
            callback.onSuccess(media);

        } else {

            callback.onError(new Exception("Failed to insert"));

        }
    }
}
