package com.mivorio.dev508729.app464580;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The radio player. The screens bind it (the binder is a ServiceBinder), hand it their playlist
 * (the same object, which it keeps up to date) and send it the actions of get*Action() with
 * startService; PLAY takes the list position in extra.TRACK_INDEX. An item plays from the
 * playlist's asset folder, from a file the audio cache downloaded, or else from its URL, on one
 * MediaPlayer. Every change goes out as a broadcast: STATE_CHANGED (extra.STATE, extra.PLAYER_TYPE,
 * extra.CURRENT_ITEM), POSITION_CHANGED (extra.SEEK_POSITION, ms), NOW_PLAYING_TEXT_CHANGED
 * (extra.NOW_PLAYING_TEXT), TRACK_CHANGED and ERROR (extra.ERROR_MESSAGE).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /** Whether the player holds the audio focus; Ducked plays on at a lower volume. */
    public enum FocusState {
        NoFocus,
        Ducked,
        Focused
    }

    private static final String ACTION = "com.mivorio.dev508729.app464580.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev508729.app464580.broadcast.";
    private static final String EXTRA = "com.mivorio.dev508729.app464580.extra.";
    private static final String CACHE_BROADCAST = "com.mivorio.dev508729.app464580.AudioCache.broadcast.";
    private static final String NOTIFICATION_CHANNEL = "com.mivorio.dev508729.app464580.audio.PLAYBACK";
    private static final int NOTIFICATION_ID = 1000;
    private static final float DUCK_VOLUME = 0.2f;

    /** The screens' player type; they set it before each command. */
    public int playerType = 3;

    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerController playerController;
    FocusState focusState = FocusState.NoFocus;
    FocusTracker focusTracker;

    private Playlist playlist;
    private AudioItem currentItem;
    /** What the player was given: an asset path, a local file path or a URL. */
    private String currentSource;
    private boolean autoPlay;
    private boolean resumeOnFocusGain;
    /** Files the audio cache reported as downloaded, by the URL they came from. */
    private final Map<String, String> downloadedFiles = new HashMap<String, String>();
    private BroadcastReceiver cacheReceiver;

    /**
     * Takes the audio cache's DOWNLOADED and ALREADY_IN_CACHE relays (and DELETED), so the player
     * knows the downloaded files, and plays the file when the relay asks for AUTOPLAY.
     */
    private class AudioCacheReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri == null || fromUri.length() == 0) {
                return;
            }
            if ((CACHE_BROADCAST + "DELETED").equals(intent.getAction())) {
                downloadedFiles.remove(fromUri);
                return;
            }
            String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
            if (toPath != null && toPath.length() > 0) {
                downloadedFiles.put(fromUri, toPath);
            }
            if (intent.getBooleanExtra(EXTRA + "AUTOPLAY", false) || autoPlay) {
                playUrl(intent);
            }
        }
    }

    /**
     * Asks for and gives up the audio focus, and follows its changes: a loss pauses (a passing one
     * resumes when the focus comes back), a "may duck" loss lowers the volume.
     */
    final class FocusTracker implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusTracker(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = FocusState.Focused;
                    if (playerController != null) {
                        playerController.setVolume(1f);
                    }
                    if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
                        resume();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusState = FocusState.Ducked;
                    if (playerController != null) {
                        playerController.setVolume(DUCK_VOLUME);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    focusState = FocusState.NoFocus;
                    pause(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    focusState = FocusState.NoFocus;
                    pause(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusTracker = new FocusTracker((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        IntentFilter filter = new IntentFilter(CACHE_BROADCAST + "DOWNLOADED");
        filter.addAction(CACHE_BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(CACHE_BROADCAST + "DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        cacheReceiver = new AudioCacheReceiver();
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        releasePlayer();
        if (focusState != FocusState.NoFocus) {
            focusTracker.abandonFocus();
            focusState = FocusState.NoFocus;
        }
        removeNotification();
        super.onDestroy();
    }

    /**
     * Binding never acts on the intent: the screens bind with START or with a PLAY intent they also
     * start the service with.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only creates the service; a null intent and unknown actions do nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    /** Next item. */
    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    /** Previous item. */
    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /** 0 for this player; the notification id is offset by it. */
    int getServiceType() {
        return 0;
    }

    /** The player type sent with each STATE_CHANGED. */
    int getMode() {
        return playerType;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the very object, without interrupting what plays; the player moves its current index
     * and sets its playbackState.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The item playing or last played; null before the first one. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** Playing, or preparing to play. */
    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when the item plays from the network rather than from an asset or a local file. */
    public boolean isStreaming() {
        return currentSource != null && (currentSource.startsWith("http://") || currentSource.startsWith("https://"));
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    /** The position in milliseconds, or -1 when nothing is prepared. */
    public int getPosition() {
        if (playerController == null || playbackState == PlaybackState.Stopped) {
            return -1;
        }
        return playerController.getPosition();
    }

    /** The length of what plays in milliseconds; 0 for a live stream, or before it is prepared. */
    public int getDuration() {
        return playerController != null && playbackState != PlaybackState.Stopped ? playerController.getDuration() : 0;
    }

    /** The current item's title, or null without one. */
    String getTrackTitle() {
        return currentItem != null ? currentItem.title : null;
    }

    /** The current item's title, else its address; "" without an item. */
    public String getNowPlayingText() {
        String title = getTrackTitle();
        if (title != null && title.length() > 0) {
            return title;
        }
        return currentItem != null && currentItem.uri != null ? currentItem.uri : "";
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * When on, every download the audio cache reports as done starts playing, not only the ones
     * asked for with AUTOPLAY. The screens turn it off before they play a chosen item.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Plays the playlist item at extra.TRACK_INDEX (default: the list's current index, else the
     * first). The item already playing goes on, a paused one resumes.
     */
    void startPlayback(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        if (playbackState != PlaybackState.Stopped && AudioItem.areSameTrack(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playItem(index);
    }

    /**
     * Plays a downloaded file: extra.TO_PATH (else extra.FROM_URI), as the playlist item whose
     * address is extra.FROM_URI when the list has one.
     */
    void playUrl(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        if (path == null || path.length() == 0) {
            path = null;
            if (fromUri == null || fromUri.length() == 0) {
                return;
            }
        }
        int index = playlist != null && fromUri != null ? playlist.indexOfUri(fromUri) : -1;
        AudioItem item;
        if (index != -1) {
            playlist.setCurrentIndex(index);
            item = playlist.getItem(index);
        } else {
            String uri = fromUri != null && fromUri.length() > 0 ? fromUri : path;
            item = new AudioItem(uri, new File(uri).getName(), "", AudioItem.TrackType.REMOTE_FILE);
        }
        play(item, path);
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    /**
     * Pauses what plays or prepares (a preparing item is prepared again on resume). byUser false is
     * a pause for a passing focus loss, which resumes when the focus comes back.
     */
    void pause(boolean byUser) {
        if (playbackState == PlaybackState.Playing && playerController != null
                && playerController.supports(PlayerController.Action.PAUSE)) {
            playerController.pause();
        } else if (playbackState == PlaybackState.Preparing) {
            releasePlayer();
        } else {
            return;
        }
        resumeOnFocusGain = !byUser;
        int position = getPosition();
        setPlaybackState(PlaybackState.Paused);
        broadcastPosition(Math.max(position, 0));
        stopForeground(false);
        onPlaybackEvent("pause", position);
        onPauseCleanup();
    }

    void stop() {
        int position = getPosition();
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        // The screens blank the last title that comes with a stop.
        broadcastNowPlayingText();
        removeNotification();
        onPlaybackEvent("stop", position);
        onStopCleanup();
        stopSelf();
    }

    /** Stops and goes back to the start of the item. */
    public void resetPlayback() {
        stop();
        broadcastPosition(0);
    }

    /** Plays the next item of the playlist. */
    void skip() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        playItem(playlist.getCurrentIndex());
        onSkipCleanup();
    }

    /** Plays the previous item of the playlist. */
    void rewind() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        playlist.moveToPrevious();
        playItem(playlist.getCurrentIndex());
        onRewindCleanup();
    }

    /**
     * Sets the state, on the playlist too, broadcasts it with the player type and the current item,
     * and brings the audio focus in line.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent broadcast = newBroadcast("STATE_CHANGED");
        broadcast.putExtra(EXTRA + "STATE", state.name());
        broadcast.putExtra(EXTRA + "PLAYER_TYPE", getMode());
        broadcast.putExtra(EXTRA + "CURRENT_ITEM", (Parcelable) currentItem);
        sendBroadcast(broadcast);
        syncFocus();
    }

    /** Holds the focus while preparing, playing or paused, and gives it up when stopped. */
    void syncFocus() {
        if (focusTracker == null) {
            return;
        }
        if (playbackState == PlaybackState.Stopped) {
            if (focusState != FocusState.NoFocus) {
                focusTracker.abandonFocus();
                focusState = FocusState.NoFocus;
            }
        } else if (playbackState != PlaybackState.Paused && focusState != FocusState.Focused
                && focusTracker.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startPlayer();
    }

    /** Starts the prepared player. */
    void startPlayer() {
        if (playerController != null) {
            playerController.start();
            if (focusState == FocusState.Ducked) {
                playerController.setVolume(DUCK_VOLUME);
            }
            onPlaybackEvent("play", getPosition());
        }
    }

    /** Shows what plays in the notification of this foreground service. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        String title = playlist != null && playlist.title != null && playlist.title.length() > 0
                ? playlist.title : getString(R.string.app_name);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true);
        if (playlist != null && playlist.activityClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        startForeground(NOTIFICATION_ID + getServiceType(), builder.build());
    }

    /** Hook for analytics: "play", "pause", "stop" or "complete", at a position in ms. */
    protected void onPlaybackEvent(String eventName, long position) {
    }

    /** Hooks called after a stop, pause, rewind or skip, and once a source is set. */
    protected void onStopCleanup() {
    }

    protected void onPauseCleanup() {
    }

    protected void onRewindCleanup() {
    }

    protected void onSkipCleanup() {
    }

    protected void onSourceSet(String source) {
    }

    private void playItem(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        play(item, item.isDownloadable() ? getDownloadedFile(item.uri) : null);
    }

    /** The file the audio cache downloaded for the address, if it is still there. */
    private String getDownloadedFile(String uri) {
        String path = downloadedFiles.get(uri);
        return path != null && new File(path).exists() ? path : null;
    }

    /**
     * Opens the item on a new player (an asset from the playlist's folder, else localPath, else its
     * address) and prepares it; Playing follows in onPrepared.
     */
    private void play(AudioItem item, String localPath) {
        releasePlayer();
        currentItem = item;
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                return true;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                broadcastPosition(Math.max(getPosition(), 0));
            }
        });
        playerController = new PlayerController(player, item.trackType.isLiveStream());
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.assetFolder : null;
                currentSource = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(currentSource);
                try {
                    if (Build.VERSION.SDK_INT >= 24) {
                        player.setDataSource(descriptor);
                    } else {
                        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    }
                } finally {
                    descriptor.close();
                }
            } else {
                currentSource = localPath != null ? localPath : item.uri;
                player.setDataSource(currentSource);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
            return;
        }
        onSourceSet(currentSource);
        setPlaybackState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        player.prepareAsync();
    }

    /** Resumes a paused item; one paused while preparing is prepared again. */
    private void resume() {
        resumeOnFocusGain = false;
        if (playerController != null && playerController.supports(PlayerController.Action.START)) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getNowPlayingText());
            startPlayer();
        } else if (currentItem != null) {
            play(currentItem, isStreaming() ? null : currentSource);
        }
    }

    /** Moves on by the playlist's repeat and shuffle modes; stops after the last item. */
    private void onTrackEnded() {
        onPlaybackEvent("complete", getPosition());
        if (playlist == null) {
            stop();
            return;
        }
        playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            playItem(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** A source that can't be opened or played: Stopped, then the ERROR the screens show. */
    private void fail() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        removeNotification();
        Intent broadcast = newBroadcast("ERROR");
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_cannot_play, getNowPlayingText()));
        sendBroadcast(broadcast);
    }

    private void releasePlayer() {
        if (playerController != null) {
            playerController.release();
            playerController = null;
        }
    }

    private void removeNotification() {
        stopForeground(true);
    }

    private void broadcastPosition(int position) {
        Intent broadcast = newBroadcast("POSITION_CHANGED");
        broadcast.putExtra(EXTRA + "SEEK_POSITION", position);
        sendBroadcast(broadcast);
    }

    private void broadcastNowPlayingText() {
        Intent broadcast = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        broadcast.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(broadcast);
    }

    private Intent newBroadcast(String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }
}
