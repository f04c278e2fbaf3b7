/*
 * Background service that loads a saved playlist from a file, expands the current playlist from
 * string-array resources, and saves it back, one queued intent at a time on the IntentService
 * worker thread. Each step records a PlaylistStatus in shared preferences and reports its outcome
 * by broadcast, so other components can poll the status or listen for results. The loaded or
 * expanded playlist is kept in a static field, so expanding and saving both need a prior
 * successful load or a call to setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand
 * on the main thread, which sets flags that the worker thread checks.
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

public class Radio124633_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * onHandleIntent assigns it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and checked after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Reused for both loading and saving, so a cancel request reaches whichever file operation is
     * current.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    protected void onHandleIntent(Intent intent) {
        Resources res;

        if( intent != null ) {
            final String action = intent.getAction();
            if( ACTION_LOAD.equals(action) ) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if( filename != null && !"".equals(filename) ) {
                    final Playlist loaded = this.loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the result, so a playlist loaded just before a
                    // cancel is dropped and reported as CANCELLED_LOADING.
                    if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if( loaded != null ) {
                        if( loaded != null ) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH as set by loadPlaylist; only the static
                            // playlist and the broadcast change here.
                            currentPlaylist = loaded;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            Radio124633_PlaylistManager.this.sendBroadcast(broadcast);
                        }
                    } else {
                        // Loading failed
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        Radio124633_PlaylistManager.this.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename never reaches the loader; broadcastError leaves out
                    // the filename extra when it is null.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if( ACTION_EXPAND.equals(action) ) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist current = currentPlaylist;
                Playlist expanded = null;
                String filename = null;
                if( current != null ) {
                    final String playlistId = current.playlistId;
                    // The four array ids default to 0 when absent, and getStringArray cannot
                    // resolve 0, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, but savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The flag is read once, so the second branch chain below can tell that a
                    // cancel seen here has already been broadcast and must not be reported twice.
                    final boolean cancelledBeforeStart = cancelled;
                    if( cancelledBeforeStart ) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.playlistId);
                    } else if( current != null && (res = this.getResources()) != null ) {
                        expander = new Playlist.PlaylistExpander(current.playlistId, current.title);
                        if( expander != null ) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The modes and activity class name are copied from the current
                            // playlist so the expanded one keeps them.
                            expander.expansionMode = current.expansionMode;
                            expander.repeatMode = current.repeatMode;
                            expander.shuffleMode = current.shuffleMode;
                            expander.activityClassName = current.activityClassName;
                            expanded = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                    if( cancelledBeforeStart ) {
                        // Already reported as cancelled above.
                    } else if( expander != null && expander.isCancelled() ) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if( expanded != null ) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if( expanded != null ) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // intent writes the expanded tracks.
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                            Radio124633_PlaylistManager.this.sendBroadcast(broadcast);
                        }
                        if( saveAfterExpanding ) {
                            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
                            // and sends its own broadcast after the EXPANDED one.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Expanding failed
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding failed
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if( ACTION_SAVE.equals(action) ) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if( ACTION_CANCEL.equals(action) ) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Every error broadcast carries the current status name so receivers can tell a cancel from a
     * failure; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if( filename != null ) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if( playlistId != null ) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        Radio124633_PlaylistManager.this.sendBroadcast(broadcast);
    }

    /**
     * The loader field is reassigned to the saver, so a CANCEL can mark it; onDestroy skips that
     * while the status is SAVING. An IOException from save becomes ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if( playlist != null && filename != null && !"".equals(filename) ) {
            this.setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if( loader != null ) {
                try {
                    loader.save(Radio124633_PlaylistManager.this, filename);
                    // Saving succeeded
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    Radio124633_PlaylistManager.this.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Saving failed
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        } else {
            // Saving failed
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when the load finishes uncancelled and the file is fresh enough;
     * every other path returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if( loader != null ) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if( !loader.isCancelled() && !loader.hasFailed() ) {
                    // Example with the default limit: a file saved two days ago gives 172,800,000
                    // ms, which exceeds 86,400,000, so the status becomes STALE and null is
                    // returned. A negative age, from a saved time later than now, is also stale. A
                    // maxAge of zero or less turns this check off.
                    final long byteCreationTime = (now - loader.savedTimeMillis);
                    if( maxAge > 0 && (byteCreationTime < 0 || byteCreationTime > maxAge) ) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(Radio124633_PlaylistManager.this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    this.setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the in-memory status used by broadcasts and persists its name for getStatus. commit
     * writes synchronously, so the stored value is in place before any broadcast that follows.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if( prefs != null ) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if( prefsEditor != null ) {
                prefsEditor.putString(PREF_NAME_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when none has been stored. valueOf
     * throws if the stored string is not a PlaylistStatus name; only setStatus writes it, and it
     * always writes a name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if( prefs != null ) {
            if( prefs.contains(PREF_NAME_STATUS) ) {
                final String statusName = prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so they report the last recorded step even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Preference file that holds the status, shared between the service and callers of getStatus.
     */
    public static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = "com.mivorio.dev508729.app464580.Radio124633.PlaylistManager";
    private static final String PREF_NAME_STATUS = "STATUS";
    /**
     * Callers must start the service with exactly these action strings; any other action is
     * ignored by onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev508729.app464580.Radio124633.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev508729.app464580.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Package-visible so callers can set the age limit and the save-after-expanding flag on their
     * intents.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Radio124633_PlaylistManager() {
        // The name is given to IntentService's worker thread.
        super("Radio124633_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled on destroy, but not while the status is SAVING, so a save in
        // progress is not interrupted.
        if( this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) ) {
            loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        }
        if( expander != null && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL can take
        // effect while earlier work is still running on the worker thread.
        if( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if( loader != null ) {
                loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
            if( expander != null ) {
                expander.cancel();
            }
            // stopSelf ends the service, which leads to onDestroy; the super call still queues the
            // CANCEL intent, and onHandleIntent then does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
