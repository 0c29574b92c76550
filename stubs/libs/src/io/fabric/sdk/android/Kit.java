// Stand-in for Fabric's Kit (io.fabric.sdk.android:fabric is not served): a part handed to Fabric.with.
package io.fabric.sdk.android;

/**
 * Declares no abstract members, unlike Fabric's generic Kit, which subclasses must implement.
 */
public abstract class Kit {
}
