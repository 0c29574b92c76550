/*
 * Gets cumulative bytes written for a file; done when total reached.
 */
package com.lorneza.retrofit;

import java.io.File;

public interface ProgressRequestListener {
    void update(File file, long bytesWritten, long totalBytes, boolean done);
}
