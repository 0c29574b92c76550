/*
 * Drives the notifications list end to end against the test server. Other users sign in and act
 * through raw HTTP calls; MainActivity then opens the list from the navigation drawer, and the
 * test checks row order, row content, where a tap leads and the mark-read step. Marking read goes
 * through the job scheduler. A custom shadow therefore records each enqueued intent, and
 * runQueuedWork replays them through UpdateNotificationIntentService, after which the server is
 * polled for the new status. The recorded work list is static, so setUp clears it before every
 * test.
 */
package com.lorneza.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.retrofit.response.NotificationListResponse;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.service.UpdateNotificationIntentService;
import com.lorneza.ui.MainActivity;
import com.lorneza.ui.favorite.FavoriteFragment;
import com.lorneza.ui.favorite.FavouritesTest;
import com.lorneza.ui.feed.FeedTest;
import com.lorneza.ui.feed.QuestionDetailActivity;
import com.lorneza.ui.profile.ProfileQuestionActivity;
import com.lorneza.util2.PreferenceHelper;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Other users' actions (a follow, an answer to my question, a question asked to me as expert)
 * show in the drawer's notifications list; tapping an unread row marks it read and opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationListTest.RecordingJobScheduler.class)
public class NotificationListTest {
    private static final String ME = "9000000001"; // an expert of the stand-in's starting data

    /** Android hands the app's JobIntentService work to the service; Robolectric's scheduler drops it, so keep it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        public static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private PreferenceHelper prefs;

    @Before
    public void setUp() {
        TestApp.start();
        RecordingJobScheduler.work.clear();
        prefs = PreferenceHelper.Companion.getInstance();
    }

    /** The host's part: runs the queued mark-read work through the app's service. */
    static void runQueuedWork() throws Exception {
        // onHandleWork is not public, so it is reached by reflection. Each recorded intent is run
        // on a newly set-up service, in the order it was enqueued. The list is then emptied so the
        // same work is never replayed twice.
        Method handle = UpdateNotificationIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        for (Intent intent : RecordingJobScheduler.work) {
            handle.invoke(Robolectric.setupService(UpdateNotificationIntentService.class), intent);
        }
        RecordingJobScheduler.work.clear();
    }

    /** Another user's (or the test's) direct call to the stand-in. */
    static JsonObject call(String token, String method, String path, String json) throws Exception {
        // Sends the token as "Token <token>" in the Authorization header and writes a JSON body
        // only when json is non-null. Any status other than 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server().apiUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Token " + token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The response is wrapped under a "body" key because it may be an object or an array, and
        // JsonObject.add accepts either. Callers pick getAsJsonObject or getAsJsonArray as the
        // endpoint requires.
        JsonObject wrapped = new JsonObject();
        wrapped.add("body", new JsonParser().parse(body));
        return wrapped;
    }

    /**
     * Mirrors a finished sign-in: it stores the token and the server's own profile in preferences,
     * so MainActivity finds a signed-in user. It returns the profile id that the other users then
     * target.
     */
    private int signInAsMe() throws Exception {
        String token = TestApp.server().signIn(ME);
        prefs.saveAuthToken(token);
        JsonObject profile = call(token, "GET", "profile/manage/", null).getAsJsonObject("body");
        prefs.saveProfile(new Gson().fromJson(profile, ProfileResponse.class));
        return profile.get("id").getAsInt();
    }

    private static int idOf(String token) throws Exception {
        return call(token, "GET", "profile/manage/", null).getAsJsonObject("body").get("id").getAsInt();
    }

    private static int ask(String token, String text, int askedTo, String experts) throws Exception {
        // The question JSON is built by string concatenation, so text must not contain quotes or
        // backslashes. The tests pair asked_to 2 with an expert id and asked_to 1 with no experts.
        return call(token, "POST", "question/create/", "{\"type\":\"1\",\"question\":\"" + text + "\",\"tags\":\"#road\","
                + "\"interest\":\"1\",\"asked_to\":\"" + askedTo + "\",\"experts\":\"" + experts + "\"}")
                .getAsJsonObject("body").get("id").getAsInt();
    }

