/*
 * Steps the row's image pager forward one page on each click, for audio rows.
 */
package com.lorneza.ui.feed

import android.view.View

class NextPageListener(private val holder: FeedAdapter.FeedItemViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.imagePager.currentItem += 1
    }
}
