/*
 * Routes hand-built Retrofit responses and failures through RemoteCallback's onResponse and
 * onFailure. A Recorder subclass records which handler ran and with what text, and each test
 * checks that record.
 */
package com.lorneza.retrofit;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Response;

/** RemoteCallback sends each result to exactly one handler; every screen rests on that routing. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCallbackTest {
    /**
     * The text every failure carries when the server gives no usable message.
     */
    private static final String DEFAULT = "Sorry we are unable to reach server at this time.";

    /** Records which handler was called and with what. */
    static class Recorder extends RemoteCallback<String> {
        /**
         * Keeps only the last call, so each check reads it right after one routing.
         */
        String seen;

        @Override public void onSuccess(String body) { seen = "success:" + body; }
        @Override public void onEmptyResponse() { seen = "empty"; }
        @Override public void onFailed(Throwable t) { seen = "failed:" + t.getMessage(); }
        @Override public void onInternetFailed() { seen = "offline"; }
        @Override public void onUnauthorized(Throwable t) { seen = "unauthorized:" + t.getMessage(); }
        @Override public void onUserNotExist(String message) { seen = "notExist:" + message; }
    }

    private static String route(Response<String> response) {
        Recorder r = new Recorder();
        r.onResponse(null, response);
        return r.seen;
    }

    private static Response<String> ok(int code, String body) {
        okhttp3.Response raw = new okhttp3.Response.Builder().code(code).message("OK")
                .protocol(Protocol.HTTP_1_1).request(new Request.Builder().url("http://localhost/").build()).build();
        // Response.success requires a 2xx raw code, and every code used here is one.
        return Response.success(body, raw);
    }

    private static Response<String> error(int code, String json) {
        // Response.error requires a code of 400 or more.
        return Response.error(code, ResponseBody.create(MediaType.parse("application/json"), json));
    }

    @Test
    public void successCodesWithABodyReachOnSuccessAndWithoutOneOnEmpty() {
        // For codes 200 to 203, a body reaches onSuccess and a null body goes to onEmptyResponse.
        // 204 is checked only without a body.
        for (int code = 200; code <= 203; code++) {
            assertEquals("success:x", route(ok(code, "x")));
            assertEquals("empty", route(ok(code, null)));
        }
        assertEquals("empty", route(ok(204, null)));
    }

    @Test
    public void errorCodesCarryTheServersMessageOrTheDefault() {
        assertEquals("unauthorized:Invalid token.", route(error(401, "{\"message\":\"Invalid token.\"}")));
        // Code 444 goes to onUserNotExist with the server's message.
        assertEquals("notExist:No such user", route(error(444, "{\"message\":\"No such user\"}")));
        assertEquals("failed:Wrong OTP", route(error(400, "{\"message\":\"Wrong OTP\"}")));
        // A body that is not JSON, or whose message is empty, falls back to DEFAULT.
        assertEquals("failed:" + DEFAULT, route(error(500, "not json")));
        assertEquals("failed:" + DEFAULT, route(error(404, "{\"message\":\"\"}")));
        // 205 is a success code but is not routed as one: it counts as a failure with DEFAULT.
        assertEquals("failed:" + DEFAULT, route(ok(205, "x")));
    }

    @Test
    public void onlyNoConnectivityCountsAsOffline() {
        Recorder r = new Recorder();
        // Only NoConnectivityException reaches onInternetFailed. Any other IOException is a
        // failure carrying DEFAULT, not its own message.
        r.onFailure(null, new NoConnectivityException());
        assertEquals("offline", r.seen);
        r.onFailure(null, new IOException("connection reset"));
        assertEquals("failed:" + DEFAULT, r.seen);
    }
}
