/*
 * Collects each rectangle passed to the Rect, RectF or four-float drawRect overloads as an integer
 * Rect, in the order drawn, so a test can compare what was painted with expected bounds.
 */
package com.mivorio.dev508729.app464580;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/** A canvas that keeps the rectangles drawn on it (as drawn, ignoring translation). */
class RecordingCanvas extends Canvas {
    final List<Rect> rects = new ArrayList<Rect>();

    @Override
    public void drawRect(Rect r, Paint paint) {
        rects.add(new Rect(r));
    }

    @Override
    public void drawRect(RectF r, Paint paint) {
        // The int casts truncate toward zero, so a left edge of 0.9 is recorded as 0.
        rects.add(new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        rects.add(new Rect((int) left, (int) top, (int) right, (int) bottom));
    }
}
