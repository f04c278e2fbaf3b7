/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age. EXPAND builds a new playlist from resource string arrays. SAVE writes the
 * current playlist to a file. LOAD and EXPAND store their result in the static current playlist,
 * which EXPAND and SAVE read, so callers must load before they expand or save. Each step writes
 * its status to SharedPreferences and ends with a broadcast. CANCEL is handled in onStartCommand
 * on the calling thread, so it can flag work that is still running.
 */
package com.mivorio.dev508729.app464580;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio135735_PlaylistManager extends IntentService {
	/**
	 * Shared by every intent and by other classes in the package through the static accessors; it
	 * holds the last playlist that was loaded or expanded successfully.
	 */
	static private Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and changes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile boolean cancelled = false;
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService delivers intents one at a time, so a LOAD queued behind an EXPAND runs
			// only after the EXPAND finishes.
			if ("com.mivorio.dev508729.app464580.Radio135735.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME");
				// The value is milliseconds despite the variable name; the default 86400000 is 24
				// × 60 × 60 × 1000, one day.
				final long secsMaxAge = intent.getLongExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);	// 1 day
				if (filename == null
					|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylistFile(filename, secsMaxAge);
					// A cancel wins even when a playlist was read, so a load that was cancelled
					// never replaces the current playlist.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// send broadcast(playlist loaded)
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev508729.app464580.Radio135735.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // save playlist in currentPlaylist
		                    setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", filename);
						    sendBroadcast(broadcastIntent);
						}
					} else {
						// send broadcast(loadPlaylistFile error)
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev508729.app464580.Radio135735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // The status here is the reason loadPlaylistFile returned null: STALE,
					    // NOT_FOUND or ERROR_LOADING.
					    broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS", status.name());
					    broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", filename);
					    sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev508729.app464580.Radio135735.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
    			final Playlist playlist = getCurrentPlaylist();
    			if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
    			} else {
	    			// The id is captured before expansion so that error broadcasts can name the
	    			// playlist that failed to expand.
	    			final String originalId = playlist.playlistId;
	    			// Each resource id defaults to 0 when the extra is absent.
	    			final int resIdFiles = intent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID", 0);
	    			final int resIdTitles = intent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			final int resIdDescriptions = intent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			final int resIdTrackTypes = intent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			final String filename = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME");
	    			// A null filename passes this test; savePlaylist then rejects it with
	    			// ERROR_SAVING.
	    			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
	    			if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
	    			} else if (playlist != null) {
		    			final Resources res = this.getResources();
		    			if (res != null) {
			    			String [] files = null;
			    			String [] titles = null;
			    			String [] descriptions = null;
			    			String [] trackTypes = null;
			    			// The expander is stored in the field so that a CANCEL or onDestroy on
			    			// the main thread can cancel it while addTracks runs.
			    			playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);	// start off with original values for the new playlist
			    			if (playlistExpander != null) {
				    			// populate arrays with file/metadata(titles, descriptions, etc)
				    			files = res.getStringArray(resIdFiles);
				    			titles = res.getStringArray(resIdTitles);
				    			descriptions = res.getStringArray(resIdDescriptions);
				    			trackTypes = res.getStringArray(resIdTrackTypes);
				    			// The playback settings are copied from the source playlist, so
				    			// the expanded playlist keeps its activity, shuffle, expansion and
				    			// repeat modes.
				    			playlistExpander.activityClassName = playlist.activityClassName;
				    			playlistExpander.shuffleMode = playlist.shuffleMode;
				    			playlistExpander.expansionMode = playlist.expansionMode;
				    			playlistExpander.repeatMode = playlist.repeatMode;
				    			// expand playlist
				    			expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			    			}
		    			}
	    			}
    				// Only one broadcast goes out per outcome. The earlier cancel branch has
    				// already set the status and broadcast, so it is skipped here.
    				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
    					// already reported as cancelled above
    				} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
       				} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
    				} else {
    					setStatus(PlaylistStatus.EXPANDED);
		    			if (expandedPlaylist != null) {
							// send broadcast(playlist expanded)
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev508729.app464580.Radio135735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // save playlist in currentPlaylist
		                    setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
						    sendBroadcast(broadcastIntent);
		    			}
		    			if (saveAfterExpanding) {
		    				// This saves only after the EXPANDED broadcast, so the status moves
		    				// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		    				savePlaylist(expandedPlaylist, filename);
		    			}
    				}
    			}
			} else if ("com.mivorio.dev508729.app464580.Radio135735.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
    			final String filename = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME");
    			// SAVE uses whatever is in the static current playlist. If nothing was loaded or
    			// expanded, savePlaylist reports ERROR_SAVING.
    			savePlaylist(getCurrentPlaylist(), filename); 
			} else if ("com.mivorio.dev508729.app464580.Radio135735.PlaylistManager.action.CANCEL".equals(action)) {
        		// do nothing
			}
		}
	}
	/**
	 * Returns the cached playlist only when the file loads, is not cancelled and is fresh. In
	 * every other case it returns null and leaves the reason in the status. For example, with the
	 * default one-day limit, a file saved two days ago gives a difference of 172800000 ms, which
	 * is over 86400000, so the status becomes STALE.
	 */
	private Playlist loadPlaylistFile(String filename, long secsMaxAge) {
		Playlist pl = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The current time is read before loading, so the time the load takes does not
				// count toward the file's age.
				final long now = System.currentTimeMillis();
				// Check timestamp
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()				// not cancelled 
					&& !playlistFile.hasFailed()) {
					final long msecsCutoff = now - playlistFile.savedTimeMillis;
					// A max age of zero or less turns off the freshness check. A negative
					// difference means the saved time is later than now, and that is also treated
					// as stale.
					if (secsMaxAge > 0 && (msecsCutoff < 0 || msecsCutoff > secsMaxAge)) {
						// file older than (secsMaxAge)
						setStatus(PlaylistStatus.STALE);
					} else {
						// Read from cache
						pl = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}			
				} else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
    /**
     * Reads the status that the service last saved, so any component with a context can poll the
     * progress without binding to the service. If no status has been saved yet, it returns
     * UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev508729.app464580.Radio135735.PlaylistManager", 0);
        if (sp != null && sp.contains("STATUS")) {        
        	status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * The field is updated first because broadcastError and the NOT_LOADED broadcast read it.
     * commit writes synchronously, so the stored status is current before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	final SharedPreferences sp = getSharedPreferences("com.mivorio.dev508729.app464580.Radio135735.PlaylistManager", 0);
        if (sp != null) {        
        	final SharedPreferences.Editor editor = sp.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
    }
    /**
     * Extras are added only when they are non-null, so receivers must check for FILENAME and
     * PLAYLIST_ID before using them.
     */
    private void broadcastError(String filename, String id) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev508729.app464580.Radio135735.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {	    
	    	broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (id != null) {	    
	    	broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.PLAYLIST_ID", id);
	    }
	    sendBroadcast(broadcastIntent);
    }
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    @Override
    public void onDestroy() {
    	// A pending or running file operation is cancelled only when the service is not saving, so
    	// a save in progress is not cut off when the service stops. The expander is cancelled in
    	// either case.
    	if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
    	}
    	if (playlistExpander != null
    		&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
		super.onDestroy();
    }
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued. That is why a CANCEL can reach
    	// work that onHandleIntent is still running.
    	final String action = intent == null ? "null" : intent.getAction();
    	if (intent != null) {
    		if ("com.mivorio.dev508729.app464580.Radio135735.PlaylistManager.action.CANCEL".equals(action)) {
    			// The flag is checked after the work in LOAD returns and before the work in EXPAND
    			// starts.
    			cancelled = true;
        		if (playlistFile != null) {
        			playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        		}
        		if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        		stopSelf();
    		}
    	}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}
	public Radio135735_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio135735_PlaylistManager");
	}
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null
    		|| filename == null
    		|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		// The new file object replaces the field, so a later CANCEL acts on this save and not
    		// on an earlier load.
    		playlistFile = new Playlist.PlaylistFile(playlist);    		
    		if (playlistFile != null) {
    			try {
					playlistFile.save(this, filename);
					// SAVED is written before the PLAYLIST_SAVED broadcast, so a receiver that
					// calls getStatus sees the finished state.
					setStatus(PlaylistStatus.SAVED);
    				// send broadcast
    				final Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction("com.mivorio.dev508729.app464580.Radio135735.PlaylistManager.broadcast.PLAYLIST_SAVED");
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			    broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", filename);
    			    sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
    		}
    	}
    }
}
