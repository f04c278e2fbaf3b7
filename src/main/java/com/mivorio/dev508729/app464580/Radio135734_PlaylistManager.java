/*
 * Background service that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it. Intents are handled one at a time on the IntentService
 * worker thread. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static readStatus helpers can check progress from any context. Results go
 * out as broadcasts: loaded, not loaded, expanded, saved, or an error carrying the status name.
 * The loaded or expanded playlist is kept in a static field, and a CANCEL intent is acted on in
 * onStartCommand on the main thread.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Radio135734_PlaylistManager extends IntentService {
	/**
	 * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND on this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Both helpers are volatile because onHandleIntent replaces them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;	
	private volatile Playlist.PlaylistFile playlistLoader;

	/**
	 * Static, so it outlives the service instance; LOAD and EXPAND replace it only on success, and
	 * SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts report this value, while
	 * other components read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;		

	public Radio135734_PlaylistManager() {
		super("Radio135734_PlaylistManager");
	}

	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loaded without failure or cancellation and is fresh. A
	 * maxAgeInMillis of zero or less disables the age check; otherwise age must be in 0..maxAge.
	 * For example, with a one-day limit, a file saved 25 hours ago gives STALE and null, and a
	 * future saved time also counts as stale. A missing file sets NOT_FOUND and other IO errors
	 * set ERROR_LOADING. A failed or cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeInMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		try {
			if (playlistLoader != null) {
				// Taken before load, so time spent reading the file is not counted in the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFile);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.savedTimeMillis;
					if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} 
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it sees the last value written by any instance; it returns
	 * UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a fresh PlaylistFile helper and broadcasts PLAYLIST_SAVED with the filename. A
	 * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);			

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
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
	 * Uses commit rather than apply, so the status is written synchronously before the next step
	 * or broadcast runs on this worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Sends ERROR with the current status name. Filename and playlist id are added only when
	 * non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcastIntent);			
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, playlistLoader holds the save helper, which is left to finish
		// rather than cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();

			// When the max-age extra is absent, it defaults to one day (24*60*60*1000 = 86,400,000
			// ms).
			if ("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = workIntent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME"); 
				final long maxAgeInMillis = workIntent.getLongExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) { 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

					// Cancellation is checked before the result, so even a successfully loaded
					// playlist is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast notification
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);			
						}
					} else {
						// A null result without cancellation carries STALE, NOT_FOUND or
						// ERROR_LOADING in the status extra, or LOADING when the load failed
						// silently.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);			
					}
				}
			} else if ("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.action.EXPAND".equals(action)) {
				// Without a current playlist, it reports ERROR_EXPANDING with neither filename nor
				// id.
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist in memory from the resource arrays
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistID = playlist.playlistId;
					// All four resource-id extras are required: the default 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					int filesID = workIntent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID",0);
					int titlesID= workIntent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID",0);
					int descID= workIntent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int iconsID= workIntent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					String saveAfterExpandingAs = workIntent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than the empty string. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveAfterExpandingAs) && workIntent.getBooleanExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist fullPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
					} else if (playlist != null) {
						Resources appRes = getResources();
						if (appRes != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
							if (playlistExpander != null) {
								String[] files = appRes.getStringArray(filesID);
								String[] titles = appRes.getStringArray(titlesID);
								String[] descriptions = appRes.getStringArray(descID);
								String[] trackTypes = appRes.getStringArray(iconsID);
								// Expansion, shuffle and repeat modes and the activity class are
								// copied, so the built playlist keeps the source playlist's
								// settings.
								playlistExpander.expansionMode = playlist.expansionMode;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.activityClassName = playlist.activityClassName;
								playlistExpander.repeatMode = playlist.repeatMode;
								fullPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} 
						}
					}
					// Cancellation is checked again after building, since CANCEL can arrive from
					// the main thread while the arrays are being expanded.
					if (cancelled) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);

					} else if (fullPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (fullPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = fullPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.PLAYLIST_ID", fullPlaylist.playlistId);
							sendBroadcast(broadcastIntent);			
						}
						// The save runs after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(fullPlaylist, saveAfterExpandingAs);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.action.SAVE".equals(action)) { 
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = workIntent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);

			} else if ("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.action.CANCEL".equals(action)) { 
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev508729.app464580.Radio135734.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if (playlistExpander != null)  {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
}
