/*
 * Static wrapper around one private SharedPreferences file: init stores the handle, each commit
 * method writes one key synchronously, and the getters read with a default.
 */
package com.alririx.saic.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. {@link #init(Context)} runs first
 * (VLCApplication.onCreate); every write is committed at once.
 */
public class PreferenceUtil {
	/** 偏好设置文件名 */
	private static final String FILE_NAME = "saic_settings";
	private static SharedPreferences sp;

	/**
	 * Opens the settings file; call once, from the Application.
	 */
	public static void init(Context context) {
		// The application context is used so the static field never holds the caller's Activity.
		// Until this runs, sp is null and every other method throws NullPointerException.
		sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void commitString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public static void commitInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public static void commitBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public static String getString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public static int getInt(String key, int defValue) {
		return sp.getInt(key, defValue);
	}
}
