/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, picked by intent action, and reports each outcome as a broadcast. The last status is
 * kept in a field and is also written to private shared preferences, so the static helpers can
 * read it from any context without the service instance. A loaded or expanded playlist is kept in
 * a static field that later requests share: expansion and saving both act on whatever playlist was
 * last stored there. A cancel request is caught in onStartCommand before it is queued. It sets a
 * flag, cancels the live loader or expander, and stops the service.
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

public class Radio135737_PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives the service instance that IntentService stops once its queue empties.
     * LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * These four fields are volatile because onStartCommand and onDestroy touch them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus              status    = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile       loader    = null;
    private volatile Playlist.PlaylistExpander   expander  = null;
    /**
     * Only ever set to true here, never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean                     cancelled = false;
    

    public Radio135737_PlaylistManager() {
        super("Radio135737_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loaded without cancel or failure and is fresh enough.
     * Otherwise it returns null and leaves the status as STALE, NOT_FOUND or ERROR_LOADING, or
     * unchanged when the loader reports cancel or failure.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can cancel
        // it while load() is running.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before load(), so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.savedTimeMillis;
                    // A maxAge of zero or less turns the age check off. Example: maxAge 86400000
                    // and a file saved 90000000 ms before now gives age 90000000 > maxAge, so the
                    // result is STALE and null. A negative age, from a saved time after now, is
                    // also treated as stale.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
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
     * Reads the persisted name rather than the instance field, so it reflects the last status any
     * instance set, or UNKNOWN if none was stored. A stored string matching no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
     * an error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            try {
                if (loader != null) {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                    // Returns early so the error path below runs only on failure.
                    return;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously on the calling thread, so the stored status is updated before
     * any broadcast that follows the call.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", s.name());
                e.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the current field, so callers must call setStatus first. The
     * file name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        // isLoading and isSaving both also return true during EXPANDING, so an expansion counts as
        // both.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // During a save the loader is left to finish. Otherwise a running or pending loader is
        // only marked cancelled, while a live expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) { // Otherwise, just let the save complete.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default age limit is 86400000 ms, one day.
                final long maxAge = intent.getLongExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a cancel that arrives after a
                    // successful load still reports CANCELLED_LOADING and discards the playlist. A
                    // cancelled expander left from an earlier EXPAND request also leads here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Send playlist loaded notification
                            final Intent n = new Intent();
                            n.setAction("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            n.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            setCurrentPlaylist(playlist);
                            n.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(n);
                        }
                    }
                    else {
                        // The STATUS extra tells why the load gave no playlist: STALE, NOT_FOUND
                        // or ERROR_LOADING, or still LOADING if the loader failed without an
                        // exception.
                        final Intent n = new Intent();
                        n.setAction("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        n.addCategory(Intent.CATEGORY_DEFAULT);
                        n.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS", status.name());
                        n.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(n);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a new playlist from the current one's id, title and modes plus four
                // string-array resources whose ids arrive as extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Captured here so the later error broadcasts carry the source playlist's id.
                    final String location = playlist.playlistId;
                    final int filesResId = intent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off. A null name keeps the flag as sent, and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    }
                    else if (playlist != null) {
                        Resources res = this.getResources(); 
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
                            if (expander != null) {
                                final String[] fileNames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The modes are copied onto the expander before build(), so the
                                // expanded playlist keeps the source's settings.
                                expander.expansionMode = playlist.expansionMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.activityClassName = playlist.activityClassName;
                                newPlaylist  = expander.addTracks(fileNames, titles, descriptions, trackTypes).build(); 
                            }
                        }
                    }
                    if (cancelled) {
                        // CANCELLED_EXPANDING was already set and broadcast above.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, location);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            // Send playlist expanded notification
                            final Intent n = new Intent();
                            n.setAction("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            n.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            setCurrentPlaylist(newPlaylist);
                            n.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
                            sendBroadcast(n);
                        }
                        // Saving runs inside the same request, so the status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, location);
                    }
                }
                else {
                    // Reached when no playlist has been loaded or expanded in this process, since
                    // the static field is still null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing file name ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.action.CANCEL".equals(action)) {
                // This intent is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL can act while an earlier request
     * is still inside onHandleIntent. CANCEL is still passed to super, so it is also queued and
     * then ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev508729.app464580.Radio135737.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
