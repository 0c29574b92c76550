package com.lorneza.ui.feed

import com.lorneza.retrofit.RemoteCallback

import okhttp3.ad

/**
 * Ignores every outcome. The favourite state stays as FeedAdapter set it before the request.
 */
class FavouriteCallback : RemoteCallback() {

    override fun onEmptyResponse() {

    }

    override fun onSuccess(body: Any?) {
        handleResponse(body as ad?)
    }

    override fun onInternetFailed() {

    }

    override fun onFailed(error: Throwable) {

    }

    override fun onUnauthorized(error: Throwable) {

    }


    fun handleResponse(response: ad?) {

    }
}
