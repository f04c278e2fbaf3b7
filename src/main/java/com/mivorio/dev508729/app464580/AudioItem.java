package com.mivorio.dev508729.app464580;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a radio playlist. The uri is an asset file name (relative to the playlist's asset
 * folder), a remote file URL or a live stream URL, as the track type says. Parcelable because the
 * screens keep a pending track in their saved state and pass one to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track. The names are the values of the RadioNNN_track_types arrays.
     */
    public enum TrackType {
        LIVE_STREAM,
        REMOTE_FILE,
        ASSET_FILE,
        PODCAST_FEED;

        /**
         * A live stream has Shoutcast /7.html track info and is never downloaded.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An expandable entry is a feed that the playlist manager turns into its episodes.
         */
        public boolean isExpandable() {
            return this == PODCAST_FEED;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE_FILE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The sentinel for "no track": it matches no item of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Bundled under assets/&lt;playlist asset folder&gt;/&lt;uri&gt;.
     */
    public boolean isAsset() {
        return trackType == TrackType.ASSET_FILE;
    }

    /**
     * Only remote files go to the audio cache.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    /**
     * True when the uri is a web address worth adding to a share text.
     */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null
                && equal(uri, other.uri)
                && equal(title, other.title)
                && trackType == other.trackType;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && a.isSameTrack(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
