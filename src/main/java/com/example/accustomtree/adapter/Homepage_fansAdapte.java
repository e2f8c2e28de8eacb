package com.example.accustomtree.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.accustomtree.R;
import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.bean.FriendBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.CircularImage;
import com.example.accustomtree.utils.Utils;

import java.util.HashMap;
import java.util.List;

/**
 * 粉丝列表。panduan "2" 是自己的粉丝（从"我"进入），每行可回关或取消关注：isMyFriend "1"
 * 表示已关注对方。panduan "1" 是别人的粉丝，只显示。关系改好后给宿主 handler 发 1003（提示成功）
 * 和 1002（清空重载）。
 */
public class Homepage_fansAdapte extends BaseAdapter {
	private Activity activity;
	private Handler handler;
	private List<FriendBean.FriendInfo> mList;
	/** 列表主人的本地 id，自己的列表里就是操作者 */
	private String userId;
	private String panduan;
	private ATPApplication app;
	/** 正在操作的那一行 */
	private FriendBean.FriendInfo currentInfo;

	public Homepage_fansAdapte(Activity activity, Handler handler, List<FriendBean.FriendInfo> list, String userId, String panduan) {
		this.activity = activity;
		this.handler = handler;
		this.mList = list;
		this.userId = userId;
		this.panduan = panduan;
		this.app = (ATPApplication) activity.getApplication();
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
		FansViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_friend_list, null);
			holder = new FansViewHolder();
			holder.header = (CircularImage) convertView.findViewById(R.id.friend_list_img);
			holder.name = (TextView) convertView.findViewById(R.id.friend_name);
			holder.introduce = (TextView) convertView.findViewById(R.id.friend_introduce);
			holder.praise_focus = (TextView) convertView.findViewById(R.id.praise_focus);
			convertView.setTag(holder);
		} else {
			holder = (FansViewHolder) convertView.getTag();
		}
		final FriendBean.FriendInfo info = mList.get(position);
		holder.name.setText(info.uname);
		holder.introduce.setText(info.signature);
		holder.header.setImageResource(R.drawable.tree);
		Utils.showImage(info.imgsrc, holder.header);
		if ("2".equals(panduan)) {
			holder.praise_focus.setVisibility(View.VISIBLE);
			if ("1".equals(info.isMyFriend)) {
				holder.praise_focus.setText("取消关注");
				holder.praise_focus.setBackgroundResource(R.drawable.btn_gray_shape_radius);
			} else {
				holder.praise_focus.setText("关注");
				holder.praise_focus.setBackgroundResource(R.drawable.btn_shape_radius);
			}
			holder.praise_focus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					focusFriend(info);
				}
			});
		} else {
			holder.praise_focus.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * 已关注则 removeFriends，否则 addFriends；回来后再改粉丝关系
	 */
	private void focusFriend(FriendBean.FriendInfo info) {
		currentInfo = info;
		String url = "1".equals(info.isMyFriend) ? MyProtocol.USER_CANCELFRIEND : MyProtocol.USER_ADDFRIEND;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("usercode", app.user.userId);
		map.put("friendusercode", info.usercode);
		MyProtocol.requestFromNet(focusHandler, 1, map, url, activity, false);
	}

	private Handler focusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String url = "1".equals(currentInfo.isMyFriend) ? MyProtocol.CHAT_delfans : MyProtocol.CHAT_addfans;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("user_id", currentInfo.id);
				map.put("fans_id", userId);
				MyProtocol.requestFromNet(focusHandler, 2, map, url, activity, false);
				break;
			case 2:
				handler.sendEmptyMessage(1003);
				handler.sendEmptyMessage(1002);
				break;
			}
		}
	};
}
