package com.lorneza.listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Lets the floating add button be dragged inside its parent. A touch that ends without moving
 * past the touch slop is a tap and goes to the click listener.
 */
public class FabTouchListener implements View.OnTouchListener {

    private final ImageView fab;
    private final View.OnClickListener listener;
    private final int touchSlop;
    private float downRawX;
    private float downRawY;
    private float offsetX;
    private float offsetY;
    private boolean dragging;

    public FabTouchListener(ImageView fab, View.OnClickListener listener) {
        this.fab = fab;
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(fab.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                offsetX = fab.getX() - downRawX;
                offsetY = fab.getY() - downRawY;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getRawX() - downRawX, event.getRawY() - downRawY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    float x = event.getRawX() + offsetX;
                    float y = event.getRawY() + offsetY;
                    if (fab.getParent() instanceof ViewGroup) {
                        ViewGroup parent = (ViewGroup) fab.getParent();
                        x = Math.max(0, Math.min(x, parent.getWidth() - fab.getWidth()));
                        y = Math.max(0, Math.min(y, parent.getHeight() - fab.getHeight()));
                    }
                    fab.setX(x);
                    fab.setY(y);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging && listener != null) {
                    listener.onClick(fab);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return false;
        }
    }
}
