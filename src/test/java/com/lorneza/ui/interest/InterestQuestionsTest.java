package com.lorneza.ui.interest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.chip.ChipGroup;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J12: an interest chip opens the questions of that interest; a chip there switches the interest. */
@RunWith(RobolectricTestRunner.class)
public class InterestQuestionsTest {

    @Before
    public void setUp() {
        TestApp.start();
    }

    private static boolean allOf(InterestWiseQuestionListActivity screen, int interestId) {
        for (AllQuestionResponse q : screen.adapter.getItemList()) {
            boolean has = false;
            for (AllQuestionResponse.Interest i : q.getInterests()) has |= i.getInterestId() == interestId;
            if (!has) return false;
        }
        return true;
    }

    @Test
    public void aChipListsTheQuestionsOfItsInterest() {
        Seed bob = Seed.user("Bob", "Yew");
        bob.question(1, "About food only", "x", "10");
        bob.question(1, "About art only", "x", "11");
        bob.question(1, "Food and art", "x", "10,11");
        Seed.user("Ann", "Bay").signInApp();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.recyclerView);
        TestApp.await(() -> FeedTest.positionOf(feed, "Food and art") >= 0);
        ((ChipGroup) FeedTest.row(feed, "Food and art").findViewById(R.id.chipGroupInterest)).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("10", intent.getStringExtra("INTEREST_ID"));

        InterestWiseQuestionListActivity screen = Robolectric.buildActivity(InterestWiseQuestionListActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        TestApp.await(() -> FeedTest.positionOf(list, "Food and art") >= 0);
        assertTrue(FeedTest.positionOf(list, "About food only") >= 0);
        assertEquals(-1, FeedTest.positionOf(list, "About art only"));
        assertTrue(allOf(screen, 10));

        ((ChipGroup) FeedTest.row(list, "Food and art").findViewById(R.id.chipGroupInterest)).getChildAt(1).performClick();
        TestApp.await(() -> FeedTest.positionOf(list, "About art only") >= 0);
        assertEquals(-1, FeedTest.positionOf(list, "About food only"));
        assertTrue(allOf(screen, 11));
    }

    @Test
    public void aPageThatFailedOfflineLoadsOnTheNextScroll() {
        Seed bob = Seed.user("Bob", "Page");
        for (int i = 0; i < 11; i++) bob.question(1, "Paged " + i, "x", "12");
        Seed.user("Ann", "Page").signInApp();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.recyclerView);
        TestApp.await(() -> FeedTest.positionOf(feed, "Paged 10") >= 0);
        ((ChipGroup) FeedTest.row(feed, "Paged 10").findViewById(R.id.chipGroupInterest)).getChildAt(0).performClick();
        InterestWiseQuestionListActivity screen = Robolectric.buildActivity(InterestWiseQuestionListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        TestApp.await(() -> list.getAdapter().getItemCount() == 10 && screen.getPageNo() == 2);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        list.scrollToPosition(9);
        TestApp.await(() -> screen.getString(R.string.no_internet_available).equals(ShadowToast.getTextOfLatestToast())
                && !screen.getLoading() && list.getAdapter().getItemCount() == 10);

        // the layouts that follow the failure ask for nothing: only the user's next scroll does
        for (int i = 0; i < 3; i++) FeedTest.layout(list);
        assertFalse(screen.getLoading());
        assertEquals(10, list.getAdapter().getItemCount());

        shadowOf(cm).setActiveNetworkInfo(online);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 480);
        list.scrollBy(0, 30000);
        TestApp.await(() -> list.getAdapter().getItemCount() > 10);
    }
}
