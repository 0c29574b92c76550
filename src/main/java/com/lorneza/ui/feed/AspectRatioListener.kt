/*
 * Sizes a feed row's media area to the content's aspect ratio once that area has been laid out.
 * Video responses supply their own width and height, and Image, Audio and Image-Audio responses
 * use their first media entry. When those sizes are missing or zero, it falls back to 600 by 400.
 */
package com.lorneza.ui.feed

import android.util.Log
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.lorneza.retrofit.response.AllQuestionResponse

class AspectRatioListener(private val holder: FeedAdapter.FeedItemViewHolder, private val response: AllQuestionResponse?) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removes itself first so it runs once per registration, because setting layoutParams
        // below causes another layout pass.
        holder.mainVideoLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val width = holder.mainVideoLayout.measuredWidth
        val height = holder.mainVideoLayout.measuredHeight

        var contentWidth: Long = 600;
        var contentHeight: Long = 400;

        if (response!!.type == "Video" && response.width != 0 && response.height != 0) {
            contentWidth = response.width.toLong()
            contentHeight = response.height.toLong()
        } else if ((response!!.type == "Image-Audio" || response!!.type == "Audio" || response!!.type == "Image") && response.media.size > 0 && (response.media.get(0).width ?: 0) != 0 && (response.media.get(0).height ?: 0) != 0) {
            contentWidth = response.media.get(0).width!!.toLong()
            contentHeight = response.media.get(0).height!!.toLong()
        }

        Log.v("QuestionDetailActivity", "onGlobalLayout 1 width - " + width + " height -" + height)
        val params: ViewGroup.LayoutParams = holder.mainVideoLayout.layoutParams
        // The new height is the measured width times content height over width. For example, width
        // 1080 with 1920 by 1080 content gives 607.5, stored as 607. The measured height is only
        // logged.
        var newHeight = width * (contentHeight.toFloat() / contentWidth)
        params.height = newHeight.toInt()
        holder.mainVideoLayout.layoutParams = params
        Log.v("QuestionDetailActivity", "onGlobalLayout 2 width - " + width + " height -" + newHeight)
    }
}
