/*
 * Feeds data messages through FirebaseMessagingService.deliver and inspects what Robolectric's
 * notification manager recorded. Each test starts from TestApp.start with an empty work list.
 * signIn stores a token from the server and a profile with id 7. push turns key-value pairs into a
 * message and returns the notification posted under its notification_id. opens reads the intent a
 * tap on that notification would launch.
 */
package com.lorneza.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.Gson;
import com.lorneza.TestApp;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.ui.feed.QuestionDetailActivity;
import com.lorneza.ui.notification.NotificationListTest;
import com.lorneza.ui.profile.ProfileQuestionActivity;
import com.lorneza.util2.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A pushed message becomes a system notification that opens the screen its type names, only
 * while signed in; a malformed one is dropped; a new push token is stored and sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationListTest.RecordingJobScheduler.class)
public class PushNotificationTest {
    private PreferenceHelper prefs;
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        TestApp.start();
        // The recorded work list is static, so clearing it keeps index 0 for this test's first
        // job.
        NotificationListTest.RecordingJobScheduler.work.clear();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceHelper.Companion.getInstance();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void signIn() {
        // Both a token and a profile are stored; together they count as signed in for these tests.
        prefs.saveAuthToken(TestApp.server().signIn("9131300010"));
        prefs.saveProfile(new Gson().fromJson("{\"id\":7,\"interest\":[{\"id\":3,\"value\":\"Health\"}]}", ProfileResponse.class));
    }

    private Notification push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        assertTrue(FirebaseMessagingService.deliver(app, data));
        String id = data.get("notification_id");
        // Returns null when notification_id is missing or not all digits. Otherwise it returns
        // what was posted under that number, which is null when nothing was posted.
        return id == null || !id.matches("\\d+") ? null : notifications.getNotification(Integer.parseInt(id));
    }

    private static Intent opens(Notification n) {
        // The saved intent inside the notification's PendingIntent, that is, the screen a tap
        // would open.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void aPushBecomesANotificationThatOpensItsScreenFromANotification() {
        signIn();
        Notification n = push("type", "8", "title", "New answer", "message", "Bo answered your question.",
                "question_id", "42", "notification_id", "77");
        assertEquals("New answer", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bo answered your question.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Bo answered your question.", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The notification's channel must exist in the manager, since Android drops notifications
        // posted to unknown channels from API 26 on.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId()));

        Intent intent = opens(n);
        assertEquals(QuestionDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("42", intent.getStringExtra("QUESTION_ID"));
        assertTrue(intent.getBooleanExtra("IS_FROM_NOTIFICATION", false));
        // the opened screen marks the notification read
        Robolectric.buildActivity(QuestionDetailActivity.class, intent).create();
        assertEquals("77", NotificationListTest.RecordingJobScheduler.work.get(0).getStringExtra("notificationId"));
    }

    @Test
    public void theTypeNamesTheScreen() {
        signIn();
        Intent follow = opens(push("type", "5", "title", "t", "message", "m", "user_id", "9", "notification_id", "81"));
        assertEquals(ProfileQuestionActivity.class.getName(), follow.getComponent().getClassName());
        assertEquals("PROFILE_TYPE_OTHER", follow.getStringExtra("PROFILE_TYPE"));
        assertEquals("9", follow.getStringExtra("USER_ID"));
        assertEquals("81", follow.getStringExtra("NOTIFICATION_ID"));
        // Types 13 and 14 both open the user's own profile; their notification ids become "813"
        // and "814".
        for (String type : new String[] {"13", "14"}) {
            Intent own = opens(push("type", type, "title", "t", "message", "m", "user_id", "7", "notification_id", "8" + type));
            assertEquals(ProfileQuestionActivity.class.getName(), own.getComponent().getClassName());
            assertEquals("PROFILE_TYPE_MY", own.getStringExtra("PROFILE_TYPE"));
        }
        Intent answerQuestion = opens(push("type", "11", "title", "t", "message", "m", "question_id", "5", "notification_id", "82"));
        assertEquals(QuestionDetailActivity.class.getName(), answerQuestion.getComponent().getClassName());
        // Type 9 posts nothing, so push returns null.
        assertNull(push("type", "9", "title", "t", "message", "m", "question_id", "5", "notification_id", "83"));
    }

    @Test
    public void malformedOrSignedOutMessagesAreDropped() {
        // Signed out: nothing is posted.
        assertNull(push("type", "8", "title", "t", "message", "m", "question_id", "5", "notification_id", "91"));
        signIn();
        // Type 8 without a question_id is dropped.
        assertNull(push("type", "8", "title", "t", "message", "m", "notification_id", "92"));
        // A non-numeric notification_id makes push return null by itself. The count of zero across
        // the whole test is what shows nothing was posted.
        push("type", "5", "title", "t", "message", "m", "user_id", "9", "notification_id", "n93");
        assertEquals(0, notifications.size());
    }

    @Test
    public void aNewTokenIsStoredAndSent() {
        signIn();
        prefs.setFcmTokenUpdated(false);
        // deliverNewToken stores the token and sets the updated flag at once.
        assertTrue(FirebaseMessagingService.deliverNewToken(app, "push-token-2"));
        assertEquals("push-token-2", prefs.getFcmToken());
        assertTrue(prefs.isFcmTokenUpdated());
        // The flag later drops back to false. await keeps running the looper until it does, or
        // fails after 15 s.
        TestApp.await(() -> !prefs.isFcmTokenUpdated());
    }
}
