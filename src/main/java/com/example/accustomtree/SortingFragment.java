/*
 * Shows a ranked list of the people keeping one habit, taken from the "habit_id" fragment
 * argument. onCreateView sets up the XListView with the adapter and then calls getData, which
 * requests "getHabitPeoplelistByhabitid" with reply code 1001. mHandler copies the reply's
 * "result" rows into mList, and the adapter draws one row per map. Tapping a row opens
 * PersonalHomePageActivity for that person. Pull-to-refresh and load-more are both turned off, and
 * onRefresh only stops the refresh indicator.
 */
package com.example.accustomtree;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.accustomtree.accustom.activity.PersonalHomePageActivity;
import com.example.accustomtree.activity.utils.XListView;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.CircularImage;
import com.example.accustomtree.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SortingFragment extends Fragment implements XListView.IXListViewListener{

	private XListView xListView;
	private String habitId;

	
	/**
	 * A Handler built without a Looper binds to the thread that constructs the fragment, so the
	 * reply to getData's request is handled there under what 1001.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1001:
					//获取习惯排行榜
					BaseBean personRankBean = (BaseBean)msg.obj;
					List<Map<String, String>> rankList = (List<Map<String, String>>)personRankBean.getDataMap().get("result");
							
					// mList is cleared before the check, so rows from an earlier reply are
					// replaced, not appended to.
					mList.clear();
					if (rankList != null && rankList.size()>0) {
						mList.addAll(rankList);
						myAdapter.notifyDataSetChanged();
					}
					
					break;
			}
		}
		
	};
	
	private List<Map<String, String>> mList = new ArrayList<Map<String,String>>();
	
	/**
	 * The adapter reads mList directly, so any change to mList must be followed by
	 * notifyDataSetChanged. Each item is one person's map, read through the keys imgsrc, uname and
	 * keepday.
	 */
	private BaseAdapter myAdapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_sorting, null);
				holder = new ViewHolder();
				holder.sortting_header = (CircularImage)convertView.findViewById(R.id.item_sortting_header);
				holder.sortting_mingci = (TextView)convertView.findViewById(R.id.item_sortting_mingci);
				holder.sortting_name = (TextView)convertView.findViewById(R.id.item_sortting_name);
				holder.sortting_time = (TextView)convertView.findViewById(R.id.item_sortting_time);
				holder.sortting_number = (ImageView)convertView.findViewById(R.id.item_sortting_img);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			Map<String, String> userInfo = (Map<String, String>)getItem(position);
			
			// The rank shown is the list order plus one, so position 0 shows "1". The server's
			// ordering is therefore the ranking.
			holder.sortting_mingci.setText(position+1+"");
			// 复用的条目可能已被隐藏，先恢复显示
			holder.sortting_number.setVisibility(View.VISIBLE);
			// Only the first three positions get a medal image. Every later row hides it, which is
			// why visibility is restored above for reused rows.
			if(position == 0) {
				holder.sortting_number.setImageResource(R.drawable.sort_no1);
			} else if( position == 1) {
				holder.sortting_number.setImageResource(R.drawable.sort_no2);
			} else if (position == 2) {
				holder.sortting_number.setImageResource(R.drawable.sort_no3);
			} else {
				holder.sortting_number.setVisibility(View.GONE);
			}
			
			Utils.showImage(userInfo.get("imgsrc"), holder.sortting_header);
			holder.sortting_name.setText(userInfo.get("uname"));
			String keepday = userInfo.get("keepday");
			// A missing or empty keepday is shown as 0 days.
			if (TextUtils.isEmpty(keepday)) {
				keepday = "0";
			}
			holder.sortting_time.setText("已坚持"+ keepday +"天");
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
		View view = inflater.inflate(R.layout.fragment_sorting, null);
		
		// This line is outside the try, so the fragment needs arguments carrying "habit_id".
		habitId = getArguments().getString("habit_id");
		
		// Any exception from setup or the request is swallowed, and the inflated view is still
		// returned.
		try {
			initView(view);
			getData();
		} catch (Exception e) {
		}
		return view;
	}
	private void initView(View view) {
		xListView = (XListView)view.findViewById(R.id.detail_list);
		xListView.setFooterDividersEnabled(false);
		xListView.setPullRefreshEnable(false);
		xListView.setAdapter(myAdapter);
		xListView.setXListViewListener(this);
		xListView.setPullLoadEnable(false);
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.e("position", position+"");
				// A clicked position is read as one past the data index: position 1 opens
				// mList.get(0). A position equal to mList.size() + 1 is skipped.
				if (position-1 != mList.size()) {
					Map<String, String> map = mList.get(position-1);
					Log.e("position", position+"");
					Log.e("map", map.get("uname")+"");
					// The extras "user_name", "user_id" and "user_code" come from the row's uname,
					// user_id and usercode keys.
					Intent toUser = new Intent(getActivity(), PersonalHomePageActivity.class);
					toUser.putExtra("user_name", map.get("uname"));
					toUser.putExtra("user_id", map.get("user_id"));
					toUser.putExtra("user_code", map.get("usercode"));
					startActivity(toUser);
				}
				
			}
		});
	}
	
	/**
	 * The habit id is the only parameter. The result comes back to mHandler with code 1001.
	 */
	private void getData() {
		String method = "getHabitPeoplelistByhabitid";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("habit_id", habitId);
		MyProtocol.requestFromNet(mHandler, 1001, params , method, getActivity(), true);
	}
	@Override
	public void onRefresh() {
		// No data is reloaded here. The refresh header is just stopped after 1000 ms.
		try {
			mHandler.postDelayed(new Runnable() {
	
				@Override
				public void run() {
					xListView.stopRefresh();
				}
			}, 1000);
		} catch (Exception e) {
		}
		
	}
	@Override
	public void onLoadMore() {
	
		
	}
	
	/**
	 * Holds the child views of one item_sorting row, so that getView does not look them up again.
	 */
	class ViewHolder{
		CircularImage sortting_header;
		TextView sortting_name;
		TextView sortting_time;
		TextView sortting_mingci;
		ImageView sortting_number;
	}
}
