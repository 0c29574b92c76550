/*
 * Sorts AppBarLayout scroll offsets into three states: offset 0 is EXPANDED, an absolute offset at
 * or beyond the total scroll range is COLLAPSED, and anything between is IDLE. The last state is
 * kept so subclasses hear onStateChanged only on a transition.
 */
package com.lorneza.listener;

import android.support.design.widget.AppBarLayout;

public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener
{
    public enum AppBarState{EXPANDED,COLLAPSED,IDLE}

    /**
     * Starts as IDLE, so a first offset inside the range reports nothing, while a first offset of
     * 0 reports EXPANDED.
     */
    private AppBarState state = AppBarState.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
    {
        AppBarState newState;
        if (verticalOffset == 0)
        {
            if (state != AppBarState.EXPANDED) onStateChanged(appBarLayout, AppBarState.EXPANDED);
            newState = AppBarState.EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            if (state != AppBarState.COLLAPSED) onStateChanged(appBarLayout, AppBarState.COLLAPSED);
            newState = AppBarState.COLLAPSED;
        } else {
            if (state != AppBarState.IDLE) onStateChanged(appBarLayout, AppBarState.IDLE);
            newState = AppBarState.IDLE;
        }
        state = newState;
    }
    public abstract void onStateChanged(AppBarLayout appBarLayout, AppBarState state);
}
