/*
 * Adapts a list of items to a RecyclerView while keeping two lists: allItems holds every item, and
 * displayedItems holds what is shown, which may be filtered or may contain null loading
 * placeholders. Each mutator edits the lists and calls notifyDataSetChanged. That call fires the
 * observer registered in init, which passes the listener a message resource. ItemFilter reads
 * allItems in performFiltering and swaps displayedItems in publishResults. Subclasses supply view
 * holders, binding and the strings an item is searched by.
 */
package com.lorneza.adapter

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import com.lorneza.R
import com.lorneza.listener.ItemClickListener

abstract class FilterableRecyclerAdapter<ItemType : Any?, ListenerType : ItemClickListener<ItemType>>(val listener: ListenerType) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Unfiltered master list that filtering reads from; only this adapter can reassign it, and
     * setItems does so.
     */
    var allItems: ArrayList<ItemType?> = ArrayList()
        private set
    /**
     * Backs getItemCount and binding, so a null added here is counted as a row and reaches
     * bindItem.
     */
    var displayedItems: ArrayList<ItemType?> = ArrayList()
        private set
    /**
     * Filled by performFiltering with the trimmed query and never set to null there.
     */
    var searchText: String? = ""
    val emptyMessageRes: Int = R.string.no_data_available
    val noResultMessageRes: Int = R.string.no_search_result_available
    private val itemFilter: ItemFilter = ItemFilter()

    init {
        // Every mutator here calls notifyDataSetChanged, so this runs after each of them. It picks
        // emptyMessageRes when allItems is empty and noResultMessageRes otherwise, and sends it
        // even when rows are still displayed.
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()

                val messageRes = if (allItems.size == 0) emptyMessageRes else noResultMessageRes
                listener.onIndexChanged(messageRes)
            }
        })
    }

    /**
     * An index at or past the end changes nothing. allItems.remove deletes only the first equal
     * element, and a null placeholder is removed from the display only.
     */
    fun removeItem(index: Int) {
        var item: ItemType? = null
        if (displayedItems.size > index) {
            item = displayedItems[index]
            displayedItems.removeAt(index)
            notifyDataSetChanged()
        }
        if (item != null) {
            allItems.remove(item)
        }
    }

    /**
     * In allItems the first entry equal to the new item is overwritten, so an item whose equals
     * matches an older entry takes that entry's place.
     */
    fun updateItem(index: Int, item: ItemType) {
        if (displayedItems.size > index) {
            displayedItems[index] = item
            notifyDataSetChanged()
        }
        if (item != null) {
            val size = allItems.size
            for (i in 0 until size) {
                if (allItems[i] == item) {
                    allItems[i] = item
                    break
                }
            }
        }
    }

    /**
     * Appended to both lists without re-running the filter, so it shows even when it does not
     * match the current query.
     */
    fun addItem(item: ItemType) {
        displayedItems.add(item)
        allItems.add(item)
        notifyDataSetChanged()
    }

    /**
     * The null goes into displayedItems only, so the next filter result, built from allItems,
     * drops it.
     */
    fun addLoadingItem() {
        displayedItems.add(null)
        notifyDataSetChanged()
    }

    /**
     * Removes only the first null.
     */
    fun removeLoadingItem() {
        displayedItems.remove(null)
        notifyDataSetChanged()
    }

    fun addItems(items: List<ItemType?>) {
        displayedItems.addAll(items)
        allItems.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Separate copies, so editing one list leaves the other and the caller's list unchanged.
     */
    fun setItems(items:List<ItemType?>)
    {
        displayedItems= ArrayList(items)
        allItems= ArrayList(items)
        notifyDataSetChanged()
    }

    fun clearItems() {
        allItems.clear()
        displayedItems.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns the live displayed list, not a copy.
     */
    val itemList: ArrayList<ItemType?>
        get() = displayedItems

    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    abstract fun bindItem(holder: RecyclerView.ViewHolder, item: ItemType?)

    /**
     * Called with a fresh empty list and only for non-null items; the returned strings are matched
     * case-insensitively.
     */
    abstract fun getSearchableValues(item: ItemType?, values: ArrayList<String>): ArrayList<String>

    override fun getItemCount(): Int {
        return displayedItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // adapterPosition is read when the click happens, so the position and item reported match
        // the list at that moment rather than at bind time.
        holder.itemView.setOnClickListener { v ->
            listener.onItemClick(v, holder.adapterPosition, displayedItems[holder.adapterPosition] as ItemType)
        }
        bindItem(holder, displayedItems[holder.adapterPosition])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    override fun getFilter(): Filter {
        return itemFilter
    }

    private inner class ItemFilter : Filter() {

        private val adapter= this@FilterableRecyclerAdapter

        /**
         * Empty query after trimming: every item is copied, nulls included. Otherwise null items
         * are skipped and an item is added once, at its first matching value. Example: " Ann "
         * becomes "ann", which the value "Joanne" contains.
         */
        override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {

            // Strips spaces and control characters at both ends.
            adapter.searchText = charSequence.toString().trim { it <= ' ' }
            val searchText = adapter.searchText!!.toLowerCase()

            val filterResults = Filter.FilterResults()
            val items = adapter.allItems

            val resultItems = ArrayList<ItemType?>()

            val searchTextLength = searchText.length
                if (searchTextLength == 0) {
                    resultItems.clear()
                    resultItems.addAll(items)
                } else
                    for (i in 0 until items.size){
                        if (items[i] != null)
                            for (value in adapter.getSearchableValues(items[i]!!, ArrayList())) {
                                if (value.toLowerCase().contains(searchText)) {
                                    resultItems.add(items[i])
                                    break
                                }
                            }
                    }

            filterResults.values = resultItems
            return filterResults
        }

        /**
         * Replaces the displayed list outright, which also drops any loading placeholder.
         */
        override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
            adapter.displayedItems = filterResults.values as ArrayList<ItemType?>
            Log.e("*****", "publishResults: " + adapter.displayedItems.size )

            adapter.notifyDataSetChanged()
        }
    }

}
