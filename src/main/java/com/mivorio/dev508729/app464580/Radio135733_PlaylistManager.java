/*
 * Loads, expands and saves a Playlist one queued intent at a time on the IntentService worker
 * thread, and reports each result as a broadcast. Status lives in a volatile field and is also
 * copied into private SharedPreferences under "STATUS", so the static helpers can read it from any
 * ContextWrapper without the service instance. The playlist that is loaded or expanded goes into a
 * static field, and EXPAND and SAVE read that field, so they need an earlier successful LOAD or a
 * call to setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, where it
 * flags the loader and expander that the worker thread is using.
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

public class Radio135733_PlaylistManager extends IntentService {
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent;
	 * volatile makes the write visible across the two threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Used by both load and save, and replaced on each call, so onStartCommand and onDestroy
	 * always reach the most recent loader.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Starts as UNKNOWN; broadcastError and the not-loaded broadcast send its name, so it must be
	 * set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance and stays shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio135733_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet; only setStatus writes the key, using name(),
	 * so valueOf reads back a real constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager", 
				Context.MODE_PRIVATE);
		if(preferences != null &&
			preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", 
										PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public Radio135733_PlaylistManager() {
		super("Radio135733_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(fileLoader != null)
					fileLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			} // if CANCEL
		} // if intent != null
		return super.onStartCommand(intent, flags, startId);	
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; a load or expansion that is pending or running is
		// cancelled.
		if(status != PlaylistStatus.SAVING && (fileLoader != null)) {
			if(fileLoader.isPending() || fileLoader.isRunning())
				fileLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED; // Just loading, better cancel
		}
		if(expander != null)
			if(expander.isPending() || expander.isRunning())
				expander.cancel(); 
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(
						"com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME");
				// Maximum age of the stored playlist in milliseconds, one day by default
				long maxAge = intent.getLongExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L); 
				// A null or empty file name skips loading and reports ERROR_LOADING.
				if(fileName != null && !"".equals(fileName)) {
					Playlist p = loadPlaylist(fileName, maxAge);
					// A cancel seen by any of the three checks wins even if p was loaded: the
					// status becomes CANCELLED_LOADING and currentPlaylist is left unchanged.
					if(!cancelled && 
							(fileLoader == null || !fileLoader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if(p != null) { // Was playlist successfully loaded?
							if(p != null) {
								Intent loaded = new Intent();
								loaded.setAction("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sendBroadcast so that receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = p;
								loaded.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(loaded);
							}
						} else { // Playlist not loaded
							Intent notLoaded = new Intent();
							notLoaded.setAction("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
							// or still LOADING when the loader reported a failure without
							// throwing.
							notLoaded.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS", status.name());
							notLoaded.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(notLoaded);
						}
					} else { // Cancelled loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else { // No filename specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio135733_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				if(playlist != null) {
					String playlistId = playlist.playlistId;
					// Each id defaults to 0, and getStringArray throws Resources.NotFoundException
					// for an id that does not exist, so all four extras must name real string
					// arrays.
					int fileNamesId = intent.getIntExtra(
							"com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra(
							"com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra(
							"com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra(
							"com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAfterExpanding = intent.getStringExtra(
							"com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set and a non-empty name; a null name passes this
					// check, but savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !"".equals(saveAfterExpanding) &&
							intent.getBooleanExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if(cancelled) {
						// Reported as CANCELLED_EXPANDING below
					} else if(playlist != null) {
						Resources rsrc = getResources();
						if(rsrc != null) {
							// The expander copies the id and title, and the next lines copy the
							// shuffle, repeat and expansion modes and the activity class, so the
							// expanded playlist keeps the settings of the current one.
							expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
							if(expander != null) {
								String[] fileNames = rsrc.getStringArray(fileNamesId);
								String[] titles = rsrc.getStringArray(titlesId);
								String[] descriptions = rsrc.getStringArray(descriptionsId);
								String[] trackTypes = rsrc.getStringArray(trackTypesId);
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.expansionMode = playlist.expansionMode;
								expander.activityClassName = playlist.activityClassName;
								expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expansion, so a cancel that arrives during addTracks throws
					// away the built playlist and reports CANCELLED_EXPANDING.
					if(cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) { // Was playlist expanded?
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null) {
							Intent expanded = new Intent();
							expanded.setAction("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expanded.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.playlistId);
							sendBroadcast(expanded);
						}
						// Runs after the EXPANDED broadcast, so a failed save sends a separate
						// ERROR broadcast and the status ends as ERROR_SAVING.
						if(save) {
							savePlaylist(expandedPlaylist, saveAfterExpanding);
						}
					} else { // Playlist not expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // No current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
					// Always use the current playlist for saving
				String fileName = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME");
				savePlaylist(Radio135733_PlaylistManager.currentPlaylist, fileName);
			} // if SAVE
			else if("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			} // if CANCEL
		} // if intent != null
	} // onHandleIntent
	
	/**
	 * Stores the new loader in the field so it can be cancelled from other threads; now is taken
	 * before load, so the age is measured from when loading started.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist p = null;
		fileLoader = new Playlist.PlaylistFile();
		try {
			if(fileLoader != null) {
				long now = System.currentTimeMillis();
				fileLoader.load(this, fileName);
				if(fileLoader.isCancelled() || fileLoader.hasFailed()) {
					// Cancelled or failed, nothing to read
				} else {
					long fileTime = fileLoader.savedTimeMillis;
					long fileAge = now - fileTime;
					// A maxAge of 0 or less turns the age check off. For example, with maxAge
					// 86400000 and a file saved 90000000 ms ago, fileAge is over the limit, so the
					// result is STALE and null. A negative fileAge means the saved time lies in
					// the future.
					if(maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						// stored playlist is stale or its timestamp is invalid
						setStatus(PlaylistStatus.STALE);
					} else {
						p = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
		} catch(FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}
	
	/**
	 * A null playlist, a null or empty name, and an IOException all fall through to ERROR_SAVING
	 * and an ERROR broadcast that carries the file name.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		try {
			if(p != null && fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				fileLoader = new Playlist.PlaylistFile(p);
				if(fileLoader == null) return;
				fileLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(saved);
				return;
			}
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Reads the status field, so callers call setStatus first; the file name and playlist id
	 * extras are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null)
			error.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", fileName);
		if(playlistId != null)
			error.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(error);
	}
	
	/**
	 * Sets the field first, then uses commit rather than apply so the write finishes before this
	 * returns, and a later getStatus from another component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager", 
				Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS",
						newStatus.name());
				editor.commit();
			}
		}
	}

}
