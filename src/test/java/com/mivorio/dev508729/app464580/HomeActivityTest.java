/*
 * Tests HomeActivity: one button per entry of activity_000_classes, the first button opening
 * Contact21813, the share menu item sending the app's store link through a chooser, and the
 * preferences item opening PodcastPreferences.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void buttonPerScreenStartsIt() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        LinearLayout buttons = home.findViewById(R.id.home_buttons);
        // home_buttons holds exactly one button per entry of the class array.
        assertEquals(classes.length, buttons.getChildCount());

        Button contact = (Button) buttons.getChildAt(0);
        // The first button is Contact21813, and its label is that screen's title string.
        assertEquals(home.getString(R.string.Contact21813_activity_title), contact.getText().toString());
        contact.performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Contact21813.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void shareSendsTheApp() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(home).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends with ?id= followed by the package name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + home.getPackageName()));
    }

    @Test
    public void settingsItemOpensPreferences() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(home).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
