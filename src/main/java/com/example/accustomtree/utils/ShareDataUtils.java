/*
 * Saves and reads single string values in private SharedPreferences files, so all callers that
 * name the same file share its values.
 */
package com.example.accustomtree.utils;

import android.content.Context;

/**
 * String values kept in named preference files. Note the argument order: set takes the file
 * before the key, get takes the key before the file.
 */
public class ShareDataUtils {

	public static void setShareData(Context context, String file, String key, String value) {
		// commit writes synchronously, so the caller waits until the file is saved.
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * "" when nothing was stored under key.
	 */
	public static String getShareData(Context context, String key, String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
	}
}
