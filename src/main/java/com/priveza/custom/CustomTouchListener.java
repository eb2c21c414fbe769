/*
 * Lets the user drag a view around inside its parent while a touch that never moves past the
 * system touch slop still counts as a click. ACTION_DOWN records where the finger landed and how
 * far the view sits from it, ACTION_MOVE decides whether a drag has begun and repositions the
 * view, and ACTION_UP fires the click only if no drag happened. The `dragging` flag carries that
 * decision from MOVE to UP and is cleared again on the next DOWN.
 */
package com.priveza.custom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

// 拖动悬浮按钮, 没有移动的触摸仍是点击
public class CustomTouchListener implements View.OnTouchListener {

    /**
     * Scaled to the screen density, in pixels; a finger moving no farther than this from the down
     * point is still a tap.
     */
    private final int touchSlop;
    /**
     * offsetX/offsetY is the view's position minus the finger's raw position at DOWN, so that raw
     * + offset keeps the grabbed point under the finger: with the view at x 300 and the finger at
     * 320, offset is -20, and a finger at 220 puts the view at 200.
     */
    private float downX, downY, offsetX, offsetY;
    /**
     * Once set, it stays true until the next DOWN, so a finger that comes back within the slop
     * still drags and its UP does not click.
     */
    private boolean dragging;

    public CustomTouchListener(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                offsetX = view.getX() - downX;
                offsetY = view.getY() - downY;
                dragging = false;
                // Returning true on DOWN is what makes the view receive the MOVE and UP events
                // that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Straight-line distance from the down point: with a slop of 8, a move of (6, 6)
                // gives about 8.49 and starts a drag.
                if (Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Assumes the parent is a View; its size is the area the view may be dragged
                    // in.
                    View parent = (View) view.getParent();
                    // Clamped to [0, parent width - view width]; if the parent is narrower than
                    // the view, max() wins and x is 0.
                    view.setX(Math.max(0, Math.min(event.getRawX() + offsetX, parent.getWidth() - view.getWidth())));
                    view.setY(Math.max(0, Math.min(event.getRawY() + offsetY, parent.getHeight() - view.getHeight())));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // Because this listener consumes the event, the view's own onTouchEvent never
                    // runs, so the click has to be fired here.
                    view.performClick();
                }
                return true;
            default:
                // Other actions, ACTION_CANCEL among them, are not consumed and leave `dragging`
                // as it is.
                return false;
        }
    }
}
