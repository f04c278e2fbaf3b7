/*
 * Drives a screen that lists radio and audio tracks and controls their playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads for the same rows. onCreate
 * either builds the playlist at once from resource arrays or asks Radio124633_PlaylistManager to
 * load or expand it, and PlaylistManagerReceiver then installs the result, lines it up with the
 * service's playlist and refreshes the adapter. onStart binds both services and registers four
 * broadcast receivers, and onStop unbinds and unregisters them again. Broadcasts from the player
 * keep the play and pause buttons, seek bar, time label and title in step, and CacheUpdateTask
 * brings each row's cache state in line with the player. Context menu choices lead to sharing, a
 * track info flow that shows dialog 3 while fetching and dialog 2 with the result, cache
 * downloads, and a permission chain that ends in SetRingtoneService.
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

public class Radio124633 extends MivorioActivity
 implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this screen; isAccessAllowed passes it this
     * activity and the key "none".
     */
    private static MivorioActivity.AccessChecker accessChecker = new MivorioActivity.AccessChecker();
    /**
     * Background colour of the music controls bar, set only when applyThemeColors gets an accent
     * other than -1.
     */
    private int musicControlsColor;
    /**
     * Last text given to setTrackTitle; it is saved across recreation under "StatusText", and the
     * Stopped state and NOW_PLAYING_TEXT handling compare it with R.string.no_track to decide
     * whether to blank the title.
     */
    private String statusText;

    /**
     * Bound cache service, null until cacheConnection connects and again after onStop; callers
     * check for null, and several fall back to starting the service with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * True while the cache connection is bound; it takes bindService's result in onStart and is
     * cleared in onStop, so unbindService is called only when a bind is in place.
     */
    private boolean cacheBound;
    /**
     * Last cache pass started; onStop cancels it so it does not touch the list after the screen
     * stops. A new task replaces the reference each time the cache loads or connects, or a
     * playlist loads.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Inflated once by onCreateDialog for dialog 2 and kept so that onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in dialog 2; saved in onSaveInstanceState, restored in
     * onCreate, applied by a posted scroll in onPrepareDialog and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by dialog 2; each section is hidden when its field is null or empty, and
     * all of them are saved and restored with the instance state so the dialog can be refilled
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched while dialog 3 is up; saved as a parcelable so a
     * recreated screen knows a fetch was in progress, and null once a result or fallback has been
     * shown.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch, if any; it is cancelled when dialog 3 is cancelled, before dialog 2 is
     * prepared and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared by isNewBad7Html; a stream whose URI equals it is not fetched again and
     * gets the empty info instead. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBad7Html;
    /**
     * Whether the track resources need expanding by the playlist manager; when true the playlist
     * is loaded, refreshed and saved through that manager, and onRestart and the save in onStop
     * act only in that case.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh instance with no saved state; whichever of updateAdapter and
     * onServiceConnected first finds both a playlist and a service may start track 0, and then
     * clears it.
     */
    private boolean needsInitialPlay;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs, or when the menu
     * has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can start it; also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; set for expandable playlists and saved
     * with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; saved so a recreated screen knows of it, and
     * cleared by the dialog's button and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen; it may be replaced by the service's own playlist object in
     * onServiceConnected, or by a newly loaded or expanded one from PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private AudioCacheSession cacheSession;
    /**
     * View references found lazily by id; seekBar and trackTitleView are dropped in onStop and
     * looked up again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set in onCreate and used without a null check by several handlers, so these rely on onCreate
     * having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /// Permission Stuff START
    private static final int PERMISSION_WRITE_STORAGE_FOR_RINGTONE = 1;
    /**
     * Request codes 1 to 3 pick the sound type: requestStorageForRingtone and
     * onRequestPermissionsResult map them to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int PERMISSION_WRITE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write settings screen; onActivityResult reacts only to this
     * value, so it must stay distinct from the permission codes 1 to 3.
     */
    private static final int PERMISSION_CHANGE_SYSTEM_SETTINGS = 50;

    /**
     * Permission request and row index waiting for an answer, -1 when none; they are stored before
     * a permission dialog or the settings screen opens, because the answers arrive in separate
     * callbacks that carry only the request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /// Permission Stuff END

    int stationId = -1;
    /**
     * Default play mode, replaced from PodcastPreferences on every onStart; in DOWNLOAD mode a tap
     * on a downloadable row downloads instead of playing.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused, so a new message replaces the text of the one on screen rather than
     * queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Start values for the control colours; applyToolbarColor replaces them, except that with -1
     * and no toolbar theme toolbarColor keeps its start value.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /// Service Stuff START
    private AudioService audioService;
    /**
     * serviceBinding is true from bindService until onStop, so onStart does not bind again while
     * the connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /// Service Stuff END

    /// Context Menu START
    private boolean ringtoneEnabled = false;
    /**
     * Context menu switches: ringtone, notification and alarm entries are added only when these
     * are true, and onContextItemSelected checks them again before acting; with these start values
     * only Share is offered.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /// Context Menu END

    /// Broadcast Receiver Stuff START
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receivers are created and registered in onStart when null and unregistered and nulled in
     * onStop, so each is registered at most once at a time.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /// Broadcast Receiver Stuff END

    /// Options Menu START
    private boolean showShare = true;
    /// Options Menu END

    /// Blinking Time START
    private boolean blinkVisible = false;
    /// Blinking Time END

    private final Handler handler = new Handler();
    /**
     * Display rotation, read near the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A
     * streamable item then gets " " and its URL added. With an empty title only the URL is used,
     * and with neither the text is empty. Any other result is wrapped in R.string.listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String retVal = "";

        if (item != null) {
            retVal = item.title;
            // A null or empty title skips the metadata and uses the item's URI alone.
            if (retVal != null && retVal.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each part after the first present one is preceded by ", ", so album "A" with
                // year "1999" gives " (A, 1999)" and a year alone gives " (1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    retVal += " (";
                    if (hasAlbum)
                    {
                        retVal += album;
                        if (hasArtist)
                        {
                            retVal += ", " + artist;
                        }
                        if (hasYear)
                        {
                            retVal += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        retVal += artist;
                        if (hasYear)
                        {
                            retVal += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        retVal += year;
                    }
                    retVal += ")";
                }

                // Only an item that reports a shareable URI gets its URI appended after the title
                // text.
                if (item.hasShareableUri())
                {
                    if (retVal.length() > 0)
                    {
                        retVal += " ";
                    }
                    retVal += item.uri;
                }
            }
            else
            {
                // Without a title the URI is used whether or not it is shareable; an item with no
                // title and URI "u" gives "u" before wrapping.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    retVal = item.uri;
                }
                else
                {
                    retVal = "";
                }
            }
        }

        return retVal.length() > 0 ? getString(R.string.listening_to, retVal) : "";
    }

    /**
     * Asks the playlist manager service to read the saved playlist file; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts a fresh expansion
     * through refreshPlaylist. onCreate passes 24*60*60*1000 = 86,400,000 ms, the same value
     * onRestart uses, or 0 while track info is showing or pending.
     */
    private void loadPlaylist(final long maxAgeInMillis) {
        final Intent intent = new Intent("com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.action.LOAD", null, this, Radio124633_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio124633_playlist.json");
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Called with the result of a track info fetch, or directly with ShoutcastInfo.empty() for a
     * stream that is not fetched again. The fetch fields are cleared at once so
     * onSaveInstanceState no longer records a fetch in progress, and the dialog work is posted to
     * the handler so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    // Dialog 3 is removed, not just dismissed, so the next showDialog(3) builds a
                    // fresh progress dialog.
                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by reference, so only that shared
                    // instance counts as "no data".
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        final String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            // Item title "Station" and stream song "Song" give "Station", a blank
                            // line, then "Song".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from streamStatus, where any nonzero value
                        // counts as online, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast =
                            (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides those sections;
                    // only title, stream data and description can appear from this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields above must be set before this call, because onPrepareDialog for
                    // dialog 2 reads them to fill the view.
                    showDialog(2);

                    // The label depends on isNewBad7Html, so a null URI or one equal to
                    // lastBad7Html is logged as "Invalid 7.html".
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
     * Writes the mode to this screen's playlist and to the service's playlist, which may be the
     * same object after onServiceConnected adopts it, then stores its name under "PLAYLIST_MODE";
     * getShuffleMode reads that key only when neither playlist exists. commit writes the
     * preference before returning.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastString)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                service_playlist.shuffleMode = shuffleMode;
            }
        }

        // Save shuffle mode in settings
        final SharedPreferences shuffleSettings = getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", 0);
        if (shuffleSettings != null) {
            final SharedPreferences.Editor editor = shuffleSettings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Same steps as setShuffleMode, but the service gets the mode through setRepeatMode and the
     * name is kept under "REPEAT_MODE", which getRepeatMode reads with "OFF" as its default.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastString)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save repeat mode in settings
        final SharedPreferences repeatSettings = getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", 0);
        if (repeatSettings != null) {
            final SharedPreferences.Editor editor = repeatSettings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Both callers pass one click listener that switches on which button was pressed, plus a
     * cancel listener; every answer other than the positive button resets the pending permission
     * fields.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio124633.this);
        builder.b(message);
        builder.a(okListener);
        builder.b(okListener);
        builder.a(cancelListener);
        builder.b().show();
    }

    /**
     * One of play and pause is shown at a time: pause only when asked for and the service is
     * playing this screen's playlist, so a stopped service or another playlist shows play. Buttons
     * are looked up by id when their fields are null.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        //If either service isn't bound or this isn't our playlist, don't show pause button
        if (showPauseButton && isPlayingThisPlaylist()) {
            showPauseButton = true;
        } else {
            showPauseButton = false;
        }

        //Show/hide play button
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        //Show/hide pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends the pending fetch once its result has come, so nothing is left to save or to fetch
     * again.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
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
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    /**
     * True only for a non-null URL that differs from lastBad7Html; a null URL therefore never
     * starts a stream fetch and is logged as invalid.
     */
    private boolean isNewBad7Html(final String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Keeps the request code and row for the permission callbacks, then takes one of three paths:
     * with the storage permission already granted it sets the sound at once and clears the pending
     * fields; otherwise it asks directly, or first shows a rationale dialog when the system says
     * one should be shown. Code 2 for row 5 with the permission granted calls setAsRingtone(5,
     * TYPE_NOTIFICATION).
     */
    private void requestStorageForRingtone(int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(Radio124633.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio124633.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, which still holds this call's request
                                // code because every other answer clears it.
                                ActivityCompat.requestPermissions(Radio124633.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A declined rationale drops the pending request, so a later grant
                                // cannot act on a stale row.
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // An unknown code sets nothing but still clears the pending fields below.
            switch (requestCode) {
                case PERMISSION_WRITE_STORAGE_FOR_RINGTONE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_WRITE_STORAGE_FOR_NOTIFICATION:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_WRITE_STORAGE_FOR_ALARM:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * A colour of -1 means take the foreground colour of the toolbar theme; any other value is
     * used as given. The result tints the play, pause and stop icons and colours the title and
     * time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // Try to get color from toolbar theme
            int toolbarThemeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
            //else leave toolbarColor as it is
        } else {
            toolbarColor = color;
        }

        // The accent starts equal to the toolbar colour and is replaced only when a toolbar theme
        // attribute resolves.
        toolbarAccentColor = toolbarColor;
        // Resolved again here because the accent is needed whether or not an explicit colour was
        // passed.
        int toolbarThemeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), toolbarColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created once with empty text and its text
     * replaced on each call.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Records the pending request, then offers to open the system screen that grants write access
     * to system settings. The screen is started with code 50, and onActivityResult continues into
     * requestStorageForRingtone when access was granted.
     */
    private void requestWriteSettings(int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this package so the settings screen opens on
                                // its entry.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev508729.app464580"));
                                startActivityForResult(intent, PERMISSION_CHANGE_SYSTEM_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Looks the time view up by id when the field is null.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Selects the row in this screen's playlist, then, if the service is connected and the adapter
     * has that item, hands the playlist to the service and sends it the play action with the row
     * index. Without a connected service only the selection changes. Auto play is turned off and
     * the player type set to 3, the value onStart and onClick also send.
     */
    private void playItem(final int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        // The item is read from the adapter, not the playlist, so the row must exist in the
        // adapter for playback to start.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start and bind to the service
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", itemIndex);
            this.startService(intent);

            // Clearing the cached title view makes the next updateControls look it up and set the
            // now-playing text, since updateControls sets the title only when this field is null.
            trackTitleView = null;

            // If no bind is in place, binding here leads to onServiceConnected, which calls
            // updateControls; otherwise the controls are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream and, for TYPE_RINGTONE only, that the device has a phone; the
     * first failing check shows a long toast. When all pass, SetRingtoneService gets the item, the
     * asset folder and the type, and its answer comes back to SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Notification and alarm sounds may still be set on a device without
                    // telephony; only ringtones are refused.
                    Toast.makeText(Radio124633.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(Radio124633.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio124633.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Recording the text in statusText lets it be saved and restored with the instance state, and
     * lets the Stopped handling tell whether the title currently shows R.string.no_track.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen are named; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full expansion in the playlist manager: an expander built from the playlist id,
     * AUTOMATIC mode, this screen's shuffle and repeat modes and class name is set as the
     * manager's current playlist, and the resource array ids for files, titles, descriptions and
     * types go in the intent. With SAVE_AFTER_EXPANDING the manager saves the result, and
     * PLAYLIST_EXPANDED brings it back and stops the spinner started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio124633_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Radio124633/radio_playlist_464580_508729_124633";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Radio124633_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124633_track_files);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124633_track_titles);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124633_track_descriptions);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124633_track_types);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio124633_playlist.json");
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and otherwise swaps in the current playlist, then scrolls
     * to the row saved under "listIndex" by savePlaybackPosition, 0 when none was saved. It also
     * makes the one automatic start of a fresh screen when the service is already connected.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            // specify an adapter
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio124633));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Get saved position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int positionToScrollTo = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(positionToScrollTo);
                }
            }

            // Track 0 starts only when the service is stopped, or paused on another playlist; a
            // service paused on this playlist, or playing anything, is left alone.
            // needsInitialPlay is cleared even when nothing starts, so the check runs once per new
            // instance.
            if (needsInitialPlay && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isSamePlaylist) {
                    playItem(0);
                }
                needsInitialPlay = false;
            }
        }
    }

    /**
     * Takes the mode from this screen's playlist first, then from the service when it holds a
     * playlist, then from the saved "PLAYLIST_MODE" with SEQUENTIAL as default. valueOf throws if
     * the saved string is not a ShuffleMode name; setShuffleMode stores only names.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retVal = null;

        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null && audioService.getPlaylist() != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.valueOf(getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", 0).getString("PLAYLIST_MODE", "SEQUENTIAL"));
            }
        }
        return retVal;
    }

    /** As getShuffleMode: this playlist's, else the service's, else the saved setting. */
    private Playlist.RepeatMode getRepeatMode() {
        if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null && audioService.getPlaylist() != null) {
            return audioService.getPlaylist().repeatMode;
        }
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", 0).getString("REPEAT_MODE", "OFF"));
    }

    /**
     * Resets the seek bar to 0 and the time label to "0:00", looking the bar up by id if onStop
     * dropped it.
     */
    private void setSeekToZero() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Saves the first fully visible row under "listIndex", 0 when no row is fully visible, and
     * when a playlist exists also its playback state and current row, all in this activity's own
     * preferences file. Runs in onPause and before a refresh so the list can be scrolled back
     * afterwards.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == RecyclerView.NO_POSITION) {
                topItem = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // Save last position
                    editor.putInt("listIndex", topItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //Make sure playlist state is consistent with audio service player state
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Callers set the field playlist to newPlaylist first, so the identity test compares the
        // service's playlist with the new one. When the service holds a different object that
        // isSamePlaylist matches, the new list takes over the service's current track: the service
        // index is kept if its item is the service's current item, else the track is searched in
        // the new list by item and then by URI. Service index -1 with current URI "u" at row 2 of
        // the new list selects row 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service holding some other playlist keeps it: nothing is copied and the
                    // new list is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // The index is applied only when isValidIndex accepts it; otherwise the new
                    // list keeps its own current row.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service holds a playlist, so rows show
                // the player's real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no playlist receives the new one directly, without the state copy.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected final void applyThemeColors(int accentColor, int toolbarColor) {
        if (accentColor != -1) {
            musicControlsColor = accentColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(musicControlsColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    private boolean isPlayingThisPlaylist() {
        // False before the service connects or while this screen has no playlist; updateControls
        // and AudioServiceReceiver do nothing in that case.
        boolean retVal = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return retVal;
    }

    private boolean canWriteSettings() {
        boolean retVal = true;
        // Settings.System.canWrite exists only from Android M; earlier versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(Radio124633.this);
        }
        return retVal;
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager counts
     * as phone capable.
     */
    private boolean isPhoneCapable() {
        boolean retVal = true;

        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            retVal = false;
        }

        return retVal;
    }

    /**
     * If the menu has not been built yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner once refreshMenuItem exists.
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
     * Clears the pending flag in both cases so a menu built later does not restart a spinner for a
     * finished refresh.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays this screen's playlist. With a current track it sets the
     * seek bar's maximum to the duration, fills the title if its view was dropped, shows the
     * position ("0:00" for -1) and, while playing, schedules positionUpdater in 1000 ms; the
     * earlier post is removed first so repeated calls keep a single update loop.
     */
    private void updateControls() {
        // onStop drops the seek bar, so it is looked up again here.
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (seekBar != null) {
                    seekBar.setMax(audioService.getDuration());
                }
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();

                if (pos != -1) {
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static current playlist, so that is set before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.action.SAVE", null, this, Radio124633_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio124633_playlist.json");
        Radio124633_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indices are ignored. Outside Download mode, or for a live stream or a track that is
     * not downloadable, a tap plays the row; the play event is logged in both cases.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex >= 0) {
            final AudioItem item = playlist != null ? playlist.getItem(itemIndex) : null;
            // In Download mode a downloadable track takes the context menu's "Download and play".
            if (playerType == PlayerType.DOWNLOAD && cacheService != null && item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                cacheService.download(item.uri, false, true);
            } else {
                playItem(itemIndex);
            }
            Analytics.logEvent("Radio", "Play", "Radio124633");
        }
    }

    /**
     * Group ids name the action and the item id carries the row index, which onContextItemSelected
     * reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. Track
     * info is offered only for a non-null item; the other entries follow the enable switches, and
     * ringtone also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled) {
                if (isPhoneCapable()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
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
        return getString(R.string.Radio124633_activity_title);
    }

    /**
     * The key "none" is passed to the shared static checker.
     */
    @Override
    protected final boolean isAccessAllowed() {
        return accessChecker.checkAccess(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only the write settings screen's result is handled: with access granted and both pending
     * fields set, the storage step continues for the stored row; without access the pending
     * request is dropped. The result code is not read; canWriteSettings decides.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_CHANGE_SYSTEM_SETTINGS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    requestStorageForRingtone(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's playlist to the service and starts playback at the playlist's
     * current row, or 0 without a playlist. Pause and stop send the matching service actions.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Start the service
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Analytics.logEvent("Radio", "Play", "Radio124633");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they just move the selection in the local playlist and redraw the rows, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio124633.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio124633.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getShuffleMode finds.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row index set when the menu was built and the group id selects the
     * action; an id of -1 or an unknown group goes to the superclass. Known groups return true
     * even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean retVal = false;

        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            retVal = true;
            switch(item.getGroupId()) {
                case 1: //Ringtone
                {
                    if (this.ringtoneEnabled) {
                        // When the app may not write system settings, the settings screen is
                        // offered first and onActivityResult resumes with the storage permission
                        // step for the same row.
                        if (canWriteSettings()) {
                            requestStorageForRingtone(PERMISSION_WRITE_STORAGE_FOR_RINGTONE, menuItemIndex);
                        } else {
                            requestWriteSettings(PERMISSION_WRITE_STORAGE_FOR_RINGTONE, menuItemIndex);
                        }
                    }
                    break;
                }

                case 2: //Notification sound
                {
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(PERMISSION_WRITE_STORAGE_FOR_NOTIFICATION, menuItemIndex);
                        } else {
                            requestWriteSettings(PERMISSION_WRITE_STORAGE_FOR_NOTIFICATION, menuItemIndex);
                        }
                    }
                    break;
                }

                case 3: //Alarm sound
                {
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(PERMISSION_WRITE_STORAGE_FOR_ALARM, menuItemIndex);
                        } else {
                            requestWriteSettings(PERMISSION_WRITE_STORAGE_FOR_ALARM, menuItemIndex);
                        }
                    }
                    break;
                }

                case 4: //Share
                {
                    Intent intent = null;
                    if (this.shareEnabled) {
                        if (playlist != null) {
                            final AudioItem clickedItem = playlist.getItem(menuItemIndex);
                            if (clickedItem != null) {
                                String listeningText = buildListeningText(clickedItem);
                                // An empty text, from an item with neither title nor URI, falls
                                // back to the station name for stationId.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppSettings.getStationName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(Radio124633.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio124633.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }

                case 6: //Track info
                {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // The item is stored before showDialog(3) because onPrepareDialog for
                            // that dialog starts the fetch from pendingTrackInfoItem.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: //Download and play
                {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        // Live streams and items that are not downloadable are skipped without a
                        // message.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                // Without a bound cache service the download is requested by
                                // starting the service with the item's URI and AUTOPLAY set; group
                                // 12 below does the same with AUTOPLAY off.
                                Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.logEvent("Radio", "Play", "Radio124633");
                        }
                    }
                    break;
                }

                case 12: //Download
                {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: //Cancel
                {
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                case 14: { //Play
                    playItem(menuItemIndex);
                    Analytics.logEvent("Radio", "Play", "Radio124633");
                    break;
                }

                case 15: {
                    playItem(menuItemIndex);
                    Analytics.logEvent("Radio", "Play", "Radio124633");
                    break;
                }

                case 16: { //Pause
                    if (audioService != null) {
                        boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when the row is the current item of the playlist
                        // the service is playing; other rows are left alone.
                        boolean playingThisItem = playingThisPlaylist && playlist.isCurrentIndex(menuItemIndex);
                        if (playingThisItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: { //Stop
                    if (audioService != null) {
                        boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingThisItem = playingThisPlaylist && playlist.isCurrentIndex(menuItemIndex);
                        if (playingThisItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 18: { //Restart from beginning
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingThisItem = playingThisPlaylist && playlist.isCurrentIndex(menuItemIndex);
                        // When the row is playing, playback is reset and its stored progress set
                        // to 0; otherwise only the cache progress is reset, which needs a bound
                        // cache. Rows are redrawn only when one of these happened.
                        boolean updateNeeded = false;
                        if (playingThisItem) {
                            updateNeeded = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            //also reset the stored position in the cache
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
                            }
                        } else if (cacheService != null) {
                            updateNeeded = true;
                            cacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
                        }
                        if (updateNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: //Delete
                {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                // Deletion goes to the bound cache service, or to a DELETE intent
                                // for the service when it is not bound.
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    retVal = super.onContextItemSelected(item);
                }
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    /**
     * Sets up the controls and list, restores saved dialog and menu state, then gets the playlist
     * in one of three ways: from a load already running in the manager, from a new load of the
     * saved file when the tracks are expandable, or built at once from resource arrays. It ends by
     * reading the display rotation and applying the toolbar theme colour.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Radio124633_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id rather than taking the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        //Setup play button
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        //Setup pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        //Setup stop button
        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list gets a fixed size and a vertical linear layout manager, which updateAdapter and
        // the options menu use for scrolling.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId is read from the app settings' activity index unless already set; it names the
        // station in share text.
        if (stationId == -1) {
            stationId = AppSettings.getActivityIndex(this);
        }

        // needToGetTrackInfo records that a fetch was in progress when the state was saved; it
        // sets the load age below to 0.
        boolean needToGetTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needToGetTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // These flags restore the refresh entry and spinner as they were.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only set for a new instance
        this.needsInitialPlay = savedInstanceState == null;

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist.
        boolean expanderRunning = Radio124633_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanderRunning) {
            // Expandable tracks go through the manager, which answers asynchronously, so the list
            // stays empty until PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124633_track_types, R.array.Radio124633_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !needToGetTrackInfo) ? (long) 24 * 60 * 60 * 1000 : 0);
            } else {
                // Tracks that need no expansion are built at once from the four resource arrays,
                // with the same id and modes refreshPlaylist uses, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Radio124633/radio_playlist_464580_508729_124633";
                expander = expander.addTracks(this, R.array.Radio124633_track_files, R.array.Radio124633_track_titles, R.array.Radio124633_track_descriptions, R.array.Radio124633_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // A recreated screen already restored these flags from its saved state, so they are
            // computed only for a new one.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio124633_track_types, R.array.Radio124633_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio124633_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup content ads layout
        AdManager.setupContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get display
        WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        if (windowMgr != null) {
            Display display = windowMgr.getDefaultDisplay();
            if (display != null) {
                lastRotation = display.getRotation();
            }
        }

        // -1 asks applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows the track info and 3 is the indeterminate progress
     * shown while it is fetched. Their contents are filled each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
        case 2:
            {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(Radio124633.this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio124633.this).a();
                builder.a(trackInfoView);
                // Closing the dialog by button or by cancel clears showingTrackInfo, so it is no
                // longer recorded as showing.
                builder.a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                });
                builder.a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.b();
            }
            break;

        case 3:
            {
                ProgressDialog pdialog = new ProgressDialog(Radio124633.this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops it, forgets the item and removes the dialog,
                // so the next request builds a new one; without a running task the cancel only
                // dismisses.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

        default:
            // Any other id goes to the superclass.
            dialog = super.onCreateDialog(id); 
            break;
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar with its icon when enabled, and the refresh entry is kept
     * only when needRefreshAction is set; a spinner requested earlier starts once the refresh item
     * exists. Common entries are added by the superclass, whose result is returned.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean handled = false;

        //Inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (needRefreshAction && startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference makes startRefreshAnimation remember its request instead of
            // expanding a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        handled = super.onCreateCommonOptionsMenu(inflater, menu);

        return handled;
    }

    @Override
    protected void onDestroy() {
        // Cleanup
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The service reference is dropped so no later callback reaches a destroyed screen's
        // player through it.
        audioService = null;
    }

    /**
     * Share builds its text from the service's now-playing text and the current item's shareable
     * URI, falling back to this playlist's current item and then to the station name. Now playing
     * "Song" with shareable URI "u" gives the listening_to text for "Song" followed by " u".
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.share:
            String listeningText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                final String trackName = audioService.getNowPlayingText();
                // The placeholder R.string.no_track is never shared as a track name.
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    listeningText = getString(R.string.listening_to, trackName);
                }

                final AudioItem streamingItem = audioService.getCurrentItem();
                if (streamingItem != null && streamingItem.hasShareableUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += streamingItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningText = buildListeningText(playlist.getCurrentItem());
            }

            if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to, AppSettings.getStationName(this, stationId));
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(sharingIntent);
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved before the refresh so updateAdapter can scroll back to it
            // when the expanded playlist arrives.
            savePlaybackPosition();
            refreshPlaylist();
            Analytics.logEvent("Radio", "Refresh", "Radio124633");
            Analytics.logEvent("Radio", "Refresh", null);
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            // The shuffle entries return false after acting, so the superclass also sees them; the
            // repeat entries return true only when a playlist exists.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); handled = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)); handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.goto_current_track:
            // Jumps to the service's current track only when the service plays this playlist.
            if (audioService != null && audioService.hasCurrentTrack() && isPlayingThisPlaylist() && layoutManager != null) {
                layoutManager.scrollToPosition(playlist.indexOf(audioService.getCurrentItem()));
            } else {
                Toast.makeText(Radio124633.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        }

        // Anything not handled here goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving the list position here lets it survive both recreation and leaving the screen.
        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * For dialog 2, fills each section from the trackInfo fields; for dialog 3, starts the fetch
     * for pendingTrackInfoItem or, with no item, posts the error display.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows R.string.track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream and description sections follow one pattern:
                // heading, divider line and text are shown together when the text is non-empty and
                // all hidden otherwise.
                View v = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scroll up or down to saved position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted rather than run at once, so it happens after
                            // the text set above has been laid out in the scroll view.
                            scrollView.post(new Runnable() { 
                                @Override
                                public void run() { 
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                } 
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                // Live streams are fetched only when their URI differs from lastBad7Html; a
                // repeated URI shows the dialog at once with empty stream data.
                if (item.trackType.isLiveStream()) {
                    if (isNewBad7Html(item.uri)) {
                        pendingTrackInfoItem = item;
                        trackInfoTask = new ShoutcastFetchTask(new Radio124633_StreamInfoListener(this, item));
                        trackInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Radio124633_MetadataListener listener = new Radio124633_MetadataListener(this, item);
                    // Tracks packaged as assets are read through a file descriptor from the app's
                    // assets; other tracks are fetched by URI.
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(listener);
                        try {
                            // URI "a.mp3" with asset folder "tracks" opens "tracks/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String url = item.uri;
                            String folder = playlist != null ? playlist.assetFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            ((AssetInfoTask)trackInfoTask).execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // fallback runnable is posted for the item.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio124633_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        trackInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    // Dialog 3 prepared without an item posts an error runnable and logs the case.
                    handler.post(new Radio124633_TrackInfoError(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted storage permission sets the sound for the row stored in pendingItemIndex; an empty
     * result array means the request was cancelled. The pending fields are cleared after every
     * answer, known code or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_STORAGE_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSION_WRITE_STORAGE_FOR_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_WRITE_STORAGE_FOR_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for expandable playlists: ads are refreshed, an EXPANDED manager status triggers a
        // new expansion, and a SAVED status reloads the file with an age limit of 86,400,000 ms,
        // one day.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Radio124633_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being kept; onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog and menu state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // The fetch item is saved only when one is pending, so a restored screen reads null
        // otherwise.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is read from the live dialog view, so the saved value
                // follows what the user scrolled to.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds both services, registers the receivers that are missing and
     * refreshes the controls, which stay unchanged until the audio service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get player type
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so a second onStart does not bind again while the
            // connection is pending.
            serviceBinding = true;

            // The START action and PLAYER_TYPE 3 go with the bind; BIND_AUTO_CREATE creates the
            // service if it is not running.
            final Intent intent = new Intent("com.mivorio.dev508729.app464580.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to audio cache service, which loads this screen's cache file
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // onStart.
            cacheBound = bindService(new Intent("com.mivorio.dev508729.app464580.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioServiceReceiver == null) {
            // The player's state, now-playing text, position, track and error broadcasts all go to
            // AudioServiceReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register audio cache receiver
        if (audioCacheServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev508729.app464580.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Register ringtone service receiver
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev508729.app464580.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register playlist manager receiver
        if (playlistManagerReceiver == null) {
            // All five playlist manager results for this screen go to PlaylistManagerReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Make sure controls are up to date
        updateControls();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters every receiver and
     * stops position updates.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio124633_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding also covers a bind still pending, since serviceBinding is set before the
        // connection arrives.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }

        // Cached views are dropped and looked up again by id on the next use.
        this.trackTitleView = null;
        this.seekBar = null;

        // Stops the spinner and clears any remembered start request.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /// Receiver class START
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The cache file has loaded: its entries are checked against the playlist.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Radio124633.this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. STATE_CHANGED
     * updates buttons, title, time and blinking per state and then redraws the rows; the other
     * actions update the position, the title text or show an error message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();

            if (playingThisPlaylist) {
                if ("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED".equals(action)) {
                    final String payloadStr = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 0);
                    // The state string must be a PlaybackState name; valueOf throws on null or an
                    // unknown name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(payloadStr);
                    switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Playing, Preparing and Stopped stop the blinking and leave the time
                        // visible; only Paused starts it.
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        setSeekToZero();

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked on stop unless it already shows R.string.no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateControls also restarts the once-a-second position updates for the
                        // new state.
                        updateControls();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    // Update playlist if track state changed
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is set on the bar when it exists and always shown as text;
                        // a missing extra counts as 0.
                        final int pos = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        final int pos = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                } else if ("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes R.string.no_track; while stopped, a new
                    // text is blanked unless the title already shows R.string.no_track.
                    if (msg == null || msg.length() == 0) {
                        msg = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                    setTrackTitle(msg);
                } else if ("com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED".equals(action)) {
                    //Nothing to do right now
                } else if ("com.mivorio.dev508729.app464580.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the title unchanged.
                    String errMsg = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
                        setTrackTitle(errMsg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing is shown when the ringtone was set
            } else if ("com.mivorio.dev508729.app464580.SetRingtoneService.ERROR".equals(action)) {
                // Nothing is shown on errors either
            }
        }
    }

    /**
     * Installs the playlist the manager has loaded or expanded, keeps the current repeat and
     * shuffle modes, lines it up with the service and refreshes the list. A file that could not be
     * loaded starts a full expansion, and an ERROR status of ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one this screen showed, so the new list is handed to it below.
                final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before playlist changes, since both getters read the current
                // playlist first.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio124633_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncWithServicePlaylist(playlist);

                    updateAdapter();
                    // A freshly loaded list needs its rows' cache states checked, but only with a
                    // bound cache; otherwise cacheConnection starts its own pass when it connects.
                    if (cacheService != null) {
                        cacheUpdateTask = new CacheUpdateTask();
                        cacheUpdateTask.activity = Radio124633.this;
                        cacheUpdateTask.execute();
                    }
                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();

                    // A service paused on this playlist makes the time label blink.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio124633_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncWithServicePlaylist(playlist);

                    // Unlike the load path there is no cache pass or save here; the manager saves
                    // after expanding.
                    updateAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved
            } else if ("com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
    /// Receiver class END

/// Class area START
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Set before execute; the task reaches this activity's playlist, services and list through
         * it.
         */
        Radio124633 activity;

        @Override
        protected final Object doInBackground(final Object[] tracks) {
            // Runs off the main thread. For each row with a cache entry it clears the downloaded
            // mark when the file is gone or keeping downloads is off; with a connected service it
            // also queues auto downloads for QUEUED rows, turns stale PLAYING or STREAMING entries
            // to STOPPED and marks the current track as STREAMING, PLAYING or PAUSED. It returns
            // true when a change needs the rows redrawn.
            final AudioService audioService = this.activity.audioService;
            boolean retVal = false;
            int count;
            AudioItem item;
            String url;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            final AudioCacheService cache = this.activity.cacheService;

            if (this.activity.playlist != null && cache != null) {

                // When keepDownloads is off, every downloaded entry counts as missing and is
                // cleared.
                final boolean cacheEnabled = CacheSettings.keepDownloads();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, the empty item is used, so isSameTrack
                    // matches nothing below.
                    final AudioItem streamingItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    boolean playingThisItem = false;
                    count = this.activity.playlist.size();

                    // Each loop stops early when the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            playingThisItem = item.isSameTrack(streamingItem);
                            if (cache.hasItem(url)) {
                                cacheItem = cache.getItem(url);
                                if (cacheItem.downloaded) {
                                    final boolean fileExists =
                                        cacheEnabled &&
                                            url != null &&
                                            url.length() > 0 &&
                                            (new File(cache.getFilePath(url)).exists());
                                    if (!fileExists) {
                                        // Only the loss of a file flags a redraw; a file still
                                        // present is not counted.
                                        cache.setDownloaded(url, false);
                                        retVal = true;
                                    } else {
                                        // ALREADY_IN_CACHE tells the rows and the player of the file.
                                        cache.download(url, false, false);
                                    }
                                }

                                state = cacheItem.state;
                                // Auto download needs the setting on, the entry QUEUED and a
                                // downloadable, non-live item.
                                if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        // Start auto download for these items
                                        cache.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !playingThisItem)) {
                                    // Make sure these queue items that were playing are updated to stopped
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    retVal = true;
                                }
                            }

                            if (playingThisPlaylist && playingThisItem)
                            {
                                // Update to indicate the item is playing
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    retVal = true;
                                } else if (audioService.isPaused()) {
                                    cache.setStatus(url, CacheItem.CacheState.PAUSED);
                                    retVal = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the downloaded files are checked; play
                    // states are left untouched.
                    count = this.activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (cache.hasItem(url)) {
                                cacheItem = cache.getItem(url);
                                if (cacheItem.downloaded) {
                                    final boolean fileExists =
                                        cacheEnabled &&
                                            url != null &&
                                            url.length() > 0 &&
                                            (new File(cache.getFilePath(url)).exists());
                                    if (!fileExists) {
                                        cache.setDownloaded(url, false);
                                        retVal = true;
                                    } else {
                                        // ALREADY_IN_CACHE tells the rows and the player of the file.
                                        cache.download(url, false, false);
                                    }
                                }
                            }

                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    final AudioCacheService cacheService = this.activity.cacheService;
                }
            }

            // The result is boxed because the task is an untyped AsyncTask.
            return new Boolean(retVal);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean update = (Boolean)result;

            if (!this.isCancelled() && update && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
/// Class area END

/// Connection Area
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Stores the bound service, refreshes the controls and starts blinking when it is paused
        // on this playlist. If the service already holds a non-empty playlist that isSamePlaylist
        // matches, this screen adopts that object so both share one list; otherwise the service
        // gets this screen's playlist. With no playlist yet only the controls are refreshed, and
        // PlaylistManagerReceiver pairs the two later.
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            // The binder holds a reference to the service, and its get gives the service instance.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist != null && service_playlist.size() != 0) {
                    if (playlist.isSamePlaylist(service_playlist)) {
                        playlist = service_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Like updateAdapter, this path starts track 0 only when the service is stopped,
                // or is paused on some other playlist.
                if (needsInitialPlay) {
                    if (audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playItem(0);
                    }
                    needsInitialPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            // Asks the cache service for this screen's own cache file; its LOADED broadcast starts
            // another pass through AudioCacheServiceReceiver.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Radio124633_cache.dat");

            // Brings the tracks' cache states in line with the player and the cache settings.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Radio124633.this;
            cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Also drops cacheSession; cacheService keeps its reference until onStop.
            cacheBound = false;
            cacheSession = null;
        }
    };
/// Connection Area

/// Time blinker START
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label between visible and invisible; the flag is toggled
            // after use, so consecutive ticks alternate.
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
/// Time blinker END

// Position updater START
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Shows the service position on the seek bar and the time label, with "0:00" for -1,
            // and posts itself again after 1000 ms while the service is playing, so the loop ends
            // by itself when playback stops. It posts on the seek bar when one is set, else on the
            // time view.
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };
// Position updater END
}
