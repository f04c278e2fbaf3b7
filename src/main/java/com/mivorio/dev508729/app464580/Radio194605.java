/*
 * Runs a radio-style playlist screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and hands playback to a bound AudioService, while a bound AudioCacheService keeps per-track
 * download and play records. Loading, expanding and saving the list run in
 * Radio194605_PlaylistManager, which is started with intents and answers with broadcasts;
 * PlaylistManagerReceiver turns those into a new playlist, a synced service and refreshed rows.
 * onStart binds both services and registers four receivers, and onStop saves the list, unbinds and
 * unregisters them, so the bindings and receivers exist only between those calls. Several
 * callbacks share fields: playlist, audioService, cacheService, the needsPlaylistLoad flag that
 * lets a fresh launch start track 0 once, and the pending permission type and track that carry a
 * sound request across dialogs and system results. CacheSyncTask reconciles every playlist item
 * with its cache record off the UI thread whenever the list or the cache changes.
 */
package com.mivorio.dev508729.app464580;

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

public class Radio194605 extends MivorioActivity
implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener
{
    private static boolean sShowTips = true;

    /**
     * Shared by every instance of this activity. isAccessAllowed asks it to check this activity.
     */
    private static MivorioActivity.AccessChecker sMivorioState = new MivorioActivity.AccessChecker();

    /**
     * Last background color other than -1 passed to applyThemeColors; it is painted onto the music
     * controls bar.
     */
    private int backgroundColor;

    private AudioCacheSession cacheLoader;
    /**
     * The one sync run in flight. startCacheSync cancels it before starting a replacement, and
     * onStop cancels and drops it, so at most one pass runs for this activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText across recreation, and AudioServiceReceiver compares it with the no_track string
     * to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so it can
     * still hold a reference after onStop unbinds; nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is created and registered in onStart only while it is null, and onStop
     * unregisters it and sets it back to null, so a non-null field means a live registration.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * unbinds only while it is true, then clears it.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. When it is null, the delete and download menu actions fall back to
     * starting AudioCacheService with an intent, and isCachedFile reports false for every URI.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Refresh item from the options menu; null before the menu is built or when needRefreshAction
     * removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start requested before refreshMenuItem existed; onCreateOptionsMenu
     * starts the spinner once the item is found. It is saved as StartProgressWhenActionReady so a
     * rotation keeps the request.
     */
    private boolean refreshPending;

    // Track Info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's scroll view. onSaveInstanceState reads it from
     * the view, onCreate restores it, and onPrepareDialog applies it after layout; each new info
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts onPrepareDialog puts into dialog 2; a null or empty value hides that section's
     * heading, line and text. showTrackInfo sets artist, album and year to empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching. It is saved as GettingTrackInfo so a recreated
     * activity knows a fetch was running, and it is cleared when the info dialog replaces the
     * progress dialog, the fetch is cancelled, or the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can call cancel(true) on it.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URI equal to this value is not new to isNewBad7Html, so dialog 3 shows empty info
     * for it instead of starting a fetch. It is saved and restored under LastBad7Html.
     */
    volatile String lastBad7Html;

    /**
     * Result of Playlist.isExpandable for this activity's track resources. When true the list goes
     * through the manager service to load, save, expand and refresh; when false onCreate builds it
     * directly.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch with no saved state. Whichever of refreshList or
     * onServiceConnected first sees both a playlist and a service uses it to decide whether to
     * start track 0, then clears it.
     */
    private boolean needsPlaylistLoad;
    /**
     * Decides whether the options menu keeps the refresh item; saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate reads AppSettings.getActivityIndex; it is then used to look up the station
     * name for share text.
     */
    int themeId = -1;

    // Saved while we are running
    private boolean retainingInstance;
    /**
     * True while dialog 2 is meant to be visible. onPrepareDialog fills the info view only when it
     * is set, and a restored true makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    // Requests Permissions and shows the Settings UI for setting ringtone/alarm/notification from the context menu
    private int pendingPermissionType = -1;
    /**
     * Track index paired with pendingPermissionType; -1 in both means no request. The type doubles
     * as the runtime permission request code, so 1, 2 and 3 come back in
     * onRequestPermissionsResult as ringtone, notification and alarm.
     */
    private int pendingPermissionTrack = -1;

    /**
     * The list the adapter shows. It is replaced whole when the manager broadcasts a loaded or
     * expanded list, and onServiceConnected may swap in the service's own instance so both share
     * one object.
     */
    private Playlist playlist;

    /**
     * Default play mode, read again in every onStart; DOWNLOAD makes a row tap download a
     * downloadable track instead of playing it.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, created on first use, so a new message changes the text of
     * the same toast.
     */
    private Toast toast = null;

    /**
     * Starts at a fixed default until applyThemeColor derives or receives a color; the accent
     * color starts with the same value.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * serviceBound tracks a live connection and bindRequested a bindService call not yet undone.
     * onStart binds only when both are false and onStop unbinds when either is true, so each bind
     * is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Menu Options
    private boolean ringtoneEnabled = false;
    /**
     * Only sharing starts enabled. Each flag gates both adding its entry in
     * onCreateItemContextMenu and acting on it in onContextItemSelected.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // Controls
    private SeekBar seekBar;
    /**
     * Control views are looked up lazily and fetched again whenever the field is null, because
     * onStop drops titleText and seekBar.
     */
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * When true the share item is forced into the action bar; when false it is removed from the
     * menu.
     */
    private boolean shareOptionVisible = true;

    /**
     * Blink phase flipped on each blinker tick; it decides whether the next tick shows or hides
     * the time text.
     */
    private boolean blinkOn = false;

    /**
     * Built with the activity, so it posts to the UI thread; info callbacks use it to reach
     * dialogs from task threads.
     */
    private final Handler handler = new Handler();

    // Try to keep track of screen rotation
    private int displayRotation = -1;

    // Songs list and player
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs each time the audio service binds: it stores the service, refreshes the controls,
        // resumes the blinking time for a paused run of this list, and then reconciles this list
        // with the one the service holds.
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceReference; the steps below check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // updatePlaybackUi changes nothing unless the service exists and holds this playlist.
            updatePlaybackUi();

            // A paused run of this list brings back the blinking time, matching the Paused case in
            // AudioServiceReceiver.
            if (null != audioService && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (null != blinker)
                {
                    blinker.start();
                }
            }

