/*
 * Gives each test the same starting point. start calls server, freshSingletons and host in that
 * order and returns the rebuilt preferences. server keeps one ApiStubServer per JVM and publishes
 * its URLs as system properties. api lets a test call that server as another client would, and
 * await pumps the main looper until a condition holds, because Retrofit answers arrive from other
 * threads.
 */
package com.lorneza;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import com.lorneza.stub.api.ApiStubServer;
import com.lorneza.util2.PreferenceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.Supplier;

/**
 * What the tests share: the API stand-in (one per test JVM, as the app builds its Retrofit service
 * once), fresh app singletons for each test, and waiting on the main looper for an answer.
 */
public final class TestApp {
    /**
     * Static, so one server serves every test in the JVM.
     */
    private static ApiStubServer server;

    private TestApp() {}

    /** Starts the stand-in once and points the app's settings at it. */
    public static synchronized ApiStubServer server() {
        // synchronized, so concurrent first calls start only one server.
        if (server == null) {
            try {
                server = ApiStubServer.start();
            } catch (java.io.IOException e) {
                // A start failure becomes unchecked, and since server stays null, the next call
                // tries again.
                throw new IllegalStateException(e);
            }
            // Set only after a successful start, from the running server's own URLs.
            System.setProperty("lorneza.api.url", server.apiUrl());
            System.setProperty("lorneza.linkedin.url", server.linkedinUrl());
        }
        return server;
    }

    /** Drops the singletons that hold the previous test's application. */
    public static void freshSingletons() {
        for (String name : new String[] {"com.lorneza.util2.PreferenceHelper", "com.lorneza.database.helper.DatabaseHelper"}) {
            try {
                // Each named class must declare a static field called instance. A missing class or
                // field fails with IllegalStateException. Setting the field to null makes the next
                // getInstance build from the current test's application.
                Field f = Class.forName(name).getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The host's part that Robolectric leaves out: Android starts the content providers the
     * manifest declares (the Facebook SDK starts itself in one), signs the package and lists the
     * app's running task, which the splash reads.
     */
    public static void host() {
        Context app = RuntimeEnvironment.getApplication();
        try {
            // GET_META_DATA loads each provider's meta-data too, so providers that read their
            // settings from the manifest can see them.
            for (ProviderInfo provider : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                // create(provider) passes the ProviderInfo on, so each provider gets the authority
                // declared for it.
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // An installed app is signed: the login screen logs its key hashes
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("6c6f726e657a61")};
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // One activity in one task, as the task looks right after launch.
        task.numActivities = 1;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** A test's start: the stand-in, fresh singletons, the host's part; returns the app's preferences. */
    public static PreferenceHelper start() {
        // The server comes first, so its properties exist before app code reads them. The
        // singletons are cleared before getInstance, so the instance returned is bound to this
        // test's application.
        server();
        freshSingletons();
        host();
        return PreferenceHelper.Companion.getInstance();
    }

    /** Calls the stand-in directly, as another user's app would; an error answer's body is returned too. */
    public static JsonElement api(String method, String path, String token, String json) {
        try {
            // server() starts the server if no test has done so yet. The header is sent even when
            // token is null, as "Token null".
            HttpURLConnection c = (HttpURLConnection) new URL(server().apiUrl() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Token " + token);
            if (json != null) {
                // A body is written only when json is given; setDoOutput must come before
                // getOutputStream.
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Codes of 400 and above are read from the error stream, so a rejected call returns
            // the server's error JSON instead of throwing.
            try (InputStreamReader in = new InputStreamReader(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(),
                    StandardCharsets.UTF_8)) {
                return new JsonParser().parse(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (answers arrive from OkHttp's threads). */
    public static <T> T await(Supplier<T> value) {
        // A 15 s deadline. Each round runs queued main-looper work, then reads the condition.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            // Null and Boolean.FALSE mean not yet. Any other value, such as TRUE or a non-null
            // object, is returned at once.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            try {
                // The 20 ms pause lets OkHttp's threads post their results to the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reached only after 15 s without the condition holding, which fails the calling test.
        throw new AssertionError("timed out");
    }
}
