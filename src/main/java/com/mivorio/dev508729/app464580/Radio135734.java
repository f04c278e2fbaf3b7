/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks each track's download and play state. The
 * playlist is either built from resource arrays in onCreate or loaded and expanded by
 * Radio135734_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver; each arrival goes
 * to the service through syncServicePlaylist and to the adapter through refreshList. Receivers and
 * updateNowPlaying mirror the service into the controls only while it holds this playlist. Row
 * menus lead to sharing, a track info dialog, cache actions and permission steps for system
 * sounds. onStart binds and registers everything that onStop releases.
 */
package com.mivorio.dev508729.app464580;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the play, pause and stop buttons wired in onCreate, and
 * refreshList passes it to the PlaylistAdapter constructor; as the adapter's ItemClickListener and
 * ContextMenuListener, onItemClick and onCreateItemContextMenu are the adapter's callbacks into
 * this screen.
 */
public class Radio135734 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Registered in onStart for the cache service's LOADED broadcast. Each broadcast starts a
     * fresh CacheSyncTask, so the rows are brought in line with the cache once its file has been
     * read, and the task is kept in cacheTask so onStop can cancel it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache file has loaded: its entries are checked against the playlist.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio135734.this;
            cacheTask.execute();
        }
    }

    /**
     * Reconciles each playlist track's cache entry with the player and the cache settings on an
     * AsyncTask worker thread: it clears the downloaded flag when the file is not on disk, starts
     * queued downloads when auto download is on, and resets or sets the playing, streaming and
     * paused states. The Boolean result tells onPostExecute whether any entry changed and the rows
     * need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        /**
         * Set by every creator before execute(); doInBackground and onPostExecute dereference it
         * without a null check, so it must be assigned first.
         */
        Radio135734 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The services are copied into locals once, so onStop setting mCacheService to null
            // during the run does not change the reference the loop uses; the cancel from onStop
            // is noticed through isCancelled() instead.
            final AudioService audioService = this.activity.mAudioService;
            boolean modified = false;
            final AudioCacheService cacheService = this.activity.mCacheService;
            if (this.activity.mPlaylist != null && cacheService != null) {
                // When keepDownloads() is false, hasFile below is false for every item, so each
                // entry marked downloaded is reset to not downloaded. When it is true, the file on
                // disk decides: no file clears the flag, an existing file re-announces it to the
                // cache service.
                boolean verifyFiles = CacheSettings.keepDownloads();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    AudioItem currentItem;
                    // True when the service holds this screen's playlist, whatever its playback
                    // state. Otherwise the comparison track is AudioItem.empty(), so isCurrentItem
                    // is decided against that placeholder, and the final block below is skipped
                    // because it also needs currentTrackIsPlaying.
                    boolean currentTrackIsPlaying = this.activity.mPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (currentTrackIsPlaying) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int numItems = this.activity.mPlaylist.size();
                    // Checking isCancelled() on each pass lets onStop's cancel(true) end a long
                    // playlist scan early; items the playlist returns as null are skipped.
                    for (int i = 0; i < numItems && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = verifyFiles && this.activity.hasCachedFile(uri);
                                    if (!hasFile) {
                                        // Clearing the flag sets modified, so onPostExecute
                                        // redraws the rows after the pass.
                                        cacheService.setDownloaded(uri, false);
                                        modified = true;
                                    } else {
                                        // ALREADY_IN_CACHE tells the rows and the player of the file.
                                        cacheService.download(uri, false, false);
                                    }
                                }
                                // state is read from the cache entry fetched before any
                                // setDownloaded call above. A QUEUED entry starts downloading only
                                // when auto download is on and the track is downloadable and not
                                // live; a PLAYING or STREAMING entry that is not the service's
                                // current track on this playlist is set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Download the item.
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Reset the item if it is playing or streaming but not the current track.
                                    if (!currentTrackIsPlaying || !isCurrentItem) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // Runs whether or not the cache has an entry for the uri. The current
                            // track's state is rewritten from the live service on each pass,
                            // STREAMING or PLAYING while playing and PAUSED while paused, and
                            // modified is set each time, so a pass that finds this playlist's
                            // current track playing or paused asks for a redraw. A stopped service
                            // leaves the state as it is.
                            if (currentTrackIsPlaying && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file check runs; no play state is changed
                    // and no queued download is started.
                    int numItems = this.activity.mPlaylist.size();
                    for (int i = 0; i < numItems && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = verifyFiles && this.activity.hasCachedFile(uri);
                                    if (!hasFile) {
                                        cacheService.setDownloaded(uri, false);
                                        modified = true;
                                    } else {
                                        // ALREADY_IN_CACHE tells the rows and the player of the file.
                                        cacheService.download(uri, false, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed for the AsyncTask's Object result; onPostExecute casts it back to Boolean and
            // unboxes it.
            return new Boolean(modified);
        }

        /**
         * When the task is cancelled, AsyncTask calls this instead of onPostExecute, so a
         * cancelled run does not touch the rows.
         */
        @Override
        protected final void onCancelled() {
            // Do nothing.
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            // Skips the redraw when cancelled, when nothing changed or when the list view is
            // absent; one notifyDataSetChanged covers every changed row at once.
            if (!this.isCancelled() && modified && this.activity.mRecyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls. Every broadcast is ignored while
     * the service holds a different playlist, so playback started from another screen does not
     * change this screen's seek bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean currentTrackIsPlaying = isCurrentPlaylistPlaying();
            if (currentTrackIsPlaying) {
                if ("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED".equals(action)) {
                    final String sstate = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 0);
                    if (sstate == null) {
                        return;
                    }
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant; such a broadcast, like one without the state extra,
                    // changes nothing.
                    final AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(sstate);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (state) {
                        // Stopped: the seek bar and time return to zero, the play button comes
                        // back, and the blink is stopped with the time made visible, since the
                        // blink may have left it hidden. The title is cleared unless it already
                        // shows the no-track text, so that text survives a stop.
                        case Stopped:
                            if (mSeekBar == null) {
                                mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && mTimeCurrentView != null) {
                                blinkHelper.stop();
                                mTimeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (statusText.equals(getString(R.string.no_track)) == false) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Preparing: the title comes from the service at once, the pause button is
                        // shown before sound has started, and the position display starts again
                        // from zero.
                        case Preparing:
                            if (mAudioService != null) {
                                setTrackTitle(mAudioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && mTimeCurrentView != null) {
                                blinkHelper.stop();
                                mTimeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing: updateNowPlaying sets the seek bar's maximum and restarts the
                        // once-a-second position updater; the blink is stopped in case the track
                        // was paused before.
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && mTimeCurrentView != null) {
                                blinkHelper.stop();
                                mTimeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused: the time text starts blinking, and its visibility is left to the
                        // blink until a Stopped, Preparing or Playing state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Each parsed state change redraws all rows so their play indicators follow
                    // the service; mRecyclerView is set in onCreate, before onStart registers this
                    // receiver.
                    final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED".equals(action)) {
                    if (mSeekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
                        mSeekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        final int seekPosition = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (mAudioService != null && mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (statusText.equals(getString(R.string.no_track)) == false) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev508729.app464580.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; an error broadcast without a message
                    // leaves the title as it is.
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both replace mPlaylist with the
     * manager's current playlist while keeping the shuffle and repeat modes in effect; NOT_LOADED
     * falls back to expansion; ERROR with ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before mPlaylist is replaced, so it compares the service's list with the
                // old playlist: the service is switched to the new list below only when it had
                // none or was already on this playlist.
                boolean bindService = false;
                if (mAudioService != null) {
                    final Playlist servicePlaylist = mAudioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(mPlaylist)) {
                        bindService = true;
                    }
                }
                // Load the playlist.
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The playlist comes from the manager's static current playlist, not from the
                // intent; when it is null nothing on this path changes.
                final Playlist playlist = Radio135734_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    // mPlaylist is assigned before this call, which matters because
                    // syncServicePlaylist compares the service list with mPlaylist when it decides
                    // whether to look up the service's current track again.
                    syncServicePlaylist(mPlaylist);
                    // Refresh the list.
                    refreshList();
                    // Cache states are reconciled for the newly loaded list here; the EXPANDED
                    // path below does not do this.
                    if (mCacheService != null) {
                        cacheTask = new CacheSyncTask();
                        cacheTask.activity = Radio135734.this;
                        cacheTask.execute();
                    }
                    // Save the playlist.
                    savePlaylist();
                    // savePlaylist has just handed mPlaylist to the manager and started a SAVE;
                    // only then is the service, when bindService allows, switched to the new list
                    // with the same player type value set everywhere else in this activity.
                    if (bindService) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }
                    // With the new list in place the controls are refreshed, and a service paused
                    // on this playlist restarts the time blink.
                    updateNowPlaying();
                    if (mAudioService != null && isCurrentPlaylistPlaying()) {
                        final AudioService.PlaybackState state = mAudioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Tell the service to expand the playlist.
                refreshPlaylist();
            } else if ("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as LOADED, but without cache reconciliation, save, now-playing
                // refresh or blink; the EXPAND intent itself asked for the result to be saved. The
                // refresh progress stops even when the manager has no playlist.
                boolean bindService = false;
                if (mAudioService != null) {
                    final Playlist servicePlaylist = mAudioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(mPlaylist)) {
                        bindService = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist playlist = Radio135734_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    // Refresh the list.
                    refreshList();
                    if (bindService) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, so an unknown name returns without
                // stopping progress; only ERROR_EXPANDING ends the refresh indicator, and other
                // statuses are left alone.
                final String status = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus ps;
                    try {
                        ps = PlaylistStatus.valueOf(status);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev508729.app464580.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Shared preferences file that holds the PLAYLIST_MODE and REPEAT_MODE names; the list
     * position, player state and current track keys below go to getPreferences, this activity's
     * own preferences file, instead.
     */
    final static String PREFS_FILENAME = "com.mivorio.dev508729.app464580.AudioActivity";
    final private static String LIST_INDEX_KEY = "listIndex";
    final private static String PLAYER_STATE_KEY = "playerState";
    final private static String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * -1 until onCreate reads AppSettings.getActivityIndex; both share actions pass it to
     * AppSettings.getStationName for their fallback text.
     */
    int stationId = -1;

    /**
     * Used as the permission request codes in handleStoragePermission and matched again in
     * onRequestPermissionsResult; the write settings screen uses the separate activity request
     * code 50.
     */
    private static final int SET_AS_RINGTONE_REQUEST = 1;
    private static final int SET_AS_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int SET_AS_ALARM_SOUND_REQUEST = 3;

    // Context menu group ids.
    private static final int RINGTONE_ID = 1;
    private static final int NOTIFICATION_SOUND_ID = 2;
    private static final int ALARM_ID = 3;
    private static final int SHARE_ID = 4;
    /**
     * onCreateItemContextMenu adds only the ringtone, notification, alarm, share and info groups;
     * onContextItemSelected also handles the play, pause, stop, reset, delete and cache groups for
     * any menu item that carries those group ids.
     */
    private static final int AUDIO_INFO_ID = 6;
    private static final int AUTO_CACHE_DOWNLOAD_AND_PLAY_ID = 11;
    private static final int CACHE_DOWNLOAD_ID = 12;
    private static final int CACHE_CANCEL_DOWNLOAD_ID = 13;
    private static final int PLAY_TRACK_ID = 14;
    private static final int PLAY_ID = 15;
    private static final int PAUSE_ID = 16;
    private static final int STOP_ID = 17;
    private static final int PLAYBACK_POSITION_RESET_ID = 18;
    private static final int DELETE_ID = 19;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing the
     * getting-info dialog is what starts a fetch.
     */
    final private static int DIALOG_TRACK_INFO = 2;
    final private static int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isAccessAllowed calls it with
     * the argument none.
     */
    private static MivorioActivity.AccessChecker accessChecker = new MivorioActivity.AccessChecker();

    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found; it is
     * saved and restored with the instance state and compared with the no-track string by the
     * audio receiver.
     */
    private String statusText;
    private int controlsColor;

    /**
     * -1 means no request is pending. They carry a sound request across the confirm dialog, the
     * settings screen and the permission callback. pendingSoundType holds what
     * onContextItemSelected passed as the sound type, which is the row's playlist position, and
     * setTrackAsSound later uses it as the track index.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * The track whose info is being fetched; onSaveInstanceState writes it under GettingTrackInfo
     * only while it is non-null, and onCreate reads it back. showTrackInfo and resetTrackInfo
     * clear it once a result arrives.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled, before the info dialog
     * is prepared, and in onDestroy.
     */
    TrackInfoTask infoTask;

    private TextView trackTitleView;
    private TextView mTimeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Read from PodcastPreferences in onStart; in DOWNLOAD mode a row tap on a downloadable,
     * non-live track downloads it with autoplay instead of calling playTrack.
     */
    private PlayerType playMode = PlayerType.STREAM;

    private SeekBar mSeekBar;

    protected LinearLayoutManager mLayoutManager;
    protected RecyclerView mRecyclerView;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog from the trackInfo fields below;
     * those fields are saved with the instance state so a re-created dialog can show the same text
     * and scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private Toast toast = null;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheSyncTask cacheTask;

    private Playlist mPlaylist;
    private AudioCacheSession cacheServiceClient;

    /**
     * Replaced in onCreate by applyThemeColor(-1); accentColor is then computed from the toolbar
     * theme with textColor as its input.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * cacheServiceBound records the bindService result in onStart and is set again on connect;
     * mCacheService stays null until the connection arrives and is set to null again in onStop.
     */
    private AudioCacheService mCacheService;
    private boolean cacheServiceBound;
    /**
     * serviceBinding is true from a bind request until onStop, so onStart and playTrack do not
     * bind again while the connection is pending; serviceBound turns true when the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService mAudioService;
    /**
     * volatile so a write from another thread is seen by the next read here; saved under
     * LastBad7Html, and isNewBadUrl compares a track's uri with it.
     */
    volatile String lastBadUrl;
    /**
     * They start false and are not assigned elsewhere in this class, so the ringtone, notification
     * and alarm entries are not added to row menus and their cases in onContextItemSelected do
     * nothing; share starts true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Flipped by the blink runnable on each tick; it starts false, so the first tick hides the
     * time text and the second shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * True only for a create without saved state. It is used once, by refreshList or by the
     * service connection, whichever first has both a playlist and the service, to start track 0,
     * and is then cleared.
     */
    private boolean refreshOnStart;

    private boolean retainingInstance;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu; progressPending remembers a progress
     * request made before then, is saved with the instance state, and is acted on when the menu is
     * built.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu removes the refresh item while it
     * is false.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    boolean showingTrackInfo;

    /**
     * Created with the activity, so it posts to the main thread's queue; the info dialog code uses
     * it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Toggles the time text's visibility on each tick of the BlinkController; it is started when
     * playback is paused and stopped by the Stopped, Preparing and Playing states, which also make
     * the text visible again.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (mTimeCurrentView != null) {
                if (blinkVisible) {
                    mTimeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    mTimeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect the service is asked for this screen's cache file and a reconcile pass runs at
     * once; the LOADED broadcast starts another pass once the cache file has loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            mCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            mCacheService.requestCache("Radio135734_cache.dat");

            // Bring the tracks' cache states in line with the player and the cache settings.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio135734.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and cacheServiceClient change here; mCacheService keeps its reference
            // until onStop sets it to null.
            cacheServiceBound = false;
            cacheServiceClient = null;
        }
    };

    /**
     * On connect the controls are refreshed and the playlists aligned: a service with no or an
     * empty playlist receives this one, a service already on the same playlist has its instance
     * adopted so both sides share one object, and a service on a different playlist is left
     * untouched.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mAudioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

            serviceBound = true;

            updateNowPlaying();
            final AudioService svc = mAudioService;
            if (svc != null && isCurrentPlaylistPlaying()) {
                final AudioService.PlaybackState state = svc.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (mPlaylist != null && mAudioService != null) {
                Playlist svcPlaylist = mAudioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Tell mAudioService to update its track list and uri.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);
                } else if (mPlaylist.isSamePlaylist(svcPlaylist)) {
                    // From here mPlaylist and the service's playlist are one object, so index and
                    // state changes made through either reference are seen through the other, and
                    // setShuffleMode writes the same object twice.
                    mPlaylist = svcPlaylist;
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);

                    // Refresh the track list.
                    final PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // After a fresh create (no saved state), track 0 starts once the service is
                // connected, if the service is stopped or paused on a different playlist.
                if (refreshOnStart) {
                    if (mAudioService.isStopped() || (mAudioService.isPaused() && !mPlaylist.isSamePlaylist(mAudioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    refreshOnStart = false;
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; mAudioService is set to null only in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Builds the share label, for example title "Song", artist "A", no album, year "1999" and a
     * uri present: "Song (A, 1999) <uri>" inside the listening_to string. Without a title the uri
     * alone is used. A null item or no title and no uri gives an empty string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Details go in brackets in the order artist, album, year, joined by commas; for
                // example no artist, album Live and year 2001 give Song (Live, 2001).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    label = details + ")";
                }
                // The uri is appended after one space only when the item reports a shareable uri.
                if (item.hasShareableUri()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            } else {
                // Without a title the uri is used even when hasShareableUri would not allow it.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        // An empty label gives an empty string rather than the listening_to text, which lets both
        // share callers fall back to the station name.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Asks the playlist manager to load the saved Radio135734_playlist.json, passing maxAgeMillis
     * for the manager to judge the saved copy; the answer reaches PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 or 86400000 ms, which is 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.action.LOAD", null, this, Radio135734_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio135734_playlist.json");
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * "Radio".toLowerCase() gives radio, so this returns radio_event.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A negative index is ignored. The play event is logged for a download as well as for
     * playTrack.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            final AudioItem item = mPlaylist != null ? mPlaylist.getItem(trackIndex) : null;
            // In Download mode a downloadable track takes the context menu's download-and-play.
            if (playMode == PlayerType.DOWNLOAD && mCacheService != null && item != null && item.isDownloadable() && item.trackType.isLiveStream() == false) {
                // The third argument true matches the download-and-play context menu entry, which
                // sends AUTOPLAY true in its intent when no cache service is bound.
                mCacheService.download(item.uri, false, true);
            } else {
                playTrack(trackIndex);
            }
            // Send it to analytics.
            eventName();
            getString(R.string.Radio135734_activity_title);
            Analytics.logEvent("Radio", "Play", "Radio135734");
        }
    }

    /**
     * A controlsColor of -1 leaves the controls background as it is; textColor is passed on to
     * applyThemeColor, where -1 means take the color from the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int controlsColor, int textColor) {
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;
            final LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * onPrepareDialog calls this with the empty() server info for a uri that matches lastBadUrl.
     * The task and item are cleared first, so onSaveInstanceState no longer records a fetch; the
     * dialog work is posted to the main-thread handler, where the progress dialog is removed and
     * the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo serverInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String lineSeparator = System.getProperty("line.separator");
                    // Null and the empty() object both mean no server info: the title stays the
                    // item's own and the server text is empty, which makes onPrepareDialog hide
                    // that section.
                    if (serverInfo != null && serverInfo != ShoutcastInfo.empty()) {
                        if (serverInfo.getSongTitle().length() > 0) {
                            // With a song title from the server, the dialog title becomes the item
                            // title, a blank line, then the song: for example Station, line break,
                            // line break, Song.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + serverInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status;
                        // A non-zero streamStatus counts as online; listener counts, peak, maximum
                        // and bitrate follow, one per line.
                        if (serverInfo.streamStatus != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = status + lineSeparator +
                            getString(R.string.metadata_current_listeners, serverInfo.currentListeners, serverInfo.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, serverInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, serverInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, serverInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blank on this path, so onPrepareDialog hides
                    // those three sections; the scroll offset returns to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Send it to analytics.
                    if (isNewBadUrl(item.uri)) {
                        Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Both our playlist and the service's playlist get the mode, and they may be the same object.
     * The mode is saved by enum name under PLAYLIST_MODE. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set the playlist's shuffle mode.
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
        }
        final Playlist serviceList;
        if (mAudioService != null) {
            serviceList = mAudioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        // Save the setting.
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, 0);
        // The enum name is stored so currentShuffleMode can turn it back with valueOf; mode 0 is
        // MODE_PRIVATE, and commit writes synchronously before the toast is shown.
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike setShuffleMode, the service is told through its setRepeatMode method rather than by
     * writing its playlist's field; the name saved under REPEAT_MODE is what currentRepeatMode
     * falls back to, with OFF as its default.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set the AudioService's repeat mode.
        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }
        // Set the playlist's repeat mode.
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }

        // Save the setting.
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The callers' click listeners switch on BUTTON_POSITIVE and BUTTON_NEGATIVE, so one listener
     * serves both buttons, and their cancel listeners clear the pending request when the dialog is
     * dismissed without a choice.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist, play otherwise. Each button is looked up on first use and then kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when there is no service or the uri is null or empty; otherwise true only when the
     * cache service's path for the uri exists on disk. CacheSyncTask calls it on its worker
     * thread.
     */
    private boolean hasCachedFile(String uri) {
        final AudioCacheService cacheService = mCacheService;
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Ends the pending fetch once its result has come, so nothing is left to save or to fetch
     * again.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * A new track info dialog starts at the top.
     */
    void updateTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Stops a track info request still running before the dialog is shown.
     */
    void prepareTrackInfoDialog() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
    }

    /**
     * True for a non-null uri that differs from lastBadUrl; with lastBadUrl null every non-null
     * uri counts as new, and a null uri is not new.
     */
    private boolean isNewBadUrl(String uri) {
        return uri != null && uri.equals(lastBadUrl) == false;
    }

    /**
     * Records the request first so later callbacks can finish it, then takes one of three paths:
     * with storage write granted it acts at once and clears; when the platform wants a rationale
     * it confirms first and requests on the positive button; otherwise it requests straight away.
     * requestCode doubles as the permission request code that onRequestPermissionsResult switches
     * on.
     */
    private void handleStoragePermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio135734.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Each request code maps to its RingtoneManager type; soundType here is the row
            // position from the menu and becomes setTrackAsSound's track index.
            switch (requestCode) {
                case SET_AS_RINGTONE_REQUEST:
                    setTrackAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_SOUND_REQUEST:
                    setTrackAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM_SOUND_REQUEST:
                    setTrackAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks whether to open the system screen that lets this app modify settings; a positive answer
     * starts it with request code 50, and onActivityResult continues with handleStoragePermission
     * if the permission was granted there.
     */
    private void handleWriteSettingsPermission(int requestCode, final int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // If the result code is OK, then we ask for read/write external storage permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this application id.
                        intent.setData(Uri.parse("package:com.mivorio.dev508729.app464580"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * One Toast is created and reused, so each call sets the text of the same toast and shows it;
     * null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and kept afterwards.
     */
    private void setCurrentTimeText(String text) {
        if (mTimeCurrentView == null) {
            mTimeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (mTimeCurrentView != null) {
            mTimeCurrentView.setText(text);
        }
    }

    /**
     * With -1 the text color comes from the toolbar theme when one resolves and otherwise keeps
     * its current value. accentColor starts equal to textColor and is replaced by the theme's
     * accent when the theme resolves. SRC_IN keeps each icon's shape and replaces its colors with
     * textColor.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                final Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
                this.textColor = ThemeUtils.getForegroundColor(themedContext);
            }
        } else {
            this.textColor = textColor;
        }
        this.accentColor = this.textColor;

        int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            final Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
            this.accentColor = ThemeUtils.getAccentColor(themedContext, this.textColor);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        text = (TextView)this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        ImageView stop = (ImageView)this.findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state keeps the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (this.trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Updates the time text, and the seek bar when present, from the service, then posts itself
     * again 1000 ms later while the service is playing, so the chain ends by itself once playback
     * stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            final AudioService service = mAudioService;
            if (service != null) {
                if (mSeekBar != null) {
                    final int position = service.getPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = service.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        mTimeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Moves this playlist's index first and looks the item up through the adapter, so
     * mRecyclerView must be set; without an adapter or a service only the index changes. Otherwise
     * the service gets this playlist and a play intent carrying the track index, and
     * trackTitleView is set to null so the next updateNowPlaying takes the title from the service.
     */
    private void playTrack(int trackIndex) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(trackIndex);
        }
        AudioItem trackItem = null;
        final PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
        if (adapter != null) {
            trackItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if (trackItem != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.playerType = 3;
            mAudioService.setAutoPlay(false);
            final Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, binding with the play intent lets the connection
            // callback refresh the controls; a bound service has them refreshed at once.
            if (serviceBound == false) {
                // Set the flag to avoid extra bind calls.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for a ringtone a phone service; each failure shows its own long toast. On success
     * SetRingtoneService receives the item, the playlist's asset folder and the sound type.
     */
    private void setTrackAsSound(final int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (mPlaylist != null) {
                AudioItem playlistItem = null;
                if (mPlaylist.isValidIndex(trackIndex)) {
                    playlistItem = mPlaylist.getItem(trackIndex);
                }
                if (playlistItem != null) {
                    if (playlistItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_FOLDER", mPlaylist.assetFolder);
                        intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type but the three RingtoneManager types; setTrackAsSound is only called with
     * those three in this class.
     */
    private String getSoundTypeName(int soundType) {
        String name = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Stores a playlist built by the expander, without addTracks unlike onCreate's direct path, as
     * the manager's current one, then starts an EXPAND whose extras name the track resource arrays
     * and the JSON file to save to; the result returns as PLAYLIST_EXPANDED or ERROR. The modes
     * come from currentShuffleMode and currentRepeatMode, and the refresh progress starts now.
     */
    private void refreshPlaylist() {
        // Refresh the list.
        Intent intent = new Intent("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio135734_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Radio135734/radio_playlist_464580_508729_135734";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Radio135734_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID", R.array.Radio135734_track_files);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio135734_track_titles);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio135734_track_descriptions);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio135734_track_types);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio135734_playlist.json");
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. Each call scrolls back to
     * the saved LIST_INDEX_KEY row, 0 when none was saved. On a fresh start with a playlist and
     * the service, track 0 plays when the service is stopped, or paused on another playlist; a
     * service that is playing is left alone.
     */
    private void refreshList() {
        if (mRecyclerView != null) {
            if (mRecyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_radio135734);
                mRecyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listPos = prefs.getInt(LIST_INDEX_KEY, 0);
                if (mLayoutManager != null) {
                    mLayoutManager.scrollToPosition(listPos);
                }
            }

            if (refreshOnStart && mPlaylist != null && mAudioService != null) {
                final Playlist svcPlaylist = mAudioService.getPlaylist();
                boolean isSame = mPlaylist.isSamePlaylist(svcPlaylist);
                if (mAudioService.isStopped() || (mAudioService.isPaused() && isSame == false)) {
                    playTrack(0);
                }
                refreshOnStart = false;
            }
        }
    }

    /**
     * Priority: this playlist's mode, then the service's when it has a playlist, then the saved
     * PLAYLIST_MODE name with SEQUENTIAL as default; a saved name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentShuffleMode = null;
        if (currentShuffleMode == null) {
            if (mPlaylist != null) {
                currentShuffleMode = mPlaylist.shuffleMode;
            } else if (mAudioService != null && mAudioService.getPlaylist() != null) {
                currentShuffleMode = mAudioService.getShuffleMode();
            } else {
                currentShuffleMode = Playlist.ShuffleMode.valueOf(getSharedPreferences(PREFS_FILENAME, 0).getString("PLAYLIST_MODE", "SEQUENTIAL"));
            }
        }
        return currentShuffleMode;
    }

    /** As currentShuffleMode: this playlist's, else the service's, else the saved setting. */
    private Playlist.RepeatMode currentRepeatMode() {
        if (mPlaylist != null) {
            return mPlaylist.repeatMode;
        } else if (mAudioService != null && mAudioService.getPlaylist() != null) {
            return mAudioService.getPlaylist().repeatMode;
        }
        // The saved REPEAT_MODE name, OFF when nothing is saved; valueOf throws for a name that is
        // not a RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getSharedPreferences(PREFS_FILENAME, 0).getString("REPEAT_MODE", "OFF"));
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service is on
     * a different playlist (isSamePlaylist false), this returns early and leaves the service untouched.
     * Otherwise the service's current track is looked up in the new list, first by item and then
     * by uri. Only a valid index is applied. The service's playback state is copied over before
     * the hand-off.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            final Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Both receivers assign mPlaylist before calling, so this compares the service's
                // list with the incoming one; an identical list needs no index search.
                if (!servicePlaylist.isIdentical(mPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when the item at it is the track the
                    // service reports as current. Otherwise the current item is searched in the
                    // new list: for example, an index of -1 and a current track at position 5 of
                    // the new list give 5, while a track found neither way gives -1, which
                    // isValidIndex rejects, so the new list keeps its own index.
                    if (serviceTrackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(serviceTrackIndex), mAudioService.getCurrentItem())) {
                        // Find the index using the new playlist.
                        final AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceTrackIndex = playlist.indexOf(currentItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(serviceTrackIndex)) {
                        playlist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The playback state is copied whether or not the lists were identical, but not
                // when the service had no playlist.
                playlist.playbackState = mAudioService.getPlaybackState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.playerType = 3;
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, together with the
     * playlist's playback state name and current index, in this activity's own preferences;
     * refreshList scrolls back to the stored row.
     */
    private void saveListPosition() {
        if (mLayoutManager != null) {
            int pos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                // In case -1 is reported, set position to 0.
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, pos);

                    if (mPlaylist != null) {
                        editor.putString(PLAYER_STATE_KEY, mPlaylist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, mPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this playlist by isSamePlaylist, whatever its playback state;
     * the audio receiver, updateNowPlaying and the previous and next buttons are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
    }

    /**
     * Before API level 23 this permission does not exist, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed = true;
        // From Marshmallow on, modifying system settings needs permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = android.provider.Settings.System.canWrite(this);
        }
        return writeAllowed;
    }

    /**
     * No TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none, which
     * keeps the ringtone entry out of row menus and makes setTrackAsSound refuse a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The expanded refresh action view serves as the progress indicator; with no menu item yet,
     * progressPending is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a deferred start is dropped.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Does nothing unless the service holds this playlist. With a current track it sets the seek
     * bar maximum to the duration and the time text to the position, 0:00 for -1, and while
     * playing removes any queued updater run before posting a new one 1000 ms later, so only one
     * chain exists.
     */
    private void updateNowPlaying() {
        // onStop drops the seek bar, so it is looked up again here.
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        final AudioService service = mAudioService;
        if (service != null && isCurrentPlaylistPlaying()) {
            if (service.hasCurrentTrack()) {
                if (mSeekBar != null) {
                    mSeekBar.setMax(service.getDuration());
                }
                // The title is taken from the service only when the title view reference is null,
                // which happens after onStop or playTrack; otherwise the text the receivers set is
                // left as it is.
                if (trackTitleView == null) {
                    setTrackTitle(service.getNowPlayingText());
                }
                final int position = service.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (mAudioService.isPlaying()) {
                    if (mTimeCurrentView != null) {
                        mTimeCurrentView.removeCallbacks(progressUpdater);
                        mTimeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(mAudioService.isPlaying());
        }
    }

    /**
     * The manager is given mPlaylist before the SAVE intent starts; the receiver takes no action
     * on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.action.SAVE", null, this, Radio135734_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio135734_playlist.json");
        Radio135734_PlaylistManager.setCurrentPlaylist(mPlaylist);
        this.startService(intent);
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, which
     * onContextItemSelected reads back; an invalid position gives an empty menu, and a null item a
     * generic header without the info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(NOTIFICATION_SOUND_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Read from the activity_000_classes array resource.
     */
    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTypeName() { return "Radio"; }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio135734_activity_title);
    }

    /**
     * Uses the shared static checker with the argument none.
     */
    @Override
    protected final boolean isAccessAllowed() {
        return accessChecker.checkAccess(this, "none");
    }

    /**
     * audio_main supplies the music_controls stub, the recycler and the content ad layout that
     * onCreate looks up.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the write settings screen. Its result code is not used; the permission is
     * checked again directly, and when granted with a request still pending, handling continues to
     * the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                // User declined.
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, 0 with no playlist,
     * even when the service was on another playlist. Pause and stop go to the service as intents.
     * Previous and next drive the service only when it holds this playlist; otherwise they just
     * move this list's index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                final AudioService service = mAudioService;
                if (service != null) {
                    service.setPlaylist(mPlaylist);
                    service.playerType = 3;
                    // Explicitly tell the service to play.
                    final Intent intent = new Intent(service.getPlayAction(), null, this, mAudioService.getClass());
                    int trackIndex = mPlaylist != null ? mPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Notify analytics.
                    eventName();
                    getString(R.string.Radio135734_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio135734");
                }
            } else if (id == R.id.pause) {
                final AudioService service = mAudioService;
                if (service != null) {
                    startService(new Intent(service.getPauseAction(), null, this, mAudioService.getClass()));
                }
            } else if (id == R.id.stop) {
                final AudioService service = mAudioService;
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, mAudioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(mAudioService.getRewindAction(), null, this, mAudioService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.moveToPrevious();
                    // Refresh the list.
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(mAudioService.getSkipAction(), null, this, mAudioService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    // Refresh the list.
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example ONE_TRACK goes to
                // ALL_TRACKS with its toast.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position that onCreateItemContextMenu stored, and the group id
        // is the action. -1 and unknown groups go to the superclass.
        int id = item.getItemId();
        boolean result = false;
        if (id != -1) {
            result = true;
            switch (item.getGroupId()) {
                // The three sound actions ask for the write settings permission first when it is
                // not granted and otherwise go straight to the storage permission; id, the row
                // position, travels as the sound type argument.
                case RINGTONE_ID:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(SET_AS_RINGTONE_REQUEST, id);
                        } else {
                            handleWriteSettingsPermission(SET_AS_RINGTONE_REQUEST, id);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_ID:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(SET_AS_NOTIFICATION_SOUND_REQUEST, id);
                        } else {
                            handleWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND_REQUEST, id);
                        }
                    }
                    break;
                case ALARM_ID:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(SET_AS_ALARM_SOUND_REQUEST, id);
                        } else {
                            handleWriteSettingsPermission(SET_AS_ALARM_SOUND_REQUEST, id);
                        }
                    }
                    break;
                // Shares the track label, or the station name when the label is empty, as plain
                // text through ACTION_SEND.
                case SHARE_ID:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (mPlaylist != null) {
                            AudioItem audioItem = mPlaylist.getItem(id);
                            if (audioItem != null) {
                                String text = buildTrackLabel(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppSettings.getStationName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case AUDIO_INFO_ID:
                    // Stores the item as pendingItem and shows the progress dialog;
                    // onPrepareDialog starts the fetch from pendingItem.
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(id);
                        if (audioItem != null) {
                            boolean showDialog = true;
                            if (audioItem.trackType.isLiveStream()) {
                                showDialog = true;
                            } else {
                                showDialog = true;
                            }
                            if (showDialog) {
                                pendingItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;
                case PLAY_TRACK_ID:
                    playTrack(id);
                    eventName();
                    getString(R.string.Radio135734_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio135734");
                    break;
                case PLAY_ID:
                    playTrack(id);
                    eventName();
                    getString(R.string.Radio135734_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio135734");
                    break;
                // Pause, stop and reset act on the service only when this playlist is the
                // service's and id is its current index.
                case PAUSE_ID:
                    if (mAudioService != null && mPlaylist != null) {
                        boolean isCurrentTrack = false;
                        if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist())) {
                            isCurrentTrack = mPlaylist.isCurrentIndex(id);
                        }
                        if (isCurrentTrack) {
                            mAudioService.playerType = 3;
                            mAudioService.setAutoPlay(false);
                            startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                        }
                    }
                    break;
                case STOP_ID:
                    if (mAudioService != null && mPlaylist != null) {
                        boolean isCurrentTrack = false;
                        if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist())) {
                            isCurrentTrack = mPlaylist.isCurrentIndex(id);
                        }
                        if (isCurrentTrack) {
                            mAudioService.playerType = 3;
                            mAudioService.setAutoPlay(false);
                            startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                        }
                    }
                    break;
                // For the current track the service resets playback and, with a bound cache
                // service, the cache progress goes to 0; for any other track only the cache
                // progress is reset, which needs the bound cache service. Rows are redrawn only
                // when something was reset.
                case PLAYBACK_POSITION_RESET_ID:
                    if (mAudioService != null && mPlaylist != null) {
                        boolean isCurrentTrack = false;
                        boolean playlistChanged = false;
                        if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist())) {
                            isCurrentTrack = mPlaylist.isCurrentIndex(id);
                        }
                        if (isCurrentTrack) {
                            mAudioService.playerType = 3;
                            mAudioService.setAutoPlay(false);
                            mAudioService.resetPlayback();
                            if (mCacheService != null) {
                                String uri = mPlaylist.getItemUri(id);
                                mCacheService.setProgress(uri, 0);
                            }
                            playlistChanged = true;
                        } else {
                            if (mCacheService != null) {
                                String uri = mPlaylist.getItemUri(id);
                                mCacheService.setProgress(uri, 0);
                                playlistChanged = true;
                            }
                        }
                        if (playlistChanged) {
                            // Refresh the list.
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service, or through a DELETE intent to
                // AudioCacheService when it is not bound.
                case DELETE_ID:
                    if (mPlaylist != null) {
                        final AudioItem audioItem = mPlaylist.getItem(id);
                        if (audioItem != null) {
                            if (mCacheService != null) {
                                mCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Download with autoplay for downloadable, non-live tracks, through the bound
                // service or a DOWNLOAD intent with AUTOPLAY true; CACHE_DOWNLOAD below does the
                // same with autoplay off and logs no event.
                case AUTO_CACHE_DOWNLOAD_AND_PLAY_ID:
                    if (mPlaylist != null) {
                        final AudioItem audioItem = mPlaylist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && audioItem.trackType.isLiveStream() == false) {
                                if (mCacheService != null) {
                                    mCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                // Notify analytics.
                                eventName();
                                getString(R.string.Radio135734_activity_title);
                                Analytics.logEvent("Radio", "Play", "Radio135734");
                            }
                        }
                    }
                    break;
                case CACHE_DOWNLOAD_ID:
                    if (mPlaylist != null) {
                        final AudioItem audioItem = mPlaylist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && audioItem.trackType.isLiveStream() == false) {
                                if (mCacheService != null) {
                                    mCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this entry does nothing.
                case CACHE_CANCEL_DOWNLOAD_ID:
                    if (mPlaylist != null && mCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(id);
                        if (audioItem != null) {
                            mCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Order matters: controls are inflated before the buttons are looked up, the recycler and
     * layout manager exist before any playlist reaches refreshList, and saved state is restored
     * before deciding how to get the playlist, since the restored track info flags choose the
     * load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Radio135734_activity_title);

        // Inflate the controls for this activity.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that adapter changes do not change the size of
        // the list view itself.
        mRecyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (stationId == -1) {
            stationId = AppSettings.getActivityIndex(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // gettingTrackInfo becomes true when a fetch was pending or the info dialog was
            // showing at save time.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A create without saved state is the only case that may later start track 0.
        refreshOnStart = savedInstanceState == null;

        // With the manager idle, an expandable playlist is loaded through the manager, while a
        // fixed one is built from the resource arrays here and shown at once. With the manager
        // busy, its broadcast delivers the playlist; a fresh create still works out expandability,
        // and an expansion in progress shows the refresh indicator.
        if (Radio135734_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio135734_track_types, R.array.Radio135734_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0L;
                // Only use the max age if track info is neither shown nor being fetched.
                if (showingTrackInfo == false && gettingTrackInfo == false) {
                    // 86400000 ms is 24 hours; with track info on screen or being fetched, 0 is
                    // passed instead.
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Radio135734/radio_playlist_464580_508729_135734";
                final Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio135734_track_files, R.array.Radio135734_track_titles, R.array.Radio135734_track_descriptions, R.array.Radio135734_track_types);
                withTracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                withTracks.shuffleMode = currentShuffleMode();
                withTracks.repeatMode = currentRepeatMode();
                withTracks.activityClassName = this.getClass().getName();
                mPlaylist = withTracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio135734_track_types, R.array.Radio135734_track_files);
            }

            if (Radio135734_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the content ad if there is one.
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at create time is kept in displayRotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set primary and accent theme colors.
        applyThemeColor(-1);
    }

    /**
     * The info dialog wraps the inflated trackInfoView; its button and its cancel both clear
     * showingTrackInfo, so a closed dialog is not saved as showing. The progress dialog is
     * indeterminate, and cancelling it stops the running fetch and removes the dialog so the next
     * request builds a new one; with no running fetch the cancel does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
            }
            break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Share is shown as an always-visible action with its icon, or removed when shareVisible is
     * false. The refresh item is kept only when needRefreshAction is true, and a progress start
     * deferred by progressPending is made now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateCommonOptionsMenu(mi, menu);
    }

    /**
     * Cancels any running info fetch and drops the item and service references; unbinding has
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        mAudioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        // Share text: with a current track in the service, on whichever playlist, the now-playing
        // text unless it is the no-track string, plus the uri when shareable; otherwise this
        // playlist's current item label; if still empty, the station name. For example Song with
        // shareable uri u gives the listening_to text for Song, a space and u.
        if (id == R.id.share) {
            String text = "";
            final AudioService service = mAudioService;
            if (service != null && service.hasCurrentTrack()) {
                String trackTitle = service.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                final AudioItem current = service.getCurrentItem();
                if (current != null && current.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += current.uri;
                }
            } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                text = buildTrackLabel(mPlaylist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppSettings.getStationName(this, stationId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            result = true;
        } else if (id == R.id.stop) {
            final AudioService service = mAudioService;
            if (service != null) {
                startService(new Intent(service.getStopAction(), null, this, mAudioService.getClass()));
            }
            result = true;
        } else if (id == R.id.refresh) {
            // Saved first so refreshList can scroll back to the same row once the expanded
            // playlist arrives.
            saveListPosition();
            refreshPlaylist();

            // Notify analytics.
            eventName();
            getString(R.string.Radio135734_activity_title);
            Analytics.logEvent("Radio", "Refresh", "Radio135734");
            Analytics.logEvent("Radio", "Refresh", null);
            result = true;
        } else if (id == R.id.shuffle_mode_on) {
            // Set shuffle mode on.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else if (id == R.id.shuffle_mode_off) {
            // Set shuffle mode off.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.repeat_mode_off) {
            // Set repeat mode off.
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            // Repeat the current track.
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            // Repeat all tracks.
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                result = true;
            }
        } else if (id == R.id.goto_current_track) {
            if (mAudioService != null && mAudioService.hasCurrentTrack() && isCurrentPlaylistPlaying() && mLayoutManager != null) {
                // Scrolls to the current item's index in this playlist, found with indexOf.
                mLayoutManager.scrollToPosition(mPlaylist.indexOf(mAudioService.getCurrentItem()));
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            result = true;
        }
        // The shuffle options, and the repeat options with no playlist, leave result false, so the
        // base class's onOptionsItemSelected also handles them.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, not only before a refresh.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs each time one of the managed dialogs is shown. For the info dialog each section,
     * artist, album, year, server info and description, is shown only when its text is non-empty,
     * and the title falls back to track_has_no_title. For the progress dialog it starts the fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is not marked as showing or its view was never
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfoText.setText(trackInfoTitle);
                        } else {
                            trackInfoText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out, restoring the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream whose uri is the last one that failed is not fetched
                        // again. It goes straight to the info dialog with empty server info.
                        // lastBadUrl is set in Radio135734_StreamInfoListener.
                        final boolean validBadUrl = isNewBadUrl(item.uri);
                        if (validBadUrl) {
                            pendingItem = item;
                            final ShoutcastFetchTask task = new ShoutcastFetchTask(new Radio135734_StreamInfoListener(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Non-live tracks are read through Radio135734_MetadataListener: an asset
                        // opens as a file descriptor for AssetInfoTask, anything else goes by uri
                        // to RemoteInfoTask.
                        pendingItem = item;
                        final Radio135734_MetadataListener listener = new Radio135734_MetadataListener(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String filePath = item.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // A dialog restored before the playlist is back has no folder.
                                if (mPlaylist != null && mPlaylist.assetFolder != null && "".equals(mPlaylist.assetFolder) == false) {
                                    // For example a folder radio and a uri a.mp3 give radio/a.mp3.
                                    filePath = mPlaylist.assetFolder + "/" + filePath;
                                }
                                // AssetManager.openFd throws for an asset stored compressed as
                                // well as for one that does not exist; either lands in the catch
                                // below.
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(afd);
                            } catch (IOException e) {
                                // If the asset can't be opened, the task and item are cleared and
                                // the dialog is posted with the item's own title and description.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio135734_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            final RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item an error runnable is posted to the handler and the
                    // failure is logged.
                    if (handler != null) {
                        handler.post(new Radio135734_TrackInfoError(this));
                    }
                    // Send it to analytics.
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The first grant result decides; an empty array means the request was cancelled.
     * pendingSoundType carries the row position from the menu. The pending values are cleared for
     * every request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_AS_NOTIFICATION_SOUND_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_AS_ALARM_SOUND_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Only for an expandable playlist: ads are refreshed, and the manager's stored status picks
     * the next step, re-expanding after EXPANDED and loading with a 24-hour max age after SAVED;
     * any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Restore ads.
            AdManager.refreshAds();

            // Refresh the playlist or load it, depending on its status.
            final PlaylistStatus status = Radio135734_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending item, the last bad url, the info dialog's text and scroll, the refresh
     * flags and the title. The scroll offset is written only while the dialog is showing;
     * otherwise onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent carrying the same player type value used
     * elsewhere, binds the cache service, registers each of the four receivers once, and refreshes
     * the controls. onStop undoes each of these, so the two methods must stay matched.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Set default play mode.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the service.
        if (serviceBound == false && serviceBinding == false) {
            // Set the flag to avoid extra bind calls.
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev508729.app464580.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the audio cache service, which loads this screen's cache file.
        if (cacheServiceBound == false) {
            // cacheServiceBound takes bindService's return value, true when the bind was started,
            // so onStop unbinds even if the connection never arrived.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev508729.app464580.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receiver.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev508729.app464580.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev508729.app464580.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Create and set the broadcast receiver.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev508729.app464580.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * reconcile task, unbinds both services, unregisters the receivers and stops the position
     * updater. The title view and seek bar references are dropped, so the next updateNowPlaying
     * looks them up and takes the title from the service again; the refresh indicator is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Radio135734_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unregister broadcast listeners
        if (serviceBound || serviceBinding) {
            // Unbinds when bound or when a bind is pending, since bindService was called in either
            // case.
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            mCacheService = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (mTimeCurrentView != null) {
            mTimeCurrentView.removeCallbacks(progressUpdater);
        }

        // Reset the track title.
        trackTitleView = null;
        mSeekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {}

}
