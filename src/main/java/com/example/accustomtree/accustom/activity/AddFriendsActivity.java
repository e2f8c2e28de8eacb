/*
 * Lists people to follow. On open, and whenever the search box is emptied, it asks the server for
 * recommendations (reply 1001); any other text triggers a nickname search (reply 1002). Both
 * replies replace the shared list that FriendAdapter draws, and the add_head header is shown only
 * for recommendations. Tapping a row opens that person's home page with their name, id and code.
 * Tapping the follow button sends two requests, and when the 1003 reply arrives the remembered row
 * is marked as followed. initHandler must run before the first request, since every reply is
 * delivered through handler.
 */
package com.example.accustomtree.accustom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.accustomtree.R;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.bean.FriendBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.CircularImage;
import com.example.accustomtree.utils.ToastUtils;
import com.example.accustomtree.utils.Utils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 添加好友：没有搜索文字时显示推荐好友，输入昵称时显示搜索结果；可关注列表中的人，点行进入其个人主页。
 */
public class AddFriendsActivity extends BaseActivity {
	private EditText search_edittext;
	private LinearLayout add_head;
	private ListView friend_list;
	/**
	 * This is the one list the adapter reads; replies clear and refill it in place, so the adapter
	 * never needs a new reference.
	 */
	private List<FriendBean.FriendInfo> list = new ArrayList<FriendBean.FriendInfo>();
	private FriendAdapter adapter;
	/** 正在关注的那一行，addFriends 成功后标记为已关注 */
	private FriendBean.FriendInfo following;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfriend);
		setLeft(true, true, "添加好友");
		initHandler();
		initView();
		getRecommend();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1001:// 推荐好友
					case 1002:// 搜索结果
						FriendBean bean = (FriendBean) msg.obj;
						// The old results are dropped before the new ones are added, so a reply
						// fully replaces the list. A null result leaves the list empty, and the
						// empty view shows.
						list.clear();
						if (bean.result != null) {
							list.addAll(bean.result);
						}
						// E.g. typing a name brings a 1002 reply and hides the header; clearing
						// the text brings a 1001 reply and shows it again.
						add_head.setVisibility(msg.what == 1001 ? View.VISIBLE : View.GONE);
						adapter.notifyDataSetChanged();
						break;
					case 1003:// 关注成功
						// Only this one row object changes; notifying the adapter redraws its
						// button as 已关注.
						following.isMyFriend = "1";
						adapter.notifyDataSetChanged();
						ToastUtils.show(AddFriendsActivity.this, "关注成功");
						break;
				}
			}
		};
	}

	private void initView() {
		search_edittext = (EditText) findViewById(R.id.search_edittext);
		add_head = (LinearLayout) findViewById(R.id.add_head);
		friend_list = (ListView) findViewById(R.id.friend_list);
		// The ListView shows empty1 instead of rows whenever the adapter's count is zero.
		friend_list.setEmptyView(findViewById(R.id.empty1));
		adapter = new FriendAdapter();
		friend_list.setAdapter(adapter);
		friend_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes list directly because this ListView has no header rows.
				FriendBean.FriendInfo info = list.get(position);
				Intent intent = new Intent(AddFriendsActivity.this, PersonalHomePageActivity.class);
				intent.putExtra("user_name", info.uname);
				intent.putExtra("user_id", info.id);
				intent.putExtra("user_code", info.usercode);
				startActivity(intent);
			}
		});
		search_edittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed, so a box holding only spaces counts as empty.
				String name = s.toString().trim();
				// 清空搜索文字时回到推荐好友
				if (TextUtils.isEmpty(name)) {
					getRecommend();
				} else {
					// Each edit that leaves non-blank text sends its own search request.
					search(name);
				}
			}
		});
	}

	/**
	 * 推荐好友，结果为 1001
	 */
	private void getRecommend() {
		HashMap<String, String> map = new HashMap<String, String>();
		// The two user ids go under different keys: local_userId as user_id and userId as
		// usercode, the same pairing used by the follow requests below.
		map.put("user_id", application.user.local_userId);
		map.put("usercode", application.user.userId);
		TypeToken<FriendBean> typeToken = new TypeToken<FriendBean>() {
		};
		// The TypeToken lets MyProtocol parse the reply into a FriendBean, which handleMessage
		// casts back from msg.obj.
		MyProtocol.requestFromNet(handler, 1001, map, MyProtocol.HABIT_GETRECOMMENDFRIENDLIST, this, true, typeToken);
	}

	/**
	 * 按昵称搜索用户，结果为 1002
	 */
	private void search(String name) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uname", name);
		map.put("usercode", application.user.userId);
		TypeToken<FriendBean> typeToken = new TypeToken<FriendBean>() {
		};
		MyProtocol.requestFromNet(handler, 1002, map, MyProtocol.HABIT_SEARCHFRIEND, this, true, typeToken);
	}

	/**
	 * 关注：好友关系（addFriends，回复 1003）和粉丝关系（addfans，回复 1004）各一次请求
	 */
	private void focus(FriendBean.FriendInfo info) {
		// handleMessage reads this field, not the message, to find the row to mark as followed.
		following = info;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("usercode", application.user.userId);
		map.put("friendusercode", info.usercode);
		MyProtocol.requestFromNet(handler, 1003, map, MyProtocol.USER_ADDFRIEND, this, false);

		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("user_id", info.id);
		maps.put("fans_id", application.user.local_userId);
		// handleMessage has no case for 1004, so this reply changes nothing on screen.
		MyProtocol.requestFromNet(handler, 1004, maps, MyProtocol.CHAT_addfans, this, false);
	}

	@Override
	public void onClick(View v) {
	}

	private class FriendAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are inflated once and then reused; the holder saves the findViewById lookups
			// for recycled rows.
			if (convertView == null) {
				convertView = LayoutInflater.from(AddFriendsActivity.this).inflate(R.layout.item_friend_list, null);
				viewHolder = new ViewHolder();
				viewHolder.header = (CircularImage) convertView.findViewById(R.id.friend_list_img);
				viewHolder.name = (TextView) convertView.findViewById(R.id.friend_name);
				viewHolder.introduce = (TextView) convertView.findViewById(R.id.friend_introduce);
				viewHolder.praise_focus = (TextView) convertView.findViewById(R.id.praise_focus);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final FriendBean.FriendInfo info = list.get(position);
			viewHolder.name.setText(info.uname);
			viewHolder.introduce.setText(info.signature);
			Utils.showImage(info.imgsrc, viewHolder.header);
			viewHolder.praise_focus.setVisibility(View.VISIBLE);
			// A recycled row may still carry another person's state, so both branches reset text,
			// background and listener. Followed rows get a null listener, so tapping them does
			// nothing.
			if ("1".equals(info.isMyFriend)) {
				viewHolder.praise_focus.setText("已关注");
				viewHolder.praise_focus.setBackgroundResource(R.drawable.btn_gray_shape_radius);
				viewHolder.praise_focus.setOnClickListener(null);
			} else {
				viewHolder.praise_focus.setText("关注");
				viewHolder.praise_focus.setBackgroundResource(R.drawable.btn_shape_radius);
				viewHolder.praise_focus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// info is final and captured on each bind, so the button always acts on
						// the person currently shown in this row, even after recycling.
						focus(info);
					}
				});
			}
			return convertView;
		}
	}

	class ViewHolder {
		CircularImage header;
		TextView name;
		TextView introduce;
		TextView praise_focus;
	}
}
