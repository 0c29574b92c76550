/*
 * Wraps a file request body so that the first write reports cumulative upload progress to a
 * listener.
 */
package com.lorneza.retrofit;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public final class ProgressRequestBody extends RequestBody {

    public ProgressRequestBody(File file, MediaType mediaType, ProgressRequestListener listener) {
        this.file = file;
        this.listener = listener;
        this.delegate = RequestBody.create(mediaType, this.file);
    }

    @Override
    public long contentLength() {
        long contentLength;
        // A length the delegate cannot read becomes -1, and then done is never true in the
        // progress updates.
        try {
            contentLength = this.delegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
            contentLength = -1L;
        }

        return contentLength;
    }

    @Override
    public MediaType contentType() {
        return this.delegate.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // isUpdateCalled is set before the first write, so any later write, even one after a
        // failed attempt, sends the bytes without progress.
        if (this.isUpdateCalled) {
            this.delegate.writeTo(sink);
        } else {
            long totalBytes = this.contentLength();
            // Progress is reported only for the first write of the body.
            BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
                private long bytesWritten;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // Example: a 10000-byte file written in two chunks of 8192 and 1808 bytes
                    // reports 8192, then 10000 with done true.
                    this.bytesWritten += byteCount;
                    listener.update(file, this.bytesWritten, totalBytes, this.bytesWritten == totalBytes);
                    super.write(source, byteCount);
                }
            });
            this.isUpdateCalled = true;
            this.delegate.writeTo(progressSink);
            // The buffer holds bytes until it is flushed, so without the flush the tail of the
            // file would not reach the sink.
            progressSink.flush();
        }

    }

    final File file;
    final ProgressRequestListener listener;
    private boolean isUpdateCalled;
    private final RequestBody delegate;
}
