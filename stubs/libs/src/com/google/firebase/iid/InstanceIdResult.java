// Stand-in for Firebase's InstanceIdResult (com.google.firebase:firebase-iid is not served): the
// result of FirebaseInstanceId.getInstanceId().
package com.google.firebase.iid;

/**
 * Has no getId(), unlike Firebase's.
 */
public interface InstanceIdResult {
    String getToken();
}
