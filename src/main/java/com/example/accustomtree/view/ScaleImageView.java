/*
 * Shrinks the view to 90% when a finger goes down and restores full size on release or cancel. The
 * touch then goes on to ImageView as usual, so click handling still runs.
 */
package com.example.accustomtree.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that shrinks a little while it is pressed, as feedback on the sign-in button.
 */
public class ScaleImageView extends ImageView {
	private static final float PRESSED_SCALE = 0.9f;

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getActionMasked removes the pointer index from the action; ACTION_MOVE is not handled,
		// so sliding off the view keeps it shrunk until up or cancel.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			setScaleX(PRESSED_SCALE);
			setScaleY(PRESSED_SCALE);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setScaleX(1f);
			setScaleY(1f);
			break;
		}
		// Returning super's result leaves click and press handling to ImageView.
		return super.onTouchEvent(event);
	}
}