    /** Opens the list from the drawer and waits for its first page. */
    private static NotificationFragment openFromDrawer(MainActivity main, int rows) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_notifications, 0);
        // Polls until the drawer's fragment transaction has put a NotificationFragment into
        // frameContainer; the lambda returns null until then.
        NotificationFragment list = TestApp.await(() -> {
            Object f = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
            return f instanceof NotificationFragment ? (NotificationFragment) f : null;
        });
        // The first page arrives asynchronously, so the method also waits until at least the given
        // number of rows are in the adapter.
        TestApp.await(() -> list.getAdapter().getItemList().size() >= rows);
        return list;
    }

    private static View row(NotificationFragment list, int position) {
        RecyclerView recycler = list.getView().findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition gives null until the RecyclerView has laid out that
        // position, so the lookup is retried through TestApp.await.
        return TestApp.await(() -> recycler.findViewHolderForAdapterPosition(position)).itemView;
    }

    @Test
    public void listsOtherUsersActionsAndATapMarksReadAndOpensTheQuestion() throws Exception {
        int myId = signInAsMe();
        // Another user now acts three times, oldest first: a follow, an answer to my question, and
        // a question asked to me as expert.
        String other = TestApp.server().signIn("9131300001");
        call(other, "POST", "profile/follow/", "{\"user_id\":\"" + myId + "\",\"type\":\"1\"}");
        int myQuestion = ask(prefs.getAuthToken(), "Which road to the hills?", 1, "");
        call(other, "POST", "answer/create/", "{\"id\":\"" + myQuestion + "\",\"answer\":\"The north one.\",\"type\":\"4\","
                + "\"answer_as\":\"2\",\"deleted_media\":\"\"}");
        ask(other, "Is the pass open?", 2, String.valueOf(myId));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        NotificationFragment list = openFromDrawer(main, 3);
        List<NotificationListResponse> items = list.getAdapter().getItemList();
        // The list is newest first, so the expected order reverses the actions: 14 for the expert
        // question, 8 for the answer, 5 for the follow.
        assertEquals("14", items.get(0).getNotification_type());
        assertEquals("8", items.get(1).getNotification_type());
        assertEquals("5", items.get(2).getNotification_type());

        View answered = row(list, 1);
        assertTrue(((TextView) answered.findViewById(R.id.tv_title)).getText().toString().endsWith("answered your question."));
        assertEquals("Which road to the hills?", ((TextView) answered.findViewById(R.id.tv_sub_title)).getText().toString());
        assertTrue(((TextView) answered.findViewById(R.id.tv_timestamp)).getText().toString().endsWith("ago"));
        // A new notification is unread, so its unread marker shows. The expert tag stays hidden on
        // this answer row, and the follow row at position 2 has no subtitle.
        assertEquals(View.VISIBLE, answered.findViewById(R.id.iv_notification_read).getVisibility());
        assertEquals(View.GONE, answered.findViewById(R.id.ivExpertTag).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.tv_sub_title).getVisibility());

        // Tapping the unread answer row starts QuestionDetailActivity with the question id as a
        // string extra. It also enqueues mark-read work, which only takes effect when
        // runQueuedWork replays it.
        answered.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(QuestionDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(String.valueOf(myQuestion), next.getStringExtra("QUESTION_ID"));
        String readId = items.get(1).getNotification_id();
        runQueuedWork();
        // Polls page 1 of the server's list until the tapped notification has status "1". A
        // checked exception from call is rethrown unchecked, because the await lambda cannot throw
        // it.
        TestApp.await(() -> {
            try {
                for (Object n : call(prefs.getAuthToken(), "GET", "notification/list/?page=1", null).getAsJsonArray("body")) {
                    JsonObject note = (JsonObject) n;
                    if (note.get("notification_id").getAsString().equals(readId)) return note.get("status").getAsString().equals("1");
                }
                return false;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // back on the list: it reloads and the row shows as read
        controller.pause().resume();
        // Pausing and resuming the activity makes the fragment reload. Row 1 must then carry
        // status "1", and its unread marker must be hidden.
        TestApp.await(() -> list.getAdapter().getItemList().size() >= 3 && list.getAdapter().getItemList().get(1).getStatus().equals("1"));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.iv_notification_read).getVisibility());
    }

    @Test
    public void eachTypeOpensItsScreenAndOnlyUnreadRowsAreMarked() throws Exception {
        int myId = signInAsMe();
        String other = TestApp.server().signIn("9131300002");
        // The follower's id is needed to check the USER_ID extra that the follow row passes to the
        // profile screen.
        int otherId = idOf(other);
        call(other, "POST", "profile/follow/", "{\"user_id\":\"" + myId + "\",\"type\":\"1\"}");
        int asked = ask(other, "Which boots for snow?", 2, String.valueOf(myId));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationFragment list = openFromDrawer(main, 2);

        row(list, 0).performClick(); // 14: asked to me as expert -> the question
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(QuestionDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(String.valueOf(asked), next.getStringExtra("QUESTION_ID"));
        row(list, 1).performClick(); // 5: a follow -> the follower's profile
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileQuestionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("PROFILE_TYPE_OTHER", next.getStringExtra("PROFILE_TYPE"));
        assertEquals(String.valueOf(otherId), next.getStringExtra("USER_ID"));
        // Both rows started unread, so each tap enqueued exactly one mark-read intent.
        assertEquals(2, RecordingJobScheduler.work.size());

        // a read row is not marked again; 13 (made an expert) opens the own profile; other types open nothing
        RecordingJobScheduler.work.clear();
        // The row view only serves as the clicked view. The item passed to onItemClick decides the
        // outcome, so the items are built directly to choose their type and state.
        View view = row(list, 0);
        list.onItemClick(view, 0, new NotificationListResponse("You are an expert now.", "1", "1", "", "", "", "13", "1", "", false));
        next = shadowOf(main).getNextStartedActivity();
        assertEquals("PROFILE_TYPE_MY", next.getStringExtra("PROFILE_TYPE"));
        assertEquals(String.valueOf(myId), next.getStringExtra("USER_ID"));
        list.onItemClick(view, 0, new NotificationListResponse("?", "1", "1", "", "3", "", "12", "2", "", false));
        assertNull(shadowOf(main).getNextStartedActivity());
        // The work list was cleared just before these two calls, so an empty list shows that
        // neither of them enqueued mark-read work.
        assertTrue(RecordingJobScheduler.work.isEmpty());
    }

    @Test
    public void aPageThatFailsOfflineIsAskedForAgainAndLeavingBeforeAnAnswerIsSafe() throws Exception {
        int myId = signInAsMe();
        String other = TestApp.server().signIn("9131300003");
        // Eleven expert questions give eleven notifications. The first page is awaited with ten
        // rows, so at least one more page exists.
        for (int i = 0; i < 11; i++) {
            ask(other, "Paged question " + i, 2, String.valueOf(myId));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        NotificationFragment list = openFromDrawer(main, 10);
        RecyclerView recycler = list.getView().findViewById(R.id.recyclerView);
        // getPage reaching 2 shows that the first page was accepted and that the next request will
        // ask for page 2.
        TestApp.await(() -> list.getPage() == 2);

        // The shared helper takes the list, the fragment's loading flag and a loaded condition. A
        // null entry at index 10 does not count as the eleventh row.
        FeedTest.nextPageAfterOfflineTry(recycler, list::isLoading,
                () -> list.getAdapter().getItemList().size() > 10 && list.getAdapter().getItemList().get(10) != null);

        // back on the list it reloads; the user moves on before that page answers
        controller.pause().resume();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favourites, 0);
        // Waiting for the page number to leave 1 lets the pending reload be handled after the
        // drawer has switched to favourites. The test then only checks that the favourites
        // fragment is shown.
        TestApp.await(() -> list.getPage() != 1);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof FavoriteFragment);
    }
}
