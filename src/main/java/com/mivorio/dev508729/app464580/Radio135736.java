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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons, and also the adapter's
 * item-click and context-menu listener: updateAdapter passes this object three times to
 * PlaylistAdapter, so row taps come back through onItemClick and long-press menus through
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio135736 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * One checker is shared by every instance of this screen because the field is static;
     * isAccessAllowed asks it with the key "none".
     */
    private static MivorioActivity.AccessChecker accessChecker = new MivorioActivity.AccessChecker();

    /**
     * -1 means the theme index has not been read yet; onCreate fills it from AppSettings, and it
     * later picks the station name used as the fallback share text.
     */
    int themeIndex = -1;
    private int layoutColor;
    private String statusText;
    /**
     * Item whose info lookup is pending for dialog 3. It is saved as a parcelable in
     * onSaveInstanceState, so a recreated activity still has the item when the managed dialog is
     * re-prepared; every path that finishes or cancels the lookup sets it back to null.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * pendingType and pendingIndex park a ringtone request while permission dialogs or the system
     * settings screen are up. -1 in either means nothing is parked; the type uses the context-menu
     * group codes 1 (ringtone), 2 (notification) and 3 (alarm).
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Starts as STREAM and is replaced in every onStart by PodcastPreferences; in DOWNLOAD mode
     * onItemClick downloads a track instead of playing it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is set once the cache service connects; cacheBinding holds the return value of
     * bindService. onStop unbinds when either is true and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheSession cacheSession;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Vertical scroll of the description in dialog 2. It survives recreation through the saved
     * state and is reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what onPrepareDialog renders in dialog 2; a null or empty
     * string hides that section's heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup task. The progress dialog's cancel, onDestroy and prepareTrackInfo cancel
     * it; showTrackInfo and resetTrackInfo clear it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Whether the playlist comes from Radio135736_PlaylistManager rather than straight from
     * resource arrays; it decides the refresh action, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch, where there is no saved state. Whichever of updateAdapter or
     * the playback connection first sees both a playlist and a service performs the auto-play
     * check and clears it, so the check runs once.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the toolbar refresh entry, null when the menu has not been built or has no
     * refresh action. refreshProgressPending records that a refresh began before the menu existed,
     * so onCreateOptionsMenu can start the indicator afterwards.
     */
    private MenuItem refreshItem;
    private boolean refreshProgressPending;
    private boolean needRefreshAction;

    /**
     * The playlist shown by the list. It can be replaced by a loaded or expanded playlist, or by
     * the service's own instance of the same playlist in onServiceConnected.
     */
    private Playlist playlist;

    /**
     * One Toast is reused by showToast, so a new message replaces the visible text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Both colors start at a fixed packed color value and are replaced by applyThemeColor, which
     * onCreate calls before the screen is shown.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is requested and serviceBound once the
     * connection arrives; onStop unbinds if either is set, so a bind still in progress is also
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context-menu entries and their handlers. As initialised here, ringtone,
     * notification and alarm entries are off and share is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blink tick; it tells the tick whether to show or hide the current time.
     */
    private boolean blinkVisible = false;
    /**
     * The Handler is bound to the thread that builds the activity, the main thread, so runnables
     * posted from lookup callbacks can change dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 means it could not be read.
     */
    private int rotation = -1;

    /**
     * True while dialog 2 is meant to be open; either dismiss path clears it, and it is saved so a
     * recreated activity knows to refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last stream whose statistics lookup failed; isNewBad7Html refuses that URL so no
     * further lookup is started for it. It is volatile so a write made on another thread is seen
     * by reads on the main thread.
     */
    volatile String lastBad7Html;

    @Override
    protected final boolean isAccessAllowed()
    {
        // Access depends only on the shared checker's answer for the key "none".
        return accessChecker.checkAccess(this, "none");
    }

    @Override
    public final String[] getActivityClassNames()
    {
        // The class names come from a string-array resource, so changing the list needs no code
        // change here.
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
        return getString(R.string.Radio135736_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        // audio_main holds the list, the control stub and the ad container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate runs first so the content layout is in place before any findViewById
        // call below.
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Radio135736_activity_title);

        // The generic control stub is filled with the radio controls. -1 is View.NO_ID, so the
        // inflated root keeps whatever id the radio_controls layout gives it instead of taking the
        // stub's id; if inflation yields nothing, the stub is hidden.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(-1);
            View controls = controlStub.inflate();
            if(controls == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and gets this activity as listener
        // only if the layout has it, so a layout without a stop button still works.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list view is used without a null check, so audio_main must contain R.id.recycler; a
        // fixed size lets the list skip relayout when rows change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeIndex == -1)
        {
            themeIndex = AppSettings.getActivityIndex(this);
        }

        // restoringTrackInfo is true when the saved state holds a pending lookup item or an open
        // info dialog; it is later used to choose the max age for the playlist load.
        boolean restoringTrackInfo;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;

            // The dialog texts are restored before any dialog is shown, so onPrepareDialog can
            // refill dialog 2 from them when the activity restores its managed dialogs.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text writes it back into the title view right away, and
            // setTrackTitle records it again for the next save.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Auto-play is offered only on a fresh launch, never after a recreation such as a
        // rotation.
        pendingAutoPlay = savedInstanceState == null;

        // While the manager is already loading or expanding, no new request is started; the screen
        // waits for that request's broadcast instead, so two loads never race.
        if(!Radio135736_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded from the manager's saved file. The max age is
            // 86400000 ms, that is 24 hours, unless track info is open or being restored, in which
            // case 0 is sent; the result returns through PlaylistManagerReceiver, which onStart
            // registers.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio135736_track_types, R.array.Radio135736_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built at once from the four resource arrays. At
                // this point no playlist is set and the service is not yet bound, so
                // getShuffleMode and getRepeatMode fall back to the saved preferences. The id is
                // the same one refreshPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Radio135736/radio_playlist_464580_508729_135736";
                expander = expander.addTracks(this, R.array.Radio135736_track_files, R.array.Radio135736_track_titles, R.array.Radio135736_track_descriptions, R.array.Radio135736_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        }
        else
        {
            // Expandability is read again only on a fresh launch; after recreation the saved
            // PlaylistIsExpandable and NeedRefreshAction values stand.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio135736_track_types, R.array.Radio135736_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress keeps its refresh indicator; startRefreshIndicator
            // defers it when the menu does not exist yet.
            if(Radio135736_PlaylistManager.isExpanding(this))
            {
                startRefreshIndicator();
            }
        }

        // The hardware volume keys then change the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation stays -1 when the window manager returns no default display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the icon color from the toolbar theme instead of using
        // a given color.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is inflated first so the share and refresh items can then be kept, restyled or
        // removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is visible it is pinned to the toolbar with the share icon; otherwise the
        // item is removed from the menu.
        if(shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded. A refresh that started
        // before the menu existed shows its indicator now, because refreshItem has only just been
        // found.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshProgressPending)
            {
                startRefreshIndicator();
            }
        }
        else
        {
            // refreshItem is set to null along with the removal, so the indicator methods do not
            // reach a menu item that is no longer in the menu.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its common entries to the same menu and decides the return value.
        return super.onCreateCommonOptionsMenu(inflater, menu);
    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int foregroundColor)
    {
        // A background of -1 leaves the controls' background alone; any other value is stored and
        // painted on the controls layout.
        if(backgroundColor != -1)
        {
            layoutColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(layoutColor);
            }
        }

        // The foreground is handed on unchanged, so -1 also means "derive from the theme" there.
        applyThemeColor(foregroundColor);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 3 is the lookup progress and dialog 2 the info sheet; other ids go to the base
        // class. Both are managed dialogs, so onPrepareDialog runs on each showDialog call.
        Dialog dialog;

        AlertDialog.Builder builder;

        switch(id)
        {
            case 3:
                // An indeterminate spinner is used because the lookup reports no progress.
                ProgressDialog trackDialog = new ProgressDialog(this);
                trackDialog.setMessage(getString(R.string.getting_track_info));
                trackDialog.setIndeterminate(true);
                trackDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup, forgets its item and removes the dialog, so
                        // the next showDialog(3) builds a fresh one; with no task running,
                        // cancelling leaves those fields as they are.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = trackDialog;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills its children
                // and onSaveInstanceState reads its scroll position; it is replaced each time
                // dialog 2 is created.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                    .a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // Closing through the button clears the flag, so a later recreation
                            // does not reopen the sheet.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            // Back or a tap outside clears the flag in the same way as the button.
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.b();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // The base class prepares its own dialogs before the cases below handle ids 2 and 3.
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set, which showTrackInfo and
                // the saved state both provide.
                if(showingTrackInfo)
                {
                    if(trackInfoView != null)
                    {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if(titleText != null)
                        {
                            // A null or empty title shows the track_has_no_title string, so the
                            // title line is never blank.
                            if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                titleText.setText(trackInfoTitle);
                            }
                            else
                            {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Each section has a heading, a rule and a text: with a non-empty value
                        // all three are shown and the text is set, otherwise all three are set to
                        // GONE. The album, year, stream and description sections below follow the
                        // same pattern.
                        if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if(artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if(artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if(artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }

                            if(artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }

                            if(artistText != null)
                            {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if(albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if(albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if(albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }

                            if(albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }

                            if(albumText != null)
                            {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if(trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if(yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if(yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if(yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }

                            if(yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }

                            if(yearText != null)
                            {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        // The stream section holds the multi-line status and listener figures
                        // built in showTrackInfo; it is empty for file tracks.
                        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if(shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }

                            if(shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if(shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }

                            if(shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if(shoutcastText != null)
                            {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if(descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if(descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if(descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after layout has measured the
                                // new description; ScrollView clamps scrollTo to the content
                                // height, and before layout that height would not yet reflect the
                                // new text. The position comes from trackInfoScrollY, which is 0
                                // for new info.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if(scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if(descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }

                            if(descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if(descriptionText != null)
                            {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // The pending item is copied to a local, because the cancel listener and the
                // result callbacks can set the field to null.
                final AudioItem item = gettingTrackInfoItem;
                if(item != null)
                {
                    // Live streams get shoutcast statistics, other tracks their file's tags with
                    // their stored title and description.
                    if(item.trackType.isLiveStream())
                    {
                        // The statistics are fetched only when the URL differs from the last
                        // failed one. For example, if lastBad7Html is U and the item's uri is U,
                        // no task starts and showTrackInfo receives an empty result, which shows
                        // the title and description alone.
                        boolean valid = isNewBad7Html(item.uri);
                        if(valid)
                        {
                            gettingTrackInfoItem = item;
                            // The listener helper takes the results and the activity; storing the
                            // task lets the progress dialog's cancel stop it.
                            ShoutcastFetchTask.Listener listener = new Radio135736_StreamInfoListener(this, item);

                            ShoutcastFetchTask task = new ShoutcastFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            // Falls straight through to the result dialog with no stream figures,
                            // and showTrackInfo removes dialog 3.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfoItem = item;
                        // The file's tags fill the artist, album and year sections.
                        MetadataCallback listener = new Radio135736_MetadataListener(this, item);

                        // Assets are opened from the playlist's asset folder when it has one:
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty
                        // folder opens "a.mp3".
                        if(item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try
                            {
                                String fileName = item.uri;
                                String folder = playlist.assetFolder;
                                if(folder != null && !"".equals(folder))
                                {
                                    fileName = folder + "/" + fileName;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch below then clears the lookup and
                                // posts the fallback.
                                AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                                task.execute(assetFd);
                            }
                            catch(IOException e)
                            {
                                // The fallback is posted rather than run inline, so it runs on the
                                // main thread after onPrepareDialog has returned.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if(handler != null)
                                {
                                    handler.post(new Radio135736_TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Tracks outside the assets are read through their URI string.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // A null item, for example dialog 3 shown with no pending item, posts the
                    // error helper and records the case in analytics.
                    if(handler != null)
                    {
                        handler.post(new Radio135736_TrackInfoError(this));
                    }

                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The lookup state is cleared at once, on whatever thread delivered the result, so a
        // second result or a cancel no longer finds a task to act on.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // Inside the posted runnable the progress dialog is removed first, so the
                    // progress and info dialogs are not both open.
                    removeDialog(3);

                    // Null and the empty result both take the plain path below, which leaves the
                    // stream section empty.
                    if(info != null && info != ShoutcastInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line: title "Station"
                        // and song "Song" give "Station", a blank line, then "Song". An empty song
                        // title leaves the item's title alone.
                        if(info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = new StringBuilder()
                                .append(item.title)
                                .append(lineSeparator)
                                .append(lineSeparator)
                                .append(info.getSongTitle())
                                .toString();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Status reads online when streamStatus is non-zero and offline when it is
                        // 0, followed by current and unique, peak, maximum listeners and bitrate,
                        // each on its own line through the format strings.
                        trackInfoShoutcast = new StringBuilder()
                            .append(info.streamStatus != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                            .append(lineSeparator)
                            .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                            .append(lineSeparator)
                            .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                            .append(lineSeparator)
                            .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                            .append(lineSeparator)
                            .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so tags left over from an earlier
                    // file-track lookup do not show under a stream; the description comes from the
                    // item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills dialog 2
                    // only when it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    // Checked after the lookup, so a URL just recorded by Radio135736_StreamInfoListener.onError logs
                    // as invalid.
                    if(isNewBad7Html(item.uri))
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
     * Called by the file-tag helpers once their result is in: the lookup is finished, so it is
     * cleared as in showTrackInfo.
     */
    static void resetTrackInfo(Radio135736 radio)
    {
        // Only the task and pending item are cleared here; the dialog texts are left to the
        // caller.
        radio.trackInfoTask = null;
        radio.gettingTrackInfoItem = null;
    }

    /**
     * Called by the file-tag helpers after they filled the fields: new info starts scrolled to
     * the top, as in showTrackInfo.
     */
    static void refreshTrackInfo(Radio135736 radio)
    {
        // Only the scroll position is reset; the caller fills the texts.
        radio.trackInfoScrollY = 0;
    }

    /**
     * Called by the file-tag helpers before dialog 2 is shown: a lookup still running is
     * cancelled, so its result cannot replace the info shown now.
     */
    static void prepareTrackInfo(Radio135736 radio)
    {
        // A null task leaves nothing to cancel.
        if(radio.trackInfoTask != null)
        {
            radio.trackInfoTask.cancel(true);
            radio.trackInfoTask = null;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // The mode is written to this screen's playlist, to the service's playlist if the service
        // has one, and to the shared preferences, so getShuffleMode finds it whichever of the
        // three is present later.
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // The preference file is the one both getShuffleMode and getRepeatMode read as their last
        // fallback; commit writes synchronously, so the value is on disk before this method
        // returns.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // A null or empty message changes the mode without a toast.
        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Unlike shuffle, the service is told through setRepeatMode rather than by writing its
        // playlist's field.
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener is set for both buttons, so it must tell them apart by the which
        // argument, as the listeners in the permission methods do.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.b(message)
            .a(clickListener)
            .b(clickListener)
            .setOnCancelListener(cancelListener)
            .b()
            .show();
    }

    private void setControlsVisible(boolean playing)
    {
        // The pause button shows only when playback is running and the service holds this screen's
        // playlist; while another playlist plays, this screen keeps showing play.
        final boolean active = playing && isPlayingThisPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(active)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(active)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled starts true; cases that want the base class to see the item set it to false, and
        // the return below then asks super.
        boolean handled = true;
        switch(item.getItemId())
        {
            case R.id.share:
            {
                Intent intent;

                // Share text is chosen in three steps: the service's now-playing text plus a
                // shareable URI when the service has a track, otherwise describeItem of this
                // playlist's current item, otherwise the station name. For example, now-playing
                // "Song" with a shareable uri U gives listening_to("Song") followed by a space and
                // U.
                String trackTitle = "";
                if(audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title, though the URI step below
                    // can still add the item's URI.
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        trackTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if(nowPlayingItem != null && nowPlayingItem.hasShareableUri())
                    {
                        if(trackTitle.length() > 0)
                        {
                            trackTitle += " ";
                        }

                        trackTitle += nowPlayingItem.uri;
                    }
                }
                else
                {
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        trackTitle = describeItem(playlist.getCurrentItem());
                    }
                }

                // Falls back to the station for this theme index when neither the service nor the
                // playlist produced text.
                if(trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.listening_to, AppSettings.getStationName(this, themeIndex));
                }

                // The text goes to any app that accepts plain-text sends; startActivity starts
                // whichever target the system picks.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                if(audioService != null)
                {
                    // Stopping goes through an intent to the service's own class with the
                    // service's stop action, not through a direct method call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before refreshing, because updateAdapter scrolls
                // back to the saved listIndex when the expanded playlist arrives.
                savePosition();
                refreshPlaylist();

                getEventName();
                getString(R.string.Radio135736_activity_title);
                Analytics.logEvent("Radio", "Refresh", "Radio135736");

                Analytics.logEvent("Radio", "Refresh", null);

                break;
            case R.id.shuffle_mode_on:
            {
                // The shuffle items change the mode and still report unhandled, so
                // super.onOptionsItemSelected also sees them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat changes need a playlist; without one the item is unhandled and goes to
                // super.
                handled = playlist != null;
                if(handled)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                handled = playlist != null;
                if(handled)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                handled = playlist != null;
                if(handled)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;
            }
            case R.id.goto_current_track:
                // Scrolls to the index the service's current item has in this playlist; with no
                // track, or with the service on another playlist, a toast says there is no current
                // track.
                if(audioService != null && audioService.hasCurrentTrack() && isPlayingThisPlaylist() && layoutManager != null)
                {
                    layoutManager.scrollToPosition(playlist.indexOf(audioService.getCurrentItem()));
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                handled = false;
                break;
        }

        // super is asked only for items this switch did not fully handle.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On a return from the stopped state an expandable playlist is brought up to date from the
        // manager's status: EXPANDED expands it again and SAVED reloads the file with a 24-hour
        // max age, while any other status changes nothing.
        if(playlistExpandable)
        {
            AdManager.refreshAds();

            PlaylistStatus status = Radio135736_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start, so a change made in the preferences takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding is requested once per start; the flag is set before the call so a second onStart
        // before connection does not bind twice. The player type 3 in the extra is the same value
        // this class writes to audioService.playerType.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev508729.app464580.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start too. Its connection asks for this screen's
        // cache file and starts the cache sync, and onStop unbinds it.
        if(!cacheBound && !cacheBinding)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.START",
                null, this, AudioCacheService.class);
            // bindService returns false when the service cannot be bound; cacheBinding then stays
            // false.
            cacheBinding = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so each start registers it exactly once.
        if(audioServiceReceiver == null)
        {
            // These five actions cover state, now-playing text, position, track changes and errors
            // from the playback service.
            IntentFilter audioServiceFilters = new IntentFilter("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED");

            audioServiceFilters.addAction("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilters.addAction("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED");
            audioServiceFilters.addAction("com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED");
            audioServiceFilters.addAction("com.mivorio.dev508729.app464580.broadcast.ERROR");

            audioServiceFilters.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioServiceFilters);
            }
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneReceiverFilters = new IntentFilter("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET");

            setRingtoneReceiverFilters.addAction("com.mivorio.dev508729.app464580.SetRingtoneService.ERROR");
            setRingtoneReceiverFilters.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilters);
            }
        }

        if(audioCacheServiceReceiver == null)
        {
            IntentFilter audioCacheServiceReceiverFilters = new IntentFilter("com.mivorio.dev508729.app464580.AudioCache.broadcast.LOADED");
            audioCacheServiceReceiverFilters.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if(audioCacheServiceReceiver != null)
            {
                registerReceiver(audioCacheServiceReceiver, audioCacheServiceReceiverFilters);
            }
        }

        // Loaded, not loaded, saved, expanded and error results of the playlist manager all come
        // back through this one receiver.
        if(playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerReceiverFilters = new IntentFilter("com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilters.addAction("com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilters.addAction("com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilters.addAction("com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilters.addAction("com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilters.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilters);
            }
        }

        // With the service already bound, this refreshes controls at once; on a first start the
        // service is usually not connected yet, and onServiceConnected calls refreshPlayback
        // again.
        refreshPlayback();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a lookup is in flight; onCreate reads a missing
        // key as null.
        if(gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        // Saving the failed URL keeps that stream's lookup skipped after recreation.
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is shown; otherwise no
        // value is written and onCreate restores 0.
        if(showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if(view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // All texts are saved even when no dialog is open, so a recreated dialog 2 has the same
        // content.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saving the pending flag lets a refresh that started before the menu existed still show
        // its indicator after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written to its file on each stop, unless the manager is
        // already saving or expanding.
        if(playlistExpandable && !Radio135736_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        // The cache sync is cancelled because its loop reads activity fields and onPostExecute
        // touches the list.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are released even when still binding, and the flags are cleared so the
        // next onStart binds again.
        if(serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Each receiver is unregistered and its field set to null, which lets onStart register a
        // new one.
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if(audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Stops the one-second progress loop so it does not keep polling a service that is being
        // unbound.
        if(currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // The title and seek views are dropped so refreshPlayback looks them up and refills them
        // on the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshProgressPending, so a stopped screen does not later show an indicator
        // for a refresh that may have ended meanwhile.
        stopRefreshIndicator();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Every pause stores the list position and playback state, so updateAdapter can scroll
        // back to the saved row.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A lookup still running is cancelled so its result cannot post dialogs to a destroyed
        // activity.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being carried across a configuration change; onPause clears
        // it again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void applyThemeColor(int color)
    {
        // For -1 the foreground color of the toolbar_theme attribute's theme is used; if that
        // attribute does not resolve, iconColor keeps its previous value.
        if(color == -1)
        {
            int alternateThemeRes = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if(alternateThemeRes != 0)
            {
                iconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, alternateThemeRes));
            }
        }
        else
        {
            iconColor = color;
        }

        // The accent starts equal to the icon color and is replaced by the themed accent when
        // toolbar_theme resolves, with the icon color passed to getAccentColor.
        accentColor = iconColor;

        int alternateThemeRes = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if(alternateThemeRes != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, alternateThemeRes), iconColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colors with iconColor; the title and
        // time texts take the same color.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null)
        {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null)
        {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(iconColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(iconColor);
        }

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if(stopImage != null)
        {
            stopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) apps needed no runtime check to write system settings, so
        // true is returned there.
        boolean writeAllowed = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeAllowed = Settings.System.canWrite(this);
        }

        return writeAllowed;
    }

    private void loadPlaylist(long maxAgeMilliSecs)
    {
        // The file name and max age travel as extras; the manager answers with a PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast.
        Intent playlistLoadIntent = new Intent("com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.action.LOAD",
            null, this, Radio135736_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio135736_playlist.json");
        playlistLoadIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(playlistLoadIntent);
    }

    private void refreshPlayback()
    {
        // onStop drops the seek bar, so it is looked up again here.
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        // Controls are refreshed only while the service holds this screen's playlist; otherwise
        // they stay as they are.
        if(audioService != null && isPlayingThisPlaylist())
        {
            if(audioService.hasCurrentTrack())
            {
                if(seekBar != null)
                {
                    // The seek bar's range is the track duration, so positions from getPosition
                    // map straight onto it.
                    seekBar.setMax(audioService.getDuration());
                }

                // The title is set from the service only when the view is not cached; onStop and
                // playTrack set the cache to null to force this rewrite.
                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 shows "0:00".
                int position = audioService.getPosition();
                if(position != -1)
                {
                    setCurrentTime(TimeFormat.format(position));
                }
                else
                {
                    setCurrentTime("0:00");
                }

                // The progress loop is removed before it is posted, so repeated refreshes keep a
                // single one-second loop instead of stacking several.
                if(audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }

            // setControlsVisible checks again that the service is on this playlist before showing
            // pause.
            setControlsVisible(audioService.isPlaying());
        }
    }

    private void updateAdapter()
    {
        if(recyclerView != null)
        {
            // The adapter is created on the first call; later calls hand the new playlist to the
            // existing adapter so the list keeps its view.
            if(recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio135736));
            }
            else
            {
                final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls to the row savePosition stored, or to row 0 when none was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            // The auto-play check runs here only once both the playlist and the service exist. It
            // plays track 0 when the service is stopped, or paused on another playlist; for
            // example a service paused on this same playlist keeps its paused track.
            if(pendingAutoPlay && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    private void savePlaylistFile()
    {
        // The playlist goes to the manager through setCurrentPlaylist rather than inside the
        // intent; the intent carries only the file name.
        Intent playlistSaveIntent = new Intent("com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.action.SAVE", null, this, Radio135736_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio135736_playlist.json");
        Radio135736_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    private void refreshPlaylist()
    {
        // The application context is used for this intent.
        Intent playlistExpandIntent = new Intent("com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio135736_PlaylistManager.class);

        // Unlike onCreate, no tracks are added to this playlist; the manager receives the resource
        // ids of the four arrays and performs the expansion itself, then saves because
        // SAVE_AFTER_EXPANDING is true.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Radio135736/radio_playlist_464580_508729_135736";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();

        Playlist expandedPlaylist = expander.build();

        Radio135736_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        playlistExpandIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID", R.array.Radio135736_track_files);
        playlistExpandIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio135736_track_titles);
        playlistExpandIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio135736_track_descriptions);
        playlistExpandIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio135736_track_types);
        playlistExpandIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio135736_playlist.json");
        playlistExpandIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpandIntent);

        // The indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or
        // until onStop.
        startRefreshIndicator();
    }

    private void startRefreshIndicator()
    {
        // With the menu present the refresh item's action view is expanded at once; otherwise the
        // request is parked in refreshProgressPending for onCreateOptionsMenu.
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            refreshProgressPending = false;
        }
        else
        {
            refreshProgressPending = true;
        }
    }

    private void stopRefreshIndicator()
    {
        if(refreshItem != null)
        {
            // The item is collapsed only when the menu exists; the pending flag is cleared in
            // either case.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshProgressPending = false;
    }

    // This playlist's mode, else the service's, else the saved setting.
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null && audioService.getPlaylist() != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                // When the key was never written, "SEQUENTIAL" is used; valueOf throws for a
                // stored name that is not a ShuffleMode constant.
                shuffleMode = Playlist.ShuffleMode.valueOf(getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", "SEQUENTIAL"));
            }
        }

        return shuffleMode;
    }

    // As getShuffleMode: this playlist's, else the service's, else the saved setting.
    private Playlist.RepeatMode getRepeatMode()
    {
        if(playlist != null)
        {
            return playlist.repeatMode;
        }
        else if(audioService != null && audioService.getPlaylist() != null)
        {
            // The service's playlist supplies the mode here, where getShuffleMode asks the service
            // itself; the saved fallback defaults to "OFF".
            return audioService.getPlaylist().repeatMode;
        }
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
    }

    private boolean hasPhoneService()
    {
        boolean phoneService;

        final TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        phoneService = mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return phoneService;
    }

    private boolean isNewBad7Html(String url)
    {
        // A null URL gives false, so a stream item with no URI gets no statistics lookup.
        return url != null && !url.equals(lastBad7Html);
    }

    private boolean hasCachedFile(String uri)
    {
        // True only with a bound cache service and a non-empty URI whose cached file exists at the
        // service's path.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch(ringtoneType)
        {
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
                // Only the three RingtoneManager types have names; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private boolean isPlayingThisPlaylist()
    {
        // This checks that the service holds this playlist, not that it is playing; a paused or
        // stopped service on this playlist also gives true.
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static String getEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void showToast(String message)
    {
        // A null or empty message shows no toast.
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePosition()
    {
        if(layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION, for example with an empty list,
            // is saved as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == LinearLayoutManager.NO_POSITION)
            {
                pos = 0;
            }

            // getPreferences is this activity's own file, separate from the shared AudioActivity
            // file that holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", pos);
                    if(playlist != null)
                    {
                        // Playback state and current index are stored beside the list position;
                        // updateAdapter reads back only listIndex.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(final String title)
    {
        // The text is recorded even when the view is missing, so onSaveInstanceState keeps it and
        // onCreate can show it later.
        statusText = title;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeInMmSs)
    {
        // The view is looked up lazily and cached; with no such view in the layout the text is
        // dropped.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(timeInMmSs);
        }
    }

    private String describeItem(AudioItem item)
    {
        // Builds "title (artist, album, year)", leaving out empty parts, then appends the URI when
        // shareable. For example, title "T", artist "A", no album and year "Y" give "T (A, Y)".
        // With no title the URI alone is used, shareable or not.
        String details = "";
        if(item != null)
        {
            if(item.title != null && item.title.length() > 0)
            {
                details = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // present, so a bare title stays bare.
                if(hasArtist || hasAlbum || hasYear)
                {
                    details += " (";
                    if(hasArtist)
                    {
                        details += artist;
                        if(hasAlbum)
                        {
                            details += ", " + album;
                        }

                        if(hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        details += album;
                        if(hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        details += year;
                    }

                    details += ")";
                }

                if(item.hasShareableUri())
                {
                    if(details.length() > 0)
                    {
                        details += " ";
                    }
                    details += item.uri;
                }
            }
            else if(item.uri != null && item.uri.length() > 0)
            {
                details = item.uri;
            }
        }

        // Only non-empty text is wrapped in listening_to; an empty result lets callers fall back
        // to the station name.
        details = details.length() > 0 ? getString(R.string.listening_to, details) : "";

        return details;
    }

    private void setRingtone(int index, int ringtoneType)
    {
        // Setting a sound needs mounted external storage; without it a toast names the sound type
        // that could not be set.
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else
        {
            if(playlist != null)
            {
                AudioItem item = null;
                // An out-of-range index leaves the item null, which shows the could-not-get-item
                // toast.
                if(playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if(item != null)
                {
                    // Live streams cannot become a ringtone, notification or alarm sound.
                    if(item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // no phone service, can't set ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, the asset folder and the type go to SetRingtoneService, which
                        // reports back through SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        setRingtoneIntent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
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
    }

    private void playTrack(int index)
    {
        if(playlist != null)
        {
            // The local selection moves even when no service is bound, so the list highlights the
            // chosen row either way.
            playlist.setCurrentIndex(index);
        }

        AudioItem selectedItem = null;
        // The item is taken from the adapter, so the adapter must be set; without a connected
        // service nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
        {
            selectedItem = (AudioItem)adapter.getItem(index);
        }

        if(selectedItem != null && audioService != null)
        {
            // The service receives this playlist before the play intent, so TRACK_INDEX refers to
            // this screen's rows.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", index);
            startService(playIntent);

            // The cached title view is dropped so the next refreshPlayback writes the new track's
            // title.
            trackTitleView = null;

            // An unbound service is bound with the play intent; an already bound one has its
            // controls refreshed at once.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayback();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            // 50 is the request code requestWriteSettingsPermission uses for the system
            // write-settings screen. If the permission was granted and a request is parked, the
            // storage permission step follows; if not, the parked request is dropped.
            case 50:
                if(canWriteSettings())
                {
                    if(pendingType != -1 && pendingIndex != -1)
                    {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            final int id = view.getId();
            if(id == R.id.play)
            {
                // Play sends the current index, or 0 when there is no playlist, after handing the
                // playlist to the service.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getString(R.string.Radio135736_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio135736");
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if(id == R.id.prev)
            {
                // While the service is not on this playlist, prev and next only move this
                // playlist's selection and redraw the list. Otherwise the rewind or skip goes to
                // the service, and audioService is non-null there because isPlayingThisPlaylist
                // requires it.
                if(!isPlayingThisPlaylist())
                {
                    if(playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Intent previousIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                }
            }
            else if(id == R.id.next)
            {
                if(!isPlayingThisPlaylist())
                {
                    if(playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // The shuffle indicator flips between SEQUENTIAL and SHUFFLE, starting from
                // whichever mode getShuffleMode finds.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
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

    @Override
    public final void onItemClick(int index)
    {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(index >= 0)
        {
            AudioItem item = playlist != null ? playlist.getItem(index) : null;
            // In Download mode a downloadable track takes the context menu's "download and play".
            if(playerType == PlayerType.DOWNLOAD && cacheBound && item != null && item.isDownloadable() && !item.trackType.isLiveStream())
            {
                // The download asks the cache service for autoplay, so the track plays once
                // downloaded instead of streaming now.
                audioCacheService.download(item.uri, false, true);
            }
            else
            {
                playTrack(index);
            }

            getEventName();
            getString(R.string.Radio135736_activity_title);
            Analytics.logEvent("Radio", "Play", "Radio135736");
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int groupIndex)
    {
        // Each entry's group id selects its action and its item id carries the row index, which is
        // how onContextItemSelected finds the row.
        if(playlist != null)
        {
            if(playlist.isValidIndex(groupIndex))
            {
                AudioItem contextItem = playlist.getItem(groupIndex);
                if(contextItem != null)
                {
                    // The track-info entry is added only when the row has an item; otherwise the
                    // header shows a generic title.
                    menu.setHeaderTitle(contextItem.title);
                    menu.add(6, groupIndex, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs phone service, as setRingtone refuses a ringtone
                // without it.
                if(ringtoneEnabled && hasPhoneService())
                {
                    menu.add(1, groupIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if(notificationEnabled)
                {
                    menu.add(2, groupIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if(alarmEnabled)
                {
                    menu.add(3, groupIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if(shareEnabled)
                {
                    menu.add(4, groupIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The row index comes back as the item id; NO_POSITION goes straight to the base class.
        int groupIndex = item.getItemId();
        if(groupIndex != RecyclerView.NO_POSITION)
        {
            switch(item.getGroupId())
            {
                case 6: // track info
                {
                    handled = true;
                    if(playlist != null)
                    {
                        AudioItem contextItem = playlist.getItem(groupIndex);
                        if(contextItem != null)
                        {
                            contextItem.trackType.isLiveStream();

                            // The item is parked and dialog 3 shown; onPrepareDialog for dialog 3
                            // then starts the matching lookup.
                            gettingTrackInfoItem = contextItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 4: // share
                {
                    handled = true;
                    if(shareEnabled)
                    {
                        Intent intent = null;
                        if(playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(groupIndex);
                            if(shareItem != null)
                            {
                                // An item with no title and no URI yields empty text, which falls
                                // back to the station name.
                                String shareString = describeItem(shareItem);
                                if(shareString.length() == 0)
                                {
                                    shareString = getString(R.string.listening_to, AppSettings.getStationName(this, themeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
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

                        if(intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 1: // ringtone
                {
                    handled = true;
                    if(ringtoneEnabled)
                    {
                        // Writing system settings is checked first; if it is denied, the user is
                        // sent to grant it, and onActivityResult resumes with the storage step.
                        if(canWriteSettings())
                        {
                            requestStoragePermission(1, groupIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, groupIndex);
                        }
                    }
                    break;
                }
                case 2: // notification sound
                {
                    handled = true;
                    if(notificationEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(2, groupIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, groupIndex);
                        }
                    }
                    break;
                }
                case 3: // alarm sound
                {
                    handled = true;
                    if(alarmEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(3, groupIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, groupIndex);
                        }
                    }
                    break;
                }
                case 11: // download and play
                {
                    handled = true;
                    if(playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(groupIndex);
                        if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream())
                        {
                            // Without a bound cache service the download is started by an intent
                            // to AudioCacheService, with the same URI and autoplay flag as the
                            // direct call.
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(downloadItem.uri, false, true);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Radio135736_activity_title);
                            Analytics.logEvent("Radio", "Play", "Radio135736");
                        }
                    }
                    break;
                }
                case 12: // download
                {
                    handled = true;
                    if(playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(groupIndex);
                        if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                // This entry downloads without autoplay, and is otherwise the same
                                // as download-and-play.
                                audioCacheService.download(downloadItem.uri, false, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 14: // play
                case 15:
                {
                    handled = true;
                    // Both play codes start the row's track through playTrack.
                    playTrack(groupIndex);

                    getEventName();
                    getString(R.string.Radio135736_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio135736");
                    break;
                }
                case 16: // pause
                {
                    handled = true;
                    if(audioService != null && playlist != null)
                    {
                        // Pause and stop act only when the row is the current track of the
                        // service's copy of this playlist; any other row is ignored.
                        boolean isPlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(groupIndex);
                        if(isPlaylistTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: // stop
                {
                    handled = true;
                    if(audioService != null && playlist != null)
                    {
                        boolean isPlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(groupIndex);
                        if(isPlaylistTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case 18: // reset progress
                {
                    handled = true;
                    if(audioService != null && playlist != null)
                    {
                        boolean reportPlaylistOrProgressChange = false;

                        // For the service's current track, playback is reset and its stored
                        // progress set to 0; for another row only the stored progress is reset,
                        // and only when the cache service is bound. The list is redrawn only after
                        // one of these changes.
                        boolean isPlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(groupIndex);
                        if(isPlaylistTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPlayback();
                            if(audioCacheService != null)
                            {
                                String uri = playlist.getItemUri(groupIndex);
                                audioCacheService.setProgress(uri, 0);
                            }

                            reportPlaylistOrProgressChange = true;
                        }
                        else
                        {
                            if(audioCacheService != null)
                            {
                                String uri = playlist.getItemUri(groupIndex);
                                audioCacheService.setProgress(uri, 0);

                                reportPlaylistOrProgressChange = true;
                            }
                        }

                        if(reportPlaylistOrProgressChange)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // delete cached file
                {
                    handled = true;
                    if(playlist != null)
                    {
                        AudioItem deleteItem = playlist.getItem(groupIndex);
                        if(deleteItem != null)
                        {
                            // Deletion uses the bound service when present, otherwise an intent
                            // carrying the URI.
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteItem(deleteItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: // cancel download
                {
                    handled = true;
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem cancelItem = playlist.getItem(groupIndex);
                        if(cancelItem != null)
                        {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups return the base class's answer directly, bypassing handled.
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private void requestStoragePermission(int ringtoneType, int index)
    {
        // The request is parked first, because the rationale dialog and the permission result
        // arrive later and read pendingType and pendingIndex.
        pendingType = ringtoneType;
        pendingIndex = index;
        int permissionResult = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionResult != PackageManager.PERMISSION_GRANTED)
        {
            // When Android wants a rationale, a confirmation dialog comes first; agreeing requests
            // the permission with pendingType as request code, while declining or cancelling drops
            // the parked request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio135736.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // Without a rationale the permission is requested at once, using the type code 1,
                // 2 or 3 as request code so onRequestPermissionsResult knows the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // With the permission already granted the sound is set at once and the parked request
            // cleared; a type code outside 1 to 3 does nothing but clear it.
            switch(ringtoneType)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int ringtoneType, final int index)
    {
        // The request stays parked while the system settings screen is open; onActivityResult
        // continues it.
        pendingType = ringtoneType;
        pendingIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens for this app's own package, with request code
                        // 50 for onActivityResult.
                        intent.setData(Uri.parse("package:com.mivorio.dev508729.app464580"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 match the type codes used as request codes; a grant sets the parked
        // row's sound, and a denial or empty result sets nothing.
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared after every result, granted or not, including codes passed
        // to the base class.
        pendingType = -1;
        pendingIndex = -1;
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist nothing happens; with a service that has no playlist,
        // the new one is handed over directly.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service already holds the current playlist object, its index is kept. A
                // service playing an unrelated playlist is left alone by returning early.
                if(!servicePlaylist.isIdentical(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's index stands only if it still points at the service's current
                    // item; otherwise the item is found in the new playlist, first as an item and
                    // then by URI. For example, a track at index 4 that moved to row 2 in the new
                    // playlist gives index 2.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if(serviceIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if(trackItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(trackItem);
                            if(serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's selection
                    // unchanged.
                    if(newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The playback state is copied so the new playlist reports the same playing,
                // paused or stopped state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference to the service object, and the connection stores that
            // object for direct calls.
            AudioService serviceObject = (AudioService)binder.serviceReference.get();
            audioService = serviceObject;
            serviceBound = true;

            // Controls are refreshed as soon as the service is known, before the playlist is
            // reconciled below.
            refreshPlayback();

            // A service paused on this playlist starts the time display blinking.
            if((audioService != null && isPlayingThisPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if(blinkController != null)
                {
                    blinkController.start();
                }
            }

            if(playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's playlist
                // without auto-play.
                if(audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already has the same playlist, this screen adopts the
                    // service's instance, so the list and the service share one object with one
                    // current index and state.
                    boolean loadedPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                    if(loadedPlaylist)
                    {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Fresh launch with a connected service: plays the first track when the service is
                // stopped, or paused on a different playlist.
                if(pendingAutoPlay)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(0);
                    }

                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            AudioCacheService serviceObject = (AudioCacheService)binder.serviceReference.get();
            audioCacheService = serviceObject;
            cacheBound = true;

            // Asks for this screen's own cache file; the service's LOADED broadcast later starts
            // another sync through AudioCacheServiceReceiver.
            audioCacheService.requestCache("Radio135736_cache.dat");

            // With the cache service at hand, the playlist's cache states are brought in line with
            // the files and the player. onStop cancels the task.
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity through this field, which must be set before execute.
            cacheSyncTask.activity = Radio135736.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The cache session is dropped along with the flag.
            cacheBound = false;
            cacheSession = null;
        }
    };
    // Toggles the current time display while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        public void run()
        {
            // Each tick shows the time when blinkVisible is true and hides it otherwise, then
            // flips the flag, so successive ticks alternate.
            if(currentTimeView != null)
            {
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            // Polls the service once a second while it plays; when playback stops the loop ends
            // because it does not repost.
            if(audioService != null)
            {
                // The loop reposts on the seek bar when there is one, otherwise on the time view.
                if(seekBar != null)
                {
                    // A position of -1 shows "0:00".
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both outcomes of a ringtone request are received, and neither changes the screen.
            String action = intent.getAction();
            if("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev508729.app464580.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; doInBackground and onPostExecute read the playlist,
         * the services and the list through it.
         */
        Radio135736 activity;

        @Override
        protected final Object doInBackground(Object params[])
        {
            // The service is read once into a local, so the loop below works with one service
            // object even if the field changes meanwhile.
            final AudioService audioService = activity.audioService;
            boolean changed = false;
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                // keepDownloads decides whether cached files count at all, and
                // isAutoDownloadEnabled whether queued items are started here.
                boolean cacheAvailable = CacheSettings.keepDownloads();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(audioService != null)
                {
                    boolean playlistMatch = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playlistMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    for(int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean audioServiceItem = item.isSameTrack(currentItem);
                            if(activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded entry with no cached file, or with keepDownloads
                                // off, is marked not downloaded. For example, with keepDownloads
                                // off every downloaded entry is reset.
                                if(cacheItem.downloaded && !(cacheAvailable && activity.hasCachedFile(uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                else if(cacheItem.downloaded)
                                {
                                    // ALREADY_IN_CACHE tells the rows and the player of the file.
                                    activity.audioCacheService.download(uri, false, false);
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams are started without autoplay.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track on this playlist is set to STOPPED.
                                    if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    {
                                        if(!playlistMatch || !audioServiceItem)
                                        {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service leaves the row's state as
                            // it is.
                            if(playlistMatch && audioServiceItem)
                            {
                                boolean playing = audioService.isPlaying();
                                if(playing)
                                {
                                    boolean streaming = audioService.isStreaming();
                                    if(streaming)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    boolean paused = audioService.isPaused();
                                    if(paused)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded-file check runs, since no row can be
                    // playing.
                    for(int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.audioCacheService.hasItem(uri)
                                && activity.audioCacheService.getItem(uri).downloaded
                                && !(cacheAvailable && activity.hasCachedFile(uri)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                            else if(activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).downloaded)
                            {
                                // ALREADY_IN_CACHE tells the rows and the player of the file.
                                activity.audioCacheService.download(uri, false, false);
                            }
                        }
                    }
                }
            }
            else
            {
                if(activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            // changed tells onPostExecute whether any cache entry was altered.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when the task was not cancelled and something changed, and
            // only if the list view exists.
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The cache file has loaded: its entries are checked against the playlist.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio135736.this;
            cacheSyncTask.execute();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // All service broadcasts are ignored while the service holds another playlist, so this
            // screen never shows another screen's playback.
            boolean playlistMatch = isPlayingThisPlaylist();
            if(playlistMatch)
            {
                if("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state)
                    {
                        // Preparing shows the new track's title, switches to the pause button,
                        // stops blinking and resets the time and seek bar to zero.
                        case Preparing:
                            if(audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            setControlsVisible(true);

                            if(blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // Playing refreshes duration, title and the progress loop through
                            // refreshPlayback, then stops any blinking.
                            refreshPlayback();
                            setControlsVisible(true);

                            if(blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts the time display blinking.
                            setControlsVisible(false);

                            if(blinkController != null)
                            {
                                blinkController.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up here because onStop drops it and a stop
                            // can arrive before refreshPlayback runs.
                            if(seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            setControlsVisible(false);
                            if(blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // After a stop the title is blanked, except when it already shows the
                            // no_track placeholder.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Any state change redraws the list so row states match the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        // The seek position comes in the broadcast; a missing extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                }
                else if("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped and the title is not the placeholder, matching the stop handling
                    // above.
                    if(text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if(!"com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev508729.app464580.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the track title; a null message leaves the title
                    // as it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE");
                    if(errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playlistMatch is taken against the playlist being replaced: true when the
                // service has no playlist or the same one, false when the service is not bound.
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are read before the playlist is replaced, because
                // getRepeatMode and getShuffleMode read the playlist field.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio135736_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    // The loaded playlist gets the current repeat and shuffle modes, whatever was
                    // stored in the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's track index and state are carried over first, and only then
                    // does the adapter receive the playlist.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // A bound cache service gets a fresh sync so the loaded rows show their cache
                    // states.
                    if(cacheBound)
                    {
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Radio135736.this;
                        cacheSyncTask.execute();
                    }
                    // The loaded playlist is written back to its file straight away.
                    savePlaylistFile();

                    // A service that had this playlist or none is given the new instance.
                    if(playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Controls are refreshed last, after the service holds the new playlist, and a
                    // paused service starts the time display blinking.
                    refreshPlayback();

                    if((audioService != null && isPlayingThisPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if("com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the playlist is expanded from the
                // resource arrays instead.
                refreshPlaylist();
            }
            else if("com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a loaded playlist, except that no cache sync or save follows, since
                // the expand intent already asked for SAVE_AFTER_EXPANDING.
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio135736_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if(playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The indicator stops even when the manager returned no playlist.
                stopRefreshIndicator();
            }
            else if("com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws for a status name that is not a PlaylistStatus; a missing extra
                // is ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        // Only an expansion error ends the refresh indicator; other statuses
                        // change nothing.
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
