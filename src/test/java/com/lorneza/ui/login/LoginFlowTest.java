/*
 * Robolectric tests of OTP sign-in. LoginActivity sends the number and starts
 * LoginVerifyOtpActivity with the SendOtpResponse in EXTRA_DATA. The test reads the code from that
 * response rather than from a real SMS, submits it, and checks both the next screen and what
 * PreferenceHelper stored. Whether sign-in ends on WelcomeActivity or MainActivity depends on
 * whether the user already has interests, which existingUser sets over HTTP beforehand. Failures
 * are checked through the dialog or toast they raise and the absence of a started activity.
 */
package com.lorneza.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.retrofit.response.SendOtpResponse;
import com.lorneza.ui.MainActivity;
import com.lorneza.util2.PreferenceHelper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A new user signs in with a mobile number and the OTP the API sent. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * Set by TestApp.start before each test and read after sign-in to check the saved token and
     * profile.
     */
    private PreferenceHelper prefs;

    @Before
    public void setUp() {
        prefs = TestApp.start();
    }

    private static String newNumber() {
        // Builds a ten-digit number starting with 9 from the first nine digits of System.nanoTime,
        // so numbers vary between calls and runs.
        return "9" + String.valueOf(System.nanoTime()).substring(0, 9);
    }

    private static Intent nextStarted(Activity activity) {
        // The activity is started asynchronously after a network reply, so the started intent is
        // fetched through TestApp.await instead of once.
        return TestApp.await(() -> shadowOf(activity).getNextStartedActivity());
    }

    private static String latestDialogMessage() {
        // The main looper is idled first so that a dialog posted to it is showing.
        // ShadowDialog.getLatestDialog is then read for the text of its standard
        // android.R.id.message view.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Sends the OTP from the login screen and opens the verify screen the app asked for. */
    private LoginVerifyOtpActivity verifyScreenFor(String number) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_mobile_number)).setText(number);
        login.findViewById(R.id.btnSendOtp).performClick();
        Intent next = nextStarted(login);
        // Guards that sending the OTP led to the verify screen and not to some other activity
        // before that screen is built from the same intent.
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
        // The verify screen shows back the number the user typed on the login screen.
        assertEquals(number, ((TextView) screen.findViewById(R.id.et_mobile_number)).getText().toString());
        // The code the API returned travels in EXTRA_DATA, which is what lets the test answer
        // correctly without an SMS.
        SendOtpResponse sent = screen.getIntent().getParcelableExtra("EXTRA_DATA");
        verify(screen, sent.getOtp());
        // A user with no interests yet goes to WelcomeActivity after verifying.
        assertEquals(WelcomeActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        // The token is stored twice, in the profile and as the auth token, and both must agree.
        assertEquals(prefs.getProfile().getToken(), prefs.getAuthToken());
        assertFalse(prefs.getAuthToken().isEmpty());
        assertEquals(number, prefs.getProfile().getUsername());
    }

    @Test
    public void refusesAnEmptyNumberABlankOtpAWrongOneAndNoNetwork() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no number typed, the button only raises a dialog, and nothing is started.
        login.findViewById(R.id.btnSendOtp).performClick();
        assertEquals(login.getString(R.string.please_enter_mobile_number), latestDialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());

        LoginVerifyOtpActivity screen = verifyScreenFor(newNumber());
        // Two spaces count as a blank OTP, so the trimmed input is what gets checked.
        verify(screen, "  ");
        assertEquals(screen.getString(R.string.please_enter_otp), latestDialogMessage());
        SendOtpResponse sent = screen.getIntent().getParcelableExtra("EXTRA_DATA");
        // Picks whichever of two six-digit codes differs from the real one, so the submission is
        // always wrong.
        verify(screen, sent.getOtp().equals("000000") ? "111111" : "000000");
        // The server's refusal arrives asynchronously and is shown as a dialog with its message,
        // hence the wait.
        TestApp.await(() -> latestDialogMessage().equals("The OTP is incorrect."));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A failed verification leaves the auth token as an empty string.
        assertEquals("", prefs.getAuthToken());

        // With no active network the login screen is reused and must refuse before sending
        // anything.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) login.findViewById(R.id.et_mobile_number)).setText(newNumber());
        login.findViewById(R.id.btnSendOtp).performClick();
        // Being offline is reported by toast, not by dialog as the input errors are.
        TestApp.await(() -> login.getString(R.string.no_internet_available).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** A user who has chosen interests before, as the stand-in keeps them. */
    private static String existingUser() throws Exception {
        String number = newNumber();
        // setDoOutput makes HttpURLConnection send a POST. signIn returns the token for the new
        // number.
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server().apiUrl() + "interest/set/").openConnection();
        c.setRequestProperty("Authorization", "Token " + TestApp.server().signIn(number));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("interest=1,2,3".getBytes("UTF-8"));
        }
        // Checking the status also forces the request to be sent before the test relies on the
        // saved interests.
        assertEquals(200, c.getResponseCode());
        return number;
    }

    @Test
    public void anExistingUserResendsTakesTheOtpFromTheSmsAndReachesMain() throws Exception {
        LoginVerifyOtpActivity screen = verifyScreenFor(existingUser());
        TextView resend = screen.findViewById(R.id.tvResendOtp);
        // Resend starts disabled and unlocks only after thirty seconds, which idleFor advances on
        // the main looper clock.
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(resend.isEnabled());
        assertEquals(screen.getString(R.string.resend_otp), resend.getText().toString());
        // Clearing old toasts keeps the wait below from matching a toast from before the resend.
        ShadowToast.reset();
        resend.performClick();
        TestApp.await(() -> screen.getString(R.string.otp_success_message).equals(ShadowToast.getTextOfLatestToast()));
        // After a resend the button is disabled again, so the countdown has restarted.
        assertFalse(resend.isEnabled());
        // Resending replaces the response held in the sendOtpResponse field, while EXTRA_DATA
        // still holds the first one. The current code is therefore read from the field by
        // reflection.
        Field field = LoginVerifyOtpActivity.class.getDeclaredField("sendOtpResponse");
        field.setAccessible(true);
        String otp = ((SendOtpResponse) field.get(screen)).getOtp();

        // The SMS retriever hands the matched SMS to the manifest's receiver
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your Lorneza code is " + otp + "\nAbCdEfGhIjK"));
        // Idling delivers the broadcast, and the receiver writes the code found in the message
        // into etOtp.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(otp, ((EditText) screen.findViewById(R.id.etOtp)).getText().toString());
        screen.findViewById(R.id.btnLorneza).performClick();
        // A user who already has interests goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        // The three interests set in existingUser come back in the saved profile.
        assertEquals(3, prefs.getProfile().getInterest().size());
    }
}
