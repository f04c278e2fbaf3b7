package com.mivorio.dev508729.app464580;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Setup of the settings screen after its preference XML is loaded. The fragment itself keeps the
 * play-mode summary current, and airbop_preferences holds no preference the app reads (there is
 * no push service), so nothing is left to set up.
 */
public final class PreferenceSetup {
    private PreferenceSetup() {
    }

    public static void configure(PreferenceFragmentCompat fragment) {
    }
}
