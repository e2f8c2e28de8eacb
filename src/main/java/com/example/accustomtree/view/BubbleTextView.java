/*
 * Builds the bubble entirely in code from the screen density, so any background, text color,
 * gravity or padding set in XML is replaced when the constructor runs. The only constructor takes
 * an AttributeSet, as layout inflation calls it.
 */
package com.example.accustomtree.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * TextView drawn as a small round red bubble with white text, for counts such as unread messages.
 */
public class BubbleTextView extends TextView {

	public BubbleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		GradientDrawable bubble = new GradientDrawable();
		bubble.setColor(Color.RED);
		// Sizes are in dp times density: at density 2.0 the corner radius is 20 px and the side
		// padding 8 px.
		bubble.setCornerRadius(10 * density);
		setBackgroundDrawable(bubble);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		int padding = (int) (4 * density);
		setPadding(padding, 0, padding, 0);
	}
}
