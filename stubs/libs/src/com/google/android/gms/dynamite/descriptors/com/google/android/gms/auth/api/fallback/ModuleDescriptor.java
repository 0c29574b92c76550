// Stand-in for Google sign-in's in-app fallback module (Play services is a sign-in service that this
// host lacks; without it the SDK's sign-out waits for Play services forever). Declaring the module
// makes play-services-auth sign out locally and open its own SignInHubActivity, whose result (the
// account and its id) the provider hands back to the app's onActivityResult.
package com.google.android.gms.dynamite.descriptors.com.google.android.gms.auth.api.fallback;

public class ModuleDescriptor {
    public static final String MODULE_ID = "com.google.android.gms.auth.api.fallback";
    public static final int MODULE_VERSION = 1;
}
