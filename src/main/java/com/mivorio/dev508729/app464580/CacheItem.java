package com.mivorio.dev508729.app464580;

/**
 * One track's entry in the audio cache. For now only what the playlist rows show; the cache's
 * own issue completes it.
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
}
