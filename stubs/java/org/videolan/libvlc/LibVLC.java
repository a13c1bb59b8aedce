package org.videolan.libvlc;

import android.view.Surface;

/**
 * Stand-in for the old LibVLC Android API's player (that API is in no served libvlc; the native
 * player is not rebuilt). It plays nothing: it keeps what it was told (media, position, volume,
 * surface, playing or not) and, when asked to play, tells the EventHandler's handlers event 260
 * (playing).
 */
public class LibVLC {

    private static final int EVENT_PLAYING = 260;

    private String mrl;
    private float position;
    private int volume = 100;
    private boolean playing;
    private Surface surface;
    private IVideoPlayer videoPlayer;

    LibVLC() {
    }

    public void playMyMRL(String mrl) {
        this.mrl = mrl;
        playing = true;
        EventHandler.getInstance().callback(EVENT_PLAYING);
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * This stays true from playMyMRL until stop(), because no media ever runs out here; with the
     * real player, playback ends by itself.
     */
    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
    }

    public void attachSurface(Surface surface, IVideoPlayer videoPlayer) {
        this.surface = surface;
        this.videoPlayer = videoPlayer;
    }

    public void detachSurface() {
        surface = null;
        videoPlayer = null;
    }
}
