/*
 * Forwards each size change, with the view's current layout params, to one registered listener,
 * unless the changed flag is set. The owner sets the flag to true before resizing the layout
 * itself and back to false afterwards, so only outside changes reach the listener.
 */
package com.example.accustomtree.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports its size changes (the soft keyboard opening or closing under
 * ADJUST_RESIZE). While {@link #setChanged(boolean)} is true the owner is resizing it itself, and
 * those changes are not reported.
 */
public class ResizeLayout extends LinearLayout {
	private OnResizeListener mListener;
	/**
	 * Starts false, so every change is reported until setChanged(true) is called.
	 */
	private boolean changed = false;

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener l) {
		// Only one listener is kept: a second call replaces the first, and null stops the reports.
		mListener = l;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// super runs first, so the base handling happens even when the change is not reported.
		super.onSizeChanged(w, h, oldw, oldh);
		if (!changed && mListener != null) {
			// The listener gets the view's own params object, so changes it makes to it apply to
			// this layout.
			mListener.OnResize(w, h, oldw, oldh, getLayoutParams());
		}
	}

	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh, ViewGroup.LayoutParams params);
	}
}
