/*
 * Wraps each response body in a ProgressResponseBody whose listener logs bytes read, total length,
 * completion and a whole-number percentage at error level, so every download through this
 * interceptor reports progress.
 */
package com.lorneza.retrofit

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

// wraps the response body to log download progress
object ProgressInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalResponse = chain.proceed(chain.request())
        return originalResponse.newBuilder()
                .body(ProgressResponseBody(originalResponse.body()!!, object : ProgressResponseListener{
                    override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                        Log.e("Progress#","bytesRead: "+bytesRead)
                        Log.e("Progress#","contentLength: "+contentLength)
                        Log.e("Progress#","done: "+done)
                        // Long arithmetic truncates the percentage; for example, 512 bytes of 2048
                        // gives 100*512/2048 = 25.
                        Log.e("Progress#",String.format("%d%% done\n", 100*bytesRead/contentLength))
                    }
                }))
                .build()
    }
}
