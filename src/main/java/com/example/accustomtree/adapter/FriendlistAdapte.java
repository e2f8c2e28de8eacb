/*
 * Binds each FriendInfo row (name, signature, avatar) and, when the list may be edited, a follow
 * or unfollow button. A click starts a two-step exchange: the friend relation request goes out
 * with focusHandler as its callback, and its reply (what 1) triggers the fans relation request.
 * That second reply (what 2) calls onChanged. currentInfo carries the clicked row between the
 * steps, so the second request uses whichever row was clicked last. Subclasses override
 * isFollowed, fansId and onChanged to change which request is chosen and what the host is told.
 */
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
 * 子类可改：哪一行算已关注（决定按钮和请求）、粉丝关系里的 fans_id、改好之后发给宿主的消息。
 */
public class FriendlistAdapte extends BaseAdapter {
	private Activity activity;
	/**
	 * Protected so that subclasses can send their own messages to the host from onChanged.
	 */
	protected Handler handler;
	private List<FriendBean.FriendInfo> mList;
	/** 每行是否有改关系的按钮 */
	private boolean canChange;
	/**
	 * Holds the signed-in user, whose ids go into both requests.
	 */
	private ATPApplication app;
	/** 正在改关系的那一行 */
	private FriendBean.FriendInfo currentInfo;

	/** 好友列表页：自己的关注列表 */
	public FriendlistAdapte(Activity activity, Handler handler, List<FriendBean.FriendInfo> list) {
		// Passing "0" makes canChange true, so every row gets the button.
		this(activity, handler, list, "0");
	}

	public FriendlistAdapte(Activity activity, Handler handler, List<FriendBean.FriendInfo> list, String biaoshi) {
		// Only exactly "0" turns the button on; null or any other value, such as "1", gives a
		// read-only list.
		this(activity, handler, list, "0".equals(biaoshi));
	}

	/**
	 * Subclasses decide canChange themselves. The Activity serves as the Context for inflating and
	 * for requests, and its Application must be an ATPApplication or the cast fails.
	 */
	protected FriendlistAdapte(Activity activity, Handler handler, List<FriendBean.FriendInfo> list, boolean canChange) {
		this.activity = activity;
		this.handler = handler;
		this.mList = list;
		this.canChange = canChange;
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
		// The tree drawable is set first, so a recycled row starts from the default image before
		// showImage is asked for info.imgsrc.
		holder.header.setImageResource(R.drawable.tree);
		Utils.showImage(info.imgsrc, holder.header);
		// 只有自己的列表能改关系
		if (canChange) {
			holder.praise_focus.setVisibility(View.VISIBLE);
			// isFollowed chooses both this label and the request in focusFriend, so the button
			// text and the action always agree.
			if (isFollowed(info)) {
				holder.praise_focus.setText("取消关注");
				holder.praise_focus.setBackgroundResource(R.drawable.btn_gray_shape_radius);
			} else {
				holder.praise_focus.setText("关注");
				holder.praise_focus.setBackgroundResource(R.drawable.btn_shape_radius);
			}
			// A fresh listener is set on every bind, because a recycled button would otherwise act
			// on the row it was first bound to. The final info is captured, so the click uses this
			// position's item.
			holder.praise_focus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					focusFriend(info);
				}
			});
		} else {
			// GONE rather than INVISIBLE, so the row leaves no space for the button.
			holder.praise_focus.setVisibility(View.GONE);
		}
		return convertView;
	}

	/** 自己的关注列表里每一行都已关注 */
	protected boolean isFollowed(FriendBean.FriendInfo info) {
		// In the base list every row is someone the user follows, so the button always reads 取消关注
		// and a click always cancels.
		return true;
	}

	/** 粉丝关系里的粉丝：签到用户自己 */
	protected String fansId() {
		return app.user.local_userId;
	}

	/** 关系已改，让宿主清空重载 */
	protected void onChanged() {
		handler.sendEmptyMessage(1002);
	}

	/**
	 * 已关注则 removeFriends，否则 addFriends（关注关系）；回来后再 delfans 或 addfans（粉丝关系）
	 */
	private void focusFriend(FriendBean.FriendInfo info) {
		currentInfo = info;
		// Example: with the base isFollowed returning true, a click posts usercode and
		// friendusercode to USER_CANCELFRIEND, and the next step then uses CHAT_delfans.
		String url = isFollowed(info) ? MyProtocol.USER_CANCELFRIEND : MyProtocol.USER_ADDFRIEND;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("usercode", app.user.userId);
		map.put("friendusercode", info.usercode);
		// The reply comes back to focusHandler with what 1, which starts the second step.
		MyProtocol.requestFromNet(focusHandler, 1, map, url, activity, false);
	}

	/**
	 * Created as a field, so it is bound to the Looper of the thread that constructs the adapter.
	 */
	private Handler focusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// isFollowed is asked again after the first reply. Nothing here changes the row in
				// between, so both steps pick the same direction.
				String url = isFollowed(currentInfo) ? MyProtocol.CHAT_delfans : MyProtocol.CHAT_addfans;
				HashMap<String, String> map = new HashMap<String, String>();
				// The row's id goes in as user_id and fansId supplies the follower. In the base
				// class that is local_userId, while the first step sent userId.
				map.put("user_id", currentInfo.id);
				map.put("fans_id", fansId());
				MyProtocol.requestFromNet(focusHandler, 2, map, url, activity, false);
				break;
			case 2:
				// Only what 2 reaches the host; any other what value is ignored here, so the list
				// stays as it is.
				onChanged();
				break;
			}
		}
	};
}
