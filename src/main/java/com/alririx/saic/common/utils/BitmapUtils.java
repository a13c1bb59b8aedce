/*
 * Gives the external storage root path, the base for the app's local video and photo folders.
 */
package com.alririx.saic.common.utils;

import android.os.Environment;

/**
 * Where the local copies live: callers add "/DVRvideo" or "/DVRphoto" to {@link #getSDPath()}.
 */
public class BitmapUtils {
	/**
	 * @return the external storage root, without a trailing "/"
	 */
	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
