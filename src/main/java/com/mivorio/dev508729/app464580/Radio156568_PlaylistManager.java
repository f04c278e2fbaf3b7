/*
 * An IntentService that loads a playlist from a file, expands the current playlist with extra
 * tracks taken from string-array resources, and saves a playlist to a file, answering each request
 * with a broadcast. Requests are queued to onHandleIntent on a worker thread, while a CANCEL
 * action is caught in onStartCommand on the main thread so it can flag and cancel the running
 * loader or expander. The static currentPlaylist is the shared state: a successful load or
 * expansion replaces it, and expand and save read it, so a playlist must be loaded or set before
 * expanding. Each step records a PlaylistStatus both in a field and in private shared preferences,
 * which the static getStatus helpers read from any context; error and not-loaded broadcasts carry
 * that recorded status.
 */
package com.mivorio.dev508729.app464580;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// ================================================================================================
// Class: Radio156568_PlaylistManager
// ================================================================================================
    public class Radio156568_PlaylistManager extends IntentService {
        // === COMMON INTENT PARAMETERS ===
        private static final String   EXTRA_FILENAME    = "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME";
        private static final String   EXTRA_STATUS      = "com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS";
        // === LOAD INTENT PARAMETERS ===
        private static final String   EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS";
        // === EXPAND INTENT PARAMETERS ===
        private static final String   EXTRA_PLAYLIST_ID         = "com.mivorio.dev508729.app464580.PlaylistManager.extra.PLAYLIST_ID";
        /**
         * Each *_RES_ID extra holds a string-array resource id read with getIntExtra, defaulting
         * to 0; the four arrays are handed together, in this order, to addTracks.
         */
        private static final String   EXTRA_FILES_RES_ID        = "com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID";
        private static final String   EXTRA_TITLES_RES_ID       = "com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID";
        private static final String   EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String   EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        private static final String   EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        // actions
        private static final String   ACTION_LOAD =
            "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.action.LOAD";
        private static final String   ACTION_SAVE =
            "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.action.SAVE";
        private static final String   ACTION_EXPAND =
            "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.action.EXPAND";
        private static final String   ACTION_CANCEL =
                "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.action.CANCEL";
        // broadcasts
        private static final String   BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private static final String   BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.broadcast.PLAYLIST_SAVED";
        private static final String   BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private static final String   BROADCAST_PLAYLIST_NOT_LOADED =
                "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String   BROADCAST_ERROR =
                "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager.broadcast.ERROR";
        /**
         * Name of the private preferences file (mode 0) holding the STATUS key that setStatus
         * writes and getStatus reads.
         */
        private static final String   PREFS_COM_ANDROMO_DEV508729_APP464580_RADIO156568_PLAYLIST_MANAGER =
            "com.mivorio.dev508729.app464580.Radio156568.PlaylistManager";
        private static final String   STATUS = "STATUS";
        /**
         * Static so it outlives each service instance and can be read through getCurrentPlaylist;
         * it is replaced only after a successful load or expansion, or through setCurrentPlaylist.
         */
        private static Playlist currentPlaylist = null;
        /**
         * Written on the worker thread by loadPlaylist and savePlaylist and read on the main
         * thread by onStartCommand and onDestroy, hence volatile; it holds whichever load or save
         * ran last.
         */
        private volatile Playlist.PlaylistFile                  playlistLoader;
        /**
         * Set on the worker thread for each expansion and cancelled from the main thread.
         */
        private volatile Playlist.PlaylistExpander            playlistExpander;
        /**
         * In-memory copy of the last status; setStatus keeps it equal to the persisted value, and
         * broadcasts report it.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Set by ACTION_CANCEL in onStartCommand and checked by the load and expand branches of
         * onHandleIntent.
         */
        private volatile boolean cancelled = false;
        static Playlist getCurrentPlaylist() {
            return currentPlaylist;
        }
    
        static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    	/**
    	 * These helpers read the persisted status, so callers need only a context and no reference
    	 * to the running service.
    	 */
    	static boolean isExpanding(ContextWrapper contextWrapper) {
    		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;		    	
    	}
    	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    		PlaylistStatus ms = getStatus(contextWrapper);
    		return ms == PlaylistStatus.LOADING || ms == PlaylistStatus.EXPANDING;		    	
    	}
    	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    		PlaylistStatus ms = getStatus(contextWrapper);
    		return ms == PlaylistStatus.SAVING || ms == PlaylistStatus.EXPANDING;		    	
    	}
        /**
         * Returns UNKNOWN when the STATUS key is absent; the stored string is written by setStatus
         * as status.name(), so valueOf maps it back to the enum.
         */
        static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
            PlaylistStatus result = PlaylistStatus.UNKNOWN;
            SharedPreferences settingsPlaylistManager =
                contextWrapper.getSharedPreferences(PREFS_COM_ANDROMO_DEV508729_APP464580_RADIO156568_PLAYLIST_MANAGER, 0);
            if (settingsPlaylistManager != null &&
                settingsPlaylistManager.contains(STATUS)) {
                result = PlaylistStatus.valueOf(
                           settingsPlaylistManager.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
            return result;
        }
    	public Radio156568_PlaylistManager() {
            super("Radio156568_PlaylistManager");
        }
        @Override
        public void onCreate() {
            super.onCreate();
        }
        @Override
        public void onDestroy() {
            // While the status is SAVING, playlistLoader holds the save started by savePlaylist,
            // so only a load is flagged cancelled here; the expander is cancelled whatever the
            // status.
            if (status != PlaylistStatus.SAVING) {
                if (playlistLoader != null) {
                    if (playlistLoader.isPending() ||
                        playlistLoader.isRunning()) {
                        playlistLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                    }
                }
            }
            if (playlistExpander != null) {
                if (playlistExpander.isPending() ||
                    playlistExpander.isRunning()) {
                    playlistExpander.cancel();
                }
            }
            super.onDestroy();
        }
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // IntentService runs onHandleIntent one intent at a time on a worker thread, so a
            // CANCEL queued there would only run after the current job; handling it here on the
            // main thread reaches the running loader or expander at once.
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_CANCEL.equals(action)) {
                    cancelled = true;
                    if (playlistLoader != null) {
                        playlistLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                    }
                    if (playlistExpander != null) {
                        playlistExpander.cancel();
                    }
                    // stopSelf ends the service, which leads to onDestroy; the intent is still
                    // passed to super below and may later reach onHandleIntent, where CANCEL does
                    // nothing.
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
                    // LOADING is persisted before the filename is checked, so getStatus reports
                    // loading for the whole request.
                    setStatus(PlaylistStatus.LOADING);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default is one day in milliseconds
                    if (filename != null &&
                        ! "".equals(filename)) {
                        Playlist playlist = loadPlaylist(filename, maxAge);
                        // Cancellation wins over any result: even a playlist that did load is
                        // dropped, and an ERROR broadcast with status CANCELLED_LOADING goes out
                        // instead.
                        if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                            // user intervention; don't broadcast results
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else {
                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent results = new Intent();
                                    results.setAction(BROADCAST_PLAYLIST_LOADED);
                                    results.addCategory(Intent.CATEGORY_DEFAULT);
                                    // currentPlaylist is replaced before the broadcast is sent, so
                                    // a receiver calling getCurrentPlaylist sees the new playlist;
                                    // the status stays FRESH as loadPlaylist left it.
                                    currentPlaylist = playlist;
                                    results.putExtra(EXTRA_FILENAME, filename);
                                    sendBroadcast(results);
                                }
                            } else {
                                // playlist is not loaded
                                Intent results = new Intent();
                                results.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                results.addCategory(Intent.CATEGORY_DEFAULT);
                                // Carries the status loadPlaylist left behind: STALE, NOT_FOUND,
                                // ERROR_LOADING (also when opening failed), or
                                // FRESH if read returned null.
                                results.putExtra(EXTRA_STATUS, status.name());
                                results.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(results);
                            }
                        }
                    } else {
                        // filename empty
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        // A null or empty filename never reaches loadPlaylist; an empty filename
                        // is still put into the error broadcast, a null one is left out.
                        broadcastError(filename, null);
                    }
                } else if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // The local copy keeps one playlist for the whole expansion even if
                    // currentPlaylist is reassigned meanwhile.
                    Playlist playlistToExpand = currentPlaylist;
                    if (playlistToExpand != null) {
                        String         playlistId          = playlistToExpand.playlistId;
                        int         extraFilesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int         extraTitlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int         extraDescriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int         extraTrackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String         filename            = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename passes this test, and savePlaylist then rejects it with
                        // ERROR_SAVING; only an empty filename turns saving off here.
                        boolean     saveAfterExpanding  = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist expandedPlaylist = null;
                        // Reading the volatile flag once lets the branch below skip a second error
                        // broadcast when cancellation was already reported here.
                        final boolean cancelledAtStart = cancelled;
                        if (cancelledAtStart) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistToExpand.playlistId);
                        } else {
                            // parse resources
                            if (playlistToExpand != null) {
                                Resources res = getResources();
                                if (res != null) {
                                    // Stored in the field so onStartCommand and onDestroy can
                                    // cancel it during the expansion; the constructor takes the
                                    // source playlist's id and title.
                                    playlistExpander = new Playlist.PlaylistExpander(playlistId, playlistToExpand.title);
                                    if (playlistExpander != null) {
                                        String[] extraFiles       = res.getStringArray(extraFilesResId);
                                        String[] extraTitles      = res.getStringArray(extraTitlesResId);
                                        String[] extraDescriptions= res.getStringArray(extraDescriptionsResId);
                                        String[] extraTrackTypes  = res.getStringArray(extraTrackTypesResId);
                                        Playlist.PlaylistExpander expander = playlistExpander;
                                        // The expansion, repeat and shuffle modes and the activity
                                        // class name are copied from the source playlist onto the
                                        // expander before addTracks and build run.
                                        expander.expansionMode = playlistToExpand.expansionMode;
                                        expander.repeatMode = playlistToExpand.repeatMode;
                                        expander.activityClassName = playlistToExpand.activityClassName;
                                        expander.shuffleMode = playlistToExpand.shuffleMode;
                                        expandedPlaylist = expander
                                                        .addTracks(extraFiles, extraTitles, extraDescriptions, extraTrackTypes)
                                                        .build();
                                    }
                                }
                            }
                        }
                        if (cancelledAtStart) {
                            // cancellation has already been reported above
                        } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                            // user intervention; don't broadcast results
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistToExpand.playlistId);
                        } else {
                            if (expandedPlaylist != null) {
                                // EXPANDED is persisted and broadcast before any save; when
                                // saveAfterExpanding holds, savePlaylist then moves the status to
                                // SAVING and finally SAVED or ERROR_SAVING.
                                setStatus(PlaylistStatus.EXPANDED);
                                if (expandedPlaylist != null) {
                                    Intent results = new Intent();
                                    results.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    results.addCategory(Intent.CATEGORY_DEFAULT);
                                    // As with loading, currentPlaylist is replaced before the
                                    // broadcast so receivers read the expanded playlist.
                                    currentPlaylist = expandedPlaylist;
                                    results.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                                    sendBroadcast(results);
                                }
                                // playlist is expanded and the result has been broadcast
                                if (saveAfterExpanding) {
                                    // save expanded playlist
                                    savePlaylist(expandedPlaylist, filename);
                                }
                            } else {
                                // playlist is not expanded
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                // Reached when no expanded playlist was built, for example when
                                // getResources returned null; the error carries the source
                                // playlist's id.
                                broadcastError(null, playlistId);
                            }
                        }
                    } else {
                        // Without a current playlist there is nothing to expand, so the error
                        // carries neither filename nor playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    // savePlaylist sets SAVING again itself; a null currentPlaylist, or a null or
                    // empty filename, ends in ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(currentPlaylist, filename);
                } else if (ACTION_CANCEL.equals(action)) {
                    // cancellation is handled in onStartCommand()
                }
            }
        }
        /**
         * Returns the playlist only when load neither failed nor was cancelled and the file is
         * within maxAge; otherwise null, with the status telling why. A cancelled load leaves the
         * status at LOADING, and onHandleIntent then detects the cancel through isCancelled.
         */
        private Playlist loadPlaylist(String filename, long maxAge) {
            Playlist         result  = null;
            // Assigned to the field before load starts so a cancel from the main thread can reach
            // it.
            playlistLoader            = new Playlist.PlaylistFile();
            if (playlistLoader != null) {
                // FileNotFoundException is caught before IOException because it is a subclass; in
                // the other order the second catch would not compile.
                try {
                    final long now = System.currentTimeMillis();
                    playlistLoader.load(this, filename);
                    if (playlistLoader.isCancelled() ||
                        playlistLoader.hasFailed()) {
                        // loading was interrupted; nothing to read
                        if (playlistLoader.hasFailed()) {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                    } else {
                        // For example, now = 10,000,000 and savedTimeMillis = 9,000,000 give an age
                        // of 1,000,000, which is at most 86,400,000 and so fresh. A negative age
                        // (file time in the future) counts as stale. maxAge <= 0 turns the age
                        // check off.
                        long fileAge = now - playlistLoader.savedTimeMillis;
                        if (maxAge <= 0 ||
                            (fileAge >= 0 && fileAge <= maxAge)) {
                            // load fresh playlist
                            result = playlistLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                } catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            return result;
        }
        /**
         * Succeeds only with a non-null playlist, a non-empty filename and a save that throws no
         * IOException; success broadcasts PLAYLIST_SAVED and returns early, and every other path
         * falls through to ERROR_SAVING and an error broadcast.
         */
        private void savePlaylist(Playlist playlist,
                                  String   filename) {
            if (playlist != null &&
                filename != null &&
                ! "".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The save runs through playlistLoader, which onDestroy leaves running while the
                // status is SAVING.
                playlistLoader = new Playlist.PlaylistFile(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent results = new Intent();
                        results.setAction(BROADCAST_PLAYLIST_SAVED);
                        results.addCategory(Intent.CATEGORY_DEFAULT);
                        results.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(results);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        /**
         * The field is set first so broadcasts built afterwards report the new status; commit
         * writes synchronously, so getStatus elsewhere sees the value once this returns.
         */
        private void setStatus(PlaylistStatus status) {
            this.status = status;
            SharedPreferences settingsPlaylistManager =
                getSharedPreferences(PREFS_COM_ANDROMO_DEV508729_APP464580_RADIO156568_PLAYLIST_MANAGER, 0);
            if (settingsPlaylistManager != null) {
                SharedPreferences.Editor prefsEditor = settingsPlaylistManager.edit();
                if (prefsEditor != null) {
                    prefsEditor.putString(STATUS, status.name());
                    prefsEditor.commit();
                }
            }
        }
        /**
         * Reports the status field, so each caller sets the status first; filename and playlistId
         * are added only when not null, so receivers must allow for either being absent.
         */
        private void broadcastError(String filename,
                                    String playlistId) {
        	Intent results = new Intent();
            results.setAction(BROADCAST_ERROR);
            results.addCategory(Intent.CATEGORY_DEFAULT);
            results.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
            	results.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                results.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            sendBroadcast(results);
        }
    }
