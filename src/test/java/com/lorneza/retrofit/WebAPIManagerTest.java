/*
 * Drives WebAPIManager end to end against the server that TestApp starts. Each request's outcome
 * is caught in a Result, and the test waits for it before sending the next request, so the calls
 * run strictly in order. One test signs in by OTP, stores the returned token, asks a question and
 * reads it back from the feed. The other shows that a wrong code reaches onFailed and that a feed
 * request with no saved token reaches onUnauthorized.
 */
package com.lorneza.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorneza.TestApp;
import com.lorneza.retrofit.request.AskQuestionRequest;
import com.lorneza.retrofit.request.SendOtpRequest;
import com.lorneza.retrofit.request.VerifyOtpRequest;
import com.lorneza.retrofit.response.AllQuestionResponse;
import com.lorneza.retrofit.response.AskQuestionResponse;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.retrofit.response.SendOtpResponse;
import com.lorneza.util2.PreferenceHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own WebAPIManager against the API stand-in, as the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class WebAPIManagerTest {

    /** Keeps what reached the callback: the body, or the handler's name and message. */
    static class Result<T> extends RemoteCallback<T> {
        /**
         * Set by whichever handler runs and read by the test thread. It stays null until some
         * handler has run.
         */
        final AtomicReference<Object> got = new AtomicReference<>();

        @Override public void onSuccess(T body) { got.set(body); }
        @Override public void onEmptyResponse() { got.set("empty"); }
        /**
         * Outcomes without a body are stored as prefixed strings, such as "failed:" plus the
         * throwable's message, so a test can tell the handler apart with startsWith.
         */
        @Override public void onFailed(Throwable t) { got.set("failed:" + t.getMessage()); }
        @Override public void onInternetFailed() { got.set("offline"); }
        @Override public void onUnauthorized(Throwable t) { got.set("unauthorized:" + t.getMessage()); }

        /**
         * Returns whatever the first handler stored. Callers cast it to the body type they expect,
         * so an error string in place of a body fails on the cast.
         */
        Object await() { return TestApp.await(got::get); }
    }

    private WebAPIManager api;

    @Before
    public void setUp() {
        TestApp.server();
        // Singletons are reset before the manager is built, so the manager is created only after
        // the reset.
        TestApp.freshSingletons();
        api = WebAPIManager.Companion.newInstance();
    }

    @Test
    public void signInThenAskAndReadBackAQuestion() {
        Result<SendOtpResponse> otp = new Result<>();
        api.sendOtp(new SendOtpRequest().withMobileNumber("9123456780").withType("1"), otp);
        // The send reply carries both the verification id and the code, and the verify request
        // below echoes both back.
        SendOtpResponse sent = (SendOtpResponse) otp.await();

        Result<ProfileResponse> verified = new Result<>();
        api.verifyOtp(new VerifyOtpRequest().withType("1").withVerificationId(sent.getVerificationId())
                .withCode(sent.getOtp()).withDeviceToken("device-1"), verified);
        ProfileResponse profile = (ProfileResponse) verified.await();
        assertNotNull(profile.getToken());
        // A freshly verified user has an empty interest list.
        assertTrue(profile.getInterest().isEmpty());
        // The saved token is what lets askQuestion and getQuestionList through. The second test
        // skips this step and is refused.
        PreferenceHelper.Companion.getInstance().saveAuthToken(profile.getToken());

        AskQuestionRequest ask = new AskQuestionRequest();
        ask.setType("1");
        ask.setQuestion("Which soil suits tomatoes?");
        ask.setTags("garden");
        ask.setInterest("1");
        Result<AskQuestionResponse> asked = new Result<>();
        api.askQuestion(ask, asked);
        Object answer = asked.await();
        // The outcome is passed as the assertion message, so a rejected ask shows its "failed:..."
        // text.
        assertTrue(String.valueOf(answer), answer instanceof AskQuestionResponse);
        Integer id = ((AskQuestionResponse) answer).getId();

        Result<List<AllQuestionResponse>> feed = new Result<>();
        api.getQuestionList("0", 1, feed);
        @SuppressWarnings("unchecked")
        List<AllQuestionResponse> questions = (List<AllQuestionResponse>) feed.await();
        // The question just asked is the first item of this feed page.
        assertEquals(id.intValue(), questions.get(0).getId());
        assertEquals("Which soil suits tomatoes?", questions.get(0).getQuestion());
    }

    @Test
    public void aWrongOtpShowsTheServersMessageAndNoTokenIsUnauthorized() {
        Result<SendOtpResponse> otp = new Result<>();
        api.sendOtp(new SendOtpRequest().withMobileNumber("9123456781").withType("1"), otp);
        SendOtpResponse sent = (SendOtpResponse) otp.await();
        Result<ProfileResponse> verified = new Result<>();
        api.verifyOtp(new VerifyOtpRequest().withType("1").withVerificationId(sent.getVerificationId())
                .withCode("wrong").withDeviceToken("device-1"), verified);
        // A wrong code reaches onFailed and not onUnauthorized.
        assertTrue(((String) verified.await()).startsWith("failed:"));

        Result<List<AllQuestionResponse>> feed = new Result<>();
        // No token was saved in this test, so the feed request ends in onUnauthorized.
        api.getQuestionList("0", 1, feed);
        assertTrue(((String) feed.await()).startsWith("unauthorized:"));
    }
}
