/*
 * Shows the signed-in user's habit list from the "getHabitList" request. Tapping a row opens that
 * habit's detail screen, and tapping habit_aa opens the add-habit screen. getData posts the
 * request with code 1001 and a new Handler. That handler copies the response's "result" list into
 * mList and refreshes the adapter, which draws each map as a title, a progress count and a
 * reminder tag. Both onCreateView and onResume call getData, and onResume clears the rows first.
 */
package com.example.accustomtree;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.accustomtree.accustom.activity.AccustomDetailActivity;
import com.example.accustomtree.accustom.activity.AddHabitactivity;
import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.ShareDataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatFragment extends Fragment implements View.OnClickListener {
	private ListView accustom_list;
	/**
	 * One map per habit. The keys read are title, keepday, dayFactor1, clockstate, clocktime and
	 * habit_id. Only the response handler fills the list, and onResume empties it.
	 */
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	View view;
	private Handler mHandler;
	private ATPApplication app;
	private LinearLayout empty;
	TextView habit_aa;

	private BaseAdapter myAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_xiguan_list, null);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.xiguan_title);
				viewHolder.mount = (TextView) convertView
						.findViewById(R.id.xiguan_wancheng);
				// 提醒
				viewHolder.alarm_tag1 = (TextView) convertView
						.findViewById(R.id.alarm_tag1);
				viewHolder.alarm_tag2 = (TextView) convertView
						.findViewById(R.id.alarm_tag2);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			@SuppressWarnings("unchecked")
			HashMap<String, String> map = (HashMap<String, String>) getItem(position);
			viewHolder.title.setText(map.get("title"));
			// Progress is shown as kept days over total days, e.g. keepday "5" and dayFactor1 "21"
			// give "5/21". A missing key appears as the text "null".
			viewHolder.mount.setText(map.get("keepday") + "/"
					+ map.get("dayFactor1"));
			// 本地数据0表示有文字提醒 1语音提醒
			String alarmType = map.get("clockstate");
			String time = map.get("clocktime");
			// clockstate "-1" hides both tags, "0" shows the time in alarm_tag1, and "1" shows it
			// in alarm_tag2. Any other value changes neither tag, so a recycled row keeps its
			// previous tag state.
			if ("-1".equals(alarmType)) {// 无提醒
				viewHolder.alarm_tag1.setVisibility(View.GONE);
				viewHolder.alarm_tag2.setVisibility(View.GONE);
			} else if ("0".equals(alarmType)) {// 文字提醒
				viewHolder.alarm_tag1.setVisibility(View.VISIBLE);
				viewHolder.alarm_tag2.setVisibility(View.GONE);
				viewHolder.alarm_tag1.setText(time);
			} else if ("1".equals(alarmType)) {// 语音提醒
				viewHolder.alarm_tag1.setVisibility(View.GONE);
				viewHolder.alarm_tag2.setVisibility(View.VISIBLE);
				viewHolder.alarm_tag2.setText(time);
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public int getCount() {
			return mList.size();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = View.inflate(getActivity(), R.layout.habit_null_fragment_layout,
				null);
		app = (ATPApplication) getActivity().getApplication();
		initView();
		getData();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Emptying the list and notifying before the refetch keeps old rows from showing while the
		// new request is pending.
		mList.clear();
		myAdapter.notifyDataSetChanged();
		getData();
	}

	private void initView() {
		empty = (LinearLayout) view.findViewById(R.id.empty2);
		accustom_list = (ListView) view.findViewById(R.id.accustom_list);
		habit_aa = (TextView) view.findViewById(R.id.habit_aa);
		habit_aa.setOnClickListener(this);
		accustom_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) myAdapter
						.getItem(position);
				final Intent intent = new Intent(getActivity(),
						AccustomDetailActivity.class);
				intent.putExtra("habit_id", map.get("habit_id"));
				// Besides passing it as an extra, the chosen habit_id is saved under key
				// "habit_id" in the "tree" shared store.
				ShareDataUtils.setShareData(getActivity(), "tree", "habit_id",
						map.get("habit_id"));
				intent.putExtra("title", map.get("title"));
				intent.putExtra("stayDay", map.get("keepday"));
				intent.putExtra("totalDay", map.get("dayFactor1"));
				intent.putExtra("clockstate", map.get("clockstate"));
				intent.putExtra("clocktime", map.get("clocktime"));
				startActivity(intent);
			}
		});
		accustom_list.setAdapter(myAdapter);
	}

	private void getData() {
		// Each call builds a fresh Handler on the calling (main) thread, and that Handler receives
		// only the request started in the same call.
		mHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// Responses that arrive while the activity lacks window focus, or after the
				// fragment has left it, are dropped, so neither the list nor the empty view changes.
				if (getActivity() != null && getActivity().hasWindowFocus()) {
					switch (msg.what) {
					case 1001:
						BaseBean data = (BaseBean) msg.obj;
						if (data != null) {
							List<Map<String, String>> list = (List<Map<String, String>>) data
									.getDataMap().get("result");
							// A null list leaves mList as it was, but the empty view is still
							// shown.
							if (list != null) {
								mList.clear();
								mList.addAll(list);
							}
							if (list != null && list.size() > 0) {
								empty.setVisibility(View.GONE);
							} else {
								empty.setVisibility(View.VISIBLE);
								empty.setOnClickListener(ChatFragment.this);
							}
						}
						myAdapter.notifyDataSetChanged();
					}
				}
			}
		};
		String url = "getHabitList";
		HashMap<String, String> map = new HashMap<String, String>();
		// app.user must already be set, or this line throws NullPointerException.
		map.put("user_id", app.user.local_userId);
		MyProtocol
				.requestFromNet(mHandler, 1001, map, url,getActivity(),true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	class ViewHolder {
		TextView title;
		TextView mount;
		TextView alarm_tag1;
		TextView alarm_tag2;
	}

	@Override
	public void onClick(View v) {
		if (v == habit_aa) {
			Log.e("ddd", "ddd");
			Intent intent = new Intent(getActivity(),
					AddHabitactivity.class);
			startActivity(intent);
		}
	}

}
