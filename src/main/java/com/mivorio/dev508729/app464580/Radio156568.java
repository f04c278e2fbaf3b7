/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService tracking download and play state per row. The playlist is either built
 * directly from resource arrays or, when expandable, loaded or expanded by
 * Radio156568_PlaylistManager through service intents, whose answers return as broadcasts to
 * PlaylistManagerReceiver and are handed on to the service. onStart binds both services and
 * registers four receivers, and onStop undoes each of those steps, so the two must stay paired.
 * Playback controls, title, seek bar and elapsed time follow service broadcasts and
 * syncPlaybackUi. Row context menus offer track info, sharing, ringtone setting and cache actions.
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

import com.mivorio.dev508729.app464580.CacheItem.CacheState;
import com.mivorio.dev508729.app464580.Playlist.ExpansionMode;
import com.mivorio.dev508729.app464580.Playlist.RepeatMode;
import com.mivorio.dev508729.app464580.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the play, pause and stop buttons (onClick), for row taps
 * (onItemClick) and for row context menus (onCreateItemContextMenu), which is why
 * refreshPlaylistView passes this three times when it creates the PlaylistAdapter.
 */
public class Radio156568 extends MivorioActivity
                              implements View.OnClickListener,
                                         PlaylistAdapter.ItemClickListener,
                                         PlaylistAdapter.ContextMenuListener {
    
    /*
    [CONSTANTS]
    */
    private static final int REQUEST_WRITE_SETTINGS          = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: the progress dialog
     * (3) is shown while info is fetched, then removed, and the info dialog (2) is shown with the
     * result.
     */
    private static final int DIALOG_TRACK_INFO               = 2;
    private static final int DIALOG_GETTING_TRACK_INFO       = 3;

    /**
     * Starting value of toolbarColor and toolbarTint, kept until applyThemeColors replaces both.
     */
    private static final int DEFAULT_COLOR                   = -536870913;
    /**
     * Written into audioService.playerType and sent as EXTRA_PLAYER_TYPE each time this screen
     * hands its playlist to the service or binds to it.
     */
    private static final int PLAYER_TYPE_RADIO               = 3;
    /**
     * Maximum age of the saved playlist file accepted on load: 86,400,000 ms is 24 × 60 × 60 ×
     * 1000, one day.
     */
    private static final long PLAYLIST_EXPIRATION_MILLISECS  = 86400000L;

    /**
     * File the playlist manager reads in startLoadPlaylist and writes in savePlaylist and after
     * expanding.
     */
    private static final String PLAYLIST_FILENAME            = "Radio156568_playlist.json";
    /**
     * Identifier given to every playlist this screen builds; isSamePlaylist comparisons against
     * the service's playlist decide whether the service is playing this screen's list.
     */
    private static final String PLAYLIST_ID                  = "Radio156568/radio_playlist_464580_508729_156568";

    /**
     * Intent actions sent to Radio156568_PlaylistManager; the extras below carry the file name,
     * maximum age, resource array ids and the save-after-expand flag, and their strings must match
     * what the manager reads.
     */
    private static final String ACTION_PLAYLIST_LOAD         = "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND       = "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE         = "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME               = "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS      = "com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID           = "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID          = "com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID     = "com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                 = "com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS";
    /**
     * Broadcasts the playlist manager sends back; PlaylistManagerReceiver handles each of them,
     * and onStart registers a filter for all five.
     */
    private static final String PLAYLIST_LOADED              = "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED          = "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED               = "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED            = "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR               = "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.broadcast.ERROR";

    /**
     * AUDIO_START is the action used when binding to AudioService; the broadcasts that follow are
     * the ones AudioServiceReceiver listens to, and the extras carry their values.
     */
    private static final String AUDIO_START                  = "com.mivorio.dev508729.app464580.audio.action.START";
    private static final String STATE_CHANGED                = "com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED     = "com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED             = "com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED                = "com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED";
    private static final String AUDIO_ERROR                  = "com.mivorio.dev508729.app464580.broadcast.ERROR";
    private static final String EXTRA_STATE                  = "com.mivorio.dev508729.app464580.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE            = "com.mivorio.dev508729.app464580.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION          = "com.mivorio.dev508729.app464580.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT       = "com.mivorio.dev508729.app464580.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE          = "com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE";
    /**
     * Track index sent with a play request, read by the service to choose which playlist item to
     * start.
     */
    private static final String EXTRA_TRACK_INDEX            = "com.mivorio.dev508729.app464580.extra.TRACK_INDEX";

    /**
     * Result broadcasts and request extras for SetRingtoneService; setAsRingtone fills the three
     * extras.
     */
    private static final String RINGTONE_SET                 = "com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_SET_ERROR           = "com.mivorio.dev508729.app464580.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM             = "com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER           = "com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE          = "com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Intents to AudioCacheService used when the cache service is not bound, so a download or
     * delete still reaches it by startService.
     */
    private static final String ACTION_CACHE_DOWNLOAD        = "com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE          = "com.mivorio.dev508729.app464580.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI               = "com.mivorio.dev508729.app464580.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY               = "com.mivorio.dev508729.app464580.extra.AUTOPLAY";

    /**
     * Keys for the instance state Bundle written in onSaveInstanceState and read back in onCreate,
     * so the track info dialog, its text and scroll, the refresh state and the status line survive
     * recreation.
     */
    private static final String LAST_BAD_7_HTML              = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO           = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO           = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE             = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM             = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST            = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR              = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST         = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION       = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y          = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY    = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION          = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE       = "PlaylistIsExpandable";
    private static final String STATUS_TEXT                  = "StatusText";

    /*
    [STATIC VARIABLES]
    */
    private static boolean isFirstLaunch = true;
    /**
     * One AccessChecker shared by every instance of this screen; isAccessAllowed asks it on each
     * call.
     */
    private static AccessChecker licenseChecker = new AccessChecker();

    /*
    [MEMBER VARIABLES]
    */
    int themeIndex = -1;
    /**
     * Last background colour applied to the music controls; applyThemeColors(int, int) keeps the
     * old value when it is passed -1.
     */
    private int layoutBackgroundColor;
    private String statusText;
    /**
     * A ringtone request held across permission dialogs: type 1, 2 or 3 for ringtone, notification
     * or alarm, and the row index; -1 in either means no request is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set in onServiceConnected and set back to null in onDestroy; every use checks it, since
     * callbacks can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Read from PodcastPreferences in each onStart; in DOWNLOAD mode a tap on a downloadable,
     * non-live row downloads it instead of playing it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart and to true on connect; onStop unbinds
     * only when it is true.
     */
    private boolean audioCacheServiceBound;
    private Toast toast = null;
    private int toolbarColor = DEFAULT_COLOR;
    private int toolbarTint = DEFAULT_COLOR;
    /**
     * serviceBindRequested turns true when bindService is called and serviceBound when the
     * connection arrives; onStart binds only when both are false, and onStop unbinds when either
     * is true and clears both, so at most one binding is open.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Whether the track list must be expanded by the playlist manager; it decides load-or-build in
     * onCreate, the save in onStop and the reload in onRestart, and is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start (no saved state); whichever of onServiceConnected and
     * refreshPlaylistView first sees both playlist and service consumes it and clears it, so auto
     * play is tried once.
     */
    private boolean autoStartPending;
    /**
     * Set true while the framework retains state for a configuration change and false again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The running cache refresh, if any; startCacheRefresh cancels it before starting another, and
     * onStop cancels and drops it.
     */
    private CacheRefreshTask cacheRefreshTask;
    private AudioCacheSession cacheTrackWatcher;
    /**
     * The refresh action item, or null before the options menu exists and when refresh is removed
     * from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
     * it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be up; both of its dismiss paths clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog, filled in
     * onPrepareDialog, and read for its scroll position in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description, saved on recreation and restored by a posted scrollTo
     * once the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the track info dialog; an empty or null value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is under way, and it is saved
     * in the Bundle so onCreate can tell a fetch was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch for the pending item; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of a stream whose info fetch is marked bad; isNotLastBadHtml compares against it so that
     * stream shows empty info without another fetch. Volatile, so a write made on another thread
     * is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * This screen's playlist; load and expand broadcasts replace it, and onServiceConnected may
     * swap in the service's instance so both share one object.
     */
    private Playlist playlist;
    /**
     * Views looked up lazily by findViewById and cached; onStop drops trackTitleView and seekBar
     * so they are looked up again after restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Menu gates: with ringtone, notification and alarm off, onCreateItemContextMenu adds none of
     * those entries and onContextItemSelected ignores their groups; share is on, and
     * showShareAction pins the share item in the action bar.
     */
    private boolean allowRingtoneMenu                        = false;
    private boolean allowNotificationMenu                    = false;
    private boolean allowAlarmMenu                           = false;
    private boolean allowShareMenu                           = true;
    private boolean showShareAction                          = true;

    /**
     * Current phase of the paused-time blink; each timer tick shows or hides the time by it and
     * then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread; callbacks post dialog work through it so the
     * dialogs are touched on that thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /*
    [ANONYMOUS CLASSES]
    */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder must be a ServiceBinder; its serviceReference gives the service object,
            // which is checked for null below.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist checks so the controls show the service's state as soon as
            // the binding arrives.
            syncPlaybackUi();

            if (audioService != null) {

                // A paused service on this screen's playlist makes the elapsed time blink, just as
                // a Paused broadcast would.
                if (isPlayingOurPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    switch (state) {
                    case Paused:
                        startTimeBlink();
                        break;
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Sync the service with the playlist we're managing
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same id wins: this screen adopts the
                // service's instance, which keeps its current index and play state, and the
                // adapter is pointed at it. A service playlist with another id is left in place.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Service has our playlist
                        playlist = audioServicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, takes this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }

                // Auto play on first launch starts track 0 when the service is stopped, or paused
                // on another playlist. For example, a fresh launch with the service stopped plays
                // row 0, while a service already playing this playlist is left alone.
                if (autoStartPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    // Cleared whether or not play started, so rebinding later never auto-plays
                    // again.
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Stores the cache service, asks it to load this screen's cache file, then runs a
            // refresh now that both the service and possibly the playlist are at hand.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            audioCacheServiceBound = true;

            audioCacheService.requestCache("Radio156568_cache.dat");

            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheServiceBound = false;
            // Drops the watcher along with the binding, so nothing keeps using a disconnected
            // service's session.
            cacheTrackWatcher = null;
        }
    };

    /**
     * Updates the playback controls from AudioService broadcasts; every broadcast is ignored
     * unless the service is on this screen's playlist, so another screen's playback never changes
     * this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    
            if (!isPlayingOurPlaylist())
                return;
    
            if (STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                // The player type extra is read but does not affect how the state is handled.
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Enum.valueOf throws if the extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                // Preparing resets the position to zero, shows the coming title and the pause
                // button, and stops any blink left over from a pause.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);
                    stopTimeBlink();
    
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Playing resyncs from the service so the duration and the progress loop start.
                case Playing:
                    syncPlaybackUi();
                    updatePlayControls(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    updatePlayControls(false);
                    startTimeBlink();
                    break;
                // Stopped resets seek bar and time and clears the title, unless the title is the
                // no_track text, which is left so the user still sees it.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayControls(false);
                    stopTimeBlink();
    
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                default:
                    break;
                }

                // Every state change redraws the rows, since row appearance depends on the playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED.equals(action)) {
                // The position extra is in milliseconds, the unit formatTime takes; with no seek
                // bar only the time text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(formatTime(position));
                }
    
            } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty now-playing text shows no_track; while stopped, any other text is
                // blanked unless no_track is already on screen.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if (TRACK_CHANGED.equals(action)) {
            } else if (AUDIO_ERROR.equals(action)) {
                // Errors without a message leave the title unchanged.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's LOADED broadcast and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache file has loaded: its entries are checked against the playlist.
            startCacheRefresh();
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService broadcasts and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
    
            String action = intent.getAction();
    
            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_SET_ERROR.equals(action);
            }
        }
    }

    /**
     * Handles playlist manager broadcasts: a load or expansion replaces this screen's playlist and
     * passes it to the service, a missing saved file starts an expansion, and an expansion error
     * ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
    
            String action = intent.getAction();
    
            if (PLAYLIST_LOADED.equals(action)) {
                boolean sameId;
                // sameId is false when there is no service or the service holds another playlist,
                // and true when the service holds no playlist or this screen's. For example, a
                // service with a null playlist gives true.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameId = false;
                } else {
                    sameId = true;
                }

                // Both modes are read before the playlist is replaced, because getRepeatMode and
                // getPlaylistMode read the current playlist first; reading them afterwards would
                // return whatever the loaded file held.
                RepeatMode mode = getRepeatMode();

                ShuffleMode shuffleMode = getPlaylistMode();

                // The manager exposes its result through a static holder; a null means nothing
                // usable arrived, and the screen stays as it is.
                Playlist loaded = Radio156568_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {

                    // Reuse the playlist that was loaded
                    playlist = loaded;

                    // Loaded playlists keep the current repeat and shuffle modes.
                    playlist.repeatMode = mode;

                    // Make sure we use the same shuffle mode we last used
                    playlist.shuffleMode = shuffleMode;

                    // Gives the new playlist to the service while keeping the service's current
                    // track and play state where the lists match.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Writes the playlist back with the restored modes, through the same static
                    // holder the manager reads.
                    savePlaylist();

                    if (sameId) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    // Refreshes the controls and restarts the paused blink for the new playlist
                    // instance, as onServiceConnected does.
                    syncPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            switch (state) {
                            case Paused:
                                startTimeBlink();
                                break;
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved file, for example missing or older than the age asked for, so
                // the list is expanded from the resource arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {

                // Same replacement as for a load, but without a save here, since expandPlaylist
                // asked the manager to save after expanding.
                boolean sameId;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameId = false;
                } else {
                    sameId = true;
                }

                RepeatMode mode = getRepeatMode();

                ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio156568_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {

                    // Reuse the playlist that was loaded
                    playlist = loaded;

                    playlist.repeatMode = mode;

                    // Make sure we use the same shuffle mode we last used
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (sameId) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // Ends the refresh animation even when no playlist came back.
                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED.equals(action)) {
            } else if (PLAYLIST_ERROR.equals(action)) {
                // Only ERROR_EXPANDING changes the screen; valueOf throws if the status names no
                // PlaylistStatus constant.
                String statusName = intent.getStringExtra(EXTRA_STATUS);
                if (statusName != null){
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the playlist and the service:
     * downloaded flags are checked, queued items may be downloaded, and play states follow the
     * service's current track. It returns whether any entry changed, so onPostExecute redraws only
     * then. The activity field must be set before execute.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio156568 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // A local copy, so the loop keeps using one service object even if the field changes
            // while it runs.
            final AudioService audioService = activity.audioService;
            boolean result = false;

            boolean autoDownload;
            boolean autoDelete;

            // With no playlist or no cache service nothing is checked, and the result stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
            // With this flag true, a downloaded entry whose file is gone is marked not downloaded
            // and one whose file exists is sent through download again; with it false, every
            // downloaded entry is marked not downloaded.
            autoDelete = CacheSettings.keepDownloads();

            autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (audioService != null) {
                AudioItem currentItem = null;
                // Only when the service is on this screen's playlist is its current item used;
                // otherwise an empty item is compared instead.
                boolean isCurrent = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                if (isCurrent) {
                    currentItem = audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int count = activity.playlist.size();
                // The loop checks isCancelled on each pass, so startCacheRefresh and onStop stop
                // it between items.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null){
                        boolean isCurrentItem = false;

                        String uri = item.uri;
                        isCurrentItem = item.isSameTrack(currentItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (autoDelete) {
                                    if (!activity.isCachedFile(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    } else {
                                        // ALREADY_IN_CACHE tells the rows and the player of the file.
                                        activity.audioCacheService.download(uri, false, false);
                                    }
                                } else {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                            }

                            CacheState state = cacheItem.state;

                            // A queued entry is downloaded only when auto download is on and the
                            // item is downloadable and not a live stream.
                            if (autoDownload && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // Only the service's current item may stay in a playing state
                                if (!isCurrent || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The service's current track gets its state from the service: STREAMING
                        // when playing from the network, PLAYING when playing otherwise, PAUSED
                        // when paused; a stopped service leaves the entry as set above.
                        if (isCurrent && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    result = true;
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    result = true;
                                }
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the downloaded flags are checked, and play states are
                // left as they are.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null){
                        String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (autoDelete) {
                                    if (!activity.isCachedFile(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    } else {
                                        // ALREADY_IN_CACHE tells the rows and the player of the file.
                                        activity.audioCacheService.download(uri, false, false);
                                    }
                                } else {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Runs on the UI thread; a cancelled run or one that changed nothing leaves the list
            // as drawn.
            Boolean param = (Boolean)obj;

            if (!isCancelled()) {
                if (param.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tick shows or hides the elapsed time by blinkOn and then flips it, so the time flashes
     * while paused; stopTimeBlink ends this and leaves the time visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = (!blinkOn);
            }
        }
    });

    /**
     * Updates seek bar and time from the service and posts itself again after 1000 ms while the
     * service is playing, so the loop ends by itself once playback stops. syncPlaybackUi starts it
     * and onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none, and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(formatTime(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*
    [METHODS]
    */
    private String buildTrackLabel(AudioItem item)
    {
        // Builds the share and list label, then wraps it, when not empty, in R.string.listening_to.
        // For example, title "Song" with artist "Band" and year "1999" gives "Song (Band, 1999)".
        // An item that shows its URI gets " " plus the URI appended.
        String result;

        if (item != null) {
            result = item.title;
            if (result != null && result.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String label = result + " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    result = label + ")";
                }

                // An item with a shareable URI gets it appended, for example "Song (Band) http…"
                // before wrapping.
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title the label is just the item's URI, or empty when that is empty
                // too; for example a titleless stream gives its bare URI, wrapped in listening_to.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        } else {
            result = "";
        }

        // An empty label stays empty, so the caller names the theme instead.
        result = result.length() > 0 ? getString(R.string.listening_to, result) : "";
        return result;
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME if it is no older than expiration; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startLoadPlaylist(long expiration) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
                                   null,
                                   this,
                                   Radio156568_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME,
            PLAYLIST_FILENAME);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
            expiration);

        startService(intent);
    }

    /**
     * Shows fetched stream info. The task and pending item are cleared first, so a recreation from
     * here on does not restart the fetch; the dialog swap is posted to the handler so it runs on
     * the main thread.
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newLine = System.getProperty("line.separator");

                    // Without stream info only the item title is shown. With a song title, the
                    // title becomes item title, two line separators, then the song, e.g. "Jazz
                    // Station", blank line, "Blue Song".
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Status line reads online when streamStatus is non-zero, followed by
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line.
                        trackInfoShoutcast =
                            ((info.streamStatus != 0)
                             ? getString(R.string.metadata_status_online)
                             : getString(R.string.metadata_status_offline)) +
                            newLine +
                            getString(R.string.metadata_current_listeners,
                                      info.currentListeners,
                                      info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners,
                                      info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners,
                                      info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate,
                                      info.bitrate);
                    }

                    // Streams give no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Logs whether this stream's URI is the one marked bad.
                    if (isNotLastBadHtml(item.uri)) {
                        Analytics.logEvent("Radio",
                            "Show Track Info",
                            "Valid 7.html");
                    } else {
                        Analytics.logEvent("Radio",
                            "Show Track Info",
                            "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * The track-info helpers (MetadataListener, TrackInfoFallback) call these three while they
     * swap the progress dialog for the info dialog, the way showTrackInfo does inline: the request
     * is over, so a rotation no longer restarts it, and the new info opens at the top.
     */
    void clearPendingTrackItem() {
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void releaseTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * Applies the shuffle mode to this screen's playlist and the service's, stores its name under
     * PLAYLIST_MODE in the AudioActivity preferences file, where getPlaylistMode reads it when no
     * playlist exists, then shows the message if non-empty.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Runs CacheRefreshTask, which needs both the playlist and the cache service, so it is started
     * when either arrives. A run still going is cancelled first.
     */
    private void startCacheRefresh() {
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        cacheRefreshTask.activity = this;
        cacheRefreshTask.execute();
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service, this screen's playlist, then
     * REPEAT_MODE in the same preferences file, read back by getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens without a service or a playlist; a service with no playlist gets the
        // loaded one directly, without any state transfer.
        if (audioService != null && loaded != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();

                // Callers assign the loaded list to playlist before calling. Transfer is needed
                // only when the service's playlist is not identical to it; if it is identical,
                // only the play state is copied.
                if (!audioServicePlaylist.isIdentical(playlist)) {
                    // A different playlist id means the service is playing something else, and it
                    // keeps that playlist.
                    if (!audioServicePlaylist.isSamePlaylist(loaded)) {
                        // The service is playing a different playlist, leave it alone
                        return;
                    }

                    // Service has our new playlist, preserve state
                    int audioServiceTrack = audioServicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is looked up in the loaded list by item,
                    // then by URI; for example, a track that was at index 4 but is at 2 after
                    // reloading is found at 2.
                    if (audioServiceTrack == -1 ||
                        !AudioItem.areSameTrack(audioServicePlaylist.getItem(audioServiceTrack), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            audioServiceTrack = loaded.indexOf(oldItem);
                            if (audioServiceTrack == -1) {
                                audioServiceTrack = loaded.indexOfUri(oldItem.uri);
                            }
                        } else {
                            audioServiceTrack = -1;
                        }
                    }
                    // An index of -1, or one out of range for the loaded list, leaves its current
                    // index alone.
                    if (loaded.isValidIndex(audioServiceTrack)) {
                        loaded.setCurrentIndex(audioServiceTrack);
                    }
                }

                // Copies the play state so the loaded list's rows show Playing or Paused as the
                // service does.
                loaded.playbackState = audioService.getPlaybackState();
            }

            // Use our playlist
            audioService.setPlaylist(loaded);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * A null URI counts as bad, so an item without a URI never starts a stream fetch.
     */
    private boolean isNotLastBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * True only with a bound cache service, a non-empty URI, and a file existing at the path the
     * service gives for it.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Builds a support-library AlertDialog from the message and both listeners and shows it; both
     * permission flows use it and clear the pending request in their own listeners.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(buttonListener)
                .b(buttonListener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * The pause button shows only when status is true and the service is on this screen's
     * playlist; otherwise play shows. For example, status true while another screen's playlist
     * plays still shows play.
     */
    private void updatePlayControls(boolean status) {
        boolean currentTrack = (status && isPlayingOurPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentTrack)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentTrack)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private static String formatTime(int millisecs) {
        return TimeFormat.format(millisecs);
    }

    // Lets the elapsed time blink while playback is paused
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Leaves the time visible, since the blink could have stopped in its hidden phase.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses one Toast, so quick mode toggles replace the text on screen rather than queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the request, then either sets the sound at once when storage permission is held, or
     * asks for it. The request code passed is the type, 1 to 3, which onRequestPermissionsResult
     * maps back to the same RingtoneManager type.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;

        boolean granted = (PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Declining or any other button drops the pending request, so a later
                            // result cannot use stale values.
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from the field at click time, and it is
                            // still the type stored above.
                            ActivityCompat.requestPermissions(Radio156568.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestType);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, buttonListener, cancelListener);

            } else {
                // No explanation needed: request the permission. The result will be returned in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Types 1, 2, 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM; any other type
            // sets nothing, but the pending request is still cleared.
            switch (type) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Looks the view up on first use or after it is dropped; with no such view in the layout the
     * text is just not shown.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null){
            timeCurrentView.setText(time);
        }
    }

    /**
     * -1 means use the toolbar theme's foreground colour; any other value is used as is. The tint
     * is the theme's accent for that colour, or the colour itself when no toolbar theme resolves.
     * The colour is applied as a SRC_IN filter to the play, pause and stop icons and as text
     * colour to the title and time.
     */
    private void applyThemeColors(int backgroundColor) {

        if (backgroundColor == -1) {
            int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0){
                Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
                toolbarColor = ThemeUtils.getForegroundColor(themeContext);
            }
        } else {
            toolbarColor = backgroundColor;
        }

        toolbarTint = toolbarColor;
        int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0){
            Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
            toolbarTint = ThemeUtils.getAccentColor(themeContext, toolbarColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null){
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null){
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null){
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null){
            textView.setTextColor(toolbarColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null){
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * First of two steps for ringtone setting on API 23 and up: a confirm dialog leads to the
     * system write-settings screen for this package; onActivityResult then rechecks and continues
     * with setRingtoneWithPermission, which may still ask for storage permission.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev508729.app464580"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * statusText is kept even when no view is found, because it is saved in the Bundle and
     * compared against no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Marks index as current in this screen's playlist, then, if the adapter has that row and a
     * service exists, hands the playlist over and sends a play request for index. Nothing is sent
     * without an adapter item or a service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, index);

                startService(playIntent);
                // Dropping the cached title view makes syncPlaybackUi set the title from the
                // service, since it sets the title only when that view is not cached.
                trackTitleView = null;

                // When not yet bound, the play intent doubles as the bind intent; when bound, the
                // controls resync at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index with an item,
     * not a live stream, and for the ringtone type only, a telephony device. Each failure shows
     * its own toast; success sends item, asset folder and type to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream,
                                                  getRingtoneTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() &&
                               (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.assetFolder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage,
                                      getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result = "";
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventKey() {
        String name =  "Radio".toLowerCase() + "_event";
        return name;
    }

    /**
     * Seeds the manager's static playlist with an empty one carrying this screen's id, modes and
     * class name, then asks it to expand the four resource arrays and save to PLAYLIST_FILENAME
     * afterwards. The answer is PLAYLIST_EXPANDED or ERROR; the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND,
                                   null,
                                   getApplicationContext(),
                                   Radio156568_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = PLAYLIST_ID;
        builder.expansionMode = ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Radio156568_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(EXTRA_FILES_RES_ID,
            R.array.Radio156568_track_files);

        intent.putExtra(EXTRA_TITLES_RES_ID,
            R.array.Radio156568_track_titles);

        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
            R.array.Radio156568_track_descriptions);

        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
            R.array.Radio156568_track_types);

        intent.putExtra(EXTRA_FILENAME,
            PLAYLIST_FILENAME);

        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING,
            true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Delegates to the shared AccessChecker with the argument "none".
     */
    @Override
    protected final boolean isAccessAllowed() {
        boolean result = licenseChecker.checkAccess(this, "none");
        return result;
    }

    /**
     * The first call creates the adapter; later calls only swap its playlist. It then restores the
     * list scroll saved by savePlaybackState under listIndex in this activity's own preferences,
     * refreshes cache states, and tries the one-time auto play with the same rule as
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                                                            this, playlist,
                                                            R.layout.audio_list_row_radio156568
                                                            ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            startCacheRefresh();

            if (autoStartPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoStartPending = false;
            }
        }
    }

    /**
     * Order of precedence: this screen's playlist, then the service's shuffle mode if it has a
     * playlist, then PLAYLIST_MODE from preferences with SEQUENTIAL as default. valueOf throws if
     * the stored name is no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null && audioService.getPlaylist() != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.valueOf(getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", "SEQUENTIAL"));
            }
        }

        return result;
    }

    /**
     * Same order as getPlaylistMode: our playlist's, else the service's, else REPEAT_MODE.
     */
    private RepeatMode getRepeatMode() {
        if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null && audioService.getPlaylist() != null) {
            return audioService.getPlaylist().repeatMode;
        }
        // OFF is the default when nothing was stored; a stored name that is no RepeatMode constant
        // throws.
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's play
     * state and current index; runs in onPause and before a refresh, so a rebuilt list returns to
     * the same scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist with this screen's id, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 (M) there is no per-app write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Only a telephony manager reporting PHONE_TYPE_NONE makes this false; a missing telephony
     * service counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Expands the refresh item's action view, or, before the menu exists, sets a flag so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the flag even without a menu item, so a later menu build does not start a finished
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void syncPlaybackUi()
    {
        // onStop drops the seek bar, so it is looked up again here.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        // Nothing more is synced without a service, and for another screen's playlist the controls
        // are left as they are.
        if (audioService == null)
            return;

        if (isPlayingOurPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (seekBar != null) {
                    // The seek bar range is the track's duration, in the same unit as the
                    // positions the service reports.
                    seekBar.setMax(audioService.getDuration());
                }
                // The title is set from the service only when no title view is cached, which is
                // the case after playTrack or onStop dropped it.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(formatTime(pos));
                } else {
                    setTimeText("0:00");
                }

                // Removing first keeps exactly one progress chain running when this runs several
                // times.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The manager saves its static current playlist, so it is set to this screen's before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE,
                                   null,
                                   this,
                                   Radio156568_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME,
            PLAYLIST_FILENAME);

        Radio156568_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            final AudioItem item = playlist != null ? playlist.getItem(position) : null;
            // In Download mode a downloadable track takes the context menu's "Download and play".
            if (playerType == PlayerType.DOWNLOAD && audioCacheService != null && item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                audioCacheService.download(item.uri, false, true);
            } else {
                playTrack(position);
            }

            getEventKey();
            getString(R.string.Radio156568_activity_title);
            Analytics.logEvent("Radio",
                "Play",
                "Radio156568");
        }
    }

    /**
     * A background of -1 leaves the controls background unchanged; the text colour goes to the
     * one-argument overload, where -1 means the theme's own colour.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor,
                                     int textColor) {
        if (backgroundColor != -1) {
            layoutBackgroundColor = backgroundColor;

            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(layoutBackgroundColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Each entry's group id selects the case in onContextItemSelected and its item id carries the
     * row position. Group 6 is track info, 1 ringtone (phones only), 2 notification, 3 alarm, 4
     * share; a position outside the playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                      int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtoneMenu) {
                if (isPhoneDevice()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (allowNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
       }
    }

    @Override
    public final String[] getActivityClassNames() {
        // Class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTypeName() {
        String result = "Radio";
        return result;
    }

    @Override
    protected final String getActivityTitle() {
        String result = getString(R.string.Radio156568_activity_title);
        return result;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // On return from the write-settings screen the ringtone request is retried only if the
        // grant is now held and both pending values are set; otherwise it is dropped.
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this screen's playlist to the service and starts its current index, or 0
            // without a playlist, with the radio player type.
            if (R.id.play == id) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX,
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);

                    startService(intent);

                    getEventKey();
                    getString(R.string.Radio156568_activity_title);
                    Analytics.logEvent("Radio",
                        "Play",
                        "Radio156568");
                }
            } else if (R.id.pause == id) {
                // Pause and stop go to the service whatever playlist it is playing.
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                    startService(playIntent);
                }
            } else if (R.id.stop == id) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                    startService(playIntent);
                }
            } else if (R.id.prev == id) {
                // When the service is on this playlist, the service moves back or forward;
                // otherwise only this playlist's current index moves and the rows redraw, so the
                // next play starts there.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            } else if (R.id.next == id) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            } else if (R.id.indicator_shuffle == id) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                ShuffleMode mode = getPlaylistMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (R.id.indicator_repeat == id) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The menu item id is the row position; -1 goes to the superclass. Known groups return
        // true; unknown groups return the superclass's answer directly.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            // Groups 1 to 3 act only when their menu gate is on; without the write-settings grant
            // that grant is asked for first, and the pending request is kept for onActivityResult.
            case 1:
                if (allowRingtoneMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (allowNotificationMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (allowAlarmMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (allowShareMenu) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            String label = buildTrackLabel(audioItem);
                            String message = label;
                            // A track with no label is shared as listening to the station name
                            // instead.
                            if (message.length() == 0) {
                                String themeName = AppSettings.getStationName(this, themeIndex);
                                message = getString(R.string.listening_to, themeName);
                            }

                            // Create the text message with a string
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                    }

                    // Start the share activity
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // reads it to choose how to fetch the info.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Download and play: only downloadable, non-live items; with no bound
                        // cache service the request goes by intent with autoplay on.
                        if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                    false, true);
                            } else {
                                Intent audioCacheIntent =
                                    new Intent(ACTION_CACHE_DOWNLOAD,
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);

                                audioCacheIntent.putExtra(EXTRA_FROM_URI,
                                    audioItem.uri);
                                audioCacheIntent.putExtra(EXTRA_AUTOPLAY,
                                    true);
                                startService(audioCacheIntent);
                            }

                            getEventKey();
                            getString(R.string.Radio156568_activity_title);
                            Analytics.logEvent("Radio",
                                "Play",
                                "Radio156568");
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Same as the previous group but with autoplay off, so the item is only
                        // downloaded.
                        if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                    false, false);
                            } else {
                                Intent audioCacheIntent =
                                    new Intent(ACTION_CACHE_DOWNLOAD,
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);

                                audioCacheIntent.putExtra(EXTRA_FROM_URI,
                                    audioItem.uri);
                                audioCacheIntent.putExtra(EXTRA_AUTOPLAY,
                                    false);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent path here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
                playTrack(position);

                getEventKey();
                getString(R.string.Radio156568_activity_title);
                Analytics.logEvent("Radio",
                    "Play",
                    "Radio156568");
                break;
            case 15:
                playTrack(position);

                getEventKey();
                getString(R.string.Radio156568_activity_title);
                Analytics.logEvent("Radio",
                    "Play",
                    "Radio156568");
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist pips = audioService.getPlaylist();
                    // Pause and stop act only when the row is the service's current track on this
                    // playlist.
                    if (playlist.isSamePlaylist(pips) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist pips = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(pips) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    Playlist pips = audioService.getPlaylist();
                    boolean audioServiceTrack;
                    // Reset: for the service's current row playback is reset and the stored
                    // progress zeroed; for another row only the progress is zeroed, which needs a
                    // cache service. Rows redraw when either happened.
                    if (playlist.isSamePlaylist(pips) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        audioService.resetPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        audioServiceTrack = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        audioServiceTrack = true;
                    } else {
                        audioServiceTrack = false;
                    }

                    if (audioServiceTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // With no bound cache service the delete goes by intent instead.
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent audioCacheIntent =
                                new Intent(ACTION_CACHE_DELETE,
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            audioCacheIntent.putExtra(EXTRA_FROM_URI,
                                                      audioItem.uri);
                            startService(audioCacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Radio156568_activity_title);

        // The controls stub is inflated with radio_controls; setInflatedId(-1) passes View.NO_ID,
        // so the inflated root keeps the id from its layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a value already set, and resolves it from AppSettings only when still -1.
        if (themeIndex == -1)
            themeIndex = AppSettings.getActivityIndex(this);

        boolean gettingTrackInfo = false;

        // Restores track info, pending fetch, status line and refresh state from the Bundle
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            pendingTrackItem =
                savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pending item means a fetch was under way; onPrepareDialog restarts it when
            // the progress dialog is shown again.
            gettingTrackInfo = (pendingTrackItem != null);

            trackInfoTitle =
                savedInstanceState.getString(TRACK_INFO_TITLE);

            trackInfoAlbum =
                savedInstanceState.getString(TRACK_INFO_ALBUM);

            trackInfoArtist =
                savedInstanceState.getString(TRACK_INFO_ARTIST);

            trackInfoYear =
                savedInstanceState.getString(TRACK_INFO_YEAR);

            trackInfoShoutcast =
                savedInstanceState.getString(TRACK_INFO_SHOUTCAST);

            trackInfoDescription =
                savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);

            needRefreshAction =
                savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable =
                savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // If we're not restoring from a previous state, that means this is the first
        // time the screen has been shown since the app started, so start playing.
        autoStartPending = (savedInstanceState == null);

        // When the manager is idle, an expandable list is loaded from the saved file with a
        // one-day age limit, or with 0 while track info is shown or pending. A plain list is built
        // at once from the four arrays with the stored modes and shown.
        if (!Radio156568_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio156568_track_types,
                R.array.Radio156568_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                startLoadPlaylist((!showingTrackInfo && !gettingTrackInfo) ?
                                      PLAYLIST_EXPIRATION_MILLISECS :
                                      0L);
            } else {
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);
                builder.playlistId = PLAYLIST_ID;
                builder = builder.addTracks(this,
                                                R.array.Radio156568_track_files,
                                                R.array.Radio156568_track_titles,
                                                R.array.Radio156568_track_descriptions,
                                                R.array.Radio156568_track_types);
                builder.expansionMode = ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so nothing is started here and the playlist arrives through its
            // broadcast; on a fresh start the expandable flag and refresh item are still decided.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio156568_track_types,
                    R.array.Radio156568_track_files);

                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh animation again.
            if (Radio156568_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Keep track of what orientation we're starting in
        WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // -1 selects the toolbar theme's foreground colour for the controls.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        // The info dialog's content is inflated here and kept in trackInfoView; both its button
        // and its cancel clear showingTrackInfo, so the dialog is not refilled and the flag is
        // saved as false.
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            showingTrackInfo = false;
                        }
                    })
                    .a(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface paramDialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .b();

            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch, clears the pending item and removes
            // the dialog, so the next request creates a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface paramDialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareMenuItem = null;

        // With showShareAction the share item is pinned in the action bar with its icon; otherwise
        // it is removed.
        if (showShareAction) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and an animation requested earlier starts now
        // that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Common menu items are left to MivorioActivity, which also gives the result.
        boolean result = super.onCreateCommonOptionsMenu(inflater, menu);
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running fetch and drops the pending item and the service reference, so later
        // callbacks find no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        case R.id.share:

            String message = "";

            AudioItem audioItem = null;
            // Share text comes first from the service's now-playing text (unless it is no_track)
            // plus a shareable URI, then from this playlist's current item label, and finally from
            // the station name. For example, a stream showing "Song" with a shareable URI shares
            // listening_to("Song") followed by a space and the URI.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                }

                audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.hasShareableUri()) {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                }
            } else {
                if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        audioItem = playlist.getCurrentItem();

                        message = buildTrackLabel(audioItem);
                    }
                }
            }

            if (message.length() == 0) {
                String themeName = AppSettings.getStationName(this, themeIndex);
                message = getString(R.string.listening_to, themeName);
            }

            // Create the text message with a string
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);

            // Start the share activity
            startActivity(intent);
            result = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                                                  null,
                                                  this,
                                                  audioService.getClass());
                startService(serviceIntent);
            }
            result = true;
            break;
        case R.id.refresh:
            // Saves the scroll and play state before expanding, so refreshPlaylistView can return
            // to the same rows.
            savePlaybackState();

            expandPlaylist();

            getEventKey();
            getString(R.string.Radio156568_activity_title);
            Analytics.logEvent("Radio",
                "Refresh",
                "Radio156568");

            Analytics.logEvent("Radio", "Refresh", null);
            result = true;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            break;
        case R.id.repeat_mode_off:
            // Repeat items act and return true only when a playlist exists; otherwise the
            // superclass gets the item.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                result = true;
            }
            break;
        case R.id.goto_current_track:
            // Scrolls to the service's current item only when it is on this playlist; otherwise a
            // no-current-track toast shows.
            if (audioService != null && audioService.hasCurrentTrack() && isPlayingOurPlaylist() && layoutManager != null) {
                layoutManager.scrollToPosition(playlist.indexOf(audioService.getCurrentItem()));
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            result = true;
            break;
        }

        // Handle common behavior
        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves list scroll and play state each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        // Fills the info dialog on each showing: every section shows heading, line and text only
        // when its text is non-empty, and the title falls back to track_has_no_title. Nothing is
        // filled unless showingTrackInfo is true and the view exists.
        case DIALOG_TRACK_INFO:

            String text = null;
            TextView textView = null;
            View separatorView = null;

            if (!showingTrackInfo || trackInfoView == null) {
            } else {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                text = trackInfoArtist;
                separatorView = trackInfoView.findViewById(R.id.artist_heading);

                View separatorLine = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (text != null && text.length() > 0) {
                    if (separatorView != null)
                        separatorView.setVisibility(View.VISIBLE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorView != null)
                        separatorView.setVisibility(View.GONE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }


                text = trackInfoAlbum;
                separatorView = trackInfoView.findViewById(R.id.album_heading);

                separatorLine = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (text != null && text.length() > 0) {
                    if (separatorView != null)
                        separatorView.setVisibility(View.VISIBLE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorView != null)
                        separatorView.setVisibility(View.GONE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                text = trackInfoYear;
                separatorView = trackInfoView.findViewById(R.id.year_heading);

                separatorLine = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (text != null && text.length() > 0) {
                    if (separatorView != null)
                        separatorView.setVisibility(View.VISIBLE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorView != null)
                        separatorView.setVisibility(View.GONE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }


                text = trackInfoShoutcast;
                separatorView = trackInfoView.findViewById(R.id.shoutcast_heading);

                separatorLine = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (text != null && text.length() > 0) {
                    if (separatorView != null)
                        separatorView.setVisibility(View.VISIBLE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorView != null)
                        separatorView.setVisibility(View.GONE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                text = trackInfoDescription;
                separatorView = trackInfoView.findViewById(R.id.description_heading);

                separatorLine = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (text != null && text.length() > 0) {
                    if (separatorView != null)
                        separatorView.setVisibility(View.VISIBLE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the ScrollView has laid out its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (separatorView != null)
                        separatorView.setVisibility(View.GONE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:

            // Picks the fetch for the pending item: none posts an error runnable; a live stream
            // not marked bad starts a stream info fetch; a bad-marked one shows empty info at
            // once; other items read tags from an asset descriptor or from the remote URI.
            final AudioItem item = pendingTrackItem;

            if (item == null){
                if (handler != null) {
                    handler.post(new Radio156568_TrackInfoError(this));
                }

                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            } else {
                if (item.trackType.isLiveStream()) {
                    if (isNotLastBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastFetchTask.Listener callbacks = new Radio156568_StreamInfoListener(this, item);
                        ShoutcastFetchTask task = new ShoutcastFetchTask(callbacks);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        ShoutcastInfo info = ShoutcastInfo.empty();
                        showTrackInfo(item, info);
                    }
                } else {
                    // Non-live items use the remote or asset fetch. Their callback shows the
                    // file's tags.
                    pendingTrackItem = item;
                    MetadataCallback callbacks = new Radio156568_MetadataListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callbacks);
                        trackInfoTask = task;
                        try {
                            String assetFileName = item.uri;
                            String assetFolder = playlist != null ? playlist.assetFolder : null;
                            // An asset folder is prefixed to the file name; for example folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFileName = assetFolder + "/" + assetFileName;
                            }
                            AssetFileDescriptor assetDescriptor =
                                getAssets().openFd(assetFileName);
                            task.execute(assetDescriptor);
                        } catch (IOException exception) {
                            // An asset that cannot be opened clears the fetch state and posts a
                            // fallback display for the item.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio156568_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types stored by setRingtoneWithPermission; a grant
        // sets the sound for the pending row.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh here: an EXPANDED manager status expands again, a
        // SAVED one reloads the file with the one-day limit, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refreshAds();

            PlaylistStatus playlistStatus =
                Radio156568_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startLoadPlaylist(PLAYLIST_EXPIRATION_MILLISECS);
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
        // Marks that the framework is retaining state for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a fetch is under way, so onCreate reads null
        // otherwise.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is read only while the info dialog is showing and its view exists.
        if (!showingTrackInfo || trackInfoView == null) {
        } else {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);

        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);

        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);

        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);

        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);

        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is re-read on each start, so a changed preference applies without
        // recreating the screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the service, to get updates
        if (serviceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent(AUDIO_START,
                                              null,
                                              this,
                                              AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service answers the list's download, delete and progress entries.
        if (!audioCacheServiceBound) {
            // The flag takes bindService's return value, so a failed bind leaves it false and
            // onStop does not unbind.
            audioCacheServiceBound = bindService(new Intent("com.mivorio.dev508729.app464580.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if absent; onStop unregisters each one and
        // sets it back to null, so every start registers each exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(POSITION_CHANGED);
            filter.addAction(TRACK_CHANGED);
            filter.addAction(AUDIO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev508729.app464580.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_SET_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        /*
        [UI UPDATE]
        */
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio156568_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Undoes onStart in turn: unbinds both services, unregisters all four receivers, stops the
        // progress loop and drops the cached title and seek bar views.
        if (serviceBound || serviceBindRequested) {
            // Unbind from the service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioCacheServiceBound) {
            unbindService(cacheServiceConnection);
            audioCacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;

        seekBar = null;

        // Collapses the refresh item and clears the start flag, so a rebuilt menu does not resume
        // an old animation.
        stopRefreshAnimation();
    }

    /**
     * Empty override, so leaving the screen by the home button does nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
