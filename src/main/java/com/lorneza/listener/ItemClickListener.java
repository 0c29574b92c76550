/*
 * Callback contract for an item click (view, position, item) and for an index change given as a
 * message resource.
 */
package com.lorneza.listener;

import android.view.View;

public interface ItemClickListener<T> {

    void onItemClick(View view, int position, T selectedItem);
    void onIndexChanged(int messageRes);
}
