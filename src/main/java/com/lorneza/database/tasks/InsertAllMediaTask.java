package com.lorneza.database.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorneza.database.AppDatabase;
import com.lorneza.database.ResultCallback;
import com.lorneza.database.dao.MediaDao;
import com.lorneza.database.helper.DatabaseHelper;
import com.lorneza.database.helper.MediaEntity;

import java.util.List;

/**
 * Inserts a whole list of media rows in one DAO call off the UI thread.
 */
public final class InsertAllMediaTask extends AsyncTask<Void, Void, List<Long>>
{
    private AppDatabase database;

    private List<MediaEntity> mediaList;

    private ResultCallback<MediaEntity> callback;


    public InsertAllMediaTask(
            Context context, List<MediaEntity> mediaArrayList, ResultCallback<MediaEntity> callback) {

        this.callback = callback;
        this.mediaList = mediaArrayList;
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
    protected List<Long> doInBackground(Void... voids) {

        // A missing database or a null list short-circuits to a null result, reported through
        // onError.
        if (null == database ||
            null == mediaList) {

            return null;
        }

        Log.v("InsertAllMediaTask", "doInBackground");
        MediaDao mediaDao = database.mediaDao();


        return mediaDao.insertAll(mediaList);
    }


    @Override
    protected void onPostExecute(List<Long> ids) {

        super.onPostExecute(ids);
        // Any non-null id list is success; the individual ids are not inspected.
        if (null != ids) {

            // The callback is typed to MediaEntity, so success carries null and the inserted ids
            // are not passed on.
            callback.onSuccess(null);

        } else {

            callback.onError(new Exception("Failed to insert"));
        }
    }
}
