/*
 * Shows expert profiles in a RecyclerView, one row per ExpertListResponse with photo, name,
 * optional degree and field, answer count, bio, a selection checkbox and interest chips. The
 * filterable base adapter calls createItemViewHolder and bindItem, and bind copies one response
 * into an ExpertViewHolder. Checkbox and chip taps write back into that same response object
 * (isSelected, selectedInterestId), so the items carry the user's choices. Taps on the photo or
 * name go through the holder's onClick to the ItemClickListener kept by the adapter.
 */
package com.lorneza.ui.expert

import android.content.Context
import android.support.design.chip.ChipGroup
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.lorneza.R
import com.lorneza.adapter.FilterableRecyclerAdapter
import com.lorneza.listener.ItemClickListener
import com.lorneza.retrofit.response.ExpertListResponse
import com.lorneza.util.ImageLoader
import com.lorneza.util2.Const

class ExpertListAdapter(listener: ItemClickListener<ExpertListResponse>) : FilterableRecyclerAdapter<ExpertListResponse, ItemClickListener<ExpertListResponse>>(listener) {
    /**
     * Creates view holder for specified (raw) item.
     *
     * @param parent view group
     * @param viewType type of item
     * @return view holder
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Passing parent with attachToRoot false takes the layout params from the RecyclerView but
        // leaves attaching the row to it.
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.activity_expert_list_raw_item, parent, false)
        return ExpertViewHolder(itemView, this)
    }

    /**
     * Filter logic; the search items are returned unchanged.
     *
     * @param model          list item
     * @param searchItemList filter sequence
     */
    override fun getSearchableValues(model: ExpertListResponse?, searchItemList: ArrayList<String>): ArrayList<String> {
        return searchItemList
    }

    /**
     * Binds the given item to the holder.
     *
     * @param holder     holder which you get
     * @param model item which you get
     */
    override fun bindItem(holder: RecyclerView.ViewHolder, model: ExpertListResponse?) {
        (holder as ExpertViewHolder).bind(model!!)
    }

    /**
     * Holds one reused row and keeps the adapter reference so its clicks can reach the listener
     * and the item list.
     */
    class ExpertViewHolder(itemView: View, private val adapter: ExpertListAdapter) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Used only to read the string shown when an expert has no answers.
         */
        private val mContext: Context = itemView.context
        private val ivProfilePic: ImageView = itemView.findViewById(R.id.ivProfilePic)
        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val tvDegreeName: TextView = itemView.findViewById(R.id.tvDegreeName)
        private val tvField: TextView = itemView.findViewById(R.id.tvField)
        private val tvAnswerCountText: TextView = itemView.findViewById(R.id.tvAnswerCountText)
        private val tvContent: TextView = itemView.findViewById(R.id.tvContent)
        private val checkbox: CheckBox = itemView.findViewById(R.id.checkbox)
        private val chipGroup: ChipGroup = itemView.findViewById(R.id.chipGroup)


        /**
         * Every view is set on each call, with both branches of every optional field, because a
         * recycled row still shows the previous expert's values.
         */
        fun bind(user: ExpertListResponse) {
            tvName.text = user.first_name + " " + user.last_name
            // bio must be non-null here, or binding throws.
            tvContent.text = user.bio!!

            ImageLoader.load(ivProfilePic, "" + user.image)
            // A null or whitespace-only degree hides the view with GONE, so it takes no space in
            // the row.
            if (!user.education_degree.isNullOrBlank()) {
                tvDegreeName.visibility = View.VISIBLE
                tvDegreeName.text = user.education_degree
            } else {
                tvDegreeName.visibility = View.GONE
            }
            if (!user.field_of_study.isNullOrBlank()) {
                tvField.visibility = View.VISIBLE
                tvField.text = user.field_of_study
            } else {
                tvField.visibility = View.GONE
            }

            // For example, 3 answers gives "3 Answered ", while zero or a negative count shows the
            // no_answered_yet string.
            tvAnswerCountText.text = if (user.no_of_answered > 0) user.no_of_answered.toString() + " Answered " else mContext.getString(R.string.no_answered_yet)


            // Detach the previous item's listener so recycling does not change its selection
            checkbox.setOnCheckedChangeListener(null)
            // The checked state is restored from the model while no listener is attached, so this
            // change does not write back.
            if (user.isSelected) {

                checkbox.isChecked = true
            } else {
                checkbox.isChecked = false
            }
            // Every later toggle is stored on the model, so the choice survives scrolling and
            // recycling.
            checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
                user.isSelected = isChecked
            }


            // Only the photo and the name are routed to onClick; other parts of the row do not
            // report item clicks.
            ivProfilePic.setOnClickListener(this)
            tvName.setOnClickListener(this)


            // Chips from the row's previous item are removed first; otherwise they would pile up
            // on each bind.
            chipGroup.removeAllViews()
            val interests = user.interests
            var i = 0
            // With 3 interests, lastIndex is 2, so chips are added for indices 0, 1 and 2, and the
            // loop breaks after adding index 2. An empty list gives -1, and no chips are added.
            val lastIndex = interests.size - 1

            if (lastIndex >= 0) {
                while (true) {
                    val chip = Const.getInstance().createInterestChip(interests[i].value, this.itemView.context)
                    chip.tag = interests[i].id
                    chip.setOnClickListener {
                        // The chip's tag is the interest id, so a tap records that id as a string
                        // on the model.
                        user.selectedInterestId = chip.tag.toString()
                        Log.v("FeedFragmentAdapter", "onBindData chipclick : " + chip.tag)
                    }
                    chipGroup.addView(chip)
                    if (i == lastIndex) {
                        break
                    }
                    i++
                }
            }

        }

        override fun onClick(view: View?) {


            val adapterPosition = adapterPosition
            // A negative position means the holder is not bound to an item at the moment, for
            // example during a layout change, so the click is ignored.
            if (adapterPosition >= 0) {
                adapter.listener.onItemClick(view!!, adapterPosition, adapter.allItems[adapterPosition])
            }
        }

    }
}
