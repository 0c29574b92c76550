/*
 * Robolectric tests of social sign-in from LoginActivity. providerScreen taps a provider button
 * and captures the activity started for result. The test then builds that provider's answer and
 * returns it through receiveResult: a LoginClient.Result for Facebook, an account or failed Status
 * for Google, and a redirect carrying a code for LinkedIn. Facebook's SDK executor is replaced
 * with a list, so the app's Graph request waits until answerGraphMe finds it and completes its
 * callback with a chosen user id. Each test checks the screen the app moves to, the saved login
 * type and token, or, for failures, that nothing is started or stored.
 */
package com.lorneza.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.ui.LinkedinWebViewActivity;
import com.lorneza.ui.MainActivity;
import com.lorneza.ui.signupprofile.SetupProfileActivity;
import com.lorneza.util2.PreferenceHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in with Facebook, Google or LinkedIn from the login screen. The test plays each
 * provider's part as the provider hands it to the app (Facebook's and Google's sign-in screens
 * answer through onActivityResult with their SDK's result intent, Facebook's Graph through the
 * app's own callback, LinkedIn through the API stand-in's LinkedIn part); the app's code does the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {
    /**
     * Set by TestApp.start and read after each sign-in for the saved profile and auth token.
     */
    private PreferenceHelper prefs;
    /** Facebook SDK background calls (Graph requests), held back from the network. */
    private final List<Runnable> facebookCalls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        prefs = TestApp.start();
        // The SDK's executor now only appends runnables to facebookCalls and never runs them.
        // Graph requests therefore stay queued until answerGraphMe answers one.
        FacebookSdk.setExecutor(facebookCalls::add);
        // Clears any current Facebook access token, so each test starts the Facebook login from
        // nothing.
        LoginManager.getInstance().logOut();
    }

    private static String newId() {
        // Uses System.nanoTime as a provider user id, so repeated calls give different ids.
        return Long.toString(System.nanoTime());
    }

    private static Intent nextStarted(Activity activity) {
        return TestApp.await(() -> shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Captures the intent the button started for result. The following getNextStartedActivity
     * drains that same start from the plain queue, so a later nextStarted call sees only the
     * screen the app chooses after sign-in.
     */
    private static Intent providerScreen(LoginActivity login, int button) {
        login.findViewById(button).performClick();
        Intent screen = TestApp.await(() -> shadowOf(login).getNextStartedActivityForResult()).intent;
        shadowOf(login).getNextStartedActivity();
        return screen;
    }

    /** What FacebookActivity returns: its LoginClient.Result for the request it was started with. */
    private static Intent facebookResult(Intent dialog, String userId) throws Exception {
        // The dialog intent carries the LoginClient.Request the SDK built, and the result must be
        // made for that same request.
        Parcelable request = dialog.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        Class<?> requestType = Class.forName("com.facebook.login.LoginClient$Request");
        // The Result factories are looked up by reflection and made accessible: the token variant
        // when a user id is given, the error variant when it is null.
        Method create = userId != null
                ? result.getDeclaredMethod("createTokenResult", requestType, AccessToken.class)
                : result.getDeclaredMethod("createErrorResult", requestType, String.class, String.class);
        create.setAccessible(true);
        // For a user id, the token holds the SDK's application id and the email permission. For
        // null, the error result carries only the message "Login failed".
        Object outcome = userId != null
                ? create.invoke(null, request, new AccessToken("fb-token-" + userId, FacebookSdk.getApplicationId(), userId,
                        Collections.singleton("email"), null, AccessTokenSource.WEB_VIEW, null, null, null))
                : create.invoke(null, request, "Login failed", null);
        Bundle extras = new Bundle();
        // The result is stored under the key the Facebook login code reads from the returned
        // intent.
        extras.putParcelable("com.facebook.LoginFragment:Result", (Parcelable) outcome);
        return new Intent().putExtras(extras);
    }

    /** Facebook Graph's answer to the app's `me` request: the user's id. */
    private void answerGraphMe(String userId) throws Exception {
        // getRequests is made accessible so the request batch can be read from each queued
        // GraphRequestAsyncTask.
        Method requests = GraphRequestAsyncTask.class.getDeclaredMethod("getRequests");
        requests.setAccessible(true);
        for (Runnable call : facebookCalls) {
            Field outer;
            try {
                // Runnables posted by GraphRequestAsyncTask are inner classes whose this$0 field
                // points at the task. Any runnable without that field is skipped.
                outer = call.getClass().getDeclaredField("this$0");
            } catch (NoSuchFieldException notATask) {
                continue;
            }
            outer.setAccessible(true);
            if (!(outer.get(call) instanceof GraphRequestAsyncTask)) continue;
            for (GraphRequest request : (GraphRequestBatch) requests.invoke(outer.get(call))) {
                // The app's own profile request is the one asking for a "gender" field, which
                // tells it apart from other Graph calls queued by the SDK.
                if (!request.getParameters().getString("fields", "").contains("gender")) continue;
                Constructor<GraphResponse> response = GraphResponse.class.getDeclaredConstructor(
                        GraphRequest.class, HttpURLConnection.class, String.class, JSONObject.class);
                response.setAccessible(true);
                JSONObject me = new JSONObject().put("id", userId).put("name", "Fay Book");
                // The callback runs on the test thread with a response built through the hidden
                // constructor: no connection, the JSON as raw text and as an object. Only the
                // first match is answered.
                request.getCallback().onCompleted(response.newInstance(request, null, me.toString(), me));
                return;
            }
        }
        // Reached when no queued task holds the matching request, so the test fails here rather
        // than at the next screen check.
        throw new AssertionError("the app sent no Graph me request");
    }

    /** What Google's sign-in screen returns: the account, or only a failed status. */
    private static Intent googleResult(String userId) throws Exception {
        Intent data = new Intent();
        // A null id yields an intent with only a failed status and no account, which is how a
        // failed Google sign-in reaches the app.
        if (userId == null) return data.putExtra("googleSignInStatus", new Status(8));
        // GoogleSignInAccount.zaa is given this JSON string and returns the account. The
        // expiration time is set far ahead and email is granted as a scope.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", userId)
                .put("email", userId + "@gmail.example").put("expirationTime", String.valueOf(Long.MAX_VALUE / 2))
                .put("obfuscatedIdentifier", "g" + userId).put("grantedScopes", new org.json.JSONArray().put("email")).toString());
        // The account and a success status go under the extra keys the Google sign-in result is
        // read from.
        return data.putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** The browser's part: the member signs in on the stand-in's page, which redirects with a code. */
    private static String linkedinRedirect(String url, String email) throws Exception {
        // Appending the email plays the member signing in on the authorization page. Redirects are
        // switched off so the 302's Location, the redirect URI with its code, can be read and
        // handed to the web view.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "&email=" + email).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private static void setInterests(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server().apiUrl() + "interest/set/").openConnection();
        // Unlike existingUser in LoginFlowTest, this request sends the interest list as a JSON
        // body.
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Token " + token);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write("{\"interest\":\"1,2,3\"}".getBytes(StandardCharsets.UTF_8));
        // The 200 shows the interests are stored before the second Google sign-in depends on them.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void facebookSignsANewUserUpIntoProfileSetup() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent dialog = providerScreen(login, R.id.rlFacebook);
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        // receiveResult delivers the built result to LoginActivity's onActivityResult, just as
        // FacebookActivity would on closing.
        shadowOf(login).receiveResult(dialog, Activity.RESULT_OK, facebookResult(dialog, newId()));
        // The Graph reply is given a fresh id, and completing it is what lets the app finish its
        // sign-in.
        answerGraphMe(newId());
        // A new Facebook user goes to profile setup with login type "2", and the saved profile
        // token matches the auth token.
        assertEquals(SetupProfileActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("2", prefs.getProfile().getLoginType());
        assertEquals(prefs.getProfile().getToken(), prefs.getAuthToken());
        assertNotEquals("", prefs.getAuthToken());
    }

    @Test
    public void googleSignsUpThenSignsTheSameUserInToMain() throws Exception {
        // The same Google id is used for both sign-ins, so the second one finds the user the first
        // created.
        String googleId = newId();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent chooser = providerScreen(login, R.id.rlGoogle);
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, googleResult(googleId));
        assertEquals(SetupProfileActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("3", prefs.getProfile().getLoginType());
        int userId = prefs.getProfile().getId();
        // Setting interests for that user is what sends the second sign-in to MainActivity instead
        // of profile setup.
        setInterests(prefs.getAuthToken());

        chooser = providerScreen(login, R.id.rlGoogle);
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, googleResult(googleId));
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // An unchanged profile id shows the second sign-in reused the same account instead of
        // creating another.
        assertEquals(userId, prefs.getProfile().getId());
        assertEquals(3, prefs.getProfile().getInterest().size());
    }

    @Test
    public void linkedinWebLoginSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent webLogin = providerScreen(login, R.id.rlLinkdin);
        LinkedinWebViewActivity web = Robolectric.buildActivity(LinkedinWebViewActivity.class, webLogin).setup().get();
        WebView view = web.findViewById(R.id.webview);
        // The web view's last loaded URL is the authorization page the app opened.
        String redirect = linkedinRedirect(shadowOf(view).getLastLoadedUrl(), "lin" + newId() + "@example.com");
        // The app's WebViewClient catches the redirect and finishes the web screen, which the next
        // assertion checks.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect);
        assertTrue(web.isFinishing());
        // Whatever result and code the web screen set are passed back to LoginActivity as its
        // activity result.
        shadowOf(login).receiveResult(webLogin, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertEquals(SetupProfileActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // LinkedIn sign-in saves login type "4" and a non-empty token.
        assertEquals("4", prefs.getProfile().getLoginType());
        assertNotEquals("", prefs.getAuthToken());
    }

    @Test
    public void aCancelledOrFailedProviderSignInStaysOnTheLoginScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent dialog = providerScreen(login, R.id.rlFacebook);
        // Both a cancelled dialog and an error result from Facebook must leave the login screen in
        // place.
        shadowOf(login).receiveResult(dialog, Activity.RESULT_CANCELED, null);
        dialog = providerScreen(login, R.id.rlFacebook);
        shadowOf(login).receiveResult(dialog, Activity.RESULT_OK, facebookResult(dialog, null));

        Intent chooser = providerScreen(login, R.id.rlGoogle);
        shadowOf(login).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        chooser = providerScreen(login, R.id.rlGoogle);
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, googleResult(null));

        Intent webLogin = providerScreen(login, R.id.rlLinkdin);
        LinkedinWebViewActivity web = Robolectric.buildActivity(LinkedinWebViewActivity.class, webLogin).setup().get();
        WebView view = web.findViewById(R.id.webview);
        // The error redirect is built from the same redirect_uri the authorization URL carries, so
        // the client sees the address it watches for.
        String redirectUri = Uri.parse(shadowOf(view).getLastLoadedUrl()).getQueryParameter("redirect_uri");
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirectUri + "?error=user_cancelled_login");
        // An error redirect does not finish the web screen, so the test returns the cancel to
        // LoginActivity itself.
        assertFalse(web.isFinishing());
        shadowOf(login).receiveResult(webLogin, Activity.RESULT_CANCELED, null);
        webLogin = providerScreen(login, R.id.rlLinkdin);
        // A code the API never issued is sent on and refused, and the app shows the server's
        // message as a toast.
        shadowOf(login).receiveResult(webLogin, Activity.RESULT_OK, new Intent().putExtra("CODE", "forged"));
        TestApp.await(() -> "The authorization code is invalid or expired.".equals(ShadowToast.getTextOfLatestToast()));

        // After idling, all six failures have left no started activity, an empty auth token and no
        // saved profile.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", prefs.getAuthToken());
        assertNull(prefs.getProfile());
    }
}
