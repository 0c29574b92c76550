package com.lorneza.database.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lorneza.database.AppDatabase;
import com.lorneza.database.ResultCallback;
import com.lorneza.database.helper.DatabaseHelper;
import com.lorneza.database.helper.MediaEntity;

import java.util.List;

/**
 * Loads the rows from getNotUploaded off the UI thread and hands the list to the callback on the
 * UI thread.
 */
public final class LoadMediaListTask extends AsyncTask<Void, Void, List<MediaEntity>>
{
    private AppDatabase database;

    private ResultCallback<List<MediaEntity>> callback;

    public LoadMediaListTask(Context context, ResultCallback<List<MediaEntity>> callback) {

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
    protected List<MediaEntity> doInBackground(Void... voids) {

        // A missing database gives a null result, which onPostExecute reports through onError.
        if (null == database) {
            return null;
        }

        return database.mediaDao().getNotUploaded();
    }


    @Override
    protected void onPostExecute(List<MediaEntity> list) {

        super.onPostExecute(list);
        // An empty list is still non-null, so it goes to onSuccess.
        if (null != list) {

            callback.onSuccess(list);

        } else {

            callback.onError(new Exception("Failed to get media list"));
        }
    }
}
