package com.mivorio.dev508729.app464580;

/**
 * How a podcast episode is played: streamed, or downloaded first. The names are the values of the
 * DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
