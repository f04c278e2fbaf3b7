/*
 * Runs each test once per playlist manager service; each parameter row gives a list id, the
 * service class and the accessors for that manager's static playlist. Driver builds the intents
 * the screens send, calls onHandleIntent on a Robolectric service through reflection, and reads
 * back the broadcasts and the stored status; PlaylistErrorTest reuses it. A RadioHost serving
 * stubs/radio-host answers feed requests during each test. The tests cover the expand then load
 * round trip, a load with a missing or stale file, and a CANCEL sent before the jobs.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import stubs.RadioHost;

/**
 * The playlist managers' jobs, each sent as the screens send it. The eleven managers differ only
 * in their names, so each test runs on all of them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Unlike the action and broadcast names, the extra keys carry no list id and are the same for
     * every manager.
     */
    static final String EXTRA = "com.mivorio.dev508729.app464580.PlaylistManager.extra.";
    private RadioHost host;

    /**
     * The name pattern puts the list id into each test's name, such as Radio124633.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static Collection<Object[]> managers() {
        // Two managers name their accessors differently (getCachedPlaylist, getLoadedPlaylist), so
        // the accessors are passed in rather than derived from the id.
        return Arrays.asList(new Object[][] {
            manager("124633", Radio124633_PlaylistManager.class, Radio124633_PlaylistManager::getCurrentPlaylist, Radio124633_PlaylistManager::setCurrentPlaylist),
            manager("135733", Radio135733_PlaylistManager.class, Radio135733_PlaylistManager::getCurrentPlaylist, Radio135733_PlaylistManager::setCurrentPlaylist),
            manager("135734", Radio135734_PlaylistManager.class, Radio135734_PlaylistManager::getCurrentPlaylist, Radio135734_PlaylistManager::setCurrentPlaylist),
            manager("135735", Radio135735_PlaylistManager.class, Radio135735_PlaylistManager::getCurrentPlaylist, Radio135735_PlaylistManager::setCurrentPlaylist),
            manager("135736", Radio135736_PlaylistManager.class, Radio135736_PlaylistManager::getCurrentPlaylist, Radio135736_PlaylistManager::setCurrentPlaylist),
            manager("135737", Radio135737_PlaylistManager.class, Radio135737_PlaylistManager::getCurrentPlaylist, Radio135737_PlaylistManager::setCurrentPlaylist),
            manager("135738", Radio135738_PlaylistManager.class, Radio135738_PlaylistManager::getCachedPlaylist, Radio135738_PlaylistManager::setCachedPlaylist),
            manager("140973", Radio140973_PlaylistManager.class, Radio140973_PlaylistManager::getLoadedPlaylist, Radio140973_PlaylistManager::setLoadedPlaylist),
            manager("140974", Radio140974_PlaylistManager.class, Radio140974_PlaylistManager::getCurrentPlaylist, Radio140974_PlaylistManager::setCurrentPlaylist),
            manager("156568", Radio156568_PlaylistManager.class, Radio156568_PlaylistManager::getCurrentPlaylist, Radio156568_PlaylistManager::setCurrentPlaylist),
            manager("194605", Radio194605_PlaylistManager.class, Radio194605_PlaylistManager::getCurrentPlaylist, Radio194605_PlaylistManager::setCurrentPlaylist),
        });
    }

    /**
     * The array's order must match the constructor's parameters, which the runner fills from each
     * row.
     */
    private static Object[] manager(String id, Class<? extends IntentService> type, Supplier<Playlist> get, Consumer<Playlist> set) {
        return new Object[] {id, type, get, set};
    }

    private final String id;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Driver driver;

    public PlaylistManagerTest(String id, Class<? extends IntentService> type, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
        this.id = id;
        this.current = current;
        this.setCurrent = setCurrent;
        this.driver = new Driver(id, type);
    }

    // Started for each test: the runner calls class-level hooks both outside and inside its
    // sandbox.
    @Before
    public void setUp() throws Exception {
        host = RadioHost.start(RadioHost.DEFAULT_PORT, new File("stubs/radio-host"));
        driver.create();
    }

    @After
    public void tearDown() {
        // The playlist is static, so it is cleared before the next test or manager runs.
        setCurrent.accept(null);
        driver.destroy();
        host.stop();
    }

    @Test
    public void expandSavesThePlaylistAndLoadGivesItBack() {
        // Only these five lists have a feed, which adds two episodes to the three tracks from
        // resources: 3 becomes 5.
        boolean hasFeed = Arrays.asList("124633", "135734", "135737", "140973", "156568").contains(id);
        // The expansion works on this template, set as the current playlist.
        setCurrent.accept(driver.template());

        driver.handle(driver.expand(true));

        // Exactly these two broadcasts, in this order: expanded, then saved.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), driver.broadcasts());
        assertEquals(driver.playlistId(), driver.lastBroadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("SAVED", driver.storedStatus());
        Playlist expanded = current.get();
        assertEquals(hasFeed ? 5 : 3, expanded.size());
        assertEquals(AudioItem.TrackType.ASSET_FILE, expanded.getItem(2).trackType);
        assertEquals("Radio" + id, expanded.assetFolder);
        // The expansion keeps the template's shuffle mode, repeat mode and activity name.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals("Radio" + id, expanded.activityClassName);
        if (hasFeed) {
            // The feed's episodes come after the three tracks, at positions 3 and 4.
            assertEquals("Episode 2: Evening tones", expanded.getItem(3).title);
            assertEquals("http://127.0.0.1:8950/episode1.wav", expanded.getItem(4).uri);
        }

        // With the playlist cleared, the load must rebuild it from the saved file.
        setCurrent.accept(null);
        // The file was just written, so a one-day max age finds it FRESH.
        driver.handle(driver.load(86400000L));

        // Third broadcast, after the two from expanding.
        assertEquals("PLAYLIST_LOADED", driver.broadcasts().get(2));
        assertEquals("FRESH", driver.storedStatus());
        Playlist loaded = current.get();
        assertEquals(expanded.size(), loaded.size());
        assertEquals(true, loaded.isSamePlaylist(expanded));
        assertEquals(true, AudioItem.areSameTrack(expanded.getItem(0), loaded.getItem(0)));
        assertEquals("Radio" + id, loaded.activityClassName);
    }

    @Test
    public void loadReportsAMissingOrStaleFile() throws Exception {
        // Nothing has been saved yet, so the load reports NOT_FOUND.
        driver.handle(driver.load(86400000L));
        assertEquals("NOT_FOUND", driver.lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        setCurrent.accept(driver.template());
        driver.handle(driver.intent("SAVE"));
        // Index 1, because index 0 is the earlier NOT_LOADED broadcast.
        assertEquals("PLAYLIST_SAVED", driver.broadcasts().get(1));
        // Makes the file older than the 10ms max age of the load that follows.
        Thread.sleep(20);
        setCurrent.accept(null);
        driver.handle(driver.load(10L));

        assertEquals("STALE", driver.lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", driver.storedStatus());
        // A stale file leaves the playlist unset.
        assertNull(current.get());
    }

    @Test
    public void cancelStopsTheJobsThatFollow() {
        setCurrent.accept(driver.template());
        // CANCEL goes through onStartCommand before any job, as the screens send it; the expand
        // and the load after it both report a cancellation.
        driver.start(driver.intent("CANCEL"));

        driver.handle(driver.expand(true));
        // The first report; the managers then also report ERROR_EXPANDING, which the screens
        // take as the end of the expansion.
        assertEquals("CANCELLED_EXPANDING", driver.broadcastsNamed("ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(0, driver.broadcastsNamed("PLAYLIST_EXPANDED").size());
        driver.handle(driver.load(0L));
        // A second job is cancelled as well, so the cancel does not end with the first job.
        assertEquals("CANCELLED_LOADING", driver.lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", driver.storedStatus());
    }

    /**
     * Runs one manager as the app does: CANCEL through onStartCommand, the jobs on its worker's
     * onHandleIntent.
     */
    static final class Driver {
        final String id;
        final Class<? extends IntentService> type;
        ServiceController<? extends IntentService> controller;
        /**
         * Raised on each start, so each onStartCommand gets a new id.
         */
        private int startId;

        Driver(String id, Class<? extends IntentService> type) {
            this.id = id;
            this.type = type;
        }

        void create() {
            // Only create(): the jobs are called directly, so they run on the test thread and
            // their broadcasts are there once handle returns.
            controller = Robolectric.buildService(type).create();
        }

        void destroy() {
            controller.destroy();
        }

        String playlistId() {
            // For 124633 this gives "Radio124633/radio_playlist_464580_508729_124633".
            return "Radio" + id + "/radio_playlist_464580_508729_" + id;
        }

        Playlist template() {
            // A playlist with no tracks that carries only the settings the expansion must keep.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
            expander.playlistId = playlistId();
            expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            expander.activityClassName = "Radio" + id;
            return expander.build();
        }

        Intent intent(String action) {
            // The action embeds the list id, for example
            // "...Radio135733.PlaylistManager.action.LOAD", and the intent names the service
            // class.
            Intent intent = new Intent("com.mivorio.dev508729.app464580.Radio" + id + ".PlaylistManager.action." + action,
                    null, RuntimeEnvironment.getApplication(), type);
            // Every job of one manager uses the same file, such as Radio135733_playlist.json.
            intent.putExtra(EXTRA + "FILENAME", "Radio" + id + "_playlist.json");
            return intent;
        }

        Intent load(long maxAge) {
            return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }

        Intent expand(boolean save) {
            Context context = RuntimeEnvironment.getApplication();
            String prefix = "Radio" + id + "_track_";
            // Resource ids are found by name, for example Radio124633_track_files for the files.
            return intent("EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", array(context, prefix + "files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array(context, prefix + "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(context, prefix + "descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(context, prefix + "types"))
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        }

        private static int array(Context context, String name) {
            // getIdentifier returns 0 when no such array exists, and that 0 would reach the
            // manager as the id.
            return context.getResources().getIdentifier(name, "array", context.getPackageName());
        }

        void start(Intent intent) {
            controller.get().onStartCommand(intent, 0, ++startId);
        }

        void handle(Intent intent) {
            try {
                // getDeclaredMethod does not search superclasses, so each manager class must
                // declare onHandleIntent itself.
                Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(controller.get(), intent);
            } catch (ReflectiveOperationException e) {
                // An exception thrown inside the manager comes back wrapped in
                // InvocationTargetException, a ReflectiveOperationException, so it also fails the
                // test here.
                throw new AssertionError(e);
            }
        }

        String storedStatus() {
            // One preferences file per list id; the result is null when no status has been stored.
            return RuntimeEnvironment.getApplication()
                    .getSharedPreferences("com.mivorio.dev508729.app464580.Radio" + id + ".PlaylistManager", Context.MODE_PRIVATE)
                    .getString("STATUS", null);
        }

        /** The manager's broadcasts so far, by their last name part. */
        List<String> broadcasts() {
            List<String> names = new ArrayList<String>();
            for (Intent intent : sent()) {
                // Keeps the part after the last dot, e.g. ".broadcast.PLAYLIST_SAVED" gives
                // PLAYLIST_SAVED.
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return names;
        }

        List<Intent> broadcastsNamed(String name) {
            List<Intent> named = new ArrayList<Intent>();
            for (Intent intent : sent()) {
                // Matches the whole last part, so "ERROR" picks ".broadcast.ERROR" but not a name
                // that only ends in ERROR.
                if (intent.getAction().endsWith(".broadcast." + name)) {
                    named.add(intent);
                }
            }
            return named;
        }

        Intent lastBroadcast(String name) {
            List<Intent> named = broadcastsNamed(name);
            // Null when nothing has that name, which the assertNull checks rely on.
            return named.isEmpty() ? null : named.get(named.size() - 1);
        }

        private List<Intent> sent() {
            List<Intent> intents = new ArrayList<Intent>();
            Application app = RuntimeEnvironment.getApplication();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                // Keeps only this manager's broadcasts, so broadcasts from other senders don't
                // count.
                if (intent.getAction() != null && intent.getAction().startsWith("com.mivorio.dev508729.app464580.Radio" + id + ".PlaylistManager.broadcast.")) {
                    intents.add(intent);
                }
            }
            return intents;
        }
    }
}
