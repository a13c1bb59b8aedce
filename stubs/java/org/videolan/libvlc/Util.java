package org.videolan.libvlc;

import android.os.Build;

/**
 * Stand-in for the old LibVLC Android API's Util (that API is in no served libvlc).
 */
public class Util {

    /** A new stand-in player; nothing native to load, so it does not fail. */
    public static LibVLC getLibVlcInstance() throws LibVlcException {
        // Each call gives a new player, where libvlc's gives its one shared instance.
        return new LibVLC();
    }

    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
