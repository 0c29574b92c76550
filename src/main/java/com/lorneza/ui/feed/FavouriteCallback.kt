/*
 * Handles the result of the favourite request that FeedAdapter sends. Every outcome is ignored,
 * since the row was already updated before the call.
 */
package com.lorneza.ui.feed

import com.lorneza.retrofit.RemoteCallback

import okhttp3.ResponseBody

class FavouriteCallback : RemoteCallback<ResponseBody>() {

    override fun onEmptyResponse() {

    }

    override fun onSuccess(body: ResponseBody?) {
        handleResponse(body)
    }

    override fun onInternetFailed() {

    }

    override fun onFailed(error: Throwable) {

    }

    override fun onUnauthorized(error: Throwable) {

    }


    fun handleResponse(response: ResponseBody?) {

    }
}
