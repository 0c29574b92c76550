/*
 * Checks the Favourites screen opened from the main drawer, using users and questions seeded on
 * the test server. openFavourites builds the main activity, fires the drawer item and waits until
 * the favourites list exists. The tests then read adapter counts, row texts and server state. They
 * cover removing a row by un-favouriting, the empty message, and a page that failed offline being
 * fetched again. They also cover moving to notifications while the first page is pending or has
 * just been shown.
 */
package com.lorneza.ui.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.ui.MainActivity;
import com.lorneza.ui.feed.FeedTest;
import com.lorneza.ui.feed.Seed;
import com.lorneza.ui.notification.NotificationFragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer's Favourites lists the user's favourite questions; un-favouriting removes the row. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Before
    public void setUp() {
        // Each test starts the app again; the user who acts is signed in later through signInApp.
        TestApp.start();
    }

    private static MainActivity openFavourites() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favourites, 0);
        // The list view exists only once the favourites fragment has been shown, so its lookup is
        // retried until it is non-null.
        TestApp.await(() -> main.findViewById(R.id.rvFavorite) != null);
        return main;
    }

    @Test
    public void unFavouritingRemovesTheRow() {
        Seed bob = Seed.user("Bob", "Kerr");
        // One user asks three questions and the signed-in user favourites two of them, so exactly
        // two rows are expected and the third must be absent.
        int kept = bob.question(1, "Kept favourite", "x", "9");
        int dropped = bob.question(1, "Dropped favourite", "x", "9");
        bob.question(1, "Never liked", "x", "9");
        Seed me = Seed.user("Ann", "Ode").signInApp();
        me.favourite(kept);
        me.favourite(dropped);

        MainActivity main = openFavourites();
        assertEquals(main.getString(R.string.favourites), ((TextView) main.findViewById(R.id.tvToolbarTitle)).getText().toString());
        RecyclerView list = main.findViewById(R.id.rvFavorite);
        TestApp.await(() -> list.getAdapter().getItemCount() == 2);
        // positionOf gives -1 when no item carries that text.
        assertEquals(-1, FeedTest.positionOf(list, "Never liked"));
        View card = FeedTest.row(list, "Dropped favourite");
        // A favourited row shows a count of one and a label that offers to unfavourite.
        assertEquals("1 Unfavourite", FeedTest.text(card, R.id.tvFavourite));

        card.findViewById(R.id.llFavourite).performClick();
        // These checks run straight after the click with no wait. The row leaves the list at once,
        // the count drops to one, and the kept row moves to position 0.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, FeedTest.positionOf(list, "Kept favourite"));
        // The server list is polled because the un-favourite request can finish after the row is
        // already gone.
        TestApp.await(() -> me.call("GET", "question/favorite/list", null).getAsJsonArray().size() == 1);
    }

    @Test
    public void withNoFavouritesTheEmptyMessageShows() {
        Seed.user("Cy", "Dale").signInApp();
        MainActivity main = openFavourites();
        TextView empty = main.findViewById(R.id.tvNoData);
        // The label is waited for first because it turns visible only after the empty answer
        // arrives; its text is checked afterwards.
        TestApp.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.no_data_available), empty.getText().toString());
    }

    @Test
    public void aPageThatFailsOfflineIsAskedForAgainOnTheNextScroll() {
        Seed bob = Seed.user("Dan", "Page");
        Seed me = Seed.user("Eve", "Pager").signInApp();
        // Eleven favourites give a full first page of ten and one more for page 2.
        for (int i = 0; i < 11; i++) {
            me.favourite(bob.question(1, "Paged favourite " + i, "x", "9"));
        }
        MainActivity main = openFavourites();
        // The fragment is taken from the main container to reach its page number and loading flag.
        FavoriteFragment favourites = (FavoriteFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
        RecyclerView list = main.findViewById(R.id.rvFavorite);
        TestApp.await(() -> list.getAdapter().getItemCount() == 10 && favourites.getPageNo() == 2);

        FeedTest.nextPageAfterOfflineTry(list, favourites::getLoading, () -> list.getAdapter().getItemCount() == 11);
    }

    @Test
    public void leavingBeforeOrJustAfterTheFirstPageArrivesKeepsTheAppRunning() {
        Seed bob = Seed.user("Fay", "Quick");
        Seed me = Seed.user("Gil", "Leaver").signInApp();
        me.favourite(bob.question(1, "Left favourite", "x", "9"));
        // The activity is built directly because this test drives the drawer itself, twice.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // before the first page answers: the list asks for it and is left at once
        drawer.getMenu().performIdentifierAction(R.id.nav_favourites, 0);
        // Switching right after asking for favourites leaves that request unanswered while
        // notifications take the container.
        drawer.getMenu().performIdentifierAction(R.id.nav_notifications, 0);
        // await returns the notifications fragment once it is in the container; null keeps it
        // waiting.
        NotificationFragment notifications = TestApp.await(() -> {
            Object shown = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
            return shown instanceof NotificationFragment ? (NotificationFragment) shown : null;
        });
        // A notifications page past 1 means its own first load has finished.
        TestApp.await(() -> notifications.getPage() != 1);
        // A second of main-looper time lets the pending favourites answer run after its fragment
        // has been replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // just after it
        drawer.getMenu().performIdentifierAction(R.id.nav_favourites, 0);
        TestApp.await(() -> main.findViewById(R.id.rvFavorite) != null);
        RecyclerView list = main.findViewById(R.id.rvFavorite);
        // The second visit waits until the one row is bound before leaving.
        TestApp.await(() -> list.getAdapter().getItemCount() == 1);
        drawer.getMenu().performIdentifierAction(R.id.nav_notifications, 0);
        // past the half second after which the first row would start playing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Reaching this line with notifications still shown means the delayed favourites work ran
        // without stopping the app.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof NotificationFragment);
    }
}
