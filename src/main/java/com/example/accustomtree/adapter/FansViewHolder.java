/*
 * Groups the views of one user row (avatar, name, relation button, bubble and intro text) so they
 * can be looked up once and reused.
 */
package com.example.accustomtree.adapter;

import android.widget.TextView;

import com.example.accustomtree.utils.CircularImage;
import com.example.accustomtree.view.BubbleTextView;

/**
 * Plain holder for one row's views. It is package-private, so only classes in this adapter package
 * can use it.
 */
class FansViewHolder {
	CircularImage header;
	TextView name;
	TextView praise_focus;
	BubbleTextView bubble;
	TextView introduce;
}
