package com.lorneza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.retrofit.response.ProfileResponse;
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

/** J5: the drawer shows the stored user; a confirmed logout ends the session here and on the API. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private PreferenceHelper prefs;

    @Before
    public void setUp() {
        TestApp.server();
        TestApp.freshSingletons();
        TestApp.host();
        prefs = PreferenceHelper.Companion.getInstance();
    }

    private static int profileStatus(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server().apiUrl() + "profile/manage/").openConnection();
        c.setRequestProperty("Authorization", "Token " + token);
        return c.getResponseCode();
    }

    @Test
    public void showsTheUserAndLogsOut() throws Exception {
        String token = TestApp.server().signIn("9123456791");
        prefs.saveAuthToken(token);
        prefs.saveProfile(new Gson().fromJson(
                "{\"id\":1,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"interest\":[{\"id\":3,\"value\":\"Music\"}]}", ProfileResponse.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tvUserName);
        assertEquals("Ann Lee", name.getText().toString());

        main.findViewById(R.id.tvLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
        Intent next = TestApp.await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
        assertEquals("", prefs.getAuthToken());
        assertNull(prefs.getProfile());
        assertEquals(401, profileStatus(token));
    }
}
