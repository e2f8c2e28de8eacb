/*
 * Replaces the height spec so GridView lays out every row at full height instead of limiting
 * itself to its parent's height.
 */
package com.example.accustomtree.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that takes the full height of all its cells instead of scrolling, for use inside
 * another scrolling container (a smiley page).
 */
public class ExpandGridView extends GridView {

	public ExpandGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size that fits, because MeasureSpec keeps its mode
		// in the top two bits. AT_MOST lets the grid pick its own height up to that bound.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
