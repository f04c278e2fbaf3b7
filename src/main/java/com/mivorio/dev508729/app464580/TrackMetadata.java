package com.mivorio.dev508729.app464580;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file doesn't have is null.
 */
public class TrackMetadata {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    /** Reads the tags of the file the retriever has been given. */
    TrackMetadata(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
