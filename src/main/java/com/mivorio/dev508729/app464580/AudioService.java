package com.mivorio.dev508729.app464580;

/**
 * The radio player service. For now only its playback states, which playlists carry; the service
 * itself is written in its own issue.
 */
public class AudioService {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }
}
