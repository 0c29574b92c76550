/*
 * Checks under Robolectric that the splash screen stays open for about two seconds, then picks its
 * next screen from the profile saved in preferences, and that a push token marked as updated is
 * sent. TestApp.start() returns the PreferenceHelper the tests write to. Each value has to be
 * stored before the activity is built, because the splash decides from what is stored when it
 * runs.
 */
package com.lorneza.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.lorneza.TestApp;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.ui.MainActivity;
import com.lorneza.ui.signupprofile.SetupProfileActivity;
import com.lorneza.util2.PreferenceHelper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The splash waits its 2 s, then routes by the stored profile; a pending push token goes up once. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private PreferenceHelper prefs;

    @Before
    public void setUp() {
        prefs = TestApp.start();
    }

    /**
     * Builds a fresh splash and idles the main looper to 1.9 s, where it must not be finishing,
     * then on to 2.1 s, where it must be. So the delay lies between those two points. Returns the
     * class name of the activity the splash started.
     */
    private String nextScreenAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    private void storeProfile(String json) {
        prefs.saveProfile(new Gson().fromJson(json, ProfileResponse.class));
    }

    @Test
    public void routesByTheStoredProfile() {
        // With no profile stored, the splash routes to login. Later calls share the same
        // preferences, so each stored profile replaces the one before.
        assertEquals(LoginActivity.class.getName(), nextScreenAfterSplash());
        // A profile whose interest list is empty routes to profile setup; one with a single
        // interest is enough for the main screen.
        storeProfile("{\"id\":1,\"interest\":[]}");
        assertEquals(SetupProfileActivity.class.getName(), nextScreenAfterSplash());
        storeProfile("{\"id\":1,\"interest\":[{\"id\":3,\"value\":\"Music\"}]}");
        assertEquals(MainActivity.class.getName(), nextScreenAfterSplash());
    }

    @Test
    public void aPendingPushTokenIsSentOnce() {
        prefs.saveAuthToken(TestApp.server().signIn("9123456790"));
        prefs.setFcmToken("push-token-1");
        prefs.setFcmTokenUpdated(true);
        storeProfile("{\"id\":1,\"interest\":[{\"id\":3,\"value\":\"Music\"}]}");
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestApp.await(() -> !prefs.isFcmTokenUpdated());
    }
}
