/*
 * A WebView that acts as a nested scrolling child. Each NestedScrollingChild method forwards to a
 * NestedScrollingChildHelper, passing touch type 0 where the helper takes a type. In onTouchEvent,
 * DOWN starts a vertical nested scroll, and UP, CANCEL and pointer changes stop it. Each MOVE
 * offers the drag to the parent first, then reports the part left unconsumed.
 */
package com.mivorio.dev508729.app464580;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private NestedScrollingChildHelper childHelper;
    /**
     * Sum of the window shifts during the current gesture. It is reset on ACTION_DOWN and added to
     * each event's y, so coordinates do not jump when the view itself moves.
     */
    private int nestedOffsetY;
    /**
     * Raw y of the previous event, corrected by the window shift so the next delta ignores the
     * view's own movement.
     */
    private int lastTouchY;
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];

    public NestedScrollWebView(Context context) {
        super(context);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHelper();
    }

    /**
     * Called from every constructor, so the helper exists before any override uses it. Nested
     * scrolling starts enabled.
     */
    private void initHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // type 0: touch input
        return childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean dispatchNestedFling(float dx, float dy, boolean consumed) {
        return childHelper.dispatchNestedFling(dx, dy, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float dx, float dy) {
        return childHelper.dispatchNestedPreFling(dx, dy);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(0);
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
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        // This copy carries the accumulated offset and the per-move window shifts that are handed
        // to the WebView on ACTION_MOVE.
        MotionEvent vtev = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        // y is read before the offset is applied, so deltas stay in raw view coordinates.
        int y = (int) ev.getY();
        ev.offsetLocation(0, nestedOffsetY);
        vtev.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                result = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. With lastTouchY 500 and y 480, deltaY is 20.
                // If the parent pre-scroll consumes 8 (written into scrollOffset), 12 remains.
                int deltaY = lastTouchY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
                    deltaY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }
                // Estimates the WebView's own consumption, clamped only at 0. With getScrollY 0
                // and deltaY -10, dyConsumed is 0 and -10 goes to the parent as unconsumed. The
                // actual scroll happens inside super.onTouchEvent.
                int oldY = getScrollY();
                lastTouchY = y - scrollConsumed[1];
                int newScrollY = Math.max(0, oldY + deltaY);

                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
                    lastTouchY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }
                result = super.onTouchEvent(vtev);
                break;
        }
        // The copy from obtain is recycled on every path.
        vtev.recycle();
        return result;
    }
}
