/*
 * Filterable RecyclerView adapter that shows each item as one text row and highlights a single
 * selected item. Row text is the item itself for strings, or the value of a named field read by
 * reflection. The same text is given to the base class as the item's searchable value, so
 * filtering matches what the row shows. The selection is held in one field and checked on every
 * bind, so it must be set before rows are bound to take effect without a refresh.
 */
package com.lorneza.custom.singleChoiceBottomSheet;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorneza.R;
import com.lorneza.adapter.FilterableRecyclerAdapter;
import com.lorneza.listener.ItemClickListener;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SingleChoiceAdapter<ItemType extends Comparable<ItemType>>
extends FilterableRecyclerAdapter<ItemType, ItemClickListener<ItemType>> {
    private ItemType selectedItem;
    private String fieldName;

    /**
     * fieldName is read only for items that are not Strings; the sheet's builder turns a null name
     * into an empty string.
     */
    SingleChoiceAdapter(ItemClickListener<ItemType> itemClickListener, String fieldName) {
        super(itemClickListener);
        this.fieldName = fieldName;
    }

    // Strings are shown as-is; other items show the value of the configured field, read by reflection.
    private String getDisplayText(ItemType obj) {
        if (obj instanceof String)
            return (String) obj;
        try {
            // getDeclaredField sees only fields declared on the item's own class, not inherited
            // ones, and the field must hold a String for the cast below.
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            try {
                return (String) field.get(obj);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // Reached only after a lookup or access failure was printed; callers pass this null on to
        // the row text and the search list unchanged.
        return null;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.raw_item_single_choice_bottom_sheet, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public ArrayList<String> getSearchableValues(ItemType itemType, ArrayList<String> list) {
        // Adds exactly one entry, the display text, to the list supplied by the base class and
        // returns that same list.
        list.add(getDisplayText(itemType));
        return list;
    }

    void selectItem(ItemType itemType) {
        this.selectedItem = itemType;
    }

    void selectItemAt(int position) {
        // Indexes getAllItems(), so it needs items already added; an index at or past the size is
        // ignored and the previous selection stays.
        if (position < getAllItems().size()) {
            this.selectedItem = (ItemType) super.getAllItems().get(position);
        }
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder viewHolder, ItemType itemType) {
        ItemViewHolder itemHolder = (ItemViewHolder) viewHolder;
        // compareTo, not equals, decides the match, so every item comparing as 0 is highlighted.
        // setSelected is set both ways because recycled holders keep the state of the row they
        // showed before.
        if (selectedItem != null && selectedItem.compareTo(itemType) == 0)
            itemHolder.container.setSelected(true);
        else
            itemHolder.container.setSelected(false);
        itemHolder.titleView.setText(getDisplayText(itemType));
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private LinearLayout container;

        public ItemViewHolder(View v) {
            super(v);
            titleView = itemView.findViewById(R.id.tv_name);
            container = itemView.findViewById(R.id.ll_holder);
        }
    }
}
