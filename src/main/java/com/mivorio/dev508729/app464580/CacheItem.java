package com.mivorio.dev508729.app464580;

/**
 * One track's entry in the audio cache: its download state, whether the file is on disk, where,
 * and the playback position to resume from.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** Playback position in milliseconds; 0 starts from the beginning. */
    public int progress;
    /** The cached file's path, or "" when none has been chosen. */
    public String filePath = "";

    /**
     * A fresh item for a track the cache does not know: not downloaded, state NONE.
     */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
