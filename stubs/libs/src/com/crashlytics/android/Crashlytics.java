// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics is not served): a no-op kit;
// crashes are reported nowhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
