/*
 * Shares the name of the app's preferences file and reads two values the network code needs: the
 * device language and the stored session cookie.
 */
package com.raldebex.lyon.utils;

import android.content.Context;

import java.util.Locale;

public class Util {
	/**
	 * AccountsActivity writes the cookie into this file and the tests clear it through the same
	 * name, so every writer and reader must use this constant.
	 */
	public static final String PREFS_NAME = "Lyon RaldeBexPrefsFile";

	/**
	 * The device language, e.g. "fr".
	 */
	public static String getLanguage(Context context) {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The session cookie stored by AccountsActivity, "" without one.
	 */
	public static String getCookie(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("cookie", "");
	}
}
