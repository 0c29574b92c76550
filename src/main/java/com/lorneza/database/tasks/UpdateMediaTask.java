package com.lorneza.database.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lorneza.database.AppDatabase;
import com.lorneza.database.ResultCallback;
import com.lorneza.database.helper.DatabaseHelper;
import com.lorneza.database.helper.MediaEntity;

/**
 * Updates one media row off the UI thread and reports the affected row count to the callback.
 */
public final class UpdateMediaTask extends AsyncTask<Void, Void, Integer>
{
    private AppDatabase database;

    private MediaEntity media;

    private ResultCallback<Integer> callback;


    public UpdateMediaTask(Context context, MediaEntity media, ResultCallback<Integer> callback) {

        this.media = media;
        this.callback = callback;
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
    protected Integer doInBackground(Void... voids) {

        // Only a missing database leads to a null result here.
        if (null == database) {

            return null;
        }

        return database.mediaDao().update(media);
    }


    @Override
    protected void onPostExecute(Integer rows) {

        super.onPostExecute(rows);
        // Zero rows is still non-null and goes to onSuccess, so callers must check the count to
        // see whether anything matched.
        if (null != rows) {

            callback.onSuccess(rows);

        } else {

            callback.onError(new Exception("Failed to update"));
        }
    }
}
