/*
 * Marks a notification as read on the server in the background. companion.enqueue puts the
 * notification id in an intent and queues it with JobIntentService under a fixed job id.
 * onHandleWork then reads the id, and markNotificationRead sends it through WebAPIManager, whose
 * callbacks take no further action.
 */
package com.lorneza.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.lorneza.retrofit.RemoteCallback;
import com.lorneza.retrofit.WebAPIManager;

public final class UpdateNotificationIntentService extends JobIntentService {

  private void markNotificationRead(String notificationId) {
    // TextUtils.isEmpty is true for both null and "", so no request is sent without an id.
    if (TextUtils.isEmpty(notificationId)) {
      return;
    }
    if (notificationId != null) {
      WebAPIManager.Companion.newInstance().readUnreadNotification(notificationId, new RemoteCallback() {
        @Override public void onEmptyResponse() {

        }

        @Override public void onSuccess(Object body) {
          // The result is cast to JsonObject; a result of any other type throws ClassCastException here.
          JsonObject response = (JsonObject) body;
        }

        @Override public void onFailed(Throwable throwable) {

        }

        @Override public void onUnauthorized(Throwable throwable) {

        }

        @Override public void onInternetFailed() {

        }
      });
    }
  }

  @Override protected void onHandleWork(Intent intent) {
    // Intents without the id extra are skipped.
    if (intent.hasExtra(UpdateNotificationCompanion.EXTRA_NOTIFICATION_ID)) {
      markNotificationRead(intent.getStringExtra(UpdateNotificationCompanion.EXTRA_NOTIFICATION_ID));
    }
  }

  public static final class UpdateNotificationCompanion {

    private static final String EXTRA_NOTIFICATION_ID = "notificationId";
    /**
     * enqueueWork needs the same job id on every call for this service class.
     */
    private static final int JOB_ID = 2000;

    private UpdateNotificationCompanion() {
    }

    public final void enqueue(Context context, String id) {
      Intent intent = new Intent(context, UpdateNotificationIntentService.class);
      intent.putExtra(EXTRA_NOTIFICATION_ID, id);
      JobIntentService.enqueueWork(context, UpdateNotificationIntentService.class, JOB_ID,
          intent);
    }
  }

  /**
   * This is the shared instance, since the companion's constructor is private.
   */
  public static final UpdateNotificationCompanion companion = new UpdateNotificationCompanion();
}
