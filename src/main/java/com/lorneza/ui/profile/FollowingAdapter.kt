/*
 * Shows followed users as rows with a name, bio, picture, interest chips and a follow toggle, and
 * sends a follow or unfollow request when the toggle changes. The adapter inflates each row and
 * passes its item to the holder's bind, which fills the views and sets the listeners. Holders read
 * and update the adapter's unfollowed-id set, so a toggle's state stays with its user when a row
 * view is reused. Taps on the name or picture go to the adapter's listener along with the row's
 * item.
 */
package com.lorneza.ui.profile

import android.content.Context
import android.support.design.chip.Chip
import android.support.design.chip.ChipGroup
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton

import com.lorneza.R
import com.lorneza.adapter.FilterableRecyclerAdapter
import com.lorneza.listener.ItemClickListener
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.request.FollowUnFollowRequest
import com.lorneza.retrofit.response.FollowingResponse
import com.lorneza.retrofit.response.GeneralResponse
import com.lorneza.util.ImageLoader

/**
 * profileType only controls whether the toggle is shown; the value "PROFILE_TYPE_OTHER" hides it.
 */
class FollowingAdapter(listener: ItemClickListener<FollowingResponse>, private val profileType: String) : FilterableRecyclerAdapter<FollowingResponse, ItemClickListener<FollowingResponse>>(listener) {
    /**
     * Users unfollowed from this list; every other row is one the user follows.
     */
    private val unfollowedIds = HashSet<String>()

    /**
     * The row is inflated without being attached to the parent, as the RecyclerView requires; the
     * holder keeps this adapter for its listener, items and unfollowed set.
     */
    public override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_following, parent, false)
        return FollowingViewHolder(view, this)
    }

    /**
     * The cast assumes the holder came from createItemViewHolder, and a null response throws at
     * the !! before bind runs.
     */
    override fun bindItem(holder: RecyclerView.ViewHolder, response: FollowingResponse?) {
        val viewHolder = holder as FollowingViewHolder
        viewHolder.bind(response!!, profileType)
    }

    /**
     * Adds no values from the response, so rows contribute no search text of their own.
     */
    override fun getSearchableValues(response: FollowingResponse?, searchItemList: ArrayList<String>): ArrayList<String> {
        return searchItemList
    }


    class FollowingViewHolder(itemView: View, private val adapter: FollowingAdapter) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val nameView: TextView = itemView.findViewById(R.id.tvName)

        /**
         * Each request builds a new WebAPIManager and callback; the toggle has already changed
         * before any reply arrives.
         */
        private fun sendFollowRequest(request: FollowUnFollowRequest) {
            WebAPIManager.newInstance().followUnFollow(request, FollowUnFollowCallback())
        }

        private val contentView: TextView = itemView.findViewById(R.id.tvContent)
        private val profileImage: ImageView = itemView.findViewById(R.id.ivProfilePic)
        val followToggle: ToggleButton = itemView.findViewById(R.id.toggleFollowAndUnfollow)
        private val interestsGroup: ChipGroup = itemView.findViewById(R.id.chipGroup)
        val context: Context = itemView.context


        /**
         * adapterPosition is negative while the holder is detached or awaiting layout, so the
         * guard avoids indexing allItems with it.
         */
        override fun onClick(view: View?) {
            if (adapterPosition >= 0) {
                adapter.listener.onItemClick(view!!, adapterPosition, adapter.allItems[adapterPosition])
            }
        }


        /**
         * onSuccess forwards to handleResponse; the other handlers take no action.
         */
        private class FollowUnFollowCallback : RemoteCallback<GeneralResponse>() {
            override fun onEmptyResponse() {

            }

            override fun onInternetFailed() {

            }

            override fun onFailed(throwable: Throwable) {

            }

            override fun onUnauthorized(throwable: Throwable) {

            }

            fun handleResponse(generalResponse: GeneralResponse?) {

            }

            override fun onSuccess(response: GeneralResponse?) {
                handleResponse(response)
            }
        }

        /**
         * Runs on every rebind of a reused holder, so each view is reset, and the chip group is
         * cleared before the new user's chips are added.
         */
        fun bind(user: FollowingResponse, profileType: String) {
            nameView.text = String.format("%s %s", user.firstName, user.lastName)
            contentView.text = user.bio
            ImageLoader.load(profileImage, "" + user.image)
            profileImage.setOnClickListener(this)
            nameView.setOnClickListener(this)
            interestsGroup.removeAllViews()


            followToggle.visibility = if (profileType == "PROFILE_TYPE_OTHER") View.GONE else View.VISIBLE


            // Checked sends type 1 with white text; unchecked sends type 2 with red text. Both use
            // the bound user's id. The reused holder first shows this user's state, without a
            // request for the previous row's user.
            followToggle.setOnCheckedChangeListener(null)
            // A user is shown as followed unless their id is in the set, for example unchecked
            // with red text right after being unfollowed and scrolled back into view.
            followToggle.isChecked = !adapter.unfollowedIds.contains(user.user_id)
            followToggle.setTextColor(ContextCompat.getColor(context, if (followToggle.isChecked) R.color.white else R.color.red))
            // The set is updated before the request is sent, so the toggle shows the new state on
            // rebind whatever the request's outcome.
            followToggle.setOnCheckedChangeListener { _, isChecked ->


                if (isChecked) adapter.unfollowedIds.remove(user.user_id) else adapter.unfollowedIds.add(user.user_id)
                if (isChecked) {
                    followToggle.setTextColor(ContextCompat.getColor(context, R.color.white))
                    sendFollowRequest(FollowUnFollowRequest().
                            withUserId(user.user_id.toString())
                            .withType(1))
                } else {
                    followToggle.setTextColor(ContextCompat.getColor(context, R.color.red))
                    sendFollowRequest(FollowUnFollowRequest()
                            .withUserId(user.user_id.toString())
                            .withType(2))
                }


            }

            // Size and colour resources are read once per bind and shared by all of this row's
            // chips.
            val cornerRadius = context.resources.getDimensionPixelSize(R.dimen.size_6dp)
            val chipHeight = context.resources.getDimensionPixelSize(R.dimen.size_30dp)
            val chipColorSelector = ContextCompat.getColorStateList(context,
                    R.color.color_tag_selector)
            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, chipHeight)

            // A null or empty interests value adds no chips; "art,music" gives the chips "art" and
            // "music", and any spaces around the commas are kept in the chip text.
            if (!TextUtils.isEmpty(user.interests)) {
                val interests = TextUtils.split(user.interests, ",")
                for (interest in interests) {
                    // All chips share the same params object, which gives them wrap-content width
                    // and the 30dp height.
                    val tag = Chip(context)
                    tag.layoutParams = params
                    tag.chipCornerRadius = cornerRadius.toFloat()
                    tag.chipBackgroundColor = chipColorSelector
                    tag.setTextAppearanceResource(R.style.TextRalewayMedium_Default_Black)
                    tag.text = interest
                    interestsGroup.addView(tag)
                }
            }
        }

    }

}
