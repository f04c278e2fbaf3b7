/*
 * Background IntentService that loads, expands and saves a playlist on its worker thread and
 * reports each outcome by broadcast. LOAD reads a saved file and rejects it if it is older than a
 * maximum age. EXPAND adds tracks from resource string arrays to the cached playlist, and SAVE
 * writes the cached playlist. The playlist passes between steps and to receivers through one
 * static field. Status is kept in a volatile field and in private SharedPreferences, so the static
 * getters work with no service instance. CANCEL is acted on in onStartCommand, which flags the
 * running loader or expander.
 */
package com.mivorio.dev508729.app464580;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio135738_PlaylistManager extends IntentService {
    /**
     * The name given to super becomes the name of the worker thread that IntentService creates.
     */
    public Radio135738_PlaylistManager() {
        super("Radio135738_PlaylistManager");
    }

    /**
     * Preferences file that holds the last status under the key "STATUS"; getStatus and setStatus
     * must use this same name and key.
     */
    private final static String PLAYLIST_MANAGER_FILENAME = "com.mivorio.dev508729.app464580.Radio135738.PlaylistManager";

    //  Intent actions.
    private static final String PLAYLIST_MANAGER_ACTION_LOAD =
        "com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND =
        "com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE =
        "com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL =
        "com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.action.CANCEL";

    //  Broadcast actions.
    private final static String PLAYLIST_MANAGER_BROADCAST_ERROR =
        "com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.broadcast.ERROR";
    private final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev508729.app464580.Radio135738.PlaylistManager.broadcast.PLAYLIST_SAVED";

    //  Extras.
    private final static String PLAYLIST_MANAGER_EXTRA_STATUS =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS";
    /**
     * When this extra is absent the limit is one day: 24*60*60*1000 = 86,400,000 ms. A value of
     * zero or less turns the age check off.
     */
    private final static String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String PLAYLIST_MANAGER_EXTRA_FILENAME =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME";
    private final static String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID";
    private final static String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID";
    private final static String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by EXPAND, which then writes the expanded playlist to the FILENAME extra.
     */
    private final static String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.PLAYLIST_ID";

    //  Written on the worker thread, read from the main thread, hence volatile.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each new job replaces these. They are fields so that onStartCommand and onDestroy, on the
     * main thread, can flag them while the worker thread is still using them; loader also holds
     * the writer during a save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent. LOAD checks it after reading, and EXPAND checks it before building,
     * to report a cancellation.
     */
    private volatile boolean cancelled;

    //  The cached playlist, held statically.
    private static Playlist cachedPlaylist;

    /**
     * Returns the playlist stored by the last successful LOAD or EXPAND, or by setCachedPlaylist;
     * it is null until one of these runs.
     */
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Reads the persisted status instead of the instance field, so it works when no service is
     * running, and falls back to UNKNOWN when the key is absent. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PLAYLIST_MANAGER_FILENAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusStr = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = Radio135738_PlaylistManager.getStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Radio135738_PlaylistManager.getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while EXPANDING, not only while SAVING.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = Radio135738_PlaylistManager.getStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE then work on.
     */
    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    //  ***  MISC - IntentService lifecycle ***

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the writer, so it is left alone while the status is
        // SAVING; otherwise a pending or running load is flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            //  Cancel any load in-progress.  Note, for simplicity we don't even
            //  send a "cancelled" broadcast here.
            if ((loader != null) && (loader.isPending() ||
                    loader.isRunning())) {
                loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL reaches work already
        // running on the worker thread; onHandleIntent would only see it after the current job
        // ends.
        if (intent != null) {
            String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                //  Cancel the playlist load or expander.
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancel checks on
                // loader and expander.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    //  ***  MISC - others ***

    private void setStatus(PlaylistStatus status) {
        // Updates the volatile field first, then commits synchronously, so the static getters see
        // the new value as soon as this returns.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefs = sharedPreferences.edit();
            if (prefs != null) {
                prefs.putString("STATUS", status.name());
                prefs.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on IntentService's single worker thread, one intent at a time, so LOAD, EXPAND and
        // SAVE never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();

            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);

                long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                    24*60*60*1000L);
                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist returns non-null only after setting FRESH. Otherwise the status
                    // is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the load was
                    // cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over a loaded playlist: a CANCEL that arrives after the
                    // file was read still reports CANCELLED_LOADING and leaves the cache as it
                    // was. An expander left cancelled by an earlier EXPAND counts too.
                    boolean done = cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled());
                    if (done) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // The status stays FRESH. Only the filename travels in the intent, and
                            // receivers fetch the playlist through getCachedPlaylist.
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            //  Save the loaded playlist to a static field for the activity to collect after broadcast.
                            cachedPlaylist = playlist;

                            playlistLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME,
                                filename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        //  Broadcast the failure to load.
                        Intent playlistNotLoadedIntent = new Intent();
                        // The status extra holds STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist, so receivers can tell an outdated file from a missing or
                        // unreadable one.
                        playlistNotLoadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS,
                            status.name());
                        playlistNotLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME,
                            filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                // EXPAND works on the cached playlist, so a LOAD or setCachedPlaylist must come
                // first; with nothing cached it ends in ERROR_EXPANDING with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);

                //  Cached playlist, not yet expanded with tracks.
                Playlist playlistWithoutTracks = cachedPlaylist;
                if (playlistWithoutTracks != null) {
                    String id = playlistWithoutTracks.playlistId;

                    //  Expand playlist with tracks.
                    int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String extraFilename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    boolean doSave = false;
                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    if ((!"".equals(extraFilename)) &&
                        (intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        doSave = true;
                    }

                    Playlist playlist;
                    // A CANCEL already received skips the expansion and is reported here; the
                    // check after the build does not report it a second time.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistWithoutTracks.playlistId);
                    } else if (playlistWithoutTracks == null) {
                        playlist = null;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander takes id and title from the unexpanded playlist,
                            // and its expansion, repeat and shuffle modes and activity class are
                            // copied across before build().
                            expander = new Playlist.PlaylistExpander(playlistWithoutTracks.playlistId,
                                playlistWithoutTracks.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                //  Set additional properties.
                                expander.expansionMode = playlistWithoutTracks.expansionMode;
                                expander.repeatMode = playlistWithoutTracks.repeatMode;
                                expander.activityClassName = playlistWithoutTracks.activityClassName;
                                expander.shuffleMode = playlistWithoutTracks.shuffleMode;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    if (cancelled) {
                        //  Already reported as CANCELLED_EXPANDING above.
                    } else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        // The expanded playlist replaces the cached one, so a later EXPAND or SAVE
                        // starts from it.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            //  Save the expanded playlist to a static field for the activity to collect after broadcast.
                            cachedPlaylist = playlist;

                            playlistExpandedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                                playlist.playlistId);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers then get a
                        // separate SAVED or error broadcast, and the status moves on from
                        // EXPANDED.
                        if (doSave) {
                            savePlaylist(playlist, extraFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // SAVE writes whatever is cached, expanded or not; with nothing cached or no
                // filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = cachedPlaylist;
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                //  Cancel is handled by onStartCommand().
            }
        }
    }

    /**
     * The file's age is measured against a time taken before reading starts. The status is set on
     * every path except cancellation, and a playlist is returned only when it is fresh.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;

        //  Load current playlist.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: saved at 10,000,000 and read at 100,000,000 gives an age of
                    // 90,000,000, which is over the 86,400,000 default, so the status is STALE. A
                    // saved time later than now gives a negative age, which is also STALE.
                    long age = now - loader.savedTimeMillis;
                    if ((maxAgeMilliSecs > 0L) &&
                        ((age < 0L) || (age > maxAgeMilliSecs))) {
                        //  Don't use old playlist.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Writes through a new PlaylistFile kept in loader. It broadcasts SAVED on success, or
     * ERROR_SAVING with an error broadcast when the input is bad or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        //  Fill off-line file.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            //  Notify failure.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Because the writer sits in the loader field, onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME,
                    filename);
                sendBroadcast(playlistSavedIntent);
                // Returning here skips the failure path below, which runs only when save() throws.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                //  Flow to failure.
            }
            //  Notify failure.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra takes the field's current value, so callers set the failure status first;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        //  Broad-cast failure.
        Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS,
            status.name());
        if (filename != null) {
            errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME,
                filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                playlistId);
        }
        sendBroadcast(errorIntent);
    }

}
