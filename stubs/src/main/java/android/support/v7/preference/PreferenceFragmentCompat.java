// Stand-in for the support library's PreferenceFragmentCompat, built on the framework
// PreferenceFragment. onCreate calls the subclass's a() hook; a(int) adds a preference XML
// (framework tags) to the screen, so a second call merges; a(String) finds a preference by key.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    protected PreferenceManager a_4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_4 = new PreferenceManager();
        a();
    }

    public abstract void a();

    public void a(int preferencesResId) {
        addPreferencesFromResource(preferencesResId);
        a_4.c_3 = new PreferenceScreen(getPreferenceScreen());
    }

    public Preference a(CharSequence key) {
        return Preference.wrap(findPreference(key));
    }
}
