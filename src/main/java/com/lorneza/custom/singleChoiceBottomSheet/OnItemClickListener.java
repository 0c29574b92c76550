/*
 * Callback that receives the position and value of a chosen item.
 */
package com.lorneza.custom.singleChoiceBottomSheet;

public interface OnItemClickListener<ItemType> {

    void onItemSelected(int position, ItemType item);
}
