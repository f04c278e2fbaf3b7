/*
 * Shows one radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService tracks download and play marks for each row. When the list's
 * track types call for expansion, Radio140973_PlaylistManager loads, expands and saves it through
 * service intents, and each finished list comes back as a broadcast that replaces `playlist`.
 * Otherwise onCreate builds the list straight from resource arrays. onStart binds both services
 * and registers four receivers, and onStop saves the list, unbinds and unregisters, so every start
 * pairs with one stop. The fields `playlist`, `audioService` and `firstStart` are shared by the
 * service callbacks, the receivers and the list view, and whichever path first has both a list and
 * a service decides the automatic first play. Track info is fetched behind a progress dialog, and
 * the dialog's fields are kept in the saved-instance Bundle so a rotation rebuilds it.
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
 * The activity is its own click listener for the control buttons and serves PlaylistAdapter as
 * both row-click and row-context-menu listener, so rows report back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio140973 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for showDialog; onCreateDialog and onPrepareDialog branch on these two, and any other id
     * goes to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so every instance of this activity asks the same checker; isAccessAllowed passes it
     * the requirement "none".
     */
    private static MivorioActivity.AccessChecker accessHelper = new MivorioActivity.AccessChecker();

    /**
     * Stays -1 in this class; the share actions pass it to AppSettings.getStationName when they
     * have no track text to share.
     */
    int sourceId = -1;

    /**
     * A ringtone, notification or alarm request waits across the permission dialogs and the system
     * settings screen: this holds its request code (1, 2 or 3) and the next field holds the
     * playlist row. -1 in either means nothing is waiting, and every path that finishes or
     * abandons the request resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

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
        return getString(R.string.Radio140973_activity_title);
    }

    @Override
    protected final boolean isAccessAllowed() {
        return accessHelper.checkAccess(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Radio140973_activity_title);

        // The layout carries a ViewStub for the controls; it is swapped here for radio_controls
        // before any control button is looked up, because the buttons live in that inflated
        // layout.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID stops the stub from overriding the id of the inflated root, which keeps the id
            // it has in radio_controls.
            musicControls.setInflatedId(ViewStub.NO_ID);
            final View inflated = musicControls.inflate();
            // Hide stub layout if inflation failed
            if (inflated == null) musicControls.setVisibility(View.GONE);
        }

        // The null checks make these lookups repeatable; updatePlayButtons uses the same lazy
        // pattern, so a button found once is not searched for again.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Not null-checked: audio_main must contain R.id.recycler, or the next line fails.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are added and removed through the adapter without changing the RecyclerView's own
        // size, which lets it skip a relayout of itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set initial state
        boolean startLoad = false;
        // Only a recreated activity has a Bundle. startLoad records that a track-info fetch was
        // still running when the state was saved, and below it keeps the playlist load from being
        // asked to prune.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadTrackInfoHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null)
                startLoad = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // The saved title is written back at once so the controls show the last status before
            // the service reconnects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // True only on a launch without saved state. onServiceConnected or refreshPlaylistView,
        // whichever first has both a list and a bound service, uses it to start track 0 and then
        // clears it.
        firstStart = savedInstanceState == null;
        boolean isLoadingOrExpanding = Radio140973_PlaylistManager.isLoadingOrExpanding(this);
        // When the manager is idle this activity decides how the list is built; when it is busy
        // loading or expanding, its result will arrive as a broadcast and nothing is built here.
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio140973_track_types, R.array.Radio140973_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long pruneDelay = 0;
                // On a plain start the load gets a max age of 60*60*24*1000 = 86,400,000 ms, one
                // day, the same value onRestart passes. While the track-info dialog is showing or
                // a fetch is being restored the age passed is 0.
                if (!showingTrackInfo && !startLoad)
                    pruneDelay = 60 * 60 * 24 * 1000; // millisecs
                startPlaylistLoad(pruneDelay);
            } else {
                // A list without expansion is built directly from four parallel resource arrays.
                // audioService is still null in onCreate, since binding starts in onStart, so
                // getPlaylistMode and getRepeatMode fall back to the saved preferences here, with
                // SEQUENTIAL and OFF as defaults.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Radio140973/radio_playlist_464580_508729_140973";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio140973_track_files,
                        R.array.Radio140973_track_titles,
                        R.array.Radio140973_track_descriptions,
                        R.array.Radio140973_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = this.getClass().getName();
                playlist = resourceExpander.build();

                // The adapter is attached now, but the automatic first play inside
                // refreshPlaylistView needs a bound service, so on this path onServiceConnected
                // normally performs it.
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh launch still works out whether the list expands,
            // so onCreateOptionsMenu knows whether to keep the refresh item; a recreated activity
            // already restored that flag from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio140973_track_types, R.array.Radio140973_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio140973_PlaylistManager.isExpanding(this)) {
                // The options menu does not exist yet, so this only sets startProgressWhenReady,
                // and onCreateOptionsMenu starts the animation once the refresh item is there.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ads
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the starting rotation state
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply initial toolbar colors
        applyToolbarColor(-1);
    }

    /**
     * Text for the track-info dialog. onSaveInstanceState stores these fields and onCreate
     * restores them, so the open dialog is rebuilt with the same text and scroll offset after a
     * rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    static final String KEY_TRACK_INFO_ITEM = "GettingTrackInfo";
    static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * The item whose info is being fetched; it is non-null only from the context-menu request
     * until the fetch ends or is cancelled. It is saved in the Bundle, and onPrepareDialog starts
     * the fetch again for a restored item.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewBadTrackHtml; volatile, so a write from any thread
     * is visible to those reads.
     */
    volatile String lastBadTrackInfoHtml;
    private boolean playlistExpandable;
    private boolean firstStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced in onStart from PodcastPreferences; onItemClick checks it for DOWNLOAD mode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private View trackInfoView;

    /**
     * Non-null only while the menu keeps the refresh item; startRefreshAnimation and
     * stopRefreshAnimation act on it when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed; it is saved in the Bundle
     * and acted on in onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private boolean needRefreshAction;

    private void setTrackTitle(String text) {
        // statusText is set even when the view is missing, because it is what onSaveInstanceState
        // stores and the Stopped and now-playing branches compare against.
        statusText = text;
        // Could be called early in onStart before findViewById can succeed
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The list shown in the rows. onServiceConnected may replace it with the service's own
     * instance when both are the same playlist, after which mode changes made here reach the
     * player through the shared object.
     */
    private Playlist playlist;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private int lastRotation = -1;

    private int controlsColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;

    private boolean isPlayingOwnPlaylist() {
        // Uses isSamePlaylist, not reference equality, so a reloaded copy of this list still
        // counts. Most player updates in this class are skipped when this is false.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the share text for one item. Title "Song" with album "A", no artist and year "1999"
     * gives "Song (A, 1999)". With only artist "B" it gives "Song (B)". A file-backed item gets a
     * space and its path appended. With no title, the path alone is used, or an empty string. A
     * null item also gives an empty string. Any other result is passed through
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasOtherMetadata = hasAlbum || hasArtist || hasYear;

                // Album comes first, then artist, then year, each joined by ", ". For example
                // title "Song", album "A", artist "B" and year "1999" give "Song (A, B, 1999)".
                if (hasOtherMetadata) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist)
                            text = text + ", " + artist;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }

                if (item.hasShareableUri()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0)
                    text = item.uri;
                else
                    text = "";
            }
        }

        // Empty text stays empty so callers can test the length and fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void showToast(String message) {
        // Null or empty messages show nothing. One Toast object is created lazily and then reused,
        // with only its text replaced on each call.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaylist() {
        // The SAVE intent carries just the file name; the list itself is handed over through the
        // manager's static setLoadedPlaylist, which is set before startService so it is in place
        // when the service handles the intent.
        Intent intent = new Intent("com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.action.SAVE",
                null,
                Radio140973.this,
                Radio140973_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio140973_playlist.json");
        Radio140973_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private static boolean enabled = true;
    private Toast toast = null;
    /**
     * Preferences file and keys for the shuffle and repeat modes. Values are stored as enum names
     * and read back with valueOf, so they must match constant names exactly.
     */
    private static final String MODE_FILENAME = "com.mivorio.dev508729.app464580.AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                // When the service has a current track, its now-playing text is shared, even if it
                // belongs to another activity's list. The R.string.no_track placeholder is never
                // shared as a title, and a shareable uri is appended after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Every empty result falls back to "listening to" plus the station name, so the
                // share sheet always gets text.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppSettings.getStationName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                // Stopping goes through a start intent carrying the service's own stop action, not
                // a direct method call.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and playback state are saved before the expansion replaces
                // the list; the refresh animation then runs until PLAYLIST_EXPANDED, or
                // ERROR_EXPANDING, stops it.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEvent();
                getString(R.string.Radio140973_activity_title);
                Analytics.logEvent("Radio", "Refresh", "Radio140973");
                Analytics.logEvent("Radio", "Refresh", null);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // handled stays false for the two shuffle items, so they are passed on to the
                // superclass as well after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a list exists; without one they go
                // on to the superclass.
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

            case R.id.goto_current_track:
                // Scrolls only when the service is playing this activity's list, because the index
                // comes from this list's indexOf; otherwise a toast says there is no current
                // track.
                if (audioService != null && audioService.hasCurrentTrack() && isPlayingOwnPlaylist() && layoutManager != null)
                    layoutManager.scrollToPosition(playlist.indexOf(audioService.getCurrentItem()));
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        // Items not handled above go to the superclass.
        if (handled == false) handled = super.onOptionsItemSelected(menuItem);
        return (handled);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is written to this list, to the service's list (possibly the same object) and
        // to preferences, so getPlaylistMode finds it whichever source it reads first.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist playList = null;
        if (audioService != null)
            playList = audioService.getPlaylist();
        if (playList != null)
            playList.shuffleMode = mode;

        SharedPreferences prefs = getSharedPreferences(MODE_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this reads
                // the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // Order of sources: this list, then the service's list through getShuffleMode, then
            // preferences. Stored names come only from mode.name() in setShuffleMode, so valueOf
            // gets a valid constant.
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null && audioService.getPlaylist() != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.valueOf(getSharedPreferences(MODE_FILENAME, MODE_PRIVATE).getString(KEY_PLAYLIST_MODE, "SEQUENTIAL"));
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Unlike shuffle, the service side is changed through setRepeatMode rather than a
            // field; the list and preferences follow as in setShuffleMode.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(MODE_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // shareAsAction is set to true in this class, so share is pinned to the toolbar with its
        // own icon; in the other case the item is removed.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for a list that expands. A pending animation request from
        // before the menu existed is started now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The activity's menu is inflated first, then the base class adds its common items to the
        // same menu.
        return super.onCreateCommonOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final void applyThemeColors(int controlsColor, int toolbarColor) {
        // -1 means no controls colour was given, so the previous one is kept; the toolbar colour
        // is still applied either way.
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;
            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(this.controlsColor);
        }

        applyToolbarColor(toolbarColor);
    }

    /**
     * Starting values, replaced by applyToolbarColor, which onCreate calls with -1.
     */
    private int toolbarColor = -536870913;
    private int accentColor = -536870913;

    private void applyToolbarColor(int toolbarColor) {
        // With -1 the colour is the foreground of the toolbar theme; if the theme attribute
        // resolves to 0, the previous colour stays.
        if (toolbarColor == -1) {
            int themeRes = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        // The accent colour defaults to the toolbar colour and is replaced when the toolbar theme
        // can be resolved.
        accentColor = this.toolbarColor;
        int themeRes = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.toolbarColor);
        }

        // Can be called early in onStart before findViewById can succeed
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape (its alpha) and replaces every pixel's colour with
            // the toolbar colour.
            playImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.toolbarColor);
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(this.toolbarColor);

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on a restart. An EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the file with the one-day age, 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Radio140973_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled so its result does not arrive for a destroyed
        // activity, and the pending item is dropped with it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Unbinding already happened in onStop; this only drops the reference.
        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if the setting is now granted and a request
        // is waiting, it continues to the storage-permission step with the saved type and row.
        // Otherwise the request is abandoned.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The request codes are the pendingPermissionType values that requestStoragePermission
            // passes, so each code maps straight to its sound type, and the row comes from
            // pendingTrackIndex.
            case PERMISSION_REQUEST_CODE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case PERMISSION_REQUEST_CODE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case PERMISSION_REQUEST_CODE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        // Cleared after every result, granted or not and including codes passed to the superclass,
        // so a stale row can never be applied later.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void savePlaybackState() {
        // Save list scroll position
        if (layoutManager != null) {
            // First fully visible row; -1, when none is fully visible, is stored as 0.
            // getPreferences is this activity's own file, and refreshPlaylistView reads listIndex
            // back from it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playback state and current index are saved only when a list exists; the
                    // scroll index is saved regardless.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being kept across a configuration change and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, so on restore onCreate's getParcelable returns
        // null and startLoad stays false when nothing was in flight.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }

        outState.putString(KEY_LAST_BAD_7_HTML, lastBadTrackInfoHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing. Otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made in the preferences takes effect the next time the
        // activity comes to the front.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindingPending stops a second bind before onServiceConnected arrives. onStop clears both
        // flags after unbinding. The value 3 is also set as playerType wherever this activity
        // hands the service its playlist.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent startIntent = new Intent("com.mivorio.dev508729.app464580.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service serves the cache entries of the rows' context menus.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // Marked bound as soon as the bind is requested, unlike the audio service, whose flag
            // waits for onServiceConnected.
            cacheBound = true;
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field to null, so each start registers it once.
        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts from the player all
            // come through one receiver that first checks isPlayingOwnPlaylist.
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioIntentFilter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev508729.app464580.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev508729.app464580.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Loaded, not loaded, saved, expanded and error results from the playlist manager;
        // PlaylistManagerReceiver handles all of them.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // onStop does not clear audioService, so after a restart the controls can be refreshed
        // from the previous reference before the new connection arrives.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved on every stop unless the manager is already saving or expanding; an
        // expansion was asked to save its result itself.
        if (playlistExpandable && !Radio140973_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet is unbound too, so a stop that follows quickly does
        // not leave a binding behind.
        if (serviceBound != false || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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

        // Removes the once-a-second progress runnable so it stops posting while the activity is
        // hidden.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);

        // The views are dropped and looked up again lazily, by setTrackTitle and by
        // updateNowPlayingUi, after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private AudioCacheSession cacheHelper;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    private void updateNowPlayingUi() {
        // onStop drops the seek bar, so it is looked up again here.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Nothing changes while the service is unbound or playing another list; the controls keep
        // what they last showed.
        if (audioService != null && isPlayingOwnPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (seekBar != null)
                    seekBar.setMax(audioService.getDuration());
                // The service's title is applied only when the view was dropped, by onStop or
                // playTrackAt, so a title set by a broadcast is not overwritten.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int milliseconds = audioService.getPosition();
                // -1 from getPosition means no position, shown as "0:00"; for example 75,000 ms is
                // formatted by TimeFormat instead.
                if (milliseconds != -1) {
                    setCurrentTimeText(TimeFormat.format(milliseconds));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps a single pending progress runnable, so
                        // repeated calls do not speed up the once-a-second updates.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Play and pause swap places. Pause shows only while the service is playing this
        // activity's list; playing another list, or not playing, shows play.
        boolean nowPlaying = playing && isPlayingOwnPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (nowPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (nowPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static String formatTime(int milliseconds) {
        // Same conversion updateNowPlayingUi uses, for the broadcast and runnable paths.
        return TimeFormat.format(milliseconds);
    }

    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /** As getPlaylistMode: the shown list's, else the service's, else the saved setting. */
    private Playlist.RepeatMode getRepeatMode() {
        if (playlist != null)
            return playlist.repeatMode;
        else if (audioService != null && audioService.getPlaylist() != null)
            return audioService.getPlaylist().repeatMode;
        // Same priority as getPlaylistMode, with OFF as the default when nothing has been saved.
        return Playlist.RepeatMode.valueOf(getSharedPreferences(MODE_FILENAME, MODE_PRIVATE).getString(KEY_REPEAT_MODE, "OFF"));
    }

    private static String getAnalyticsEvent() {
        // "Radio" lower-cased plus "_event" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean isNewBadTrackHtml(String html) {
        // True for any non-null value that differs from the stored one, including when nothing has
        // been stored yet. onPrepareDialog and showTrackInfo pass a stream's uri here.
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    private boolean isCachedFilePresent(String path) {
        // False while the cache service is unbound or the path is empty; otherwise the service
        // maps the path to a local file and that file's existence decides the result.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void stopBlinking() {
        // The blink may have left the time text INVISIBLE, so it is made visible again after
        // stopping.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Resets the seek bar when one is found and the time text to "0:00".
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. bindingPending covers the time from the
     * bind request until onStop, and either flag makes onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Every later use checks audioService for null, so a binder whose reference is empty
            // leaves the activity without a player rather than failing here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            hasTimeDisplay();
            updateNowPlayingUi();

            // A service paused on this activity's list makes the time text blink at once, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingOwnPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // When the service already has a non-empty list, it is adopted only if it is this
                // same playlist: the service's instance keeps its current index and state, and the
                // adapter is pointed at it. A different list is left playing.
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(existingPlaylist);
                    }
                } else {
                    // An empty or missing service list receives this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }

                isCachingEnabled();
                // firstStart is true only on a launch without saved state. Whichever of this
                // method and refreshPlaylistView first has both a playlist and a connected service
                // consumes it. Either way track 0 starts only when the service is stopped, or is
                // paused on another list.
                if (firstStart) {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    firstStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the stale audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is told which cache file belongs to this list, then the rows'
            // marks are synced. AudioCacheServiceReceiver syncs again when that file finishes
            // loading.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Initialize the service.
            audioCacheService.requestCache("Radio140973_cache.dat");
            isCachingEnabled();
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
            isCachingEnabled();
        }
    };

    private AudioCacheService audioCacheService;

    /**
     * Brings the cache's marks in line with the playlist and the player, in the background. It runs
     * only while the cache service is bound; a run still going is cancelled first.
     */
    private void startCacheSync() {
        if (cacheBound && audioCacheService != null) {
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread even when posted from a fetch callback.
     */
    private final Handler handler = new Handler();

    private boolean blinkOn = false;
    /**
     * Each run toggles the time text between visible and invisible; BlinkController decides when
     * runs happen, and stopBlinking ends with the text visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting. As set here, only share is offered
     * among the sound and share entries.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareAsAction = true;

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as context, click listener and
            // context-menu listener; later calls only hand it the new list, so scroll state and
            // listeners stay.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio140973));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the first row saved by savePlaybackState; 0 when nothing was saved.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // Start playing automatically if needed
            if (firstStart && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                firstStart = false;
            }
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new list to `playlist` first, so here `playlist` and
        // `newPlaylist` are the same object, and the test below asks whether the service still
        // holds exactly this instance.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();

                if (!serviceList.isIdentical(playlist)) {
                    // The service is playing a different list: it is left alone and is not handed
                    // the new one.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Scan new list for currently-played track and update the current index
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else
                            index = -1;
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The player's state is copied so rows draw the playing or paused track correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced: the service is updated afterwards only
                // if it had no list or was playing the old version of this one.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the replacement, so the modes come from the list being replaced,
                // then from the service, then from preferences.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio140973_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The Repeat and Shuffle modes could have been changed in another Activity
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service's current index is carried over first, then the
                    // rows are redrawn, then the result is written back to the file through the
                    // manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the list and service agree, the controls are refreshed and the blink
                    // resumes if the player is paused on this list.
                    hasSeekBar();
                    hasTimeDisplay();
                    updateNowPlayingUi();

                    if (audioService != null && isPlayingOwnPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                    startCacheSync();
                }
            }
            else if ("com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but without saving, since expandPlaylist asks
                // the manager to save after expanding; the refresh animation ends here whether or
                // not a list arrived.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio140973_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The Repeat and Shuffle modes could have been changed in another Activity
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                    startCacheSync();
                }

                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error broadcasts carry a PlaylistStatus name; only ERROR_EXPANDING needs
                // handling here, to end the refresh animation. PLAYLIST_SAVED needs no action.
                String status = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    private PlaylistManagerReceiver playlistManagerReceiver;

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress; with no item yet the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a stopped animation is not started later by
        // onCreateOptionsMenu.
        startProgressWhenReady = false;
    }

    private void startPlaylistLoad(long pruneOlderThanMilliseconds) {
        // The manager reads the file named in the FILENAME extra and gets the age as
        // MAX_AGE_MILLISECS; its answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.action.LOAD",
                null,
                Radio140973.this,
                Radio140973_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio140973_playlist.json");
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS", pruneOlderThanMilliseconds);
        startService(intent);
    }

    private void expandPlaylist() {
        // Built against the application context, so the intent does not reference this activity.
        Intent i = new Intent("com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.action.EXPAND",
                null,
                Radio140973.this.getApplicationContext(),
                Radio140973_PlaylistManager.class);

        // The manager's static slot is seeded with a list carrying only this activity's settings
        // (id, mode, shuffle, repeat, class name); the track data goes to the manager as
        // resource-array ids in the extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio140973.this);
        expander.playlistId = "Radio140973/radio_playlist_464580_508729_140973";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = Radio140973.this.getClass().getName();
        Radio140973_PlaylistManager.setLoadedPlaylist(expander.build());

        i.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID", R.array.Radio140973_track_files);
        i.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio140973_track_titles);
        i.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio140973_track_descriptions);
        i.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio140973_track_types);
        i.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio140973_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch
        // does not call savePlaylist.
        i.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        startRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the dialog by button or by cancelling clears the flag, so the
                        // dialog is not rebuilt after the next rotation.
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate, because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait cancels the fetch and drops the pending item;
                        // removeDialog discards the managed dialog so a later request builds a new
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Runs on every showDialog. The title falls back to R.string.track_has_no_title, and
            // each following section shows its heading, divider and text only when its field is
            // non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }

                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeading != null)
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    if (trackInfoArtistDivider != null)
                        trackInfoArtistDivider.setVisibility(View.VISIBLE);
                    if (trackInfoArtistTextView != null) {
                        trackInfoArtistTextView.setText(trackInfoArtist);
                        trackInfoArtistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoArtistHeading != null)
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    if (trackInfoArtistDivider != null)
                        trackInfoArtistDivider.setVisibility(View.GONE);
                    if (trackInfoArtistTextView != null)
                        trackInfoArtistTextView.setVisibility(View.GONE);
                }

                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeading != null)
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    if (trackInfoAlbumDivider != null)
                        trackInfoAlbumDivider.setVisibility(View.VISIBLE);
                    if (trackInfoAlbumTextView != null) {
                        trackInfoAlbumTextView.setText(trackInfoAlbum);
                        trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoAlbumHeading != null)
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    if (trackInfoAlbumDivider != null)
                        trackInfoAlbumDivider.setVisibility(View.GONE);
                    if (trackInfoAlbumTextView != null)
                        trackInfoAlbumTextView.setVisibility(View.GONE);
                }

                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeading != null)
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    if (trackInfoYearDivider != null)
                        trackInfoYearDivider.setVisibility(View.VISIBLE);
                    if (trackInfoYearTextView != null) {
                        trackInfoYearTextView.setText(trackInfoYear);
                        trackInfoYearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoYearHeading != null)
                        trackInfoYearHeading.setVisibility(View.GONE);
                    if (trackInfoYearDivider != null)
                        trackInfoYearDivider.setVisibility(View.GONE);
                    if (trackInfoYearTextView != null)
                        trackInfoYearTextView.setVisibility(View.GONE);
                }

                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoShoutcastHeading != null)
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    if (trackInfoShoutcastDivider != null)
                        trackInfoShoutcastDivider.setVisibility(View.VISIBLE);
                    if (trackInfoShoutcastTextView != null) {
                        trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                        trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoShoutcastHeading != null)
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    if (trackInfoShoutcastDivider != null)
                        trackInfoShoutcastDivider.setVisibility(View.GONE);
                    if (trackInfoShoutcastTextView != null)
                        trackInfoShoutcastTextView.setVisibility(View.GONE);
                }

                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoDescriptionHeading != null)
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    if (trackInfoDescriptionDivider != null)
                        trackInfoDescriptionDivider.setVisibility(View.VISIBLE);
                    if (trackInfoDescriptionTextView != null) {
                        trackInfoDescriptionTextView.setText(trackInfoDescription);
                        trackInfoDescriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the scroll view knows
                        // its content height; scrolling earlier would find no room to move and the
                        // restored offset would be lost.
                        final ScrollView infoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (infoScrollView != null) {
                            infoScrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    infoScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (trackInfoDescriptionHeading != null)
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    if (trackInfoDescriptionDivider != null)
                        trackInfoDescriptionDivider.setVisibility(View.GONE);
                    if (trackInfoDescriptionTextView != null)
                        trackInfoDescriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The pending item also comes back from the Bundle, so after a rotation preparing the
            // restored progress dialog starts the fetch again.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // A live stream whose uri equals lastBadTrackInfoHtml is shown at once with
                    // ShoutcastInfo.empty() instead of being fetched again.
                    if (isNewBadTrackHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        ShoutcastFetchTask task = new ShoutcastFetchTask(new BadHtmlListener(this, audioItem));
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                    else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = audioItem;
                    final MetadataCallback listener = new MetadataCallbackHandler(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.assetFolder : null;
                            // A non-empty asset folder is prefixed, so folder "sounds" and path
                            // "a.mp3" open "sounds/a.mp3"; a null or empty folder opens the path
                            // alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened nothing is running, so the pending
                            // state is cleared here and the fallback runs later on the handler.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new FallbackTrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch; the posted task deals with the open
                // dialog.
                if (handler != null) {
                    handler.post(new UnableToGetTrackInfoTask(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo result) {
        // Cleared on the calling thread right away; the dialog work below is posted so it runs on
        // the UI thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, result);
                    // A new result opens at the top; only a restored dialog keeps its saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    if (isNewBadTrackHtml(audioItem.uri)) {
                        Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo result) {
        // Compared by reference with ShoutcastInfo.empty(). With a real result the title becomes
        // the item title, two line breaks and the song title, for example "Station", break, break,
        // "Tune".
        if (result != null && result != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + eol + eol + result.getSongTitle();
            else
                trackInfoTitle = audioItem.title;
            // Five lines joined by the platform line separator: online or offline (any
            // streamStatus other than 0 counts as online), current and unique listeners, peak,
            // maximum and bitrate.
            trackInfoShoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) +
                    eol + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides their sections; only
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The track-info helpers call this once the progress dialog is gone: the fetch is over, so no
     * item stays pending and a rotation does not fetch it again.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The track-info helpers call this once the fields hold a new result, which opens at its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The track-info helpers call this around showing the info dialog; the controls keep showing
     * what the player does.
     */
    void updatePlayerState() {
        updatePlayButtons(audioService != null && audioService.isPlaying());
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * 1 to 3 serve both as pendingPermissionType values and as runtime-permission request codes;
     * 50 identifies the return from the write-settings screen in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        // Stored before the dialog so onActivityResult can continue with the same type and row
        // once the user returns.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user allows this package to change
                        // system settings; the answer arrives in onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev508729.app464580"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }

                    // Declining or dismissing abandons the request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void requestStoragePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        // Three paths: without the permission, an explanation dialog is shown first when the
        // system asks for one, and otherwise the permission is requested at once. With the
        // permission granted, the sound is set immediately.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Radio140973.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Show an explanation first if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio140973.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is the request code, so
                                // onRequestPermissionsResult can map the answer back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Radio140973.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio140973.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        }
        else {
            // Already granted: the sound is applied now and nothing stays pending.
            switch (permissionType) {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.b(message)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .b().show();
    }

    private void setAsSound(int playlistIndex, int soundType) {
        // External storage must be mounted. The checks then go list, valid row, not a live stream,
        // and phone service for ringtones, each failure showing its own toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(playlistIndex)) {
                    audioItem = playlist.getItem(playlistIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(Radio140973.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio140973.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the asset folder and the RingtoneManager
                        // type, and reports its result with the RINGTONE_SET or ERROR broadcasts
                        // registered in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio140973.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio140973.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio140973.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as having no phone
        // service; a missing TelephonyManager counts as having it.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int soundType) {
        String name;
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
                // Callers pass only the three RingtoneManager types; anything else throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev508729.app464580.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; RecyclerView reports a row without a position as -1.
        if (position >= 0) {
            final AudioItem item = playlist != null ? playlist.getItem(position) : null;
            // In Download mode a downloadable track takes the context menu's "Download and play".
            if (playerType == PlayerType.DOWNLOAD && audioCacheService != null && item != null && item.isDownloadable() && !item.trackType.isLiveStream())
                audioCacheService.download(item.uri, false, true);
            else
                playTrackAt(position);

            getAnalyticsEvent();
            getString(R.string.Radio140973_activity_title);
            Analytics.logEvent("Radio", "Play", "Radio140973");
        }
    }

    private void playTrackAt(int position) {
        // The index is set on this list before the service gets it, so the service starts from the
        // chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        // Needs both an adapter row and a service reference; otherwise the tap only moves the
        // list's current index.
        if (item != null && audioService != null) {
            // Replace service's list no matter what
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, Radio140973.this, audioService.getClass());
            // The same intent both starts playback and, when the service is not bound, is used for
            // binding.
            startIntent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Dropped so that updateNowPlayingUi reads the new title from the service.
            trackTitleView = null;

            if (!serviceBound) {
                bindingPending = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored while the service is unbound or playing another list, so
            // another activity's playback never changes these controls.
            if (!isPlayingOwnPlaylist()) return;

            if ("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.STATE");
                intent.getIntExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 0);

                // The state extra is an AudioService.PlaybackState name and is turned back into
                // the constant here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // While preparing, the controls already show pause, the blink stops, and the
                    // time resets to "0:00".
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        // The full refresh also restarts the once-a-second progress runnable.
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn on every state change so the playing row shows its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds; it sets the seek bar and is formatted
                    // for the time text.
                    int position = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    hasTimeDisplay();
                    int position = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(position));
                }
            }
            else if ("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingTextString = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text is blanked
                // while the player is stopped and the title is not the placeholder, matching the
                // Stopped branch.
                if (nowPlayingTextString == null || nowPlayingTextString.length() == 0) {
                    nowPlayingTextString = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingTextString = "";
                    }
                }
                setTrackTitle(nowPlayingTextString);
            }
            else if (!"com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev508729.app464580.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast without one leaves it
                // unchanged.
                String error = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE");
                if (null != error)
                    setTrackTitle(error);
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Updates the position once a second and posts itself again only while the service is playing,
     * so it stops by itself on pause or stop; updateNowPlayingUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int milliseconds = audioService.getPosition();
                    if (milliseconds != -1) {
                        seekBar.setProgress(milliseconds);
                        setCurrentTimeText(formatTime(milliseconds));
                    } else {
                        seekBar.setProgress(milliseconds);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    hasTimeDisplay();
                    int milliseconds = audioService.getPosition();
                    if (milliseconds != -1) {
                        setCurrentTimeText(formatTime(milliseconds));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service first, so the button plays this
                    // activity's list even if the service was playing another.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, Radio140973.this, audioService.getClass());
                    // The current index of this list is played; 0 is sent only when there is no
                    // list.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", currentIndex);
                    startIntent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    getAnalyticsEvent();
                    getString(R.string.Radio140973_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio140973");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Radio140973.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Radio140973.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on this list, previous and next go to the player; otherwise
                // only the list's own cursor moves and the rows are redrawn, with no playback.
                if (isPlayingOwnPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(),
                            null, Radio140973.this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio140973.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(),
                            null, Radio140973.this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio140973.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Shuffle switches between its two modes and saves the choice.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's group id names the action and its item id is the row position;
        // onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
        // alarm and 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check in setAsSound.
            if (ringtoneMenuEnabled && hasCellularService())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no row, so it goes straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // When writing system settings is not yet allowed, that grant is requested
                    // first, and onActivityResult continues to the storage step.
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_CODE_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, itemId);
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_CODE_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, itemId);
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_CODE_ALARM, itemId);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM, itemId);
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // An item with no usable text falls back to the station name, as the
                            // toolbar share does.
                            String shareText = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppSettings.getStationName(this, sourceId))
                                    : nowPlaying;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        // The progress dialog is shown; onPrepareDialog then starts the fetch for
                        // this pending item.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts it with the same uri and the autoplay flag, true for group 11 and
                        // false for group 12.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getString(R.string.Radio140973_activity_title);
                        Analytics.logEvent("Radio", "Play", "Radio140973");
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEvent();
                getString(R.string.Radio140973_activity_title);
                Analytics.logEvent("Radio", "Play", "Radio140973");
                break;

            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; a row from another list does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean removed;
                    // Group 18 sets the row's saved progress to 0. For the track being played,
                    // playback is also reset; with no cache service and another row, nothing
                    // changes and the rows are not redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        removed = true;
                    } else {
                        removed = false;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the row's cached file, through a DELETE intent when the cache
                        // service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group handled above consumes the selection.
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
            // The cache file has loaded: its entries are checked against the playlist.
            startCacheSync();
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Runs on a background thread and reads the activity's fields through `activity`, which
     * startCacheSync sets before execute. It returns whether any mark changed, so the rows are
     * redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio140973 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            final AudioService audioService = activity.audioService;
            boolean changed;
            final Playlist list = activity.playlist;
            if (list != null && activity.audioCacheService != null) {
                // keepDownloads() is read into `cleanup`. When it is false every downloaded mark
                // is cleared; when it is true only marks whose local file is missing are cleared.
                // For example, with keepDownloads() true and the file present, the mark stays.
                boolean cleanup = CacheSettings.keepDownloads();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlayingPlaylist = list.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item so no row matches it.
                    AudioItem audioItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = list.size();
                    changed = false;
                    // The cancel check in the loop condition lets startCacheSync or onStop end a
                    // run part-way.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem listItem = list.getItem(i);
                        if (listItem != null) {
                            String path = listItem.uri;
                            boolean isCurrentItem = listItem.isSameTrack(audioItem);
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded && !(cleanup && activity.isCachedFilePresent(path))) {
                                    activity.audioCacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                                else if (cacheItem.downloaded) {
                                    // ALREADY_IN_CACHE tells the rows and the player of the file.
                                    activity.audioCacheService.download(path, false, false);
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // With auto-download on, a queued entry for a downloadable,
                                // non-live track starts downloading.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(listItem.uri, false, false);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the player: streaming, playing from
                            // a file, or paused.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded marks are checked, with the same
                    // keepDownloads() rule as above.
                    int size = list.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem listItem = list.getItem(i);
                        if (listItem != null) {
                            String path = listItem.uri;
                            if (activity.audioCacheService.hasItem(path)
                                    && activity.audioCacheService.getItem(path).downloaded
                                    && !(cleanup && activity.isCachedFilePresent(path))) {
                                activity.audioCacheService.setDownloaded(path, false);
                                changed = true;
                            }
                            else if (activity.audioCacheService.hasItem(path)
                                    && activity.audioCacheService.getItem(path).downloaded) {
                                // ALREADY_IN_CACHE tells the rows and the player of the file.
                                activity.audioCacheService.download(path, false, false);
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // A cancelled run, or one that changed nothing, leaves the rows as they are.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
