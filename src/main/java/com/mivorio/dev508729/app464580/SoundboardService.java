/*
 * An AudioService for a soundboard that turns incoming intent actions into calls on the base
 * class's playback methods. onStartCommand matches each action against the getter strings and
 * three literal actions. startPlayback restarts a sound that is already playing before handing
 * control to the base class. syncFocus asks focusTracker for music-stream focus until it is
 * granted. onPrepared marks the state Playing, puts the track title into the notification, and
 * then starts the player. The cleanup hooks and the playback-event hook are left empty.
 */
package com.mivorio.dev508729.app464580;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * The null check on playerController runs before supports(), and the seek only happens when
     * the controller reports SEEK_TO support; in every other state the base class handles play
     * alone.
     */
    @Override
    final void startPlayback(Intent intent) {
        // restart the current sound from the beginning when it is already playing
        if (playbackState == PlaybackState.Playing && playerController != null
                && playerController.supports(PlayerController.Action.SEEK_TO)) {
            playerController.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev508729.app464580.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev508729.app464580.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev508729.app464580.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev508729.app464580.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev508729.app464580.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlaybackEvent(String eventName, long position) {
    }

    /**
     * Focus is requested only while not Focused and only when a tracker exists; a refused request
     * leaves focusState unchanged, so the next call asks again.
     */
    @Override
    final void syncFocus() {
        if (focusState != FocusState.Focused && focusTracker != null) {
            // The boolean is mapped to AudioManager's granted/failed constants, so the test below
            // is the same as testing the boolean.
            int audioFocus = focusTracker.requestFocus(AudioManager.STREAM_MUSIC) ? AudioManager.AUDIOFOCUS_REQUEST_GRANTED : AudioManager.AUDIOFOCUS_REQUEST_FAILED;
            if (audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev508729.app464580.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev508729.app464580.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev508729.app464580.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY; // Start it up, but don't deliver any missed commands
    }


    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(PlaybackState.Playing);

        String episodeTitle = getTrackTitle();

        // For example, the title "Bell" and a playing string of "Playing" give "Bell (Playing)"; a
        // null title would show as "null (Playing)".
        String overlayTitle = episodeTitle + " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(overlayTitle);

        startPlayer();
    }

    @Override
    final int getMode() {
        return 2;
    }

    /**
     * The stop, pause, rewind and skip hooks are empty, so the soundboard adds no extra work on
     * those steps.
     */
    @Override
    protected final void onStopCleanup() {
    }

    @Override
    protected final void onPauseCleanup() {
    }

    @Override
    protected final void onRewindCleanup() {
    }

    @Override
    protected final void onSkipCleanup() {
    }

    @Override
    protected final void onSourceSet(String source) {
    }


}
