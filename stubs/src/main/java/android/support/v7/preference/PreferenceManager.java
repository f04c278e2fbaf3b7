// Stand-in for the support library's PreferenceManager. The static call reads the framework's
// default shared preferences; an instance is the fragment's manager, whose field c_3 is the
// screen inflated so far.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    public PreferenceScreen c_3;

    PreferenceManager() {
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
