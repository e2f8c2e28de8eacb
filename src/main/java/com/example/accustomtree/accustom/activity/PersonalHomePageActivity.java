/*
 * Shows another user's profile: avatar, name, habit, following and fan counts, and that user's
 * habits, each with up to three recent records. onCreate reads the user_name, user_id and
 * user_code extras, and getData loads the page, whose reply (what 1001) fills the header and the
 * list. Following is a two-step exchange on mHandler. focus sends addFriends or removeFriends,
 * that reply calls faces to send addfans or delfans, and the second reply flips isMyfens, updates
 * the button label and fetches fresh counts through getDatas (what 1006).
 */
package com.example.accustomtree.accustom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.accustomtree.R;
import com.example.accustomtree.activity.utils.XListView;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.bean.FriendBean;
import com.example.accustomtree.bean.UserAccustomRecordBean;
import com.example.accustomtree.bean.UserAccustomRecordBean.UserAccustomBean;
import com.example.accustomtree.bean.UserAccustomRecordBean.UserAccustomBean.AccustomRecordBean;
import com.example.accustomtree.bean.UserAccustomsBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.CircularImage;
import com.example.accustomtree.utils.Utils;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 个人主页
 */
public class PersonalHomePageActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private XListView xListView;
	private String userName;
	private String userId;
	private String userCode;
	/**
	 * True when application.user follows this profile. It is set from isgz on load and flipped by
	 * the addFriends and removeFriends replies. focus uses it to choose the request, and
	 * toggleButton uses it for the label.
	 */
	private boolean isMyFriend = false;
	/**
	 * Chooses addfans or delfans in faces; set together with isMyFriend on load, then flipped only
	 * by the fan replies.
	 */
	private boolean isMyfens = false;
	private Handler mHandler;
	UserAccustomRecordBean bean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalhomepage);
		// Intent传值
		userName = getIntent().getStringExtra("user_name");
		userId = getIntent().getStringExtra("user_id");
		userCode = getIntent().getStringExtra("user_code");
		Log.e("userCode", "" + userCode);
		initHandler();
		setLeft(true, true, "个人主页");
		setRight(true, "私信", this);
		initView();
		getData();
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1001:
					// msg.obj already holds a UserAccustomRecordBean, parsed through the TypeToken
					// given in getData.
					bean = (UserAccustomRecordBean) msg.obj;
					// 判断是否关注
					String isgz = bean.isgz;
					Log.e("", "" + isgz);
					// Only isgz "1" marks the profile as followed; any other value or none leaves
					// both flags unchanged.
					if (!TextUtils.isEmpty(isgz) && "1".equals(isgz)) {

						isMyFriend = true;
						isMyfens = true;
					}
					toggleButton();
					Utils.showImage(bean.imgsrc, header);
					// Empty habit and following counts show "0"; the fan count is shown as sent.
					if (TextUtils.isEmpty(bean.habitcount)) {
						contacts_xiguan.setText("0");
					} else {
						contacts_xiguan.setText(bean.habitcount);
					}
					if (TextUtils.isEmpty(bean.friendcount)) {
						contacts_guanzhu.setText("0");
					} else {
						contacts_guanzhu.setText(bean.friendcount);
					}
					contacts_fensi.setText(bean.fanscount);
					fansCount = TextUtils.isEmpty(bean.fanscount) ? 0 : Integer.parseInt(bean.fanscount);
					// The counters friendCount and fansCount start from the server values and are then adjusted
					// locally by one on each follow or unfollow reply.
					friendCount = TextUtils.isEmpty(bean.friendcount) ? 0 : Integer.parseInt(bean.friendcount);
					homepage_name.setText(userName);
					// The list is rebuilt from result on each load rather than appended to.
					mList.clear();
					if (bean.result != null && bean.result.size() > 0) {
						mList.addAll(bean.result);
						myAdapter.notifyDataSetChanged();
					}
					break;
				case 1002:
					// A follow reply leaves the label unchanged for now. For a new follow isMyfens
					// is still false, so faces sends addfans, and the label changes when its reply
					// (1005) arrives.
					faces();
					friendCount++;
					isMyFriend = true;
					break;
				case 1003:
					// An unfollow reply clears isMyFriend; faces then sees isMyfens true, sends
					// delfans and waits for 1004.
					isMyFriend = false;
					friendCount--;
					faces();
					break;
				case 1004:
					isMyfens = false;
					fansCount--;
					biao = true;
					getDatas();
					toggleButton();
					break;
				case 1005:
					isMyfens = true;
					fansCount++;
					toggleButton();
					getDatas();
					biao = true;
					break;
				case 1006:
					// The 1006 reply replaces the following and fan texts with the server's counts
					// after each follow change.
					UserAccustomsBean beans =(UserAccustomsBean) msg.obj;
					String habitcount = beans.habitcount;
					String friendcount = beans.friendcount;
					String fanscount = beans.fanscount;
					contacts_guanzhu.setText(friendcount);
					contacts_fensi.setText(fanscount);
					break;
				default:
					break;
				}
			}
		};
	}

	private void toggleButton() {
		// The label depends on isMyFriend alone: "取消关注" when followed, "关注" otherwise.
		if (isMyFriend) {
			tv_guanzhu.setText("取消关注");
		} else {
			tv_guanzhu.setText("关注");
		};
	}

	/**
	 * Asks gethaibitfanscount for this profile's counts by user_id and usercode; the reply is
	 * parsed into UserAccustomsBean and handled as what 1006.
	 */
	private void getDatas() {
		String url = "gethaibitfanscount";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_id", userId);
		map.put("usercode", userCode);
		TypeToken<UserAccustomsBean> token = new TypeToken<UserAccustomsBean>() {
		};
		MyProtocol.requestFromNet(mHandler, 1006, map, url,
				PersonalHomePageActivity.this, true, token);
	}

	private void initView() {
		xListView = (XListView) findViewById(R.id.detail_list);
		xListView.setFooterDividersEnabled(false);
		xListView.setXListViewListener(this);
		// With pull load and pull refresh both off, the whole list comes from the single getData
		// reply.
		xListView.setPullLoadEnable(false);
		xListView.setPullRefreshEnable(false);
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem gets position - 1, so list position 1 maps to mList index 0, the first
				// habit.
				UserAccustomBean bean = (UserAccustomBean) myAdapter
						.getItem(position - 1);
				Intent intent = new Intent(PersonalHomePageActivity.this,
						HistoryListAvtivity.class);
				intent.putExtra("id", bean.habit_id);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}

		});
		header = (CircularImage) findViewById(R.id.homepage_headerview);
		guanzhu = (LinearLayout) findViewById(R.id.homepage_guanzhu);
		fans = (LinearLayout) findViewById(R.id.homepage_fans);
		tv_guanzhu = (TextView) findViewById(R.id.homepage_btn_guanzhu);
		contacts_fensi = (TextView) findViewById(R.id.contacts_fensi);
		contacts_xiguan = (TextView) findViewById(R.id.contacts_xiguan);
		contacts_guanzhu = (TextView) findViewById(R.id.contacts_guanzhu);
		homepage_name = (TextView) findViewById(R.id.homepage_name);
		homepage_tag = (TextView) findViewById(R.id.homepage_tag);
		header.setOnClickListener(this);
		guanzhu.setOnClickListener(this);
		fans.setOnClickListener(this);
		tv_guanzhu.setOnClickListener(this);
		xListView.setAdapter(myAdapter);
		// When userCode ends with application.user's userId, the follow button is hidden.
		if (userCode != null && userCode.endsWith(application.user.userId)) {
			tv_guanzhu.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Caches one row's views; the three-element arrays are the slots for up to three records of a
	 * habit.
	 */
	class ViewHolder {
		TextView accustomName;
		TextView title;
		TextView postTime;
		TextView timeLength;
		TextView totalTime;
		ImageView img;
		FrameLayout[] layouts = new FrameLayout[3];
		TextView[] contents = new TextView[3];
		TextView[] times = new TextView[3];
		ImageView[] imgs = new ImageView[3];
		LinearLayout bottom_layout;
	}

	private void getData() {
		String url = "getusersingdata";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_id", userId);
		// usercode1 is application.user's userId and usercode2 is the profile's code.
		map.put("usercode1", application.user.userId);
		map.put("usercode2", userCode);
		// The anonymous TypeToken subclass keeps the generic type, so Gson can parse the reply
		// into UserAccustomRecordBean.
		TypeToken<UserAccustomRecordBean> token = new TypeToken<UserAccustomRecordBean>() {
		};
		MyProtocol.requestFromNet(mHandler, 1001, map, url, this,
				true, token);
	}

	private List<UserAccustomBean> mList = new ArrayList<UserAccustomBean>();
	private BaseAdapter myAdapter = new BaseAdapter() {

		// Pattern for today's date, which ends each habit's time span.
		private SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new row is inflated and its views cached in a ViewHolder tag. A recycled row
			// reuses that holder, so every field below must be set again for each position.
			if (convertView == null) {
				convertView = LayoutInflater.from(PersonalHomePageActivity.this)
						.inflate(R.layout.item_homepage_list, null);
				viewHolder = new ViewHolder();
				viewHolder.accustomName = (TextView) convertView
						.findViewById(R.id.item_title);
				viewHolder.postTime = (TextView) convertView
						.findViewById(R.id.contacts_item_posttime);
				viewHolder.timeLength = (TextView) convertView
						.findViewById(R.id.item_time);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.contacts_item_postname);
				viewHolder.bottom_layout = (LinearLayout) convertView
						.findViewById(R.id.bottom_layout);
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
			String currentDate = format.format(new Date());
			// The span reads createtime, a dash, today's date, then the kept days; keepday "30"
			// ends the text with "共坚持了30天".
			viewHolder.timeLength.setText(accustom.createtime + "-"
					+ currentDate + " 共坚持了" + accustom.keepday + "天");
			// A habit with no records hides the whole bottom area.
			if (accustom.listsing.size() <= 0) {
				viewHolder.bottom_layout.setVisibility(View.GONE);
			} else {
				viewHolder.bottom_layout.setVisibility(View.VISIBLE);
			}
			// At most three records are shown: with five records only the first three fill slots 0
			// to 2.
			for (int i = 0; i < Math.min(accustom.listsing.size(), viewHolder.layouts.length); i++) {
				AccustomRecordBean bean = accustom.listsing.get(i);
				viewHolder.layouts[i].setVisibility(View.VISIBLE);
				viewHolder.contents[i].setText(bean.content);
				viewHolder.times[i].setText(bean.createtime);
				Utils.showImage(bean.imgurl, viewHolder.imgs[i]);
			}
			// 复用的视图中隐藏多余的记录
			for (int i = accustom.listsing.size(); i < viewHolder.layouts.length; i++) {
				// With two records slot 2 is hidden; with three or more records this loop does not
				// run.
				viewHolder.layouts[i].setVisibility(View.GONE);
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
	CircularImage header;
	LinearLayout guanzhu;
	LinearLayout fans;
	TextView tv_guanzhu;
	TextView homepage_name;
	TextView homepage_tag;
	TextView contacts_fensi;
	TextView contacts_xiguan;
	TextView contacts_guanzhu;
	private String signature;
	/**
	 * Gate for the follow button. onClick clears it when an exchange starts, and the 1004 and 1005
	 * replies set it again; until then, taps are ignored.
	 */
	boolean biao = true;
	int fansCount = 0, friendCount = 0;

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.right_text:
			// 跳转到聊天界面
			intent = new Intent(PersonalHomePageActivity.this,
					HuanXinChatActivity.class);
			// The chat screen receives the profile as a serialized FriendInfo holding only its
			// name and usercode. FriendInfo is an inner class, so it is created through a
			// FriendBean instance.
			FriendBean fb = new FriendBean();
			FriendBean.FriendInfo info = fb.new FriendInfo();
			info.uname = userName;
			info.usercode = userCode;
			// Serializable bundle 传值
			Bundle bundle = new Bundle();
			bundle.putSerializable("friend", info);
			intent.putExtras(bundle);
			intent.putExtra("isPrivateChat", true);
			startActivity(intent);
			break;
		case R.id.homepage_guanzhu:
			// 跳转个人关注界面
			Intent intentg = new Intent(this, HomepageActivitys.class);
			intentg.putExtra("name", "关注");
			intentg.putExtra("biaoshi", "1");
			intentg.putExtra("panduan", "1");
			// The userId extra carries the profile's code and userIds its id. The following list
			// differs from the fans list only by its name and biaoshi "1".
			intentg.putExtra("userId", userCode);
			intentg.putExtra("userIds", userId);
			startActivity(intentg);
			break;
		case R.id.homepage_fans:
			// 跳转个人粉丝界面
			Intent intentf = new Intent(this, HomepageActivitys.class);
			intentf.putExtra("name", "粉丝");
			intentf.putExtra("panduan", "1");
			intentf.putExtra("userId", userCode);
			intentf.putExtra("userIds", userId);
			startActivity(intentf);
			break;
		case R.id.homepage_btn_guanzhu:
			if (biao) {
				// 关注操作
				focus();
				biao = false;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sends addFriends (what 1002) when not yet following, else removeFriends (what 1003), with
	 * both users named by code: application.user's userId and the profile's userCode.
	 */
	private void focus() {
		// 关注操作
		int tag;
		String url;
		if (!isMyFriend) { // 关注
			url = "addFriends";
			tag = 1002;
		} else {
			// 取消关注
			url = "removeFriends";
			tag = 1003;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("usercode", application.user.userId);
		map.put("friendusercode", userCode);
		MyProtocol.requestFromNet(mHandler, tag, map, url, this,
				false);
	}

	/**
	 * Sends addfans (what 1005) when isMyfens is false, else delfans (what 1004). Unlike focus, it
	 * names both users by id: the profile's userId and application.user's local_userId.
	 */
	private void faces() {
		// 粉丝
		int tag1;
		String urlface;
		if (!isMyfens) {
			urlface = "addfans";
			tag1 = 1005;
		} else {
			urlface = "delfans";
			tag1 = 1004;
		}
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("user_id", userId);
		maps.put("fans_id", application.user.local_userId);
		MyProtocol.requestFromNet(mHandler, tag1, maps, urlface,
				this, false);
	}

}
