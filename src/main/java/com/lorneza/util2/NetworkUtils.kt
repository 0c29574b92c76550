/*
 * Reports whether the device has an active network, using the ConnectivityManager taken from
 * AppClass's instance, behind a shared instance created on first request.
 */
package com.lorneza.util2

import android.content.Context
import android.net.ConnectivityManager
import com.lorneza.ui.AppClass

class NetworkUtils {
    fun isNetworkAvailable(): Boolean {
        val context = AppClass.getInstance()
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        // Having no active network gives false, while a network that is still connecting already
        // counts as available.
        return netInfo != null && netInfo.isConnectedOrConnecting
    }

    companion object {
        private var instance: NetworkUtils? = null

        /**
         * To get NetworkUtils instance
         */
        fun getInstance(): NetworkUtils {
            if (instance == null) {
                instance = NetworkUtils()
            }
            return instance as NetworkUtils
        }
    }
}
