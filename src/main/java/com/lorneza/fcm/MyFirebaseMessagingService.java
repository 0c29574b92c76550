/*
 * Turns incoming push data messages into local notifications and stores refreshed push tokens.
 * onMessageReceived checks that the message has data and that a profile is stored, then hands the
 * data map to showNotification. showNotification picks a target screen from the type field, reads
 * the required fields, and builds and shows a notification whose tap opens either question detail
 * or a profile. Any exception raised on that path, including one for a missing field, is swallowed
 * there, so a bad message simply shows nothing. onNewToken saves the new token in preferences and
 * then asks the app object to upload it.
 */
package com.lorneza.fcm;

import android.content.Intent;
import android.util.Log;

import com.e.util.NotificationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorneza.ui.AppClass;
import com.lorneza.ui.feed.QuestionDetailActivity;
import com.lorneza.ui.profile.ProfileQuestionActivity;
import com.lorneza.util2.Const;
import com.lorneza.util2.PreferenceHelper;

import java.util.Map;

public final class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG;
    public static final Companion Companion = new Companion();

    static {
        TAG = MyFirebaseMessagingService.class.getSimpleName();
    }

    /**
     * Chooses one of three intent routes from the type value. Each route needs title, message and
     * notification_id, plus either question_id or user_id, and throws NullPointerException when
     * one of them is absent.
     */
    private final void showNotification(Map<String, String> data) {
        NotificationHelper.Builder builder;
        // String.valueOf turns a missing type into the text null rather than throwing, so the
        // comparisons below still run instead of failing here.
        String notificationType = String.valueOf(data.get("type"));
        // The eight upload, approval, follower and answer types skip this block and take the
        // question-detail route in the else branch.
        if (!notificationType.equals(Const.NotificationType.QuestionUploadSuccess.getValue()) && !notificationType.equals(Const.NotificationType.AnswerUploadSuccess.getValue()) && !notificationType.equals(Const.NotificationType.QuestionApproved.getValue()) && !notificationType.equals(Const.NotificationType.QuestionRejected.getValue()) && !notificationType.equals(Const.NotificationType.FollowerPostedQuestion.getValue()) && !notificationType.equals(Const.NotificationType.FollowerPostedAnswer.getValue()) && !notificationType.equals(Const.NotificationType.AnswerToMyQuestion.getValue()) && !notificationType.equals(Const.NotificationType.AnswerQuestion.getValue())) {
            // FollowMe opens the profile of user_id with the other-profile type.
            if (notificationType.equals(Const.NotificationType.FollowMe.getValue())) {
                String title = data.get("title");
                if (title == null) {
                    throw new NullPointerException();
                }
                String message = data.get("message");
                if (message == null) {
                    throw new NullPointerException();
                }
                String userId = data.get("user_id");
                if (userId == null) {
                    throw new NullPointerException();
                }
                String notificationId = data.get("notification_id");
                if (notificationId == null) {
                    throw new NullPointerException();
                }
                Intent intent = ProfileQuestionActivity.Companion.newIntent(this, "PROFILE_TYPE_OTHER", userId, notificationId, true);
                // Integer.parseInt needs a numeric notification_id: 42 parses, but abc throws
                // NumberFormatException, which onMessageReceived swallows. The parsed number is
                // what setIcon receives.
                builder = (new NotificationHelper.Builder(this)).setIcon(Integer.parseInt(notificationId)).setTitle(title).setDescription(message).setIntent(intent);
            } else if (!notificationType.equals(Const.NotificationType.ConvertToExpert.getValue()) && !notificationType.equals(Const.NotificationType.AskedQueToExpert.getValue())) {
                // Types outside all listed groups return here, so no notification is built.
                return;
            } else {
                String title = data.get("title");
                if (title == null) {
                    throw new NullPointerException();
                }
                String message = data.get("message");
                if (message == null) {
                    throw new NullPointerException();
                }
                String userId = data.get("user_id");
                if (userId == null) {
                    throw new NullPointerException();
                }
                String notificationId = data.get("notification_id");
                if (notificationId == null) {
                    throw new NullPointerException();
                }
                // Same fields as the FollowMe route; only the profile type passed to newIntent
                // differs.
                Intent intent = ProfileQuestionActivity.Companion.newIntent(this, "PROFILE_TYPE_MY", userId, notificationId, true);
                builder = (new NotificationHelper.Builder(this)).setIcon(Integer.parseInt(notificationId)).setTitle(title).setDescription(message).setIntent(intent);
            }
        } else {
            String title = data.get("title");
            if (title == null) {
                throw new NullPointerException();
            }

            String message = data.get("message");
            if (message == null) {
                throw new NullPointerException();
            }

            String questionId = data.get("question_id");
            if (questionId == null) {
                throw new NullPointerException();
            }

            String notificationId = data.get("notification_id");
            if (notificationId == null) {
                throw new NullPointerException();
            }
            QuestionDetailActivity.Companion intentFactory = QuestionDetailActivity.Companion;
            // The tap intent carries question_id and notification_id to the question detail
            // screen.
            Intent intent = intentFactory.createNotificationIntent(this, questionId, notificationId, true);
            builder = (new NotificationHelper.Builder(this)).setIcon(Integer.parseInt(notificationId)).setTitle(title).setDescription(message).setIntent(intent);
        }

        // Reached only after one branch has assigned builder, since the unknown-type case returns
        // early.
        NotificationHelper notificationHelper = builder.build();
        notificationHelper.show();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.v("MyFirebaseMessaging", "onMessageReceived 1");
        if (remoteMessage != null && remoteMessage.getData() != null) {
            // The blank check works on the map's text form, so an empty map gives {} and still
            // passes. It then shows nothing, because type and the required fields are missing.
            CharSequence data = remoteMessage.getData().toString();
            boolean isDataBlank;
            if (data != null && !kotlin.text.StringsKt.isBlank(data)) {
                isDataBlank = false;
            } else {
                isDataBlank = true;
            }
            if (!isDataBlank) {
                // Messages are dropped while no profile is stored.
                if (PreferenceHelper.Companion.getInstance().hasProfile()) {
                    try {
                        Log.v("MyFirebaseMessaging", "onMessageReceived - " + remoteMessage.getData().toString());
                        Map<String, String> messageData = remoteMessage.getData();
                        // Every Throwable from showNotification, including missing fields and bad
                        // numbers, is caught and ignored, so a malformed message never crashes the
                        // service.
                        this.showNotification(messageData);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e(TAG, "Refreshed token");
        // The updated flag and the token are saved before uploadFcmTokenIfNeeded runs, so the new
        // token is already in preferences when it is called.
        PreferenceHelper.Companion.getInstance().setFcmTokenUpdated(Boolean.valueOf(true));
        PreferenceHelper.Companion.getInstance().setFcmToken(token);
        AppClass.Companion.getInstance().uploadFcmTokenIfNeeded();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
