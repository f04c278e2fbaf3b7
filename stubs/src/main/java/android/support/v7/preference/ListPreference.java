// Stand-in for the support library's ListPreference: wraps a framework ListPreference; f() is
// the label of the current entry (null when the value matches no entry).
package android.support.v7.preference;

public class ListPreference extends Preference {
    ListPreference(android.preference.ListPreference pref) {
        super(pref);
    }

    public CharSequence f() {
        return ((android.preference.ListPreference) pref).getEntry();
    }
}
