/*
 * Drives the question detail screen the way a user reaches it. Seed creates the asker, the
 * answerers and the signed-in user through the API. openFromFeed launches MainActivity, taps the
 * answers area of the feed card and builds QuestionDetailActivity from the intent that tap
 * started. The assertions then read the detail's views, its adapter and the server's own lists.
 * Every test relies on TestApp.start() in setUp running first, and ReportAbuseTest reuses
 * openFromFeed and answerAt.
 */
package com.lorneza.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.retrofit.response.AnswerResponse;
import com.lorneza.ui.MainActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A feed card's answers open the question with its answers, paged, with favourite and own-answer delete. */
@RunWith(RobolectricTestRunner.class)
public class QuestionDetailTest {

    @Before
    public void setUp() {
        TestApp.start();
    }

    /** Opens the detail from the feed card of question, as a tap on its answers does. */
    static QuestionDetailActivity openFromFeed(String question) {
        // setup() takes the activity through create, start and resume, and the feed only starts
        // loading after that.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.recyclerView);
        // The feed fills asynchronously, so the card is looked up only once the question has a
        // position in it.
        TestApp.await(() -> FeedTest.positionOf(feed, question) >= 0);
        FeedTest.row(feed, question).findViewById(R.id.llAnswer).performClick();
        // The detail is built from the very intent the tap started, so it receives exactly the
        // extras the feed card put in it.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(QuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
        return Robolectric.buildActivity(QuestionDetailActivity.class, detail).setup().get();
    }

