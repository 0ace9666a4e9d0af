/*
 * Reads and writes two boolean flags in the default SharedPreferences. Each getter returns false
 * until its setter has stored true. Each setter writes synchronously through commit, so a read
 * straight after it sees the new value.
 */
package com.dravilix.fullcaller;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences beside "headset_only".
 */
public class PreferencesManager {
	private static final String SHOW_CALL_LOG = "show_call_log";
	private static final String DEFAULT_VIDEO = "default_video";

	public static boolean isShowCallLog(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHOW_CALL_LOG, false);
	}

	public static void setShowCallLog(Context context, boolean show) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SHOW_CALL_LOG, show).commit();
	}

	/**
	 * The incoming-call test sets this to true so that an unknown caller plays Videos/default.mp4.
	 */
	public static boolean isDefaultVideoSet(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DEFAULT_VIDEO, false);
	}

	public static void setDefaultVideo(Context context, boolean set) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(DEFAULT_VIDEO, set).commit();
	}
}
