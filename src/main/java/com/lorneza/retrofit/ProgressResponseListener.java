/*
 * Callback shape for read progress: bytes read, content length, done flag.
 */
package com.lorneza.retrofit;

public interface ProgressResponseListener {
    void update(long bytesRead, long contentLength, boolean done);
}
