package com.mivorio.dev508729.app464580;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

/**
 * App-wide settings: where a screen stands in the list of screens, the name shown for an entry,
 * and the common options-menu items.
 */
public final class AppSettings {
    private AppSettings() {
    }

    /**
     * Index of the activity's class in R.array.activity_000_classes, or -1 when it is not listed.
     */
    public static int getActivityIndex(Activity activity) {
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        String name = activity.getClass().getName();
        for (int i = 0; i < classes.length; i++) {
            if (name.equals(activity.getPackageName() + "." + classes[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The title of entry index of R.array.activity_000_classes; the app's label when the index is
     * out of range or the entry has no title.
     */
    public static String getStationName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Handles the common options-menu items; false for any other item.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            activity.startActivity(new Intent(activity, PodcastPreferences.class));
            return true;
        }
        return false;
    }
}
