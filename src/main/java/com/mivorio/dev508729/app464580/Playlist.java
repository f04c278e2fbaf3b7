/*
 * Holds an ordered track list that cannot be changed after construction, a cursor into it and the
 * shuffle and repeat modes that steer the cursor. PlaylistExpander fills a track list from four
 * parallel resource arrays, fetching and parsing an RSS feed for each expandable entry, and
 * build() turns it into a Playlist unless a feed failed or cancel() was called, possibly from
 * another thread. PlaylistFile writes a Playlist's fields and tracks as JSON to a private app file
 * and reads them back. On both helpers the started, finished and failed flags are volatile so that
 * another thread can poll progress while the work runs.
 */
package com.mivorio.dev508729.app464580;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A radio screen's list of tracks with a cursor (the current index) and the play modes. Built by
 * a PlaylistExpander from the four RadioNNN_track_* arrays, kept between runs by a PlaylistFile.
 */
public class Playlist {

    /**
     * SHUFFLE makes moveToNext pick a random other track; the names are stored by PlaylistFile and
     * read back with valueOf, so renaming a constant makes saved files unreadable.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Read only by moveToNext: ONE_TRACK holds the cursor when a track ends, ALL_TRACKS wraps to
     * the first track at the end. Stored by name like ShuffleMode.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Stored and restored by PlaylistFile; nothing in this class branches on it.
     */
    public enum ExpansionMode {
        AUTOMATIC
    }

    /**
     * Why the cursor moves on: a user's skip, or the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * Shared by every playlist; only the SHUFFLE branch of moveToNext draws from it.
     */
    private static final Random random = new Random();

    /** "RadioNNN/radio_playlist_…": the part before the last '/' is the asset folder. */
    public String playlistId;
    public String title;
    /**
     * Derived once in the constructor; assigning playlistId later does not update it.
     */
    public String assetFolder;
    public String activityClassName;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Kept up to date by the player while it plays this list. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * A copy wrapped as unmodifiable, so later changes to the caller's list do not reach this
     * playlist and no one can add or remove tracks through it.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex and PlaylistFile accept any value, so readers go
     * through isValidIndex or getItem, which returns null out of range.
     */
    private int currentIndex = -1;

    Playlist(String playlistId, String title, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.title = title;
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        // Requires a '/' past the first character: "a/b/c" gives "a/b", while "/x", "x" or a null
        // id give an empty folder.
        if (playlistId != null && playlistId.lastIndexOf('/') > 0) {
            assetFolder = playlistId.substring(0, playlistId.lastIndexOf('/'));
        } else {
            assetFolder = "";
        }
    }

    /**
     * Nothing to prepare; the screens call it before they compare playlists.
     */
    public static void ensureInitialized() {
    }

