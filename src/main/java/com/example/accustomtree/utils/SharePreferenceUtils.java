/*
 * Keeps strings in one private SharedPreferences file and reads them back. setObject first turns
 * any value into such a string: a Base64 text for Serializable values, otherwise the value's
 * String form. Every write goes through keepContent, which commits before returning, so a later
 * readString in the same process sees the value.
 */
package com.example.accustomtree.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SharePreferenceUtils {

	private static final String FILE_NAME = "accustomtree_data";

	private static SharedPreferences getPreferences(Context context) {
		// Every method uses this one file, so a different name here would hide everything kept
		// earlier.
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * "" when nothing was kept under key.
	 */
	public static String readString(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static void keepContent(Context context, String key, String content) {
		// commit writes on the calling thread and returns only when the write is done, unlike
		// apply.
		getPreferences(context).edit().putString(key, content).commit();
	}

	/**
	 * A Serializable value is kept as Base64 of its serialized bytes; any other value, or one
	 * that fails to serialize, as its String form.
	 */
	public static void setObject(Context context, String key, Object value) {
		// This is the fallback string, used when value is not Serializable or when writing it
		// fails; a null value is kept as "null".
		String content = String.valueOf(value);
		if (value instanceof Serializable) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(value);
				// Closing flushes the object stream's buffer into bytes, so the array read on the
				// next line is complete.
				out.close();
				// Base64.DEFAULT breaks the text into lines, so the kept string contains newlines.
				content = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		keepContent(context, key, content);
	}
}
