package org.videolan.libvlc;

/**
 * Stand-in for the old LibVLC Android API's LibVlcException (that API is in no served libvlc):
 * declared by Util.getLibVlcInstance(), which this stand-in never fails.
 */
public class LibVlcException extends Exception {
}
