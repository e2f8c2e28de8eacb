/*
 * Feeds an AdapterView one view per CalendarCell, recycling inflated views through a Holder stored
 * in each view's tag. setData swaps the backing list and asks the view to redraw.
 */
package com.example.accustomtree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.accustomtree.R;
import com.example.accustomtree.bean.CalendarCell;

import java.util.ArrayList;

/**
 * 统计页的月历。tag 1 是本月的日子，0 和 2 是前后的空格；签到的日子用主题色标出。
 */
public class CalendarListAdapter extends BaseAdapter {
	/**
	 * Used to inflate rows and to resolve the colors each bind applies.
	 */
	private Context context;
	private ArrayList<CalendarCell> mList;

	public CalendarListAdapter(Context context, ArrayList<CalendarCell> list) {
		this.context = context;
		this.mList = list;
	}

	/**
	 * Keeps the passed list by reference, so later edits to it show up after the next notify.
	 */
	public void setData(ArrayList<CalendarCell> list) {
		this.mList = list;
		notifyDataSetChanged();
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
		Holder holder;
		// A null convertView means no recycled view is available. The layout is then inflated and
		// its two children are cached in a Holder on the tag, and recycled views reuse that
		// Holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.calender_item, parent, false);
			holder = new Holder();
			holder.back = (LinearLayout) convertView.findViewById(R.id.item_back);
			holder.value = (TextView) convertView.findViewById(R.id.value);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		CalendarCell cell = mList.get(position);
		// Every branch sets both the text and the colors, because a recycled view still carries
		// the previous cell's look. The signed check is separate from the tag, so a blank padding
		// cell marked signed still gets the theme background.
		if (cell.getTag() == 1) {
			holder.value.setText(String.valueOf(cell.getDay()));
		} else {
			holder.value.setText("");
		}
		if (cell.isSigned()) {
			holder.back.setBackgroundColor(context.getResources().getColor(R.color.theme_color));
			holder.value.setTextColor(context.getResources().getColor(R.color.white));
		} else {
			holder.back.setBackgroundColor(context.getResources().getColor(R.color.white));
			holder.value.setTextColor(context.getResources().getColor(R.color.black));
		}
		return convertView;
	}

	class Holder {
		LinearLayout back;
		TextView value;
	}
}
