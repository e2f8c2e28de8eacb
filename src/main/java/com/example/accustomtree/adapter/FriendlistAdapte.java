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
 * 关注列表：签到用户自己关注的人。biaoshi "0" 表示自己的关注列表，每行可取消关注；
 * 取消成功后给宿主 handler 发 1002，宿主清空并重新加载。
 */
public class FriendlistAdapte extends BaseAdapter {
	private Activity activity;
	private Handler handler;
	private List<FriendBean.FriendInfo> mList;
	private String biaoshi;
	private ATPApplication app;
	/** 正在取消关注的那一行 */
	private FriendBean.FriendInfo currentInfo;

	/** 好友列表页：自己的关注列表 */
	public FriendlistAdapte(Activity activity, Handler handler, List<FriendBean.FriendInfo> list) {
		this(activity, handler, list, "0");
	}

	public FriendlistAdapte(Activity activity, Handler handler, List<FriendBean.FriendInfo> list, String biaoshi) {
		this.activity = activity;
		this.handler = handler;
		this.mList = list;
		this.biaoshi = biaoshi;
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_friend_list, null);
			holder = new ViewHolder();
			holder.header = (CircularImage) convertView.findViewById(R.id.friend_list_img);
			holder.name = (TextView) convertView.findViewById(R.id.friend_name);
			holder.introduce = (TextView) convertView.findViewById(R.id.friend_introduce);
			holder.praise_focus = (TextView) convertView.findViewById(R.id.praise_focus);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final FriendBean.FriendInfo info = mList.get(position);
		holder.name.setText(info.uname);
		holder.introduce.setText(info.signature);
		holder.header.setImageResource(R.drawable.tree);
		Utils.showImage(info.imgsrc, holder.header);
		// 只有自己的关注列表能取消关注
		if ("0".equals(biaoshi)) {
			holder.praise_focus.setVisibility(View.VISIBLE);
			holder.praise_focus.setText("取消关注");
			holder.praise_focus.setBackgroundResource(R.drawable.btn_gray_shape_radius);
			holder.praise_focus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeFriend(info);
				}
			});
		} else {
			holder.praise_focus.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * 先 removeFriends（关注关系），回来后再 delfans（粉丝关系）
	 */
	private void removeFriend(FriendBean.FriendInfo info) {
		currentInfo = info;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("usercode", app.user.userId);
		map.put("friendusercode", info.usercode);
		MyProtocol.requestFromNet(focusHandler, 1, map, MyProtocol.USER_CANCELFRIEND, activity, false);
	}

	private Handler focusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("user_id", currentInfo.id);
				map.put("fans_id", app.user.local_userId);
				MyProtocol.requestFromNet(focusHandler, 2, map, MyProtocol.CHAT_delfans, activity, false);
				break;
			case 2:
				// 关系已改，让宿主清空重载
				handler.sendEmptyMessage(1002);
				break;
			}
		}
	};
}
