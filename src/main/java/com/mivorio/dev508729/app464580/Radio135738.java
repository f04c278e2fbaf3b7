/*
 * Runs a radio screen: a RecyclerView playlist with play, pause, stop, skip, shuffle and repeat
 * controls, which drives AudioService for playback and AudioCacheService for download state. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Radio135738_PlaylistManager, whose broadcasts hand the list back through getCachedPlaylist.
 * isCurrentPlaylist gates updatePlaybackUi and the playback broadcasts, so the controls change
 * only while the service plays this same list. onStart binds both services and registers four
 * receivers, and onStop undoes all of it. Context menu groups lead to ringtone setting behind two
 * permission checks, sharing, download actions and a two-dialog track-info lookup.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio135738 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultOn = true;
    /**
     * Shared by every instance of this screen; isAccessAllowed asks it to check access with the
     * argument "none".
     */
    private static MivorioActivity.AccessChecker accessChecker = new MivorioActivity.AccessChecker();
    /**
     * Background colour of the controls bar, stored by applyThemeColors only when it is passed a
     * value other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle. It is saved as "StatusText" and re-applied in onCreate,
     * and the Stopped and now-playing handlers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Set when playerConnection connects. onServiceDisconnected clears only serviceBound, so this
     * reference is kept until onDestroy sets it to null; callers check it for null, directly or
     * through isCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so each start registers a fresh set.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True from bindService's return value in onStart or once cacheConnection connects; cleared on
     * disconnect and by onStop after unbinding, so onStart does not bind a second time while one
     * binding is in place.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. While it is null, download, delete and play-from-cache
     * actions fall back to starting AudioCacheService with an intent, and cancel and progress
     * reset do nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Latest CacheStatusTask started by the cache connection or a receiver; each starter sets its
     * owner before execute, and onStop cancels the one held here.
     */
    private CacheStatusTask statusTask;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info ScrollView. onSaveInstanceState reads it from the view only
     * while dialog 2 is shown, onPrepareDialog scrolls back to it after layout, and new details
     * reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2. setTrackInfo fills these fields, and all six are saved to and
     * restored from the instance-state bundle so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. It is set before showDialog(3), read when dialog 3
     * is prepared, saved as "GettingTrackInfo", and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running track-info task. It is cancelled and cleared by cancelling dialog 3, by
     * prepareTrackInfoDialog and in onDestroy; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URI that live-stream lookups skip: isNewTrackHtml is false for it, so its details open
     * without fetching stream data. volatile makes a write from another thread visible here; the
     * value is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays call for the playlist manager. When true, onStop saves the list and
     * onRestart reloads or re-expands it; it is saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate had no saved state. Whichever of onServiceConnected and
     * refreshPlaylistView first sees both a playlist and the service starts track 0 if the service
     * is stopped, or paused on another list, and then clears the flag.
     */
    private boolean needsInitialLoad;
    private boolean configRetained;
    /**
     * Set in onCreate; playTrackAt, onClick and the receivers call getAdapter on it without a null
     * check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while refreshNeeded holds; it is null before the menu
     * exists and after refresh is removed, and then showRefreshProgress only records
     * progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
     * replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it whenever the playlist
     * is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is up; the listeners given to its builder clear it. onCreate uses it
     * with pendingItem to choose the load age.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It can be the same object the service holds, because
     * onServiceConnected adopts the service's list when isSamePlaylist matches.
     */
    private Playlist playlist;
    private AudioCacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read from AppSettings.getActivityIndex in onCreate only while still -1; passed to
     * AppSettings.getStationName for the share-text fallback.
     */
    int themeIndex = -1;
    /**
     * Sound type and row chosen in the context menu, kept while the permission dialogs and the
     * write-settings screen are open. -1 in both means nothing is pending; the dialogs' other
     * answers, a refused setting and the permission result reset them.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    /**
     * Re-read from PodcastPreferences in each onStart; PlayerType.DOWNLOAD turns a row tap on a
     * downloadable, non-live item into a download.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, which sets the new text on it and shows it again.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and text colour of the title and time;
     * applyThemeColor replaces this starting value.
     */
    private int themeColor = -536870913;
    /**
     * applyThemeColor first sets this to themeColor, then replaces it with the theme's accent
     * colour when a toolbar theme resolves.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound is true only between connection and disconnect or onStop. serviceBindRequested
     * is set as soon as bindService is called, so onStart skips binding while a bind is
     * outstanding; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gates for the context-menu entries and their handlers; as initialised here, sharing is on
     * and the three sound types are off, and the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether onCreateOptionsMenu shows the share item as an action; when false the item is
     * removed.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the blink: each tick shows the time when true, hides it when false, then flips.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity, the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Connection to AudioService. On connect it adopts or hands over the playlist and may start
     * the first track; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio135738.this.serviceBound = true;
            // Refreshes the controls first; updatePlaybackUi does nothing unless the service
            // already plays this screen's list.
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases: the service holds the same non-empty list, so this screen adopts that
            // object and the adapter shows it; its list is null or empty, so it is given this one;
            // or it holds a different non-empty list, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is the value this screen sets on every hand-over to the
                        // service, always together with autoplay off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio135738.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Fresh start only. Example: the service is stopped, or paused on a different
                // list, so track 0 of this list starts; a service already playing is left as it
                // is.
                if (needsInitialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist())) {
                        playTrackAt(0);
                    }
                    needsInitialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio135738.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService: on connect it asks for this screen's cache file and starts
     * the status task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio135738.this.cacheBound = true;
            audioCacheService.requestCache("Radio135738_cache.dat");
            // With the cache service at hand, the list's cache states are brought in line with the
            // files and the player. onStop cancels the task.
            statusTask = new CacheStatusTask();
            statusTask.owner = Radio135738.this;
            statusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheSession is cleared with the flag; audioCacheService itself is kept.
            Radio135738.this.cacheBound = false;
            Radio135738.this.cacheSession = null;
        }
    };
    /**
     * Each tick toggles the elapsed-time view, so the time flashes while playback is paused;
     * startBlinking and stopBlinking drive it, and stopBlinking leaves the view visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service while it plays: each run writes the position to the seek bar, if any, and
     * the time view, then posts itself again 1000 ms later, and it stops rescheduling once
     * isPlaying is false. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio135738.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Radio135738.this.setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        Radio135738.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Radio135738.this.setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for sharing. For example, title "Song", album "Album", year
     * "1999" and no artist give "Song (Album, 1999)", and a web link then appends a space and its
     * URI. Without a title only the URI is used, with no details. A null item gives an empty
     * string.
     */
    private String describeTrack(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = text + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks Radio135738_PlaylistManager to load the saved JSON list, with j as the maximum age in
     * milliseconds. onCreate and onRestart pass 86400000 (24 hours), and onCreate passes 0 while
     * track info is open or pending. The result comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts refreshPlaylist.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.action.LOAD", null, this, Radio135738_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio135738_playlist.json");
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Ends a lookup with its result. The pending state is cleared at once, and the dialog work is
     * posted to handler so it runs on the UI thread whichever thread calls this. Dialog 3 is
     * removed, the fields are filled, the scroll is reset and dialog 2 opens, where
     * onPrepareDialog shows them. audioItem must be non-null, since its uri is read.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the uri differs from lastBadHtml.
                    if (isNewTrackHtml(audioItem.uri)) {
                        Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Called by the file-tag helpers once their result is in: the lookup is finished, so it is
     * cleared as in showTrackInfo.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Called by the file-tag helpers after they filled the fields: new details start at the top,
     * as in showTrackInfo.
     */
    void loadTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the file-tag helpers before dialog 2 is shown: a lookup still running is
     * cancelled, so its result cannot replace the details shown now.
     */
    void prepareTrackInfoDialog() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows in dialog 2. ShoutcastInfo.empty() is
     * compared by reference, so only that exact instance, or null, means there is no stream data.
     * Artist, album and year are always blanked, which hides their sections in the dialog.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            // Example: item title "Station" with song title "Track" becomes "Station", two line
            // separators, then "Track"; an empty song title leaves the item title alone.
            String property = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + property + property + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Five lines joined by the line separator: online or offline from streamStatus
            // (non-zero counts as online), current and unique listeners, peak, maximum and
            // bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(shoutcastInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Applies the shuffle mode to both our playlist and the service's, which may be different
     * objects, and stores its enum name under PLAYLIST_MODE. The toast is skipped for a null or
     * empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously; getPlaylistMode reads this key only when neither
                // this screen nor the service has a playlist.
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Repeat counterpart of setShuffleMode: the service is told through setRepeatMode, this
     * playlist's field is set, and the enum name is stored under REPEAT_MODE, which getRepeatMode
     * reads last with default OFF. Empty or null messages show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service maps it to; CacheStatusTask uses it to clear stale downloaded flags.
     */
    private boolean isCachedFileOn(String str) {
        return audioCacheService != null && str != null && str.length() > 0 && new File(audioCacheService.getFilePath(str)).exists();
    }

    /**
     * The pause button shows only when playing is true and the service plays this list; otherwise
     * the play button shows. Both are looked up lazily, so this works before or after onCreate's
     * lookup.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; a null lastBadHtml lets every
     * non-null uri through, and a null uri is never new.
     */
    private boolean isNewTrackHtml(String str) {
        return str != null && !str.equals(lastBadHtml);
    }

    /**
     * Callers pass one click listener that switches on the button code, plus a cancel listener;
     * both clear the pending request for anything but the positive button.
     */
    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(str).a(onClickListener).b(onClickListener).a(onCancelListener).b().show();
    }

    /**
     * Storage step for a sound type (1 ringtone, 2 notification, 3 alarm). The type doubles as the
     * permission request code, which onRequestPermissionsResult maps back. With storage granted,
     * it maps 3 to setAsSound's alarm code 4 and clears the pending pair at once; otherwise the
     * pair stays until the dialog or the permission result ends it.
     */
    private void checkStoragePermission(int soundType, int itemIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the reason is explained first, and only a positive answer
            // makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any answer other than positive abandons the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio135738.this.pendingSoundType = -1;
                                Radio135738.this.pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, for example 3 for an
                                // alarm, which onRequestPermissionsResult turns into sound type 4.
                                ActivityCompat.requestPermissions(Radio135738.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio135738.this.pendingSoundType);
                                break;
                            default:
                                Radio135738.this.pendingSoundType = -1;
                                Radio135738.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio135738.this.pendingSoundType = -1;
                        Radio135738.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, so the request goes out at once with the type as request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        } else {
            // Example: an alarm chosen on row 5 arrives as soundType 3 and itemIndex 5, giving
            // setAsSound(5, 4).
            switch (soundType) {
                case 1:
                    setAsSound(itemIndex, 1);
                    break;
                case 2:
                    setAsSound(itemIndex, 2);
                    break;
                case 3:
                    setAsSound(itemIndex, 4);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Hands a loaded newPlaylist to the service while keeping its place. When isIdentical matches
     * the service's list against this screen's current playlist, no index work is done. Otherwise,
     * a service list that is not the same playlist as newPlaylist makes this return with nothing
     * handed over. For the same playlist, the service's index is kept if its item matches the
     * now-playing item; else the now-playing item is found in newPlaylist by equality, then by
     * uri. A service with no list just receives newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is -1 and it plays an item whose uri sits at
                    // row 3 of newPlaylist; indexOf misses, indexOfUri gives 3, and newPlaylist's
                    // current index becomes 3.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 fails isValidIndex, leaving newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service has a list, newPlaylist takes over the service's playback
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text. The toast is created once with empty text and then reused.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * Colours the controls. i of -1 means take the foreground of the toolbar theme; if that theme
     * does not resolve (resource id 0) the previous themeColor stays. accentColor starts equal to
     * themeColor and becomes the theme's accent when the theme resolves. Play, pause and stop get
     * a SRC_IN tint, and the title and time get the text colour.
     */
    private void applyThemeColor(int i) {
        if (i == -1) {
            i = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (i != 0) {
                this.themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, i));
            }
        } else {
            this.themeColor = i;
        }
        accentColor = this.themeColor;
        i = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (i != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, i), this.themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Write-settings step: the user is asked, and a positive answer opens the system
     * write-settings screen for this package with request code 50, which onActivityResult
     * continues.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio135738.this.pendingSoundType = -1;
                        Radio135738.this.pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev508729.app464580"));
                        Radio135738.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio135738.this.pendingSoundType = -1;
                        Radio135738.this.pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio135738.this.pendingSoundType = -1;
                Radio135738.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * The time view is looked up only while missing; if it still can't be found, nothing is
     * written.
     */
    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * Starts track i through the service. The current index is set even when nothing plays. Only
     * when the adapter has an item at i and the service is known is the list handed over and the
     * play action sent with TRACK_INDEX. trackTitleView is cleared so updatePlaybackUi, which sets
     * the title only while that view is null, shows the new now-playing text. Without a binding,
     * the same intent is used to bind, and the connection then refreshes the UI.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(i) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", i);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sends item itemIndex to SetRingtoneService as soundType (1 ringtone, 2 notification, 4 alarm).
     * It requires mounted external storage and a valid index. Live streams are refused, and so is
     * a ringtone on a device without telephony.
     */
    private void setAsSound(int itemIndex, int soundType) {
        // "mounted" is Environment.MEDIA_MOUNTED, meaning external storage is readable and
        // writable.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // soundTypeName throws for anything but 1, 2 or 4, so soundType must
                        // already be mapped when it reaches this method.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * restored.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their names. 3, the alarm's menu group, is not accepted and
     * throws, so callers convert it to 4 first.
     */
    private String soundTypeName(int i) {
        String string;
        switch (i) {
            case 1:
                string = getString(R.string.ringtone);
                break;
            case 2:
                string = getString(R.string.notification_sound);
                break;
            case 4:
                string = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
        return string;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the list from the four track resource arrays and save it
     * afterwards. A fresh expander carrying the current shuffle and repeat modes is built without
     * tracks and stored as the cached playlist before the EXPAND intent goes out, and the arrays
     * travel as resource ids. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio135738_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Radio135738/radio_playlist_464580_508729_135738";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Radio135738_PlaylistManager.setCachedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID", R.array.Radio135738_track_files);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio135738_track_titles);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio135738_track_descriptions);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio135738_track_types);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio135738_playlist.json");
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Only acts when the time view exists, and leaves the time visible so stopping never leaves it
     * hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first call creates the adapter with this screen as click and menu listener; later calls
     * swap in the current playlist. The list then scrolls to the row savePlaybackState stored (0
     * if none), and a pending initial load is handled as in onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio135738));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
                }
            }
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                this.needsInitialLoad = false;
            }
        }
    }

    /**
     * Order: this playlist's mode, then the service's when it has a list, then the stored name
     * with default SEQUENTIAL. Enum.valueOf throws on an unknown name, and setShuffleMode stores
     * only enum names.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null && audioService.getPlaylist() != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.valueOf(getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", 0).getString("PLAYLIST_MODE", "SEQUENTIAL"));
            }
        }
        return shuffleMode;
    }

    /** As getPlaylistMode: this playlist's, else the service's, else the saved setting. */
    private Playlist.RepeatMode getRepeatMode() {
        if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null && audioService.getPlaylist() != null) {
            return audioService.getPlaylist().repeatMode;
        }
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", 0).getString("REPEAT_MODE", "OFF"));
    }

    /**
     * Used on Stopped: the seek bar goes to 0 and the time to 0:00, with the seek bar looked up
     * again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Called from onPause and before a refresh. Stores the first fully visible row as listIndex,
     * with -1 (no such row) stored as 0, for refreshPlaylistView to scroll back to. With a
     * playlist, its playback state name and current index are stored too. Nothing is written
     * before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service and a playlist exist and isSamePlaylist matches the service's
     * list.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager counts as telephony, so only a
     * device reporting no phone type blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records
     * progressPending so onCreateOptionsMenu can start it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Collapses the action view if present and drops any pending start.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Syncs the controls from the service, only while it plays this screen's list. With a current
     * track, the seek bar's maximum becomes the duration, the title is set only if trackTitleView
     * is null, the time shows the position (-1 as 0:00), and the one-second poll restarts while
     * playing. The play and pause buttons follow isPlaying either way.
     */
    private void updatePlaybackUi() {
        // onStop drops the seek bar, so it is looked up again here.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (seekBar != null) {
                    seekBar.setMax(audioService.getDuration());
                }
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first avoids stacking a second poll on the time view each time this
                    // runs.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list goes through setCachedPlaylist, and the intent names only the file; the
     * PLAYLIST_SAVED answer needs no handling in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.action.SAVE", null, this, Radio135738_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio135738_playlist.json");
        Radio135738_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Row taps. Negative positions are ignored. In Download mode with the cache bound, a
     * downloadable non-live item is downloaded; every other tap plays the row through playTrackAt.
     * Each accepted tap logs a Play event.
     */
    @Override
    public final void onItemClick(int i) {
        if (i >= 0) {
            AudioItem item = playlist != null ? playlist.getItem(i) : null;
            // In Download mode a downloadable track takes the context menu's "Download and play".
            if (streamMode == PlayerType.DOWNLOAD && audioCacheService != null && item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                audioCacheService.download(item.uri, false, true);
            } else {
                playTrackAt(i);
            }
            getEventName();
            getString(R.string.Radio135738_activity_title);
            Analytics.logEvent("Radio", "Play", "Radio135738");
        }
    }

    /**
     * controlsBackColor of -1 keeps the controls background as it is; iconsFilterColor goes to
     * applyThemeColor, where -1 means use the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int controlsBackColor, int iconsFilterColor) {
        if (controlsBackColor != -1) {
            controlsBackgroundColor = controlsBackColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(iconsFilterColor);
    }

    /**
     * Builds a row's menu: the group id names the action handled in onContextItemSelected and the
     * item id is the row index. Nothing is added for an invalid index. Track info is offered only
     * for a non-null item, and the sound and share entries follow their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTypeName() {
        return "Radio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio135738_activity_title);
    }

    @Override
    protected final boolean isAccessAllowed() {
        return accessChecker.checkAccess(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 comes from the write-settings screen. If writing is now allowed and a
     * request is pending, the flow continues with the storage check; if not, the pending pair is
     * dropped. Every code then goes to super.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    checkStoragePermission(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, with the service known, hands this list over and sends the
     * play action for the current index (0 without a playlist). Prev and next go to the service
     * only while it plays this list; otherwise they just move this playlist's current index and
     * redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getString(R.string.Radio135738_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio135738");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL counts as on and switches back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * The group id picks the action and the item id is the row. An item id of -1 or an unknown
     * group goes to super; every known group returns true even when its checks stop it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean z;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Sound groups 1 to 3 act only when their flag is on. Without permission to write
                // system settings the user is sent to grant it first, and the storage check
                // follows either at once or from onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    // Share: describeTrack's text, or "listening to" the station name when that
                    // comes back empty.
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String description = describeTrack(item);
                                String text = description.length() == 0
                                        ? getString(R.string.listening_to, AppSettings.getStationName(this, themeIndex)) : description;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info: the item becomes pendingItem and dialog 3 opens; preparing that
                // dialog starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play: the bound cache service downloads with autoplay, and when
                // unbound the same is asked of AudioCacheService by intent with AUTOPLAY true.
                // Live and non-downloadable items are ignored.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Radio135738_activity_title);
                            Analytics.logEvent("Radio", "Play", "Radio135738");
                        }
                    }
                    break;
                // Download only, with AUTOPLAY false and the same fallback when the cache service
                // is unbound.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling a download works only with the cache service bound.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row and log a Play event.
                case 14:
                    playTrackAt(itemId);
                    getEventName();
                    getString(R.string.Radio135738_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio135738");
                    break;
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getString(R.string.Radio135738_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio135738");
                    break;
                // Pause and stop (16, 17) act only when the row is the current item of the list
                // the service plays.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart a row from zero. On the row the service is playing it resets playback
                // and the cached progress; on any other row only the cached progress is reset,
                // which needs the cache service. Rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete a cached file, directly when the cache service is bound, otherwise by
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            z = true;
        } else {
            z = super.onContextItemSelected(menuItem);
        }
        return z;
    }

    /**
     * Sets up views, restores dialog and refresh state, then chooses where the playlist comes
     * from. If the manager is not loading, an expandable list is loaded through it, and a plain
     * one is built at once from the four resource arrays and shown. If the manager is loading
     * already, its broadcast will deliver the list and only the refresh state is set here.
     * Services and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setActivityTitle(R.string.Radio135738_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // A themeIndex already set is kept; AppSettings is read only while it is -1.
        if (themeIndex == -1) {
            themeIndex = AppSettings.getActivityIndex(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            boolean showing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup in progress counts as pending even if dialog 2 was not shown yet.
            trackInfoPending = pendingItem != null ? true : showing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Only a fresh start plays the first track automatically.
        needsInitialLoad = bundle == null;
        if (!Radio135738_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio135738_track_types, R.array.Radio135738_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Maximum age 0 is passed while track info is open or pending, otherwise 86400000
                // ms (24 hours).
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Radio135738/radio_playlist_464580_508729_135738";
                // Tracks come from four resource arrays: files, titles, descriptions and types.
                builder = builder.addTracks(this, R.array.Radio135738_track_files, R.array.Radio135738_track_titles, R.array.Radio135738_track_descriptions, R.array.Radio135738_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed here; after recreation the bundle values
            // stand.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio135738_track_types, R.array.Radio135738_track_files);
            }
            if (Radio135738_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
        setVolumeControlStream(3);
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.screenRotation = defaultDisplay.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows the track details from trackInfoView, and both listeners given to its builder
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it stops a
     * running lookup, clears it and removes the dialog so it is created again next time. Other ids
     * go to super.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio135738.this.showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio135738.this.showingTrackInfo = false;
                    }
                }).b();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio135738.this.pendingTask != null) {
                            Radio135738.this.pendingTask.cancel(true);
                            Radio135738.this.pendingTask = null;
                            Radio135738.this.pendingItem = null;
                            Radio135738.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(i);
                break;
        }
        return dialog;
    }

    /**
     * Share is shown as an action with an icon (2 is SHOW_AS_ACTION_ALWAYS) or removed. Refresh is
     * kept only while refreshNeeded holds, and a progress start recorded earlier is replayed now
     * that the item exists. The common items come from onCreateCommonOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateCommonOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any lookup so its result cannot reach a destroyed screen, then drops pendingItem and
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Share text order: with a current track, "listening to" the service's now-playing text unless
     * it is empty or no_track, plus the item's shareable uri; else describeTrack of the playlist's
     * current item; if still empty, the station name. Shuffle items return false, so super also
     * sees them; repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // Example: now playing "Song" with shareable uri u gives listening_to("Song")
                    // + " " + u; with no usable now-playing text the bare uri is shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppSettings.getStationName(this, themeIndex)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the expanded list can scroll back to it.
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getString(R.string.Radio135738_activity_title);
                Analytics.logEvent("Radio", "Refresh", "Radio135738");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                if (audioService != null && audioService.hasCurrentTrack() && isCurrentPlaylist() && layoutManager != null) {
                    // Scrolls to the row of the now-playing item, found with indexOf in this list.
                    layoutManager.scrollToPosition(playlist.indexOf(audioService.getCurrentItem()));
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll and playback position on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.configRetained = false;
    }

    /**
     * Runs before each showing. For dialog 2 it fills trackInfoView while showingTrackInfo is set:
     * the title, with track_has_no_title when empty, then five sections whose heading, line and
     * text hide together when their field is null or empty. The saved scroll is restored only when
     * a description is shown.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once layout has happened
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio135738.this.trackInfoScrollY);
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
        } else if (i == 3) {
            // Dialog 3 is the progress dialog, and preparing it is what starts the track-info
            // lookup for pendingItem. Live streams are queried with ShoutcastFetchTask unless
            // their URI equals lastBadHtml, in which case the details open at once without stream
            // statistics. Other items use the asset or URI task, whose tags fill the details.
            // Every path ends either in dialog 2 or in removing dialog 3.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        this.pendingItem = item;
                        ShoutcastFetchTask task = new ShoutcastFetchTask(new Radio135738_StreamInfoListener(this, item));
                        pendingTask = task;
                        // The task receives the stream URI, and Radio135738_StreamInfoListener is
                        // given this screen and the item.
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    MetadataCallback listener = new Radio135738_MetadataListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist.assetFolder;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // folder "Radio135738" and uri "a.mp3" the path is "Radio135738/a.mp3".
                            // A null or empty folder leaves the uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws an IOException when the asset cannot be opened; the
                            // catch then drops the lookup and posts Radio135738_TrackInfoFallback.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio135738_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pendingItem there is nothing to look up: Radio135738_TrackInfoError is
                // posted and the failure logged.
                if (handler != null) {
                    handler.post(new Radio135738_TrackInfoError(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from checkStoragePermission. On a grant (result 0,
     * PERMISSION_GRANTED) types 1 and 2 pass through and 3 becomes alarm type 4. The pending pair
     * is cleared for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only for expandable playlists: refreshes ads, then re-expands when the manager reports
     * EXPANDED, or reloads with a 24-hour maximum age when it reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Radio135738_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is kept over a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and refresh state for onCreate. The scroll offset is stored only while dialog 2
     * is shown, so otherwise onCreate reads 0; pendingItem is stored only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the play mode, binds AudioService with the START action and player type 3 unless a
     * binding exists or is outstanding, binds the cache service, registers the receivers for
     * playback, cache, ringtone and playlist broadcasts, then syncs the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev508729.app464580.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start too. Its connection asks for this screen's
        // cache file and starts the cache status task, and onStop unbinds it.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev508729.app464580.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev508729.app464580.AudioCache.broadcast.LOADED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev508729.app464580.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is saving already, the status
     * task is cancelled, bound services are unbound, the four receivers are unregistered and
     * polling stops. trackTitleView and seekBar are dropped so the next updatePlaybackUi looks
     * them up again and re-sets the title. Refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio135738_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }
        // Unbinding also when only requested, because bindService was called and the connection
        // stays registered until unbound.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            this.cacheBound = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Handles the playlist manager's answers. LOADED and EXPANDED both take the cached playlist,
     * give it the modes read beforehand, sync it with the service and redraw; LOADED also rechecks
     * the cache, saves and syncs the controls. NOT_LOADED falls back to expanding, SAVED needs
     * nothing, and an ERROR with status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService becomes false when no service is known or when it holds a
                // different non-null list, so such a service keeps its list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The modes are read while playlist is still the old one, so they carry over from
                // the previous list, the service or the saved setting.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist cachedPlaylist = Radio135738_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    // Repeat and shuffle are taken from getRepeatMode and getPlaylistMode on
                    // every load.
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (audioCacheService != null) {
                        statusTask = new CacheStatusTask();
                        statusTask.owner = Radio135738.this;
                        statusTask.execute();
                    }
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Paused on this list: the time starts blinking.
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist cachedPlaylist = Radio135738_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Fires on the cache's LOADED broadcast; a new status task replaces the one held.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache file has loaded: its entries are checked against the playlist.
            statusTask = new CacheStatusTask();
            statusTask.owner = Radio135738.this;
            statusTask.execute();
        }
    }

    /**
     * Updates the controls from playback broadcasts, only while the service plays this screen's
     * list. STATE_CHANGED carries the state name, and the rows are redrawn after each state.
     * POSITION_CHANGED moves the seek bar and time (default 0). Text changes go to the title, with
     * no_track for empty text, and ERROR shows its message there; TRACK_CHANGED needs no action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylist()) {
                if ("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        // Preparing: new title, pause button, progress back to zero and no
                        // blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped: progress reset, play button, and the title blanked unless it
                        // already reads no_track.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing: updatePlaybackUi restarts the poll.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused: play button and a blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // While stopped, new text gives an empty title instead, unless the current
                        // title reads no_track.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev508729.app464580.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's per-item records in line with the files on disk and the player,
     * off the UI thread. owner must be set before execute, and the task reads owner's playlist and
     * services directly. It returns whether anything changed, and onPostExecute redraws the rows
     * only then and only if not cancelled. The loops stop early once cancelled.
     */
    final class CacheStatusTask extends AsyncTask {
        Radio135738 owner;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            final AudioService audioService = owner.audioService;
            boolean changed;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Read once per run: whether downloads are kept, and whether queued items download
                // on their own.
                boolean cacheEnabled = CacheSettings.keepDownloads();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrent = owner.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead;
                    // isCurrentItem is only used together with isCurrent.
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // Example: a record says downloaded, but keepDownloads is off or
                                // no file exists at getFilePath(uri); the flag is cleared and
                                // changed becomes true.
                                if (cacheItem.downloaded && !(cacheEnabled && owner.isCachedFileOn(uri))) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                } else if (cacheItem.downloaded) {
                                    // ALREADY_IN_CACHE tells the rows and the player of the file.
                                    owner.audioCacheService.download(uri, false, false);
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record starts downloading when auto-download is on and
                                // the item is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (isCurrent && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded flags are checked.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri) && owner.audioCacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && owner.isCachedFileOn(uri))) {
                                owner.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            } else if (owner.audioCacheService.hasItem(uri) && owner.audioCacheService.getItem(uri).downloaded) {
                                // ALREADY_IN_CACHE tells the rows and the player of the file.
                                owner.audioCacheService.download(uri, false, false);
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
                // Without both a playlist and the cache service there is nothing to check.
                changed = false;
            }
            // Boxed because this AsyncTask returns Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Redraws the rows only for a run that changed something and was not cancelled, and
            // only while the owner's list exists.
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
