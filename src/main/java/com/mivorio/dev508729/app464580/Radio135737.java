/*
 * Plays a radio station's list of streams and tracks. The list is shown in a RecyclerView,
 * playback runs in a bound AudioService, and an AudioCacheService tracks downloads and cache
 * states. A separate playlist manager service loads, expands and saves the list as JSON, and hands
 * the result back through its static current playlist. onStart binds both services and registers
 * four broadcast receivers, and onStop undoes all of it, so services and broadcasts reach the UI
 * only between those calls. The playlist field is shared by the receivers, both service
 * connections, the background cache sync task and the click handlers. Whenever the activity hands
 * its list to the service, it also sets the service's playerType to 3.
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
 * The activity handles clicks on the control buttons itself, and row clicks and row context menus
 * through the PlaylistAdapter callbacks. It passes itself as those listeners when it creates the
 * adapter in refreshTrackList.
 */
public class Radio135737 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * When the cache file has loaded, its entries are checked against the playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Runs when the cache service broadcasts that its cache file has loaded. The
         * cacheConnection callback starts one sync as soon as the service binds, and this second
         * sync repeats the check against the entries that were just loaded.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new task replaces the one in cacheSyncTask. Only the newest task is held in the
            // field, and that is the task onStop cancels.
            Radio135737.this.cacheSyncTask = new CacheSyncTask();
            Radio135737.this.cacheSyncTask.activity = Radio135737.this;
            Radio135737.this.cacheSyncTask.execute();
        }

    }

    /**
     * Turns the player service's broadcasts into UI changes: the play and pause buttons, the
     * blinking time, the seek bar and the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist is the same list as this
            // activity's. While the service plays a list from another screen, this screen's
            // controls stay as they are.
            if(Radio135737.this.isPlayingThisPlaylist() == true) {
                if("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED".equals(action) == true) {
                    String stateText = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.STATE");
                    int typeInt = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant, and NullPointerException when the extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch(state) {
                        case Playing:
                            // Playing reloads the duration, position and progress updater from the
                            // service, shows the pause button, and ends any blinking with the time
                            // left visible.
                            Radio135737.this.refreshPlaybackUi();
                            Radio135737.this.updateControlVisibility(true);
                            if(Radio135737.this.blinker != null) {
                                if(Radio135737.this.currentTimeView != null) {
                                    // stop the blinkin'
                                    Radio135737.this.blinker.stop();
                                    Radio135737.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts the blinking time text,
                            // which signals a held position.
                            Radio135737.this.updateControlVisibility(false);
                            if(Radio135737.this.blinker != null) {
                                Radio135737.this.blinker.start();
                            }
                            break;
                        case Preparing:
                            // Preparing means a new track is starting, so the title is taken from
                            // the service and the seek bar and time are reset to zero before the
                            // first position arrives.
                            if(Radio135737.this.audioService != null) {
                                Radio135737.this.setTrackTitle(Radio135737.this.audioService.getNowPlayingText());
                            }
                            Radio135737.this.updateControlVisibility(true);
                            if(Radio135737.this.blinker != null) {
                                if(Radio135737.this.currentTimeView != null) {
                                    // stop the blinkin'
                                    Radio135737.this.blinker.stop();
                                    Radio135737.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if(Radio135737.this.seekBar != null) Radio135737.this.seekBar.setProgress(0);
                            Radio135737.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so a Stopped broadcast after a restart
                            // has to look the view up again before resetting it.
                            if(Radio135737.this.seekBar == null) Radio135737.this.seekBar = (SeekBar)Radio135737.this.findViewById(R.id.seekbar);
                            if(Radio135737.this.seekBar != null) Radio135737.this.seekBar.setProgress(0);
                            Radio135737.this.setTimeText("0:00");
                            Radio135737.this.updateControlVisibility(false);
                            if(Radio135737.this.blinker != null) {
                                if(Radio135737.this.currentTimeView != null) {
                                    // stop the blinkin'
                                    Radio135737.this.blinker.stop();
                                    Radio135737.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if(Radio135737.this.statusText != null && (Radio135737.this.statusText.equals(Radio135737.this.getString(R.string.no_track)) == false)) {
                                // only clear the status text if is not already set to no track
                                Radio135737.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows so that each row's play indicator
                    // follows the service. recyclerView is set in onCreate before any receiver is
                    // registered.
                    RecyclerView.Adapter adapter = Radio135737.this.recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
                else if("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED".equals(action) == true) {
                    if(Radio135737.this.seekBar != null) {
                        // The seek position uses the same units as the seek bar's maximum, which
                        // refreshPlaybackUi sets from getDuration. TimeFormat turns it into the
                        // shown text.
                        int position = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
                        Radio135737.this.seekBar.setProgress(position);
                        Radio135737.this.setTimeText(TimeFormat.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
                        Radio135737.this.setTimeText(TimeFormat.format(position));
                    }
                }
                else if("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string. Otherwise, while the
                    // service is stopped, the text is blanked unless the status already reads
                    // no_track or is unset. For example, stopped with status "Song A" and incoming
                    // "Song B" shows "", but stopped with status no_track and incoming "Song B"
                    // shows "Song B".
                    if(trackTitle == null || trackTitle.length() == 0) trackTitle = Radio135737.this.getString(R.string.no_track);
                    else if(Radio135737.this.audioService != null && Radio135737.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if(Radio135737.this.statusText == null || (Radio135737.this.statusText.equals(Radio135737.this.getString(R.string.no_track)) == true)) {
                            // don't clear the status text if it's already set to no track
                        }
                        else trackTitle = "";
                    }
                    Radio135737.this.setTrackTitle(trackTitle);
                }
                else if("com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED".equals(action) == true) {
                    // track changes are shown through the now playing text broadcast
                }
                else if("com.mivorio.dev508729.app464580.broadcast.ERROR".equals(action) == true) {
                    String message = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE");
                    // An error message takes the title's place. A broadcast without a message
                    // leaves the title unchanged.
                    if(message != null) Radio135737.this.setTrackTitle(message);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // results of setting a ringtone are not shown in the UI
            if(!"com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev508729.app464580.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
     * expandPlaylist and savePlaylist. A loaded or expanded list does not travel in the intent: it
     * is read from Radio135737_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {
                // serviceHasThisPlaylist stays true when the service is bound and either holds no
                // list or holds this same list. It is false when the service is unbound or plays a
                // different list, so the later setPlaylist call never runs on a null service.
                boolean serviceHasThisPlaylist = true;
                if(Radio135737.this.audioService == null) {
                    serviceHasThisPlaylist = false;
                }
                else {
                    Playlist servicePlaylist = Radio135737.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.isSamePlaylist(Radio135737.this.playlist) == false) {
                        serviceHasThisPlaylist = false;
                    }
                }
                // Every load takes the repeat and shuffle modes from getRepeatMode and
                // getPlaybackMode, whatever the stored list held.
                Playlist.RepeatMode repeatMode = Radio135737.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio135737.this.getPlaybackMode();
                // A null current playlist leaves everything as it was, including the list shown on
                // screen.
                Playlist currentPlaylist = Radio135737_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    Radio135737.this.playlist = currentPlaylist;
                    Radio135737.this.playlist.repeatMode = repeatMode;
                    Radio135737.this.playlist.shuffleMode = shuffleMode;
                    // Synchronizing before the rows are drawn lets the loaded list take the
                    // service's current index and playback state, so the highlighted row matches
                    // what is actually playing.
                    Radio135737.this.synchronizePlaylist(Radio135737.this.playlist);
                    Radio135737.this.refreshTrackList();
                    // The cache states are rechecked against the new list only if the cache
                    // service is already bound. Otherwise the sync started by cacheConnection
                    // covers it.
                    if(Radio135737.this.audioCacheService != null) {
                        Radio135737.this.cacheSyncTask = new CacheSyncTask();
                        Radio135737.this.cacheSyncTask.activity = Radio135737.this;
                        Radio135737.this.cacheSyncTask.execute();
                    }
                    // The list is saved straight back, so the stored copy carries the repeat and
                    // shuffle modes that were just applied.
                    Radio135737.this.savePlaylist();
                    if(serviceHasThisPlaylist == true) {
                        Radio135737.this.audioService.setPlaylist(Radio135737.this.playlist);
                        Radio135737.this.audioService.playerType = 3;
                    }
                    Radio135737.this.refreshPlaybackUi();
                    // If the service is paused on this list, the time text starts blinking, just
                    // as a Paused broadcast would do.
                    if(Radio135737.this.audioService != null && Radio135737.this.isPlayingThisPlaylist() == true && Radio135737.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(Radio135737.this.blinker != null) {
                            Radio135737.this.blinker.start();
                        }
                    }
                }
            }
            else if("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
                // The playlist could not be loaded, so expand it to recreate it
                Radio135737.this.expandPlaylist();
            }
            else if("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
                // Does the same as the loaded case, except that no cache sync runs and nothing is
                // saved here; the expand request already asked the manager to save after
                // expanding.
                boolean serviceHasThisPlaylist = true;
                if(Radio135737.this.audioService == null) {
                    serviceHasThisPlaylist = false;
                }
                else {
                    Playlist servicePlaylist = Radio135737.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.isSamePlaylist(Radio135737.this.playlist) == false) {
                        serviceHasThisPlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = Radio135737.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio135737.this.getPlaybackMode();
                Playlist currentPlaylist = Radio135737_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    Radio135737.this.playlist = currentPlaylist;
                    Radio135737.this.playlist.repeatMode = repeatMode;
                    Radio135737.this.playlist.shuffleMode = shuffleMode;
                    Radio135737.this.synchronizePlaylist(Radio135737.this.playlist);
                    Radio135737.this.refreshTrackList();
                    if(serviceHasThisPlaylist == true) {
                        Radio135737.this.audioService.setPlaylist(Radio135737.this.playlist);
                        Radio135737.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no list, so it cannot keep
                // spinning after a failed or empty expansion.
                Radio135737.this.stopRefreshSpinner();
            }
            else if("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true) {
            }
            else if("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.broadcast.ERROR".equals(action) == true) {
                String statusString = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // The status extra holds the name of a PlaylistStatus constant. Of the error
                    // statuses, only ERROR_EXPANDING changes the UI, by ending the refresh
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Radio135737.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Synchronizes the cache status with the local file status
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute. doInBackground and onPostExecute read the playlist, the
         * services and the list view through this reference.
         */
        Radio135737 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist on a background thread and updates each item's cache entry. The
            // result is true if any entry changed, and onPostExecute uses it to decide whether to
            // redraw the rows.
            boolean needsRefresh = false;
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both settings are read once per run and apply to every item in the loop.
                boolean keepDownloads = CacheSettings.keepDownloads();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean serviceIsPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is the comparison
                    // target, so no item in this list is treated as the service's current track.
                    AudioItem serviceCurrentTrack = (serviceIsPlayingThisList == true ? audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = playlist.size();
                    // The loop checks isCancelled on each step, so cancelling the task in onStop
                    // ends the walk at the next item.
                    for (int i = 0; (i < trackCount) && (this.isCancelled() == false); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsPlayingInService = item.isSameTrack(serviceCurrentTrack);
                            if (this.activity.audioCacheService.hasItem(uri) == true) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded == true) {
                                    // reset the CacheItem if the file is not kept on local storage
                                    boolean fileExists = keepDownloads && this.activity.cachedFileExists(uri);
                                    if (fileExists == false) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        needsRefresh = true;
                                    } else {
                                        // ALREADY_IN_CACHE tells the rows and the player of the file.
                                        this.activity.audioCacheService.download(uri, false, false);
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only with auto download enabled,
                                // and only for downloadable items that are not live streams.
                                if (autoDownload == true && state == CacheItem.CacheState.QUEUED) {
                                    // automatic downloading is enabled, so start downloading queued items
                                    if (item.isDownloadable() == true && item.trackType.isLiveStream() == false) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // Items may get stuck in one of these states
                                    // if the activity paused before the transition
                                    // to STOPPED was transmitted
                                    if ((serviceIsPlayingThisList == false) || (itemIsPlayingInService == false)) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // keep the state of the item playing in the service correct
                            if (serviceIsPlayingThisList == true && itemIsPlayingInService == true) {
                                if (audioService.isPlaying() == true) {
                                    if (audioService.isStreaming() == true) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needsRefresh = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needsRefresh = true;
                                    }
                                } else if (audioService.isPaused() == true) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // without the service, only the cached files can be checked
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && (this.isCancelled() == false); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri) == true
                                    && this.activity.audioCacheService.getItem(uri).downloaded == true) {
                                // reset the CacheItem if the file is not kept on local storage
                                boolean fileExists = keepDownloads && this.activity.cachedFileExists(uri);
                                if (fileExists == false) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    needsRefresh = true;
                                } else {
                                    // ALREADY_IN_CACHE tells the rows and the player of the file.
                                    this.activity.audioCacheService.download(uri, false, false);
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed so it can pass through the untyped AsyncTask result.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. Rows are redrawn only when the task was not cancelled,
            // something changed and the list view still exists.
            Boolean needsRefresh = (Boolean)result;
            if(this.isCancelled() == false && needsRefresh.booleanValue() == true && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.AccessChecker licenseChecker = new MivorioActivity.AccessChecker();
    /**
     * Set by applyThemeColors and used as the background of the controls bar.
     */
    private int controlsBackground;
    /**
     * Holds the last text given to setTrackTitle. It is saved under StatusText, restored in
     * onCreate, and compared with no_track by the state and text receivers.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved in onSaveInstanceState, reset to 0 for each
     * new result, and reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. They are filled by updateTrackInfo or by
     * the info tasks, saved with the instance state, and read in onPrepareDialog. Each empty one
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is being fetched. It is non-null only while a lookup is
     * pending, and being saved lets a restored activity resume the lookup.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup. Dialog 3's cancel listener, stopTrackInfoRequests and onDestroy
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with an item's uri by isNewErrorPage. It is saved with the instance state and may
     * be set from another thread, hence volatile.
     */
    volatile String lastBadPage;
    /**
     * True when the list comes from the playlist manager, which loads, expands and saves it. False
     * when onCreate builds the list directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * A one-shot flag: on a fresh start the first track plays once, in refreshTrackList or
     * onServiceConnected, whichever first finds both the list and the service.
     */
    private boolean needsRefresh;
    /**
     * Set when the activity hands over its state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner once the item is there.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for lists the
     * manager can expand.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be shown. It is saved so a recreated activity fills the
     * dialog again.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheSession playlistStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate reads the index from AppSettings. It selects the station name used
     * in share texts.
     */
    int stationId = -1;
    /**
     * The pending ringtone action: 1 for ringtone, 2 for notification sound, 3 for alarm sound. It
     * is -1 when nothing is pending and doubles as the permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Despite its name, it holds the list position of the track waiting to be set as a sound. It
     * is -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Replaced in onStart by the saved default play mode. With DOWNLOAD, a row click downloads the
     * track instead of streaming it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * serviceBound is true between the connection callbacks. bindRequested is true from the bind
     * call on, so onStop unbinds even if the service never connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags are only set here, so the context menu offers Track info and Share but never the
     * ringtone, notification or alarm entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * The visibility the next blink tick applies to the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate. It stays -1 if no display was found.
     */
    private int displayRotation = -1;

    /**
     * Receives the player service when the bind from onStart or playTrack completes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, and get may return null. The checks
            // below allow for a null service.
            Radio135737.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Radio135737.this.serviceBound = true;
            Radio135737.this.refreshPlaybackUi();
            // A service already paused on this list is shown with a blinking time, as after a
            // Paused broadcast.
            if(Radio135737.this.audioService != null && Radio135737.this.isPlayingThisPlaylist() == true && Radio135737.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(Radio135737.this.blinker != null) {
                    Radio135737.this.blinker.start();
                }
            }
            if(Radio135737.this.playlist != null && Radio135737.this.audioService != null)  {
                Playlist servicePlaylist = Radio135737.this.audioService.getPlaylist();
                // When the service holds a non-empty list, it keeps it. If that list is this one,
                // the activity adopts the service's copy so its current index and state are used.
                // A different list is left alone. Only an empty or missing service list is
                // replaced by this activity's list.
                if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if(Radio135737.this.playlist.isSamePlaylist(servicePlaylist) == true) {
                        // the service is already playing this list, so use its state
                        Radio135737.this.playlist = servicePlaylist;
                        Radio135737.this.audioService.playerType = 3;
                        Radio135737.this.audioService.setAutoPlay(false);
                        // Update the track list view
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio135737.this.recyclerView.getAdapter();
                        if(adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // the service has no playlist, so hand it the activity's list
                    Radio135737.this.audioService.setPlaylist(Radio135737.this.playlist);
                    Radio135737.this.audioService.playerType = 3;
                    Radio135737.this.audioService.setAutoPlay(false);
                }
                // On a fresh start the first track plays at most once, as soon as both the list and
                // the service exist. refreshTrackList has the same one-shot rule.
                if(Radio135737.this.needsRefresh == true) {
                    boolean playlistMatches = Radio135737.this.playlist.isSamePlaylist(Radio135737.this.audioService.getPlaylist());
                    // For example: a stopped service plays track 0; a service paused on another
                    // list plays track 0; a service that is playing, or paused on this list, is
                    // left as it is. Either way the flag is cleared, so this check runs at most
                    // once.
                    if(Radio135737.this.audioService.isStopped() == true || (Radio135737.this.audioService.isPaused() == true && playlistMatches == false)) {
                        Radio135737.this.playTrack(0);
                    }
                    Radio135737.this.needsRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps pointing at the old service until
            // onDestroy clears it.
            Radio135737.this.serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is stored before requestCache, because the sync task below and the
            // LOADED broadcast both read it.
            Radio135737.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Radio135737.this.cacheBound = true;
            // Asks the service for this activity's own cache file. When loading finishes, the
            // LOADED broadcast starts another sync through AudioCacheServiceReceiver.
            Radio135737.this.audioCacheService.requestCache("Radio135737_cache.dat");
            // With the cache service at hand, the list's cache states are brought in line with the
            // files and the player. onStop cancels the task.
            Radio135737.this.cacheSyncTask = new CacheSyncTask();
            Radio135737.this.cacheSyncTask.activity = Radio135737.this;
            Radio135737.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // onStop only unbinds while cacheBound is true, so clearing it here prevents a second
            // unbind after the service drops.
            Radio135737.this.cacheBound = false;
            Radio135737.this.playlistStore = null;
        }

    };

    /**
     * Each run flips the time text between visible and invisible, so two runs make one full on and
     * off cycle. The Playing, Preparing and Stopped handlers stop it and leave the text visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if(Radio135737.this.currentTimeView != null) {
                if(Radio135737.this.blinkVisible == true) Radio135737.this.currentTimeView.setVisibility(View.VISIBLE);
                else Radio135737.this.currentTimeView.setVisibility(View.INVISIBLE);
                Radio135737.this.blinkVisible = !(Radio135737.this.blinkVisible);
            }
        }
    });

    /**
     * Updates the text view with the playing time of the current song
     */
    private Runnable progressUpdater = new Runnable() {
        // Shows the service position once and reposts itself every 1000 ms, but only while the
        // service is playing. After a pause or stop the chain ends by itself, and
        // refreshPlaybackUi starts it again.
        @Override
        public final void run() {
            if(Radio135737.this.audioService != null) {
                if(Radio135737.this.seekBar != null) {
                    int currentPosition = Radio135737.this.audioService.getPosition();
                    // A position of -1 means the service has no position, and the text shows 0:00.
                    if(currentPosition != -1) {
                        Radio135737.this.seekBar.setProgress(currentPosition);
                        Radio135737.this.setTimeText(TimeFormat.format(currentPosition));
                    }
                    else {
                        Radio135737.this.seekBar.setProgress(currentPosition);
                        Radio135737.this.setTimeText("0:00");
                    }
                    if(Radio135737.this.audioService.isPlaying() == true) {
                        Radio135737.this.seekBar.postDelayed(this, 1000);  // 1000 ms delay
                    }
                }
                else {
                    int currentPosition = Radio135737.this.audioService.getPosition();
                    if(currentPosition != -1) {
                        Radio135737.this.setTimeText(TimeFormat.format(currentPosition));
                    }
                    else Radio135737.this.setTimeText("0:00");
                    if(Radio135737.this.audioService.isPlaying() == true) {
                        Radio135737.this.currentTimeView.postDelayed(this, 1000);  // 1000 ms delay
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. A valid row either starts a download or plays the track.
        if(position >= 0) {
            AudioItem item = (this.playlist != null ? this.playlist.getItem(position) : null);
            // In Download mode a downloadable track takes the context menu's "Download and play".
            if(this.playerType == PlayerType.DOWNLOAD && this.audioCacheService != null && item != null && item.isDownloadable() == true && item.trackType.isLiveStream() == false) {
                this.audioCacheService.download(item.uri, false, true);
            }
            else this.playTrack(position);

            //Report playing
            String event = Radio135737.getAnalyticsEvent();
            String name = this.getString(R.string.Radio135737_activity_title);
            // Analytics gets fixed category, action and label strings, whatever row was clicked.
            Analytics.logEvent("Radio", "Play", "Radio135737");
        }
    }

    @Override
    protected final void applyThemeColors(int controlsColor, int toolbarColor) {
        // A controls color of -1 leaves the bar as it is. A toolbar color of -1 makes
        // applyToolbarColor take the color from the theme.
        if(controlsColor != -1) {
            this.controlsBackground = controlsColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.controlsBackground);
            }
        }
        this.applyToolbarColor(toolbarColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry is added with its action as the group id and the row position as the item id.
        // onContextItemSelected reads both back. Menu.NONE is 0, so the groups are 6 for track
        // info, 1 ringtone, 2 notification, 3 alarm and 4 share.
        if(this.playlist != null && this.playlist.isValidIndex(position) == true) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.NONE + 5 + 1, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);
            if(this.ringtoneAllowed == true) {
                // The ringtone entry is added only when isNonPhoneDevice is true, which means the
                // device reports a phone type or offers no telephony service.
                if(this.isNonPhoneDevice() == true) {
                    menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if(this.notificationAllowed == true) {
                menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(this.alarmAllowed == true) {
                menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(this.shareAllowed == true) {
                menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        // The class names come from the shared resource array, not from this class.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTypeName() {
        return "Radio";
    }

    @Override
    protected final String getActivityTitle() {
        String title = this.getString(R.string.Radio135737_activity_title);
        return title;
    }

    @Override
    protected final boolean isAccessAllowed() {
        // Access is decided by the shared static checker with the argument "none".
        return Radio135737.licenseChecker.checkAccess(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        // Below API 23 the write permission counts as granted. From API 23 on,
        // Settings.System.canWrite decides.
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    // true when the device can take a ringtone (telephony present or unknown)
    private boolean isNonPhoneDevice() {
        // A missing TelephonyManager counts as true, like any phone type other than
        // PHONE_TYPE_NONE.
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // If the permission is now granted and an action is pending, the storage permission step
        // continues; otherwise the pending action is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings() == true) {
                if(this.pendingPermissionType == -1 || this.pendingRequestCode == -1) {}
                else this.handleRingtonePermission(this.pendingPermissionType, this.pendingRequestCode);
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. The controls stub is inflated before the buttons are looked
        // up, the list view exists before any list is shown, and the saved state is read before
        // choosing how to load the list.
        super.onCreate(savedInstanceState);
        this.setActivityTitle(R.string.Radio135737_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id from their own layout instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if(inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The three buttons send their clicks to onClick. Any button missing from the layout is
        // skipped.
        if(this.playButton == null) this.playButton = (ImageButton)this.findViewById(R.id.play);
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null) this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if(this.stopButton == null) this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The station index is read only once, while still -1.
        if(this.stationId == -1) this.stationId = AppSettings.getActivityIndex(this);
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadPage = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored if a lookup was pending or the dialog was open. In
            // either case the list is loaded with a maximum age of 0.
            restoringTrackInfo = (this.pendingTrack != null) || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reports anything.
            if(this.statusText != null) this.setTrackTitle(this.statusText);
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // a fresh start plays the first track once the list and the service are ready
        this.needsRefresh = (savedInstanceState == null);
        // If the manager is idle, an expandable list is loaded from its saved file. The maximum
        // age is 1000*60*60*24 = 86,400,000 ms, one day, or 0 while track info is being restored.
        // Any other list is built directly from the resource arrays.
        if(Radio135737_PlaylistManager.isLoading(this) == false) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio135737_track_types, R.array.Radio135737_track_files);
            if(this.playlistExpandable == true) {
                this.needRefreshAction = true;
                long maxAge = 1000 * 60 * 60 * 24;
                if(this.showingTrackInfo == true || restoringTrackInfo == true) maxAge = 0;
                this.loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Radio135737/radio_playlist_464580_508729_135737";
                int uriListId = R.array.Radio135737_track_files;
                int titleListId = R.array.Radio135737_track_titles;
                int descriptionListId = R.array.Radio135737_track_descriptions;
                int typeListId = R.array.Radio135737_track_types;
                builder = builder.addTracks(this, uriListId, titleListId, descriptionListId, typeListId);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = this.getPlaybackMode();
                builder.repeatMode = this.getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                // The built list is shown at once. refreshTrackList may also start the first
                // track, but only if the service is already bound.
                this.playlist = builder.build();
                this.refreshTrackList();
            }
        }
        else {
            // The manager is busy, and its broadcast will deliver the list. Only a fresh start
            // works out whether the refresh action is needed; a restored start keeps the saved
            // flags.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio135737_track_types, R.array.Radio135737_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if(Radio135737_PlaylistManager.isExpanding(this) == true) {
                this.startRefreshSpinner();
            }
        }
        // The volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.setupContentAd(this, adLayout);

        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes the buttons, title and time take their color from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info fields and dialog 3 shows progress while they are fetched.
        // Both ids are used with showDialog and removeDialog elsewhere in this class.
        Dialog floatingDialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                Radio135737.this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                floatingDialog = new android.support.v7.app.AlertDialog.Builder(this).a().a(Radio135737.this.trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                // Both listeners clear showingTrackInfo, so after the dialog
                                // closes the saved state no longer marks it as shown.
                                Radio135737.this.showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                Radio135737.this.showingTrackInfo = false;
                            }
                        }).b();
                return floatingDialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                floatingDialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog(3) creates it fresh. If no task is running, nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if(Radio135737.this.infoTask != null) {
                            Radio135737.this.infoTask.cancel(true);
                            Radio135737.this.infoTask = null;
                            Radio135737.this.pendingTrack = null;
                            Radio135737.this.removeDialog(3);
                        }
                    }
                });
                return floatingDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is shown as an action with its icon, or removed when shareMenuVisible is false.
        if(this.shareMenuVisible == true) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        // The refresh item is kept only for lists the manager can expand. A spinner requested
        // earlier starts now that the item exists.
        if(this.needRefreshAction == true) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshSpinning == true) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateCommonOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup is cancelled and the service reference dropped. onStop has already unbound
        // the service.
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = false;

        switch (item.getItemId()) {
            case R.id.share:
                itemSelected = true;
                String shareString = "";
                // The share text comes from, in order: the service's now playing text plus a
                // shareable uri, the list's current item through buildNowPlayingText, or the
                // station name. For example, with no service track and no current index it becomes
                // listening_to with the station name.
                if(this.audioService != null && this.audioService.hasCurrentTrack() == true) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(this.getString(R.string.no_track)) == false)) {
                        shareString = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if((current != null) && (current.hasShareableUri() == true)) {
                        if(shareString.length() > 0) shareString += " ";
                        shareString += current.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareString = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if(shareString.length() == 0) shareString = this.getString(R.string.listening_to, AppSettings.getStationName(this, this.stationId));
                Intent listIntent = new Intent();
                listIntent.setAction(Intent.ACTION_SEND);
                listIntent.setType("text/plain");
                listIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                this.startActivity(listIntent);
                break;
            case R.id.stop:
                // stop the audio service
                itemSelected = true;
                if(this.audioService != null) {
                    // The stop action is sent as a service start intent, so it reaches the service
                    // even though it is called while bound.
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            case R.id.refresh:
                itemSelected = true;
                // The scroll position is saved first, so the rebuilt list can scroll back to it.
                // expandPlaylist then starts the spinner.
                this.savePosition();
                this.expandPlaylist();

                //Report refresh
                String event = Radio135737.getAnalyticsEvent();
                String name = this.getString(R.string.Radio135737_activity_title);
                Analytics.logEvent("Radio", "Refresh", "Radio135737");
                Analytics.logEvent("Radio", "Refresh", null);
                break;
            case R.id.shuffle_mode_on:
                // The shuffle entries set the mode on this list and on the service's list, then
                // save it.
                this.applyPlaybackMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                break;
            case R.id.shuffle_mode_off:
                this.applyPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                break;
            // The repeat entries apply only when a list exists, and only then count as handled.
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    itemSelected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    itemSelected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    itemSelected = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls to the service's current track only when the service plays this list.
                // Otherwise a toast says there is no current track.
                if(this.audioService != null && this.audioService.hasCurrentTrack() == true && this.isPlayingThisPlaylist() == true && this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(this.playlist.indexOf(this.audioService.getCurrentItem()));
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                itemSelected = true;
                break;
            default:
                break;
        }
        // Anything not handled here is passed to the base class.
        return itemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The scroll position and the playback state are saved each time the activity leaves the
        // foreground.
        super.onPause();
        this.savePosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills each section of the track info dialog from its field. An empty field hides
                // that section's heading, divider line and text. The title falls back to
                // track_has_no_title.
                if(this.showingTrackInfo == true && this.trackInfoView != null) {
                    View currentView = this.trackInfoView;
                    TextView t = (TextView)currentView.findViewById(R.id.title_text);
                    if(t != null) {
                        if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) t.setText(this.trackInfoTitle);
                        else t.setText(this.getString(R.string.track_has_no_title));
                    }
                    currentView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View currentView2 = this.trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if(currentView != null) currentView.setVisibility(View.VISIBLE);
                        if(currentView2 != null) currentView2.setVisibility(View.VISIBLE);
                        if(t != null) {
                            t.setText(this.trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(currentView != null) currentView.setVisibility(View.GONE);
                        if(currentView2 != null) currentView2.setVisibility(View.GONE);
                        if(t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    currentView = trackInfoView.findViewById(R.id.album_heading);
                    currentView2 = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if(currentView != null) currentView.setVisibility(View.VISIBLE);
                        if(currentView2 != null) currentView2.setVisibility(View.VISIBLE);
                        if(t != null) {
                            t.setText(this.trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(currentView != null) currentView.setVisibility(View.GONE);
                        if(currentView2 != null) currentView2.setVisibility(View.GONE);
                        if(t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    currentView = trackInfoView.findViewById(R.id.year_heading);
                    currentView2 = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(currentView != null) currentView.setVisibility(View.VISIBLE);
                        if(currentView2 != null) currentView2.setVisibility(View.VISIBLE);
                        if(t != null) {
                            t.setText(this.trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(currentView != null) currentView.setVisibility(View.GONE);
                        if(currentView2 != null) currentView2.setVisibility(View.GONE);
                        if(t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    currentView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    currentView2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(currentView != null) currentView.setVisibility(View.VISIBLE);
                        if(currentView2 != null) currentView2.setVisibility(View.VISIBLE);
                        if(t != null) {
                            t.setText(this.trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(currentView != null) currentView.setVisibility(View.GONE);
                        if(currentView2 != null) currentView2.setVisibility(View.GONE);
                        if(t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    currentView = trackInfoView.findViewById(R.id.description_heading);
                    currentView2 = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if(currentView != null) currentView.setVisibility(View.VISIBLE);
                        if(currentView2 != null) currentView2.setVisibility(View.VISIBLE);
                        if(t != null) {
                            t.setText(this.trackInfoDescription);
                            t.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text. Scrolling earlier would be clamped to the old
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio135737.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(currentView != null) currentView.setVisibility(View.GONE);
                        if(currentView2 != null) currentView2.setVisibility(View.GONE);
                        if(t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Starts the lookup for pendingTrack. A live stream is queried with
                // ShoutcastFetchTask unless its uri equals lastBadPage, in which case it is shown
                // at once with empty info. Other tracks read their tags with AssetInfoTask or
                // RemoteInfoTask.
                final AudioItem current = this.pendingTrack;
                if(current != null) {
                    if(current.trackType.isLiveStream() == true) {
                        if(this.isNewErrorPage(current.uri) == true) {
                            this.pendingTrack = current;
                            ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(new ShoutcastInfoListener(this, current));
                            this.infoTask = fetchTask;
                            fetchTask.execute(new String[]{current.uri});
                        }
                        else {
                            this.showTrackInfo(current, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        this.pendingTrack = current;
                        MetadataDialogCallback response = new MetadataDialogCallback(this, current);
                        if(current.isAsset() == true) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(response);
                            this.infoTask = assetInfoTask;
                            try {
                                String uri = current.uri;
                                String folder = this.playlist != null ? this.playlist.assetFolder : null;
                                // Assets sit under the list's asset folder. For example, folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3". An empty or null
                                // folder leaves the uri as it is.
                                if((folder != null) && ("".equals(folder) == false)) uri = folder + "/" + uri;
                                assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
                            }
                            catch(IOException ioe) {
                                ioe.printStackTrace();
                                this.infoTask = null;
                                this.pendingTrack = null;
                                // The fallback is posted rather than run here, so its removal of
                                // this dialog runs after showDialog has finished preparing it.
                                if(this.handler != null) {
                                    this.handler.post(new TrackInfoFallbackRunnable(this, current));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(response);
                            this.infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{current.uri});
                        }
                    }
                }
                else {
                    // Without a pending track there is nothing to look up, so an error runnable is
                    // posted and the event is logged.
                    if(this.handler != null) {
                        this.handler.post(new TrackInfoErrorRunnable(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result =  super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1, 2 and 3 are the pending action types passed in
        // handleRingtonePermission. pendingRequestCode still holds the row position. Other codes
        // go to the base class.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save as regular ringtone
                    this.setAsRingtoneType(this.pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save as notification
                    this.setAsRingtoneType(this.pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save as alarm
                    this.setAsRingtoneType(this.pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared whether the permission was granted or not.
        this.pendingPermissionType = -1;
        this.pendingRequestCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-loaded lists are refreshed when the activity comes back. Status EXPANDED
        // expands the list again, SAVED loads it with a one-day maximum age, and any other status
        // does nothing.
        if(this.playlistExpandable == true) {
            AdManager.refreshAds();
            PlaylistStatus status = Radio135737_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                this.loadPlaylist(maxAge);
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
        // Marks that the instance is being kept across a configuration change. onPause clears the
        // flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup is saved so onCreate can see it and load the list with a maximum age of
        // 0.
        if(this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadPage);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll position is read from the view only while it is shown. Otherwise the
        // last stored value is saved.
        if(this.showingTrackInfo == true && this.trackInfoView != null) {
            View currentView = this.trackInfoView.findViewById(R.id.scrollview);
            if(currentView != null) {
                this.trackInfoScrollY = currentView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again on each start, so a changed preference applies from
        // the next start on.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindRequested keeps a second bind from being requested while the first one is still
        // pending.
        if(this.serviceBound == false && this.bindRequested == false) {
            this.bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev508729.app464580.audio.action.START", null, this, AudioService.class);
            // Player type 3 matches the playerType value this activity writes into the service
            // everywhere else.
            serviceIntent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start too. Its connection asks for this activity's
        // cache file and starts the cache sync, and onStop unbinds it.
        if(this.cacheBound == false) {
            Intent cacheIntent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // onStop skips the unbind.
            this.cacheBound = this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null. onStop unregisters and nulls all
        // four, so every start registers each one exactly once.
        if(this.audioReceiver == null) {
            // subscribe to service status broadcasts
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new Radio135737.AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, statusIntentFilter);
            }
        }
        if(this.cacheReceiver == null) {
            // subscribe to cache loaded broadcasts
            IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev508729.app464580.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new Radio135737.AudioCacheServiceReceiver();
            if(this.cacheReceiver != null) {
                this.registerReceiver(this.cacheReceiver, cacheIntentFilter);
            }
        }
        if(this.ringtoneReceiver == null) {
            // subscribe to ringtone setting broadcasts
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev508729.app464580.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Radio135737.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if(this.playlistReceiver == null){
            // subscribe to playlist manager status broadcasts
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistManagerIntentFilter);
            }
        }
        // Brings the controls up to date at once if the service is already connected.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is still saving.
        if(this.playlistExpandable == true && Radio135737_PlaylistManager.isSaving(this) == false) {
            this.savePlaylist();
        }
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even when only a bind was requested, because every bindService call must be
        // matched by an unbind.
        if(this.serviceBound == true || this.bindRequested == true) {
            // detach service from the UI
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if(this.cacheBound == true) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if(this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if(this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Stops the progress updater chain that was posted on the time view.
        if(this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        // Dropping these views makes refreshPlaybackUi look them up again and fill in the title on
        // the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        // stop the refresh spinner if it is running
        this.stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {}

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the list file if the stored copy is no older than maxAgeMillis.
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent playlistIntent = new Intent("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.action.LOAD", null, this, Radio135737_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio135737_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(playlistIntent);
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.action.SAVE", null, this, Radio135737_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio135737_playlist.json");
        // The list is handed over through setCurrentPlaylist before the service starts. The intent
        // carries only the file name.
        Radio135737_PlaylistManager.setCurrentPlaylist(Radio135737.this.playlist);
        this.startService(playlistIntent);
    }

    private void expandPlaylist() {
        // Sends the application context, so the expand request does not depend on this activity.
        // An empty list with the id and modes is placed first, and the intent names the resource
        // arrays the manager expands from.
        Intent playlistIntent = new Intent("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio135737_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Radio135737/radio_playlist_464580_508729_135737";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaybackMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Radio135737_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID", R.array.Radio135737_track_files);
        playlistIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio135737_track_titles);
        playlistIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio135737_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio135737_track_types);
        playlistIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio135737_playlist.json");
        // Asks the manager to save the result as well, which is why the EXPANDED handler does not
        // save.
        playlistIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistIntent);
        this.startRefreshSpinner();
    }

    private void refreshTrackList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                // The adapter is created once and then only given the new list, so rows redraw
                // without replacing the adapter.
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio135737);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                // Scrolls to the row saved by savePosition, or to row 0 if none was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if(this.needsRefresh == true && this.playlist != null && this.audioService != null) {
                boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // start the first track if the service is stopped, or paused on another list
                if(this.audioService.isStopped() == true || (this.audioService.isPaused() == true && playlistMatches == false)) {
                    this.playTrack(0);
                }
                this.needsRefresh = false;
            }
        }
    }

    // Brings the given playlist in line with the playlist the service is playing
    private void synchronizePlaylist(Playlist resultPlaylist) {
        if (this.audioService != null && resultPlaylist != null) {
            // If the service holds a different list, the method returns without changing it. If it
            // holds no list, resultPlaylist is simply handed over.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list isIdentical to this activity's list, no index needs
                // reconciling, and only the playback state is copied below.
                if (servicePlaylist.isIdentical((Object)this.playlist) == false) {
                    if (servicePlaylist.isSamePlaylist(resultPlaylist) == false) {
                        return;
                    }
                    // The list is the same, but the order may have changed,
                    // so find the service's current track in the resultPlaylist
                    int listIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise the item is searched in resultPlaylist, first as a track and
                    // then by uri. For example, if the track sits at index 5 in a reordered result
                    // list, setCurrentIndex(5) is called.
                    if (listIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(listIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            listIndex = resultPlaylist.indexOf(currentTrack);
                            if (listIndex == -1) {
                                // fall back to matching by url
                                listIndex = resultPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else listIndex = -1;
                    }
                    if (resultPlaylist.isValidIndex(listIndex) == true) {
                        resultPlaylist.setCurrentIndex(listIndex);
                    }
                }
                // The playback state is copied even when the lists are identical, so rows show
                // whether the track is playing or paused.
                resultPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Runs when the service holds this list or no list. The service then plays from the
            // synchronized object.
            this.audioService.setPlaylist(resultPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void refreshPlaybackUi() {
        // onStop drops the seek bar, so it is looked up again here.
        if(this.seekBar == null) this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.audioService != null && this.isPlayingThisPlaylist() == true) {
            if(this.audioService.hasCurrentTrack() == true) {
                if(this.seekBar != null) {
                    this.seekBar.setMax(this.audioService.getDuration());
                }
                // update track title if not already set
                if(this.trackTitleView == null) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    this.setTrackTitle(trackTitle);
                }
                int currentPosition = this.audioService.getPosition();
                if(currentPosition != -1) {
                    this.setTimeText(TimeFormat.format(currentPosition));
                }
                else this.setTimeText("0:00");
                // Any earlier updater chain is removed before a new one is posted, so only one
                // chain runs at a time.
                if(this.audioService.isPlaying() == true) {
                    if (this.currentTimeView != null) {
                        this.currentTimeView.removeCallbacks(this.progressUpdater);
                        this.currentTimeView.postDelayed(this.progressUpdater, 1000);  // 1000 ms delay
                    }
                }
            }
            else this.setTimeText("0:00");
            // Shows pause while the service is playing and play otherwise.
            this.updateControlVisibility(this.audioService.isPlaying());
        }
    }

    // Check to see if the current service playlist matches the activity playlist
    private boolean isPlayingThisPlaylist() {
        // Same-list check on the playlists themselves. False whenever the service or the list is
        // missing.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void savePosition() {
        if(this.layoutManager != null) {
            // Saves the first row that is completely visible, or 0 if none is, together with the
            // list's playback state and current index, in this activity's private preferences.
            int listVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listVisiblePosition == RecyclerView.NO_POSITION) listVisiblePosition = 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listVisiblePosition);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        int currentIndex = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int i = v.getId();
            if (i ==R.id.play) {
                if(this.audioService != null) {
                    // Play hands this list to the service and starts it at the list's current
                    // index. That index is 0 if there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = 0;
                    if (this.playlist != null) currentTrack = this.playlist.getCurrentIndex();
                    playIntent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);

                    //Report playing
                    String event = Radio135737.getAnalyticsEvent();
                    String name = this.getString(R.string.Radio135737_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio135737");
                }
            }
            else if ( i ==R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
            else if ( i ==R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            else if ( i ==R.id.prev) {
                // Previous and next go through the service when it plays this list. Otherwise only
                // the list's current index moves and the rows redraw, and nothing starts playing.
                if(this.isPlayingThisPlaylist() == true) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    this.startService(prevIntent);
                }
                else if(this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( i ==R.id.next) {
                if(this.isPlayingThisPlaylist() == true) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    this.startService(nextIntent);
                }
                else if(this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( i ==R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
                // on.
                Playlist.ShuffleMode mode = this.getPlaybackMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String msg = this.getString(R.string.audio_shuffle_is_on);
                    this.applyPlaybackMode(Playlist.ShuffleMode.SHUFFLE, msg);
                } else {
                    String msg = this.getString(R.string.audio_shuffle_is_off);
                    this.applyPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            }
            else if ( i ==R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        this.applyRepeatMode(mode, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        this.applyRepeatMode(mode, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        this.applyRepeatMode(mode, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = true;
        // The item id is the row position and the group id is the action, as set in
        // onCreateItemContextMenu. Items with id -1 go to the base class.
        int position = item.getItemId();
        if(position != -1) {
            switch(item.getGroupId()) {
                // Each sound action first needs the write-settings permission, then the storage
                // permission, and only then sets the sound. A missing permission is requested and
                // the action waits in the pending fields.
                case 1:
                    if(this.ringtoneAllowed == true) {
                        if(this.canWriteSettings() == false) {
                            this.requestWriteSettingsPermission(1, position);
                        }
                        else this.handleRingtonePermission(1, position);
                    }
                    break;
                case 2:
                    if(this.notificationAllowed == true) {
                        if(this.canWriteSettings() == false) {
                            this.requestWriteSettingsPermission(2, position);
                        }
                        else this.handleRingtonePermission(2, position);
                    }
                    break;
                case 3:
                    if(this.alarmAllowed == true) {
                        if(this.canWriteSettings() == false) {
                            this.requestWriteSettingsPermission(3, position);
                        }
                        else this.handleRingtonePermission(3, position);
                    }
                    break;
                case 4:
                    if(this.shareAllowed == true) {
                        Intent sendIntent = null;
                        if(this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(position);
                            if(item1 != null) {
                                String shareString = this.buildNowPlayingText(item1);
                                // An empty text from buildNowPlayingText falls back to
                                // listening_to with the station name. A missing row or list only
                                // shows a toast.
                                if(shareString.length() == 0) shareString = this.getString(R.string.listening_to, AppSettings.getStationName(this, this.stationId));
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if(this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if(item1 != null) {
                            item1.trackType.isLiveStream();
                            // Dialog 3's preparation starts the lookup for this item.
                            this.pendingTrack = item1;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play when complete
                    if(this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        // Live streams and tracks that are not downloadable are skipped. Without a
                        // bound cache service, the same request is sent as a DOWNLOAD intent with
                        // AUTOPLAY true.
                        if(item1 != null && item1.isDownloadable() == true && item1.trackType.isLiveStream() == false) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(item1.uri, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }

                            //Report playing
                            String event = Radio135737.getAnalyticsEvent();
                            String name = this.getString(R.string.Radio135737_activity_title);
                            Analytics.logEvent("Radio", "Play", "Radio135737");
                        }
                    }
                    break;
                case 12:
                    // Download track
                    if(this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if(item1 != null && item1.isDownloadable() == true && item1.trackType.isLiveStream() == false) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(item1.uri, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if(item1 != null) {
                            // Cancelling needs the bound cache service. Otherwise nothing is sent.
                            this.audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case 14:
                case 15: {
                    // Both entries play the row directly, in any play mode.
                    this.playTrack(position);

                    //Report playing
                    String event = Radio135737.getAnalyticsEvent();
                    String name = this.getString(R.string.Radio135737_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio135737");
                    break;
                }
                case 16:
                    // Pause playback
                    if(this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) == true && this.playlist.isCurrentIndex(position) == true) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    // Stop playback
                    if(this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) == true && this.playlist.isCurrentIndex(position) == true) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case 18:
                    // Reset playback
                    if(this.audioService != null && this.playlist != null) {
                        boolean reset = false;
                        // Reset rewinds the service only for the current row of the playing list.
                        // In both branches the row's stored progress is set to 0, so it restarts
                        // from the beginning.
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) == true && this.playlist.isCurrentIndex(position) == true) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                            }
                            reset = true;
                        }
                        else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                            reset = true;
                        }
                        if(reset == true) {
                            // show the reset position right away
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Delete file
                    if(this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if(item1 != null) {
                            // Deletes through the bound service, or with a DELETE intent naming
                            // the uri.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item1.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", item1.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    selected = super.onContextItemSelected(item);
                    break;
            }
        }
        else selected = super.onContextItemSelected(item);
        return selected;
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The action is kept in the pending fields while the user visits the system settings.
        // onActivityResult with request 50 continues it.
        this.pendingPermissionType = requestCode;
        this.pendingRequestCode = position;
        // For WRITE_SETTINGS, permission must be granted in the system settings
        DialogInterface.OnClickListener permGrantListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int choice) {
                // Only the positive choice opens this app's write-settings page. Every other
                // choice clears the pending action.
                switch(choice) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio135737.this.pendingPermissionType = -1;
                        Radio135737.this.pendingRequestCode = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev508729.app464580"));
                        Radio135737.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio135737.this.pendingPermissionType = -1;
                        Radio135737.this.pendingRequestCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener permCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio135737.this.pendingPermissionType = -1;
                Radio135737.this.pendingRequestCode = -1;
            }
        };
        String confirmMsg = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(confirmMsg, permGrantListener, permCancelListener);
    }

    private void handleRingtonePermission(int type, int pos) {
        // Stores the action again, so the permission result can resume it. The action type is used
        // as the request code, matching onRequestPermissionsResult's cases 1 to 3.
        this.pendingPermissionType = type;
        this.pendingRequestCode = pos;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests explaining why, a confirmation comes before the request. A
            // negative choice or a cancel drops the action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener permGrantListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int choice) {
                        switch(choice) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio135737.this.pendingPermissionType = -1;
                                Radio135737.this.pendingRequestCode = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio135737.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio135737.this.pendingPermissionType);
                                break;
                            default:
                                Radio135737.this.pendingPermissionType = -1;
                                Radio135737.this.pendingRequestCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener permCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio135737.this.pendingPermissionType = -1;
                        Radio135737.this.pendingRequestCode = -1;
                    }
                };
                String confirmMsg = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(confirmMsg, permGrantListener, permCancelListener);
            }
            else {
                // Result of request will be returned in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // we already have all the necessary permissions
            switch(type) {
                // With the permission already granted, the sound is set at once and the pending
                // action is cleared.
                case 1:
                    this.setAsRingtoneType(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtoneType(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtoneType(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingRequestCode = -1;
        }
    }

    private void setAsRingtoneType(int position, int ringtoneType) {
        // Needs mounted external storage, a valid row and a track that is not a live stream. A
        // ringtone also needs isNonPhoneDevice to be true. Each failure shows its own toast.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(position) == true) {
                    item = this.playlist.getItem(position);
                }
                if(item != null) {
                    if(item.trackType.isLiveStream() == true) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if(this.isNonPhoneDevice() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item and the asset folder go to SetRingtoneService. Its RINGTONE_SET
                        // and ERROR broadcasts reach SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                        ringtoneIntent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types have names. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private void playTrack(int position) {
        if(this.playlist != null) {
            // The list index is set first, so the adapter and the service both see the chosen row
            // as current.
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = null;
        if(adapter != null) {
            track = (AudioItem)adapter.getItem(position);
        }
        // Nothing is sent unless the adapter has an item at this position and the service is
        // bound.
        if(track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Dropping the title view lets refreshPlaybackUi show the new track's title.
            this.trackTitleView = null;
            // If the service is not connected, it is bound with the play intent, and
            // onServiceConnected refreshes the UI when it arrives.
            if(this.serviceBound == false) {
                this.bindRequested = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    private void startRefreshSpinner() {
        // With the item present, the spinner shows at once and the request is cleared. Otherwise
        // the request waits in refreshSpinning.
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        }
        else {
            // start it once the menu item exists
            this.refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * The text is "title (artist, album, year)" followed by the url, and each missing part is left
     * out with its comma. For example, title "Song", artist "Band" and album "Live" give "Song
     * (Band, Live)" plus a space and the url. Without a title only the url is used, and without
     * either the result is empty. Any other result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying;
        if(item != null) {
            String trackTitle = item.title;
            if((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                // With no artist, the album and year still go in the brackets. For example, "Song"
                // with album "Live" and year "1999" gives "Song (Live, 1999)". With only a year it
                // gives "Song (1999)".
                if((hasArtist == true) || (hasAlbum == true) || (hasYear == true)) {
                    trackTitle += " (";
                    if(hasArtist == true) {
                        trackTitle += trackArtist;
                        if(hasAlbum == true) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if(hasYear == true) {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if(hasAlbum == true) {
                        trackTitle += trackAlbum;
                        if(hasYear == true) {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if(hasYear == true) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                nowPlaying = trackTitle;
                if(item.hasShareableUri() == true) {
                    if(nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
                else nowPlaying = "";
            }
        }
        else nowPlaying = "";
        if(nowPlaying.length() == 0) return "";
        return this.getString(R.string.listening_to, nowPlaying);
    }

    private void applyPlaybackMode(Playlist.ShuffleMode mode, String msg) {
        if(this.playlist != null) {
            // The mode is set on this list and on the service's list directly, then saved as
            // PLAYLIST_MODE for later starts.
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if(this.audioService != null) servicePlaylist = this.audioService.getPlaylist();
        if(servicePlaylist != null) servicePlaylist.shuffleMode = mode;
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) this.showToast(msg);
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        // The mode comes from this list, else the service, else the saved name, which defaults to
        // SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if(this.audioService != null && this.audioService.getPlaylist() != null){
                shuffleMode = this.audioService.getShuffleMode();
            }
            else shuffleMode = Playlist.ShuffleMode.valueOf(this.getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", "SEQUENTIAL"));
        }
        return shuffleMode;
    }

    /** As getPlaybackMode: this list's, else the service's, else the saved setting. */
    private Playlist.RepeatMode getRepeatMode() {
        if(this.playlist != null) {
            return this.playlist.repeatMode;
        }
        else if(this.audioService != null && this.audioService.getPlaylist() != null) {
            return this.audioService.getPlaylist().repeatMode;
        }
        // The saved repeat name defaults to OFF. A name that is not a RepeatMode constant makes
        // valueOf throw.
        return Playlist.RepeatMode.valueOf(this.getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
    }

    private void applyRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Unlike shuffle, the repeat mode reaches the service through setRepeatMode. It is also
        // set on this list and saved as REPEAT_MODE.
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) this.showToast(msg);
    }

    private void updateControlVisibility(boolean playing) {
        // Pause is shown only when playing is true and the service plays this list. Otherwise play
        // is shown. For example, a Playing broadcast while the service plays another list still
        // shows play.
        boolean enabled = false;
        if((playing == true) && (this.isPlayingThisPlaylist() == true)) {
            enabled = true;
        }
        if(this.playButton == null) this.playButton = (ImageButton)this.findViewById(R.id.play);
        if(this.playButton != null) {
            if(enabled == true) this.playButton.setVisibility(View.GONE);
            else this.playButton.setVisibility(View.VISIBLE);
        }
        if(this.pauseButton == null) this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if(this.pauseButton != null) {
            if(enabled == true) this.pauseButton.setVisibility(View.VISIBLE);
            else this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // The text is always kept in statusText, even if the title view is missing, so it can be
        // saved and compared later.
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        // The time view is looked up once and kept, because the blinker and the progress updater
        // also use it.
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            // A single Toast is reused, so a quick series of mode changes replaces the text
            // instead of stacking messages.
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    private boolean isNewErrorPage(String pageUri) {
        // False for a null uri or for the uri stored in lastBadPage. True for any other uri.
        return pageUri != null && !pageUri.equals(this.lastBadPage);
    }

    private boolean cachedFileExists(String uri) {
        // A missing service or an empty uri counts as no file. Otherwise the service's path for
        // the uri is checked on disk.
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    private void applyToolbarColor(final int toolbarColor) {
        // -1 takes the foreground color of the toolbar theme, or keeps the current color if no
        // theme is found. The accent color is worked out from the same theme but is not applied
        // here.
        if(toolbarColor == -1) {
            int themeResId = ThemeUtils.resolveThemeResId(Radio135737.this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                this.toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(Radio135737.this, themeResId));
            }
        }
        else this.toolbarColor = toolbarColor;
        this.toolbarAccentColor = this.toolbarColor;
        int themeResId = ThemeUtils.resolveThemeResId(Radio135737.this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarColor);
        }
        // Tints play, pause and stop and colors the title and time text. Any view missing from the
        // layout is skipped.
        ImageView icon = (ImageView)Radio135737.this.findViewById(R.id.play);
        if(icon != null) icon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)Radio135737.this.findViewById(R.id.pause);
        if(icon != null) icon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)Radio135737.this.findViewById(R.id.track_title);
        if(text != null) text.setTextColor(this.toolbarColor);
        text = (TextView)Radio135737.this.findViewById(R.id.time_current);
        if(text != null) text.setTextColor(this.toolbarColor);
        icon = (ImageView)Radio135737.this.findViewById(R.id.stop);
        if(icon != null) icon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    private void showConfirmDialog(final String confirmMsg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(confirmMsg)
                .a(okListener)
                .b(okListener)
                .a(cancelListener).b().show();
    }

    private void updateTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // For a live stream with real info, the title gets the current song after a blank line.
        // For example, "Station" and song "Tune" give "Station", two line breaks, "Tune". A
        // streamStatus of 0 shows offline. The listener, peak, max and bitrate lines follow.
        if(info != null && info != ShoutcastInfo.empty()) {
            String lineTerminator = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0) this.trackInfoTitle = item.title + lineTerminator + lineTerminator + info.getSongTitle();
            else this.trackInfoTitle = item.title;
            String shoutcastInfo;
            if (info.streamStatus != 0) shoutcastInfo = this.getString(R.string.metadata_status_online);
            else shoutcastInfo = this.getString(R.string.metadata_status_offline);
            shoutcastInfo += lineTerminator + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcastInfo += lineTerminator + this.getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastInfo += lineTerminator + this.getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastInfo += lineTerminator + this.getString(R.string.metadata_bitrate, info.bitrate);
            this.trackInfoShoutcast = shoutcastInfo;
        }
        else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Streams have no artist, album or year, so those fields are emptied and their sections
        // are hidden. The description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called by the file-tag helpers once their result is in: the lookup is finished, so it must not
     * run again, as in showTrackInfo.
     */
    void resetTrackInfo() {
        this.infoTask = null;
        this.pendingTrack = null;
    }

    /**
     * Called by the file-tag helpers after they filled the fields: each newly shown result starts
     * scrolled to the top, as in showTrackInfo.
     */
    void updateTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Cancels a lookup that is still running, so its result cannot replace the info shown now.
     */
    void stopTrackInfoRequests() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // the lookup is finished, so it must not run again
        this.infoTask = null;
        this.pendingTrack = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before dialog 2 is filled and shown. The
                    // scroll position restarts at the top for each result.
                    Radio135737.this.removeDialog(3);
                    Radio135737.this.updateTrackInfo(item, info);
                    Radio135737.this.trackInfoScrollY = 0;
                    Radio135737.this.showingTrackInfo = true;
                    Radio135737.this.showDialog(2);
                    // The event label depends on whether the item's uri differs from lastBadPage.
                    if(Radio135737.this.isNewErrorPage(item.uri) == true) {
                        Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
                    }
                    else Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private static String getAnalyticsEvent() {
        // Lower-cases the fixed activity type name and appends "_event".
        return "Radio"
                .toLowerCase() + "_event";
    }

}
