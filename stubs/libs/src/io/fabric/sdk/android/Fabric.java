// Stand-in for Fabric (io.fabric.sdk.android:fabric is not served): a no-op. with() starts nothing
// and reports nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
