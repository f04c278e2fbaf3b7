/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome in a broadcast. The broadcast's action tells the result, and its extras
 * carry the file name, the playlist id or the status name. Each step records a PlaylistStatus both
 * in the status field and in private SharedPreferences, so the static readStatus helpers can
 * answer from any ContextWrapper. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which ACTION_SAVE and ACTION_EXPAND take as their input. ACTION_CANCEL is acted
 * on at once in onStartCommand on the main thread, and it sets flags that the worker checks after
 * each step.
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

public class Radio194605_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD =
        "com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
        "com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
        "com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
        "com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, a load uses 86400000 ms, which is 24 hours; a value of zero or
     * less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Sent after a load that produced a playlist; it carries EXTRA_FILENAME, and by then
     * currentPlaylist already holds the result.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ended without a playlist and without being cancelled; BROADCAST_STATUS then
     * tells the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Error broadcasts carry BROADCAST_STATUS every time, and EXTRA_FILENAME or
     * BROADCAST_PLAYLIST_ID only when the caller knows them.
     */
    public static final String BROADCAST_ERROR =
        "com.mivorio.dev508729.app464580.Radio194605.PlaylistManager.broadcast.ERROR";
    /**
     * This and BROADCAST_STATUS are extra keys, not actions: the expanded and error broadcasts
     * carry the playlist id under this key.
     */
    public static final String BROADCAST_PLAYLIST_ID =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_STATUS =
        "com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS";
    private static final String PREF_STATUS =
        "STATUS";
    private static final String PREFS_FILENAME =
        "com.mivorio.dev508729.app464580.Radio194605.PlaylistManager";
    /**
     * These are volatile because onHandleIntent assigns them on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never reset in this class, so once it is set, each later load or
     * expand handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the NOT_LOADED
     * broadcast read it, so setStatus has to run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by the whole process through the static accessors. A successful load or expand sets
     * it, and save and expand read it as their input.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name is turned back into the enum
     * with valueOf, so it has to match a constant's name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_FILENAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Radio194605_PlaylistManager() {
        super("Radio194605_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load that is still running or pending is marked cancelled, but not while status is
        // SAVING, because playlistFile then holds the save in progress.
        if(status != PlaylistStatus.SAVING && playlistFile != null &&
            (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        }
        if(expander != null &&
            (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier request. The cancel intent is still passed to
        // super and later reaches onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistFile != null) {
                    playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty file name is reported as ERROR_LOADING without reading the
                // disk.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    playlist = loadPlaylistFromFile(fileName, maxAgeMs);
                    // Cancellation is checked after the load returns. A cancelled load leaves
                    // status at LOADING and returns null, and this branch replaces that status
                    // with CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile
                        .isCancelled()) || (expander != null
                        && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent localIntent = new Intent();
                                localIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers can
                                // fetch the result with getCurrentPlaylist.
                                currentPlaylist = playlist;
                                localIntent.putExtra(
                                    EXTRA_FILENAME, fileName);
                                sendBroadcast(localIntent);
                            }
                        }
                        else {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(
                                BROADCAST_STATUS,
                                status.name());
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(localIntent);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a
                // missing name ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(
                    EXTRA_FILENAME);
                savePlaylist(
                    currentPlaylist, fileName);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the playlist to expand, so a later change to currentPlaylist does
                // not alter this request.
                final Playlist initPlaylist = currentPlaylist;
                int filesResId = 0;
                int titlesResId = 0;
                int descsResId = 0;
                int typesResId = 0;
                boolean saveAfterExpanding = false;
                if (initPlaylist != null) {
                    String playlistId = initPlaylist.playlistId;
                    // Each extra names a string-array resource. The four arrays are passed side by
                    // side to addTracks as file names, titles, descriptions and track types.
                    filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    descsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                    // Saving needs both the flag and a file name other than the empty string. A
                    // null name passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initPlaylist.playlistId);
                    }
                    else {
                        if (initPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the original playlist's id and title
                                // and copies its expansion, shuffle and repeat modes and its
                                // activity class name.
                                expander = new Playlist.PlaylistExpander(initPlaylist.playlistId, initPlaylist.title);
                                if (expander != null) {
                                    String[] names = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] desc = res.getStringArray(descsResId);
                                    String[] type = res.getStringArray(typesResId);
                                    expander.expansionMode = initPlaylist.expansionMode;
                                    expander.shuffleMode = initPlaylist.shuffleMode;
                                    expander.repeatMode = initPlaylist.repeatMode;
                                    expander.activityClassName = initPlaylist.activityClassName;
                                    expandedPlaylist = expander.addTracks(names, titles, desc, type).build();
                                }
                            }
                        }
                    }
                    if (cancelled) {
                        // Already reported as CANCELLED_EXPANDING above.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        // A cancel that arrived during addTracks or build shows up here only
                        // through the expander.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // so a following ACTION_SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(
                                BROADCAST_PLAYLIST_ID,
                                expandedPlaylist.playlistId);
                            sendBroadcast(localIntent);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, each with its own broadcast.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else {
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist has been loaded or set yet, so there is nothing to expand and no
                    // id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // it should have been handled in onStartCommand()
            }
        }
    }

    /**
     * Loads fileName into a new PlaylistFile kept in playlistFile, where a cancel can reach it.
     * Returns the playlist only when it is fresh; other outcomes return null and, unless the load
     * was cancelled, leave the reason in status.
     */
    private Playlist loadPlaylistFromFile(String fileName, long maxAgeMs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if(playlistFile != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long ageMs = now - playlistFile.savedTimeMillis;
                    // With maxAgeMs 86400000 and a file saved 90000000 ms ago, ageMs exceeds the
                    // limit and the result is STALE. A save time in the future gives a negative
                    // age and is also STALE.
                    if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!playlistFile.isCancelled()) {
                    // A failed load that was not cancelled is an error. A cancelled load leaves
                    // status at LOADING for the caller to replace.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException x) {
                // A missing file gets its own NOT_FOUND status. This catch has to come before the
                // IOException one because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes playlist to fileName and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * name, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistFile so onStartCommand can mark it cancelled; onDestroy leaves it
            // alone while status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(localIntent);
                // Returning here skips the error report below, which the failure paths reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates both the field and the shared preference. commit writes synchronously, so the stored
     * value is in place before the caller sends its broadcast, and a receiver calling readStatus
     * sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name. Callers pass null for whichever of file
     * name and playlist id they lack, and that extra is then left out.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(BROADCAST_STATUS, status.name());
        if(fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            localIntent.putExtra(
                BROADCAST_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(localIntent);
    }
}
