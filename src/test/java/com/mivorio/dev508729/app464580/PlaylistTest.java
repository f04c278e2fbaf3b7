/*
 * Checks Playlist under Robolectric: which resource arrays need expanding, how the cursor moves
 * under each repeat and shuffle mode, and how an AudioItem matches after a parcel round trip.
 * threeTracks builds a three-asset playlist, and each test builds its own, so mode changes made in
 * one test never reach another.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist's rules: which lists need their manager, how the cursor moves, how a track travels.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks() {
        // The four arrays are parallel, as files, titles, descriptions and types, so index i of
        // each describes track i; there is no context here, only the name string.
        return new Playlist.PlaylistExpander("Radio135733/radio_playlist_464580_508729_135733", null)
                .addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"ASSET_FILE", "ASSET_FILE", "ASSET_FILE"})
                .build();
    }

    @Test
    public void onlyListsWithAFeedAreExpandable() {
        Context context = RuntimeEnvironment.getApplication();
        // The first screen's arrays are expected to need expanding and the second's not, so the
        // second can be built directly from its resource arrays below.
        assertEquals(true, Playlist.isExpandable(context, R.array.Radio124633_track_types, R.array.Radio124633_track_files));
        assertEquals(false, Playlist.isExpandable(context, R.array.Radio135733_track_types, R.array.Radio135733_track_files));

        Playlist built = new Playlist.PlaylistExpander(context)
                .addTracks(context, R.array.Radio135733_track_files, R.array.Radio135733_track_titles,
                        R.array.Radio135733_track_descriptions, R.array.Radio135733_track_types)
                .build();
        // The three rows are expected in array order: a live stream, a downloadable track with a
        // shareable uri, then an asset without one.
        assertEquals(3, built.size());
        assertEquals(true, built.getItem(0).trackType.isLiveStream());
        assertEquals(true, built.getItem(1).isDownloadable() && built.getItem(1).hasShareableUri());
        assertEquals(true, built.getItem(2).isAsset() && !built.getItem(2).hasShareableUri());
    }

    @Test
    public void cursorFollowsTheRepeatMode() {
        Playlist playlist = threeTracks();
        // Under the repeat mode a new playlist starts with, the last track ending gives -1, while
        // a MANUAL advance from index 2 wraps to 0.
        playlist.setCurrentIndex(2);
        playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // Moving back from index 0 wraps to the last index, 2.
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK keeps index 2 when the track ends; ALL_TRACKS then wraps 2 to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleNeverRepeatsTheCurrentTrack() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Thirty random steps: with three tracks each step must land on one of the two other
        // indices, within 0 to 2.
        for (int i = 0; i < 30; i++) {
            int before = playlist.getCurrentIndex();
            playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED);
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }

    @Test
    public void trackSurvivesAParcelAndIsFoundAgain() {
        Playlist playlist = threeTracks();
        AudioItem item = playlist.getItem(1);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The parcel is rewound to position 0 before reading, and recycled once the copy is read.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertEquals("Artist", copy.artist);
        // The copy is a different object with an artist set, yet indexOf finds it at 1, so
        // matching does not depend on identity.
        assertEquals(1, playlist.indexOf(copy));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        // Two playlists built alike count as the same playlist but not as identical.
        assertEquals(true, playlist.isSamePlaylist(threeTracks()) && !playlist.isIdentical(threeTracks()));
    }
}