            // Update our playlist with the current service playlist
            if (null != playlist && null != audioService)
            {
                // Three outcomes: a service with no list or an empty one takes ours; a service
                // holding the same list keeps its instance and ours is replaced by it; a service
                // playing a different list is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (null == servicePlaylist || servicePlaylist.size() == 0)
                {
                    // Command the service to use our playlist
                    audioService.setPlaylist(playlist);
                    // Every call in this class that hands the service a playlist also sets
                    // playerType to 3 and, where it starts playback, sends 3 as PLAYER_TYPE.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The service playlist is the same list as our playlist, so just update ours
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the service's instance as well, so the rows show
                    // the same object the service changes.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // This runs whichever branch above was taken. As in refreshList, track 0 starts
                // only if the service is idle or paused on a different list, and the flag is
                // cleared so it starts at most once per launch.
                if (needsPlaylistLoad)
                {
                    // Example: on a fresh launch with the service stopped, track 0 starts; with
                    // the service paused on another list, track 0 also starts; paused on this
                    // list, nothing starts and the pause is kept.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        // Play first track
                        playTrack(0);
                    }
                    // Cleared even when nothing was started, so a later refreshList cannot start
                    // track 0 for this launch.
                    needsPlaylistLoad = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Once bound, the cache service is asked to load this activity's cache file and a sync
        // pass starts; AudioCacheServiceReceiver starts another pass on each LOADED broadcast.
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.requestCache("Radio194605_cache.dat");

            startCacheSync();
        }

        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag lets the next onStart bind again.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * BlinkController runs this runnable while blinking; each run flips timeText between visible
     * and invisible.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        public final void run()
        {
            if (null != timeText)
            {
                // The view takes the current phase and the phase is then flipped, so two runs make
                // one off-and-on cycle.
                if (blinkOn)
                {
                    timeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeText.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service's position and reposts itself after
     * 1000 ms while the service is playing; once playback is paused or stopped it stops reposting
     * after one last update.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (null != audioService)
            {
                if (null != seekBar)
                {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the bar is still given -1 and the time
                    // shows 0:00 instead of a formatted value.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // The loop continues only while playing, so pausing ends it on the next tick
                    // without any explicit removal.
                    if (audioService.isPlaying())
                    {
                        // Have the handler run this again after another second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through timeText instead.
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setTimeText(formatTime(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Have the handler run this again after another second
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String describeItem(AudioItem item)
    {
        // Builds the share line for an item: the title, then whichever of artist, album and year
        // exist in parentheses, then the URI if the item is shareable; with no title, the bare
        // URI. Example: title T, artist A and year Y give T (A, Y); an empty result returns an
        // empty string instead of the listening_to text.
        String text = "";

        if (null != item)
        {
            String title = item.title;
            if (null != title && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                // Parentheses appear only when at least one of the three parts is non-empty, so a
                // title alone stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title + " (";
                    // Parts are joined with commas in the fixed order artist, album, year,
                    // skipping absent ones; album B with year Y and no artist gives (B, Y).
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += (", " + album);
                        }

                        if (hasYear)
                        {
                            text += (", " + year);
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;

                        if (hasYear)
                        {
                            text += (", " + year);
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    text += ")";
                }
                else
                {
                    text = title;
                }

                // The URI is appended after a space only when hasShareableUri holds; an item with
                // a title but no shareable URI shares just the text.
                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else
            {
                // Without a title the URI is used whether or not the item counts as shareable.
                String url = item.uri;

                if (null != url && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // An empty text returns empty so callers can substitute the station name themselves.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Starts the manager's LOAD action for this activity's JSON playlist file, passing
     * maxAgeMilliseconds through as an extra. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which installs the list or starts an expand.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Start loading the playlist
        Intent intent = new Intent("com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.action.LOAD", null, this, Radio194605_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio194605_playlist.json");
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track-info fields from the item and its Shoutcast info and swaps progress dialog 3
     * for info dialog 2. The work is posted to the handler so it runs on the UI thread even when a
     * task callback calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Clearing these at once marks the request finished, so saved state no longer restarts the
        // fetch and a later cancel of dialog 3 has nothing to cancel.
        infoTask = null;
        pendingItem = null;

        if (null != handler)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    // removeDialog discards dialog 3 instead of just hiding it, so the next
                    // showDialog(3) builds a fresh progress dialog.
                    removeDialog(3);

                    // The Shoutcast block is built only for info that is non-null and not the very
                    // instance ShoutcastInfo.empty() returns; otherwise only the title and
                    // description are shown.
                    if (null != info && info != ShoutcastInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // A song title reported by the stream is placed two line separators below
                        // the item's own title.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        String listeners;
                        String peak;
                        String max;
                        String status;
                        String bitrate;

                        // Any non-zero streamStatus counts as online.
                        if (info.streamStatus != 0)
                        {
                            status = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            status = getString(R.string.metadata_status_offline);
                        }
                        listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        max = getString(R.string.metadata_max_listeners, info.maxListeners);
                        bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        // Five lines joined by the platform line separator: status, current and
                        // unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = status + lineSeparator + listeners + lineSeparator + peak + lineSeparator + max + lineSeparator + bitrate;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new info opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on whether isNewBad7Html reports this URI as
                    // new.
                    if (isNewBad7Html(item.uri))
                    {
                        Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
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
    void clearPendingTrackItem()
    {
        pendingItem = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void releaseTrackInfoTask()
    {
        infoTask = null;
    }

    /**
     * Shows a message dialog. The callers pass one click listener that switches on the button
     * value and a cancel listener, and both clear the pending request when the user does not go
     * ahead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListner)
    {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(listener)
                .b(listener)
                .a(cancelListner)
                .b();

        dialog.show();
    }

    /**
     * Shows the pause button and hides play only when isPlaying is true and the service holds this
     * playlist; every other case shows play and hides pause.
     */
    private void updateControls(boolean isPlaying)
    {
        // Example: the service playing a different list gives thisPlaylist false, so this screen
        // shows play.
        boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();

        // Play button
        if (null == playButton)
        {
            // Each button is looked up only while its field is null and left alone when the layout
            // has no view with that id.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton)
        {
            if (thisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (null == pauseButton)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            if (thisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBad7Html; a null URI is never new, and with no
     * stored value every non-null URI is new.
     */
    private boolean isNewBad7Html(String url)
    {
        // The volatile field is read once, so the comparison uses a single value.
        String lastHtml = lastBad7Html;
        return null != url && !url.equals(lastHtml);
    }

    /**
     * Applies a shuffle mode to this playlist and to whatever playlist the service holds, then
     * saves it as PLAYLIST_MODE in the shared AudioActivity preferences, where getPlaylistMode
     * reads it when no playlist is available. A non-empty message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Save the playlist mode
        if (null != playlist)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlayList = null;
        if (null != audioService)
        {
            servicePlayList = audioService.getPlaylist();
        }
        // This changes the service's current list whether or not it is this activity's list.
        if (null != servicePlayList)
        {
            servicePlayList.shuffleMode = mode;
        }

        // Mode 0 is Context.MODE_PRIVATE, so the preferences file is private to the app.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", 0);
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the change synchronously before returning.
                editor.commit();
            }
        }

        if (null != toastMessage && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void startCacheSync()
    {
        // CacheSyncTask needs both the playlist and the cache service, so it is started when
        // either arrives. A run still going is cancelled first.
        if (null != cacheSyncTask)
        {
            // cancel(true) also interrupts the worker thread; doInBackground checks isCancelled
            // between items and stops the pass.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist, services and isCachedFile through this reference, so it
        // must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Same flow as setPlaylistMode for repeat: the service receives the mode through
     * setRepeatMode, this playlist directly, and REPEAT_MODE is saved for getRepeatMode to read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (null != audioService)
        {
            audioService.setRepeatMode(mode);
        }

        // Save the repeat mode
        if (null != playlist)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", 0);
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != toastMessage && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI, and an existing file at the path the
     * cache service gives for that URI.
     */
    private boolean isCachedFile(String uri)
    {
        return null != cacheService && null != uri && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    private String formatTime(int milliseconds)
    {
        return TimeFormat.format(milliseconds);
    }

    /**
     * Stores the pending type and track, then, without WRITE_EXTERNAL_STORAGE, either explains and
     * requests it or requests it at once; with the permission already held it calls setAsSound
     * straight away. A granted request finishes in onRequestPermissionsResult using the stored
     * track.
     */
    private void requestStoragePermissionForSave(int type, int trackIndex)
    {
        // Stored before any dialog appears so the dialog listeners and the system result can read
        // them later.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        // Example: type 2 with the permission already granted goes straight to setAsSound with
        // TYPE_NOTIFICATION and then clears the pending pair.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Check if we should explain what we are asking permission for
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show dialog to explain to the user
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // The request code is the stored type, so onRequestPermissionsResult's
                        // matching case picks the sound type.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The user clicked on the positive button, so request the permission
                                ActivityCompat.requestPermissions(Radio194605.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            }
                            break;

                            // Any button other than positive drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // The user clicked on the negative button
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        // The dialog was canceled
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
            }
        }
        else
        {
            // We already have the permission, so continue saving
            switch ( type )
            {
                // Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets
                // nothing.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared here because no permission result will follow in this path.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Used when system settings are not writable: stores the request and, on confirm, opens the
     * write-settings screen for this package with request code 50. onActivityResult then continues
     * with the storage step if writing is now allowed, or drops the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // The user clicked on the positive button, so open the write settings screen
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev508729.app464580"));
                            startActivityForResult(intent, 50);
                        }
                        break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            // The user clicked on the negative button
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                public final void onCancel(DialogInterface dialog)
                {
                    // The dialog was canceled
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Looks up time_current only while timeText is null; a layout without it makes this do
     * nothing.
     */
    private void setTimeText(String text)
    {
        // Display the time text
        if (null == timeText)
        {
            timeText = (TextView)findViewById(R.id.time_current);
        }
        if (null != timeText)
        {
            timeText.setText(text);
        }
    }

    /**
     * Chooses the tint for the controls: -1 means derive the foreground color from the toolbar
     * theme, any other value is used as given; the accent is then taken from the same toolbar
     * theme. Play, pause and stop icons are tinted and the title and time text colored.
     */
    private void applyThemeColor(int color)
    {
        // Find a color we can use based on the theme
        if (color == -1)
        {
            // When the theme has no toolbar_theme (id 0), themeColor keeps its previous value.
            int barThemeId = ThemeUtils.resolveThemeResId(Radio194605.this, R.attr.toolbar_theme);
            if (0 != barThemeId)
            {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(Radio194605.this, barThemeId));
            }
        }
        else
        {
            themeColor = color;
        }

        // Get an accent color
        themeAccentColor = themeColor;

        // The accent defaults to the main color and is replaced only when a toolbar theme exists.
        int barThemeId = ThemeUtils.resolveThemeResId(Radio194605.this, R.attr.toolbar_theme);
        if (0 != barThemeId)
        {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio194605.this, barThemeId), themeColor);
        }

        // Set icon colors
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (null != playView)
        {
            // SRC_IN keeps each icon's shape and replaces its color with themeColor.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (null != pauseView)
        {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (null != titleView)
        {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (null != timeView)
        {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (null != stopView)
        {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text survives recreation
     * through onSaveInstanceState.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (null == titleText)
        {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (null != titleText)
        {
            titleText.setText(text);
        }
    }

    /**
     * Makes which the current index, gives this playlist to the service and sends the play action
     * with the index, binding first if no connection exists. Nothing is sent unless the adapter
     * returns an item at which and the service is known.
     */
    private void playTrack(int which)
    {
        if (null != playlist)
        {
            // The index is set before the service check, so a tap without a service still moves
            // this list's selection.
            playlist.setCurrentIndex(which);
        }

        // The item comes from the adapter, so a position the adapter cannot supply stops the play
        // request.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter)
        {
            item = (AudioItem) adapter.getItem(which);
        }

        if (null != item && null != audioService)
        {
            // Make sure the service has our playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", which);
            startService(intent);

            // Clear the title
            titleText = null;

            // titleText was dropped above, so updatePlaybackUi sets the title from the service's
            // now-playing text, since it writes the title only when that field is null. If
            // unbound, the same intent binds, and onServiceConnected later calls updatePlaybackUi.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                // Already bound
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for ringtones, the device has a phone radio; it then hands
     * the item, asset folder and type to SetRingtoneService. Each failed check shows a long toast
     * instead.
     */
    private void setAsSound(int which, int ringtoneType)
    {
        // Example: without mounted storage the toast names the sound type, such as the ringtone
        // string for TYPE_RINGTONE.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(Radio194605.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (null != playlist)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(which))
            {
                item = playlist.getItem(which);
            }
            if (null != item)
            {
                // Live streams are refused for every sound type; ringtones also need a phone
                // radio, while notification and alarm sounds do not.
                if (item.trackType.isLiveStream())
                {
                    Toast.makeText(Radio194605.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                {
                    // Use the SetRingtoneService to set the item as the specified sound type
                    Intent intent = new Intent(Radio194605.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(Radio194605.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three supported RingtoneManager types to display strings; TYPE_ALL or any other
     * value falls out of the switch and throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_ALL:
            default:
                break;
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Returns the lower-cased type name followed by _event, here radio_event.
     */
    private static String getAnalyticsEvent()
    {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Builds an expander carrying the playlist id, current modes and activity class, stores its
     * result in the manager's static slot, and starts the EXPAND action with the track resource
     * arrays and a save-after-expanding flag. The spinner starts now and stops when
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194605_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Radio194605/radio_playlist_464580_508729_194605";

        // Set the expansion mode and other items
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();

        expander.activityClassName = getClass().getName();

        // Store the built playlist for the manager to get it
        Radio194605_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass in the resource ids that define which music to play
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194605_track_files);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194605_track_titles);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194605_track_descriptions);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194605_track_types);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio194605_playlist.json");
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Attaches or updates the adapter with the current playlist, scrolls to the saved row, starts
     * a cache sync, and on a fresh launch with the service known may start track 0.
     */
    private void refreshList()
    {
        if ( null != recyclerView )
        {
            // The adapter is created once with this activity as its click and context-menu
            // listener; later calls only give it the new playlist.
            if ( null == recyclerView.getAdapter() )
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194605));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if ( null != adapter )
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to last position
            SharedPreferences prefs = getPreferences(0);
            if ( null != prefs )
            {
                // listIndex was stored by savePlaylistState as the first fully visible row; with
                // nothing saved the list starts at row 0.
                int listIndex = prefs.getInt("listIndex", 0);
                if ( null != layoutManager )
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // The list may have changed, so cache records are reconciled again.
            startCacheSync();

            // If still need to load, play the first track
            if ( needsPlaylistLoad && null != playlist && null != audioService )
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    // Play first track
                    playTrack(0);
                }

                needsPlaylistLoad = false;
            }
        }
    }

    /**
     * Shuffle mode comes from this playlist, else from the service when it holds a list, else from
     * PLAYLIST_MODE in the shared preferences, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if ( null == mode )
        {
            if ( null != playlist )
            {
                mode = playlist.shuffleMode;
            }
            else if ( null != audioService && null != audioService.getPlaylist() )
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                // Enum.valueOf throws when the stored text names no ShuffleMode.
                mode = Playlist.ShuffleMode.valueOf(getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", 0).getString("PLAYLIST_MODE", "SEQUENTIAL"));
            }
        }
        return mode;
    }

    // As getPlaylistMode: this playlist's, else the service's, else the saved REPEAT_MODE
    private Playlist.RepeatMode getRepeatMode()
    {
        if ( null != playlist )
        {
            return playlist.repeatMode;
        }
        else if ( null != audioService && null != audioService.getPlaylist() )
        {
            return audioService.getPlaylist().repeatMode;
        }
        // REPEAT_MODE defaults to OFF; a stored name that is not a RepeatMode makes valueOf throw.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", 0).getString("REPEAT_MODE", "OFF"));
    }

    /**
     * Saves the scroll row and, when a playlist exists, its playback state name and current index
     * in this activity's preferences; refreshList reads listIndex back. Nothing is saved without a
     * layout manager.
     */
    private void savePlaylistState()
    {
        if ( null != layoutManager )
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so 0 is stored instead.
            if ( listIndex == -1 )
            {
                listIndex = 0;
            }

            // Save scroll position
            SharedPreferences prefs = getPreferences(0);
            if ( null != prefs )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( null != editor )
                {
                    editor.putInt("listIndex", listIndex);

                    if ( null != playlist )
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when both exist and isSamePlaylist matches them; it says nothing about whether audio is
     * actually playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true; from M
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * False only when TelephonyManager reports PHONE_TYPE_NONE; a missing telephony service counts
     * as capable.
     */
    private boolean isPhoneCapable()
    {
        boolean phoneOn = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if ( null != telephony )
        {
            if ( telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
            {
                phoneOn = false;
            }
        }
        return phoneOn;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets refreshPending so
     * onCreateOptionsMenu starts the spinner once the item appears.
     */
    private void startRefreshSpinner()
    {
        if ( null != refreshMenuItem )
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if present and always clears refreshPending, so a deferred start
     * is dropped as well.
     */
    private void stopRefreshSpinner()
    {
        if ( null != refreshMenuItem )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Brings the seek bar maximum, title, time and play/pause buttons in line with the service and
     * restarts the one-second progress loop while playing. It changes nothing when the service is
     * absent or holds another list.
     */
    private void updatePlaybackUi()
    {
        // onStop drops the seek bar, so it is looked up again here
        if ( null == seekBar )
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if ( null != audioService && isPlayingThisPlaylist() )
        {
            if ( audioService.hasCurrentTrack() )
            {
                if ( null != seekBar )
                {
                    seekBar.setMax(audioService.getDuration());
                }

                // The title is replaced only when titleText is null, which playTrack and onStop
                // arrange by dropping the field.
                if ( null == titleText )
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    setTimeText(formatTime(pos));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Any pending updater is removed before posting, so repeated calls keep a
                    // single one-second loop instead of several.
                    if ( null != timeText )
                    {
                        // Start the timer
                        timeText.removeCallbacks(progressUpdater);
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                // Not playing
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
        // else not playing
    }

    /**
     * Starts the manager's SAVE action for the JSON file, passing the playlist through the
     * manager's static slot. onStop calls this unless a save or expand is already running, and
     * PLAYLIST_LOADED calls it after each load.
     */
    private void savePlaylist()
    {
        // Start saving the playlist
        Intent intent = new Intent("com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.action.SAVE", null, this, Radio194605_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio194605_playlist.json");

        // Store the playlist in the static class so the manager can request it
        Radio194605_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Row tap: negative positions are ignored. In DOWNLOAD mode a downloadable, non-live item with
     * a bound cache service is downloaded with autoplay; every other case plays the row. Both
     * paths log a Play event.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            final AudioItem item = null != playlist ? playlist.getItem(position) : null;
            // In Download mode a downloadable track takes the context menu's "Download and play".
            if ( playerType == PlayerType.DOWNLOAD && null != cacheService && null != item && item.isDownloadable() && !item.trackType.isLiveStream() )
            {
                cacheService.download(item.uri, false, true);
            }
            else
            {
                playTrack(position);
            }
            getAnalyticsEvent();
            getString(R.string.Radio194605_activity_title);
            Analytics.logEvent("Radio", "Play", "Radio194605");
        }
    }

    /**
     * Override hook for theme colors: a background of -1 leaves the controls bar color unchanged,
     * and the theme color goes to applyThemeColor, where -1 means derive it from the toolbar
     * theme.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int themeColor)
    {
        if (backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;

            // Set the color on the controls bar
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (null != layout)
            {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColor(themeColor);
    }

    /**
     * Builds a row's context menu where the group id names the action and the item id carries the
     * row position, which onContextItemSelected reads back. This menu adds 6 for track info, 1
     * ringtone, 2 notification, 3 alarm and 4 share; nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Make sure we have the item
        if (null != playlist && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (null != item)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone radio, matching the check in
            // setAsSound.
            if (ringtoneEnabled && isPhoneCapable())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClassNames()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTypeName()
    {
        return "Radio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Radio194605_activity_title);
    }

    @Override
    protected final boolean isAccessAllowed()
    {
        return sMivorioState.checkAccess(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Null or empty messages are ignored; otherwise the one shared toast gets the new text and is
     * shown.
     */
    private void showToast(String message)
    {
        if (null != message && message.length() > 0)
        {
            if (null == toast)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 50 from requestWriteSettingsPermission is handled here. If writing is
        // now allowed, the pending sound request moves on to the storage-permission step;
        // otherwise it is dropped.
        switch (requestCode)
        {
            case 50:
            {
                // If the settings are now writable, continue with the pending request
                if (canWriteSettings())
                {
                    // Both pending values must still be set; declining the confirm dialog has
                    // already reset them to -1.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    {
                        requestStoragePermissionForSave(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
            break;

            default:
                break;
        }

        // The base class receives every result after the handling above, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop are sent to the service as intents;
     * previous and next go to the service only while it holds this list, otherwise they move this
     * list's selection; shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick(View v)
    {
        if ( null != v )
        {
            int id = v.getId();
            if ( id == R.id.play )
            {
                // Play hands over this playlist and resumes at its current index, or 0 without a
                // playlist.
                if ( null != audioService )
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getString(R.string.Radio194605_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio194605");
                }
            }
            else if ( id == R.id.pause )
            {
                if ( null != audioService )
                {
                    // Pass along to the service
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if ( id == R.id.stop )
            {
                if ( null != audioService )
                {
                    // Pass along to the service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if ( id == R.id.prev )
            {
                // Example: with another list playing, previous only moves this list's current
                // index back and redraws the rows, leaving playback alone.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if ( null != playlist)
                {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( null != adapter )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.next )
            {
                if (isPlayingThisPlaylist())
                {
                    // Tell the service to advance
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if ( null != playlist)
                {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( null != adapter )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if ( id == R.id.indicator_repeat )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast naming
                // each new mode.
                switch (repeatMode)
                {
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

    /**
     * Dispatches context-menu choices by group id, with the item id used as the track index. An id
     * of -1 and any unlisted group go to the base class; each listed group reports handled even
     * when its action is disabled or skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        final int trackIndex = item.getItemId();
        if ( (trackIndex == -1) )
        {
            handled = super.onContextItemSelected(item);
        }
        else
        {
            switch (item.getGroupId())
            {
                // Sound entries first need write-settings access, then storage permission; every
                // path that goes ahead ends in setAsSound for the matching type.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForSave(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForSave(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForSave(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        // Share text comes from describeItem, falling back to listening to the
                        // station name; no chooser starts when the playlist or item is missing.
                        Intent shareIntent = null;
                        if (null != playlist)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (null != audioItem)
                            {
                                String message = describeItem(audioItem);
                                if (message.length() == 0)
                                {
                                    String appName = AppSettings.getStationName(this, themeId);
                                    message = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != shareIntent)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                // Group 18 resets saved progress to 0. For the service's current track of this
                // list, playback is also reset first; otherwise only the cache record changes, and
                // only when the cache service is bound.
                case 18:
                    if ( null != audioService && null != playlist )
                    {
                        boolean progressRemoved = false;
                        if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) )
                        {
                            // Make sure we are stopped
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            // Update the cache
                            if ( null != cacheService )
                            {
                                cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            }

                            progressRemoved = true;
                        }
                        else
                        {
                            // Update the cache
                            if ( null != cacheService )
                            {
                                cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                                progressRemoved = true;
                            }
                        }

                        // Rows are redrawn only when a progress record was actually reset.
                        if ( progressRemoved )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( null != adapter )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Group 19 deletes the cached copy through the bound service, or by starting
                // AudioCacheService with a DELETE intent when unbound.
                case 19:
                    if ( null != playlist )
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ( null != audioItem )
                        {
                            if ( null != cacheService )
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Group 11 downloads and autoplays, skipping live streams and items that are not
                // downloadable; without a bound cache service it starts a DOWNLOAD intent with
                // AUTOPLAY true.
                case 11:
                    if ( null != playlist )
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ( null != audioItem )
                        {
                            if ( audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() )
                            {
                                // Start to download this track
                                if ( null != cacheService )
                                {
                                    cacheService.download(audioItem.uri, false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getString(R.string.Radio194605_activity_title);
                                Analytics.logEvent("Radio", "Play", "Radio194605");
                            }
                        }
                    }
                    handled = true;
                    break;

                // Group 12 follows group 11 with autoplay false in both the bound and intent
                // paths.
                case 12:
                    if ( null != playlist )
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ( null != audioItem && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() )
                        {
                            // Start to download this track but don't autoplay
                            if ( null != cacheService )
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Group 13 cancels a download only through a bound cache service; without one
                // nothing happens.
                case 13:
                    if ( null != playlist && null != cacheService )
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ( null != audioItem )
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Group 16 pauses only when the row is the service's current track of this list.
                case 16:
                    if ( null != audioService && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) )
                    {
                        // Make sure we are paused
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                // Group 17 sends the stop action under the same condition as pause.
                case 17:
                    if ( null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) )
                    {
                        if ( playlist.isCurrentIndex(trackIndex) )
                        {
                            // Make sure we are stopped
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both play the row and log a Play event.
                case 14:
                case 15:
                    // Play the track
                    playTrack(trackIndex);
                    getAnalyticsEvent();
                    getString(R.string.Radio194605_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio194605");
                    handled = true;
                    break;

                // Group 6 stores the item in pendingItem and opens progress dialog 3;
                // onPrepareDialog then starts the fetch for that item.
                case 6:
                    // Show details about the track
                    if ( null != playlist)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ( null != audioItem )
                        {
                            audioItem.trackType.isLiveStream();
                            pendingItem = audioItem;

                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        return handled;
    }

    /**
     * Sets up controls and the list, restores dialog and refresh state, then either asks the
     * manager to load an expandable playlist or builds the list directly from resources. It ends
     * by routing volume keys, placing the ad, recording rotation and applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Radio194605_activity_title);

        // The controls live in the stub at music_controls, so it is inflated with radio_controls
        // before the buttons are looked up; an inflated id of -1 leaves the inflated view's own id
        // in place.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != controlsStub)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View inflatedView = controlsStub.inflate();
            if (null == inflatedView)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Hook up button listeners
        if (null == playButton)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (null != stopButton)
        {
            stopButton.setOnClickListener(this);
        }

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = AppSettings.getActivityIndex(this);
        }

        boolean gettingTrackInfo = false;
        if (null != savedInstanceState)
        {
            // Check to see if we are getting track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means a fetch was running, so gettingTrackInfo becomes true;
            // without one it follows showingTrackInfo.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem)
            {
                gettingTrackInfo = true;
            }
            else
            {
                gettingTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is written to the view at once.
            if (null != statusText)
            {
                setTrackTitle(statusText);
            }

            // These flags come back from saved state; playlistExpandable and needRefreshAction may
            // be recomputed below when the manager is idle.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch may start track 0 later.
        needsPlaylistLoad = savedInstanceState == null;

        // When the manager is already loading or expanding, no new request is made and its
        // broadcast delivers the list.
        if (!Radio194605_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check if we can build our playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194605_track_types, R.array.Radio194605_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Max age is 0 when track info is showing or being fetched, else 86400000 ms,
                // which is 24 hours.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            }
            else
            {
                // We can't expand or reload, so just build the playlist right away
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Uses the same playlist id as expandPlaylist.
                expander.playlistId = "Radio194605/radio_playlist_464580_508729_194605";

                // Build from data in the resources
                expander = expander.addTracks(this,
                        R.array.Radio194605_track_files,
                        R.array.Radio194605_track_titles,
                        R.array.Radio194605_track_descriptions,
                        R.array.Radio194605_track_types );

                // Set the expansion mode
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

                // Set the playlist mode
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();

                expander.activityClassName = getClass().getName();

                // Build it synchronously on the UI thread
                playlist = expander.build();

                // Show the list
                refreshList();
            }
        }
        else
        {
            // On a fresh launch these flags are computed here; after recreation the saved values
            // stand.
            if (null == savedInstanceState)
            {
                // Just started the activity
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio194605_track_types, R.array.Radio194605_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Check if currently expanding
            if (Radio194605_PlaylistManager.isExpanding(this))
            {
                // Shows the spinner for an expand already running; with no menu yet this only sets
                // refreshPending.
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track-info dialog built around an inflated audio_track_info view kept in
     * trackInfoView; dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
     * onPrepareDialog fills or starts each one every time it shows.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is replaced each time dialog 2 is built, and onPrepareDialog and
                // onSaveInstanceState read from it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Closing by button or by cancel clears showingTrackInfo, so
                            // onPrepareDialog and saved state stop treating the dialog as shown.
                            showingTrackInfo = false;
                        }
                    })
                    .a(new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelled
                            showingTrackInfo = false;
                        }
                    })
                    .b();
            }
            break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Only a live task is cancelled; pendingItem is then cleared so saved
                        // state cannot restart the fetch, and dialog 3 is removed so the next one
                        // is built fresh.
                        if (null != infoTask)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            // Clear the remembered playlist item to forget the current download
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu, forces share into the action bar or removes it, keeps the refresh
     * item only when needRefreshAction holds, and starts a deferred spinner; the base class adds
     * its common items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionVisible)
        {
            // Make it always show as a visible action
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareItem)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Hide
            menu.removeItem(R.id.share);
        }

        // Optional - allow user to update the playlist
        if (needRefreshAction)
        {
            // Keeping the item lets the spinner helpers expand and collapse it; a refresh
            // requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            // With a null item, later spinner calls only set refreshPending.
            refreshMenuItem = null;

            // Hide
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateCommonOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (null != infoTask)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // Forget the services
        audioService = null;
    }

    /**
     * Handles share, stop, refresh, shuffle, repeat and jump items. Items that leave handled
     * false, such as the two shuffle items and repeat items with no playlist, also go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Share text prefers the service's now-playing text plus a shareable URI; without
                // a current track it describes this list's current item; when everything is empty
                // it names the station.
                String message = "";

                String appName = "";
                if (null != audioService && audioService.hasCurrentTrack())
                {
                    appName = audioService.getNowPlayingText();
                    // Empty text or the no_track placeholder yields no message, though the URI may
                    // still be added; no_track with a shareable item leaves just the URI.
                    if (null == appName || appName.length() == 0 || appName.equals(getString(R.string.no_track)))
                    {
                        message = "";
                    }
                    else
                    {
                        message = getString(R.string.listening_to, appName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem && audioItem.hasShareableUri())
                    {
                        // Add the URI
                        if (message.length() > 0)
                        {
                            message += " ";
                        }

                        message += audioItem.uri;
                    }
                }
                else
                {
                    // Get the last selected item if any
                    if (null != playlist && playlist.getCurrentIndex() != -1)
                    {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0)
                {
                    appName = AppSettings.getStationName(this, themeId);
                    message = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.stop:
                if ( null != audioService )
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Refresh saves the scroll row and playback state first, then rebuilds the list
            // through the manager; refreshList restores the scroll when the new list arrives.
            case R.id.refresh:
                // Save state so we can restore it later
                savePlaylistState();

                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Radio194605_activity_title);
                Analytics.logEvent("Radio", "Refresh", "Radio194605");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.repeat_mode_off:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Jumps only when the service has a current track and holds this list; the
                // service's current item is looked up in this playlist to find its row.
                if ( null != audioService && audioService.hasCurrentTrack() && isPlayingThisPlaylist() && null != layoutManager )
                {
                    layoutManager.scrollToPosition(playlist.indexOf(audioService.getCurrentItem()));
                }
                else
                {
                    // Show a message that no current song is playing
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
        {
            // Let parent handle it
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Scroll and playback state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save current playlist state
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track-info fields each time it shows, hiding empty sections. For
     * dialog 3 it starts the fetch for pendingItem: a Shoutcast fetch for live streams, embedded
     * metadata for assets, or a remote read for other URIs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Update text
        if (id == 2)
        {
            // Without showingTrackInfo or a built view, dialog 2 keeps whatever it showed before.
            if (showingTrackInfo && null != trackInfoView)
            {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (null != textView)
                {
                    if (null != trackInfoTitle && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        // An empty title shows the track_has_no_title text instead of hiding the
                        // title.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Hide section if no text and show if it does
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown together or all set to
                // GONE; album, year, Shoutcast and description repeat the same pattern.
                if (null != trackInfoArtist && trackInfoArtist.length() > 0)
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != text)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (null != text)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Hide section if no text and show if it does
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != text)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (null != text)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Hide section if no text and show if it does
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0)
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != text)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (null != text)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Hide section if no text and show if it does
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != text)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (null != text)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Hide section if no text and show if it does
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0)
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != text)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll is applied only when a description is shown, and is
                        // posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView)
                        {
                            scrollView.post(new Runnable()
                            {
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (null != text)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingItem;
            if (null != item)
            {
                // A live stream whose URI equals lastBad7Html skips the network fetch and shows
                // empty info instead.
                if (item.trackType.isLiveStream())
                {
                    if (isNewBad7Html(item.uri))
                    {
                        // Start getting the details from the shoutcast server
                        pendingItem = item;
                        // The listener gets the activity and item, and infoTask holds the task so
                        // cancelling dialog 3 can stop it.
                        ShoutcastFetchTask.Listener callback = new Radio194605_StreamInfoListener(this, item);
                        ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(callback);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // Already logged this so just show a blank dialog
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    MetadataCallback callback = new Radio194605_MetadataListener(this, item);

                    // Assets are opened from the app's assets, prefixed with the playlist's asset
                    // folder when one is set; folder audio and uri a.mp3 open audio/a.mp3.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist.assetFolder;
                            if (null != folder && !"".equals(folder))
                            {
                                uri = folder + "/" + uri;
                            }

                            // Get details from the embedded file meta data
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        }
                        catch ( IOException e )
                        {
                            // Report the error
                            e.printStackTrace();

                            // When the asset cannot be opened, the request is cleared and
                            // Radio194605_TrackInfoFallback is posted for the item.
                            infoTask = null;
                            pendingItem = null;

                            if (null != handler)
                            {
                                handler.post(new Radio194605_TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;

                        // Get details from the media file URI
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // A missing pendingItem posts the error helper and logs the case.
                if (null != handler)
                {
                    handler.post(new Radio194605_TrackInfoError(this));
                }

                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request whose code is the sound type: a grant calls setAsSound
     * for the stored track, while a denial or an empty result array sets nothing. Every outcome,
     * including codes passed to the base class, clears the pending pair afterward.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted, so set the sound
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted, so set the sound
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted, so set the sound
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Mark as done
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On returning from the background, an expandable list is refreshed from the manager's last
     * status: EXPANDED expands again and SAVED reloads with a 24-hour max age; other statuses
     * change nothing. Ads refresh in the same case.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdManager.refreshAds();

            PlaylistStatus status = Radio194605_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                // Have the manager load it for us
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending item, dialog flag, track-info texts and
     * scroll, refresh flags and title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save the pending item (we are getting track info for this item)
        if (null != pendingItem)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll is read from the dialog only while it shows; otherwise the key is absent and
        // onCreate falls back to 0.
        if (showingTrackInfo && null != trackInfoView)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (null != view)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save details in case we need to rotate
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the audio and cache services if not already bound, registers the
     * four receivers if absent, and refreshes the controls; onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the player preference
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start and bind to the service
        if (!serviceBound && !bindRequested)
        {
            // Set before binding so a second onStart, or playTrack, does not bind again while this
            // connection is pending.
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev508729.app464580.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service answers the list's download, delete and progress entries
        if (!cacheBound)
        {
            // bindService returns false when binding fails, leaving cacheBound false so onStop
            // skips the unbind.
            cacheBound = bindService(new Intent("com.mivorio.dev508729.app464580.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts
        if (null == audioReceiver)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev508729.app464580.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if ( null != audioReceiver )
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (null == cacheReceiver)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev508729.app464580.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        if (null == ringtoneReceiver)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev508729.app464580.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( null != ringtoneReceiver )
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (null == playlistReceiver)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if ( null != playlistReceiver )
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes at once in case the service is already connected; otherwise onServiceConnected
        // does it when the connection arrives.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, stops the progress loop, drops
     * the title and seek bar views and collapses the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable
        && !Radio194605_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (null != cacheSyncTask)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from (but don't stop) the service
        if (serviceBound || bindRequested)
        {
            // A pending bind counts as well, so every bindService from onStart or playTrack is
            // matched by this unbind.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (null != audioReceiver)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != cacheReceiver)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (null != playlistReceiver)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (null != timeText)
        {
            timeText.removeCallbacks(progressUpdater);
        }

        // Clear view references
        titleText = null;
        // updatePlaybackUi and the Stopped case look the seek bar up again, and the null titleText
        // makes the next updatePlaybackUi reset the title.
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Inner Classes
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        /**
         * Handles the manager's answers: LOADED and EXPANDED replace the playlist and sync it with
         * the service, NOT_LOADED starts an expand, and ERROR carrying ERROR_EXPANDING stops the
         * spinner. PLAYLIST_SAVED is registered for but matches no branch.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // If we have a service, we must check to see if the playlist is the same as the
                // loaded playlist, in which case the service has to be given the new playlist too
                boolean syncService = false;

                // syncService is decided against the old playlist, before the loaded one replaces
                // it; a service with no list also counts.
                if ( null != audioService )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ( null == servicePlaylist || servicePlaylist.isSamePlaylist(playlist) )
                    {
                        // Sync is only needed when the service playlist is the same as the playlist
                        syncService = true;
                    }
                }

                // Use settings that we set up initially, ignoring anything that got saved with the playlist
                Playlist.ShuffleMode playlistMode;
                // Repeat comes from getRepeatMode and shuffle from getPlaylistMode. Any modes saved
                // inside the loaded file are overridden on every load.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                playlistMode = getPlaylistMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Radio194605_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist in place.
                if ( null != loadedPlaylist )
                {
                    // Update with the loaded playlist
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    if ( null != audioService && null != playlist )
                    {
                        // Get the current service playlist if any
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameList = true;

                        if ( null != servicePlaylist )
                        {
                            Playlist.ensureInitialized();

                            // If the playlists are identical there is no track index to correct
                            if ( !servicePlaylist.isIdentical(playlist) )
                            {
                                // Example: if the service list's current index is -1, or its item
                                // there is not the service's current item, the now-playing item is
                                // found in the loaded list, say at 6 by indexOf or failing that by
                                // URI, and 6 becomes the loaded index. Otherwise the service's
                                // index, say 4, is reused. An index isValidIndex rejects changes
                                // nothing.
                                sameList = servicePlaylist.isSamePlaylist(playlist);
                                if ( sameList )
                                {
                                    // Set the current track by data, not index, as the indexes
                                    // may have changed in the loaded playlist
                                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                                    if ( currentTrackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()) )
                                    {
                                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                                        if ( null != nowPlayingItem )
                                        {
                                            // Look up the item first, then its URI
                                            currentTrackIndex = playlist.indexOf(nowPlayingItem);
                                            if ( currentTrackIndex == -1 )
                                            {
                                                currentTrackIndex = playlist.indexOfUri(nowPlayingItem.uri);
                                            }
                                        }
                                        else
                                        {
                                            currentTrackIndex = -1;
                                        }
                                    }
                                    // else keep the current item

                                    // Set the current track index
                                    if ( playlist.isValidIndex(currentTrackIndex) )
                                    {
                                        playlist.setCurrentIndex(currentTrackIndex);
                                    }
                                }
                            }

                            // The loaded list takes the service's playback state only when it is
                            // the same list.
                            if ( sameList )
                            {
                                // Get the playlist state from the service
                                playlist.playbackState = audioService.getPlaybackState();
                            }
                        }

                        // sameList stays true when the service had no list, so the service then
                        // takes the loaded one.
                        if ( sameList )
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    refreshList();

                    // We always save the newly loaded playlist for next time
                    savePlaylist();
                    // This uses the check made against the old playlist, so the service receives
                    // the loaded list whenever it held the previous list or none.
                    if (syncService)
                    {
                        // Make sure the service uses the correct playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Check if the player is paused
                    if ( null != audioService && isPlayingThisPlaylist() )
                    {
                        // A paused service on this list brings back the blinking time, as in
                        // onServiceConnected.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (null != blinker)
                            {
                                // Start blinking the time
                                blinker.start();
                            }
                        }
                    }
                }
                // else the list was empty
            }
            else if ( "com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // No playlist, so just create one from scratch
                expandPlaylist();
            }
            else if ( "com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // If we have a service, we must check to see if the playlist is the same as the
                // expanded playlist, in which case the service has to be given the new playlist too
                boolean syncService = false;

                // The expanded list goes through the same sync as a loaded one, but it is not
                // saved here and the spinner stops afterward whether or not a list arrived.
                if ( null != audioService )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ( null == servicePlaylist || servicePlaylist.isSamePlaylist(playlist) )
                    {
                        // Sync is only needed when the service playlist is the same as the playlist
                        syncService = true;
                    }
                }

                // Use settings that we set up initially, ignoring anything that got saved with the playlist
                Playlist.ShuffleMode playlistMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                playlistMode = getPlaylistMode();

                // Get the loaded, expanded playlist
                Playlist expandedPlaylist = Radio194605_PlaylistManager.getCurrentPlaylist();

                if ( null != expandedPlaylist )
                {
                    // Update with the expanded playlist
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    if ( null != audioService && null != playlist )
                    {
                        // Get the current service playlist if any
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameList = true;

                        if ( null != servicePlaylist )
                        {
                            Playlist.ensureInitialized();

                            // If the playlists are identical there is no track index to correct
                            if ( !servicePlaylist.isIdentical(playlist) )
                            {
                                sameList = servicePlaylist.isSamePlaylist(playlist);
                                if ( sameList )
                                {
                                    // Set the current track by data, not index, as the indexes
                                    // may have changed in the expanded playlist
                                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                                    if ( currentTrackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()) )
                                    {
                                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                                        if ( null != nowPlayingItem )
                                        {
                                            // Look up the item first, then its URI
                                            currentTrackIndex = playlist.indexOf(nowPlayingItem);
                                            if ( currentTrackIndex == -1 )
                                            {
                                                currentTrackIndex = playlist.indexOfUri(nowPlayingItem.uri);
                                            }
                                        }
                                        else
                                        {
                                            currentTrackIndex = -1;
                                        }
                                    }
                                    // else keep the current item

                                    // Set the current track index
                                    if ( playlist.isValidIndex(currentTrackIndex) )
                                    {
                                        playlist.setCurrentIndex(currentTrackIndex);
                                    }
                                }
                            }

                            if ( sameList )
                            {
                                // Get the playlist state from the service
                                playlist.playbackState = audioService.getPlaybackState();
                            }
                        }

                        if ( sameList )
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    refreshList();

                    if (syncService)
                    {
                        // Set the new playlist if the expanded playlist is the same as our playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // else the list was empty

                // Clear the progress
                stopRefreshSpinner();
            }
            else if ( "com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // We may get a status code
                String statusText = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS");
                // The STATUS extra is parsed with valueOf, so it must name a PlaylistStatus; only
                // ERROR_EXPANDING leads to any action.
                if ( null != statusText )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                            // Stop progress
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
                // else ignore
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        /**
         * Both outcomes are received, but neither changes any state here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
                // Nothing to do when the ringtone was set
            }
            else if ( "com.mivorio.dev508729.app464580.SetRingtoneService.ERROR".equals(action) )
            {
                // Nothing to do when setting the ringtone failed
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from service broadcasts only while the service holds this playlist;
         * STATE_CHANGED also redraws every row.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only update the UI if it's for our current playlist
            if ( isPlayingThisPlaylist() )
            {
                if ( "com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED".equals(action) )
                {
                    String stateText = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 0);

                    // Update UI state
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    // valueOf throws when the STATE extra is missing or names no PlaybackState.
                    switch ( state )
                    {
                        // Stopped resets the bar and time, shows play, stops blinking with the
                        // time visible, and blanks the title unless it holds the no_track text.
                        case Stopped:
                        {
                            if ( null == seekBar )
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if ( null != seekBar )
                            {
                                seekBar.setProgress(0);
                            }

                            // Display the time
                            setTimeText("0:00");

                            updateControls(false);
                            if ( null != blinker && null != timeText )
                            {
                                // Stop blinking and show the time
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }

                            // Clear the track title unless it shows the "no track" text
                            if ( null != statusText && !statusText.equals(getString(R.string.no_track)) )
                            {
                                setTrackTitle("");
                            }
                        }
                        break;

                        // Preparing shows the now-playing title and the pause button with the bar
                        // and time at 0.
                        case Preparing:
                        {
                            if ( null != audioService )
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updateControls(true);
                            if ( null != blinker && null != timeText )
                            {
                                // Stop blinking and show the time
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }

                            if ( null != seekBar )
                            {
                                // Update the seek bar - this is at the beginning
                                seekBar.setProgress(0);
                            }

                            // Display the time
                            setTimeText("0:00");
                        }
                        break;

                        // Playing restarts the progress loop through updatePlaybackUi.
                        case Playing:
                        {
                            updatePlaybackUi();

                            updateControls(true);
                            if ( null != blinker && null != timeText )
                            {
                                // Stop blinking and show the time
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        // Paused shows play and starts the time blinking; every other state stops
                        // it.
                        case Paused:
                        {
                            updateControls(false);
                            if ( null != blinker )
                            {
                                // Start blinking the time
                                blinker.start();
                            }
                        }
                        break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( null != adapter )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ( "com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED".equals(action) )
                {
                    // The position comes from the SEEK_POSITION extra; a missing extra reads as 0
                    // and shows 0:00.
                    if ( null != seekBar )
                    {
                        int pos = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION",0);
                        seekBar.setProgress(pos);
                        setTimeText(formatTime(pos));
                    }
                    else
                    {
                        // Display the time
                        int pos = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
                        setTimeText(formatTime(pos));
                    }
                }
                else if ( "com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
                {
                    // Set the generic track title here
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.NOW_PLAYING_TEXT");
                    // Example: with the service Stopped and statusText holding a track name, the
                    // title is blanked; with statusText null or no_track, the new text is shown.
                    // Empty text always shows no_track.
                    if ( null != nowPlaying && nowPlaying.length() != 0 )
                    {
                        if ( null != audioService )
                        {
                            if ( audioService.getPlaybackState() == AudioService.PlaybackState.Stopped )
                            {
                                // When stopped, keep the title blank unless statusText
                                // still holds the original "no track" default
                                if ( null == statusText || statusText.equals(getString(R.string.no_track)) )
                                {
                                    setTrackTitle(nowPlaying);
                                }
                                else
                                {
                                    setTrackTitle("");
                                }
                            }
                            else
                            {
                                setTrackTitle(nowPlaying);
                            }
                        }
                        else
                        {
                            setTrackTitle(nowPlaying);
                        }
                    }
                    else
                    {
                        // Show a generic message
                        setTrackTitle(getString(R.string.no_track));
                    }
                }
                else if ("com.mivorio.dev508729.app464580.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title text; a broadcast without one is
                    // ignored.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE");
                    if ( null != errorMessage )
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
            // else not for this playlist
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The cache file has loaded: its entries are checked against the playlist.
            startCacheSync();
        }
    }

    /**
     * Background thread to sync the playlist items with the cache items
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the task reaches the playlist, both services and
         * isCachedFile through it.
         */
        Radio194605 activity;

        /**
         * Runs on the UI thread after the pass; rows are redrawn only when a record changed and
         * the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed)
            {
                if ( null != activity.recyclerView )
                {
                    // Update the adapter which will trigger the ViewHolder to update its UI
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( null != adapter )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Walks every playlist item that has a cache record: clears downloaded flags that no
         * longer hold, re-sends valid downloads, re-queues QUEUED items when auto-download is on,
         * and sets the service's current track of this list to playing, streaming or paused while
         * clearing that mark elsewhere. Returns whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The service reference is read once so the whole pass uses one value.
            final AudioService audioService = activity.audioService;
            boolean changed = false;

            // Make sure we have a playlist and a cache service
            if ( null != activity.playlist && null != activity.cacheService )
            {
                // Get settings
                boolean autoTune = CacheSettings.keepDownloads();
                // Both settings are read once per pass: keepDownloads decides whether a downloaded
                // flag may stay, and auto-download whether QUEUED items are fetched again.
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if ( null != audioService )
                {
                    boolean thisPlaylistIsPlaying = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;
                    // With another list playing, currentItem is AudioItem.empty(), and every row
                    // still marked PLAYING or STREAMING is set to STOPPED because
                    // thisPlaylistIsPlaying is false.
                    if ( thisPlaylistIsPlaying )
                    {
                        currentItem = audioService.getCurrentItem();
                    }
                    else
                    {
                        // Nothing of ours is playing, so discard any playing/streaming states
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for ( int i = 0; i < count; ++i )
                    {
                        // Checked at each item so a cancel from startCacheSync or onStop ends the
                        // pass early.
                        if (isCancelled())
                        {
                            break;
                        }

                        // Get the track
                        AudioItem item = activity.playlist.getItem(i);
                        if ( null != item )
                        {
                            String uri = item.uri;
                            // isSameTrack finds the row matching the service's current item, the
                            // only row the block below can mark.
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            // Rows without a cache record skip the flag and state checks but can
                            // still be marked as current below.
                            if ( activity.cacheService.hasItem(uri) )
                            {
                                // Get the cache item
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                boolean autoDeleteItem = autoTune;

                                // Do we have a local file yet?
                                boolean hasLocalFile = activity.isCachedFile(uri);

                                // Clear the downloaded flag unless caching is on and the file exists
                                if ( cacheItem.downloaded && !(autoDeleteItem && hasLocalFile) )
                                {
                                    // Example: downloaded true, keepDownloads true and file
                                    // missing gives !(true && false), which is true, so the flag
                                    // is cleared; with the file present the else branch sends
                                    // download for it without autoplay.
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                else if ( cacheItem.downloaded )
                                {
                                    // ALREADY_IN_CACHE tells the rows and the player of the file.
                                    activity.cacheService.download(uri, false, false);
                                }

                                // QUEUED items are downloaded again without autoplay only when
                                // auto-download is on and the track is downloadable and not a live
                                // stream.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // If auto-download is on, download queued items again
                                if (  autoDownload && cacheState == CacheItem.CacheState.QUEUED )
                                {
                                    if ( item.isDownloadable() && !item.trackType.isLiveStream() )
                                    {
                                        // Download the track but don't autoplay it
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
                                {
                                    // If the track is no longer this track, set as stopped
                                    if ( !thisPlaylistIsPlaying || !isCurrentItem )
                                    {
                                        // Mark it as no longer playing
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        // A PLAYING or STREAMING record on any row other than the
                                        // service's current track of this list is set to STOPPED;
                                        // the current track's record is set in the next block.
                                        changed = true;
                                    }
                                    // else fix in next block
                                }
                                // else ignore
                            }

                            // Is this track the current track?
                            if ( thisPlaylistIsPlaying && isCurrentItem )
                            {
                                // Make sure the track is marked as playing/streaming
                                // if it is playing, or paused if paused
                                if (audioService.isPlaying())
                                {
                                    // The current track becomes STREAMING or PLAYING while playing
                                    // and PAUSED while paused, leaving a stopped service's record
                                    // unchanged; changed is set even if the state was already
                                    // correct.
                                    if ( audioService.isStreaming() )
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                            // else not playing or not the current track
                        }
                        // else null track
                    }
                }
                else
                {
                    // The service is not running
                    int count = activity.playlist.size();
                    // With no service, only downloaded flags are checked, using the same rule as
                    // above; play states are left as they are.
                    for (int i = 0; i < count; ++i )
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        // Get the track
                        AudioItem item = activity.playlist.getItem(i);
                        if ( null != item )
                        {
                            String uri = item.uri;

                            if ( activity.cacheService.hasItem(uri) )
                            {
                                // Get the item
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Still marked as downloaded?
                                boolean isDownloaded = cacheItem.downloaded;

                                boolean autoDeleteItem = autoTune;

                                // Check if the file exists
                                boolean hasLocalFile = activity.isCachedFile(uri);

                                // Clear the downloaded flag unless caching is on and the file exists
                                if (isDownloaded && !(autoDeleteItem && hasLocalFile))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                else if (isDownloaded)
                                {
                                    // ALREADY_IN_CACHE tells the rows and the player of the file.
                                    activity.cacheService.download(uri, false, false);
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if ( null != activity.playlist )
                {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // The Boolean is handed to onPostExecute as its result.
            return new Boolean(changed);
        }
    }
}
