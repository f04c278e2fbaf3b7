/*
 * Runs a caller's action around an interstitial ad at the point set by the subclass's
 * ActionTiming, and watches audio playback broadcasts. showInterstitial stores the action and may
 * run it before display, after display, or at once when display fails. In the other cases the
 * subclass's calls to onAdClosed or onAdFailed run it later. The receiver, the pending audio item
 * and the resume flag are static, so all instances share them.
 */
package com.mivorio.dev508729.app464580;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean enabled = true;
    /**
     * Held from showInterstitial until a timing point runs it; runPendingAction clears it, so each
     * action runs at most once.
     */
    private Runnable pendingAction;

    static AudioItem pendingItem;
    static boolean resumePending = false;

    static boolean adReady = false;
    static Context appContext;
    private static AudioServiceReceiver stateReceiver;

    protected abstract boolean isAdAvailable(Activity context);
    protected abstract boolean displayAd(Activity context);
    protected abstract boolean isAdLoaded();
    protected abstract ActionTiming getDisplayTiming();

    protected void onAdShown(Activity context) {
    }

    /**
     * Returns what displayAd reported. If displayAd returns false, the action runs at once
     * whatever the timing, so an on-close action does not wait for a close callback. With
     * RUN_BEFORE_SHOWING the action was already run and cleared, so the later runPendingAction
     * finds nothing.
     */
    public final boolean showInterstitial(Activity context, Runnable action) {
        pendingAction = action;
        if (getDisplayTiming() == ActionTiming.RUN_BEFORE_SHOWING) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        boolean adShown = displayAd(context);
        if (!adShown || getDisplayTiming() == ActionTiming.RUN_AFTER_SHOWING) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return adShown;
    }


    /**
     * A second call while a receiver is held does nothing, so at most one receiver is registered
     * through this field.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered with
     * this context. The field is cleared either way, so a later registerStateReceiver registers a
     * fresh receiver.
     */
    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch(IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected final void onAdClosed() {
        if (getDisplayTiming() == ActionTiming.RUN_ON_CLOSED || getDisplayTiming() == ActionTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Only RUN_ON_CLOSED_OR_FAILED runs the action here, so a RUN_ON_CLOSED action stays pending
     * after a failure.
     */
    protected final void onAdFailed() {
        if (getDisplayTiming() == ActionTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Ignores other actions, a missing state extra and any name that is not a PlaybackState
     * constant. Every state except Paused falls through the switch unhandled.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.STATE");
                if (stateName == null) {
                    return;
                }
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch (state) {
                    case Paused:
                        // remember the paused item once, so playback can be resumed later
                        if (resumePending) {
                            pendingItem = intent.getParcelableExtra("com.mivorio.dev508729.app464580.extra.CURRENT_ITEM");
                            resumePending = false;
                        }
                        break;
                }
            }
        }
    }
}
