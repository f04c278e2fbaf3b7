/*
 * A RelativeLayout that paints a scrim drawable, over its children, across the edge strips that
 * system windows cover. The drawable is the first attribute of the ScrimInsetsFrameLayout
 * styleable. fitSystemWindows keeps the insets and turns drawing on, and draw then paints four
 * bands along the top, bottom, left and right edges.
 */
package com.mivorio.dev508729.app464580;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect insets;
    /**
     * A single Rect is reused for the four bands, so draw allocates nothing per frame.
     */
    private Rect bounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(0);
        a.recycle();
        // The view's own drawing remains off until fitSystemWindows delivers insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are painted first, so the scrim bands lie over them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The side bands fill only the height between the top and bottom bands, so corners are
        // painted once. For a 1080 by 1920 view with top 75, bottom 126 and no side insets, the
        // bands are rows 0 to 75 and 1794 to 1920.
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // The scroll offset translation keeps the bands at the visible edges while the content
            // scrolls; restoreToCount undoes it.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            bounds.set(0, 0, width, insets.top);
            scrim.setBounds(bounds);
            scrim.draw(canvas);
            // Bottom
            bounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(bounds);
            scrim.draw(canvas);
            // Left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);
            // Right
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);
            // Restore
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so later changes to the argument cannot move the bands. super is not
        // called, so no padding is applied, and returning true marks the insets consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        // Queues a redraw for the next animation frame so the updated bands are painted.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Routes the drawable's invalidate requests to this view while it is attached; this is
        // undone on detach.
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }

    public interface InsetsCallback {
    }
}
