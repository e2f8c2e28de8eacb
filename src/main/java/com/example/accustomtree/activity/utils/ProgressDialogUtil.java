/*
 * Keeps at most one progress dialog app-wide in static fields. show reuses it for the same
 * Activity and replaces it when a different Activity asks, and close always resets both fields.
 */
package com.example.accustomtree.activity.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

import com.example.accustomtree.R;

/**
 * One shared "please wait" dialog. Requests that overlap share it: a second show while it is up
 * does not stack another one, and one close takes it down.
 */
public class ProgressDialogUtil {
	private static Dialog dialog;
	/** The Activity the dialog is shown in. */
	private static Activity owner;

	public static void show(Context context, boolean cancelable) {
		// A dialog needs an Activity window; other contexts (the Application) show nothing.
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}
		if (dialog != null && dialog.isShowing()) {
			if (owner == context) {
				return;
			}
			// The showing dialog belongs to another Activity's window, so it is taken down before
			// a new one is built for this Activity.
			close();
		}
		owner = (Activity) context;
		dialog = new Dialog(context, R.style.MyDialog);
		dialog.setContentView(R.layout.common_progress_dialog);
		// cancelable lets Back dismiss the dialog; a touch outside never does.
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		// The screen keeps window focus: ChatFragment drops replies that arrive without it.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.show();
	}

	public static void close() {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// The Activity's window is already gone, and the dialog with it.
			}
		}
		// Both fields are cleared even when no dialog was showing, so they never keep a finished
		// Activity.
		dialog = null;
		owner = null;
	}
}
