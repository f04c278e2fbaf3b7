package com.mivorio.dev508729.app464580;

import android.media.MediaPlayer;

/**
 * AudioService's hold on its MediaPlayer: says what the player can do in its present state and
 * does it. Nothing is supported before the player is prepared and started; a live stream, or a
 * source without a known length, cannot seek.
 */
class PlayerController {

    enum Action {
        START,
        PAUSE,
        SEEK_TO
    }

    private final MediaPlayer player;
    private final boolean live;
    private boolean prepared;

    PlayerController(MediaPlayer player, boolean live) {
        this.player = player;
        this.live = live;
    }

    boolean supports(Action action) {
        if (!prepared) {
            return false;
        }
        if (action == Action.SEEK_TO) {
            return !live && player.getDuration() > 0;
        }
        return true;
    }

    /** Called once the player is prepared, and to resume it. */
    void start() {
        prepared = true;
        player.start();
    }

    void pause() {
        player.pause();
    }

    void seekTo(int milliseconds) {
        player.seekTo(milliseconds);
    }

    /** The position in milliseconds, or -1 before the player is prepared. */
    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length in milliseconds; 0 for a live stream, or before the player is prepared. */
    int getDuration() {
        return prepared && !live ? Math.max(player.getDuration(), 0) : 0;
    }

    void setVolume(float volume) {
        player.setVolume(volume, volume);
    }

    void release() {
        player.release();
    }
}
