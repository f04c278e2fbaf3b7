/*
 * Checks that NestedScrollWebView, fed raw touch events, reports nested scroll distances to its
 * parent. The parent accepts only vertical nested scrolls and keeps the last onNestedScroll
 * arguments. The web view starts scrolled 10px down, so a 25px pull splits into consumed and
 * unconsumed parts.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollWebViewTest {
    private NestedScrollWebView webView;
    private Parent parent;

    /** Accepts vertical nested scrolls and keeps the last distances it was told. */
    private static class Parent extends FrameLayout {
        /**
         * Stays null until onNestedScroll is called, which the disabled test relies on.
         */
        int[] scrolled;

        Parent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepts only the vertical axis, so no other nested scroll would start.
            return axes == View.SCROLL_AXIS_VERTICAL;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            scrolled = new int[]{dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed};
        }
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        parent = new Parent(context);
        webView = new NestedScrollWebView(context);
        parent.addView(webView);
        // Leaves 10px that the view itself can consume when pulled down.
        webView.scrollTo(0, 10);
    }

    private void dragDown25() {
        // The finger goes down at y=100 and moves to y=125: a 25px downward drag.
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 125, 0));
    }

    @Test
    public void parentIsToldTheDistanceTheViewConsumed() {
        // scrolled 10px down, a 25px pull: 10 taken by the view, 15 left for the parent
        dragDown25();
        // The signs are negative because a downward pull scrolls toward the top; the x entries
        // stay 0 for a purely vertical drag.
        assertEquals("[0, -10, 0, -15]", Arrays.toString(parent.scrolled));
    }

    @Test
    public void parentHearsNothingWhenNestedScrollingIsOff() {
        // With nested scrolling off, onNestedScroll is never reached and scrolled stays null.
        webView.setNestedScrollingEnabled(false);
        dragDown25();
        assertNull(parent.scrolled);
    }
}
