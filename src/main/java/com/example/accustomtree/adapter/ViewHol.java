/*
 * Holds a list row's avatar, name, introduction and follow-button views.
 */
package com.example.accustomtree.adapter;

import android.widget.TextView;

import com.example.accustomtree.utils.CircularImage;

class ViewHol {
    CircularImage header;
    TextView name, introduce, praise_focus;
}
