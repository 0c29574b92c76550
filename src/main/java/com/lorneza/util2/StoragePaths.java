package com.lorneza.util2;

import android.os.Environment;

public class StoragePaths
{
    private final String rootFolder = "/LorneZa";
    private final String imagesFolder = "/Images";
    private final String screenshotsFolder = "/Screenshots";
    private final String videosFolder = "/Videos";
    private final String audioFolder = "/Audio";
    private final String pdfFolder = "/Pdf";

    public final String imagesDir;
    public final String videosDir;
    public final String audioDir;
    public final String pdfDir;
    public final String screenshotsDir;

    private static StoragePaths instance;

    /**
     * Each path is the external storage root plus "/LorneZa" plus its folder, e.g. imagesDir ends in
     * "/LorneZa/Images". Paths are fixed at construction, and no folders are created here.
     */
    public StoragePaths() {

        imagesDir = getExternalStoragePath() + rootFolder + imagesFolder;
        videosDir = getExternalStoragePath() + rootFolder + videosFolder;
        audioDir = getExternalStoragePath() + rootFolder + audioFolder;
        pdfDir = getExternalStoragePath() + rootFolder + pdfFolder;
        screenshotsDir = getExternalStoragePath() + rootFolder + screenshotsFolder;
    }


    /**
     * Builds the shared instance on the first call and returns that same instance afterwards.
     */
    public static StoragePaths getInstance() {

        if (null == instance) {

            instance = new StoragePaths();
        }

        return instance;
    }


    public String getExternalStoragePath() {

        return Environment.getExternalStorageDirectory().getPath();
    }
}
