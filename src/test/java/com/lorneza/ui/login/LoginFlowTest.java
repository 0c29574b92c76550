package com.lorneza.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.retrofit.response.SendOtpResponse;
import com.lorneza.util2.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J2: a new user signs in with a mobile number and the OTP the API sent. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private PreferenceHelper prefs;

    @Before
    public void setUp() {
        TestApp.server();
        TestApp.freshSingletons();
        TestApp.host();
        prefs = PreferenceHelper.Companion.getInstance();
    }

    private static String newNumber() {
        return "9" + String.valueOf(System.nanoTime()).substring(0, 9);
    }

    private static Intent nextStarted(Activity activity) {
        return TestApp.await(() -> shadowOf(activity).getNextStartedActivity());
    }

    private static String latestDialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Sends the OTP from the login screen and opens the verify screen the app asked for. */
    private LoginVerifyOtpActivity verifyScreenFor(String number) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_mobile_number)).setText(number);
        login.findViewById(R.id.btnSendOtp).performClick();
        Intent next = nextStarted(login);
        assertEquals(LoginVerifyOtpActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginVerifyOtpActivity.class, next).setup().get();
    }

    private static void verify(LoginVerifyOtpActivity screen, String otp) {
        ((EditText) screen.findViewById(R.id.etOtp)).setText(otp);
        screen.findViewById(R.id.btnLorneza).performClick();
    }

    @Test
    public void aNewUserSignsInAndIsWelcomed() {
        String number = newNumber();
        LoginVerifyOtpActivity screen = verifyScreenFor(number);
        assertEquals(number, ((TextView) screen.findViewById(R.id.et_mobile_number)).getText().toString());
        SendOtpResponse sent = screen.getIntent().getParcelableExtra("EXTRA_DATA");
        verify(screen, sent.getOtp());
        assertEquals(WelcomeActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertEquals(prefs.getProfile().getToken(), prefs.getAuthToken());
        assertFalse(prefs.getAuthToken().isEmpty());
        assertEquals(number, prefs.getProfile().getUsername());
    }

    @Test
    public void refusesAnEmptyNumberABlankOtpAndAWrongOne() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnSendOtp).performClick();
        assertEquals(login.getString(R.string.please_enter_mobile_number), latestDialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());

        LoginVerifyOtpActivity screen = verifyScreenFor(newNumber());
        verify(screen, "  ");
        assertEquals(screen.getString(R.string.please_enter_otp), latestDialogMessage());
        SendOtpResponse sent = screen.getIntent().getParcelableExtra("EXTRA_DATA");
        verify(screen, sent.getOtp().equals("000000") ? "111111" : "000000");
        TestApp.await(() -> latestDialogMessage().equals("The OTP is incorrect."));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("", prefs.getAuthToken());
    }
}
