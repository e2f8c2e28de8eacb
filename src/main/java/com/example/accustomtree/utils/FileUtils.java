/*
 * Keeps the app's pictures in one images folder and turns camera or gallery results into local
 * files and bitmaps. Methods without a Context reach the running application through the
 * framework's ActivityThread. Bitmap readers decode twice: first the bounds only, then the pixels
 * at a power-of-two sample size chosen by sampleSize. getImageAbsolutePath prefers a readable
 * MediaStore path and otherwise copies the content into the images folder under a time-stamped
 * name.
 */
package com.example.accustomtree.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pictures taken or picked in the app live in one images folder, xiguanshu/images under the
 * app's external files directory (its internal files directory when there is none). Settings
 * shows that folder's size as the cache.
 */
public class FileUtils {

	/** Longest side, in pixels, of a picture read from a Uri. */
	private static final int URI_IMAGE_SIZE = 120;

	/**
	 * The application, for the methods that take no Context.
	 */
	private static Context getAppContext() {
		try {
			// currentApplication is called through reflection with a null receiver because it is
			// static; any failure becomes an IllegalStateException.
			return (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The images folder, created when missing; null when it can't be made.
	 */
	public static File getImageFolder() {
		Context context = getAppContext();
		// Returns null when external storage is unavailable, and the internal files directory is
		// used instead.
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		File folder = new File(base, "xiguanshu" + File.separator + "images");
		// mkdirs runs only when the folder is missing, and a folder that cannot be made gives
		// null.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return null;
		}
		return folder;
	}

	/**
	 * The path of a new picture file in the images folder, named by the current time.
	 */
	public static String getImagePath() {
		File file = new File(getImageFolder(), "IMG_" + System.currentTimeMillis() + ".jpg");
		return file.getAbsolutePath();
	}

	/**
	 * The picture at path, shrunk by a power of two until its longer side is near size; null
	 * when the file can't be decoded.
	 */
	public static Bitmap getBitmapFromFilePath(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options, size);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The picture behind uri, shrunk like the file version; null when it can't be read.
	 */
	public static Bitmap getBitmapFromFilePath(Context context, Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The stream is opened twice because the bounds pass consumes the first stream.
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = sampleSize(options, URI_IMAGE_SIZE);
			options.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static int sampleSize(BitmapFactory.Options options, int size) {
		int longest = Math.max(options.outWidth, options.outHeight);
		int sample = 1;
		// Doubles while the halved side still reaches size. For example, with 4000 px and size
		// 1000, 2000 gives 2, 1000 gives 4, 500 stops, so the result is 4 and the longest side
		// becomes 1000.
		while (longest / (sample * 2) >= size) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * A file path for uri: the path itself for file://; for content:// the MediaStore file, or a
	 * copy of the content in the images folder when there is no readable file. null when the
	 * content can't be read.
	 */
	public static String getImageAbsolutePath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// Asks the MediaStore for the file path column; providers without it give no cursor or no
		// column, and the code falls back to a copy.
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column != -1 && cursor.moveToFirst()) {
				path = cursor.getString(column);
			}
			cursor.close();
		}
		// A path that is empty or cannot be read, as with files outside the app's reach, also
		// falls back to the copy.
		if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
			return path;
		}
		return copyToImageFolder(context, uri);
	}

	private static String copyToImageFolder(Context context, Uri uri) {
		String path = getImagePath();
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(path);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
			in.close();
			return path;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
