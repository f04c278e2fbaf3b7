package com.mivorio.dev508729.app464580;

/**
 * Receives a file's tags on the main thread; null when the file could not be read.
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
