/*
 * A SearchView that, when inflated from XML, restyles its inner query text field and starts out
 * non-focusable; the plain Context constructor keeps the default look.
 */
package com.lorneza.custom.singleChoiceBottomSheet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SearchView;
import android.widget.TextView;

import com.lorneza.R;

public class CustomSearchView extends SearchView {
    public CustomSearchView(Context context) {
        super(context);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // The inner query field is found by its framework resource name at runtime, so the
            // text appearance applies to the EditText inside the SearchView.
            int searchSrcTextId = getContext().getResources()
                    .getIdentifier("android:id/search_src_text", null, null);
            TextView searchTextView = findViewById(searchSrcTextId);
            searchTextView.setTextAppearance(context, R.style.TextAvenirBook_Default_colorBlack_60);
            setFocusable(false);
            if (isInEditMode()) return;
        }
    }
}
