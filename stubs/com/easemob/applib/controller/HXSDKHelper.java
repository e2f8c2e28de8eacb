// Stand-in for HXSDKHelper of the EaseMob UI demo (com.easemob.applib): the app-wide chat helper,
// one instance, which holds the new-message notifier.
package com.easemob.applib.controller;

import android.content.Context;

public abstract class HXSDKHelper {

	private static HXSDKHelper me;

	private HXNotifier notifier;

	/** The instance last constructed. */
	protected HXSDKHelper() {
		me = this;
	}

	public static HXSDKHelper getInstance() {
		return me;
	}

	/** Sets up the notifier on the application's context. */
	public void onInit(Context context) {
		// Only the notifier is set up; the demo's onInit also initialises EMChat and its options.
		notifier = createNotifier();
		notifier.init(context.getApplicationContext());
	}

	public HXNotifier getNotifier() {
		return notifier;
	}

	/** The app's kind of notifier. */
	protected abstract HXNotifier createNotifier();
}
