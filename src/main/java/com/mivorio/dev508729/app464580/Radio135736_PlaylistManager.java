/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with the DEFAULT category. The playlist in use lives in
 * the static currentPlaylist: a successful load or expand replaces it, and a save writes it out,
 * so callers read it through getCurrentPlaylist after the matching broadcast. Each step also
 * commits a PlaylistStatus to private preferences, which other components poll with readStatus and
 * the is* helpers. A CANCEL intent is acted on in onStartCommand on the main thread, where it sets
 * volatile flags that the worker checks.
 */
package com.mivorio.dev508729.app464580;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio135736_PlaylistManager extends IntentService {
	/**
	 * Action strings matched in onHandleIntent. CANCEL is handled instead as the intent arrives,
	 * in onStartCommand.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.action.SAVE";

	/**
	 * Extra keys use a different prefix from the actions and broadcasts, so senders and receivers
	 * must use these constants rather than rebuilding the strings.
	 */
	private static final String EXTRA_BASE = "com.mivorio.dev508729.app464580.PlaylistManager.extra.";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

	private static final String BROADCAST_BASE = "com.mivorio.dev508729.app464580.Radio135736.PlaylistManager.broadcast.";
	/**
	 * The ERROR broadcast carries EXTRA_STATUS naming the step that failed or was cancelled, plus
	 * a filename or playlist id when one is known.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

	private static final String PREFS_NAME = "com.mivorio.dev508729.app464580.Radio135736.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Shared by the service and the rest of the process. Load and expand write it on the worker
	 * thread, and setCurrentPlaylist writes it from callers, with no locking here.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the last status committed by setStatus, or UNKNOWN when none is stored. The stored
	 * string goes through PlaylistStatus.valueOf, so it must be a constant name, as setStatus
	 * writes it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
		MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Set on the main thread by CANCEL and read on the worker thread, hence volatile. It is never
	 * reset, so later LOAD and EXPAND requests handled by this instance also report cancellation.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The file object of the load or save in progress, kept so onStartCommand and onDestroy can
	 * flag it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;

	/**
	 * Expander of the current EXPAND request, kept so it can be cancelled the same way.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander = null;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio135736_PlaylistManager() {
		super("Radio135736_PlaylistManager");
	}
	/**
	 * Sends the current status name, so setStatus must be called first. A null filename or
	 * playlist id is left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio135736_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio135736_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(Radio135736_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(Radio135736_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns null unless the file loaded and is fresh. The status records the reason: STALE,
	 * NOT_FOUND or ERROR_LOADING. If the file was cancelled, no status is set here.
	 */
	private Playlist loadPlaylist(final String filename,
			final long thresholdMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before the load, so age is measured from the start of this
				// request.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.savedTimeMillis;
					// A threshold of zero or less disables the age check. With the 86,400,000 ms
					// default, a file saved 25 hours earlier has age 90,000,000 and is STALE. A
					// save time later than now gives a negative age and is also STALE.
					if (thresholdMillis <= 0 || (age >= 0 && age <= thresholdMillis)) {
						playlist = playlistFile.getPlaylist(this); //from file
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the file is not flagged cancelled, so the write can finish. A pending or
		// running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day in milliseconds.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename is reported as a load error without calling
				// loadPlaylist.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation from any of the three sources takes precedence over the result and
				// overwrites whatever status loadPlaylist set.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio135736_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast goes out, so receivers
						// can read it through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Radio135736_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// The NOT_LOADED broadcast carries the reason left by loadPlaylist: STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio135736_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Radio135736_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Radio135736_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist currently held, so a LOAD or setCurrentPlaylist
				// must come first.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured up front so that error broadcasts can name the playlist even when no
				// new one is built.
				String playlistId = oldPlaylist.playlistId;
				// Each extra is an array resource id; a missing extra defaults to 0.
				final int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saving needs the boolean extra and a filename that is not empty. A null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.playlistId);
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the old id, title, activity class name and
						// expansion, repeat and shuffle modes, and takes its tracks from the four
						// resource arrays.
						playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.playlistId, oldPlaylist.title);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.activityClassName = oldPlaylist.activityClassName;
							playlistExpander.expansionMode = oldPlaylist.expansionMode;
							playlistExpander.repeatMode = oldPlaylist.repeatMode;
							playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
							newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (cancelled) {
					// Already reported as CANCELLED_EXPANDING above.
				} else if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					// EXPANDED is set before the optional save, which then moves the status on to
					// SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio135736_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(Radio135736_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
						sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is current when this queued intent is reached, after
				// earlier requests have run.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as the intent arrives, ahead of queued work, so a CANCEL reaches
		// the load or expand in progress instead of waiting behind it. The intent is still passed
		// to super and queued, and onHandleIntent does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(final Playlist playlist,
			final String filename) {
		// Fails at once with ERROR_SAVING when there is no playlist or the filename is null or
		// empty.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save object replaces playlistFile, so a CANCEL during the save can flag it,
			// while onDestroy leaves it alone because the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					// SAVED and its broadcast follow only when save returns without an
					// IOException.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio135736_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Radio135736_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field, then commits synchronously, so a readStatus call from another component
	 * sees the value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(PREF_STATUS, status.name());
			editor.commit();
		}
	}
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Each helper reads the persisted status, so the answer reflects the last committed step
	 * rather than this instance's field.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}
