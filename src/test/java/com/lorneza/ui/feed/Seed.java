/*
 * Creates server-side users for tests and acts as them over HTTP. Each Seed signs in a new number,
 * sets its name and reads back its id. Its question, answer, media and favourite calls then send
 * JSON, multipart or form bodies through send with its token. signInApp copies one Seed's token
 * and profile into the app's preferences, so the app under test runs as that user.
 */
package com.lorneza.ui.feed;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lorneza.TestApp;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.util2.PreferenceHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Another user of the stand-in, as the API sees it: signs in a fresh number, names itself and
 * stores questions, answers and their media through the API, the way the app's users would.
 */
public final class Seed {
    /**
     * Shared by all Seeds so every sign-in uses a different number, with a start offset by
     * nanoTime so separate runs are unlikely to repeat numbers; for example, starting at 412345,
     * the first Seed signs in "9741234611".
     */
    private static final AtomicInteger NEXT = new AtomicInteger(400000 + (int) (System.nanoTime() % 100000));

    public final String token;
    public final int id;

    private Seed(String first, String last) {
        // The token has to exist before call runs, because call sends it with every request; the
        // id is read only after the name is set.
        token = TestApp.server().signIn("97" + NEXT.incrementAndGet() + "11");
        call("PUT", "profile/manage/", "{\"first_name\":\"" + first + "\",\"last_name\":\"" + last + "\"}");
        id = call("GET", "profile/manage/", null).getAsJsonObject().get("id").getAsInt();
    }

    public static Seed user(String first, String last) {
        return new Seed(first, last);
    }

    /** Signs this user in on the app, storing what the OTP screen stores. */
    public Seed signInApp() {
        PreferenceHelper prefs = PreferenceHelper.Companion.getInstance();
        // Must run before an activity is built, because the app reads the stored token and profile
        // when it starts.
        prefs.saveAuthToken(token);
        prefs.saveProfile(new Gson().fromJson(call("GET", "profile/manage/", null), ProfileResponse.class));
        return this;
    }

    /** type 1 Image, 2 Image-Audio, 3 Video; interests "1,4"; returns the question id. */
    public int question(int type, String text, String tags, String interests) {
        // The text, tags and interests go into the JSON exactly as given, and the id field of the
        // reply is returned.
        return call("POST", "question/create/", "{\"type\":" + type + ",\"question\":\"" + text + "\",\"tags\":\"" + tags
                + "\",\"interest\":\"" + interests + "\",\"asked_to\":\"1\"}").getAsJsonObject().get("id").getAsInt();
    }

    /** A text answer (type 4); returns its id. */
    public int answer(int questionId, String text) {
        return call("POST", "answer/create/", "{\"id\":" + questionId + ",\"type\":4,\"answer\":\"" + text + "\",\"answer_as\":2}")
                .getAsJsonObject().get("id").getAsInt();
    }

    /** Uploads a file to "question" or "answer" id: kind 1 image, 2 video, 3 audio. */
    public void media(String owner, int ownerId, int kind, String fileName, byte[] data) {
        // Parts are separated by a boundary taken from nanoTime. The owner field is named after
        // owner, e.g. question_id for "question", and the body is posted to owner + "/media/".
        String boundary = "seed" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String fields = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + owner + "_id\"\r\n\r\n" + ownerId
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n" + kind
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        body.write(fields.getBytes(StandardCharsets.UTF_8), 0, fields.length());
        body.write(data, 0, data.length);
        byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        body.write(end, 0, end.length);
        // The reply is ignored here, but a non-200 status still throws inside send.
        send("POST", owner + "/media/", "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    public void favourite(int questionId) {
        // Sends id and type=1 as a form body rather than JSON.
        send("POST", "question/favorite/", "application/x-www-form-urlencoded", ("id=" + questionId + "&type=1").getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] png(int color) {
        // Makes a 32 by 24 image filled with color, or with red when color is 0, so png(0) gives a
        // red PNG and 0 itself can't be asked for.
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color == 0 ? Color.RED : color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public JsonElement call(String method, String path, String json) {
        // A null json sends no body, which is how the GET calls go out.
        return send(method, path, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    private JsonElement send(String method, String path, String contentType, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server().apiUrl() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Token " + token);
            // Output is opened only when there is a body, so a bodiless request also carries no
            // content type.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            // Any status but 200 throws with the method, the path and the code, so a test stops at
            // the call that failed.
            if (c.getResponseCode() != 200) {
                throw new IllegalStateException(method + " " + path + ": " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The whole reply is copied before it is parsed as JSON.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                return new JsonParser().parse(text.toString("UTF-8"));
            }
        } catch (java.io.IOException e) {
            // IO failures surface unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
