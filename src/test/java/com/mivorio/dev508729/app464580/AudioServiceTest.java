/*
 * Tests AudioService and SoundboardService under Robolectric by sending command intents straight
 * to onStartCommand, then checking the shadowed MediaPlayer and the broadcasts the service sent.
 * setUp gives every data source a fixed duration and records each MediaPlayer as it is created, so
 * player() returns the newest one. bind creates the service, connects it through the application
 * and hands it the shared three-track playlist. After each command the main looper is idled, so
 * posted callbacks and broadcasts have run before any assertion reads them.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix ending in a dot; every action, extra and broadcast name in these tests is built by
     * appending to it.
     */
    private static final String PKG = "com.mivorio.dev508729.app464580.";
    /**
     * Track at index 1 of the playlist; STREAM below is index 2.
     */
    private static final String EPISODE = "http://radio.invalid/episode1.wav";
    private static final String STREAM = "http://radio.invalid/stream";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * Filled in creation order by the create listener, so the last entry is the player the service
     * made most recently.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source reports a 60000 ms duration and a zero preparation delay, so prepare
        // completes during the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The four arrays are parallel, so entry i of each describes track i: index 0 is the asset
        // chime.wav, 1 is the remote EPISODE and 2 is the live STREAM.
        playlist = new Playlist.PlaylistExpander("Radio135737/radio_playlist", "Test radio").addTracks(
                new String[]{"chime.wav", EPISODE, STREAM},
                new String[]{"Chime", "Episode one", "Live"},
                new String[]{"", "", ""},
                new String[]{"ASSET_FILE", "REMOTE_FILE", "LIVE_STREAM"}).build();
        // The notification's content intent is expected to target this class, as the focus test
        // checks.
        playlist.activityClassName = PKG + "Radio135737";
        service = bind(AudioService.class);
    }

    /** Binds as a screen does: START intent, BIND_AUTO_CREATE, the binder's serviceReference. */
    private <T extends AudioService> T bind(Class<T> type) {
        // create() runs onCreate; this same instance supplies the binder below, so bindService
        // connects to it and not to a second copy.
        T created = Robolectric.buildService(type).create().get();
        // The same PLAYER_TYPE extra of 3 is sent for both service classes, yet the soundboard
        // test expects 2 in its state broadcasts.
        Intent start = new Intent(PKG + "audio.action.START", null, app, type).putExtra(PKG + "extra.PLAYER_TYPE", 3);
        // Registers the binder that Robolectric's bindService will deliver for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), created.onBind(start));
        // One-slot array so the anonymous connection can store a result into a final local.
        final AudioService[] bound = new AudioService[1];
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is posted to the main looper, so it has not run until this idle, and
        // bound[0] would still be null without it.
        idle();
        assertSame(created, bound[0]);
        bound[0].setPlaylist(playlist);
        return created;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, Integer trackIndex) {
        // Built from service.getClass(), so the same helper targets SoundboardService after the
        // soundboard test rebinds.
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex != null) {
            intent.putExtra(PKG + "extra.TRACK_INDEX", trackIndex);
        }
        // Calls onStartCommand directly instead of going through startService; a null trackIndex
        // leaves the TRACK_INDEX extra out.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Matches the full action PKG + "broadcast." + name, for example PKG +
            // "broadcast.ERROR".
            if ((PKG + "broadcast." + name).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> states() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts("STATE_CHANGED")) {
            // Each STATE_CHANGED carries a state name such as "Preparing", "Playing" or "Stopped"
            // in extra.STATE.
            names.add(intent.getStringExtra(PKG + "extra.STATE"));
        }
        return names;
    }

    private Intent last(String name) {
        List<Intent> found = broadcasts(name);
        return found.get(found.size() - 1);
    }

    /**
     * Announces EPISODE as already cached at a temporary file with AUTOPLAY false; afterwards,
     * playing index 1 opens that file instead of the URL.
     */
    private File downloadedFile() throws IOException {
        File file = folder.newFile("episode1.wav");
        Intent relay = new Intent(PKG + "AudioCache.broadcast.ALREADY_IN_CACHE").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PKG + "extra.FROM_URI", EPISODE)
                .putExtra(PKG + "extra.TO_PATH", file.getPath())
                .putExtra(PKG + "extra.AUTOPLAY", false);
        app.sendBroadcast(relay);
        idle();
        return file;
    }

    @Test
    public void playOpensTheAssetThenTheUrlThenTheDownloadedFile() throws IOException {
        send(service.getPlayAction(), 0);
        // The asset track is opened from the folder named before the slash in the playlist name,
        // here Radio135737/chime.wav.
        assertEquals(DataSource.toDataSource(app.getAssets().openFd("Radio135737/chime.wav")), shadowOf(player()).getDataSource());
        // Exactly two state broadcasts so far: preparing, then playing once prepare completes.
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        Intent playing = last("STATE_CHANGED");
        assertEquals(3, playing.getIntExtra(PKG + "extra.PLAYER_TYPE", 0));
        assertTrue(playlist.getItem(0).isSameTrack((AudioItem) playing.getParcelableExtra(PKG + "extra.CURRENT_ITEM")));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertFalse(service.isStreaming());

        send(service.getPlayAction(), 1);
        assertEquals(DataSource.toDataSource(EPISODE), shadowOf(player()).getDataSource());
        assertTrue(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Episode one", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
        // One TRACK_CHANGED per track started: index 0, then index 1.
        assertEquals(2, broadcasts("TRACK_CHANGED").size());

        File file = downloadedFile();
        // Stopping first makes the next play open a fresh source, which is then the cached path
        // instead of the URL.
        send(service.getStopAction(), null);
        send(service.getPlayAction(), 1);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player()).getDataSource());
        assertFalse(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void pausePlayStopSkipAndRewindDriveThePlayer() {
        send(service.getPlayAction(), 1);
        MediaPlayer first = player();
        // The position at pause time, 4000, is published in POSITION_CHANGED.
        shadowOf(first).setCurrentPosition(4000);
        send(service.getPauseAction(), null);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(first).getState());
        assertEquals(4000, last("POSITION_CHANGED").getIntExtra(PKG + "extra.SEEK_POSITION", -1));
        assertTrue(service.isPaused());

        // Play on the paused index resumes the same MediaPlayer rather than creating a new one.
        send(service.getPlayAction(), 1);
        assertSame(first, player());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());

        // Skipping from index 1 to 2 releases the old player, leaving it in END.
        send(service.getSkipAction(), null);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Live", service.getNowPlayingText());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Each rewind steps back one index, so two from index 2 reach 0, and playback continues.
        send(service.getRewindAction(), null);
        send(service.getRewindAction(), null);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        send(service.getStopAction(), null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getPosition());
        // After stop the last now-playing text is still the title of index 0, the track rewound
        // to.
        assertEquals("Stopped", states().get(states().size() - 1));
        assertEquals("Chime", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void resetPlaybackStopsAtTheStart() {
        send(service.getPlayAction(), 1);
        shadowOf(player()).setCurrentPosition(9000);
        // Called directly, not by intent; the idle lets its broadcasts arrive, and the position is
        // reported as 0 even though the player was at 9000.
        service.resetPlayback();
        idle();
        assertTrue(service.isStopped());
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(PKG + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatAndShuffleModes() {
        send(service.getPlayAction(), 1);
        // With the default modes, completing index 1 advances to index 2 and keeps playing.
        shadowOf(player()).invokeCompletionListener();
        idle();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        MediaPlayer live = player();
        shadowOf(live).invokeCompletionListener();
        idle();
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK keeps index 2 but replays it on a newly created MediaPlayer.
        assertNotSame(live, player());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(player()).invokeCompletionListener();
        idle();
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertEquals(0, playlist.getCurrentIndex());

        // Shuffle is set on the playlist field itself, and the service reports it back; the only
        // check is that the next index is not the current 0.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        shadowOf(player()).invokeCompletionListener();
        idle();
        assertTrue(playlist.getCurrentIndex() != 0);

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        shadowOf(player()).invokeCompletionListener();
        idle();
        assertTrue(service.isStopped());
        // With repeat off and sequential order, completing the last track stops playback and
        // clears the current index to -1.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aSourceThatCannotBeOpenedGivesErrorAndStopped() {
        // Makes setting this source throw, so preparing index 1 fails; the error text is "Unable
        // to play " followed by the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE), new IOException("unreachable"));
        send(service.getPlayAction(), 1);
        assertEquals("Stopped", states().get(states().size() - 1));
        assertEquals("Unable to play Episode one", last("ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE"));
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aPlayerErrorWhilePlayingGivesErrorAndStopped() {
        send(service.getPlayAction(), 2);
        // A server-died error during the live stream stops playback, reports an error and releases
        // the player.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idle();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Live", last("ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
    }

    @Test
    public void focusIsHeldWhilePlayingAndTheNotificationShowsWhatPlays() {
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        send(service.getPlayAction(), 1);
        // Focus is requested for the music stream; the recorded listener is used to feed focus
        // changes in by hand.
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Test radio", shadowOf(shown).getContentTitle().toString());
        assertEquals("Episode one", shadowOf(shown).getContentText().toString());
        assertEquals(PKG + "Radio135737",
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // A transient focus loss pauses, and regaining focus resumes playback.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        send(service.getStopAction(), null);
        // Stop abandons focus with the very listener it requested with and removes the
        // notification.
        assertSame(request.listener, audio.getLastAbandonedAudioFocusListener());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void soundboardActionsDriveThePlayerAndPlayAgainStartsOver() {
        // Rebinds with SoundboardService and replaces the field, so send now reaches the
        // soundboard service; its actions use the "soundboard.action." prefix.
        service = bind(SoundboardService.class);
        String soundboard = PKG + "soundboard.action.";
        send(soundboard + "PLAY", 1);
        assertTrue(service.isPlaying());
        assertEquals(2, last("STATE_CHANGED").getIntExtra(PKG + "extra.PLAYER_TYPE", 0));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This service's notification text adds " (playing)" after the title.
        assertEquals("Episode one (playing)",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());

        shadowOf(player()).setCurrentPosition(7000);
        // PLAY again on the index already playing restarts it: position 7000 drops to 0 and 0 is
        // broadcast.
        send(soundboard + "PLAY", 1);
        assertEquals(0, player().getCurrentPosition());
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(PKG + "extra.SEEK_POSITION", -1));

        send(soundboard + "SKIP", null);
        assertEquals(2, playlist.getCurrentIndex());
        shadowOf(player()).setCurrentPosition(7000);
        send(soundboard + "PLAY", 2);
        // Here PLAY on the index reached by SKIP leaves the position at 7000, unlike the repeat at
        // index 1 above.
        assertEquals(7000, player().getCurrentPosition());

        send(soundboard + "PAUSE", null);
        assertTrue(service.isPaused());
        send(soundboard + "STOP", null);
        assertTrue(service.isStopped());
        // An audio.action PLAY is ignored by the soundboard service, which stays stopped.
        send(PKG + "audio.action.PLAY", 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadRelayedWithAutoplayPlaysTheFile() throws IOException {
        // A DOWNLOADED relay with AUTOPLAY true selects the matching track, index 1, and plays the
        // downloaded file.
        File file = folder.newFile("download.wav");
        app.sendBroadcast(new Intent(PKG + "AudioCache.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PKG + "extra.FROM_URI", EPISODE)
                .putExtra(PKG + "extra.TO_PATH", file.getPath())
                .putExtra(PKG + "extra.AUTOPLAY", true));
        idle();
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player()).getDataSource());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        send(service.getStopAction(), null);
        // A cache relay with AUTOPLAY false after stop leaves playback stopped.
        downloadedFile();
        assertTrue(service.isStopped());
    }

    @Test
    public void anUnknownOrMissingCommandDoesNothing() {
        // Neither a null intent nor the START action produces a state broadcast or a current item,
        // and the playlist stays set.
        service.onStartCommand(null, 0, 1);
        send(PKG + "audio.action.START", null);
        assertNull(service.getCurrentItem());
        assertTrue(broadcasts("STATE_CHANGED").isEmpty());
        assertNotNull(service.getPlaylist());
    }
}
