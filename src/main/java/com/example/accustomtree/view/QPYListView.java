/*
 * Replaces the height spec so ListView measures all its rows and reports their summed height
 * instead of scrolling.
 */
package com.example.accustomtree.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures all of its rows and takes their full height, so it can sit inside a row
 * of another list (the replies under a post).
 */
public class QPYListView extends ListView {

	public QPYListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The shift keeps the size clear of MeasureSpec's two mode bits; with AT_MOST, ListView
		// measures every row to choose its height.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
