/*
 * Reads the maximum bitmap size of a hardware-accelerated canvas the first time this layout draws
 * and stores it in the static TextureLimits fields.
 */
package com.mivorio.dev508729.app464580;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    /**
     * A LinearLayout skips onDraw by default, so drawing is switched on here; without it the probe
     * in onDraw would never run.
     */
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // record the largest bitmap a hardware-accelerated canvas can draw, then stop drawing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            // A software canvas skips this block and leaves TextureLimits unchanged. The version
            // check keeps these Canvas calls off releases before API 14.
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        setWillNotDraw(true);
    }
}
