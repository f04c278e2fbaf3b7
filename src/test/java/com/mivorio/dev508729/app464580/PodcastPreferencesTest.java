/*
 * Checks the default play mode: with nothing stored it is STREAM. Once the screen's
 * DEFAULT_PLAY_MODE list is set to DOWNLOAD's name, the summary shows that entry and
 * getDefaultPlayMode reads DOWNLOAD back.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void streamWhenNothingStored() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(app));
    }

    @Test
    public void chosenPlayModeIsSummaryAndDefault() {
        PodcastPreferences prefs = Robolectric.setupActivity(PodcastPreferences.class);
        // The preferences fragment is found by the id of its container in the activity.
        PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // The stored value is the enum constant's name, which is the form getDefaultPlayMode
        // reads.
        playMode.setValue(PlayerType.DOWNLOAD.name());

        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));
    }
}
