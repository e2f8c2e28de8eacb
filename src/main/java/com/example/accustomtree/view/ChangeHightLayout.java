/*
 * A LinearLayout that adds no behavior of its own. It only offers the two-argument constructor
 * that layout inflation calls.
 */
package com.example.accustomtree.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The part of the record screen whose height gives way when the keyboard or the smiley bar opens.
 */
public class ChangeHightLayout extends LinearLayout {

	public ChangeHightLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
