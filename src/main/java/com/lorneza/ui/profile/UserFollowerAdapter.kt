/*
 * Fills a recycler list of users, one `item_follower` row each, with name, bio, avatar, interest
 * chips and a follow toggle. It plugs into `FilterableRecyclerAdapter` by supplying the row holder
 * and a per-item bind step. Each holder keeps a reference to the adapter so its clicks can reach
 * the adapter's listener and item list. The avatar and the toggle report clicks through the same
 * listener call, so the receiver tells them apart by the view passed in.
 */
package com.lorneza.ui.profile

import android.content.Context
import android.content.res.ColorStateList
import android.support.design.chip.Chip
import android.support.design.chip.ChipGroup
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ToggleButton
import com.lorneza.R
import com.lorneza.adapter.FilterableRecyclerAdapter
import com.lorneza.custom.CircleImageView
import com.lorneza.listener.ItemClickListener
import com.lorneza.retrofit.response.UserResponse
import com.lorneza.util2.PreferenceHelper
import com.lorneza.util.loadImage
import java.util.ArrayList

class UserFollowerAdapter(listener: ItemClickListener<UserResponse>) :
        FilterableRecyclerAdapter<UserResponse, ItemClickListener<UserResponse>>(listener) {

    /**
     * Passes `this` so the holder can reach `listener` and `allItems` when a click arrives.
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = FollowerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_follower, parent, false), this)

    override fun getSearchableValues(item: UserResponse?, searchItemList: ArrayList<String>): ArrayList<String> {
        return searchItemList
    }

    /**
     * Items are assumed non-null here; a null item throws before binding.
     */
    override fun bindItem(holder: RecyclerView.ViewHolder, item: UserResponse?) {
        (holder as FollowerViewHolder).bind(item!!)
    }

    class FollowerViewHolder(itemView: View, private val adapter: UserFollowerAdapter) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val nameText: TextView = itemView.findViewById(R.id.tvName)
        private val bioText: TextView = itemView.findViewById(R.id.tvContent)
        private val profileImage: CircleImageView = itemView.findViewById(R.id.ivProfilePic)
        private val interestGroup: ChipGroup = itemView.findViewById(R.id.chipGroup)
        private val followToggle: ToggleButton = itemView.findViewById(R.id.toggleFollowAndUnfollow)
        private val context: Context = itemView.context

        /**
         * Skips clicks while the holder has no position (`adapterPosition` below zero) and
         * otherwise forwards the clicked view, position and user. The same path serves both the
         * avatar and the follow toggle.
         */
        override fun onClick(v: View?) {
            if (adapterPosition >= 0) {
                adapter.listener.onItemClick(v!!, adapterPosition, adapter.allItems[adapterPosition])
            }
        }

        fun bind(user: UserResponse) {
            nameText.text = String.format("%s %s", user.firstName, user.lastName)
            bioText.text = user.bio

            // Holders are reused across rows, so chips from the previous user are removed before
            // new ones are added.
            interestGroup.removeAllViews()
            // Concatenation turns a null `image` into the text "null" rather than passing null to
            // `loadImage`.
            profileImage.loadImage("" + user.image)
            profileImage.setOnClickListener(this)

            // The chip size, corner radius and colour states are resolved once per bind and shared
            // by every chip in this row.
            val cornerRadius = context.resources.getDimensionPixelSize(R.dimen.size_6dp)
            val height = context.resources.getDimensionPixelSize(R.dimen.size_30dp)
            val colorStateList: ColorStateList? = ContextCompat.getColorStateList(context, R.color.color_tag_selector)
            val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height)

            followToggle.setOnClickListener(this)

            // Hide the follow toggle on the signed-in user's own entry
            if (user.userId.equals(PreferenceHelper.getInstance().profile!!.id)) {
                followToggle.visibility = View.GONE
            } else {
                followToggle.visibility = View.VISIBLE
            }

            // Checked state and text colour are set in both branches, so a reused holder never
            // keeps the previous user's look. A null `isFollowing` throws.
            if (user.isFollowing!!) {
                followToggle.isChecked = true
                followToggle.setTextColor(ContextCompat.getColor(context, R.color.white))
            } else {
                followToggle.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                followToggle.isChecked = false
            }

            // Interests arrive as one comma-separated string. For example, "music, art" yields two
            // chips labelled "music" and "art" after trimming.
            if (!TextUtils.isEmpty(user.interests)) {
                val interests = TextUtils.split(user.interests, ",")
                for (interest in interests) {
                    val chip = Chip(context)
                    chip.layoutParams = layoutParams
                    chip.setChipCornerRadius(cornerRadius.toFloat())
                    chip.setChipBackgroundColor(colorStateList)
                    chip.setTextAppearanceResource(R.style.TextRalewayMedium_Default_Black)
                    chip.text = interest.trim()
                    interestGroup.addView(chip)

                }
            }
        }
    }
}
