/*
 * Checks InterstitialHelperBase through a stub helper whose ad either always shows or never does.
 * The first test shows that the action given to showInterstitial runs once, at the moment its
 * ActionTiming picks, or at once when no ad shows. The second test shows that a Paused state
 * broadcast makes the registered receiver remember the playing item only while resumePending is
 * set. The receiver registration, pendingItem and resumePending are static, so tearDown resets all
 * three after each test.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /**
     * Counts every run of action over a whole test, so the expected values in the first test build
     * on each other (1, 2, 3, 4) and moving a step shifts them.
     */
    private int runs;
    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            runs++;
        }
    };

    /** The code has no ad network; this helper's ad shows when asked, or fails to. */
    private static final class Helper extends InterstitialHelperBase {
        /**
         * Returned by getDisplayTiming, so it decides when the base class runs the action.
         */
        final ActionTiming timing;
        /**
         * One flag answers all three ad queries, so the ad is either fully there or fully absent;
         * the overrides ignore the activity, which is why the tests can pass null.
         */
        final boolean shows;

        Helper(ActionTiming timing, boolean shows) {
            this.timing = timing;
            this.shows = shows;
        }

        @Override
        protected boolean isAdAvailable(Activity context) {
            return shows;
        }

        @Override
        protected boolean displayAd(Activity context) {
            return shows;
        }

        @Override
        protected boolean isAdLoaded() {
            return shows;
        }

        @Override
        protected ActionTiming getDisplayTiming() {
            return timing;
        }
    }

    @After
    public void tearDown() {
        // Static state outlives the test instance; without this reset a remembered item or a live
        // receiver would carry into the next test.
        InterstitialHelperBase.unregisterStateReceiver(RuntimeEnvironment.getApplication());
        InterstitialHelperBase.pendingItem = null;
        InterstitialHelperBase.resumePending = false;
    }

    @Test
    public void actionRunsOnceAtItsTiming() {
        Helper after = new Helper(ActionTiming.RUN_AFTER_SHOWING, true);
        // The ad shows, so showInterstitial returns true; with RUN_AFTER_SHOWING the close brings
        // runs from 0 to 1.
        assertTrue(after.showInterstitial(null, action));
        after.onAdClosed();
        assertEquals(1, runs);

        Helper onClosed = new Helper(ActionTiming.RUN_ON_CLOSED, true);
        onClosed.showInterstitial(null, action);
        // RUN_ON_CLOSED ignores a failure (runs stays 1) and runs the action only on the close
        // (2).
        onClosed.onAdFailed();
        assertEquals(1, runs);
        onClosed.onAdClosed();
        assertEquals(2, runs);

        Helper orFailed = new Helper(ActionTiming.RUN_ON_CLOSED_OR_FAILED, true);
        orFailed.showInterstitial(null, action);
        // With RUN_ON_CLOSED_OR_FAILED, showing alone runs nothing (still 2); the failure runs it
        // (3).
        assertEquals(2, runs);
        orFailed.onAdFailed();
        assertEquals(3, runs);

        // an ad that doesn't show never holds the action back
        assertFalse(new Helper(ActionTiming.RUN_ON_CLOSED, false).showInterstitial(null, action));
        // showInterstitial returns false and runs the action at once, so runs goes from 3 to 4.
        assertEquals(4, runs);
    }

    @Test
    public void pauseRemembersThePlayingItemOnceWhenAsked() {
        Application app = RuntimeEnvironment.getApplication();
        // Without registering the receiver the broadcast below would reach nothing.
        InterstitialHelperBase.registerStateReceiver(app);
        // Asks for the next pause to be captured.
        InterstitialHelperBase.resumePending = true;
        AudioItem item = new AudioItem("http://127.0.0.1/stream", "Live radio", "", AudioItem.TrackType.LIVE_STREAM);
        // The state travels as the enum's name, and the item rides in the CURRENT_ITEM extra.
        Intent paused = new Intent("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev508729.app464580.extra.STATE", AudioService.PlaybackState.Paused.name())
                .putExtra("com.mivorio.dev508729.app464580.extra.CURRENT_ITEM", item);
        app.sendBroadcast(paused);
        // Robolectric queues the broadcast on the main looper; idling delivers it before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Live radio", InterstitialHelperBase.pendingItem.title);
        // A capture clears resumePending, so it happens once per request.
        assertFalse(InterstitialHelperBase.resumePending);

        InterstitialHelperBase.pendingItem = null;
        // The same pause again, now with resumePending false, must leave pendingItem null.
        app.sendBroadcast(paused);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(InterstitialHelperBase.pendingItem);
    }
}
