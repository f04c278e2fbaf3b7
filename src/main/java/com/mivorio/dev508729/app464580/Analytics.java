package com.mivorio.dev508729.app464580;

import android.app.Activity;
import android.util.Log;

/**
 * Usage events. There is no analytics service: events and screen starts and stops go to the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /** An event in a category; label may be null. */
    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + (label != null ? " / " + label : ""));
    }

    public static void onActivityCreate(Activity activity) {
        Log.d(TAG, "create " + activity.getClass().getSimpleName());
    }

    public static void onActivityStart(Activity activity, String screenName) {
        Log.d(TAG, "start " + activity.getClass().getSimpleName() + " (" + screenName + ")");
    }

    public static void onActivityStop(Activity activity) {
        Log.d(TAG, "stop " + activity.getClass().getSimpleName());
    }
}
