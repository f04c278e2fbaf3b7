/*
 * Drives one radio playlist screen: a RecyclerView of tracks defined by resource arrays, a
 * play/pause/stop bar, an options menu and a per-row context menu. The playlist field is built
 * directly in onCreate when the list is not expandable, replaced when Radio135733_PlaylistManager
 * broadcasts a loaded or expanded list, and swapped for the service's own object when that is the
 * same list. User actions reach AudioService and AudioCacheService as intents or direct calls, and
 * playback broadcasts come back to drive the controls, seek bar and title. A track info request
 * passes through two dialogs: the progress dialog starts a background task in onPrepareDialog, and
 * showTrackInfo replaces it with the info dialog. Ringtone requests carry pendingRingtoneType and
 * pendingTrackIndex across the write-settings screen and the storage permission prompt.
 */
package com.mivorio.dev508729.app464580;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen for one radio playlist. While started it binds to AudioService and listens to three
 * broadcast sources, and it unbinds and unregisters in onStop. It keeps its own Playlist object
 * and treats the player as its own only while isPlayingThisPlaylist() holds, that is, while the
 * service's playlist is this one by isSamePlaylist.
 */
public class Radio135733 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean ready = true;
	/**
	 * Static, so every instance of this screen shares one checker; isAccessAllowed passes it this
	 * activity and the literal "none".
	 */
	private static AccessChecker accessChecker = new AccessChecker();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Track whose info the progress dialog is fetching. Context menu group 6 sets it,
	 * onSaveInstanceState stores it as "GettingTrackInfo", and it is cleared once showTrackInfo
	 * runs or the fetch is cancelled or fails to open.
	 */
	AudioItem pendingTrack;
	private AudioCacheSession cacheSession;
	private AudioCacheService cacheService;
	/**
	 * Holds bindService's return value, and is set again in onServiceConnected; onStop unbinds the
	 * cache connection only while it is true.
	 */
	private boolean cacheBound;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeText;
	private TextView titleText;
	private int controlsColor;
	/**
	 * True while the track info dialog is up. The dialog's button and cancel handlers clear it.
	 * After recreation, a true value makes onCreate reload the playlist with a zero age limit.
	 */
	boolean showingTrackInfo;
	private String statusText;
	/**
	 * -1 until onCreate reads AppSettings.getActivityIndex; only used to put the station name into
	 * share text when no track text is available.
	 */
	int stationId = -1;

	/**
	 * The running track info fetch. It is cancelled by prepareTrackInfoDialog, by cancelling the
	 * progress dialog, and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * -1 means no request is pending. Otherwise it holds 1, 2 or 3, the same numbers used as
	 * context menu groups and as permission request codes, so the ringtone kind survives the trip
	 * through system screens.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The CacheSyncTask started most recently. Each start replaces this reference, and onStop
	 * cancels the task it holds.
	 */
	private CacheSyncTask syncTask;
	private Playlist playlist;
	private SeekBar seekBar;
	/**
	 * Reread in onStart from PodcastPreferences. DOWNLOAD makes a row tap cache and play instead
	 * of streaming.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	private View trackInfoView;

	/**
	 * ARGB tint for the player icons and texts; applyThemeColors recomputes it from the theme or
	 * from the colour passed in.
	 */
	private int playerColor = 0xdfffffff;
	private int toolbarTint = 0xdfffffff;

	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected. onStart binds only
	 * when both flags are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * No code in this class assigns these five flags after initialization, so with these values
	 * the row menu offers only share and track info, and the share action is pinned to the
	 * toolbar.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonVisible = true;


	/**
	 * Ids for the deprecated showDialog/onCreateDialog/onPrepareDialog mechanism; onPrepareDialog
	 * runs on every show, which is where the fetch starts.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen, matched again in onActivityResult.
	 */
	private final static int REQUEST_CHECK_SETTINGS = 50;

	/**
	 * Flipped by each run of blinkController's runnable so that the time text alternates between
	 * visible and invisible.
	 */
	private boolean blinkOn = false;
	private final Handler mainHandler = new Handler();

	/**
	 * Text for the info dialog's sections. It is saved and restored with the instance state so the
	 * dialog can be refilled after recreation without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it and
	 * addTrackInfoToView restores it.
	 */
	int trackInfoScrollY;
	/**
	 * A track whose uri equals this value gets its info dialog without a stream status fetch. The
	 * value round-trips through the saved state under "LastBad7Html".
	 */
	volatile String lastBadHtml;


	/**
	 * Set when the refresh spinner is asked to start before the refresh menu item exists;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean progressOnReady;
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists and persisted
	 * with the instance state.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	/**
	 * True only on a fresh creation, not on recreation. Whichever of refreshPlaylistView and
	 * onServiceConnected first sees both a playlist and a service may start track 0, and then
	 * clears it.
	 */
	private boolean refreshOnResume;
	/**
	 * Whether the list comes from Playlist.isExpandable over the type and file arrays. Expandable
	 * lists go through the playlist manager for load, save and expand.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation = -1;


	/**
	 * Builds the sharing text. Example: title "Song", artist "A", no album, year "1999" gives
	 * "Song (A, 1999)". A shown path is appended after a space. With no title the path alone is
	 * used. With neither, the result is empty.
	 */
	private String buildNowPlayingText(AudioItem track) {
		
		String result = "";
		String message;
		String title;
		String artist;
		String album;
		String year;
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;

		// The title is assigned inside the condition. Only a non-empty title gets the title-based
		// text; otherwise the uri alone is used.
		if(track != null && (title = track.title) != null && title.length() > 0) {
			
			artist = track.artist;
			album = track.album;
			year = track.year;
			hasArtist = artist != null && artist.length() > 0;
			hasAlbum = album != null && album.length() > 0;
			hasYear = year != null && year.length() > 0;
			// Parentheses appear only when at least one of artist, album or year is non-empty.
			// Example: title "Song", no artist, album "B", year "1999" takes the album branch and
			// gives "Song (B, 1999)". With artist, album and year all empty the text is just
			// "Song".
			if(hasArtist || hasAlbum || hasYear) {
				message = title +" (";
				if(hasArtist) { // has artist so show artist, album, year
					message += artist;
					if(hasAlbum) {
						message += (", " +album);
					}
					if(hasYear) {
						message += (", " +year);
					}
				}
				else if(hasAlbum) { // no artist so show album, year
					message += album;
					if(hasYear) {
						message += (", " +year);
					}
				}
				else if(hasYear) { // only year
					message += year;
				}
				message += ")";
			}
			else { // no artist, album, or year. Show title only.
				message = title;
			}
			
			// The uri is added only when the item reports hasShareableUri. Example: "Song (A)"
			// with uri "u" becomes "Song (A) u".
			if(track.hasShareableUri()) {
				if(message.length() > 0) {
					message += " ";
				}
				message += track.uri;
			}
		}
		else if(track != null && track.uri != null && track.uri.length() > 0) {
			message = track.uri;
		}
		else {
			message = "";
		}
		
		// A non-empty message is wrapped in the listening_to string. An empty result lets the
		// share paths fall back to the station name.
		result = message.length() > 0 ? getString(R.string.listening_to, message) : "";
		
		return result;
	}
	
	
	/**
	 * Asks the playlist manager service to load the saved playlist file.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Sends a LOAD request to the playlist manager service for the saved JSON file. The
		// outcome is handled by PlaylistManagerReceiver's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
		// branches.
		Intent intent;
		
		intent = new Intent("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.action.LOAD", null, this, Radio135733_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio135733_playlist.json");
		// Callers in this file pass 86400000 ms (24 hours) or 0. onCreate passes 0 when a track
		// info dialog or fetch was restored.
		intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
		
	}
	
	/**
	 * Shows the track info dialog for the given track and stream info.
	*/
	void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
		
		// Both are cleared before posting, so a save that happens before the post runs no longer
		// records a fetch in progress.
		pendingTrack = null;
		trackInfoTask = null;

		if(mainHandler != null) {
			 // The work is posted to the handler created on the activity's thread, so the dialog
			 // calls run there whichever thread calls this method.
			 mainHandler.post(new Runnable() {
				 public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
						// empty() is compared by identity as a sentinel. Both it and null show
						// the title with an empty stream section.
						if(info == null || info == ShoutcastInfo.empty()) {
							trackInfoTitle = track.title;
							trackInfoShoutcast = "";
						}
						else {
							String eol = System.getProperty("line.separator");
							
							if(info.getSongTitle().length() > 0) {
								trackInfoTitle = track.title +eol +eol +info.getSongTitle();
							}
							else {
								trackInfoTitle = track.title;
							}
							// The stream section has five lines: online or offline depending on
							// whether streamStatus is non-zero, then current and unique listeners,
							// peak, maximum and bitrate, each separated by the platform line
							// separator.
							trackInfoShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
									+eol +getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
									+eol +getString(R.string.metadata_peak_listeners, info.peakListeners)
									+eol +getString(R.string.metadata_max_listeners, info.maxListeners)
									+eol +getString(R.string.metadata_bitrate, info.bitrate);
						}
						// Artist, album and year are blanked so that addTrackInfoToView hides
						// those three sections; only title, stream and description can show.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = track.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
						
						// The analytics label only records whether the uri differed from
						// lastBadHtml; the dialog itself is already on its way.
						if(isNewBadHtml(track.uri)) {
							Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
						}
						else {
							Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
						}
					}
			 	});
			}
		
	}
	
	
	/**
	 * Ends the pending fetch, once its result has come: nothing is left to save or to fetch again.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrack = null;
	}


	/**
	 * A new track info dialog starts at the top.
	 */
	void updateTrackInfoView() {
		trackInfoScrollY = 0;
	}


	/**
	 * Stops a track info request still running before the dialog is shown.
	 */
	void prepareTrackInfoDialog() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
	}


	/**
	 * True for a non-null path that differs from lastBadHtml. A null path gives false, so
	 * onPrepareDialog shows such a track without a stream fetch.
	 */
	private boolean isNewBadHtml(String path) {
		return path != null && !path.equals(lastBadHtml);
	}


	/**
	 * Sets the mode on this playlist and on the service's playlist, which may be the same object,
	 * and stores the enum name under PLAYLIST_MODE. getPlaylistMode reads that stored value only
	 * when neither playlist exists.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		
		if(this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}
		
		// save to settings
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the value is on disk before the toast shows.
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0) {
			showToast(message);
		}
		
	}


	/**
	 * The service gets the new mode through its setRepeatMode method rather than by setting a
	 * field. The name is then stored under REPEAT_MODE for getRepeatMode's last fallback.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		
		if(audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if(this.playlist != null) {
			this.playlist.repeatMode = newMode;
		}
		
		// save to settings
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
		
	}


	/**
	 * Shows a message in a reused toast.
	 */
	private void showToast(String message) {
		// Empty and null messages show nothing. One Toast is created lazily with empty text and
		// reused, so each call puts new text on the same toast.
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * Shows a confirmation dialog box.
	 * @param message Text to display
	 * @param clickListener Button click handler
	 * @param cancelListener Cancel handler
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		
		new android.support.v7.app.AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
		
	}


	/**
	 * Changes the state of the play and pause buttons so that only the appropriate
	 * button visible based on playing state.
	 */
	private void updateControls(boolean playing) {
		
		// The requested state counts only while the service plays this list, so when another
		// playlist is playing this screen shows the play button.
		boolean isPlaying = playing && isPlayingThisPlaylist();
		
		// The buttons are looked up lazily because onCreate may have run before the control row
		// was inflated or found.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
		
	}


	@Override
	public final String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected final boolean isAccessAllowed() {
	
		return accessChecker.checkAccess(this, "none");
	}


	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}


	@Override
	protected final void applyThemeColors(int controlsBackColor, int iconsFilterColor) {
	
		// 0xFFFFFFFF acts as "no colour given" and leaves the bar's layout background in place.
		// The icon colour goes through the one-argument overload, which treats the same value as
		// "use the theme".
		if(controlsBackColor != 0xFFFFFFFF) {
			controlsColor = controlsBackColor;
			LinearLayout tabBar = (LinearLayout)findViewById(R.id.music_controls);
			if(tabBar != null) {
				tabBar.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(iconsFilterColor);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
		// Return from the write-settings screen. The result code is not used; the permission is
		// checked again directly. If it was granted and a request is pending, the flow continues
		// to the storage permission; if it was refused, the pending request is dropped.
		if (requestCode == REQUEST_CHECK_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	

	@Override
	public void onClick(View v) {

		if(v == null) return;
		int id = v.getId();
		if(id == R.id.play) {
			if(audioService != null) {
				
				// The service receives this list before the play intent so that TRACK_INDEX refers
				// to this list; with no playlist the index is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				// tell player to start playing track at current index
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
				startService(intent);
				String act = getEventName();
				String column = getString(R.string.Radio135733_activity_title);
				Analytics.logEvent("Radio", "Play", "Radio135733");
			}
		}
		else if(id == R.id.pause) {
			if(audioService != null) {
				
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop) {
			if(audioService != null) {
				
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev) {
			// When the service plays this list it rewinds or skips itself. Otherwise only the
			// local cursor moves and the rows are redrawn so the highlight follows.
			if(isPlayingThisPlaylist()) {

				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (this.playlist != null) {
					this.playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.next) {
			if(isPlayingThisPlaylist()) {

				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (this.playlist != null) {
					this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a toggle from it always goes to
			// SEQUENTIAL.
			if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode) {
				case OFF: 
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK: 
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS: 
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
		
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean handled = false;
		Playlist currentPlaylist;
		
		// The item id carries the playlist position and the group id picks the action, matching
		// menu.add(group, position, ...) in onCreateItemContextMenu. Every known group reports handled
		// even when its guard fails, so super only receives unknown groups.
		int index = item.getItemId();
		if(index != -1) {
			switch(item.getGroupId()) {
			
				// Groups 1 to 3 ask for the write-settings permission first, if it is missing, and
				// then for the storage permission. The group number is passed along as the
				// ringtone kind and later serves as the permission request code.
				case 1: // make into ringtone
					if(ringtoneMenuEnabled) {
						if(canWriteSettings()) {
							requestStoragePermission(1, index);
						}
						else {
							requestWriteSettings(1, index);
						}
					}
					handled = true;
					break;
					
				case 2: // make into notification sound
					if(notificationMenuEnabled) {
						if(canWriteSettings()) {
							requestStoragePermission(2, index);
						}
						else {
							requestWriteSettings(2, index);
						}
					}
					handled = true;
					break;
					
				case 3: // make into alarm sound
					if(alarmMenuEnabled) {
						if(canWriteSettings()) {
							requestStoragePermission(3, index);
						}
						else {
							requestWriteSettings(3, index);
						}
					}
					handled = true;
					break;
					
				case 4: // share
					if(shareMenuEnabled) {
						Intent intent = null;
						AudioItem audioItem;
						
						currentPlaylist = playlist;
						if(currentPlaylist != null) {
							audioItem = currentPlaylist.getItem(index);
							if(audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);
								// buildNowPlayingText returns "" for an item with neither title
								// nor uri, so the station name is shared instead.
								if(nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppSettings.getStationName(this, stationId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
				
						if(intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
					
				case 6: // get track info
					currentPlaylist = playlist;
					if(currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(index);
						if(audioItem != null) {
							audioItem.trackType.isLiveStream();
							// The track is stored before the progress dialog is shown because
							// onPrepareDialog reads pendingTrack to start the fetch.
							pendingTrack = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					handled = true;
					break;
					
				case 11: // cache and play (track)
					currentPlaylist = playlist;
					if(currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(index);
						// Only downloadable tracks that are not live streams are cached. A bound
						// service is called directly; otherwise a DOWNLOAD intent with the uri and
						// an AUTOPLAY extra starts the service.
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							
							if(cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", true);
								startService(intent);
							}
							String act = getEventName();
							String column = getString(R.string.Radio135733_activity_title);
							Analytics.logEvent("Radio", "Play", "Radio135733");
						}
					}
					handled = true;
					break;
					
				case 12: // cache (track)
					currentPlaylist = playlist;
					if(currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(index);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							
							if(cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
					
				case 13: // stop caching (track)
					if(playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
					
				case 14: // play stream
					// Groups 14 and 15 both go through playTrack, which decides nothing about the
					// cache itself.
					playTrack(index);
					String act = getEventName();
					String column = getString(R.string.Radio135733_activity_title);
					Analytics.logEvent("Radio", "Play", "Radio135733");
					handled = true;
					break;
					
				case 15: // play cached file (track)
					playTrack(index);
					act = getEventName();
					column = getString(R.string.Radio135733_activity_title);
					Analytics.logEvent("Radio", "Play", "Radio135733");
					handled = true;
					break;
					
				case 16: // pause
					// Pause and stop act only when the service plays this list and the row is its
					// current index; otherwise the item still counts as handled and nothing
					// happens.
					if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
					
				case 17: // stop
					if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
					
				case 18: // Reset cache and position
					// The cached progress for the row is set to 0 whenever the cache service is
					// bound. If the row is the playing track, the player is also reset first. Rows
					// are redrawn only when something changed.
					if(audioService != null && playlist != null) {
						boolean updateView = false;
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if(cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(index), 0);
							}
							updateView = true;
						}
						else if(cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
							updateView = true;
						}
						
						if(updateView) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
					
				case 19: // delete cache file
					currentPlaylist = playlist;
					if(currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(index);
						if(audioItem != null) {
							if(cacheService != null) {
								// A bound cache service deletes the entry directly; without it, a
								// DELETE intent carries the uri to the service.
								cacheService.deleteItem(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev508729.app464580.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
			}
			
		}
		
		if(!handled) {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Radio135733_activity_title);
		
		// The control row is inflated from radio_controls into the stub. Because the inflated id
		// is NO_ID, the inflated view keeps the id its own layout gives it.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View buttonBar = viewStub.inflate();
			if(buttonBar == null) {
				// inflate() was unable to load the view, so just give up
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// These lookups come after the inflation, so buttons inside the inflated control row can
		// be found.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize lets the RecyclerView skip a full relayout when the adapter content
		// changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if(stationId == -1) {
			stationId = AppSettings.getActivityIndex(this);
		}
		
		boolean getTrackInfoOnEmpty = false;
		if(savedInstanceState != null) {
			// load Activity state

			// Track info data
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored fetch or open info dialog sets getTrackInfoOnEmpty, which later makes the
			// playlist load ignore any cached copy (age limit 0).
			if(pendingTrack != null || showingTrackInfo) {
				getTrackInfoOnEmpty = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Menu
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown immediately instead of waiting for the service.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			this.progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a fresh start asks for autoplay; a recreated activity keeps whatever the service is
		// doing.
		if(savedInstanceState == null) {
			refreshOnResume = true;
		}
		
		// load Playlist Manager data
		if(Radio135733_PlaylistManager.isLoadingOrExpanding(this)) {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio135733_track_types, R.array.Radio135733_track_files);
				refreshNeeded = playlistExpandable;
			}
			if(Radio135733_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		else {

			boolean refreshPlaylist = false;
			
			// Expandable lists are loaded through the manager. Other lists are built right here
			// from the file, title, description and type arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio135733_track_types, R.array.Radio135733_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				refreshPlaylist = true;
			}
			
			if(refreshPlaylist) {
				// 86400000 ms is 24 hours; 0 is used when track info state was restored.
				loadPlaylist(!showingTrackInfo && !getTrackInfoOnEmpty ? 86400000L : 0L);
			}
			else {
				// playlist does not get expanded from a remote source of any kind,
				// so don't show refresh button.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Radio135733/radio_playlist_464580_508729_135733";
				expander = expander.addTracks(this, R.array.Radio135733_track_files, R.array.Radio135733_track_titles, R.array.Radio135733_track_descriptions,
						R.array.Radio135733_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				// At this point no service is bound yet (binding starts in onStart) and playlist
				// is still null, so both modes come from the stored settings, with SEQUENTIAL and
				// OFF as defaults.
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		
		// make device change volume for music, instead of ringtone or whatever
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// banner ad
		AdManager.setupContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// remember the display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getRotation returns one of the Surface rotation constants.
		if(display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 is the same int as 0xFFFFFFFF, so the icons take the toolbar theme's foreground
		// colour.
		applyThemeColors(-1);
		
	}


	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		
		switch(id) {
		
			case TRACK_INFO_DIALOG: // track info box
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				}).a(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).b();
				break;
			
			case GETTING_TRACK_INFO_DIALOG: // Getting Track Info progress box
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				// Cancelling the progress box stops the fetch and forgets the pending track, so
				// showTrackInfo is never reached for it.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							Radio135733.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
				
			default:
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// Share menu
		if(shareButtonVisible) {
			// Pinning the share item makes it show on the toolbar rather than in the overflow.
			item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Refresh menu
		if(refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if(progressOnReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The remaining items come from the common menu of the base class.
		return super.onCreateCommonOptionsMenu(menuInflater, menu);
	}


	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// keep activity from holding on to old data
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled;

		switch(item.getItemId()) {
			
			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			
			case R.id.share:
				String m = "";
				// The service's now-playing text is preferred whenever it has a current track,
				// even from another list; the no_track placeholder is not shared. Example: text
				// "X" and shareable uri "u" give listening_to("X") followed by " u".
				if(audioService != null && audioService.hasCurrentTrack()) {
					String t = audioService.getNowPlayingText();
					if(t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
						m = getString(R.string.listening_to, t);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.hasShareableUri()) {
						if(m.length() > 0) {
							m += " ";
						}
						m += audioItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					m = buildNowPlayingText(playlist.getCurrentItem());
				}
				if(m.length() == 0) {
					m = getString(R.string.listening_to, AppSettings.getStationName(this, stationId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, m);
				startActivity(intent);
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the manager rebuilds the list.
				// expandPlaylist also starts the spinner.
				savePlaylistState();
				expandPlaylist();
				String act = getEventName();
				String column = getString(R.string.Radio135733_activity_title);
				Analytics.logEvent("Radio", "Refresh", "Radio135733");
				Analytics.logEvent("Radio", "Refresh", null);
				handled = true;
				break;

			// The shuffle items set handled to false, so the superclass also receives them after
			// the mode is changed.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				handled = false;
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				handled = false;
				break;
				
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					handled = true;
				}
				else {
					handled = false;
				}
				break;
				
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					handled = true;
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					handled = true;
				}
				else {
					handled = false;
				}
				break;

			case R.id.goto_current_track:
				// Scrolls to the row of the service's current item, provided the service plays
				// this list; otherwise a toast explains that there is no current track.
				if(audioService != null && audioService.hasCurrentTrack() && isPlayingThisPlaylist() && layoutManager != null) {
					layoutManager.scrollToPosition(playlist.indexOf(audioService.getCurrentItem()));
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			default:
				handled = false;
		}
		
		return handled ? true : super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPause() {
		
		super.onPause();
		
		// The first fully visible row, the playback state and the current index go to the
		// activity's preferences. refreshPlaylistView reads "listIndex" back.
		savePlaylistState();
		
		retainingInstance = false;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);

		if(id == TRACK_INFO_DIALOG) { // track info box
			
			// The fields are written into the view on each showing, so a reused dialog shows the
			// latest track.
			if(showingTrackInfo) {
				addTrackInfoToView();
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG) { // Getting Track Info progress box
			
			// Chooses the fetch route: a live stream with a new url fetches stream status; a
			// known-bad url shows the info at once with the empty sentinel; an asset opens a file
			// descriptor; any other file is fetched remotely. Each route ends in showTrackInfo.
			AudioItem audioItem = this.pendingTrack;
			if (audioItem != null) {
				boolean isLive = audioItem.trackType.isLiveStream();
				if(isLive) {
					if(isNewBadHtml(audioItem.uri)) {
						
						// asynchronously check live stream status then show track info
						this.pendingTrack = audioItem;
						
						// The listener gets both this activity and the track, so the result can be
						// shown for the right track.
						trackInfoTask = new ShoutcastFetchTask(new TrackResolveListener(this, audioItem));
						((ShoutcastFetchTask)trackInfoTask).execute(new String[] {audioItem.uri});
						
					}
					else {
						
						// known bad URL, show the track info without stream status
						showTrackInfo(audioItem, ShoutcastInfo.empty());
						
					}
				}
				else {
					
					// asynchronously load file then show track info
					this.pendingTrack = audioItem;
					MetadataShowTask metadataTask = new MetadataShowTask(this, audioItem);
					if(audioItem.isAsset()) {
						trackInfoTask = new AssetInfoTask(metadataTask);
						try {
							String path = audioItem.uri;
							// Asset paths are relative to the playlist folder when one is set.
							// Example: folder "Radio135733" and path "a.mp3" give
							// "Radio135733/a.mp3". Without a playlist no folder is added.
							String subfolder = this.playlist != null ? this.playlist.assetFolder : null;
							if(subfolder != null && !"".equals(subfolder)) {
								path = subfolder +"/" +path;
							}
							((AssetInfoTask)trackInfoTask).execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						}
						catch(IOException e) {
							// openFd fails for a missing asset, which leaves the progress box
							// open, so the error task is posted to clear it.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							
							// showTrackInfo will never be called, so hide the progress dialog then display error message
							if(mainHandler != null) {
								mainHandler.post(new AssetErrorTask(this, audioItem));
							}
						}
					}
					else { // remote file
						trackInfoTask = new RemoteInfoTask(metadataTask);
						((RemoteInfoTask)trackInfoTask).execute(new String[] {audioItem.uri});
					}
				}
			}
			else {
				// showTrackInfo will never be called, so hide the progress dialog then display an error message
				if(mainHandler != null) {
					mainHandler.post(new TrackInfoErrorTask(this));
				}
				
				// this should never happen, but just in case it does...
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
			
		}
		
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		// Request codes 1 to 3 come from requestStoragePermission and name the ringtone kind; the
		// track index comes from pendingTrackIndex. An empty result array means the request was
		// cancelled.
		switch (requestCode) {
		
			case 1: // ringtone
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case 2: // notification
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case 3: // alarm
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Every result, including one passed to the superclass, clears the pending request.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}


	@Override
	protected void onRestart() {

		super.onRestart();

		// Only expandable lists react to a restart. An EXPANDED status re-expands, SAVED reloads
		// with a 24-hour limit, and any other status leaves the list as it is.
		if(playlistExpandable) {
			
			AdManager.refreshAds();
			
			PlaylistStatus status = Radio135733_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onResume() {
		
		super.onResume();
		
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining the instance; onPause clears the mark
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// These keys must match those read in onCreate; a missing key restores null, false or 0
		// there.
		if(pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view. If the dialog is not shown, no value is
		// written and onCreate restores 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
		
	}


	@Override
	protected void onStart() {

		super.onStart();

		// The play mode is reread at each start so a change made in the settings applies on
		// return.
		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// connects to the audio service
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev508729.app464580.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// connects to the audio cache service, which brings this screen's cache file
		if(!cacheBound) {
			// The cache service brings this screen's cache file; its connection callback starts a
			// cache sync.
			cacheBound = bindService(new Intent("com.mivorio.dev508729.app464580.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers for player events
		if(audioReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev508729.app464580.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Receiver for the loaded cache file
		if(cacheReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev508729.app464580.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Receivers for ringtone status
		if(ringtoneReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev508729.app464580.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		// Receivers for Playlist Manager
		if(playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// update android views based on service state
		updatePlaybackUi();
		
	}


	@Override
	protected void onStop() {
		
		super.onStop();
		
		// save the playlist unless the playlist manager is busy with it
		if(playlistExpandable && !Radio135733_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel background sync operations
		if(syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// disconnect from the audio service
		if(serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		// stop listening to player events
		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		if(timeText != null) {
			// Stops the one-second time refresh posted on the time text.
			timeText.removeCallbacks(timeUpdater);
		}

		// make sure views are recreated on next start
		titleText = null;
		seekBar = null;

		// keep new spinner from showing up when onPrepareOptionsMenu()
		// is called later
		stopRefreshSpinner();

		
	}


	@Override
	protected void onUserLeaveHint() {
		
	}


	/**
	 * Receives status messages from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			// Both ringtone outcomes are received but cause no change on this screen.
			if("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// no action needed
			}
			else if("com.mivorio.dev508729.app464580.SetRingtoneService.ERROR".equals(action)) {
				// no action needed
			}
		}
		
	}


	/**
	 * Receives status change messages from the Playlist Manager service and handles them by
	 * using the current state of Activity controls to maintain playback and refreshing the contents
	 * of the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { // playlist loaded from file
				
				// read and load the playlist
				boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// isServicePlaylist is computed above, before the playlist field is replaced.
				// Computed afterwards it would compare the service against the new list instead of
				// the one it was given. Repeat mode is kept as last chosen.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio135733_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					
					// make new playlist the current one
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The list is synced with the service before the rows are refreshed, so the
					// highlighted row is the service's current track.
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					// The cache sync runs only when the cache service is bound, because the task
					// needs it to read entries.
					if(cacheService != null) {
						syncTask = new CacheSyncTask();
						syncTask.owner = Radio135733.this;
						syncTask.execute();
					}
					savePlaylist();
					
					// only the Playlist object was updated, so give new Playlist to audio service
					if(isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused player restarts the blinking time once the new list is in place.
					if(audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState audioState = audioService.getPlaybackState();
						if(audioState == AudioService.PlaybackState.Paused) {
							if(blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			}
			else if("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { // no saved playlist
				
				// expand list from resources to get file names
				expandPlaylist();
			}
			else if("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { // playlist expanded

				// read and load the playlist
				boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio135733_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					
					// make new playlist the current one
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					// only the Playlist object was updated, so give new Playlist to audio service
					if(isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			}
			else if("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { // saved playlist to file
				
				// no action needed
				
			}
			else if("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.broadcast.ERROR".equals(action)) { // sent on expand, load, or save error
				
				String s = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS");
				if(s != null) {
					// valueOf throws for a name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING changes anything: it stops the spinner.
					PlaylistStatus code = PlaylistStatus.valueOf(s);
					switch(code) {
					
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					
						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * Hands the new playlist to the audio service, keeping the service's current track
	 * selected when the service is playing an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		
		// Both callers assign the playlist field before calling, so playlist and newPlaylist are
		// the same object here. A service holding a different list is left untouched by the early
		// return at 1663.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.ensureInitialized();
				if(!servicePlaylist.isIdentical(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item is still the service's current
					// item. Otherwise the current item is looked up in the new list, first by
					// object, then by uri. Example: if the uri is found at row 5, the new list's
					// index becomes 5. An invalid index leaves it unchanged.
					int i = servicePlaylist.getCurrentIndex();
					if(i == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							i = newPlaylist.indexOf(currentItem);
							if(i == -1) {
								i = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							i = -1;
						}
					}
					if(newPlaylist.isValidIndex(i)) {
						newPlaylist.setCurrentIndex(i);
					}
				}
				// The service's playback state is copied so the rows show playing or paused
				// correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			// A service with no list also receives the new one here.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	/**
	 * Receives messages from the audio cache service: once its file has loaded, the entries are
	 * checked against the playlist.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each cache-loaded broadcast starts a new sync, since the cache entries may only now
			// be available.
			syncTask = new CacheSyncTask();
			syncTask.owner = Radio135733.this;
			syncTask.execute();
		}
	
	}


	/**
	 * Receives playback messages from the AudioService and updates the controls
	 * and track text to match the playback state.
	 **/
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			RecyclerView.Adapter adapter;
			
			String action = intent.getAction();
			// Every broadcast is ignored unless the service plays this list, so events from other
			// screens do not touch these controls.
			if(isPlayingThisPlaylist()) {
				if("com.mivorio.dev508729.app464580.broadcast.STATE_CHANGED".equals(action)) { // player state changed
					String stateName = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.STATE");
					intent.getIntExtra("com.mivorio.dev508729.app464580.extra.PLAYER_TYPE", 0);
					// valueOf throws for a null or unknown state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch(state) {
						case Playing:
							updatePlaybackUi();
							updateControls(true);
							if(blinkController != null && timeText != null) {
								blinkController.stop();
								timeText.setVisibility(View.VISIBLE);
							}
							break;
							
						// While paused, the time text blinks and the play button shows.
						case Paused:
							updateControls(false);
							if(blinkController != null) {
								blinkController.start();
							}
							break;
							
						// A new track is starting, so the title comes from the service and the
						// seek bar and time are reset to zero.
						case Preparing:
							if(audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControls(true);
							if(blinkController != null && timeText != null) {
								blinkController.stop();
								timeText.setVisibility(View.VISIBLE);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						
						// The seek bar is looked up again because onStop may have dropped it. The
						// title is cleared unless it already shows the no_track text.
						case Stopped:
							if(seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updateControls(false);
							if(blinkController != null && timeText != null) {
								blinkController.stop();
								timeText.setVisibility(View.VISIBLE);
							}
							if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						
						default:
							break;
					}
					// Rows are redrawn after any state change, so the row icons follow the player.
					adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.mivorio.dev508729.app464580.broadcast.POSITION_CHANGED".equals(action)) { // player position changed
					if(seekBar != null) {
						// A missing position extra counts as 0.
						int position = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					}
					else {
						int position = intent.getIntExtra("com.mivorio.dev508729.app464580.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormat.format(position));
					}
				}
				else if("com.mivorio.dev508729.app464580.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { // player now playing text changed
					String text = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. If the player is stopped and the
					// title was not already no_track, the title is blanked instead.
					if(text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else if(audioService != null) { // something is playing
						AudioService.PlaybackState audioState = audioService.getPlaybackState();
						if(audioState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else if("com.mivorio.dev508729.app464580.broadcast.TRACK_CHANGED".equals(action)) { // track changed
				}
				else if("com.mivorio.dev508729.app464580.broadcast.ERROR".equals(action)) { // playback error
					String message = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE");
					if(message != null) {
						 setTrackTitle(message);
					 }
				}
			}
		}
	}
	
	
	/**
	 * A background task that reads the owner's playlist and services, then redraws the list on the
	 * main thread if any cache entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio135733 owner;
		
		/**
		 * Brings the cache states of the playlist's tracks in line with the player
		 * and the cache settings.
		*/
		@Override
		protected final Object doInBackground(Object[] params) {
			// The service is read once into a local; the owner's field may change while this runs.
			final AudioService audioService = owner.audioService;
			
			boolean cacheItemUpdated = false;

			// onStop may clear the owner's field while this runs, so the service is read once.
			final AudioCacheService cache = owner.cacheService;
			if(owner.playlist != null && cache != null) {
				
				// Both settings are read once per run, so one pass applies them uniformly.
				boolean keepDownloads = CacheSettings.keepDownloads();
				boolean downloadNow = CacheSettings.isAutoDownloadEnabled();
	
				if(audioService != null) {
					boolean isCurrentFileInPlaylist = owner.playlist.isSamePlaylist(audioService.getPlaylist());

					// When another list is playing, the empty item is the comparison target, so no
					// row here counts as the current file.
					AudioItem currentAudioItem = isCurrentFileInPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = owner.playlist.size();
					
					for(int i = 0; i < trackCount && !isCancelled(); ++i) {

						AudioItem audioItem = owner.playlist.getItem(i);
						if(audioItem != null) {
							String path = audioItem.uri;

							boolean isCurrentFile = audioItem.isSameTrack(currentAudioItem);

							if(cache.hasItem(path)) {
								
								CacheItem cacheItem = cache.getItem(path);
								
								// clear the downloaded flag unless downloads are kept and the cached file still exists
								if(cacheItem.downloaded && !(keepDownloads && path != null && path.length() > 0 && (new File(cache.getFilePath(path))).exists())) {
									cache.setDownloaded(path, false);
									cacheItemUpdated = true;
								}
								else if(cacheItem.downloaded) {
									// ALREADY_IN_CACHE tells the rows and the player of the file.
									cache.download(path, false, false);
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto download on, queued entries for downloadable, non-live
								// tracks start downloading.
								if(downloadNow && cacheState == CacheItem.CacheState.QUEUED) {
									if(audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
										cache.download(audioItem.uri, false, false);
									}
								}
								else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentFileInPlaylist || !isCurrentFile)) {
									
									// clear playing status if nothing is playing from this playlist
									cache.setStatus(path, CacheItem.CacheState.STOPPED);
									cacheItemUpdated = true;
								}
							}

							// The current file's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if(isCurrentFileInPlaylist && isCurrentFile) {
								if(audioService.isPlaying()) { // current and playing
									if(audioService.isStreaming()) {
										cache.setStatus(path, CacheItem.CacheState.STREAMING);
										cacheItemUpdated = true;
									}
									else { // playing from file
										cache.setStatus(path, CacheItem.CacheState.PLAYING);
										cacheItemUpdated = true;
									}
								}
								else if(audioService.isPaused()) { // current and paused
									cache.setStatus(path, CacheItem.CacheState.PAUSED);
									cacheItemUpdated = true;
								}
							}
						}
					}
				}
				else { // no service
					
					// Without a player only the downloaded flags are checked; play states are left
					// as they are.
					int trackCount = owner.playlist.size();
					for(int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if(audioItem == null) continue;
						String key = audioItem.uri;
						
						if(cache.hasItem(key)) {
							
							CacheItem item = cache.getItem(key);
							
							// clear the downloaded flag unless downloads are kept and the cached file still exists
							if(item.downloaded && !(keepDownloads && key != null && key.length() > 0 && (new File(cache.getFilePath(key))).exists())) {
								cache.setDownloaded(key, false);
								cacheItemUpdated = true;
							}
							else if(item.downloaded) {
								// ALREADY_IN_CACHE tells the rows and the player of the file.
								cache.download(key, false, false);
							}
							
						}
						
					}
					
				}

			}
			else {
				if(owner.playlist != null) {
					AudioCacheService service = owner.cacheService;
				}
			}

			// Reports whether any entry changed; onPostExecute redraws only then.
			return Boolean.valueOf(cacheItemUpdated);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		
		/**
		 * Notifies the adapter that the data set has changed.
		*/
		@Override
		protected final void onPostExecute(Object result) {
			Boolean resultValue = (Boolean)result;
			
			// Runs on the main thread. A cancelled task or an unchanged cache leaves the rows as
			// they are.
			if(!isCancelled() && resultValue.booleanValue() && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void addTrackInfoToView() {

		TextView tv;
		
		// Nothing to fill before the dialog has been created.
		if(trackInfoView == null) return;
		
		// Title
		tv = (TextView)trackInfoView.findViewById(R.id.title_text);
		// The title always shows, with a placeholder when it is empty; the other five sections are
		// shown or hidden as a heading, line and text together.
		if(tv != null) {
			if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
				tv.setText(trackInfoTitle);
			}
			else {
				tv.setText(getString(R.string.track_has_no_title));
			}
		}
		
		// Artist
		View headerView = trackInfoView.findViewById(R.id.artist_heading);
		View lineView = trackInfoView.findViewById(R.id.artist_line);
		tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
		if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if(headerView != null) {
				headerView.setVisibility(View.VISIBLE);
			}
			if(lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if(tv != null) {
				tv.setText(trackInfoArtist);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else {
			if(headerView != null) {
				headerView.setVisibility(View.GONE);
			}
			if(lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if(tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		
		// Album
		headerView = trackInfoView.findViewById(R.id.album_heading);
		lineView = trackInfoView.findViewById(R.id.album_line);
		tv = (TextView)trackInfoView.findViewById(R.id.album_text);
		if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if(headerView != null) {
				headerView.setVisibility(View.VISIBLE);
			}
			if(lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if(tv != null) {
				tv.setText(trackInfoAlbum);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else {
			if(headerView != null) {
				headerView.setVisibility(View.GONE);
			}
			if(lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if(tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		
		// Year
		headerView = trackInfoView.findViewById(R.id.year_heading);
		lineView = trackInfoView.findViewById(R.id.year_line);
		tv = (TextView)trackInfoView.findViewById(R.id.year_text);
		if(trackInfoYear != null && trackInfoYear.length() > 0) {
			if(headerView != null) {
				headerView.setVisibility(View.VISIBLE);
			}
			if(lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if(tv != null) {
				tv.setText(trackInfoYear);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else {
			if(headerView != null) {
				headerView.setVisibility(View.GONE);
			}
			if(lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if(tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		
		// Shoutcast
		headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
		tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if(headerView != null) {
				headerView.setVisibility(View.VISIBLE);
			}
			if(lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if(tv != null) {
				tv.setText(trackInfoShoutcast);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else {
			if(headerView != null) {
				headerView.setVisibility(View.GONE);
			}
			if(lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if(tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		
		// Description
		headerView = trackInfoView.findViewById(R.id.description_heading);
		lineView = trackInfoView.findViewById(R.id.description_line);
		tv = (TextView)trackInfoView.findViewById(R.id.description_text);
		if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if(headerView != null) {
				headerView.setVisibility(View.VISIBLE);
			}
			if(lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if(tv != null) {
				tv.setText(trackInfoDescription);
				tv.setVisibility(View.VISIBLE);
				// The scroll is restored in a posted runnable, so it applies after the new text
				// has been laid out.
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null) {
					scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			}
		}
		else {
			if(headerView != null) {
				headerView.setVisibility(View.GONE);
			}
			if(lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if(tv != null) {
				tv.setVisibility(View.GONE);
			}
		}

	}


	@Override
	protected final String getActivityTypeName() {
		return "Radio";
	}
	
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Radio135733_activity_title);
	}


	private void setTimeText(String s) {
		// The view is looked up lazily and cached; onStop does not reset it.
		if(timeText == null) {
			timeText = (TextView)findViewById(R.id.time_current);
		}
		if(timeText != null) {
			timeText.setText(s);
		}
	}
	
	private void applyThemeColors(int tabColor) {
		
		// 0xFFFFFFFF, which is also -1, means "use the toolbar theme's foreground"; any other
		// value is used directly. The toolbar tint is the theme's accent, falling back to the
		// player colour when no theme attribute resolves.
		if(tabColor == 0xFFFFFFFF) {
			int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if(theme != 0) {
				playerColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			playerColor = tabColor;
		}
		
		toolbarTint = playerColor;
		int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if(theme != 0) {
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), playerColor);
		}
		
		// The lookups use fresh locals; the cached fields of the same names are not touched.
		ImageView playButton = (ImageView)this.findViewById(R.id.play);
		if(playButton != null) {
			playButton.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView)this.findViewById(R.id.track_title);
		if(titleText != null) {
			titleText.setTextColor(playerColor);
		}

		TextView timeText = (TextView)this.findViewById(R.id.time_current);
		if(timeText != null) {
			timeText.setTextColor(playerColor);
		}
		
		ImageView stopButton = (ImageView)this.findViewById(R.id.stop);
		if(stopButton != null) {
			stopButton.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
		}

	}
	
	
	/**
	 * Sets the now-playing status text and shows it in the track title view.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if(titleText == null) {
			titleText = (TextView)findViewById(R.id.track_title);
		}
		if(titleText != null) {
			titleText.setText(s);
		}
	}


	/**
	 * Starts playing a track based on current playlist and clicked position.
	 */
	private void playTrack(int position) {
		Intent intent;
		
		// The index is set first so the adapter and the service agree on the current row.
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The item comes from the adapter, which shows the same list; without an adapter or
		// service nothing plays.
		AudioItem audioItem = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(position) : null;
		
		if(audioItem != null && audioService != null) {
			
			// set service playlist so there is no difference between posted playlist and service
			// playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			// tell player to start playing new track at current index
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev508729.app464580.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling titleText makes updatePlaybackUi take the new title from the service.
			titleText = null;
			// If not bound, the play intent also serves as the bind intent, and onServiceConnected
			// refreshes the UI instead.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}


	/**
	 * Sets an audio item as a ringtone of type.
	 * @param position Which playlist item to use as source
	 * @param type RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
	 */
	private void setAsRingtone(int position, int type) {
		
		// Checks in order: mounted external storage, a playlist, a valid index, not a live stream,
		// then a phone or a type other than RINGTONE. Each failure shows its own toast.
		String storageStatus = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(storageStatus)) {
			if(playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if(audioItem != null) {
					if(audioItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if(hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						intent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
		
	}


	private String getRingtoneTypeName(int type) {
		
		String name;
		
		switch(type) {
			
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
				
			default:
				// Callers pass only the three RingtoneManager types; any other value throws.
				throw new IllegalArgumentException("Invalid type: " +type);
		}
		
		return name;
	}

	private static String getEventName() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() +"_event";
	}

	
	private void expandPlaylist() {
		Intent intent;
		
		intent = new Intent("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio135733_PlaylistManager.class);

		// The manager receives a playlist with id, modes and activity class but no tracks; the
		// intent tells it which resource arrays to read and to save to the JSON file afterwards.
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.playlistId = "Radio135733/radio_playlist_464580_508729_135733";
		playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		Radio135733_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		
		intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID", R.array.Radio135733_track_files);
		intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio135733_track_titles);
		intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio135733_track_descriptions);
		intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio135733_track_types);
		intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio135733_playlist.json");
		intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
		
	}


	private void refreshPlaylistView() {

		if(recyclerView == null) return;
		
		// The adapter is created once; later calls hand the current list to the same adapter.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							(PlaylistAdapter.ItemClickListener)this,
							(PlaylistAdapter.ContextMenuListener)this,
							playlist,
							R.layout.audio_list_row_radio135733
					)
			);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			// Scrolls to the row saved by savePlaylistState, or 0 when none is stored.
			int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if(refreshOnResume && playlist != null && audioService != null) {
			boolean isPlaylistNewer = playlist.isSamePlaylist(audioService.getPlaylist());
			// On a fresh start, track 0 plays when the service is stopped, or when it is paused on
			// a different list.
			if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistNewer)) {
				playTrack(0);
			}
			refreshOnResume = false;
		}
		
	}


	private Playlist.ShuffleMode getPlaylistMode() {
		 
		Playlist.ShuffleMode shuffleMode = null;
	 	
		// Order: this list, then the service's list, then the stored setting with SEQUENTIAL as
		// default; valueOf throws for an unknown stored name.
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null && audioService.getPlaylist() != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.valueOf(getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", "SEQUENTIAL"));
			}
		}
	    	
		return shuffleMode;
	}


	/** As getPlaylistMode: this playlist's, else the service's, else the saved setting. */
	private Playlist.RepeatMode getRepeatMode() {
		if(playlist != null) {
			return playlist.repeatMode;
		}
		else if(audioService != null && audioService.getPlaylist() != null) {
			return audioService.getPlaylist().repeatMode;
		}
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev508729.app464580.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
	}


	private void savePlaylistState() {
		
		if(layoutManager == null) return;
		
		// NO_POSITION, for example with no rows, is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putInt("listIndex", listIndex);
				if(playlist != null) {
					// The playback state name and current index are stored as well, though this
					// class reads back only listIndex.
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}


	private boolean isPlayingThisPlaylist() {
		
		// Same list by isSamePlaylist, not necessarily the same object.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		
	}


	/** 
	 * Returns whether this app may modify the system settings.
	 */
	private boolean canWriteSettings() {
		
		// Before API 23 (M) no runtime grant exists, so the answer is always true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}


	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE blocks the
		// ringtone item.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/** Connects to and disconnects from audio service */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// The binder holds a reference to the service whose target may be gone, hence the null
			// checks below.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if(audioService != null) {
				if(isPlayingThisPlaylist()) {
					AudioService.PlaybackState audioState = audioService.getPlaybackState();
					if(audioState == AudioService.PlaybackState.Paused) {
						if(blinkController != null) {
							blinkController.start();
						}
					}
				}
			}
			if(playlist != null && audioService != null) {
				Playlist service = audioService.getPlaylist();
				// An equal, non-empty service list replaces this one, so screen and service share
				// one object. A null or empty service list receives this one instead. A different
				// non-empty list is left alone.
				if(service != null && service.size() != 0) {
					if(playlist.isSamePlaylist(service)) {
						playlist = service;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						// update playlist adapter with service playlist
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(service);
						}
					}
				}
				else {
					// reset service playlist on first bind
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// On a fresh start, track 0 plays when the service is stopped, or when it is
				// paused on another list; the flag is then cleared either way.
				if(refreshOnResume) {
					if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					refreshOnResume = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
			
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			
			// Asks the service for this screen's cache file; the LOADED broadcast that
			// cacheReceiver listens for triggers another sync.
			cacheService.requestCache("Radio135733_cache.dat");

			// Brings the tracks' cache states in line with the player and the cache settings.
			syncTask = new CacheSyncTask();
			syncTask.owner = Radio135733.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache service reference is kept; only onStop clears it.
			cacheSession = null;
		}

	};


	/** Blinks the elapsed time text while playback is paused */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		public void run() {
			if(timeText != null) {
				// Each run inverts visibility; BlinkController decides when runs happen.
				if(blinkOn) {
					timeText.setVisibility(View.VISIBLE);
				}
				else {
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});


	/** Updates the seek bar and time text once a second while playing */
	private Runnable timeUpdater = new Runnable() {
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 shows 0:00. The runnable reposts itself every 1000 ms only
					// while the player is playing, on the seek bar when there is one, otherwise on
					// the time text.
					if(position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if(position != -1) {
						setTimeText(TimeFormat.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						timeText.postDelayed(this, 1000);
					}
				}
			}
		}
	};


	@Override
	public final void onItemClick(int position) {
		// Negative positions, as from a detached row, are ignored.
		if(position >= 0) {
			AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
			// In Download mode a downloadable track takes the context menu's "cache and play".
			if(streamMode == PlayerType.DOWNLOAD && cacheService != null && audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
				cacheService.download(audioItem.uri, false, true);
			}
			else {
				playTrack(position);
			}
			String act = getEventName();
			String column = getString(R.string.Radio135733_activity_title);
			Analytics.logEvent("Radio", "Play", "Radio135733");
		}
	}


	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		// An invalid index adds no items. Each item's id is the row position and its group is the
		// action number that onContextItemSelected switches on.
		if(playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem audioItem = playlist.getItem(position);

		// context menu header
		if(audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone item also needs a phone, since the ringtone path refuses devices without
		// one.
		if(this.ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		
		if(this.notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if(this.alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if(this.shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

	}


	private void savePlaylist() {
		Intent intent;
		 
		intent = new Intent("com.mivorio.dev508729.app464580.Radio135733.PlaylistManager.action.SAVE", null, this, Radio135733_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", "Radio135733_playlist.json");
		// The manager's current list is set before the SAVE intent so that the service saves this
		// list.
		Radio135733_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		 
	}


	private void requestStoragePermission(int requestType, int index) {
		
		// The request is stored before any dialog so the callbacks and onRequestPermissionsResult
		// can find it.
		pendingRingtoneType = requestType;
		pendingTrackIndex = index;
		
		// request external storage permission
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        != PackageManager.PERMISSION_GRANTED) {
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        
		    	// Show a dialog explaining why it is needed and offer a positive and a negative choice
		        showConfirmDialog(getString(R.string.file_save_permission_request),
		        		new DialogInterface.OnClickListener() {
		        			@Override
		        			public void onClick(DialogInterface dialog, int which) {
		        				switch(which) {
		        					case DialogInterface.BUTTON_POSITIVE:
		        						// The ringtone kind doubles as the permission request
		        						// code.
		        						ActivityCompat.requestPermissions(Radio135733.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
		        						break;
		        						
		        					case DialogInterface.BUTTON_NEGATIVE:
		        					default:
		        						pendingRingtoneType = -1;
		        						pendingTrackIndex = -1;
		        						break;
		        				}
		        			}
		        		},
		        		new DialogInterface.OnCancelListener() {
		        				@Override
		        				public void onCancel(DialogInterface dialog) {
        							pendingRingtoneType = -1;
        							pendingTrackIndex = -1;
		        				}
		        		}
		        );
		    }
		    else {

		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(
		        	this,
		        	new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
		        	requestType
		        );
		        
		        // pendingRingtoneType and pendingTrackIndex will be checked in onRequestPermissionsResult()
		        // and menu data reset there.
		    }
		}
		else { // have permission - attempt operation
			// With the permission already held, the request runs at once and is then cleared.
			switch(requestType) {
				case 1:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
						
				case 2:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
						
				case 3:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Turns on the refresh progress spinner, or marks it to be started once the
	 * refresh menu item exists.
	 */
	private void startRefreshSpinner() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressOnReady = false;
		}
		else { // start when refresh menu item is created in onCreateOptionsMenu()
			progressOnReady = true;
		}
	}

	/**
	 * Turns off the refresh progress spinner.
	 */
	private void stopRefreshSpinner() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressOnReady = false;
	}

	private void requestWriteSettings(final int requestType, int index) {
		
		pendingRingtoneType = requestType;
		pendingTrackIndex = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen for this package's write-settings permission;
						// onActivityResult continues the flow with REQUEST_CHECK_SETTINGS.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev508729.app464580"));
						startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
		});
		
	}

	/**
	 * Updates the play button based on actual playback state variables. Does
	 * nothing if this playlist is not currently playing.
	 */
	private void updatePlaybackUi() {
		
		// onStop drops the seek bar, so it is looked up again here.
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		// Returns after the seek bar lookup when another list is playing or no service is bound,
		// so foreign playback never changes these controls.
		if(audioService == null || !isPlayingThisPlaylist()) return;
		
		if(audioService.hasCurrentTrack()) {
			if(seekBar != null) {
				// The seek bar's range is the track duration, in the same units as the position
				// broadcasts.
				seekBar.setMax(audioService.getDuration());
			}
			if(titleText == null) { // only change text between plays
				setTrackTitle(audioService.getNowPlayingText());
			}
			int currentTime = audioService.getPosition();
			if(currentTime != -1) {
				setTimeText(TimeFormat.format(currentTime));
			}
			else {
				setTimeText("0:00");
			}
			if(audioService.isPlaying() && timeText != null) {
				// Removing first keeps a single pending update however often this method is
				// called.
				timeText.removeCallbacks(timeUpdater);
				timeText.postDelayed(timeUpdater, 1000);
			}
		}
		else {
			setTimeText("0:00");
		}
		
		// update play and pause buttons, so they only show the appropriate button
		updateControls(audioService.isPlaying());
		
	}

}
