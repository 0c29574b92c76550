/*
 * Loads an image URL into an ImageView with Glide, showing the avatar drawable while the image
 * loads and when loading fails. The extension function forwards to the same call.
 */
package com.lorneza.util

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lorneza.R

/**
 * Loads profile pictures. Callers pass "" + url, so a missing url arrives as "null": Glide fails
 * on it and shows the avatar placeholder.
 */
object ImageLoader {
    @JvmStatic
    fun load(imageView: ImageView?, url: String?) {
        if (imageView == null) return
        // Glide.with(imageView) ties the request to the lifecycle of the view.
        Glide.with(imageView).load(url)
                .apply(RequestOptions().placeholder(R.drawable.ic_avatar).error(R.drawable.ic_avatar))
                .into(imageView)
    }
}

fun ImageView.loadImage(url: String) {
    ImageLoader.load(this, url)
}
