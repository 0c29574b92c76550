/*
 * Holds one lazily built instance whose initialize method creates the app's storage folders
 * through StorageManager.
 */
package com.lorneza.util2;

import android.content.Context;

import com.lorneza.media.StorageManager;

/**
 * App-level set-up that the splash screen runs on every start: creates the app folders that
 * StoragePaths names. Running it again changes nothing.
 */
public class AppInitializer {

    private static AppInitializer instance;

    private final Context context;

    private AppInitializer(Context context) {
        // Keeps the application context, so the singleton never holds on to the Activity it was
        // first called with.
        this.context = context.getApplicationContext();
    }

    public static AppInitializer getInstance(Context context) {
        // Not synchronized. Later calls return the first instance, whatever context they pass.
        if (instance == null) {
            instance = new AppInitializer(context);
        }
        return instance;
    }

    public void initialize() {
        StorageManager.getInstance().createAppDirectory();
    }
}
