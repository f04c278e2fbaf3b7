/*
 * Its a override passes two XML resources to a, runs PreferenceSetup.configure, and keeps the
 * ListPreference under the key DEFAULT_PLAY_MODE. It is registered as a shared preference listener
 * only between onResume and onPause.
 */
package com.mivorio.dev508729.app464580;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Assigned in a(). onResume dereferences it, so a() must run before the first resume.
     */
    private ListPreference playModePref;

    @Override
    public final void a() {
        a(R.xml.podcast_prefs);
        a(R.xml.airbop_preferences);
        PreferenceSetup.configure(this);
        playModePref = (ListPreference) a_4.c_3.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePref.a((CharSequence) playModePref.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The preference for the changed key is handled only when it is a ListPreference. Anything
        // else, including a null result, fails the instanceof check and is skipped.
        Preference pref = a(key);

        if (pref instanceof ListPreference) {
            pref.a(((ListPreference)pref).f());
        }
    }
}
