/*
 * Shows a short toast with the given text and does nothing when the text is null or empty.
 */
package com.example.accustomtree.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtils {

	/**
	 * Shows text briefly; an empty or null text has nothing to tell and shows nothing.
	 */
	public static void show(Context context, String text) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
