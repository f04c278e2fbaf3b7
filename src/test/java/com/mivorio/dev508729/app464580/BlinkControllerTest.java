/*
 * Checks BlinkController with a tick that toggles a TextView between visible and invisible,
 * counting each run, and shows that starting twice still gives a single 500 ms rhythm until stop.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlinkControllerTest {
    /**
     * Starts VISIBLE, so the first tick hides it.
     */
    private final TextView timeText = new TextView(RuntimeEnvironment.getApplication());
    private int ticks;

    /** The tick the radio screens give it: flip the elapsed time between shown and hidden. */
    private final BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            ticks++;
            timeText.setVisibility(timeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    @Test
    public void pausedTimeBlinksAtOneRateUntilStopped() {
        blinker.start();
        // the screen's service connection and its state receiver both start it on pause
        blinker.start();
        // The first tick runs right away, at 0 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, timeText.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, timeText.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Ticks at 0, 500, 1000, 1500 and 2000 ms make 5; a second schedule from the repeated
        // start would have doubled this.
        assertEquals(5, ticks);

        // Stop removes the pending tick, so the count stays at 5.
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(5, ticks);
    }
}
