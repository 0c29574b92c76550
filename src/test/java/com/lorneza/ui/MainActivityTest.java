/*
 * Tests MainActivity with a signed-in session: a token issued by the server plus a stored profile
 * in PreferenceHelper. It covers the drawer header, switching sections and the toolbar title,
 * launching search and the user's own profile, a confirmed logout, and a token the server rejects.
 * Both logout and rejection must open LoginActivity with FLAG_ACTIVITY_CLEAR_TASK and clear the
 * stored token and profile. profileStatus checks on the server side that a logged-out token no
 * longer works.
 */
package com.lorneza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.ui.favorite.FavoriteFragment;
import com.lorneza.ui.feed.FeedTabsFragment;
import com.lorneza.ui.globalsearch.GlobalSearchActivity;
import com.lorneza.ui.notification.NotificationFragment;
import com.lorneza.ui.profile.ProfileQuestionActivity;
import com.lorneza.ui.login.LoginActivity;
import com.lorneza.util2.PreferenceHelper;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer shows the stored user; a confirmed logout ends the session here and on the API. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private PreferenceHelper prefs;

    @Before
    public void setUp() {
        // TestApp.start returns the PreferenceHelper that every assertion below reads.
        prefs = TestApp.start();
    }

    /**
     * Calls profile/manage/ directly with an "Authorization: Token <token>" header, bypassing the
     * app, and returns the HTTP status. This shows whether the server still accepts the token.
     */
    private static int profileStatus(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server().apiUrl() + "profile/manage/").openConnection();
        c.setRequestProperty("Authorization", "Token " + token);
        return c.getResponseCode();
    }

    /** What the OTP screen stores for a user with interests, then the main screen it opens. */
    private MainActivity signedInMain(String token) {
        // Profile id 1 is what the header tap later sends as the USER_ID extra "1".
        prefs.saveAuthToken(token);
        prefs.saveProfile(new Gson().fromJson(
                "{\"id\":1,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"interest\":[{\"id\":3,\"value\":\"Music\"}]}", ProfileResponse.class));
        // setup() runs the activity through create, start and resume, so the drawer and its header
        // are filled in before the activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Selects a drawer item by menu id and idles the main looper so the fragment change commits.
     * It then returns whatever fragment sits in frameContainer.
     */
    private static Fragment shownSection(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    @Test
    public void showsTheUserAndLogsOut() throws Exception {
        String token = TestApp.server().signIn("9123456791");
        MainActivity main = signedInMain(token);
        TextView name = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tvUserName);
        // The header shows the first and last names joined by a space.
        assertEquals("Ann Lee", name.getText().toString());

        main.findViewById(R.id.tvLogout).performClick();
        // The logout only proceeds after Yes is tapped in the confirm dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
        // The login screen is started only after the logout completes, so the test waits for it
        // rather than reading it at once.
        Intent next = TestApp.await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
        // After logout the stored token is the empty string, not null.
        assertEquals("", prefs.getAuthToken());
        assertNull(prefs.getProfile());
        // A 401 shows the token was revoked on the server as well as forgotten locally.
        assertEquals(401, profileStatus(token));
    }

    @Test
    public void theDrawerSwitchesSectionsAndOpensTheOwnProfileAndSearch() {
        MainActivity main = signedInMain(TestApp.server().signIn("9123456792"));
        TextView title = main.findViewById(R.id.tvToolbarTitle);
        Fragment favourites = shownSection(main, R.id.nav_favourites);
        assertTrue(favourites instanceof FavoriteFragment);
        // Each section sets its own toolbar title.
        assertEquals(main.getString(R.string.favourites), title.getText().toString());
        // as a user sees each list before moving on: its first page has been answered
        TestApp.await(() -> ((FavoriteFragment) favourites).getPageNo() != 1);
        Fragment notifications = shownSection(main, R.id.nav_notifications);
        assertTrue(notifications instanceof NotificationFragment);
        assertEquals(main.getString(R.string.notifications), title.getText().toString());
        // The search icon is hidden while notifications are shown.
        assertFalse(main.findViewById(R.id.ivSearch).isShown());
        TestApp.await(() -> ((NotificationFragment) notifications).getPage() != 1);
        assertTrue(shownSection(main, R.id.nav_feed) instanceof FeedTabsFragment);
        // On the feed, the title is hidden and the search icon is usable again.
        assertFalse(title.isShown());

        main.findViewById(R.id.ivSearch).performClick();
        assertEquals(GlobalSearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.llHeader).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileQuestionActivity.class.getName(), profile.getComponent().getClassName());
        // The header opens the user's own profile: type PROFILE_TYPE_MY and the stored profile's
        // id.
        assertEquals("PROFILE_TYPE_MY", profile.getStringExtra("PROFILE_TYPE"));
        assertEquals("1", profile.getStringExtra("USER_ID"));
    }

    @Test
    public void aRejectedTokenShowsTheMessageAndEndsTheSession() {
        // "revoked" is not a token the server issued, so the screen's first authorised request is
        // refused during start-up.
        MainActivity main = signedInMain("revoked");
        Intent next = TestApp.await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The toast shows the rejection message, and then the session is cleared just as on
        // logout.
        assertEquals("Invalid or missing token. Please sign in again.", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getAuthToken());
        assertNull(prefs.getProfile());
    }
}
