// Stand-in for the video compressor com.vincent.videocompressor.VideoCompress (not served): it does
// not re-encode. The output file is a copy of the input, written on a background thread; start,
// progress (in percent) and success, or failure when the input is missing or unreadable, are
// reported to the listener on the main looper.
package com.vincent.videocompressor;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    private VideoCompress() {
    }

    /**
     * Returns nothing, where the library returns a task that can be cancelled.
     */
    public static void compressVideoMedium(String srcPath, String destPath, CompressListener listener) {
        copy(srcPath, destPath, listener);
    }

    /**
     * Same as medium here, where the library encodes low at a lower quality.
     */
    public static void compressVideoLow(String srcPath, String destPath, CompressListener listener) {
        copy(srcPath, destPath, listener);
    }

    private static void copy(final String srcPath, final String destPath, final CompressListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(listener::onStart);
        new Thread(() -> {
            File src = new File(srcPath);
            File dest = new File(destPath);
            long total = src.length();
            long done = 0;
            int reported = -1;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    final float percent = total > 0 ? done * 100f / total : 100f;
                    if ((int) percent == reported) continue;
                    reported = (int) percent;
                    main.post(() -> listener.onProgress(percent));
                }
            } catch (IOException e) {
                dest.delete();
                main.post(listener::onFail);
                return;
            }
            main.post(listener::onSuccess);
        }, "VideoCompress").start();
    }
}
