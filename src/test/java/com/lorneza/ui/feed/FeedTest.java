/*
 * Exercises the home screen's feed and My questions tabs against questions seeded on the test
 * server. It also holds list helpers that the favourites and expert inbox tests share. row lays a
 * RecyclerView out on a tall screen and waits for the card at a position. positionOf finds a
 * question in the adapter's item list, and network swaps the shadowed active network.
 * nextPageAfterOfflineTry combines these to check that a page which failed offline is requested
 * again on the next scroll. The tests cover card contents and media, favourite toggling, confirmed
 * edit and delete, paging until a short page, pull to refresh, and answers that arrive offline or
 * after the user has left a tab.
 */
package com.lorneza.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.chip.ChipGroup;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.retrofit.response.AllQuestionResponse;
import com.lorneza.ui.MainActivity;
import com.lorneza.ui.askquestion.AskQuestionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The feed and my questions, from the home screen's tabs, against questions other users stored. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Before
    public void setUp() {
        TestApp.start();
    }

    /** Lays the list out and returns the card at position. */
    public static View row(RecyclerView list, int position) {
        // a layout showing the last rows asks for the next page: wait until the list settles
        return TestApp.await(() -> {
            // Each try lays the list out again, so rows added by a page's answer get bound. A null
            // result keeps await retrying.
            layout(list);
            // The holder is null for a position that is not laid out and for the -1 from
            // positionOf, so a question not yet loaded keeps the wait going.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }

    /** Lays the list out on a tall screen: every row of a page shows. */
    public static void layout(RecyclerView list) {
        // At exactly 1080 by 30000 pixels a whole page of cards fits and binds, which also brings
        // the last rows into view and makes the list ask for the next page.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
    }

    public static View row(RecyclerView list, String question) {
        // The position is looked up once, before the wait starts.
        return row(list, positionOf(list, question));
    }

    public static int positionOf(RecyclerView list, String question) {
        // The cast requires a FilterableRecyclerAdapter whose items are AllQuestionResponse; any
        // other adapter throws ClassCastException.
        java.util.List<?> items = ((com.lorneza.adapter.FilterableRecyclerAdapter<?, ?>) list.getAdapter()).getItemList();
        for (int i = 0; i < items.size(); i++) {
            // Null items are skipped, and the text must match exactly.
            if (items.get(i) != null && ((AllQuestionResponse) items.get(i)).getQuestion().equals(question)) return i;
        }
        return -1;
    }

    public static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void theFeedShowsEachQuestionWithItsMediaAndTogglesFavourites() {
        Seed bob = Seed.user("Bob", "Stone");
        // The third argument is a comma-separated tag list; the card shows each tag as a chip with
        // a leading #, so travel sits second.
        int pictures = bob.question(1, "Which bridge is this?", "bridges,travel", "1,4");
        bob.media("question", pictures, 1, "a.png", Seed.png(0));
        // Two pictures on this question are expected as two pages in the card's image pager.
        bob.media("question", pictures, 1, "b.png", Seed.png(0xff00ff00));
        int voiced = bob.question(2, "Hear this engine?", "cars", "2");
        bob.media("question", voiced, 1, "engine.png", Seed.png(0));
        // The voice question carries a picture and an audio file, while the video question below
        // carries only a video file. This gives each card a different media layout.
        bob.media("question", voiced, 3, "engine.mp3", new byte[] {73, 68, 51, 3});
        int video = bob.question(3, "How do I fix this tap?", "plumbing", "2");
        bob.media("question", video, 2, "tap.mp4", new byte[] {0, 0, 0, 24});
        // One answer from a different user, expected on the card as Answers (1).
        Seed.user("Cy", "Moss").answer(pictures, "The Forth Bridge");
        Seed me = Seed.user("Ann", "Lee").signInApp();
        // The signed-in user's question is created last and is expected above the older ones.
        me.question(1, "My own question", "mine", "3");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        TestApp.await(() -> positionOf(list, "My own question") >= 0);
        // Questions run newest first, so the user's own question comes before the earlier picture
        // question.
        assertTrue(positionOf(list, "My own question") < positionOf(list, "Which bridge is this?"));

        View card = row(list, "Which bridge is this?");
        assertEquals("Bob Stone", text(card, R.id.tvUserName));
        assertEquals("Technology,Education", text(card, R.id.tvQuestion));
        assertEquals(2, ((ChipGroup) card.findViewById(R.id.chipGroupInterest)).getChildCount());
        assertEquals("#travel", ((TextView) ((ChipGroup) card.findViewById(R.id.chipGroup)).getChildAt(1)).getText().toString());
        assertEquals("Answers (1)", text(card, R.id.tvAnswerText));
        assertEquals(2, ((ViewPager) card.findViewById(R.id.imageViewPager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, card.findViewById(R.id.ivRightArrow).getVisibility());
        // others' questions offer a report, own ones edit and delete
        assertEquals(View.VISIBLE, card.findViewById(R.id.ivOptions).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.ivDelete).getVisibility());
        View own = row(list, "My own question");
        assertEquals(View.VISIBLE, own.findViewById(R.id.ivEdit).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.ivOptions).getVisibility());
        View voice = row(list, "Hear this engine?");
        assertEquals(View.VISIBLE, voice.findViewById(R.id.icPlay).getVisibility());
        assertEquals(View.GONE, voice.findViewById(R.id.rlVideoContent).getVisibility());
        View videoCard = row(list, "How do I fix this tap?");
        assertEquals(View.VISIBLE, videoCard.findViewById(R.id.rlVideoContent).getVisibility());
        // play starts the row's player, muted while the voice setting is off
        videoCard.findViewById(R.id.icPlay).performClick();
        FeedAdapter adapter = (FeedAdapter) list.getAdapter();
        // The adapter records which position is playing and exposes its player manager, so the
        // click can be traced to this row.
        assertEquals(positionOf(list, "How do I fix this tap?"), adapter.getPlayingPosition());
        // A volume of 0 confirms the player starts muted.
        assertEquals(0f, adapter.getCurrentPlayerManager().getPlayer().getVolume(), 0f);
        assertTrue(adapter.getCurrentPlayerManager().getPlayer().getPlayWhenReady());
        // The player started by the click is released here.
        adapter.getCurrentPlayerManager().releasePlayer();

        // The label changes as soon as the row is clicked; the server's favorite flag is then
        // polled until it agrees.
        card.findViewById(R.id.llFavourite).performClick();
        assertEquals("1 Unfavourite", text(card, R.id.tvFavourite));
        TestApp.await(() -> me.call("GET", "question/question_by_id/" + pictures + "/", null)
                .getAsJsonObject().get("favorite").getAsBoolean());
        // A second click reverts both the label and the server flag.
        card.findViewById(R.id.llFavourite).performClick();
        assertEquals("0 Favourite", text(card, R.id.tvFavourite));
        TestApp.await(() -> !me.call("GET", "question/question_by_id/" + pictures + "/", null)
                .getAsJsonObject().get("favorite").getAsBoolean());
    }

    @Test
    public void ownQuestionsAreEditedAndDeletedAfterConfirmation() {
        Seed me = Seed.user("Dee", "Park").signInApp();
        Seed.user("Eve", "Hill").question(1, "Not mine", "x", "1");
        // A question from another user is kept beside the one to delete, to show that deleting
        // touches only the user's own.
        me.question(1, "Delete me", "x", "5");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        TestApp.await(() -> positionOf(list, "Delete me") >= 0);
        row(list, "Delete me").findViewById(R.id.ivEdit).performClick();
        // Edit asks for confirmation first; Yes starts AskQuestionActivity with ACTION set to
        // EDIT, which the shadow records as the next started activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(AskQuestionActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("EDIT", edit.getStringExtra("ACTION"));

        row(list, "Delete me").findViewById(R.id.ivDelete).performClick();
        // Answering No keeps the row, so the delete is repeated and confirmed with Yes.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvNo).performClick();
        assertTrue(positionOf(list, "Delete me") >= 0);
        row(list, "Delete me").findViewById(R.id.ivDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
        // The list is polled until the deleted row is gone, while the other user's question stays.
        TestApp.await(() -> positionOf(list, "Delete me") < 0);
        assertTrue(positionOf(list, "Not mine") >= 0);
        // The server also lists no questions for this user afterwards.
        assertEquals(0, me.call("GET", "question/list/" + me.id + "/", null).getAsJsonArray().size());
    }

    /** The feed tab's list (the feed, or My questions once it has replaced the feed) if it is of that kind, else null. */
    private static <T extends Fragment> T shownList(MainActivity main, Class<T> kind) {
        // The first fragment of the main activity hosts the tabs; its child manager holds
        // whichever list is in feedContainer.
        Fragment shown = main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .findFragmentById(R.id.feedContainer);
        // A list of another kind returns null, which lets await keep waiting for the switch.
        return kind.isInstance(shown) ? kind.cast(shown) : null;
    }

    /** Sets the active network: null is offline; returns the one it replaces. */
    static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        // The shadow makes getActiveNetworkInfo return the given value, with null meaning offline.
        shadowOf(connectivity).setActiveNetworkInfo(info);
        return before;
    }

    /**
     * Lays the list out offline and waits for the failed page's toast; laid out again it asks for nothing, then
     * online a user's scroll asks for the page again until nextShows.
     */
    public static void nextPageAfterOfflineTry(RecyclerView list, BooleanSupplier loading, BooleanSupplier nextShows) {
        // The toast record is cleared so the toast awaited next can only come from this failed
        // page.
        ShadowToast.reset();
        NetworkInfo online = network(null);
        // Laying out on the tall screen shows the last rows, so the next page is requested and
        // fails while offline.
        layout(list);
        TestApp.await(() -> RuntimeEnvironment.getApplication().getString(R.string.no_internet_available).equals(ShadowToast.getTextOfLatestToast()));
        int rows = list.getAdapter().getItemCount();
        // Three more layouts while offline must start no request and add no rows. The failed page
        // is retried only by a user's scroll.
        for (int i = 0; i < 3; i++) {
            layout(list);
        }
        assertFalse(loading.getAsBoolean());
        assertEquals(rows, list.getAdapter().getItemCount());
        // The network that was active before is restored.
        network(online);
        // A 300-pixel-high list leaves room to scroll. A 30000-pixel scroll reaches the end, and
        // that scroll should ask for the page again.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        list.scrollBy(0, 30000);
        // Done once the caller's condition holds, such as the first row of the next page being
        // present.
        TestApp.await(nextShows::getAsBoolean);
    }

    @Test
    public void theFeedAndMyQuestionsPageOnAfterAnOfflineTryAndUntilAShortPage() {
        Seed me = Seed.user("Fay", "Ward").signInApp();
        Seed.user("Gus", "Cole").question(1, "Someone else's", "x", "1");
        // Twenty-one own questions give pages of 10, 10 and 1 in My questions. The other user's
        // older question appears in the feed only.
        for (int i = 1; i <= 21; i++) {
            me.question(1, "Mine " + i, "x", "6");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a page asked for offline is asked for again on the user's next scroll once online
        RecyclerView feed = main.findViewById(R.id.recyclerView);
        TestApp.await(() -> positionOf(feed, "Mine 21") >= 0);
        FeedListFragment shown = shownList(main, FeedListFragment.class);
        // Page 1 of the feed holds Mine 21 down to Mine 12, newest first, so Mine 11 is the first
        // row of page 2.
        nextPageAfterOfflineTry(feed, shown::isLoading, () -> positionOf(feed, "Mine 11") >= 0);
        TestApp.await(() -> !shown.isLoading());

        main.findViewById(R.id.btnMyQuestion).performClick();
        // The switch replaces the feed in feedContainer, so await polls until My questions is
        // shown there.
        FeedListFragment2 mine = TestApp.await(() -> shownList(main, FeedListFragment2.class));
        RecyclerView list = mine.getRecyclerView();
        TestApp.await(() -> list.getAdapter().getItemCount() == 10);
        // My questions also lists newest first, and a full first page of ten leaves hasMore true.
        assertEquals("Mine 21", mine.getAdapter().getItemList().get(0).getQuestion());
        assertTrue(mine.getHasMore());
        nextPageAfterOfflineTry(list, mine::getLoading, () -> positionOf(list, "Mine 11") >= 0);

        // each time the last rows show, the next page is asked for, up to a short one
        TestApp.await(() -> {
            layout(list);
            return list.getAdapter().getItemCount() == 21 && !mine.getLoading();
        });
        assertEquals("Mine 1", mine.getAdapter().getItemList().get(20).getQuestion());
        assertFalse(mine.getHasMore());
        // With hasMore false, laying out the last rows again must add nothing.
        layout(list);
        assertEquals(21, list.getAdapter().getItemCount());

        // pulling to refresh starts again from page 1
        me.question(1, "Mine 22", "x", "6");
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(mine.getView().findViewById(R.id.pullToRefresh), "mListener")).onRefresh();
        // The refresh restarts at page 1: ten rows, the new Mine 22 first, and hasMore true again.
        TestApp.await(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("Mine 22", mine.getAdapter().getItemList().get(0).getQuestion());
        assertTrue(mine.getHasMore());
        assertEquals(-1, positionOf(list, "Someone else's"));
    }

    @Test
    public void myQuestionsAnsweredAfterTheUserLeftTheTabChangeNothing() {
        // A new user with no questions, so My questions loads an empty list.
        Seed.user("Kit", "Dane").signInApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager tabs = main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager();
        main.findViewById(R.id.btnMyQuestion).performClick();
        // Running pending transactions now makes the tab switch take effect at once, so the
        // fragment can be read straight away.
        tabs.executePendingTransactions();
        FeedListFragment2 mine = shownList(main, FeedListFragment2.class);
        // back to the feed before the (empty) list arrives
        main.findViewById(R.id.btnFeed).performClick();
        tabs.executePendingTransactions();
        // The fragment left behind still handles its empty answer, which turns hasMore false while
        // the fragment is no longer added.
        TestApp.await(() -> !mine.getHasMore());
        assertFalse(mine.isAdded());
        assertTrue(shownList(main, FeedListFragment.class).isAdded());
        // an offline answer after the user left has no screen to show its toast in
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        main.findViewById(R.id.btnMyQuestion).performClick();
        tabs.executePendingTransactions();
        // While offline, a fresh My questions fragment is shown and left before its answer
        // arrives.
        FeedListFragment2 offline = shownList(main, FeedListFragment2.class);
        View empty = offline.getView().findViewById(R.id.tvNoData);
        // The empty label is hidden until the offline answer is handled.
        assertEquals(View.GONE, empty.getVisibility());
        main.findViewById(R.id.btnFeed).performClick();
        tabs.executePendingTransactions();
        // The offline answer still shows the empty label after the fragment has been removed, and
        // the test goes on without an added screen.
        TestApp.await(() -> empty.getVisibility() == View.VISIBLE);
        assertFalse(offline.isAdded());
    }

    @Test
    public void offlineAFavouriteTapDoesNothingAndListsSayNoInternet() {
        Seed.user("Ivy", "Lake").question(1, "Liked offline?", "x", "2");
        Seed.user("Hal", "Roy").signInApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.recyclerView);
        TestApp.await(() -> positionOf(feed, "Liked offline?") >= 0);

        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        View card = row(feed, "Liked offline?");
        // While offline, tapping favourite leaves the count and label unchanged.
        card.findViewById(R.id.llFavourite).performClick();
        assertEquals("0 Favourite", text(card, R.id.tvFavourite));
        // a full feed asked for page 2 as its last rows showed: its answer comes before the user moves on
        if (shownList(main, FeedListFragment.class).isLoading()) {
            // The wait for the feed's own no-internet toast happens only if page 2 was really
            // requested.
            TestApp.await(() -> main.getString(R.string.no_internet_available).equals(ShadowToast.getTextOfLatestToast()));
        }
        // Clearing the toast record ensures the toast checked below belongs to My questions.
        ShadowToast.reset();
        main.findViewById(R.id.btnMyQuestion).performClick();
        // My questions' own answer shows the toast and its empty label
        TextView empty = TestApp.await(() -> shownList(main, FeedListFragment2.class)).getView().findViewById(R.id.tvNoData);
        TestApp.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.no_internet_available), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.no_data_available), empty.getText().toString());
    }
}
