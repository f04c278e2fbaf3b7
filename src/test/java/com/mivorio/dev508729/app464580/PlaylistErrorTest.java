/*
 * Drives Radio124633_PlaylistManager through PlaylistManagerTest.Driver in failure cases: no host
 * on the feed port, a host answering 404 or HTML, a host that takes the request but never answers
 * while CANCEL arrives, and a truncated saved file. Each test checks the STATUS extra of the ERROR
 * or PLAYLIST_NOT_LOADED broadcast and, in most cases, the status kept in preferences. setUp
 * installs a template playlist to expand; tearDown clears that static playlist and destroys the
 * service.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.RadioHost;

/**
 * What a manager reports when the podcast feed of its list (Radio124633's) can't be had, and when
 * its saved playlist can't be read.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistErrorTest {

    /**
     * The full extra key under which the managers send a status.
     */
    private static final String STATUS = PlaylistManagerTest.EXTRA + "STATUS";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fixed to 124633, the list that has a podcast feed.
     */
    private final PlaylistManagerTest.Driver driver = new PlaylistManagerTest.Driver("124633", Radio124633_PlaylistManager.class);

    @Before
    public void setUp() {
        driver.create();
        Radio124633_PlaylistManager.setCurrentPlaylist(driver.template());
    }

    @After
    public void tearDown() {
        Radio124633_PlaylistManager.setCurrentPlaylist(null);
        driver.destroy();
    }

    @Test
    public void unreachableFeedIsAnExpansionError() {
        // No host is started, so the feed request itself fails.
        driver.handle(driver.expand(true));

        assertEquals("ERROR_EXPANDING", driver.lastBroadcast("ERROR").getStringExtra(STATUS));
        assertEquals(driver.playlistId(), driver.lastBroadcast("ERROR").getStringExtra(PlaylistManagerTest.EXTRA + "PLAYLIST_ID"));
        assertEquals("ERROR_EXPANDING", driver.storedStatus());
        assertNull(driver.lastBroadcast("PLAYLIST_EXPANDED"));
    }

    @Test
    public void missingOrUnparsableFeedIsAnExpansionError() throws Exception {
        // Serves the empty temporary folder, so the first request finds nothing.
        RadioHost host = RadioHost.start(RadioHost.DEFAULT_PORT, folder.getRoot());
        try {
            driver.handle(driver.expand(true)); // 404
            // Places HTML under the feed's file name, so the second request gets an answer that
            // isn't a feed.
            Files.write(new File(folder.getRoot(), "podcast.xml").toPath(),
                    "<html><body>Not a feed</body></html>".getBytes(StandardCharsets.UTF_8));
            driver.handle(driver.expand(true));
        } finally {
            host.stop();
        }

        // Two failed expansions, two ERROR broadcasts, and never an expanded one.
        assertEquals(2, driver.broadcastsNamed("ERROR").size());
        assertEquals("ERROR_EXPANDING", driver.lastBroadcast("ERROR").getStringExtra(STATUS));
        assertNull(driver.lastBroadcast("PLAYLIST_EXPANDED"));
    }

    @Test
    public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception {
        // Takes connections on the feed port but never replies, so the expansion blocks waiting
        // for an answer.
        ServerSocket silentHost = new ServerSocket(RadioHost.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress());
        try {
            // The expansion runs on its own thread because it blocks on the silent host; CANCEL
            // goes in from the test thread through onStartCommand.
            Thread job = new Thread(() -> driver.handle(driver.expand(true)));
            job.start();
            Socket request = silentHost.accept();
            // Cancelled once the request is sent, while the manager waits for the answer.
            new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            // readLine returns once the request line has arrived, so CANCEL lands after the
            // request is sent.
            driver.start(driver.intent("CANCEL"));
            job.join(10000);
            request.close();
        } finally {
            silentHost.close();
        }

        assertEquals("CANCELLED_EXPANDING", driver.lastBroadcast("ERROR").getStringExtra(STATUS));
        assertEquals("CANCELLED_EXPANDING", driver.storedStatus());
        // Exactly one ERROR broadcast is expected, and its status is the cancellation.
        assertEquals(1, driver.broadcastsNamed("ERROR").size());
    }

    @Test
    public void unreadableSavedPlaylistIsALoadError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The name matches the FILENAME extra that Driver.intent sets; the content is JSON cut off
        // after its first key.
        try (FileOutputStream out = context.openFileOutput("Radio124633_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{\"savedTimeMillis\":".getBytes(StandardCharsets.UTF_8));
        }

        driver.handle(driver.load(0L));

        // With a max age of 0 the expected status is ERROR_LOADING, not STALE.
        assertEquals("ERROR_LOADING", driver.lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
        assertEquals("ERROR_LOADING", driver.storedStatus());
    }
}
