/*
 * Steps the row's image pager back one page on each click, for Image rows.
 */
package com.lorneza.ui.feed

import android.view.View

class LeftArrowListener(private val holder: FeedAdapter.FeedItemViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.imagePager.currentItem -= 1
    }
}
