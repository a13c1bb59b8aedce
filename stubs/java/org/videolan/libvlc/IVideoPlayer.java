package org.videolan.libvlc;

/**
 * Stand-in for the old LibVLC Android API's IVideoPlayer (that API is in no served libvlc): the
 * screen a player draws into, told the video size. This stand-in decodes nothing, so it never
 * calls it.
 */
public interface IVideoPlayer {
    void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
