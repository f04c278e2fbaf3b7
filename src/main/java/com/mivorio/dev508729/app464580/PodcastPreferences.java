/*
 * Hosts PodcastPreferencesFragment and uses the layout's toolbar as the action bar when one
 * exists. It reports start and stop to Analytics and stop to AdManager. The static
 * getDefaultPlayMode reads the stored play mode without needing an instance.
 */
package com.mivorio.dev508729.app464580;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns STREAM when nothing is stored. A stored string that is not a PlayerType constant
     * name makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType playerType = PlayerType.STREAM;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            playerType = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return playerType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onActivityCreate(this);

        setContentView(R.layout.podcast_preferences_layout);
        // Uses replace rather than add, so a fragment restored on recreation is swapped out and
        // the container keeps exactly one.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may lack a toolbar; any existing action bar is still set up below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.a();
            actionBar.b(false);
            actionBar.c();
            actionBar.a(true);
            actionBar.b();
            actionBar.a(R.string.options_menu_preferences);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
        Analytics.onActivityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onActivityStart(this, "Podcast Settings");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closes the activity on the up button, still passes the item to super, and returns
        // super's result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
