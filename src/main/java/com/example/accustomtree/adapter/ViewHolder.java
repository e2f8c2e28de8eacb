/*
 * Holds a list row's avatar, name, introduction and follow-button views, plus a bubble text view.
 */
package com.example.accustomtree.adapter;

import android.widget.TextView;

import com.example.accustomtree.utils.CircularImage;
import com.example.accustomtree.view.BubbleTextView;

class ViewHolder {
    CircularImage header;
    TextView name, introduce, praise_focus;
    BubbleTextView bubble;

}
