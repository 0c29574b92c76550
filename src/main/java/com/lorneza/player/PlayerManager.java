package com.lorneza.player;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lorneza.util2.PreferenceHelper;

/**
 * Holds at most one ExoPlayer for a row or a screen. The player exists from initializePlayer
 * until releasePlayer; callers test getPlayer() for null to know whether to set it up again,
 * and attach their own listeners to it.
 */
public class PlayerManager {

    private final Context context;
    private SimpleExoPlayer player;
    private Boolean voiceEnabled;

    public PlayerManager(Context context) {
        this.context = context;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * Creates the player on playerView for a URL or a local file path and prepares it without
     * starting; the volume follows the voice setting.
     */
    public void initializePlayer(Context context, PlayerView playerView, String url) {
        if (player != null) {
            releasePlayer();
        }
        player = new SimpleExoPlayer.Builder(context != null ? context : this.context).build();
        if (playerView != null) {
            playerView.setPlayer(player);
        }
        if (voiceEnabled == null) {
            voiceEnabled = PreferenceHelper.Companion.getInstance().isVoiceEnabled();
        }
        setVoiceEnabled(voiceEnabled == null || voiceEnabled);
        player.setPlayWhenReady(false);
        player.setMediaItem(MediaItem.fromUri(url == null ? "" : url));
        player.prepare();
    }

    /** Starts or resumes; an idle player is prepared again and an ended one starts over. */
    public void startPlayer() {
        if (player == null) {
            return;
        }
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            player.prepare();
        } else if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekToDefaultPosition();
        }
        player.setPlayWhenReady(true);
    }

    /** Only sets the flag: an idle player stays idle until startPlayer. */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    /** Plays from the beginning. */
    public void replay() {
        if (player == null) {
            return;
        }
        player.seekTo(0);
        startPlayer();
    }

    public void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Stops: the player goes idle and keeps its position for the next start, or returns to the
     * beginning when the track had ended.
     */
    public void stop() {
        if (player == null) {
            return;
        }
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekTo(0);
        }
        player.stop();
    }

    /** Stops and rewinds, so the player goes idle at the start until it is started again. */
    public void resetPlayback() {
        if (player == null) {
            return;
        }
        player.setPlayWhenReady(false);
        player.seekTo(0);
        player.stop();
    }

    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** true: full volume, false: muted. */
    public void setVoiceEnabled(boolean enabled) {
        voiceEnabled = enabled;
        if (player != null) {
            player.setVolume(enabled ? 1f : 0f);
        }
    }
}
