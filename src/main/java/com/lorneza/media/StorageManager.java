package com.lorneza.media;

import com.lorneza.util2.StoragePaths;

import java.io.File;

/**
 * The app folders of StoragePaths (external storage + "/LorneZa/..."), with the steps that create
 * them and name new files in them.
 */
public class StorageManager {

    public static final String videoDirectory = StoragePaths.getInstance().videosDir;
    public static final String audiosPath = StoragePaths.getInstance().audioDir;

    private static StorageManager instance;

    public static StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    /** Creates every app folder that is missing; true when all exist afterwards. */
    public boolean createAppDirectory() {
        StoragePaths paths = StoragePaths.getInstance();
        boolean ok = true;
        for (String dir : new String[]{paths.imagesDir, paths.videosDir, paths.audioDir, paths.pdfDir, paths.screenshotsDir}) {
            File folder = new File(dir);
            ok &= folder.isDirectory() || folder.mkdirs();
        }
        return ok;
    }

    /** A new file path in the videos folder (output of a compression); "" when the folder can't be made. */
    public String getTempVideoPath() {
        File folder = new File(videoDirectory);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return "";
        }
        return videoDirectory + "/VID_" + System.currentTimeMillis() + ".mp4";
    }
}
