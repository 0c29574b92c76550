/*
 * Drives the expert's unanswered-questions screen against the test server. setUp signs one expert
 * in, answers whatever is still in their queue, seeds a second user who asks the questions, and
 * saves the expert's token and profile so the app acts as that expert. ask records every question
 * it creates in asked, and tearDown deletes them with the asker's token. inbox opens the screen
 * the way the expert would, through the unanswered row of their own profile. The tests check the
 * empty label, paging after an offline failure, and a reload that discards a page answered while
 * the screen was paused.
 */
package com.lorneza.ui.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.ui.feed.FeedTest;
import com.lorneza.ui.feed.Seed;
import com.lorneza.ui.profile.ProfileQuestionActivity;
import com.lorneza.util2.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** An expert's list of the questions asked to them and not yet answered, opened from their own profile. */
@RunWith(RobolectricTestRunner.class)
public class ExpertInboxTest {
    /**
     * Token returned by signIn; it authorises every api call made as the expert and becomes the
     * app's saved auth token.
     */
    private String expert;
    /**
     * The expert's server id, read from profile/manage; it is both the path of the question list
     * and the target of each asked question.
     */
    private int expertId;
    private Seed asker;
    /**
     * Ids returned by question/create, in creation order. JUnit builds a new instance for each
     * test, so the list starts empty every time.
     */
    private final List<Integer> asked = new ArrayList<>();

    @Before
    public void setUp() {
        PreferenceHelper prefs = TestApp.start();
        expert = TestApp.server().signIn("9000000003");
        expertId = TestApp.api("GET", "profile/manage/", expert, null).getAsJsonObject().get("id").getAsInt();
        // earlier tests may have left questions to this expert: answered, they leave the list
        for (JsonArray left; (left = TestApp.api("GET", "question/experts_question_list/" + expertId + "?page=1", expert, null).getAsJsonArray()).size() > 0; ) {
            // Page 1 is read again after each pass because answered questions leave it, so the
            // loop ends only when page 1 comes back empty.
            for (JsonElement question : left) {
                // The same answer body is posted for every leftover question; only the id changes.
                TestApp.api("POST", "answer/create/", expert, "{\"id\":" + question.getAsJsonObject().get("id").getAsInt()
                        + ",\"answer\":\"Done\",\"type\":4,\"answer_as\":2,\"deleted_media\":\"\"}");
            }
        }
        // The asker is created after the queue is emptied, so the screen lists only questions that
        // ask adds.
        asker = Seed.user("Jo", "Asker");
        prefs.saveAuthToken(expert);
        // The profile is fetched fresh and mapped with Gson, so the saved profile carries the same
        // id that inbox passes as USER_ID.
        prefs.saveProfile(new Gson().fromJson(TestApp.api("GET", "profile/manage/", expert, null), ProfileResponse.class));
    }

    @After
    public void tearDown() {
        // Any question the test left unanswered is removed here, so it does not reach a later
        // test's queue.
        for (int question : asked) {
            TestApp.api("DELETE", "question/delete/" + question + "/", asker.token, null);
        }
    }

    private void ask(int count) {
        for (int i = 0; i < count; i++) {
            // The text embeds asked.size(), so numbering runs on across calls: ask(1) then ask(2)
            // creates Expert 0?, Expert 1? and Expert 2?.
            asked.add(TestApp.api("POST", "question/create/", asker.token, "{\"type\":\"1\",\"question\":\"Expert " + asked.size()
                    + "?\",\"tags\":\"t\",\"interest\":\"1\",\"asked_to\":2,\"experts\":\"" + expertId + "\"}").getAsJsonObject().get("id").getAsInt());
        }
    }

    /** Opens the list as the expert does: the unanswered row of their own profile. */
    private ActivityController<NonAnsweredActivity> inbox() {
        ProfileQuestionActivity own = Robolectric.buildActivity(ProfileQuestionActivity.class, new Intent()
                .putExtra("PROFILE_TYPE", "PROFILE_TYPE_MY").putExtra("USER_ID", String.valueOf(expertId))).setup().get();
        // The click waits until the unanswered row is visible, so it lands on a row that is shown.
        TestApp.await(() -> own.findViewById(R.id.rlUnanswerd).getVisibility() == View.VISIBLE);
        own.findViewById(R.id.rlUnanswerd).performClick();
        // Under Robolectric the click only records the started intent. The inbox is built from
        // that same intent, so it gets exactly the extras the profile sends.
        Intent next = shadowOf(own).getNextStartedActivity();
        assertEquals(NonAnsweredActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(NonAnsweredActivity.class, next).setup();
    }

    private static RecyclerView list(NonAnsweredActivity inbox) {
        return inbox.findViewById(R.id.rvNonQuestionsAnswered);
    }

    @Test
    public void theNoDataTextLeavesOnceQuestionsArrive() {
        ActivityController<NonAnsweredActivity> screen = inbox();
        NonAnsweredActivity inbox = screen.get();
        View noData = inbox.findViewById(R.id.tvNoData);
        TestApp.await(() -> noData.getVisibility() == View.VISIBLE);
        ask(1);
        screen.pause().resume();
        // Waiting for exactly one row shows that the resume fetched again and replaced the empty
        // state.
        TestApp.await(() -> list(inbox).getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, noData.getVisibility());
    }

    @Test
    public void aPageThatFailedOfflineLoadsOnTheNextScroll() {
        // Eleven questions give a first page of ten and leave one for page 2.
        ask(11);
        NonAnsweredActivity inbox = inbox().get();
        RecyclerView list = list(inbox);
        // After the first page loads, getPage reads 2, the page the next fetch will ask for. The
        // shared helper then fails that fetch offline and expects the eleventh row after a scroll.
        TestApp.await(() -> list.getAdapter().getItemCount() == 10 && inbox.getPage() == 2);
        FeedTest.nextPageAfterOfflineTry(list, inbox::getLoading, () -> list.getAdapter().getItemCount() == 11);
    }

    @Test
    public void aReloadDropsTheAnswerOfAPageAskedForBefore() throws Exception {
        ask(11);
        ActivityController<NonAnsweredActivity> screen = inbox();
        NonAnsweredActivity inbox = screen.get();
        RecyclerView list = list(inbox);
        TestApp.await(() -> list.getAdapter().getItemCount() == 10 && inbox.getPage() == 2);
        // the list settles on its last rows and asks for page 2, whose answer comes while the user has a
        // question open: the list reloads on the way back
        list.scrollToPosition(9);
        // Measuring and laying out at the list's current size binds the last rows, and binding
        // them starts the page 2 request that getLoading reports.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertTrue(inbox.getLoading());
        // Real time passes so the page 2 answer arrives before the pause and resume, which reload
        // from page 1.
        Thread.sleep(2000);
        screen.pause().resume();
        // Ten rows, page 2 and not loading mean the early page 2 answer was not appended after the
        // reload. Appending it would have given eleven rows.
        TestApp.await(() -> list.getAdapter().getItemCount() == 10 && inbox.getPage() == 2 && !inbox.getLoading());
    }
}
