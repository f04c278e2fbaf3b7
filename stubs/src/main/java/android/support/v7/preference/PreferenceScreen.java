// Stand-in for the support library's PreferenceScreen: wraps the framework PreferenceScreen;
// b(key) finds a preference by key.
package android.support.v7.preference;

public class PreferenceScreen {
    private final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        this.screen = screen;
    }

    public Preference b(CharSequence key) {
        return Preference.wrap(screen.findPreference(key));
    }
}
