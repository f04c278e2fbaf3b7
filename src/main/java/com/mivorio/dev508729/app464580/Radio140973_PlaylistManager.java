/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, choosing
 * the work by intent action. Cancel intents are caught earlier in onStartCommand on the main
 * thread, which flags the running file or expand task. Each status change goes both to a volatile
 * field and to shared preferences, so the static helpers can read it from any context without an
 * instance. A single playlist is held in a static field: a successful load sets it, expand reads
 * it and replaces it with the expanded result, and save writes it to a file. Expand therefore
 * needs a loaded playlist first; without one it ends in ERROR_EXPANDING.
 */
package com.mivorio.dev508729.app464580;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread. Results are reported through broadcasts, and the
 * current status is kept in shared preferences.
 */
public class Radio140973_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.action.LOAD";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_SAVE = "com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND = "com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.action.EXPAND";
    private static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds the same key string as EXTRA_PLAYLIST_FILENAME, so on an expand intent both names read
     * one extra.
     */
    private static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING_FILENAME = "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev508729.app464580.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes it in setStatus while onStartCommand and onDestroy
     * read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so every later load or expand handled by this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The most recent load or save task; each loadPlaylist and savePlaylist call replaces it, so
     * cancelling reaches only the latest one.
     */
    private volatile Playlist.PlaylistFile fileTask;

    /**
     * Created per expand request and kept after it ends, so the post-load cancel check also sees
     * an old expander's state.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    // hold one playlist at a time here...
    private static Playlist loadedPlaylist;

    /**
     * Preferences file that persists the status name under KEY_STATUS_PREF, readable through
     * readStatus.
     */
    private static final String MANAGER_PREFERENCES = "com.mivorio.dev508729.app464580.Radio140973.PlaylistManager";
    private static final String KEY_STATUS_PREF = "STATUS";

    private static final String ACTION_CANCEL = "com.mivorio.dev508729.app464580.Radio140973.PlaylistManager.action.CANCEL";

    /**
     * Returns whatever was last set through setLoadedPlaylist or a successful load or expand; null
     * before any of these.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, not the instance field, so it works from any context without a
     * running service.
     */
    static boolean isExpanding(ContextWrapper fromContext) {
        return (readStatus(fromContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper fromContext) {
        PlaylistStatus status = readStatus(fromContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper fromContext) {
        PlaylistStatus status = readStatus(fromContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise it maps the stored name back
     * with valueOf, so the stored string must be a constant name as written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper fromContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = fromContext.getSharedPreferences(MANAGER_PREFERENCES, 0);

        if (preferences != null) {
            if (preferences.contains(KEY_STATUS_PREF)) {
                status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio140973_PlaylistManager() {
        super("Radio140973_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * work that is already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the Intent is where cancel commands get delivered...

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // and also flag any tasks to be cancelled...
                if (fileTask != null) {
                    // The file task watches this state itself; setting it here does not interrupt
                    // the worker thread.
                    fileTask.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }

                // stop the service
                stopSelf();
            }
        }

        // Passing every intent to super queues it for onHandleIntent, including the cancel itself,
        // which is ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before the extras are read so readStatus callers see LOADING for the whole
            // request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

            Playlist loadedPlaylist = null;
            // default maximum age is one day
            long maxPlaylistAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 86400000L);

            // A missing or empty filename skips loading; the error broadcast carries the filename
            // only when it is non-null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and returns
                // null for every outcome except FRESH.
                loadedPlaylist = loadPlaylist(filename, maxPlaylistAge);

                // Cancellation is checked after the load and overrides the status that
                // loadPlaylist set, even when a playlist was read.
                if (cancelled || ((fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is stored before the broadcast goes out, so
                            // receivers can fetch it with getLoadedPlaylist straight away.
                            setLoadedPlaylist(loadedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra says why nothing loaded; for example, a file older than
                        // the maximum age arrives as STALE.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String saveAfterExpandingFilename = "";
            boolean saveAfterExpanding = false;
            String loadedPlaylistId = null;

            Playlist playlistInExpansion = null;
            Playlist expandedPlaylist = null;

            // Expansion always starts from the statically held playlist; with none loaded, the
            // final else reports ERROR_EXPANDING with no filename or id.
            playlistInExpansion = getLoadedPlaylist();
            if (playlistInExpansion != null) {
                loadedPlaylistId = playlistInExpansion.playlistId;

                filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                saveAfterExpandingFilename = intent.getStringExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING_FILENAME);
                // When the filename extra is absent the value is null, which is not equal to "",
                // so the flag is still read; savePlaylist then rejects the null filename.
                if (!"".equals(saveAfterExpandingFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                boolean cancelReported = false;
                // A cancel that came before the expansion started is reported here once;
                // cancelReported keeps the checks below from broadcasting it again.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistInExpansion.playlistId);
                    cancelReported = true;
                } else if (playlistInExpansion != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the work starts, so onStartCommand and
                        // onDestroy can cancel it while addTracks runs.
                        expandTask = new Playlist.PlaylistExpander(playlistInExpansion.playlistId, playlistInExpansion.title);
                        if (expandTask != null) {
                            // Each of the four ids must name a string-array resource; a missing
                            // extra defaults to 0.
                            String[] sourceStringArray = resources.getStringArray(filesResId);
                            String[] titlesStringArray = resources.getStringArray(titlesResId);
                            String[] descriptionsStringArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesStringArray = resources.getStringArray(trackTypesResId);

                            // The expanded playlist inherits the activity class and the repeat,
                            // expansion and shuffle modes of the playlist being expanded.
                            Playlist.PlaylistExpander expander = expandTask;
                            expander.activityClassName = playlistInExpansion.activityClassName;
                            expander.repeatMode = playlistInExpansion.repeatMode;
                            expander.expansionMode = playlistInExpansion.expansionMode;
                            expander.shuffleMode = playlistInExpansion.shuffleMode;
                            expandedPlaylist = expander.addTracks(sourceStringArray, titlesStringArray, descriptionsStringArray, trackTypesStringArray).build();
                        }
                    }
                }

                // Outcomes are checked in order: a cancel already reported, then the expander
                // being cancelled, then a null build result; only the remaining case counts as
                // success.
                if (cancelReported) {
                    // the cancellation has already been reported above
                } else if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the held playlist with the expanded one before the broadcast,
                        // so receivers see the new tracks.
                        setLoadedPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        sendBroadcast(broadcast);
                    }

                    // A save runs only after a successful expansion, and moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
            // Saves whatever is held statically; a null playlist or a null or empty filename ends
            // in ERROR_SAVING inside savePlaylist.
            Playlist playlist = getLoadedPlaylist();
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // do nothing here
        }
    }

    /**
     * Load a playlist from a file
     *
     * @param filename       The filename to load the playlist from
     * @param maxPlaylistAge The maximum age of the playlist in milliseconds, or 0 for no maximum age
     * @return The loaded playlist, or null if it is too old or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist playlist = null;
        long age = 0;

        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // The time is taken before the file is read, so the age is measured from the start
                // of the request.
                long now = System.currentTimeMillis();

                fileTask.load(this, filename);

                // When the task ends cancelled or failed without throwing, null is returned and
                // the status is left unchanged, so it stays LOADING.
                if (fileTask.isCancelled() || fileTask.hasFailed()) {
                    playlist = null;
                } else {
                    age = now - fileTask.savedTimeMillis;

                    // A maxPlaylistAge of 0 or less turns the check off. With 86400000 and a file
                    // saved 25 hours ago, the age is 90000000, which exceeds the maximum and gives
                    // STALE. A negative age, meaning a save time in the future, also counts as
                    // stale.
                    if (maxPlaylistAge > 0 && (age < 0 || age > maxPlaylistAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first; a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call made right after this
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(MANAGER_PREFERENCES, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error to any listeners
     *
     * @param filename   The filename of the playlist that had problems opening or creating
     * @param playlistId The ID of the playlist that had problems expanding, if applicable
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra is taken from the current field, so callers set the failure status
        // before calling this.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // let a save in progress finish, cancel any other pending or running file task
        if (status != PlaylistStatus.SAVING &&
                fileTask != null &&
                (fileTask.isPending() || fileTask.isRunning())) {
            // A save is left to run because the status is still SAVING; any other pending or
            // running file task is flagged as cancelled.
            fileTask.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        }

        if (expandTask != null &&
                (expandTask.isPending() ||
                        expandTask.isRunning())) {
            // An expander is cancelled whenever it is pending or running, even while a save that
            // follows it is under way.
            expandTask.cancel();
        }

        super.onDestroy();
    }

    /**
     * Static and shared across service instances; passing null clears the held playlist.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio140973_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // All three inputs must be valid for the save to be attempted; otherwise control drops
        // straight to the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces fileTask, so onDestroy finds this save task and, with the status at SAVING,
            // leaves it running.
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                sendBroadcast(broadcast);
                // The early return on success keeps the error path below for invalid input or an
                // IOException only.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid input or a failed save; the error broadcast includes the filename
        // only when it is non-null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
