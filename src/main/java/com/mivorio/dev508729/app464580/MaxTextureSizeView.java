/*
 * Acts as a one-shot probe. On its first draw it stores the hardware canvas's maximum bitmap size
 * in TextureLimits and removes itself from its parent. Placing it in a layout is enough to take
 * the reading.
 */
package com.mivorio.dev508729.app464580;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MaxTextureSizeView extends View {
    /**
     * Ensures onDraw is called so the probe runs.
     */
    public MaxTextureSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // record the largest bitmap a hardware-accelerated canvas can draw, then remove this view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            // On a software canvas these values stay as they were, yet the view is still removed.
            // The reading is therefore tried only on that first draw. The parent must be a
            // ViewGroup for the cast below.
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        ((ViewGroup)getParent()).removeView(this);
        setWillNotDraw(true);
    }
}
