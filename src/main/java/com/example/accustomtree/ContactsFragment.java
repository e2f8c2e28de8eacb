/*
 * Profile screen showing the user's name, tag, sex icon and avatar, plus habit, following and fan
 * counts. Below that it lists the user's habits with up to three recent records each. Both
 * requests reply to mHandler: code 1001 ("gethabitlistByuser") replaces mList and refreshes the
 * list, and code 1002 ("gethaibitfanscount") fills the three counters. initHandler must run before
 * getData and getDatas, because they hand mHandler to the network layer. onResume reloads the
 * profile fields and counters but not the habit list. Taps open the editor, the following or fans
 * screen, or a habit's history.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.accustomtree.accustom.activity.EditorActivity;
import com.example.accustomtree.accustom.activity.HistoryListAvtivity;
import com.example.accustomtree.accustom.activity.HomepageActivity;
import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.bean.UserAccustomRecordBean;
import com.example.accustomtree.bean.UserAccustomRecordBean.UserAccustomBean;
import com.example.accustomtree.bean.UserAccustomRecordBean.UserAccustomBean.AccustomRecordBean;
import com.example.accustomtree.bean.UserAccustomsBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.AsyncImageLoaders;
import com.example.accustomtree.utils.CircularImage;
import com.example.accustomtree.utils.Utils;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ContactsFragment extends Fragment implements View.OnClickListener {
	LinearLayout guanzhu, fans;
	private ATPApplication app;
	private TextView contacts_username, contacts_usertag, contacts_bianji,
			contacts_xiguan, contacts_guanzhu, contacts_fensi,contacts_usersex;
	private CircularImage contacts_headerview;
	private ListView mListView;
	/**
	 * The handler swaps in a new list object rather than copying into this one, and the adapter
	 * always reads the current reference.
	 */
	private List<UserAccustomBean> mList = new ArrayList<UserAccustomBean>();
	private AsyncImageLoaders imageLoader;
	private Handler mHandler;

	private BaseAdapter myAdapter = new BaseAdapter() {
		// Used only from getView on the main thread to format today's date as year.month.day.
		private SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_homepage_list, null);
				viewHolder = new ViewHolder();
				viewHolder.accustomName = (TextView) convertView
						.findViewById(R.id.item_title);
				viewHolder.postTime = (TextView) convertView
						.findViewById(R.id.contacts_item_posttime);
				viewHolder.timeLength = (TextView) convertView
						.findViewById(R.id.item_time);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.contacts_item_postname);
				viewHolder.layouts[0] = (FrameLayout) convertView
						.findViewById(R.id.framelayout1);
				viewHolder.layouts[1] = (FrameLayout) convertView
						.findViewById(R.id.framelayout2);
				viewHolder.layouts[2] = (FrameLayout) convertView
						.findViewById(R.id.framelayout3);
				viewHolder.contents[0] = (TextView) convertView
						.findViewById(R.id.item_content1);
				viewHolder.contents[1] = (TextView) convertView
						.findViewById(R.id.item_content2);
				viewHolder.contents[2] = (TextView) convertView
						.findViewById(R.id.item_content3);
				viewHolder.times[0] = (TextView) convertView
						.findViewById(R.id.item_child_time1);
				viewHolder.times[1] = (TextView) convertView
						.findViewById(R.id.item_child_time2);
				viewHolder.times[2] = (TextView) convertView
						.findViewById(R.id.item_child_time3);
				viewHolder.imgs[0] = (ImageView) convertView
						.findViewById(R.id.item_img1);
				viewHolder.imgs[1] = (ImageView) convertView
						.findViewById(R.id.item_img2);
				viewHolder.imgs[2] = (ImageView) convertView
						.findViewById(R.id.item_img3);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			UserAccustomBean accustom = (UserAccustomBean) getItem(position);
			viewHolder.accustomName.setText(accustom.title);

			String currentTime = format.format(new Date());
			String createTime = mList.get(position).createtime;
			// The line shows the server's createtime string, a dash, today's date and the kept-day
			// count.
			viewHolder.timeLength.setText(createTime + "-" + currentTime + " 共坚持了"
					+ accustom.keepday + "天");
			// Record i fills slot i of the fixed three-slot arrays, so listsing must hold at most
			// three records or the index goes out of bounds.
			for (int i = 0; i < accustom.listsing.size(); i++) {
				final AccustomRecordBean record = accustom.listsing.get(i);
				viewHolder.layouts[i].setVisibility(View.VISIBLE);
				viewHolder.contents[i].setText(record.content);
				viewHolder.times[i].setText(record.createtime);
				viewHolder.imgs[i].setTag(record.imgurl);
				Object headerTag = viewHolder.imgs[i].getTag();
				if (headerTag != null) {
					String headerUrl = (String) viewHolder.imgs[i].getTag();
					if (headerUrl.equals(record.imgurl)) {
					}
				}

				// Clearing the drawable first stops a recycled row from briefly showing the
				// previous row's image. The tag records which URL this slot now belongs to.
				viewHolder.imgs[i].setImageDrawable(null);
				viewHolder.imgs[i].setTag(record.imgurl);
				Utils.showImage(record.imgurl, viewHolder.imgs[i]);

			}
			// Unused slots are made INVISIBLE, so they keep their space in the layout. With an
			// empty listsing all three are hidden, so a recycled row shows none of its old records.
			if (accustom.listsing.size() == 0) {
				viewHolder.layouts[0].setVisibility(View.INVISIBLE);
				viewHolder.layouts[1].setVisibility(View.INVISIBLE);
				viewHolder.layouts[2].setVisibility(View.INVISIBLE);
			} else if (accustom.listsing.size() == 1) {
				viewHolder.layouts[1].setVisibility(View.INVISIBLE);
				viewHolder.layouts[2].setVisibility(View.INVISIBLE);

			} else if (accustom.listsing.size() == 2) {
				viewHolder.layouts[1].setVisibility(View.VISIBLE);
				viewHolder.layouts[2].setVisibility(View.INVISIBLE);

			} else if (accustom.listsing.size() == 3) {
				viewHolder.layouts[1].setVisibility(View.VISIBLE);
				viewHolder.layouts[2].setVisibility(View.VISIBLE);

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
		// Must come first: getData and getDatas below pass mHandler.
		initHandler();
		app = (ATPApplication) getActivity().getApplication();
		View view = inflater.inflate(R.layout.fragment_contacts, null);
		initView(view);
		getData();
		getDatas();
		imageLoader = new AsyncImageLoaders(getActivity());
		return view;
	}

	private void initHandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1001:
					UserAccustomRecordBean bean = (UserAccustomRecordBean) msg.obj;
					// The parsed result replaces mList outright.
					mList = bean.result;
					myAdapter.notifyDataSetChanged();
					break;
				case 1002:
					UserAccustomsBean beans = (UserAccustomsBean) msg.obj;
					contacts_xiguan.setText(beans.habitcount);
					contacts_guanzhu.setText(beans.friendcount);
					contacts_fensi.setText(beans.fanscount);
					break;
				default:
					break;
				}

			}

		};
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reading app.user here picks up profile changes made on another screen; only the
		// counters are refetched, not the habit list.
		initData();
		getDatas();
	}

	private void getDatas() {
		String url = "gethaibitfanscount";
		HashMap<String, String> map = new HashMap<>();
		map.put("user_id", app.user.local_userId);
		map.put("usercode", app.user.userId);
		// The anonymous subclass keeps the generic type at runtime, so the network layer can parse
		// the JSON reply into UserAccustomsBean.
		TypeToken<UserAccustomsBean> type = new TypeToken<UserAccustomsBean>() {
		};
		MyProtocol.requestFromNet(mHandler, 1002, map, url,
				getActivity(), true, type);
	}

	class ViewHolder {
		TextView accustomName;
		TextView postTime;
		TextView title;
		TextView timeLength;
		TextView totalTime;
		/**
		 * Three slots per row, matching framelayout1 to 3, item_content1 to 3, item_child_time1 to
		 * 3 and item_img1 to 3.
		 */
		FrameLayout[] layouts = new FrameLayout[3];
		TextView[] contents = new TextView[3];
		TextView[] times = new TextView[3];
		ImageView img;
		ImageView[] imgs = new ImageView[3];

	}

	private void initView(View view) {
		contacts_username = (TextView) view
				.findViewById(R.id.contacts_username);
		contacts_usertag = (TextView) view.findViewById(R.id.contacts_usertag);
		contacts_headerview = (CircularImage) view
				.findViewById(R.id.contacts_headerview);
		contacts_bianji = (TextView) view.findViewById(R.id.contacts_bianji);
		contacts_xiguan = (TextView) view.findViewById(R.id.contacts_xiguan);
		contacts_fensi = (TextView) view.findViewById(R.id.contacts_fensi);
		contacts_guanzhu = (TextView) view.findViewById(R.id.contacts_guanzhu);
		contacts_usersex=(TextView) view.findViewById(R.id.contacts_usersex);
		guanzhu = (LinearLayout) view.findViewById(R.id.guanzhu);
		fans = (LinearLayout) view.findViewById(R.id.fans);
		guanzhu.setOnClickListener(this);
		fans.setOnClickListener(this);
		mListView = (ListView) view.findViewById(R.id.contacts_accustom_list);
		mListView.setAdapter(myAdapter);
		contacts_bianji.setOnClickListener(this);
		initData();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				UserAccustomBean bean = (UserAccustomBean) myAdapter
						.getItem(position);
				Intent intent = new Intent(getActivity(),
						HistoryListAvtivity.class);
				intent.putExtra("id", bean.habit_id);
				intent.putExtra("userId", app.user.local_userId);
				// Logs the habit id about to be opened.
				Log.e("id", bean.habit_id + "");
				startActivity(intent);
			}
		});
	}

	private void getData() {
		String url = "gethabitlistByuser";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_id", app.user.local_userId);
		TypeToken<UserAccustomRecordBean> type = new TypeToken<UserAccustomRecordBean>() {
		};
		MyProtocol.requestFromNet(mHandler, 1001, map, url,
				getActivity(), true, type);
	}

	private void initData() {
		// A null user leaves the header empty. The request and click code still reads app.user
		// without this check.
		if (app.user != null) {
			contacts_username.setText(app.user.nickname);
			contacts_usertag.setText(app.user.tag);
			// Only the exact string "男" picks e_03; any other value, null included, picks e_05.
			if ("男".equals(app.user.sex)){
				contacts_usersex.setBackgroundResource(R.drawable.e_03);
			}else{
				contacts_usersex.setBackgroundResource(R.drawable.e_05);
			}
			Utils.showImage(app.user.headimgurl, contacts_headerview);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_bianji:
			startActivity(new Intent(getActivity(), EditorActivity.class));
			break;
		// Both the following and fans entries open HomepageActivity with panduan "2" and the
		// user's two ids. Only the following entry also sends biaoshi "0".
		case R.id.guanzhu:
			Intent intentg = new Intent(getActivity(), HomepageActivity.class);
			intentg.putExtra("name", "关注");
			intentg.putExtra("panduan", "2");
			intentg.putExtra("biaoshi", "0");
			intentg.putExtra("userId", app.user.userId);
			intentg.putExtra("userIds", app.user.local_userId);
			startActivity(intentg);

			break;
		case R.id.fans:
			Intent intentf = new Intent(getActivity(), HomepageActivity.class);
			intentf.putExtra("name", "粉丝");
			intentf.putExtra("userId", app.user.userId);
			intentf.putExtra("userIds", app.user.local_userId);
			intentf.putExtra("panduan", "2");
			startActivity(intentf);

			break;
		}

	}

}