    /**
     * True when one of the entries is a feed, so the list must be expanded by the playlist manager
     * rather than built on the spot.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only positions present in both arrays are checked, and an expandable entry with an empty
        // file string does not count.
        for (int i = 0; i < trackTypes.length && i < files.length; i++) {
            // An unknown type name makes valueOf throw IllegalArgumentException, which is not
            // caught here.
            if (AudioItem.TrackType.valueOf(trackTypes[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The validity check keeps an unset cursor (-1) from matching a -1 position such as
        // RecyclerView's NO_POSITION.
        return index == currentIndex && isValidIndex(index);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when the same track appears more than once.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Entries with a null uri are skipped, and a null argument matches nothing because
            // String.equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the track to play next. A track that ends is repeated in ONE_TRACK mode,
     * and at the end of the list the cursor goes back to the start in ALL_TRACKS mode or to -1
     * (nothing more to play) otherwise; a manual skip always wraps around. SHUFFLE picks another
     * track at random.
     */
    public void moveToNext(AdvanceReason reason) {
        int count = items.size();
        // An empty list leaves the cursor where it was.
        if (count == 0) {
            return;
        }
        // Only a track that ended holds the cursor, and only when the cursor points at a track; a
        // manual skip moves on even in ONE_TRACK mode.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            // Draws from count - 1 slots and shifts those at or past the current index up by one,
            // so the current track is never chosen again. With count 4 and current 1: 0 stays 0, 1
            // becomes 2, 2 becomes 3. This branch never gives -1, whatever the repeat mode; with
            // one track it falls through to the sequential step.
            int next = random.nextInt(count - 1);
            currentIndex = (isValidIndex(currentIndex) && next >= currentIndex) ? next + 1 : next;
            return;
        }
        // From an unset cursor this gives 0. At the end, with count 3 and current 2, next is 3,
        // which becomes 0 for a manual skip or ALL_TRACKS and -1 otherwise.
        int next = currentIndex + 1;
        if (next >= count) {
            next = (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
        currentIndex = next;
    }

    /**
     * Moves the cursor one track back, from the first track to the last.
     */
    public void moveToPrevious() {
        int count = items.size();
        if (count == 0) {
            return;
        }
        // Shuffle and repeat modes play no part here. From 0 or from an unset -1 the result is
        // below zero, so the cursor goes to the last track.
        int previous = currentIndex - 1;
        currentIndex = previous < 0 ? count - 1 : previous;
    }

    /**
     * The same list (the same id), possibly another instance of it.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two null ids count as the same list; a null other never does.
        return other != null && (playlistId == null ? other.playlistId == null : playlistId.equals(other.playlistId));
    }

    /**
     * The very same instance.
     */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist from the track arrays: plain entries become one track each, and each feed
     * entry becomes one track per episode (an RSS item with an enclosure). Runs on the playlist
     * manager's worker thread when the list has feeds, so it can be cancelled from another thread.
     */
    public static class PlaylistExpander {

        /**
         * Applied to both the connect and the read of each feed, so a stalled server can hold each
         * read for up to 15 seconds.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String playlistId;
        public String activityClassName;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Given to every built playlist; the Context constructor leaves it null, and unlike
         * playlistId it cannot be set afterwards.
         */
        private final String title;
        /**
         * Each addTracks call appends, so calling it twice yields both sets in order.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The feed connection open at this moment, or null between feeds, so that cancel can break
         * a blocking connect or read from another thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // Entries are matched by position: the other three arrays are indexed by the files
            // index, so each must be at least as long as files or an
            // ArrayIndexOutOfBoundsException follows.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Set before the loop so isRunning turns true at once; finished is set only when the
            // loop ends without throwing.
            started = true;
            // Stops at the first failed feed or at a cancel; tracks gathered so far stay in the
            // list, but build then returns null.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
                if (trackType.isExpandable()) {
                    try {
                        // Episodes take the feed entry's place in order: entries A, feed F with
                        // two episodes, B give A, F1, F2, B.
                        tracks.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        // An error caused by cancel's disconnect is not a failure: failed stays
                        // false and build returns null through cancelled instead.
                        if (!cancelled) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } catch (RuntimeException e) {
                        // cancel() disconnects from another thread, which can break the
                        // connection in the middle of a call.
                        if (!cancelled) {
                            throw e;
                        }
                    }
                } else {
                    // Plain entries become a track straight from the arrays, with no network
                    // access.
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                }
            }
            finished = true;
            return this;
        }

        /**
         * The playlist, or null when a feed could not be read or the expansion was cancelled.
         */
        public Playlist build() {
            // Both flags are checked, so a partial track list is never turned into a playlist.
            if (failed || cancelled) {
                return null;
            }
            // The Playlist constructor copies the list, so later addTracks calls do not change a
            // playlist already built.
            Playlist playlist = new Playlist(playlistId, title, tracks);
            playlist.activityClassName = activityClassName;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            // Set before the disconnect so the worker, on the exception the disconnect causes,
            // sees cancelled and swallows it rather than setting failed.
            cancelled = true;
            // Read into a local because readFeed may clear the field between the null check and
            // the disconnect.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before the first addTracks call and before any cancel.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection current = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the request starts so that cancel can reach a connection blocked in
            // getResponseCode or a read.
            connection = current;
            try {
                current.setConnectTimeout(TIMEOUT_MILLIS);
                current.setReadTimeout(TIMEOUT_MILLIS);
                int code = current.getResponseCode();
                // Any status other than 200 fails the whole expansion through the IOException
                // handler in addTracks.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = current.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(in, null);
                parser.nextTag();
                // A root element other than rss throws XmlPullParserException, which also marks
                // the expansion failed.
                parser.require(XmlPullParser.START_TAG, null, "rss");
                String episodeTitle = null;
                String episodeDescription = null;
                String episodeUrl = null;
                boolean inItem = false;
                // Checking cancelled on each event stops parsing early; the episodes returned then
                // are discarded by build.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if ("item".equals(name)) {
                            inItem = true;
                            // Fields are reset at every item so that values from an earlier item
                            // do not carry over; a missing title or description becomes an empty
                            // string, not null.
                            episodeTitle = "";
                            episodeDescription = "";
                            episodeUrl = null;
                        } else if (inItem && "title".equals(name)) {
                            episodeTitle = parser.nextText().trim();
                        } else if (inItem && "description".equals(name)) {
                            episodeDescription = parser.nextText().trim();
                        } else if (inItem && "enclosure".equals(name)) {
                            // If an item has several enclosures, the last url read wins.
                            episodeUrl = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // Items without a non-empty enclosure url are dropped; every kept episode
                        // is typed REMOTE_FILE.
                        if (episodeUrl != null && episodeUrl.length() > 0) {
                            episodes.add(new AudioItem(episodeUrl, episodeTitle, episodeDescription, AudioItem.TrackType.REMOTE_FILE));
                        }
                    }
                }
            } finally {
                // Cleared before the disconnect so that a later cancel does not touch a connection
                // that is already closed.
                connection = null;
                current.disconnect();
            }
            return episodes;
        }
    }

    /**
     * A playlist stored as JSON in the app's files: new PlaylistFile(playlist).save(context, name)
     * writes it, new PlaylistFile().load(context, name) then getPlaylist(context) reads it back.
     * A missing file raises FileNotFoundException, unreadable content an IOException.
     */
    public static class PlaylistFile {

        public enum CancelState {
            NONE,
            CANCELLED
        }

        /** Set from the main thread to stop a load. */
        public volatile CancelState cancelState = CancelState.NONE;
        /**
         * Filled only by load, from the stamp in the file; save writes the current time into the
         * file but leaves this field unchanged.
         */
        public long savedTimeMillis;

        /**
         * The playlist given to the constructor for saving, replaced by a successful load; null
         * with the no-argument constructor until then.
         */
        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean failed;

        public PlaylistFile() {
            this.playlist = null;
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            started = true;
            try {
                FileInputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // The loop stops once cancelState is set; the bytes read so far are then
                    // dropped below, and load returns without throwing, so callers check
                    // isCancelled.
                    for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    // Closed even when a read throws.
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                try {
                    // Decoded as UTF-8, the same encoding save writes.
                    JSONObject content = new JSONObject(bytes.toString("UTF-8"));
                    savedTimeMillis = content.getLong("savedTimeMillis");
                    playlist = readPlaylist(content);
                } catch (JSONException | IllegalArgumentException e) {
                    failed = true;
                    throw new IOException("Bad playlist file " + fileName, e);
                }
            } finally {
                // Set on every exit, whether cancelled, failed or finished normally, so isRunning
                // turns false in each case.
                finished = true;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private static Playlist readPlaylist(JSONObject content) throws JSONException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray array = content.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                // uri and trackType are required, since getString throws when a key is missing;
                // the other track strings come back as "" when absent, including those saved as
                // null, because put leaves out null values.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.TrackType.valueOf(track.getString("trackType")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            // Playlist-level strings use a null default, so a null id, title or activityClassName
            // saved earlier comes back as null.
            Playlist loaded = new Playlist(content.optString("playlistId", null), content.optString("title", null), items);
            loaded.activityClassName = content.optString("activityClassName", null);
            loaded.expansionMode = ExpansionMode.valueOf(content.getString("expansionMode"));
            loaded.shuffleMode = ShuffleMode.valueOf(content.getString("shuffleMode"));
            loaded.repeatMode = RepeatMode.valueOf(content.getString("repeatMode"));
            // Restored as saved, without a check against the item count; readers rely on
            // isValidIndex.
            loaded.currentIndex = content.getInt("currentIndex");
            return loaded;
        }

        /**
         * Needs a playlist: the one given to the constructor, or one a previous load produced.
         */
        public void save(Context context, String fileName) throws IOException {
            started = true;
            try {
                JSONObject json = new JSONObject();
                json.put("savedTimeMillis", System.currentTimeMillis());
                json.put("playlistId", playlist.playlistId);
                json.put("title", playlist.title);
                json.put("activityClassName", playlist.activityClassName);
                json.put("expansionMode", playlist.expansionMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("trackType", item.trackType.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    array.put(track);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name. The JSON is complete before
                // the file is opened, so a JSONException leaves an existing file untouched.
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Cannot write playlist file " + fileName, e);
            } finally {
                finished = true;
            }
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return !started && !isCancelled();
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }
}
