/*
 * Builds the app's dialogs from the dialog_base layout. The caller's content goes into the
 * container, and the button bar and cancel button are shown or hidden as the flags ask. The last
 * dialog opened is kept in a static field, so dismissDialog can close it from anywhere. Callers'
 * OK listeners must call dismissDialog themselves, because the OK button does not close the
 * dialog.
 */
package com.example.accustomtree.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.accustomtree.R;

/**
 * The app's titled dialogs (dialog_base): a title, the caller's content view and an optional
 * button bar. Only one is open at a time; opening another closes the current one.
 */
public class DialogUtils {

	/**
	 * Keeps the dialog, and through it the context it was built with, until dismissDialog or the
	 * next show.
	 */
	private static Dialog dialog;

	/**
	 * Opens a dialog around content.
	 * 
	 * @param ok the OK button's listener
	 * @param showButtons false for content whose rows carry their own listeners: no button bar
	 * @param cancel the cancel button's listener; null closes the dialog
	 * @param okOnly true shows the OK button alone, false adds the cancel button
	 */
	public static void AlertImageSelectDialog(Context context, String title, View content,
			View.OnClickListener ok, boolean showButtons, View.OnClickListener cancel,
			boolean okOnly) {
		show(context, title, content, ok, showButtons, cancel, okOnly);
	}

	/**
	 * The same dialog for content holding a text field: the field takes focus and the keyboard
	 * opens with the dialog.
	 */
	public static void AlertCustomDialog(Context context, String title, View content,
			View.OnClickListener ok, boolean showButtons, View.OnClickListener cancel,
			boolean okOnly) {
		show(context, title, content, ok, showButtons, cancel, okOnly);
		// This must come after show, which creates the dialog this line reads.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		content.requestFocus();
	}

	public static void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Cleared even when the dialog was not showing, so a closed dialog is never reused.
		dialog = null;
	}

	private static void show(Context context, String title, View content,
			View.OnClickListener ok, boolean showButtons, View.OnClickListener cancel,
			boolean okOnly) {
		// Closes any open dialog first, so at most one dialog is ever open.
		dismissDialog();
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_base, null);
		((TextView) view.findViewById(R.id.title_text)).setText(title);
		((ViewGroup) view.findViewById(R.id.container)).addView(content);

		int bar = showButtons ? View.VISIBLE : View.GONE;
		view.findViewById(R.id.btn_horizontal_divider).setVisibility(bar);
		view.findViewById(R.id.bottom_btns).setVisibility(bar);
		// The OK listener is set even when the bar is hidden; it then simply cannot be tapped.
		view.findViewById(R.id.btn_right).setOnClickListener(ok);

		int cancelShown = okOnly ? View.GONE : View.VISIBLE;
		View btnLeft = view.findViewById(R.id.btn_left);
		btnLeft.setVisibility(cancelShown);
		view.findViewById(R.id.btn_vertical_divider).setVisibility(cancelShown);
		if (cancel != null) {
			btnLeft.setOnClickListener(cancel);
		} else {
			btnLeft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog();
				}
			});
		}

		// A new Dialog is built with the app's dialog theme on every call.
		dialog = new Dialog(context, R.style.Theme_Dialog);
		dialog.setContentView(view);
		dialog.show();
	}
}
