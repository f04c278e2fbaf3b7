package com.mivorio.dev508729.app464580;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped; the radio screens use it to
 * show and hide the elapsed time while playback is paused. Starting it again restarts the
 * ticking rather than adding a second one.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
