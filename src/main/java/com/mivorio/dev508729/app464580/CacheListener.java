package com.mivorio.dev508729.app464580;

/**
 * Told of every status set on an audio cache entry.
 */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
