/*
 * Spaces a RecyclerView grid evenly by computing each item's offsets from its column, found from
 * its adapter position, so every gap between columns adds up to the spacing.
 */
package com.lorneza.util2;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration
{
    private final int spanCount;

    private final int spacing;

    private final boolean includeEdge;


    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {

        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        if (includeEdge) {

            // With spanCount 3 and spacing 12, column 0 gets left 12 and right 4, and column 1
            // gets left 8 and right 8, so adjacent gaps total 12.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount) {

                outRect.top = spacing;
            }
            outRect.bottom = spacing;

        } else {

            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Only rows after the first get top spacing.
            if (position >= spanCount) {

                outRect.top = spacing;
            }

        }

    }
}
