/*
 * Runs AssetInfoTask and RemoteInfoTask against registered tags or failures and checks what each
 * hands to the MetadataCallback. Each test registers tags or an exception for exactly the data
 * source the task will open, then starts the task. It then calls finish, which waits for the
 * background read and drains the main looper so the callback runs. A failed read reaches the
 * callback as null, and the order of received follows the order the tasks were finished in.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The file tags of the track-info dialog. Robolectric's MediaMetadataRetriever reads no files: the
 * tags a file holds (or the failure to read it) are registered for its data source.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTagsTest {
    /**
     * Every callback result in arrival order, nulls included, so tests can read results by index.
     */
    private final List<TrackMetadata> received = new ArrayList<>();
    private final MetadataCallback callback = new MetadataCallback() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            received.add(metadata);
        }
    };

    /**
     * Registers the same five tags for one data source, so both read paths must produce the same
     * "Chime|The Band|Sounds|1999|Ambient" line.
     */
    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
    }

    /** Waits for the background read; the callback then comes with the main looper. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Records the count first, because task.get only finishes the background work: the result
        // is posted to the main looper and has not reached the callback yet, as the next assertion
        // checks.
        int before = received.size();
        task.get(20, TimeUnit.SECONDS);
        assertEquals(before, received.size());
        // Idling the main looper delivers the posted result, so received grows by one here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String describe(TrackMetadata tags) {
        // Fields are joined with "|" in a fixed order, so a missing or swapped tag changes the
        // expected string.
        return tags.title + "|" + tags.artist + "|" + tags.album + "|" + tags.year + "|" + tags.genre;
    }

    private static String[] trackFiles() {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Radio135733_track_files);
    }

    @Test
    public void assetFileGivesItsTags() throws Exception {
        // The shadow matches registered data by file descriptor, start offset and length, so the
        // test opens the same asset the task is given and builds its data source from those three
        // values.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Radio135733/" + trackFiles()[2]);
        tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));

        finish(new AssetInfoTask(callback).execute(afd));

        assertEquals("Chime|The Band|Sounds|1999|Ambient", describe(received.get(0)));
    }

    @Test
    public void remoteFileGivesItsTags() throws Exception {
        // A remote track is matched by its URL string alone, so the same URL goes to the
        // registration and to the task.
        String url = trackFiles()[1];
        tag(DataSource.toDataSource(url));

        finish(new RemoteInfoTask(callback).execute(new String[] {url}));

        assertEquals("Chime|The Band|Sounds|1999|Ambient", describe(received.get(0)));
    }

    @Test
    public void unreadableFileGivesNoTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Radio135733/" + trackFiles()[2]);
        // The asset's data source is given an exception instead of tags; the second registration
        // does the same for a URL on port 1, which no other test uses.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), new IllegalArgumentException("not an audio file"));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:1/missing.mp3"),
                new RuntimeException("setDataSource failed"));

        finish(new AssetInfoTask(callback).execute(afd));
        finish(new RemoteInfoTask(callback).execute("http://127.0.0.1:1/missing.mp3"));

        // Two results, both null: each failing read still calls back once, with no tags.
        assertEquals(2, received.size());
        assertNull(received.get(0));
        assertNull(received.get(1));
    }
}
