/*
 * Builds the Retrofit WebAPIService over an OkHttpClient with minute-scale timeouts and three
 * interceptors, run in the order added: header and 505 handling, HTTP logging set to NONE, then a
 * ContextInterceptor given the application. Each makeService() call builds a new client and a new
 * service. newInstance() hands out one lazily created factory. The auth token is read from
 * PreferenceHelper on every request, so a login or logout applies without rebuilding the client.
 */
package com.lorneza.retrofit

import android.util.Log
import com.inject.context.ContextInterceptor
import com.lorneza.ui.AppClass
import com.lorneza.util2.PreferenceHelper
import com.lorneza.ui.login.LoginActivity
import okhttp3.OkHttpClient
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import android.text.TextUtils
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

class WebAPIServiceFactory {


    /*
    * HTTP LOG INTERCEPTOR, LOGGING LEVEL SET TO NONE
    * */

    private fun loggingInterceptor(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor()
        // Level NONE keeps the interceptor in the chain but makes it log nothing.
        interceptor.level = HttpLoggingInterceptor.Level.NONE
        return interceptor
    }


    /*
    * CREATE OKHTTP CLIENT WITH LOGGING INTERCEPTOR ADDED
    * */

    private fun makeOkHttpClient(): OkHttpClient {
        val client = OkHttpClient().newBuilder()
        // The units are minutes, so the connect, write and read limits are 6, 10 and 15 minutes.
        client.connectTimeout(HTTP_CONNECT_TIMEOUT.toLong(), TimeUnit.MINUTES)
        client.writeTimeout(HTTP_WRITE_TIMEOUT.toLong(), TimeUnit.MINUTES)
        client.readTimeout(HTTP_READ_TIMEOUT.toLong(), TimeUnit.MINUTES)

        client.addInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {

                val original = chain.request()

                // Request customization: add request headers
                var builder = original.newBuilder()
                        .header("Content-Type", "application/json")
                        .header("Accept-app-version", "1.0.4")
                        .header("Accept-version", "1.0")
                        .method(original.method(), original.body())
                // Authorization is sent only when a token is stored, as "TOKEN " followed by the
                // token.
                if (!TextUtils.isEmpty(PreferenceHelper.getInstance().authToken)) {
                    builder = builder.header("Authorization", "TOKEN " + PreferenceHelper.getInstance().authToken)
                }


                var response = chain.proceed(builder.build())

                // on status 505, clear the session and pass the message to LoginActivity
                try {
                    // The session is cleared and LoginActivity is started with the status message,
                    // but the 505 response is still returned to the caller.
                    if (response.code() == 505) {
                        Log.v("WebAPIServiceFactory", "intercept")
                        PreferenceHelper.getInstance().clearSession()
                        AppClass.getInstance().startActivity(LoginActivity.launcher.createMessageIntent(
                            AppClass.getInstance(),
                            response.message()
                        ))
                    }
                } catch (e: Exception) {
                    // Failures in clearing the session or starting the activity are swallowed, so
                    // the response is still returned.
                    e.printStackTrace()
                    Log.v("WebAPIServiceFactory", "intercept$Unit")
                }

                return response
            }
        })

        // Added after the header interceptor, so any logging would see the added headers.
        client.addInterceptor(loggingInterceptor())

        // interceptor that receives the application context
        client.addInterceptor(ContextInterceptor(AppClass.getInstance()))

        return client.build()
    }

    private fun makeService(client: OkHttpClient): WebAPIService {
        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("lorneza.api.url", "http://203.0.113.10/api/v1/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()

        return retrofit.create(WebAPIService::class.java)
    }

    /*
    * INITIALIZE RETROFIT
    * */

    fun makeService(): WebAPIService {

        return makeService(makeOkHttpClient())
    }

    companion object {

        @JvmStatic
        private var HTTP_CONNECT_TIMEOUT = 6
        @JvmStatic
        private var HTTP_WRITE_TIMEOUT = 10
        @JvmStatic
        private var HTTP_READ_TIMEOUT = 15
        @JvmStatic
        private var instance: WebAPIServiceFactory? = null

        /**
         * Created on the first call and reused on later calls.
         */
        fun newInstance(): WebAPIServiceFactory {
            if (instance == null) {
                instance = WebAPIServiceFactory()
            }
            return instance as WebAPIServiceFactory
        }
    }

    /**
     * Returns the shared ProgressInterceptor object, and a caller must add it to a client itself.
     */
    fun progressInterceptor(): Interceptor {
        return ProgressInterceptor
    }
}
