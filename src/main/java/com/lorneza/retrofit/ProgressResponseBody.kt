/*
 * Wraps an OkHttp response body so that each read from its source reports download progress to a
 * listener. Content type and length pass straight through from the wrapped body. source() builds
 * one buffered source over a counting ForwardingSource the first time it is called and returns
 * that same source on later calls.
 */
package com.lorneza.retrofit

import java.io.IOException
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

class ProgressResponseBody : ResponseBody {

    private val responseBody: ResponseBody
    private val progressListener: ProgressResponseListener
    private var bufferedSource: BufferedSource? = null

    constructor(responseBody: ResponseBody, progressListener: ProgressResponseListener) {
        this.responseBody = responseBody
        this.progressListener = progressListener
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    /**
     * Caching the source matters, because a second wrapper would start its running total again at
     * zero.
     */
    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()))
        }
        return bufferedSource as BufferedSource
    }

    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            /**
             * Running total across all reads of this source. For example, reads of 8192 and then
             * 4000 bytes report 8192 and then 12192.
             */
            internal var totalBytesRead = 0L

            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0L
                // This is called on every read, including the final -1 read, which reports the
                // unchanged total with the done flag set.
                progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1L)
                return bytesRead
            }
        }
    }
}
