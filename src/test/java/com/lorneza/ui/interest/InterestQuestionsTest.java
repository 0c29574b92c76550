/*
 * Two tests tap an interest chip on a feed row and follow the app to the interest screen, then
 * check which questions that screen lists. Seed users post questions tagged with comma-separated
 * interest ids before the signed-in user opens MainActivity. The intent started by the chip is
 * replayed into InterestWiseQuestionListActivity, whose adapter allOf inspects directly. The first
 * test also switches interest from a chip inside that screen. The second pages past the first ten
 * questions and hands the paging check to FeedTest.
 */
package com.lorneza.ui.interest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.chip.ChipGroup;
import android.support.v7.widget.RecyclerView;

import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.retrofit.response.AllQuestionResponse;
import com.lorneza.ui.MainActivity;
import com.lorneza.ui.feed.FeedTest;
import com.lorneza.ui.feed.Seed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An interest chip opens the questions of that interest; a chip there switches the interest. */
@RunWith(RobolectricTestRunner.class)
public class InterestQuestionsTest {

    @Before
    public void setUp() {
        TestApp.start();
    }

    /**
     * Returns true only if every question in the screen's adapter carries interestId. An empty
     * list also passes, so callers first await a row they know should be there.
     */
    private static boolean allOf(InterestWiseQuestionListActivity screen, int interestId) {
        for (AllQuestionResponse q : screen.adapter.getItemList()) {
            boolean has = false;
            // The |= keeps scanning all of a question's interests rather than stopping at the
            // first match; a question tagged "10,11" passes for both 10 and 11.
            for (AllQuestionResponse.Interest i : q.getInterests()) has |= i.getInterestId() == interestId;
            if (!has) return false;
        }
        return true;
    }

    @Test
    public void aChipListsTheQuestionsOfItsInterest() {
        // Bob's three questions differ only in their last argument, the interest ids: 10 alone, 11
        // alone, and both. That is enough to tell a filtered list from an unfiltered one.
        Seed bob = Seed.user("Bob", "Yew");
        bob.question(1, "About food only", "x", "10");
        bob.question(1, "About art only", "x", "11");
        bob.question(1, "Food and art", "x", "10,11");
        // Ann signs in last, so she is the user MainActivity starts for.
        Seed.user("Ann", "Bay").signInApp();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.recyclerView);
        // The feed loads asynchronously, so the row is awaited before its chips are touched.
        TestApp.await(() -> FeedTest.positionOf(feed, "Food and art") >= 0);
        ((ChipGroup) FeedTest.row(feed, "Food and art").findViewById(R.id.chipGroupInterest)).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The first chip of the "10,11" question is interest 10, and its id travels to the next
        // screen as the INTEREST_ID string extra.
        assertEquals("10", intent.getStringExtra("INTEREST_ID"));

        InterestWiseQuestionListActivity screen = Robolectric.buildActivity(InterestWiseQuestionListActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        TestApp.await(() -> FeedTest.positionOf(list, "Food and art") >= 0);
        assertTrue(FeedTest.positionOf(list, "About food only") >= 0);
        // The art-only question must be absent, which shows the list is filtered by interest 10
        // and is not the whole feed.
        assertEquals(-1, FeedTest.positionOf(list, "About art only"));
        assertTrue(allOf(screen, 10));

        ((ChipGroup) FeedTest.row(list, "Food and art").findViewById(R.id.chipGroupInterest)).getChildAt(1).performClick();
        // Waiting for the art-only row proves the reload finished before the food-only row is
        // checked for absence.
        TestApp.await(() -> FeedTest.positionOf(list, "About art only") >= 0);
        assertEquals(-1, FeedTest.positionOf(list, "About food only"));
        assertTrue(allOf(screen, 11));
    }

    @Test
    public void aPageThatFailedOfflineLoadsOnTheNextScroll() {
        Seed bob = Seed.user("Bob", "Page");
        // Eleven questions on interest 12: the first page holds ten (as awaited below), so the
        // eleventh can only come from a second page.
        for (int i = 0; i < 11; i++) bob.question(1, "Paged " + i, "x", "12");
        Seed.user("Ann", "Page").signInApp();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.recyclerView);
        TestApp.await(() -> FeedTest.positionOf(feed, "Paged 10") >= 0);
        ((ChipGroup) FeedTest.row(feed, "Paged 10").findViewById(R.id.chipGroupInterest)).getChildAt(0).performClick();
        InterestWiseQuestionListActivity screen = Robolectric.buildActivity(InterestWiseQuestionListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Ten items with the page number at 2 means the first page is in and the screen is ready
        // to ask for the next one.
        TestApp.await(() -> list.getAdapter().getItemCount() == 10 && screen.getPageNo() == 2);

        // FeedTest gets the list, the screen's loading flag and a condition that holds once more
        // than ten items are shown, which only a second page can satisfy.
        FeedTest.nextPageAfterOfflineTry(list, screen::getLoading, () -> list.getAdapter().getItemCount() > 10);
    }
}
