/*
 * Puts a PlaylistAdapter for three tracks (a live stream, an asset file and a remote file) into a
 * RecyclerView on a bare activity. It checks the rows' texts and state markers, and the group ids
 * of the context menu a long press builds. The test class serves as both listeners, recording
 * clicks and the last menu. Cache broadcasts about the remote track change its row and its menu.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a playlist, their clicks and their context menus, in a list on a screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Both the third track's uri and the uri in every cache broadcast, so the broadcasts touch
     * only row 2.
     */
    private static final String REMOTE = "http://127.0.0.1:8950/sample.wav";

    private final List<Integer> clicks = new ArrayList<Integer>();
    private ContextMenu menu;
    /**
     * Starts at -2, which is no position, so a menu callback that never came can't pass the
     * position check.
     */
    private int menuPosition = -2;

    private Activity activity;
    private RecyclerView list;
    private Playlist playlist;

    @Override
    public void onItemClick(int position) {
        clicks.add(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        this.menu = menu;
        this.menuPosition = position;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        // Four parallel arrays; the empty title of chime.wav tests the fallback title.
        playlist = new Playlist.PlaylistExpander("Radio135733/radio_playlist_464580_508729_135733", null)
                .addTracks(new String[] {"http://127.0.0.1:8950/stream", "chime.wav", REMOTE},
                        new String[] {"Live radio", "", "Sample recording"},
                        new String[] {"Live stream from the station", "", "A short recording on the web"},
                        new String[] {"LIVE_STREAM", "ASSET_FILE", "REMOTE_FILE"})
                .build();
        playlist.setCurrentIndex(0);
        // Track 0 is current and Playing, so row 0 is expected to be activated with its state
        // marker shown.
        playlist.playbackState = AudioService.PlaybackState.Playing;
        list.setAdapter(new PlaylistAdapter(activity, this, this, playlist, R.layout.audio_list_row_radio135733));
        // Lets the RecyclerView lay out, so the three rows exist as children.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // A child index equals the adapter position only while every row is laid out in order;
        // rowsShowTheTracks checks there are 3.
        return list.getChildAt(position);
    }

    private TextView text(int position, int id) {
        return (TextView) row(position).findViewById(id);
    }

    private boolean shown(int position, int id) {
        return row(position).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<Integer> longPressGroups(int position) {
        assertTrue(row(position).performLongClick());
        assertEquals(position, menuPosition);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            // Each menu item's id is the row's position, so the chosen item tells which row it
            // came from; only the group ids are collected.
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void cacheBroadcast(String action, String uriExtra, String status) {
        // uriExtra picks the FILE or FROM_URI key for REMOTE, and STATUS is added only when given;
        // idling delivers the broadcast to the adapter before the asserts.
        Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev508729.app464580.extra." + uriExtra, REMOTE);
        if (status != null) {
            intent.putExtra("com.mivorio.dev508729.app464580.extra.STATUS", status);
        }
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsShowTheTracks() {
        assertEquals(3, list.getChildCount());
        assertEquals("Live radio", text(0, R.id.row_title).getText().toString());
        assertEquals("Live stream from the station", text(0, R.id.row_description).getText().toString());
        // An empty title falls back to the track_has_no_title string.
        assertEquals(activity.getString(R.string.track_has_no_title), text(1, R.id.row_title).getText().toString());

        assertTrue(row(0).isActivated());
        assertTrue(shown(0, R.id.row_state));
        assertEquals("Playing", row(0).findViewById(R.id.row_state).getContentDescription());
        // Row 2 is neither activated nor showing a state marker, and only the live stream shows
        // the live marker.
        assertEquals(false, row(2).isActivated() || shown(2, R.id.row_state));
        assertEquals(true, shown(0, R.id.row_live));
        assertEquals(false, shown(2, R.id.row_live) || shown(2, R.id.row_cache_state));

        playlist.playbackState = AudioService.PlaybackState.Paused;
        list.getAdapter().notifyDataSetChanged();
        assertEquals("Paused", row(0).findViewById(R.id.row_state).getContentDescription());
    }

    @Test
    public void rowsFollowTheCacheBroadcasts() {
        cacheBroadcast("STATUS_CHANGE", "FILE", "DOWNLOADING");
        assertEquals("Downloading…", text(2, R.id.row_cache_state).getText().toString());
        // While downloading, row 2 shows "Downloading…" and its menu has groups 13 and 14.
        assertEquals(List.of(13, 14), longPressGroups(2));

        cacheBroadcast("DOWNLOADED", "FROM_URI", null);
        cacheBroadcast("STATUS_CHANGE", "FILE", "DOWNLOADED");
        assertEquals("Downloaded", text(2, R.id.row_cache_state).getText().toString());
        // After DOWNLOADED and a DOWNLOADED status, the text is "Downloaded" and the groups become
        // 15, 18 and 19.
        assertEquals(List.of(15, 18, 19), longPressGroups(2));

        cacheBroadcast("DELETED", "FROM_URI", null);
        cacheBroadcast("STATUS_CHANGE", "FILE", "READY");
        // DELETED followed by READY hides the cache state again.
        assertEquals(false, shown(2, R.id.row_cache_state));
    }

    @Test
    public void clickAndLongPressReachTheScreen() {
        row(1).performClick();
        assertEquals(List.of(1), clicks);

        // Before any cache broadcast the remote row offers 11, 12 and 14, the live row 14, 16 and
        // 17, and the asset row only 14, so 14 is on every row.
        assertEquals(List.of(11, 12, 14), longPressGroups(2));
        assertEquals(List.of(14, 16, 17), longPressGroups(0));
        assertEquals(List.of(14), longPressGroups(1));
    }
}
