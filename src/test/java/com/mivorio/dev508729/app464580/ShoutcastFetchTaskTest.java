/*
 * Runs ShoutcastFetchTask against local hosts and records what its listener receives: one live
 * success and four kinds of failure. fetch starts the task, waits up to 20 seconds for it, then
 * lets the main looper run so the callbacks have fired before any assertion. Errors are kept as
 * code plus URL and infos in arrival order, and both lists keep growing across fetch calls within
 * one test.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.RadioHost;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastFetchTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> errors = new ArrayList<>();
    private final List<ShoutcastInfo> infos = new ArrayList<>();

    private void fetch(String url) throws Exception {
        ShoutcastFetchTask task = new ShoutcastFetchTask(new ShoutcastFetchTask.Listener() {
            @Override
            public void onInfoReceived(ShoutcastInfo info) {
                infos.add(info);
            }

            @Override
            public void onError(String url, int code) {
                errors.add(code + " " + url);
            }
        });
        task.execute(url);
        task.get(20, TimeUnit.SECONDS);
        // Without idling, callbacks queued on the paused main looper would not have run when the
        // assertions read the lists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The live track of the sample playlists, pointed at the stand-in host on a free port. */
    @Test
    public void liveStreamGivesTheServersFigures() throws Exception {
        String[] files = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.Radio135733_track_files);
        RadioHost host = RadioHost.start(0, new File("stubs/radio-host"));
        try {
            // Swaps the default port in the resource URL for the bound one; matching the colon and
            // slash keeps other digits in the URL untouched.
            fetch(files[0].replace(":" + RadioHost.DEFAULT_PORT + "/", ":" + host.getPort() + "/"));
        } finally {
            host.stop();
        }
        assertEquals(0, errors.size());
        ShoutcastInfo info = infos.get(0);
        assertEquals("12 1 40 100 9 128", info.currentListeners + " " + info.streamStatus + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
        assertEquals("Sample Artist - Sample Song, Part 2", info.getSongTitle());
    }

    @Test
    public void eachFailureGivesItsCodeWithTheUrlAsAskedThenNoInfo() throws Exception {
        File notStatus = folder.newFolder("icecast");
        // Served under 7.html, the page name the task requests going by this test, but holding
        // Icecast text instead of the figures, so it is reported as ERROR_BAD_HTML with the URL as
        // given.
        Files.write(new File(notStatus, "7.html").toPath(), "<html><body>Icecast Status</body></html>".getBytes("UTF-8"));
        RadioHost host = RadioHost.start(0, notStatus);
        String badPage = "http://127.0.0.1:" + host.getPort() + "/;stream.mp3";
        try {
            fetch(badPage);
        } finally {
            host.stop();
        }

        // An empty folder serves nothing, so the request fails with an HTTP error.
        RadioHost empty = RadioHost.start(0, folder.newFolder("empty"));
        String missingPage = "http://127.0.0.1:" + empty.getPort() + "/stream";
        try {
            fetch(missingPage);
        } finally {
            empty.stop();
        }

        // Binds a free loopback port and closes it at once, leaving a URL with no listener so
        // connecting fails as a network error.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        fetch(unreachable);

        // A non-HTTP scheme is reported under ERROR_HTTP, not ERROR_NETWORK.
        fetch("rtsp://127.0.0.1/stream");

        assertEquals(List.of(ShoutcastFetchTask.ERROR_BAD_HTML + " " + badPage,
                ShoutcastFetchTask.ERROR_HTTP + " " + missingPage,
                ShoutcastFetchTask.ERROR_NETWORK + " " + unreachable,
                ShoutcastFetchTask.ERROR_HTTP + " rtsp://127.0.0.1/stream"), errors);
        // Each failure still calls onInfoReceived once with null, so four nulls follow the four
        // errors.
        assertEquals(4, infos.size());
        for (ShoutcastInfo info : infos) {
            assertNull(info);
        }
    }
}
