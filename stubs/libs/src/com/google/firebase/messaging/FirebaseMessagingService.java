// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging
// is not served). No push server reaches this machine: deliver() and deliverNewToken() play the push
// service's part, creating the app's service registered for com.google.firebase.MESSAGING_EVENT and
// handing it the message or the new token on the caller's thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Returns false when the app registers no messaging service. */
    public static boolean deliver(Context context, Map<String, String> data) {
        FirebaseMessagingService service = create(context);
        if (service == null) return false;
        try {
            // Firebase calls this on a background thread of its own.
            service.onMessageReceived(new RemoteMessage(data));
        } finally {
            service.onDestroy();
        }
        return true;
    }

    /** Returns false when the app registers no messaging service. */
    public static boolean deliverNewToken(Context context, String token) {
        FirebaseMessagingService service = create(context);
        if (service == null) return false;
        try {
            service.onNewToken(token);
        } finally {
            service.onDestroy();
        }
        return true;
    }

    private static FirebaseMessagingService create(Context context) {
        Intent intent = new Intent(MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        if (found == null || found.isEmpty()) return null;
        String name = found.get(0).serviceInfo.name;
        if (name.startsWith(".")) name = context.getPackageName() + name;
        try {
            FirebaseMessagingService service = (FirebaseMessagingService)
                    Class.forName(name, true, context.getClassLoader()).getDeclaredConstructor().newInstance();
            service.attachBaseContext(context.getApplicationContext());
            service.onCreate();
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + name, e);
        }
    }
}
