/*
 * Stateless helpers for screens. They show images and texts but leave a view untouched on empty
 * input, parse and format numbers and times, build the intents for taking or picking a photo, and
 * keep boolean flags. The flags are kept in the app's default SharedPreferences, apart from
 * SharePreferenceUtils' file.
 */
package com.example.accustomtree.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.net.http.MyProtocol;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	/**
	 * Loads the image at url into view with the app's shared options. A bare server path gets
	 * MyProtocol.BaseUrl in front; null or empty loads nothing and leaves the view as it is.
	 */
	public static void showImage(String url, ImageView view) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// Any url starting with "http" counts as absolute, https included; anything else is
		// appended to BaseUrl as it is, with no separator added.
		if (!url.startsWith("http")) {
			url = MyProtocol.BaseUrl + url;
		}
		// The cast requires the application object to be an ATPApplication, whose option field
		// holds the display options every image shares.
		ATPApplication app = (ATPApplication) view.getContext().getApplicationContext();
		ImageLoader.getInstance().displayImage(url, view, app.option);
	}

	/**
	 * Sets text unless it is empty, so the view keeps what its layout shows.
	 */
	public static void showText(String text, TextView view) {
		if (!TextUtils.isEmpty(text)) {
			view.setText(text);
		}
	}

	/**
	 * Integer.MAX_VALUE when str is not a number.
	 */
	public static int string2Int(String str) {
		try {
			// trim lets " 42 " parse as 42; a null str throws inside the try and also ends up as
			// MAX_VALUE.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			// Because MAX_VALUE marks failure, a caller cannot tell it from the valid input
			// "2147483647".
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * The growth timer text: the time grown since seconds ago as days and h:mm:ss, and the signed
	 * day count.
	 */
	public static String returnTimeByHtml(long seconds, int day) {
		// Example: seconds = 90061 gives days 1, hours 1 (3661 / 3600), minutes 1 and secs 1, so
		// the text begins "已生长1天 01:01:01".
		long days = seconds / (24 * 3600);
		long hours = seconds % (24 * 3600) / 3600;
		long minutes = seconds % 3600 / 60;
		long secs = seconds % 60;
		return "已生长" + days + "天 "
				+ String.format(Locale.CHINA, "%02d:%02d:%02d", hours, minutes, secs)
				+ "，已签到" + day + "天";
	}

	public static String getFormatDate(String pattern) {
		// Each call builds its own SimpleDateFormat, so calls from different threads share no
		// formatter; pattern uses SimpleDateFormat syntax.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
	}

	public static Intent openCamera(Uri output) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT set, the camera app writes the full picture to output instead of
		// returning a thumbnail in the result.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		return intent;
	}

	public static Intent openGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		return intent;
	}

	public static boolean getShareBooleanData(Context context, String key, boolean def) {
		// These flags live in the default preferences file, not in accustomtree_data, so
		// SharePreferenceUtils.readString never sees them.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
	}

	public static void setShareBooleanData(Context context, String key, boolean value) {
		// commit makes the new value readable as soon as this returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}
}
