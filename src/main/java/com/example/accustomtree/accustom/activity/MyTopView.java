/*
 * A compound top bar that, when inflated from XML, loads the activity_top layout into itself and
 * keeps references to its back button, icon and search field.
 */
package com.example.accustomtree.accustom.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.accustomtree.R;

public class MyTopView extends LinearLayout {
	private ImageView back_btn,icon;
	private EditText msearch_et;
	private LinearLayout ll;
	/**
	 * Built in code with only a context, nothing is inflated, so those child views and their
	 * fields stay null.
	 */
	public MyTopView(Context context) {
		super(context);
	}
	public MyTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_top, this);
		back_btn = (ImageView) findViewById(R.id.back_btn);
		icon = (ImageView) findViewById(R.id.icon);
		msearch_et = (EditText) findViewById(R.id.msearch_et);
	}
}
