// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid is not served). No
// push service registers this device, so the token is made up: random, and kept for the process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        InstanceIdResult result = () -> token;
        // The task is already complete when returned, where Firebase's task may complete later.
        return Tasks.forResult(result);
    }
}
