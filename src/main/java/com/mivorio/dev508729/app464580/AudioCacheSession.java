package com.mivorio.dev508729.app464580;

/**
 * The audio cache's entries by track uri, as AudioCacheService and its AudioCacheMap offer them.
 * The setters create an entry for a uri the cache does not know yet.
 */
public interface AudioCacheSession {
    CacheItem getItem(String fromUri);

    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int value);

    void setProgressStatus(String fromUri, int value, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setFilePath(String fromUri, String filepath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean hasItem(String fromUri);

    /** True when the entry is downloaded and has a file path. */
    boolean isCached(String fromUri);

    /** NONE for an unknown uri. */
    CacheItem.CacheState getStatus(String fromUri);

    /** "" for an unknown uri, never null. */
    String getFilePath(String fromUri);

    String getTempPath(String fromUri);

    /** The path a download of the uri is saved to: the cache folder and the URL's file name. */
    String makeFilePath(String fromUri);
}
