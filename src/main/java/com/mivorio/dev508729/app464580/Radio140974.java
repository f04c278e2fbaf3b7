/*
 * Drives a radio station list: it shows a playlist of stations in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for download state, and mirrors their
 * broadcasts in the play, pause, time and title controls. The playlist is either built at once
 * from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio140974_PlaylistManager, which reports back through PlaylistManagerReceiver; the two hand
 * the playlist over through the manager's static current playlist. Binding and receivers live
 * between onStart and onStop. needsInitialLoad lets whichever of the service connection and the
 * adapter setup first sees both service and playlist start track 0 once.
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

public class Radio140974 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Runs on the main thread when a bind from onStart or playTrack completes. If the service
   * already holds a non-empty copy of the same playlist, that copy is adopted so the rows show the
   * service's index and state; otherwise our playlist is handed to the service. Both paths set
   * playerType and turn auto play off before any play request is sent.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService =
          (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;

      // This runs before the playlist reconciliation below, so it judges "this playlist" against
      // the playlist field as it was before any swap.
      updatePlaybackUi();

      // The service is paused on this playlist.  Blink the current time.
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) blinkTimer.start();
        }
      }

      // If the service has a non-empty playlist matching ours then use that one.
      if (playlist != null && audioService != null) {
        Playlist psPlaylist = audioService.getPlaylist();
        if (psPlaylist != null && psPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(psPlaylist)) {
            // The field is replaced by the service's own instance rather than copied into, so
            // isPlayingThisPlaylist, the adapter and the service all share the object that the
            // service advances.
            playlist = psPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Pass the new playlist to the adapter.
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(psPlaylist);
            }
          }
        } else {
          // save our playlist to the service
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // This is consumed once. Whichever of this callback and updatePlaylistAdapter first sees
        // both a playlist and the service clears the flag. As in updatePlaylistAdapter, track 0
        // starts only when the service is stopped, or paused on another playlist.
        if (needsInitialLoad) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            // Start the first station as soon as the screen is opened for the first time.
            playTrack(0);
          }
          needsInitialLoad = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy or the
      // next successful bind replaces it.
      serviceBound = false;
    }
  };

  /**
   * cacheServiceBinding holds the return value of bindService from onStart, and cacheServiceBound
   * is set by the callback below; onStop clears both together, and startCacheSync does nothing
   * unless cacheServiceBound is set.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceBinding;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // requestCache asks the service to read CACHE_FILENAME. The sync started here covers entries
      // the service already holds, and AudioCacheServiceReceiver starts another one when the cache
      // service's LOADED broadcast arrives.
      audioCacheService =
          (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;

      // Fetch all downloaded files.
      audioCacheService.requestCache(CACHE_FILENAME);
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      cacheData = null;
    }
  };

  /**
   * Broadcast receiver for the AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Every broadcast is ignored unless the service's playlist is the same playlist as ours, so
      // a player running some other playlist never touches these controls. The STATE extra is
      // parsed with valueOf, so it must carry an exact PlaybackState name or the call throws.
      String action = intent.getAction();

      if (isPlayingThisPlaylist()) {
        if ("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED".equals(action)) {
          String stateName =
              intent.getStringExtra("com.mivorio.dev508729.app464580.extra.STATE");
          int playerType = intent
              .getIntExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 0);
          AudioService.PlaybackState state = AudioService.PlaybackState
              .valueOf(stateName);
          switch (state) {
            case Preparing:
              if (audioService != null) {
                setTrackTitleText(audioService.getNowPlayingText());
              }
              // Preparing counts as playing for the buttons, so pause is shown while the stream is
              // still buffering, and the time and seek bar restart from zero.
              updatePlayPauseButtons(true);

              // Stop blinking the current time label.
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;

            case Stopped:
              // reset the display to all zeroes
              if (seekBar == null) {
                // onStop drops seekBar, so a broadcast that arrives before the next
                // updatePlaybackUi looks it up again here.
                seekBar = (SeekBar) findViewById(
                    R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              // Make sure the status isn't just a cached value.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText("");
              }
              break;

            case Playing:
              updatePlaybackUi();
              updatePlayPauseButtons(true);

              // Make sure the current time is visible.
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;

            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) blinkTimer.start();
              break;

            default:
              break;
          }
          // Every state change redraws all rows, so the list is rebuilt against the new playback
          // state, whichever case ran above.
          RecyclerView.Adapter adapter = recyclerView
              .getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED".equals(action)) {
          // The seek bar's max comes from getDuration in updatePlaybackUi, so the broadcast
          // position maps straight to progress; without a seek bar only the time text is updated.
          if (seekBar != null) {
            int seekPos = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPos);
            setCurrentTimeText(TimeFormat.format(seekPos));
          }
          else {
            int seekPos = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
            setCurrentTimeText(TimeFormat.format(seekPos));
          }
        } else if ("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Update the text field that shows the current track.  A missing or empty text
          // means the track has no now playing text.
          String text = intent
              .getStringExtra("com.mivorio.dev508729.app464580.extra.NOW_PLAYING_TEXT");
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else {
            // Stop makes us come here with the last track's metadata.
            if (audioService != null &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              // The text is blanked only while the title does not already show the no_track
              // string; when it does, the incoming text replaces it as usual.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          }
          setTrackTitleText(text);
        } else if ("com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do.
        } else if ("com.mivorio.dev508729.app464580.broadcast.ERROR".equals(action)) {
          // Update the text field that shows the current track.
          String text = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE");
          // A missing error message leaves the current title as it is.
          if (text != null) {
            setTrackTitleText(text);
          }
        }
      }
    }
  }

  /**
   * Broadcast receiver for the PlaylistManagerService.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,  Intent intent) {
      String action = intent.getAction();

      // PLAYLIST_LOADED adopts the file's playlist; PLAYLIST_NOT_LOADED below falls back to
      // expandPlaylist, whose PLAYLIST_EXPANDED answer is handled further down.
      // replaceServicePlaylist is judged against the old playlist, before the field is reassigned.
      if ("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Will we need to let the service know about our new playlist?
        boolean replaceServicePlaylist = true;

        // Only replace the service's playlist when it has none or it matches ours.
        if (audioService == null
            || (audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSamePlaylist(playlist))
            ) {
          replaceServicePlaylist = false;
        }

        // A loaded playlist keeps the current repeat and shuffle modes (getRepeatMode,
        // getPlaylistMode).
        Playlist.RepeatMode repeatMode = getRepeatMode();

        // Both modes must be read before playlist is reassigned, because getRepeatMode and
        // getPlaylistMode read the field first; read afterwards they would return the loaded
        // file's modes and drop the user's current ones.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        // Now get the playlist we loaded from the file.
        Playlist loadedPlaylist = Radio140974_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // Copy our current settings into the new playlist.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // When the service holds the same playlist, updateServicePlaylist moves its current
          // index and playback state into the loaded copy, so the playing station's row stays
          // marked after the swap.
          updateServicePlaylist(playlist);

          // see if we have a saved position to update to
          updatePlaylistAdapter();

          // Saving right after loading writes the current repeat and shuffle modes back to
          // PLAYLIST_FILENAME through the manager's static playlist.
          savePlaylist();

          if (replaceServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          // Update the UI.
          updatePlaybackUi();

          // The service is paused on this playlist.  Blink the current time.
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) blinkTimer.start();
            }
          }
          // The cache sync is rerun because a task works on the playlist reference it was given at
          // start, and an earlier run walked the previous playlist.
          startCacheSync();
        }
      } else if ("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // The playlist isn't saved in internal storage.

        // Expand it.
        expandPlaylist();
      } else if ("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // The playlist is expanded.

        // Will we need to let the service know about our new playlist?
        boolean replaceServicePlaylist = true;

        // Only replace the service's playlist when it has none or it matches ours.
        if (audioService == null
            || (audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSamePlaylist(playlist))
            ) {
          replaceServicePlaylist = false;
        }

        // The expanded playlist is handled like a loaded one, with the modes read before the swap,
        // but it is not saved here, since expandPlaylist asks the manager to save after expanding.
        Playlist.RepeatMode repeatMode = getRepeatMode();

        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        // Now get the playlist we expanded.
        Playlist expandedPlaylist = Radio140974_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          // Copy our current settings into the new playlist.
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          updateServicePlaylist(playlist);

          // see if we have a saved position to update to
          updatePlaylistAdapter();
          if (replaceServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          startCacheSync();
        }
        // The spinner stops whether or not an expanded playlist was available from the manager.
        stopRefreshSpinner();
      } else if ("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // We got an error.
        String statusString = intent.getStringExtra(
            "com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws on a status string that is not a PlaylistStatus name. Only
          // ERROR_EXPANDING needs a reaction: it ends the spinner that expandPlaylist started.
          PlaylistStatus status = PlaylistStatus
              .valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Broadcast receiver for the SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,  Intent intent) {
      String action = intent.getAction();

      // Both actions are registered in onStart so this receiver has a matching filter, but neither
      // needs any reaction on this screen.
      if ("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET"
          .equals(action)) {
        // The ringtone is set - nothing to do.
      } else if ("com.mivorio.dev508729.app464580.SetRingtoneService.ERROR"
          .equals(action)) {
        // Something went wrong - nothing to do.
      }
    }
  }

  /**
   * Broadcast receiver for the CacheService.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,  Intent intent) {
      // The cache file has loaded: its entries are checked against the playlist.
      startCacheSync();
    }
  }

  /**
   * Set while the activity is being recreated for a configuration change.
   */
  private boolean configurationChanging;

  private static boolean isFirstLaunch = true;

  /**
   * Static, so one checker is shared by every instance of this activity; isAccessAllowed passes it
   * the key "none" as given.
   */
  private static MivorioActivity.AccessChecker accessChecker = new MivorioActivity.AccessChecker();

  /** The playlist being shown. */
  private Playlist playlist;

  /** Set on a fresh start so that the first track gets played once the service is known. */
  private boolean needsInitialLoad;

  /**
   * Receive notifications from the AudioService.
   */
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * The connection to the AudioService.
   */
  private AudioService audioService;

  /** Whether we are bound to the AudioService. */
  private boolean serviceBound;

  /**
   * Note that we are waiting for a service to start.  They do so asynchronously.
   */
  private boolean serviceBinding;

  /**
   * Receive notifications from the PlaylistManager.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Receive notifications from the SetRingtoneService.
   */
  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * Receive notifications from the AudioCacheService.
   */
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /**
   * The recycler view.
   */
  protected RecyclerView recyclerView;

  /** The display rotation at creation time. */
  private int displayRotation = -1;

  /**
   * Overridden without calling super, so the user-leave hint is ignored on this screen.
   */
  @Override
  protected void onUserLeaveHint() {
    // Do nothing.
  }

  /** Saved state for the track info dialog. */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * trackInfoItem is the track whose info is being fetched. It is saved across recreation so
   * onCreate can tell that a fetch was pending, and showTrackInfo, hideTrackInfoLoading, the
   * progress dialog's cancel and onDestroy clear it.
   */
  AudioItem trackInfoItem;
  /**
   * trackInfoTask is the running info fetch; it is cancelled when the progress dialog is cancelled
   * or the activity is destroyed, and nulled when a result or fallback arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * showingTrackInfo is set when the info dialog is opened and cleared by its button or by
   * cancelling it; it is saved so the dialog and its contents can come back after recreation.
   */
  boolean showingTrackInfo;
  View trackInfoView;
  /**
   * Read by isNewTrackInfoHtml and saved with the instance state; volatile so a write from another
   * thread is seen by the main thread.
   */
  volatile String lastBadTrackInfoHtml;

  /**
   * Holds the last background colour passed to applyThemeColors; -1 there leaves it unchanged.
   */
  private int controlsBackgroundColor;
  /**
   * Mirrors the last text given to setTrackTitleText, even while the view is missing. It is saved
   * with the instance state and compared with the no_track string by the audio receiver.
   */
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private TextView currentTimeView;

  /**
   * Cache service used to prevent files from being deleted that are playing.
   */
  private AudioCacheService audioCacheService;

  private AudioCacheSession cacheData;

  private SeekBar seekBar;

  protected LinearLayoutManager layoutManager;

  private MenuItem refreshMenuItem;
  /**
   * progressPending means a spinner was asked for before the refresh menu item existed;
   * refreshActionNeeded decides whether the refresh item stays in the menu; playlistExpandable
   * says the playlist goes through the manager. All three are saved and restored with the instance
   * state.
   */
  private boolean progressPending;
  private boolean refreshActionNeeded;
  private boolean playlistExpandable;

  /**
   * Passed to AppSettings.getStationName to build the fallback share text when a track gives no
   * now-playing text.
   */
  int listeningSourceId = -1;
  /**
   * pendingRingtoneType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex keep a
   * ringtone request alive across the permission prompts; -1 in either means nothing is pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Reread from PodcastPreferences in every onStart; when it is DOWNLOAD, tapping a downloadable,
   * non-live row goes through the cache service's download call instead of playTrack.
   */
  private PlayerType streamMode = PlayerType.STREAM;

  /**
   * Both start at the same fixed value and are replaced by applyToolbarTheme when an explicit
   * colour is given or the toolbar_theme attribute resolves.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  /**
   * With these values the context menu offers track info and share but no ringtone, notification
   * or alarm entries, and the options menu keeps its share action; none of them is reassigned in
   * this class.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean contextShareEnabled = true;
  private boolean optionsShareEnabled = true;

  /** Flag to help us blink the time on and off. */
  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it from
   * result callbacks such as showTrackInfo run on the main thread.
   */
  private final Handler handler = new Handler();

  /**
   * This task manages cache adjustments based on user settings and playlist changes.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    /** The activity we were created for. */
    Radio140974 activity;

    /** The playlist shown when the task was started. */
    Playlist playlist;

    /**
     * Sync the CacheService's status with that of the cache data.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
      // Runs on a background thread and reads the activity's service fields once at the start.
      // startCacheSync sets activity and playlist before execute, so both are in place when this
      // runs.
      final AudioService audioService = activity.audioService;
      // Becomes true whenever a cache entry is changed, so onPostExecute knows the rows must be
      // redrawn.
      boolean activityNeedsToRefresh = false;

      if (playlist != null && activity.audioCacheService != null) {
        // Both settings are read once per run, so a change to them takes effect on the next sync.
        boolean keepCached = CacheSettings.keepDownloads();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (audioService != null) {
          // When the service plays another playlist, playingItem is the empty item, so no track of
          // ours counts as current and every PLAYING or STREAMING entry of ours is reset below.
          boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

          AudioItem playingItem =
              isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

          int trackCount = playlist.size();
          for (int i = 0; i < trackCount; i++) {
            String uri = null;
            // Cancellation is checked once per track. A cancelled run returns what it changed so
            // far, but AsyncTask then calls onCancelled, not onPostExecute, so no redraw follows.
            if (isCancelled()) return new Boolean(activityNeedsToRefresh);
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }
            uri = item.uri;

            boolean isCurrent = item.isSameTrack(playingItem);

            if (activity.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);

              // Delete any finished caches if the user has chosen to do so.
              if (cacheItem.downloaded) {
                // A downloaded entry stays marked only when downloads are kept and its file is
                // still on disk. For example, with keepDownloads off every downloaded entry is
                // marked not downloaded and the rows are flagged for a redraw.
                if (!keepCached || !activity.isFileCached(uri)) {
                  // delete the cache
                  activity.audioCacheService.setDownloaded(uri, false);
                  activityNeedsToRefresh = true;
                } else {
                  // ALREADY_IN_CACHE tells the rows and the player of the file.
                  activity.audioCacheService.download(uri, false, false);
                }
              }

              // Now, download any queued items if the user wants that.
              CacheItem.CacheState state = cacheItem.state;
              // Automatic download starts only queued tracks that are downloadable and are not
              // live streams.
              if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable()) {
                  if (!item.trackType.isLiveStream()) {
                    activity.audioCacheService
                        .download(item.uri,
                            false, false);
                  }
                }
              } else if (state == CacheItem.CacheState.PLAYING ||
                  state == CacheItem.CacheState.STREAMING) {
                // Fix as appropriate.
                if (!isPlayingThisPlaylist || !isCurrent) {
                  // A PLAYING or STREAMING entry that is not the service's current track on this
                  // playlist is set to STOPPED; with the mirroring step below, after a run only
                  // that current track can carry either state.
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  activityNeedsToRefresh = true;
                }
              }
            }

            // Mirror the service's state for the current track.
            if (isPlayingThisPlaylist) {
              if (isCurrent) {
                // Playing while streaming maps to STREAMING, playing a file to PLAYING, and paused
                // to PAUSED; a stopped service leaves the entry as it is.
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    // Streaming.
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    activityNeedsToRefresh = true;
                  } else {
                    // Playing.
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    activityNeedsToRefresh = true;
                  }
                } else if (audioService.isPaused()) {
                  // Paused.
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  activityNeedsToRefresh = true;
                }
              }
            }
          }
        } else {
          // No activity.audioService...
          int trackCount = playlist.size();
          // Without a playback service only the downloaded-file check runs; play states are left
          // untouched since there is no service state to mirror.
          for (int i = 0; i < trackCount; i++) {
            String uri = null;
            if (isCancelled()) return new Boolean(activityNeedsToRefresh);
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }
            uri = item.uri;

            if (activity.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService
                  .getItem(uri);

              // Delete any finished caches if the user has chosen to do so.
              if (cacheItem.downloaded) {
                if (!keepCached || !activity.isFileCached(uri)) {
                  // delete the cache
                  activity.audioCacheService.setDownloaded(uri, false);
                  activityNeedsToRefresh = true;
                } else {
                  // ALREADY_IN_CACHE tells the rows and the player of the file.
                  activity.audioCacheService.download(uri, false, false);
                }
              }
            }
          }
        }
      }

      return new Boolean(activityNeedsToRefresh);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean activityNeedsToRefresh) {
      // Rows are redrawn only for a run that finished without cancellation and changed at least
      // one entry.
      if (!isCancelled() && activityNeedsToRefresh) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Background task that syncs the cache state with the playlist.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Starts a cache sync for the playlist now shown. It runs only while the cache service is bound;
   * a run still going is cancelled first.
   */
  private void startCacheSync() {
    if (cacheServiceBound && audioCacheService != null) {
      if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
      }
      // A new task is made on each call because an AsyncTask can execute only once; the playlist
      // reference is taken now, so a later playlist swap needs another call.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.playlist = playlist;
      cacheSyncTask.execute();
    }
  }

  /**
   * Use this blink controller to provide feedback that playback has been paused.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable() {

    @Override
    public void run() {
      // Each run applies blinkVisible and then flips it: starting from false the first run hides
      // the time, the second shows it, and so on. Callers that stop the blink set the view VISIBLE
      // themselves, because the stop may come during the hidden phase.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Builds a track's share text: the title, then artist, album and year in parentheses,
   * comma-separated and skipping empty ones, then the uri when the item says it is shareable.
   * Title "Night Mix", no artist, album "Live" and year "2001" give "Night Mix (Live, 2001)".
   * Without a title the uri alone is used, with no parentheses. The result is wrapped in
   * listening_to; an empty body returns "", which callers replace with the station name.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      text = item.title;
      if (text == null || text.length() <= 0) {
        text = item.uri;
        if (text == null || text.length() <= 0) {
          text = "";
        } else {
          text = item.uri;
        }
      } else {
        String paren = item.artist;
        String yParen = item.album;
        String lParen = item.year;
        boolean hasP = paren != null && paren.length() > 0;
        boolean hasYP = yParen != null && yParen.length() > 0;
        boolean hasLP = lParen != null && lParen.length() > 0;
        if (hasP || hasYP || hasLP) {
          text += " (";
        }
        if (hasP) {
          text += paren;
          if (hasYP) text += ", " + yParen;
          if (hasLP) text += ", " + lParen;
        } else if (hasYP) {
          text += yParen;
          if (hasLP) text += ", " + lParen;
        } else if (hasLP) {
          text  += lParen;
        }
        if (hasP || hasYP || hasLP) {
          text += ")";
        }
        if (item.hasShareableUri()) {
          if (text.length() > 0) text += " ";
          text += item.uri;
        }
      }
    }

    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  // Handles the player updates.
  private Runnable progressUpdater = new Runnable() {
    // Reposts itself every 1000 ms only while the service reports playing, so pausing or stopping
    // ends the loop after one more tick; updatePlaybackUi starts it again. A position of -1 shows
    // as 0:00.
    public void run() {
      if (audioService != null) {
        // Update the seek bar.
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }

          // If the user is listening, keep updating the seek bar.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
        else {
          int pos = audioService.getPosition();
          if (pos != -1) {
            setCurrentTimeText(TimeFormat.format(pos));
          } else {
            setCurrentTimeText("0:00");
          }

          // If the user is listening, keep updating the current time.
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Load the saved playlist in a background service.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent(
        "com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.action.LOAD",
        null,
        this,
        Radio140974_PlaylistManager.class);

    intent.putExtra(
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);

    // maxAge is in milliseconds: onCreate and onRestart pass 86400000, which is 24 hours, and
    // onCreate passes 0 while the track info dialog is being shown or restored.
    intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    // PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED adopts the manager's current
    // playlist, and PLAYLIST_NOT_LOADED starts an expansion instead.
    startService(intent);
  }

  // Shows the retrieved track info.
  void showTrackInfo(
      final AudioItem item,
      final ShoutcastInfo result) {
    // The fetch is over once this is called, so the pending task and item are cleared first; the
    // dialog work is posted to handler so it runs on the main thread whatever thread delivers the
    // result.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // A result equal to the shared empty instance counts as no data. With data, the song
          // title sits two line breaks under the station title, and the stats text lists online
          // status, listeners, peak, maximum and bitrate, one per line.
          if (result != null && result != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                    newLine +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, result.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Stream info has no artist, album or year, so these are emptied and onPrepareDialog
          // hides their sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          trackInfoDescription = item.description;

          // We have at least some data to show.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          // The analytics label records whether the uri differed from lastBadTrackInfoHtml at the
          // time the dialog opened.
          if (isNewTrackInfoHtml(item.uri)) {
            Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
          } else {
            Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  /**
   * The track-info helpers call this once the progress dialog is gone: the fetch is over, so no
   * item stays pending and a rotation does not fetch it again.
   */
  void hideTrackInfoLoading() {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /** The track-info helpers call this once the fields hold a new result, which opens at its top. */
  void updateTrackInfoFields() {
    trackInfoScrollY = 0;
  }

  /**
   * The track-info helpers call this before the info dialog shows, so it is built afresh from the
   * new fields.
   */
  void refreshTrackInfoView() {
    removeDialog(DIALOG_TRACK_INFO);
  }

  /**
   * Hands newPlaylist to the service, first carrying over the service's position and playback
   * state when the service is on the same playlist. A service busy with a different playlist keeps
   * it untouched. Nothing happens without a service or a playlist.
   */
  private void updateServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      // See what the service was doing with its playlist.
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        // The field playlist is compared, which both receiver callers have just set to
        // newPlaylist; when the service already holds that very object, the index step is skipped
        // and only the playback state is copied.
        if (!servicePlaylist.isIdentical((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            // A service on a different playlist keeps it; newPlaylist is neither positioned nor
            // handed over.
            return;
          }

          // Keep the current index unless the current item moved; then look it up.
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is kept unless it is -1 or no longer points at the service's
          // current item; then that item is looked up in newPlaylist, first as an item and then by
          // uri. For example, index -1 with current item X found at position 5 of newPlaylist
          // gives index 5.
          if (index == -1 || !AudioItem.areSameTrack(
                      servicePlaylist.getItem(index),
                      audioService.getCurrentItem())) {
            AudioItem savedItem = audioService.getCurrentItem();
            if (savedItem != null) {
              index = newPlaylist.indexOf(savedItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(savedItem.uri);  // Try for a uri match
              }
            } else {
              index = -1;
            }
          }

          // Make sure the new playlist will be positioned at the correct track index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // newPlaylist takes the service's playback state so the rows and saveListPosition see the
        // live state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  // Get the playlist mode.
  private Playlist.ShuffleMode getPlaylistMode() {
    // Falls back from our playlist's shuffle mode to the service's, then to the PLAYLIST_MODE
    // preference written by setPlaylistMode, with SEQUENTIAL as the default.
    Playlist.ShuffleMode mode = null;

    if (mode == null) {
      if (playlist != null) mode = playlist.shuffleMode;
      else if (audioService != null && audioService.getPlaylist() != null) mode = audioService.getShuffleMode();
      else mode = Playlist.ShuffleMode.valueOf(getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", "SEQUENTIAL"));
    }

    return mode;
  }

  // Get the repeat mode: this playlist's, else the service's, else the saved setting.
  private Playlist.RepeatMode getRepeatMode() {
    // valueOf throws if the stored REPEAT_MODE is not a RepeatMode name; setRepeatMode stores
    // mode.name(), which always parses back.
    if (playlist != null) return playlist.repeatMode;
    else if (audioService != null && audioService.getPlaylist() != null) return audioService.getPlaylist().repeatMode;
    else return Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
  }

  @Override
  public final void onItemClick(int index) {
    // Negative indexes are ignored; the play event is logged for the download path and the play
    // path alike.
    if (index >= 0) {
      final AudioItem item = playlist != null ? playlist.getItem(index) : null;
      // In Download mode a downloadable track takes the context menu's "Download and play".
      if (streamMode == PlayerType.DOWNLOAD && audioCacheService != null && item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
        audioCacheService.download(item.uri, false, true);
      } else {
        // Play it!
        playTrack(index);
      }
      Analytics.logEvent("Radio", "Play", "Radio140974");
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    // Each entry carries the row index as its item id and the action as its group id, which
    // onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
    // info entry is added only when the row's item exists.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio, as reported by hasPhoneService.
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (contextShareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * context menu listener.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = false;

    // The item ID is the track index.
    int index = item.getItemId();

    // Items with id -1 are not track entries and go straight to the superclass.
    if (index != -1) {
      result = true;
      switch (item.getGroupId()) {
        case 6:
          // Track info.
          if (playlist != null) {
            AudioItem internal = playlist.getItem(index);
            if (internal != null) {
              internal.trackType.isLiveStream();
              // trackInfoItem must be set before showDialog, because onPrepareDialog for the
              // progress dialog reads it to choose and start the fetch.
              trackInfoItem = internal;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        case 11:
          // Download and play.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable()) {
              // Live streams cannot be downloaded. Without a bound cache service the same request
              // is sent as a DOWNLOAD intent, with AUTOPLAY true to match the true passed as third
              // argument in the bound call.
              if (!audioItem.trackType.isLiveStream()) {
                // Not live.
                  if (audioCacheService != null) {
                      // Using bound service.
                      audioCacheService.download(
                          audioItem.uri,
                          false,
                          true);
                  } else {
                      // Using unbound service.
                      Intent serviceIntent = new Intent(
                          "com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD",
                          null,
                        getApplicationContext(),
                          AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI",
                          audioItem.uri);
                    serviceIntent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY",
                        true);
                    startService(serviceIntent);
                  }
                  Analytics.logEvent("Radio", "Play", "Radio140974");
                }
              }
          }
          break;

        // Both groups play the row's track directly and log a play event.
        case 14:
        case 15:
          {
              playTrack(index);
            Analytics.logEvent("Radio", "Play", "Radio140974");
          }
          break;

          case 12:
              // Download only.
              if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null && audioItem.isDownloadable()) {
                      if (!audioItem.trackType.isLiveStream()) {
                          // Not live.
                          if (audioCacheService != null) {
                              // Using bound service.
                              audioCacheService.download(
                                  audioItem.uri,
                                  false,
                                  false);
                          } else {
                              // Using unbound service.
                              Intent serviceIntent = new Intent(
                                  "com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD",
                                  null,
                                  getApplicationContext(),
                                  AudioCacheService.class);
                              serviceIntent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI",
                                  audioItem.uri);
                              serviceIntent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY",
                                  false);
                              startService(serviceIntent);
                          }
                      }
                  }
              }
              break;

        // Cancelling works only through the bound cache service; without it the menu choice does
        // nothing.
        case 13:
          // Cancel download.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                audioCacheService.cancelDownload(
                        audioItem.uri);
            }
          }
          break;

          case 19:
              // Delete the downloaded item.
              if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                      if (audioCacheService != null) {
                          // Using bound service.
                          audioCacheService
                              .deleteItem(
                                  audioItem.uri);
                      } else {
                          // Using unbound service.
                          Intent serviceIntent = new Intent(
                              "com.mivorio.dev508729.app464580.AudioCache.action.DELETE",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                          serviceIntent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI",
                              audioItem.uri);
                          startService(serviceIntent);
                      }
                  }
              }
              break;

          case 1: {
          {
              // Writing system settings is checked first; if it is missing,
              // requestWriteSettingsPermission asks for it and onActivityResult resumes with
              // requestRingtonePermission. The group id doubles as the ringtone type 1, 2 or 3, as
              // in the two cases below.
              if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                      requestRingtonePermission (1, index);
                  } else {
                      requestWriteSettingsPermission(1, index);
                  }
              }
          }
      }
      break;

              case 2:
              {
                  if (notificationEnabled) {
                      if (canWriteSettings()) {
                          requestRingtonePermission (2, index);
                      } else {
                          requestWriteSettingsPermission(2, index);
                      }
                  }
              }
              break;

              case 3:
              {
                  if (alarmEnabled) {
                      if (canWriteSettings()) {
                          requestRingtonePermission (3, index);
                      } else {
                          requestWriteSettingsPermission(3, index);
                      }
                  }
              }
              break;

      case 4:
      {
        // The text is the row's now-playing text, or the station-name fallback when that is empty;
        // a missing item or playlist shows a toast and nothing is sent.
        if (contextShareEnabled) {
                Intent sendIntent = null;

                String txt = "";

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        txt = buildNowPlayingText(audioItem);
                        if ("".equals(txt)) {
                            txt = getString(R.string.listening_to,
                                AppSettings.getStationName(this, listeningSourceId));
                        }

                        sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, txt);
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

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
        }
        break;

        case 16:
          // Pause.
          if (audioService != null && playlist != null) {
            // Pause applies only when the service is on this playlist and the row is its current
            // index; otherwise the choice does nothing. Stop below follows the same rule.
            boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            if (isPlayingThisPlaylist) {
              // Let the service do the action.
              // This means that our receiver will get a broadcast telling us of state changes.
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass()));
            }
          }
          break;

        case 17:
          // Stop.
          if (audioService != null && playlist != null) {
            boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            if (isPlayingThisPlaylist) {
              // Let the service do the action.
              // This means that our receiver will get a broadcast telling us of state changes.
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()));
            }
          }
          break;

        case 18:
          // Rewind to the beginning.
          if (audioService != null && playlist != null) {
            boolean refresh = false;
            boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            if (isPlayingThisPlaylist) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              // The cache service's stored progress for the track is set to 0 whether or not the
              // track is playing, and the rows are redrawn only when something was reset.
              audioService.resetPlayback();

              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getItemUri(index), 0);
              }
              refresh = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(index), 0);
              refresh = true;
            }

            // Update the displayed status.
            if (refresh) {
              RecyclerView.Adapter adapter = recyclerView
                  .getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        default:
          // Unknown group ids fall to the superclass, whose answer becomes the result.
          result = super.onContextItemSelected(item);
          break;
      }
    } else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  /**
   * Initialize and configure activity.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set the activity title.
    setActivityTitle(R.string.Radio140974_activity_title);

    // The controls come from a ViewStub filled with radio_controls; setInflatedId(NO_ID) leaves
    // the inflated root with the id that layout gives it. A null inflation result hides the stub.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View v = controlsStub.inflate();
      if (v == null) {
          controlsStub.setVisibility(View.GONE);
      }
    }

    // Set up the controls.
    if (playButton == null) {
      // The button fields start null, so these lookups run here; onClick handles all three
      // buttons.
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

      // Using this setting improves performance if you know that changes
              // in content do not change the layout size of the RecyclerView
              recyclerView.setHasFixedSize(true);

              // use a linear layout manager
              layoutManager = new LinearLayoutManager(this);
              recyclerView.setLayoutManager(layoutManager);

    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      // Either a saved showing flag or a pending fetch item means the info dialog is being
      // restored; restoringTrackInfo then makes the playlist load below pass a max age of 0.
      boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_METADATA);
      lastBadTrackInfoHtml = savedInstanceState.getString(STATE_LAST_BAD_7HTML);

      trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_INFO_DIALOG_TRACK);
      restoringTrackInfo = trackInfoItem != null ? true : wasShowing;

      trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLLY, 0);

      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

      // The saved title is shown at once, before the service binds and sends fresh text.
      if (statusText != null) {
        setTrackTitleText(statusText);
      }
      progressPending = savedInstanceState.getBoolean(STATE_PROGRESS_PENDING);
      refreshActionNeeded = savedInstanceState.getBoolean(STATE_REFRESH_ACTION_NEEDED);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
    } else {
      restoringTrackInfo = false;
    }

    // Only a fresh start plays track 0; a recreated instance leaves the service's playback as it
    // is.
    needsInitialLoad = savedInstanceState == null;
    // While the manager is already loading or expanding, no new request is made: its broadcast
    // will deliver the playlist, and only the spinner is restored below.
    if (!Radio140974_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio140974_track_types,
          R.array.Radio140974_track_files);

      if (playlistExpandable) {
        // try loading the playlist from saved data
        refreshActionNeeded = true;
        // 86400000 ms is 24 hours; 0 is passed while the track info dialog is shown or being
        // restored.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
            86400000L : 0L);
      } else {
        // Expand the playlist immediately.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Radio140974/radio_playlist_464580_508729_140974";
        Playlist.PlaylistExpander expander =
            builder.addTracks(this,
                  R.array.Radio140974_track_files,
                  R.array.Radio140974_track_titles,
                  R.array.Radio140974_track_descriptions,
                  R.array.Radio140974_track_types
                  );

        // Continue setting parameters for the new playlist expander.
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        playlist = expander.build();
        updatePlaylistAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh start these flags have no saved values and are recomputed; a recreated
        // instance keeps the ones read from the bundle.
        refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio140974_track_types,
            R.array.Radio140974_track_files);
      }
      if (Radio140974_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Volume control should be wired to media stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set up the ads
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupContentAd(this, adLayout);

      Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
          displayRotation = display.getRotation();
      }

      // -1 asks applyToolbarTheme to take the colour from the toolbar_theme attribute.
      applyToolbarTheme(-1);
  }

  @Override
  protected final void applyThemeColors(int backgroundColor, int toolbarColor) {
      // -1 means no explicit colour: the controls background is left alone, and applyToolbarTheme
      // resolves the toolbar colour from the theme.
      if (backgroundColor != -1) {
          controlsBackgroundColor = backgroundColor;
          LinearLayout llControls = (LinearLayout)findViewById(R.id.music_controls);
          if (llControls != null) {
              llControls.setBackgroundColor(controlsBackgroundColor);
          }
      }

      applyToolbarTheme(toolbarColor);
  }

  private void applyToolbarTheme(int color) {
      if (color == -1) {
          // We want to load the colors from the theme.
          int rn = ThemeUtils.resolveThemeResId(this,
              R.attr.toolbar_theme);
          if (rn != 0) {
              primaryColor = ThemeUtils.getForegroundColor(
                  ThemeUtils.getThemedContext(this, rn));
          }
      } else {
          primaryColor = color;
      }

      // secondaryColor starts as primaryColor and is replaced only when the theme attribute
      // resolves. The icons are tinted with SRC_IN, so only their shape is kept, filled with
      // primaryColor; the title and time texts take the same colour.
      secondaryColor = primaryColor;
      // try to improve on the default
      int rn = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
      if (rn != 0) {
          secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, rn), primaryColor);
      }

      // Theme the various distinct components.
      {
          ImageView ivPlay = (ImageView)findViewById(R.id.play);
          if (ivPlay != null) {
              ivPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          }
      }
      {
          ImageView ivPause = (ImageView)findViewById(R.id.pause);
          if (ivPause != null) {
              ivPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          }
      }
      {
          TextView timeIndicator = (TextView)findViewById(R.id.track_title);
          if (timeIndicator != null) {
              timeIndicator.setTextColor(primaryColor);
          }
      }
      {
          TextView timeIndicator = (TextView)findViewById(R.id.time_current);
          if (timeIndicator != null) {
              timeIndicator.setTextColor(primaryColor);
          }
      }
      {
          ImageView ivStop = (ImageView)findViewById(R.id.stop);
          if (ivStop != null) {
              ivStop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          }
      }
  }

    private Toast toast = null;
    /**
     * One Toast is reused with its text replaced, so quick repeated mode changes update the shown
     * message instead of queueing new toasts. Null or empty messages show nothing.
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

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // A running info fetch is cancelled when the activity goes away, and the item and service
    // references are dropped.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The play mode is reread on every start, so a preference change applies when the screen
    // returns.
    streamMode = PodcastPreferences.getDefaultPlayMode(this);

    // serviceBinding guards against a second bind while one is pending. The START intent carries
    // PLAYER_TYPE 3, the same value this class assigns to playerType elsewhere.
    if (!serviceBound && !serviceBinding) {
      // Start the playback service, if necessary, before binding to it.
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev508729.app464580.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection,
          Context.BIND_AUTO_CREATE);
    }

    // The cache service serves the cache entries of the rows' context menus.
    if (!cacheServiceBound && !cacheServiceBinding) {
      // bindService returns false when the service cannot be bound, leaving both flags clear so
      // the next onStart tries again.
      cacheServiceBinding = bindService(new Intent("com.mivorio.dev508729.app464580.AudioCache.action.START",
          null, this, AudioCacheService.class), cacheConnection,
          Context.BIND_AUTO_CREATE);
    }

    // Register to receive broadcasts from the audio services.
    if (audioServiceReceiver == null) {
      // Each receiver is created and registered only when its field is null; onStop unregisters
      // and nulls it, so registrations and unregistrations stay paired.
      IntentFilter filter = new IntentFilter("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev508729.app464580.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Register to receive broadcasts from the AudioCacheService.
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev508729.app464580.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      registerReceiver(audioCacheServiceReceiver, filter);
    }

    // Register to receive broadcasts from the SetRingtoneService.
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev508729.app464580.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Register to receive broadcasts from the PlaylistManagerService.
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // This uses the audioService reference kept from the last binding, which onStop does not
    // clear; the connection callback refreshes again once the new bind completes.
    updatePlaybackUi();
  }

  private boolean isPlayingThisPlaylist() {
      return (audioService != null &&
              playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist if it is expandable.
    if (playlistExpandable &&
        !Radio140974_PlaylistManager.isSavingOrExpanding(this)) {
      // The save is skipped while the manager is busy saving or expanding; expandPlaylist asks the
      // manager to save after expanding anyway.
      savePlaylist();
    }

    // The sync is cancelled before the services it reads are unbound.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind that is still pending (serviceBinding set without serviceBound) is undone as well.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound || cacheServiceBinding) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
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

    // Stops the per-second time updates posted on the time view.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }

    // Dropping these views makes setTrackTitleText and updatePlaybackUi look them up again on the
    // next start.
    trackTitleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  /**
   * Back button was pressed.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();  // exit
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The list position and playback state are saved on every pause, so updatePlaylistAdapter can
    // scroll back to the same row.
    saveListPosition();

    // Reset flags.
    configurationChanging = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed: status EXPANDED re-runs the expansion, SAVED
    // reloads with a 24 hour max age, and any other status leaves the current list as it is.
    if (playlistExpandable) {
      AdManager.refreshAds();
      PlaylistStatus status = Radio140974_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change; onPause clears the flag again.
    configurationChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // trackInfoItem is saved only while a fetch is pending, so onCreate can tell a dialog restore
    // from a plain restart.
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable(STATE_TRACK_INFO_DIALOG_TRACK, trackInfoItem);
    }

    savedInstanceState.putString(STATE_LAST_BAD_7HTML, lastBadTrackInfoHtml);
    savedInstanceState.putBoolean(STATE_SHOWING_METADATA, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no scroll
    // value is written and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView
          .findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(STATE_TRACKINFO_SCROLLY, trackInfoScrollY);
      }
    }

    savedInstanceState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
    savedInstanceState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
    savedInstanceState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
    savedInstanceState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
    savedInstanceState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
    savedInstanceState.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);
    savedInstanceState.putBoolean(STATE_PROGRESS_PENDING, progressPending);
    savedInstanceState.putBoolean(STATE_REFRESH_ACTION_NEEDED, refreshActionNeeded);
    savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
    savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code that requestWriteSettingsPermission uses for the system settings
    // screen. The result code is ignored; canWriteSettings is checked directly, and the storage
    // step runs only if a request is still pending.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
          requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1, 2 and 3 are the ringtone types passed to requestPermissions, so each maps
    // to its RingtoneManager type. The pending request is cleared afterwards whether or not the
    // permission was granted.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * If no row is fully visible, position 0 is saved. playerState and currentTrack are written with
   * the list index, and commit writes synchronously, so the values are on disk before a new
   * instance reads listIndex in updatePlaylistAdapter.
   */
  private void saveListPosition() {
      // See what position to save
      int listPosition = 0;
      if (layoutManager != null) {
          int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
          if (itemPosition != RecyclerView.NO_POSITION) {
              listPosition = itemPosition;
          }

          SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
          if (preferences != null) {
              SharedPreferences.Editor editor = preferences.edit();
              if (editor != null) {
                  editor.putInt("listIndex", listPosition);

                  // Also, save the playing state of the playlist.
                  if (playlist != null) {
                      editor.putString("playerState",
                          playlist.playbackState.name());
                      editor.putInt("currentTrack", playlist.getCurrentIndex());
                  }

                  editor.commit();
              }
          }
      }
  }

  /**
   * The playlist index is set even without a service, so the chosen row is kept; the item itself
   * comes from the adapter. Nothing plays unless audioService is set.
   */
  private void playTrack(int index) {
      if (playlist != null) {
        playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

    // Play the item from the playlist.
      if (item != null && audioService != null) {
              audioService.setPlaylist(playlist);

              audioService.playerType = 3;
              audioService.setAutoPlay(false);

              // Ask the service to play the track.
              Intent svc = new Intent(audioService.getPlayAction(),
                  null,
                  this,
                  audioService.getClass());
              svc.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", index);
              startService(svc);

              // Clearing trackTitleView makes the next title update look the view up again.
              trackTitleView = null;

              // This bind runs when audioService is still set from an earlier connection but the
              // binding was released, as after onStop; the play intent doubles as the bind intent.
              if (!serviceBound) {
                  // Start the playback service, if necessary, before binding to it.
                  serviceBinding = true;
                  bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
              } else {
                  updatePlaybackUi();
              }
      }
  }

  private void setAsAudio(int index, int ringtoneType) {
      // Checks run in order: external storage mounted, a playlist, a valid index, not a live
      // stream, and a phone radio for ringtones; each failure shows its own toast.
      // SetRingtoneService gets the item, the playlist's asset folder and the type.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
          if (playlist != null) {
              AudioItem item = null;
              //get the selected item out of the playlist
              if (playlist.isValidIndex(index)) {
                  item = playlist.getItem(index);
              }

              if (item != null) {
                  if (item.trackType.isLiveStream()) {
                      Toast
                          .makeText(
                              this,
                              getString(R.string.unable_to_set_live_stream,
                                  getRingtoneTypeName(ringtoneType)),
                              Toast.LENGTH_LONG)
                          .show();
                  } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                      Toast
                          .makeText(
                              this,
                              R.string.unable_to_set_ringtone_on_wifi,
                              Toast.LENGTH_LONG)
                          .show();
                  } else {
                      Intent svc = new Intent(this, SetRingtoneService.class);
                      svc.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_ITEM", item);
                      svc.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                      svc.putExtra(
                          "com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_TYPE",
                          ringtoneType);
                      startService(svc);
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
          Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage,
                  getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
      }
  }

  /**
   * Only the three RingtoneManager types have names here; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
      String name;
      switch (ringtoneType) {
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
              throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return name;
  }

  /**
   * The mode goes to our playlist, the service's playlist and the PLAYLIST_MODE preference, so
   * getPlaylistMode returns it from whichever source it consults first.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String feedback) {
      if (playlist != null) {
          playlist.shuffleMode = mode;
      }

    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    // Update the preferences.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    // Provide feedback if needed.
    if (feedback != null && feedback.length() > 0) {
        showToast(feedback);
    }
  }

  /**
   * The service is told through setRepeatMode rather than by editing its playlist; REPEAT_MODE is
   * the preference that getRepeatMode falls back on.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
        playlist.repeatMode = mode;
    }

    // Update the settings.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity",
        MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    // Provide feedback if needed.
    if (feedback != null && feedback.length() > 0) {
        showToast(feedback);
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause shows only when playing on this playlist; whenever both buttons exist exactly one of
    // play and pause is visible.
    boolean showPause = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Whether the cached file for the given uri exists on disk.
  private boolean isFileCached(String uri) {
    // Needs the bound cache service to map the uri to a file path; a null or empty uri or no
    // service gives false.
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getFilePath(uri)).exists();
  }

  private boolean isNewTrackInfoHtml(String uri) {
    // A null uri gives false; any other uri is new unless it equals lastBadTrackInfoHtml.
    return uri != null && !uri.equals(lastBadTrackInfoHtml);
  }

  private boolean canWriteSettings() {
    // Before API 23 writing system settings needs no runtime grant, so true is returned.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands our playlist to the service and plays its current index, or index 0 without a
      // playlist; the service's broadcasts then update the controls.
      if (id == R.id.play) {
        if (audioService != null) {
          // This means that our receiver will get a broadcast telling us of state changes.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
          intent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
          startService(intent);
          Analytics.logEvent("Radio", "Play", "Radio140974");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(),
              null,
              this,
              audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // With the service on this playlist, prev and next go to the service; otherwise only our
        // playlist's current index moves and the rows are redrawn, without starting playback.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getRewindAction(),
              null,
              this,
              audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.moveToPrevious();
            RecyclerView.Adapter adapter = recyclerView
                .getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getSkipAction(),
              null,
              this,
              audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView
                .getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, from
        // ONE_TRACK the next press gives ALL_TRACKS.
        switch (mode) {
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
  protected final boolean isAccessAllowed() {
    if (accessChecker.checkAccess(this, "none")) {
      return true;
    }
    return false;
  }

  /*
   * MivorioActivity implementation.
   */

  @Override
  public final String[] getActivityClassNames() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Radio140974_activity_title);
  }

  @Override
  protected final String getActivityTypeName() {
    return "Radio";
  }

  /**
   * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
   * saved by saveListPosition, 0 if none was saved.
   */
  private void updatePlaylistAdapter() {
      if (recyclerView != null) {
          if (recyclerView.getAdapter() == null) {
              recyclerView.setAdapter(new PlaylistAdapter(
                      this,
                      this,
                      this,
                      playlist,
                      R.layout.audio_list_row_radio140974));
          } else {
              PlaylistAdapter adapter =
                      (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.setPlaylist(playlist);
              }
          }

          // see if we have a saved position to update to
          SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
          if (prefs != null) {
              int pos = prefs.getInt("listIndex", 0);
              if (layoutManager != null) {
                  layoutManager.scrollToPosition(pos);
              }
          }

          // Part of the initial-load handshake with audioConnection: if the service is not yet
          // bound the flag stays set, and the connection callback plays track 0 instead.
          if (needsInitialLoad) {
              if (playlist != null && audioService != null) {
                  boolean isPlayingThisPlaylist =
                      playlist.isSamePlaylist(audioService.getPlaylist());
                  if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                      // Click the first track item.
                      playTrack(0);
                  }
                  needsInitialLoad = false;
              }
          }
      }
  }

  /**
   * Does nothing beyond the seek bar lookup unless the service is on this playlist.
   */
  private void updatePlaybackUi() {
    // onStop drops the seek bar, so it is looked up again here.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    // Update playback elements if needed.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (seekBar != null) {
          // The seek bar's max is the track duration, so positions from the service and from
          // POSITION_CHANGED map straight to progress.
          seekBar.setMax(audioService.getDuration());
        }
        // Locate the title view if the now playing broadcast arrived before binding.
        if (trackTitleView == null) {
          setTrackTitleText(audioService.getNowPlayingText());
        }

        // Set the time elapsed.
        int pos = audioService.getPosition();
        if (pos != -1) {
          setCurrentTimeText(TimeFormat.format(pos));
        } else {
          setCurrentTimeText("0:00");
        }

        // Schedule updates based on the track's play state.
        if (audioService.isPlaying()) {
          // removeCallbacks first keeps a single update loop running, however often this method is
          // called.
          if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setCurrentTimeText("0:00");
      }

      // Set the PlayPause button
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void setTrackTitleText(String text) {
    // statusText is set before the view lookup, so the text is kept for the saved state even when
    // the view is not found.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    // The info view is kept in trackInfoView so onPrepareDialog can fill it and
    // onSaveInstanceState can read its scroll offset; closing the dialog by button or cancel
    // clears showingTrackInfo.
    if (id == DIALOG_TRACK_INFO) {
      trackInfoView = LayoutInflater.from(this).inflate(
          R.layout.audio_track_info,
          null);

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
        public void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      })
      .b();

    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Cancelling the progress dialog cancels a running fetch and removes the dialog, so a later
      // request builds it afresh.
      ProgressDialog childDialog = new ProgressDialog(this);
      dialog = childDialog;
      childDialog
          .setMessage(getString(R.string.getting_track_info));
      childDialog.setIndeterminate(true);
      childDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          // cancel
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      });
    } else {
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Each section (artist, album, year, stream stats, description) is shown only when its text is
    // non-empty; otherwise its heading, line and text are set GONE. A missing title shows
    // track_has_no_title.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        // Stuff it with data.
        TextView titleText = (TextView) trackInfoView
            .findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null &&
              trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        {
          View artistHeading = trackInfoView
              .findViewById(R.id.artist_heading);
          View artistLine = trackInfoView
              .findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView
              .findViewById(R.id.artist_text);
          if (trackInfoArtist != null &&
              trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
        }

        {
          View albumHeading = trackInfoView
              .findViewById(R.id.album_heading);
          View albumLine = trackInfoView
              .findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView
              .findViewById(R.id.album_text);
          if (trackInfoAlbum != null &&
              trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
        }

        {
          View yearHeading = trackInfoView
              .findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView
              .findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
        }

        {
          View shoutcastHeading = trackInfoView
              .findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView
              .findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView
              .findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null &&
              trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
        }

        {
          View descriptionHeading = trackInfoView
              .findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView
              .findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView
              .findViewById(R.id.description_text);
          if (trackInfoDescription != null &&
              trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText
                  .setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView
                  .findViewById(R.id.scrollview);

              // Scroll to where the user left off.
              if (scrollView != null) {
                // The scroll is posted so it runs after layout, when the scroll view knows its
                // content height.
                scrollView.post(new Runnable() {
                  @Override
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
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Start retrieving data; the track info dialog is shown when it arrives.
      final AudioItem internal = trackInfoItem;
      if (internal != null) {
        // Live streams fetch stream info unless the uri equals lastBadTrackInfoHtml, in which case
        // the dialog opens with the empty result straight away.
        if (internal.trackType.isLiveStream()) {
          if (isNewTrackInfoHtml(internal.uri)) {
            trackInfoItem = internal;
            ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(new Radio140974_StreamInfoListener(this, internal));
            trackInfoTask = fetchTask;
            fetchTask.execute(new String[] { internal.uri });
          } else {
            showTrackInfo(internal, ShoutcastInfo
                .empty());
          }
        } else {
          // not a live stream
          trackInfoItem = internal;
          MetadataCallback loadcallback = new Radio140974_MetadataListener(this, internal);
          // Asset tracks are read through the asset manager and other tracks are loaded by uri;
          // both report to the same metadata listener.
          if (internal.isAsset()) {
            AssetInfoTask loadTask = new AssetInfoTask(loadcallback);
            trackInfoTask = loadTask;
            try {
              String fileName = internal.uri;
              String folder = playlist.assetFolder;
              // With asset folder "stations" and uri "a.mp3" the path is "stations/a.mp3"; a null
              // or empty folder uses the uri alone.
              String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              // openFd throws an IOException for compressed assets as well as missing ones. Either
              // way the dialog shows only the item's own title and description.
              loadTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            } catch (IOException ioe) {
              // bail
              ioe.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Radio140974_TrackInfoFallback(this, internal));
              }
            }
          } else {
            RemoteInfoTask loadTask = new RemoteInfoTask(loadcallback);
            trackInfoTask = loadTask;
            loadTask.execute(new String[] { internal.uri });
          }
        }
      } else {
        // Without an item nothing can be fetched, so the error runnable is posted and the failure
        // is logged.
        if (handler != null) {
          // handle missing item reference
          handler.post(new Radio140974_TrackInfoError(this));
        }
        Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  /**
   * Menu.
   */

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (optionsShareEnabled) {
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    } else {
        menu.removeItem(R.id.share);
    }

    // The refresh item is kept only while refreshActionNeeded is set; a spinner requested before
    // the menu existed starts now that the item is found.
    if (refreshActionNeeded) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Start the pending refresh progress now that the action exists.
        if (progressPending) {
            startRefreshSpinner();
        }
    } else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }

    return super.onCreateCommonOptionsMenu(inflater, menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // Scrolls to the service's current item only when it belongs to this playlist; otherwise a
        // toast says there is no current track.
        if (audioService != null && audioService.hasCurrentTrack() && isPlayingThisPlaylist() && layoutManager != null) {
          layoutManager.scrollToPosition(playlist.indexOf(audioService.getCurrentItem()));
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      handled = true;
        break;

      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        Analytics.logEvent("Radio", "Refresh", "Radio140974");
        Analytics.logEvent("Radio", "Refresh", null);
        handled = true;
        break;

      case R.id.share:
        String msg = "";

              // The message prefers the service's now-playing text, plus the current item's uri
              // when shareable; without a service track, the playlist's current item text is used,
              // and an empty message falls back to the station name.
              if (audioService != null && audioService.hasCurrentTrack()) {
                  String trackTitle = audioService.getNowPlayingText();
                  if (trackTitle != null && trackTitle.length() > 0 &&
                      !trackTitle.equals(getString(R.string.no_track))) {
                      msg = getString(R.string.listening_to, trackTitle);
                  }
                  AudioItem item1 = audioService.getCurrentItem();
                  if (item1 != null && item1.hasShareableUri()) {
                      if (msg.length() > 0) {
                          msg += " ";
                      }
                      msg += item1.uri;
                  }
              } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                  msg = buildNowPlayingText(playlist.getCurrentItem());
              }

          if ("".equals(msg)) {
            msg = getString(R.string.listening_to,
                AppSettings.getStationName(this, listeningSourceId));
          }

        Intent sendIntent = new Intent(
            android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        startActivity(sendIntent);
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass()));
        }
        handled = true;
        break;

      // The shuffle items leave handled false, so the superclass also receives them after the mode
      // has changed.
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;

      case R.id.repeat_mode_off:
        // The repeat items act only when a playlist is present; otherwise the superclass receives
        // them.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
          if (playlist != null) {
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              handled = true;
          }
          break;

      case R.id.repeat_mode_all:
          if (playlist != null) {
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              handled = true;
          }
          break;

      default:
        break;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

        /**
         * Dialog ids for showDialog; onCreateDialog and onPrepareDialog tell the two dialogs apart
         * by them.
         */
        private final int DIALOG_TRACK_INFO = 2;
        private final int DIALOG_GETTING_TRACK_INFO = 3;

  /** Instance state keys. */
  private static final String STATE_LAST_BAD_7HTML = "LastBad7Html";
  /**
   * Keys shared by onSaveInstanceState and onCreate; the two must use the same key for a value to
   * survive recreation.
   */
  private static final String STATE_SHOWING_METADATA = "ShowingTrackInfo";

  private static final String STATE_TRACK_INFO_DIALOG_TRACK = "GettingTrackInfo";
  private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
  private static final String STATE_PROGRESS_PENDING = "StartProgressWhenActionReady";
  private static final String STATE_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_STATUS_TEXT = "StatusText";

  /** Cache file name. */
  private static final String CACHE_FILENAME = "Radio140974_cache.dat";

  /** The name of the playlist file. */
  private static final String PLAYLIST_FILENAME = "Radio140974_playlist.json";

  /**
   * The pending type and index are stored first, because onRequestPermissionsResult reads
   * pendingTrackIndex when the answer arrives later. The ringtone type doubles as the permission
   * request code. With storage permission already granted the call proceeds at once and clears the
   * pending state.
   */
  private void requestRingtonePermission(int ringtoneType, int trackIndex) {
      // Save the needed context.
      pendingRingtoneType = ringtoneType;
      pendingTrackIndex = trackIndex;

      // For permission accessing local storage.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED) {
          // We don't have permission yet.

          // Should we show an explanation?
          if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              // Show an explanation; the permission is requested if the user agrees.
              DialogInterface.OnClickListener dialogButtonListener =
                  new DialogInterface.OnClickListener() {
                      // Agreeing requests the permission with the stored type as request code; any
                      // other button, like cancelling, clears the pending request.
                      public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                              case DialogInterface.BUTTON_POSITIVE: {
                                  ActivityCompat.requestPermissions(Radio140974.this,
                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                      pendingRingtoneType);
                                  break;
                              }

                              default: {
                                  // Clear the context.
                                  pendingRingtoneType = -1;
                                  pendingTrackIndex = -1;
                                  break;
                              }
                          }
                      }
                  };

              DialogInterface.OnCancelListener dialogCancelListener =
                  new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          // Clear the context.
                          pendingRingtoneType = -1;
                          pendingTrackIndex = -1;
                      }
                  };

              showConfirmDialog(getString(R.string.file_save_permission_request),
                  dialogButtonListener,
                  dialogCancelListener);
          } else {
              // Request permission.
              ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  ringtoneType);
          }
      } else {
          // We already have permission to write to external storage.

          // Go with the call.
          switch (ringtoneType) {
              case 1:
                  setAsAudio(trackIndex, RingtoneManager.TYPE_RINGTONE);
                  break;
              case 2:
                  setAsAudio(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
              break;
              case 3:
                  setAsAudio(trackIndex, RingtoneManager.TYPE_ALARM);
              break;
              default:
              break;
          }

          // Reset the instance variables.
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
      }
  }

  /**
   * Explains first, then opens the system write-settings screen for this package with request code
   * 50; onActivityResult resumes with requestRingtonePermission if the grant was given.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
      // Save the needed context.
      pendingRingtoneType = ringtoneType;
      pendingTrackIndex = trackIndex;

      DialogInterface.OnClickListener dialogButtonListener =
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Request permission.
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev508729.app464580"));
                        startActivityForResult(intent, 50);

                        break;
                    }

                    default: {
                        // Clear the context.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
      }
    }
  }
        };

      DialogInterface.OnCancelListener dialogCancelListener =
  new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
          // Clear the context.
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
      }
  };

      showConfirmDialog(getString(R.string.write_settings_permission_request),
          dialogButtonListener,
          dialogCancelListener);
  }

    private void showConfirmDialog(String messageText,
                                   DialogInterface.OnClickListener dialogButtonListener,
                                   DialogInterface.OnCancelListener dialogCancelListener) {
        // The same listener is registered twice, and each caller's listener switches on which,
        // acting only on BUTTON_POSITIVE and clearing the pending request otherwise.
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(messageText)
                .a(dialogButtonListener)
                .b(dialogButtonListener)
                .a(dialogCancelListener)
                .b()
                .show();
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as
        // having no phone.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, the request is kept in
     * progressPending and replayed there.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even when no item exists, so a spinner requested earlier does not
     * start later.
     */
    private void stopRefreshSpinner() {
        // If the refresh icon is being activated, disable it now.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Builds a playlist with this id, the current modes and no tracks of its own, and stores it as
     * the manager's current playlist before EXPAND starts; the manager gets the four resource
     * array ids and the file name with the intent. A PLAYLIST_EXPANDED or ERROR broadcast ends the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio140974_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.playlistId = "Radio140974/radio_playlist_464580_508729_140974";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // This must precede startService, since PLAYLIST_EXPANDED reads the result back from the
        // manager's current playlist.
        Radio140974_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
            "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio140974_track_files);
        intent.putExtra(
            "com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio140974_track_titles);
        intent.putExtra(
            "com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio140974_track_descriptions);
        intent.putExtra(
            "com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio140974_track_types);

        intent.putExtra(
            "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        // Save the playlist once it has been expanded.
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The manager saves from its static current playlist, so that is set to ours before SAVE
     * starts; a null playlist makes the static value null as well.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.action.SAVE",
            null,
            this,
            Radio140974_PlaylistManager.class);

        intent.putExtra(
            "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);

        // The manager saves its static copy of the current playlist.
        Radio140974_PlaylistManager.setCurrentPlaylist(
            playlist);

        startService(intent);
    }


}
