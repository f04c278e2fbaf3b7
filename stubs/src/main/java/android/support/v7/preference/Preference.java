// Stand-in for the support library's Preference: wraps a framework Preference (which does the
// inflating, persisting and listing); a(CharSequence) sets the summary.
package android.support.v7.preference;

public class Preference {
    final android.preference.Preference pref;

    Preference(android.preference.Preference pref) {
        this.pref = pref;
    }

    static Preference wrap(android.preference.Preference pref) {
        if (pref == null) {
            return null;
        }
        if (pref instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) pref);
        }
        return new Preference(pref);
    }

    public void a(CharSequence summary) {
        pref.setSummary(summary);
    }
}
