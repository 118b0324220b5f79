/*
 * A WebView that shares vertical drags with a nested scrolling parent. Its NestedScrollingChild
 * methods delegate to a NestedScrollingChildHelper, and onTouchEvent drives them in order. A down
 * starts a vertical nested scroll. Each move offers the drag to the parent first, then lets the
 * WebView scroll, then passes any leftover back to the parent. An up or a cancel stops the nested
 * scroll.
 */
package com.zentanex.dreport;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Web view that supports nested scrolling as described in -
 * https://developer.android.com/reference/android/support/v4/view/NestedScrollingChild.html
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    /**
     * Reused out-parameter that holds how far the view shifted in its window during a dispatch,
     * with y at index 1.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Reused out-parameter that holds how much of a pre-scroll the parent took, x at index 0 and y
     * at index 1.
     */
    private final int[] scrollConsumed = new int[2];
    private NestedScrollingChildHelper childHelper;
    private int lastMotionY;
    /**
     * Sum of window shifts since the last down, applied to each event so that the WebView sees
     * coordinates that do not jump when the view itself moves.
     */
    private int nestedYOffset;

    public NestedScrollWebView(Context context) {
        this(context, null);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        childHelper = new NestedScrollingChildHelper(this);
        // Nested scrolling is on from construction, so a new view works with its parent without
        // extra setup.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    /**
     * Overrides onTouchEvent to pass vertical drags on to the nested scrolling parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean returnValue = false;
        // Works on a copy so the offsets below never alter the caller's event; the copy is
        // recycled before returning.
        MotionEvent motionEvent = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(motionEvent);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedYOffset = 0;
        }
        // y is read before the offset is applied, so lastMotionY tracks raw finger positions.
        int y = (int) motionEvent.getY();
        motionEvent.offsetLocation(0, nestedYOffset);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                returnValue = super.onTouchEvent(motionEvent);
                lastMotionY = y;

                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: a lastMotionY of 500 and a y of 460 give 40.
                int deltaY = lastMotionY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // If the parent took 15 of those 40, the WebView is left with 25.
                    deltaY -= scrollConsumed[1];
                    lastMotionY = y - scrollOffset[1];
                    motionEvent.offsetLocation(0, -scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                }
                int oldScrollY = getScrollY();
                returnValue = super.onTouchEvent(motionEvent);
                // What the WebView actually scrolled, read from its scroll position before and
                // after it handled the event.
                int scrolledDeltaY = getScrollY() - oldScrollY;
                // After the WebView has handled the event, what it scrolled is reported as consumed
                // and the rest of deltaY is offered to the parent as unconsumed scroll.
                if (dispatchNestedScroll(0, scrolledDeltaY, 0, deltaY - scrolledDeltaY, scrollOffset)) {
                    // The parent moved the view while taking the leftover, so the event, the
                    // running offset and the last position are all shifted by that amount.
                    motionEvent.offsetLocation(0, scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                    lastMotionY -= scrollOffset[1];
                }
                break;

            // Both end the gesture and close the nested scroll that the down started.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                returnValue = super.onTouchEvent(motionEvent);
                stopNestedScroll();
                break;
        }

        motionEvent.recycle();
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

}
