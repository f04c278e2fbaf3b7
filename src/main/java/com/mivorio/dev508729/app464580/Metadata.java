package com.mivorio.dev508729.app464580;

/**
 * What a track-info lookup found: a stream's status (ShoutcastInfo) or a file's tags
 * (TrackMetadata).
 */
public interface Metadata {
}
