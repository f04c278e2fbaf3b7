/*
 * Exercises the custom views on their own, built from attribute sets Robolectric makes: the three
 * scrim layouts, the views that record maximum texture size into TextureLimits, ScrollingTextView,
 * SlidingPanel and TintableImageView. TextureLimits holds static state, so setUp zeroes it before
 * each test.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Static fields outlive a single test, so they are reset to keep the "unchanged" checks
        // meaningful.
        TextureLimits.maxWidth = 0;
        TextureLimits.maxHeight = 0;
    }

    /**
     * Builds an attribute set with a single attribute set to the given raw string.
     */
    private static AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    /** A canvas that claims hardware acceleration and fixed bitmap limits. */
    private static class HardwareCanvas extends Canvas {
        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 2048;
        }
    }

    @Test
    public void scrimPaintsTheInsetStripsOnceInsetsArrive() throws Exception {
        // The same checks run on each of the three scrim layouts.
        for (Class<? extends ViewGroup> type : Arrays.asList(ScrimInsetsFrameLayout.class,
                ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class)) {
            ViewGroup layout = type.getConstructor(android.content.Context.class, AttributeSet.class)
                    .newInstance(context, attrs(R.attr.insetForeground, "#80000000"));
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 200);
            RecordingCanvas before = new RecordingCanvas();
            layout.draw(before);
            // Before any insets arrive nothing is drawn and the layout is marked as not drawing.
            assertTrue(before.rects.isEmpty());
            assertTrue(layout.willNotDraw());

            // Insets left 1, top 10, right 2, bottom 5 on a 100x200 layout give top strip 0..10,
            // bottom 195..200, left x 0..1 and right x 98..100, the side strips spanning only y
            // 10..195.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(1, 10, 2, 5)).build());
            assertFalse(layout.willNotDraw());
            RecordingCanvas after = new RecordingCanvas();
            layout.draw(after);
            // The class name is the failure message, so a failure shows which layout broke.
            assertEquals(type.getSimpleName(), Arrays.asList(new Rect(0, 0, 100, 10), new Rect(0, 195, 100, 200),
                    new Rect(0, 10, 1, 195), new Rect(98, 10, 100, 195)), after.rects);
        }
    }

    @Test
    public void textureSizeViewRecordsHardwareLimitsAndLeaves() {
        FrameLayout parent = new FrameLayout(context);
        MaxTextureSizeView probe = new MaxTextureSizeView(context, null);
        parent.addView(probe);
        // Drawing on a hardware canvas stores its limits and removes the probe from its parent.
        probe.onDraw(new HardwareCanvas());
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void textureSizeLayoutKeepsLimitsOnSoftwareCanvas() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        assertFalse(layout.willNotDraw());
        // A software canvas leaves the limits at 0, and the layout then stops drawing.
        layout.onDraw(new Canvas());
        assertEquals(0, TextureLimits.maxWidth);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void scrollingTextViewReportsFocusWithoutHoldingIt() {
        ScrollingTextView view = new ScrollingTextView(context);
        assertFalse(view.hasFocus());
        // The view reports itself focused without reporting that it holds focus.
        assertTrue(view.isFocused());
    }

    @Test
    public void slidingPanelReadsDurationAndHidesWhenFadeEnds() throws Exception {
        // Reflection reads the private duration: 500 from the attribute, 300 when it is absent.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        SlidingPanel panel = new SlidingPanel(context, attrs(R.attr.duration, "500"));
        assertEquals(500, duration.getInt(panel));
        assertEquals(300, duration.getInt(new SlidingPanel(context, Robolectric.buildAttributeSet().build())));

        // Only the end of the fade hides the panel; a start leaves it visible, and a null
        // animation is accepted.
        panel.hideListener.onAnimationStart(null);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.hideListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewTintsFromColourAttribute() {
        TintableImageView view = new TintableImageView(context, attrs(R.attr.tint, "#ffff0000"));
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void tintableImageViewFollowsReferencedStateList() {
        // a selector whose colour differs when disabled
        TintableImageView view = new TintableImageView(context,
                attrs(R.attr.tint, "@android:color/primary_text_light"));
        int enabled = context.getColorStateList(android.R.color.primary_text_light)
                .getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        int disabled = context.getColorStateList(android.R.color.primary_text_light)
                .getColorForState(view.getDrawableState(), 0);
        assertFalse(enabled == disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void tintableImageViewIgnoresNonColourReferenceAndClearsOnNull() {
        // A reference to a string is not a colour, so no filter is set; setTint with null clears
        // any filter.
        TintableImageView view = new TintableImageView(context, attrs(R.attr.tint, "@string/app_name"));
        assertNull(view.getColorFilter());
        view.setTint(context.getColorStateList(android.R.color.white), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }
}
