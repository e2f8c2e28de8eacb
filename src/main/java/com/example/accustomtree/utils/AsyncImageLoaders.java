/*
 * Holds the application context, so keeping a loader does not keep an activity alive.
 */
package com.example.accustomtree.utils;

import android.content.Context;

/**
 * An image loader bound to the application context. Its callers only construct it; images are
 * shown through Utils.showImage.
 */
public class AsyncImageLoaders {

	private Context context;

	public AsyncImageLoaders(Context context) {
		this.context = context.getApplicationContext();
	}
}
