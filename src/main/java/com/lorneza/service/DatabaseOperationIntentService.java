/*
 * Runs media database updates and deletes that are requested by intents. A caller goes through
 * companion.startUpdate, which packs a MediaEntity into an intent with the update action and
 * starts the service. IntentService then hands each intent to onHandleIntent on its worker thread,
 * one at a time, and the action decides between UpdateMediaTask and DeleteMediaTask.
 */
package com.lorneza.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorneza.database.ResultCallback;
import com.lorneza.database.helper.MediaEntity;
import com.lorneza.database.tasks.DeleteMediaTask;
import com.lorneza.database.tasks.UpdateMediaTask;

public final class DatabaseOperationIntentService extends IntentService {
  private static final String TAG = DatabaseOperationIntentService.class.getSimpleName();

  private static final String ACTION_UPDATE = "com.lorneza.service.action.UPDATE";
  private static final String ACTION_DELETE = "com.lorneza.service.action.DELETE";
  private static final String EXTRA_DATA = "com.lorneza.service.extra.DATA";

  public DatabaseOperationIntentService() {
    // IntentService uses the name passed here for its worker thread.
    super("DatabaseOperationIntentService");
  }

  private void updateMedia(MediaEntity mediaEntity) {
    // Each call builds a fresh task that reports its Integer result to the callback, which here
    // only logs.
    new UpdateMediaTask(this, mediaEntity, new ResultCallback<Integer>() {
      @Override
      public void onSuccess(Integer integer) {
        Log.e(TAG, "Update media");
      }

      @Override
      public void onError(Throwable throwable) {

      }
    }).execute();
  }

  private void deleteMedia(MediaEntity mediaEntity) {
    new DeleteMediaTask(this, mediaEntity, new ResultCallback<Integer>() {
      @Override
      public void onSuccess(Integer integer) {
        Log.e(TAG, "Delete media");
      }

      @Override
      public void onError(Throwable throwable) {

      }
    }).execute();
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      // Read before the action check. If the extra is missing this is null and is passed on to the
      // task as is.
      MediaEntity mediaEntity = intent.getParcelableExtra(EXTRA_DATA);
      final String action = intent.getAction();
      // A null or unknown action falls through the switch, and the intent is ignored.
      if (action != null) {
        switch (action) {
          case ACTION_UPDATE:
            updateMedia(mediaEntity);
            break;
          case ACTION_DELETE:
            deleteMedia(mediaEntity);
            break;
        }
      }
    }
  }

  public static final class DatabaseOperationCompanion {
    private DatabaseOperationCompanion() {

    }

    public final void startUpdate(Context context, MediaEntity mediaEntity) {
      Intent intent = new Intent(context, DatabaseOperationIntentService.class);
      intent.setAction(ACTION_UPDATE);
      intent.putExtra(DatabaseOperationIntentService.EXTRA_DATA, mediaEntity);
      context.startService(intent);
    }
  }

  /**
   * This is the single shared instance, since the companion's constructor is private.
   */
  public static final DatabaseOperationCompanion companion = new DatabaseOperationCompanion();
  public static final String getTag() {
    return TAG;
  }
}
