/*
 * Shows each map's "date" value as a whole row, one TextView per item. The list is kept by
 * reference and never changed here.
 */
package com.example.accustomtree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.accustomtree.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 关于页的条目：每行一个 "date" = "类型:地址"
 */
public class Communityadapte extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, Object>> mList;

	public Communityadapte(Context context, ArrayList<HashMap<String, Object>> list) {
		this.context = context;
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflated layout's root must itself be a TextView for the cast below. A "date" value
		// that is not a String fails that cast, and a missing key passes null to setText.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.communityadapte, parent, false);
		}
		((TextView) convertView).setText((String) mList.get(position).get("date"));
		return convertView;
	}
}
