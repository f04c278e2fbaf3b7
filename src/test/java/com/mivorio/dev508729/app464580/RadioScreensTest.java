package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import stubs.RadioHost;

/**
 * The jobs of the Radio screens, each tried on every screen as a user does it: the start screen's
 * button, then the screen's list, controls and menus. The test plays the system's part: it binds
 * the audio and cache services, hands every started service its intent, gives each media source
 * a length and runs the main looper. The tracks name the stand-in radio host's usual port; the
 * test starts the host on a free port and sends that port's requests there.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {RadioScreensTest.DeviceDialogs.class, RadioScreensTest.DeviceDialogsCompat.class})
public class RadioScreensTest {
    private static final String PKG = "com.mivorio.dev508729.app464580.";
    /** The stand-in host's feed (podcast.xml) holds two episodes. */
    private static final int FEED_EPISODES = 2;

    /** One line per screen. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Radio124633"},
            {"Radio135733"},
            {"Radio135734"},
            {"Radio135736"},
            {"Radio135737"},
            {"Radio135738"},
            {"Radio140973"},
            {"Radio140974"},
            {"Radio156568"},
            {"Radio194605"},
        });
    }

    private final String name;
    private Application app;
    private final ProxySelector proxySelector = ProxySelector.getDefault();
    private RadioHost host;
    /** A host of the stand-in's files for what the stand-in does not do. */
    private HttpServer ownHost;
    private final ExecutorService ownHostThreads = Executors.newCachedThreadPool();
    private final AtomicInteger statusPagesAsked = new AtomicInteger();
    /** Whether the audio cache has read the screen's cache file, which replaces its entries. */
    private boolean cacheLoaded;
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int startId;
    private AudioService audio;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public RadioScreensTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        host = RadioHost.start(0, new File("stubs/radio-host"));
        routeTo(host.getPort());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startServices();
        IntentFilter loaded = new IntentFilter(PKG + "AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheLoaded = true;
            }
        }, loaded, Context.RECEIVER_NOT_EXPORTED);
    }

    /** The screens bind the player with START or PLAY intents, the cache with its START. */
    private void startServices() {
        audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        Intent cacheStart = new Intent(PKG + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart, new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(cacheStart));
    }

    /** As the system does in the end: the services' own threads stop. */
    private void stopServices() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    @After
    public void tearDown() {
        stopServices();
        ProxySelector.setDefault(proxySelector);
        DataSource.reset();
        if (host != null) {
            host.stop();
        }
        if (ownHost != null) {
            ownHost.stop(0);
            ownHostThreads.shutdownNow();
        }
    }

    // --- the system's part ---

    /**
     * Managed dialogs as on a device: Robolectric's own showDialog prepares a dialog only when it
     * makes it, and leaves it out of the saved state, so a dialog shown again or after turning
     * would not be filled.
     */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(FrameworkDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            Reflector.reflector(FrameworkDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            Reflector.reflector(FrameworkDialogs.class, realActivity).removeDialog(id);
        }
    }

    /**
     * The same for the support library's activity: Robolectric instruments it (its package is
     * android.*), and a shadow picked for it under another test class's shadows would stay.
     */
    @Implements(AppCompatActivity.class)
    public static class DeviceDialogsCompat extends DeviceDialogs {
    }

    @ForType(Activity.class)
    interface FrameworkDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    /** Requests to the host's usual port go to the port given, as through a proxy. */
    private static void routeTo(int port) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(uri.getPort() == RadioHost.DEFAULT_PORT
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /**
     * Hands the started services their intents and runs the main looper; the services' own
     * threads run by themselves.
     */
    private void run() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs until the condition holds; the background work (network, files) takes real time. */
    private void await(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            run();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + " on " + name);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    // --- the user's part ---

    /** From the start screen: the button with the screen's title. */
    private void open() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        String title = home.getString(home.getResources().getIdentifier(name + "_activity_title", "string", home.getPackageName()));
        LinearLayout buttons = home.findViewById(R.id.home_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            if (button.getText().toString().equals(title)) {
                button.performClick();
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PKG + name, intent.getComponent().getClassName());
        try {
            controller = Robolectric.buildActivity(Class.forName(PKG + name).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        screen = controller.get();
    }

    /** Opens the screen and waits for its list and its cache. */
    private void openList() {
        open();
        await("the playlist and the cache", () -> rowCount() == expectedRows() && cacheLoaded);
        awaitCacheTasks();
    }

    /** The screen's cache tasks run one after another on a thread of their own. */
    private void awaitCacheTasks() {
        FutureTask<Void> afterTasks = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(afterTasks);
        await("the cache tasks", afterTasks::isDone);
    }

    /** Opens the screen and waits for the first track too, which a first start plays. */
    private void openAndPlay() {
        openList();
        await("the first track", () -> audio.getPlaybackState() == AudioService.PlaybackState.Playing);
        assertSame(item(0), audio.getCurrentItem());
    }

    private String[] array(String suffix) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(name + suffix, "array", app.getPackageName()));
    }

    private boolean hasFeed() {
        return Arrays.asList(array("_track_types")).contains("PODCAST_FEED");
    }

    private int expectedRows() {
        int rows = 0;
        for (String type : array("_track_types")) {
            rows += "PODCAST_FEED".equals(type) ? FEED_EPISODES : 1;
        }
        return rows;
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private int rowCount() {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** The first row whose track is of the type. */
    private int row(AudioItem.TrackType type) {
        for (int i = 0; i < rowCount(); i++) {
            if (item(i).trackType == type) {
                return i;
            }
        }
        throw new AssertionError(name + " has no " + type);
    }

    private String rowTitle(int position) {
        return ((TextView) list().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /** The options menu, as the action bar shows it. */
    private Menu optionsMenu() {
        ActionMenuView bar = find(screen.getWindow().getDecorView(), ActionMenuView.class);
        assertNotNull(bar);
        return bar.getMenu();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void select(int id) {
        assertNotNull(optionsMenu().findItem(id));
        optionsMenu().performIdentifierAction(id, 0);
        run();
    }

    /** Long-presses the row: its context menu. */
    private AlertDialog contextMenu(int position) {
        assertTrue(list().getChildAt(position).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Long-presses the row and picks the context menu entry of the group. */
    private void pick(int position, int group) {
        ListView entries = contextMenu(position).getListView();
        ListAdapter adapter = entries.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            MenuItem entry = (MenuItem) adapter.getItem(i);
            if (entry.getGroupId() == group) {
                assertEquals(position, entry.getItemId());
                entries.performItemClick(null, i, i);
                run();
                return;
            }
        }
        fail(name + " offers no entry of group " + group + " for row " + position);
    }

    private Intent sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private String listeningTo(AudioItem item) {
        return app.getString(R.string.listening_to, item.title + (item.hasShareableUri() ? " " + item.uri : ""));
    }

    /** The track info dialog once it shows. */
    private Dialog trackInfo() {
        await("the track info", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // --- the jobs ---

    /** The list comes from the screen's arrays, with a feed's episodes in its place. */
    @Test
    public void showsItsPlaylist() {
        open();
        await("the playlist", () -> rowCount() == expectedRows());
        String[] titles = array("_track_titles");
        assertEquals(titles[0], rowTitle(0));
        assertEquals(titles[1], rowTitle(1));
        if (hasFeed()) {
            assertEquals("Episode 2: Evening tones", item(Arrays.asList(array("_track_types")).indexOf("PODCAST_FEED")).title);
            assertFalse(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        } else {
            assertNull(optionsMenu().findItem(R.id.refresh));
        }
    }

    /** Without the host a feed can't be expanded, so there is no list, and the controls say so. */
    @Test
    public void saysSoWhenThereIsNoPlaylist() {
        host.stop();
        host = null;
        open();
        if (hasFeed()) {
            // the refresh spinner stops when the expansion fails
            await("the failed expansion", () -> "ERROR_EXPANDING".equals(app.getSharedPreferences(PKG + name + ".PlaylistManager", 0)
                    .getString("STATUS", null)) && !optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
            assertEquals(0, rowCount());
            click(R.id.next);
            assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        } else {
            // a list of its own needs no host
            run();
            assertEquals(expectedRows(), rowCount());
        }
    }

    /** A row plays through the AudioService; the controls, time, seek bar and title follow. */
    @Test
    public void playsPausesStopsAndSkipsThroughTheAudioService() {
        openAndPlay();
        assertEquals(item(0).title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        list().getChildAt(1).performClick();
        await("the second track", () -> audio.getCurrentItem() == item(1) && audio.isPlaying());
        assertEquals(item(1).title, text(R.id.track_title));
        // the once-a-second updater ticks a little after each second of the track
        later(3100);
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);

        click(R.id.pause);
        run();
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // the time blinks while paused
        boolean visible = shown(R.id.time_current);
        later(500);
        assertEquals(!visible, shown(R.id.time_current));
        later(500);
        assertEquals(visible, shown(R.id.time_current));

        click(R.id.play);
        run();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertTrue(shown(R.id.pause));
        later(1000);
        assertTrue(shown(R.id.time_current));

        click(R.id.next);
        await("the next track", () -> audio.getCurrentItem() == item(2) && audio.isPlaying());
        assertEquals(item(2).title, text(R.id.track_title));
        click(R.id.prev);
        await("the previous track", () -> audio.getCurrentItem() == item(1) && audio.isPlaying());
        assertEquals(item(1).title, text(R.id.track_title));

        click(R.id.stop);
        run();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play));
    }

    /** The seek bar spans the track's length; a live stream has none. */
    @Test
    public void seekBarShowsHowFarTheTrackIs() {
        openAndPlay();
        SeekBar bar = screen.findViewById(R.id.seekbar);
        int remote = row(AudioItem.TrackType.REMOTE_FILE);
        list().getChildAt(remote).performClick();
        await("the file", () -> plays(item(remote)));
        later(3100);
        assertEquals(5.0, 100.0 * bar.getProgress() / bar.getMax(), 1.0);

        int live = row(AudioItem.TrackType.LIVE_STREAM);
        list().getChildAt(live).performClick();
        await("the stream", () -> plays(item(live)));
        later(3000);
        assertEquals(0, bar.getProgress());
    }

    /** With Download as the default play mode, a tapped track is downloaded, then its file plays. */
    @Test
    public void downloadModeDownloadsATappedTrackThenPlaysTheFile() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        openList();
        int tapped = hasFeed() ? Arrays.asList(array("_track_types")).indexOf("PODCAST_FEED") : row(AudioItem.TrackType.REMOTE_FILE);
        AudioItem track = item(tapped);
        list().getChildAt(tapped).performClick();
        await("the downloaded file playing", () -> plays(track) && new File(service(AudioCacheService.class).getFilePath(track.uri)).isFile());
        assertFalse(audio.isStreaming());
    }

    /** The options menu. */
    @Test
    public void optionsMenuEntries() {
        openAndPlay();
        select(R.id.share);
        assertEquals(listeningTo(item(0)), sharedText().getStringExtra(Intent.EXTRA_TEXT));

        if (hasFeed()) {
            MenuItem refresh = optionsMenu().findItem(R.id.refresh);
            assertTrue(optionsMenu().performIdentifierAction(R.id.refresh, 0));
            assertTrue(refresh.isActionViewExpanded());
            await("the refreshed playlist", () -> !refresh.isActionViewExpanded());
            assertEquals(expectedRows(), rowCount());
            assertSame(audio.getPlaylist().getItem(0), item(0));
        }

        String[][] toasts = {
            {"shuffle_mode_on", "audio_shuffle_is_on"},
            {"shuffle_mode_off", "audio_shuffle_is_off"},
            {"repeat_mode_single", "repeating_current_song"},
            {"repeat_mode_all", "repeating_all_songs"},
            {"repeat_mode_off", "repeat_is_off"},
        };
        for (String[] entry : toasts) {
            select(app.getResources().getIdentifier(entry[0], "id", app.getPackageName()));
            assertEquals(entry[0], app.getString(app.getResources().getIdentifier(entry[1], "string", app.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
            if (entry[0].startsWith("shuffle")) {
                assertEquals(entry[0].endsWith("on") ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
            } else if (entry[0].startsWith("repeat")) {
                assertEquals(entry[1].contains("all") ? Playlist.RepeatMode.ALL_TRACKS : entry[1].contains("current")
                        ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
            }
        }

        select(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());

        select(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private void assertToast(String stringName) {
        assertEquals(app.getString(app.getResources().getIdentifier(stringName, "string", app.getPackageName())),
                ShadowToast.getTextOfLatestToast());
    }

    /** The controls' shuffle and repeat buttons step through the modes; turning and refresh keep them. */
    @Test
    public void shuffleAndRepeatButtonsStepThroughTheModesWhichTurningAndRefreshKeep() {
        openAndPlay();
        click(R.id.indicator_shuffle);
        assertToast("audio_shuffle_is_on");
        click(R.id.indicator_shuffle);
        assertToast("audio_shuffle_is_off");
        for (String toast : new String[] {"repeating_current_song", "repeating_all_songs", "repeat_is_off"}) {
            click(R.id.indicator_repeat);
            assertToast(toast);
        }

        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        controller.recreate();
        screen = controller.get();
        await("the playlist again", () -> rowCount() == expectedRows());
        if (hasFeed()) {
            MenuItem refresh = optionsMenu().findItem(R.id.refresh);
            assertTrue(optionsMenu().performIdentifierAction(R.id.refresh, 0));
            await("the refreshed playlist", () -> !refresh.isActionViewExpanded());
        }
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        click(R.id.indicator_shuffle);
        assertToast("audio_shuffle_is_off");
        click(R.id.indicator_repeat);
        assertToast("repeating_all_songs");
    }

    /** Whether some of the row is within the list's window. */
    private boolean inView(int position) {
        View row = list().getChildAt(position);
        return row.getBottom() > list().getScrollY() && row.getTop() < list().getScrollY() + list().getHeight();
    }

    /** "Go to current track" brings the playing row into view, and says so when nothing plays. */
    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() {
        openAndPlay();
        click(R.id.stop);
        run();
        select(R.id.goto_current_track);
        assertToast("no_current_track");

        int last = rowCount() - 1;
        list().getChildAt(last).performClick();
        await("the last track", () -> plays(item(last)));
        // a list one row high, at its top
        list().getLayoutParams().height = list().getChildAt(0).getHeight();
        ((LinearLayout.LayoutParams) list().getLayoutParams()).weight = 0;
        list().requestLayout();
        run();
        list().scrollTo(0, 0);
        assertFalse(inView(last));
        ShadowToast.reset();
        select(R.id.goto_current_track);
        run();
        assertTrue(inView(last));
        assertNull(ShadowToast.getLatestToast());
    }

    /** Track info of a live stream (its /7.html figures) and of a file (its tags); share. */
    @Test
    public void contextMenuShowsTrackInfoAndShares() throws IOException {
        openList();
        int asset = row(AudioItem.TrackType.ASSET_FILE);
        // Robolectric reads no tags: the asset's are registered for its place in the app's file
        AssetFileDescriptor afd = app.getAssets().openFd(name + "/" + item(asset).uri);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        int live = row(AudioItem.TrackType.LIVE_STREAM);
        pick(live, 6);
        Dialog info = trackInfo();
        String eol = System.getProperty("line.separator");
        assertEquals(item(live).title + eol + eol + "Sample Artist - Sample Song, Part 2", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
        assertNull(text(info, R.id.artist_text));
        info.cancel();
        run();

        pick(asset, 6);
        info = trackInfo();
        assertEquals(item(asset).title, text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("Sounds", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        info.cancel();
        run();

        int remote = row(AudioItem.TrackType.REMOTE_FILE);
        pick(remote, 4);
        assertEquals(listeningTo(item(remote)), sharedText().getStringExtra(Intent.EXTRA_TEXT));
        pick(asset, 4);
        assertEquals(listeningTo(item(asset)), sharedText().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Serves the stand-in's files in its place, but with a status page that is not one when asked,
     * and holding the file of the path halfway until the latch opens.
     */
    private void ownHost(boolean badStatusPage, String heldPath, CountDownLatch release) throws IOException {
        host.stop();
        host = null;
        ownHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ownHost.setExecutor(ownHostThreads);
        ownHost.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = Files.readAllBytes(new File("stubs/radio-host" + path).toPath());
            if ("/7.html".equals(path)) {
                statusPagesAsked.incrementAndGet();
                body = badStatusPage ? "<html><body>Icecast Status</body></html>".getBytes("UTF-8") : body;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            int half = path.equals(heldPath) ? body.length / 2 : body.length;
            exchange.getResponseBody().write(body, 0, half);
            exchange.getResponseBody().flush();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseBody().write(body, half, body.length - half);
            exchange.close();
        });
        ownHost.start();
        routeTo(ownHost.getAddress().getPort());
    }

    /** A stream whose host gives no status page shows its title only, and is not asked again. */
    @Test
    public void knownBadStreamShowsItsTitleWithoutAskingAgain() throws IOException {
        ownHost(true, null, new CountDownLatch(0));
        openList();
        int live = row(AudioItem.TrackType.LIVE_STREAM);

        for (int i = 0; i < 2; i++) {
            pick(live, 6);
            Dialog info = trackInfo();
            assertEquals(item(live).title, text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            info.cancel();
            run();
        }
        assertEquals(1, statusPagesAsked.get());
    }

    /** Error path: an asset the app lacks shows the track's own title and description. */
    @Test
    public void missingAssetShowsItsTitleAndDescription() {
        openList();
        int asset = row(AudioItem.TrackType.ASSET_FILE);
        item(asset).uri = "missing.wav";
        pick(asset, 6);
        Dialog info = trackInfo();
        assertEquals(item(asset).title, text(info, R.id.title_text));
        assertEquals(item(asset).description, text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
    }

    private String cacheState(int position) {
        TextView state = list().getChildAt(position).findViewById(R.id.row_cache_state);
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : null;
    }

    private boolean plays(AudioItem track) {
        return audio.getCurrentItem() == track && audio.getPlaybackState() == AudioService.PlaybackState.Playing;
    }

    /** The adapter's entries reach the player and the audio cache. */
    @Test
    public void contextMenuReachesThePlayerAndTheCache() {
        openAndPlay();
        int remote = row(AudioItem.TrackType.REMOTE_FILE);
        AudioItem track = item(remote);
        AudioCacheService cache = service(AudioCacheService.class);

        pick(remote, 14);
        await("the stream", () -> plays(track));
        assertTrue(audio.isStreaming());
        pick(remote, 16);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        pick(remote, 17);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());

        pick(remote, 12);
        await("the download", () -> app.getString(R.string.cache_state_downloaded).equals(cacheState(remote)));
        File file = new File(cache.getFilePath(track.uri));
        assertTrue(file.isFile());
        pick(remote, 15);
        await("the cached file", () -> plays(track));
        assertFalse(audio.isStreaming());
        cache.setProgress(track.uri, 5000);
        pick(remote, 18);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, cache.getItem(track.uri).progress);

        pick(remote, 19);
        await("the deleted file", () -> !file.exists() && cacheState(remote) == null);
        pick(remote, 11);
        await("the downloaded file playing", () -> plays(track) && file.isFile());
        assertFalse(audio.isStreaming());
    }

    /** Cancelling a download on its way. */
    @Test
    public void cancelStopsADownloadOnItsWay() throws IOException {
        String[] files = array("_track_files");
        String remoteFile = files[Arrays.asList(array("_track_types")).indexOf("REMOTE_FILE")];
        CountDownLatch release = new CountDownLatch(1);
        ownHost(false, URI.create(remoteFile).getPath(), release);
        openList();
        int remote = row(AudioItem.TrackType.REMOTE_FILE);
        AudioCacheService cache = service(AudioCacheService.class);

        pick(remote, 12);
        await("the download under way", () -> app.getString(R.string.cache_state_downloading).equals(cacheState(remote)));
        pick(remote, 13);
        release.countDown();
        await("the cancelled download", () -> cache.getStatus(remoteFile) == CacheItem.CacheState.CANCELLED
                && cacheState(remote) == null);
        assertFalse(new File(cache.getFilePath(remoteFile)).exists());
    }

    /**
     * Coming back to the screen, the cache task its cache connection starts brings the
     * entries in line with the files and the player: a download whose file has gone is no longer
     * marked downloaded, and a track marked playing that does not play is marked stopped.
     */
    @Test
    public void comingBackCorrectsTheCacheEntries() {
        openAndPlay();
        AudioCacheService cache = service(AudioCacheService.class);
        String gone = item(1).uri;
        cache.setDownloaded(gone, true);
        cache.setFilePath(gone, new File(app.getCacheDir(), "gone.wav").getPath());
        String stale = item(2).uri;
        cache.setStatus(stale, CacheItem.CacheState.PLAYING);

        controller.pause().stop();
        run();
        assertTrue(cache.getItem(gone).downloaded);
        controller.restart().resume();
        await("the corrected entries", () -> !cache.getItem(gone).downloaded
                && cache.getStatus(stale) == CacheItem.CacheState.STOPPED);
    }

    /** The context menu's entry groups for the row. */
    private List<Integer> entryGroups(int position) {
        AlertDialog menu = contextMenu(position);
        ListAdapter adapter = menu.getListView().getAdapter();
        List<Integer> groups = new java.util.ArrayList<Integer>();
        for (int i = 0; i < adapter.getCount(); i++) {
            groups.add(((MenuItem) adapter.getItem(i)).getGroupId());
        }
        menu.cancel();
        run();
        return groups;
    }

    /**
     * After the screen and its services start anew, the loaded cache gives the rows and the
     * player the downloaded file; an entry whose file has gone is no longer downloaded.
     */
    @Test
    public void downloadsAreKnownAgainAfterARestart() {
        openList();
        int remote = row(AudioItem.TrackType.REMOTE_FILE);
        pick(remote, 12);
        await("the download", () -> app.getString(R.string.cache_state_downloaded).equals(cacheState(remote)));
        String gone = item(remote == 1 ? 2 : 1).uri;
        service(AudioCacheService.class).setDownloaded(gone, true);
        service(AudioCacheService.class).setFilePath(gone, new File(app.getCacheDir(), "gone.wav").getPath());

        controller.pause().stop().destroy();
        stopServices();
        run();
        host.stop();
        host = null;
        cacheLoaded = false;
        startServices();
        openList();
        AudioCacheService cache = service(AudioCacheService.class);
        await("the loaded entries", () -> app.getString(R.string.cache_state_downloaded).equals(cacheState(remote))
                && !cache.getItem(gone).downloaded);
        List<Integer> groups = entryGroups(remote);
        assertTrue(groups.contains(15) && groups.contains(19));
        assertFalse(groups.contains(12));
        AudioItem track = item(remote);
        list().getChildAt(remote).performClick();
        await("the downloaded file playing", () -> plays(track));
        assertFalse(audio.isStreaming());
    }

    /** Turning the device keeps the list, what plays and the open track info. */
    @Test
    public void turningKeepsThePlaylistWhatPlaysAndTheTrackInfo() {
        openAndPlay();
        list().getChildAt(1).performClick();
        await("the second track", () -> audio.getCurrentItem() == item(1) && audio.isPlaying());
        AudioItem playing = audio.getCurrentItem();
        int live = row(AudioItem.TrackType.LIVE_STREAM);
        pick(live, 6);
        String infoTitle = text(trackInfo(), R.id.title_text);

        controller.recreate();
        screen = controller.get();
        await("the playlist again", () -> rowCount() == expectedRows());
        assertSame(playing, audio.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(playing.title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        Dialog info = trackInfo();
        assertSame(screen, info.getOwnerActivity());
        assertEquals(infoTitle, text(info, R.id.title_text));
    }

    /** Opening the screen again from the start screen leaves the track that plays playing. */
    @Test
    public void openingAgainLeavesWhatPlaysPlaying() {
        openAndPlay();
        list().getChildAt(1).performClick();
        await("the second track", () -> audio.getCurrentItem() == item(1) && audio.isPlaying());
        AudioItem playing = audio.getCurrentItem();
        controller.pause().stop().destroy();

        open();
        await("the playlist again", () -> rowCount() == expectedRows());
        awaitCacheTasks();
        run();
        assertSame(playing, audio.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
    }

    /** Turning keeps a downloaded row's state: stopped, while it plays, with shuffle on. */
    @Test
    public void turningKeepsADownloadedRowDownloaded() {
        openList();
        click(R.id.stop);
        int remote = row(AudioItem.TrackType.REMOTE_FILE);
        pick(remote, 12);
        String downloaded = app.getString(R.string.cache_state_downloaded);
        await("the download", () -> downloaded.equals(cacheState(remote)));
        for (int turn = 0; turn < 3; turn++) {
            if (turn == 1) {
                list().getChildAt(remote).performClick();
                await("the downloaded file playing", () -> plays(item(remote)));
            } else if (turn == 2) {
                click(R.id.indicator_shuffle);
            }
            controller.recreate();
            screen = controller.get();
            await("the playlist again", () -> rowCount() == expectedRows());
            awaitCacheTasks();
            run();
            assertEquals("turn " + turn, downloaded, cacheState(remote));
            assertTrue(entryGroups(remote).containsAll(Arrays.asList(15, 19)));
        }
    }

    /** Turning while the track info is on its way asks for it again. */
    @Test
    public void turningWhileTheTrackInfoComesAsksAgain() throws IOException {
        CountDownLatch release = new CountDownLatch(1);
        ownHost(false, "/7.html", release);
        openList();
        int live = row(AudioItem.TrackType.LIVE_STREAM);
        pick(live, 6);
        await("the status page asked for", () -> statusPagesAsked.get() == 1);

        controller.recreate();
        screen = controller.get();
        release.countDown();
        Dialog info = trackInfo();
        assertSame(screen, info.getOwnerActivity());
        String eol = System.getProperty("line.separator");
        assertEquals(item(live).title + eol + eol + "Sample Artist - Sample Song, Part 2", text(info, R.id.title_text));
        assertEquals(2, statusPagesAsked.get());
    }

    /** Turning while an asset's track info is on its way, before a feed's list is back. */
    @Test
    public void turningWhileAnAssetsTrackInfoComesShowsIt() throws InterruptedException {
        openList();
        int asset = row(AudioItem.TrackType.ASSET_FILE);
        AudioItem item = item(asset);
        // the info task waits behind this one
        CountDownLatch release = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        try {
            pick(asset, 6);
            controller.recreate();
            screen = controller.get();
        } finally {
            release.countDown();
        }
        Dialog info = trackInfo();
        assertSame(screen, info.getOwnerActivity());
        assertEquals(item.title, text(info, R.id.title_text));
    }
}