    /**
     * Returns the adapter position of the first item whose answer text equals answer, skipping
     * null items, or -1 when none matches; callers also use -1 to see that an answer has left the
     * list.
     */
    static int answerAt(QuestionDetailActivity detail, String answer) {
        List<AnswerResponse> items = detail.adapter.getItemList();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null && answer.equals(items.get(i).getAnswer())) return i;
        }
        return -1;
    }

    @Test
    public void theDetailShowsTheQuestionAndPagesItsAnswers() {
        Seed bob = Seed.user("Bob", "Ray");
        int asked = bob.question(1, "Where is this lake?", "lakes", "7");
        bob.media("question", asked, 1, "lake.png", Seed.png(0));
        Seed cy = Seed.user("Cy", "Lin");
        // Ten answers from Cy plus the signed-in user's own make eleven, one more than the first
        // page of ten awaited below.
        for (int i = 1; i <= 10; i++) {
            cy.answer(asked, "Answer " + i);
        }
        // signInApp must run before openFromFeed builds MainActivity so the app acts as Ann, which
        // decides which rows count as her own.
        Seed me = Seed.user("Ann", "Poe").signInApp();
        me.answer(asked, "My answer");

        QuestionDetailActivity detail = openFromFeed("Where is this lake?");
        TestApp.await(() -> detail.adapter.getItemCount() == 10);
        assertEquals("Bob Ray", ((TextView) detail.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("Where is this lake?", ((TextView) detail.findViewById(R.id.tv_description)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnAnswer).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.llAbuse).getVisibility());

        RecyclerView answers = detail.findViewById(R.id.recyclerViewQuestionDetail);
        // the list laid out asks for page 2, which ends the paging; asked for offline, it is asked for again on a scroll once online
        FeedTest.nextPageAfterOfflineTry(answers, detail::isLoading, () -> detail.adapter.getItemCount() == 11 && !detail.isLoading());
        // Answer 1 was created first and sits last at position 10, so the list runs newest first
        // and the second page holds only that one answer.
        assertEquals("Answer 1", detail.adapter.getItemList().get(10).getAnswer());
        // -1 is the page number once no further page remains to be asked for.
        assertEquals(-1, detail.getPageNo());
        View own = FeedTest.row(answers, answerAt(detail, "My answer"));
        View other = FeedTest.row(answers, answerAt(detail, "Answer 10"));
        // The user's own row offers delete instead of report, and another user's row the reverse.
        assertEquals(View.VISIBLE, own.findViewById(R.id.ivDelete).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.ivAbuse).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.ivAbuse).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.ivDelete).getVisibility());

        detail.findViewById(R.id.llFavourite).performClick();
        // The label changes on the click itself, before the server's favourite list is checked on
        // the next line.
        assertEquals("1 Unfavourite", ((TextView) detail.findViewById(R.id.tvFavourite)).getText().toString());
        TestApp.await(() -> me.call("GET", "question/favorite/list", null).getAsJsonArray().size() == 1);

        FeedTest.row(answers, answerAt(detail, "My answer")).findViewById(R.id.ivDelete).performClick();
        // Deleting goes through a confirmation dialog, and tvYes confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
        TestApp.await(() -> answerAt(detail, "My answer") < 0);
        // After the delete the server's list is back to Cy's ten answers.
        assertEquals(10, me.call("GET", "question/answer_list/" + asked + "/", null).getAsJsonArray().size());
    }

    @Test
    public void onItsOwnQuestionTheUserCanNeitherAnswerNorReport() {
        Seed me = Seed.user("Dan", "Fox").signInApp();
        me.question(1, "My unanswered question", "x", "8");
        QuestionDetailActivity detail = openFromFeed("My unanswered question");
        // With no answers the no-answer text shows and the adapter stays empty.
        TestApp.await(() -> detail.findViewById(R.id.tvNoAnswer).getVisibility() == View.VISIBLE);
        // Dan asked this question himself, so answering and reporting it are both hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.btnAnswer).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.llAbuse).getVisibility());
        assertTrue(detail.adapter.getItemList().isEmpty());
    }

    @Test
    public void playingASecondVoicedAnswerLeavesTheFirstStopped() {
        Seed bob = Seed.user("Bo", "Reed");
        int asked = bob.question(1, "Which bird sings this?", "birds", "7");
        Seed cy = Seed.user("Cy", "Vale");
        for (String song : new String[] {"First song", "Second song"}) {
            // Seed.answer only makes type 4 text answers, so these type 2 answers are posted
            // directly and then given an image (kind 1) and an audio file (kind 3).
            int answer = cy.call("POST", "answer/create/", "{\"id\":" + asked + ",\"type\":2,\"answer\":\"" + song + "\",\"answer_as\":2}")
                    .getAsJsonObject().get("id").getAsInt();
            cy.media("answer", answer, 1, "bird.png", Seed.png(0));
            cy.media("answer", answer, 3, "bird.mp3", new byte[] {73, 68, 51, 3});
        }
        Seed.user("Ann", "Vos").signInApp();
        QuestionDetailActivity detail = openFromFeed("Which bird sings this?");
        TestApp.await(() -> detail.adapter.getItemCount() == 2);
        RecyclerView answers = detail.findViewById(R.id.recyclerViewQuestionDetail);
        int first = answerAt(detail, "First song");
        int second = answerAt(detail, "Second song");
        // Taken before the clicks so that the second row is the view that was on screen when its
        // play button is pressed.
        View secondRow = FeedTest.row(answers, second);
        FeedTest.row(answers, first).findViewById(R.id.icPlay).performClick();
        secondRow.findViewById(R.id.icPlay).performClick();
        // Starting the second answer makes it the adapter's active position and returns the first
        // row's player to idle, while the second player is set to play when ready.
        assertEquals(second, detail.adapter.getActivePosition());
        Player firstPlayer = ((QuestionDetailAdapter.AnswerViewHolder) answers.findViewHolderForAdapterPosition(first)).getPlayerManager().getPlayer();
        assertEquals(Player.STATE_IDLE, firstPlayer.getPlaybackState());
        assertTrue(((QuestionDetailAdapter.AnswerViewHolder) answers.findViewHolderForAdapterPosition(second)).getPlayerManager().getPlayer().getPlayWhenReady());
    }
}
