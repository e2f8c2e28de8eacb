/*
 * Lists the people the user has exchanged private messages with, each shown with a preview of the
 * last message. getList asks the server for the partners. For each one, handleResult looks up the
 * local chat conversation by "usercode" and keeps the partner only if isHaveMessageHistory returns
 * a preview, which is stored as "lastContent". myAdapter draws mList, and tapping a row opens
 * HuanXinChatActivity for that partner as a private chat.
 */
package com.example.accustomtree;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.example.accustomtree.accustom.activity.HuanXinChatActivity;
import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.bean.FriendBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.CircularImage;
import com.example.accustomtree.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 私信
 * 
 * 
 */
public class PrivateLetterFragment extends Fragment {
	private ATPApplication app;
	private ListView letter_list;
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_privateletter, null);
		app = (ATPApplication) getActivity().getApplication();
		// A view made again loads the partners again, in place of those kept from before.
		mList.clear();
		initView(view);
		getList();
		return view;
	}

	private void getList() {
		String url = "getprivatemessageuserlist";
		HashMap<String, String> map = new HashMap<String, String>();
		// Keyed "userid" and filled from userId, unlike the notice screen, which sends
		// local_userId under "user_id".
		map.put("userid", app.user.userId);
		MyProtocol.requestFromNet(mHandler, 1001, map, url,
				getActivity(), true);
	}

	private void initView(View view) {
		letter_list = (ListView) view.findViewById(R.id.letter_list);
		letter_list.setAdapter(myAdapter);
		letter_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) myAdapter
						.getItem(position);
				Intent intent = new Intent(getActivity(),
						HuanXinChatActivity.class);
				
				// FriendInfo is an inner class, so a FriendBean is created only to build it; just
				// uname and usercode are filled.
				FriendBean.FriendInfo info = new FriendBean().new FriendInfo();
				info.uname = map.get("uname");
				info.usercode = map.get("usercode");
				Bundle bundle = new Bundle();
				bundle.putSerializable("friend", info);
				intent.putExtras(bundle);
				// The intent carries the partner under "friend" and isPrivateChat set to true.
				intent.putExtra("isPrivateChat", true);
				startActivity(intent);
			}

		});
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1001) {
				BaseBean bean = (BaseBean) msg.obj;
				if (bean != null) {
					// A reply with no "result" leaves the list unchanged.
					if (bean.getDataMap().get("result") != null) {
						@SuppressWarnings("unchecked")
						List<Map<String, String>> list = (List<Map<String, String>>) bean
								.getDataMap().get("result");
						handleResult(list);
					}
				}
			}
		}
	};

	private List<Map<String, String>> handleResult(
			List<Map<String, String>> list) {// usercode
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Map<String, String> map = list.get(i);
				String userCode = map.get("usercode");
				// Partners with no local conversation, or whose last message is not text, image or
				// voice, get null here and are left out.
				String last = isHaveMessageHistory(userCode);
				if (!TextUtils.isEmpty(last)) {
					map.put("lastContent", last);
					mList.add(map);
				}
			}
			// Runs once after the loop, and only when the reply had rows.
			myAdapter.notifyDataSetChanged();
		}
		return result;
	}

	/**
	 * Returns null when the conversation is missing or empty; otherwise it reads only the newest
	 * message.
	 */
	private String isHaveMessageHistory(String code) {
		EMConversation con = EMChatManager.getInstance().getConversation(code);
		if (con != null && con.getAllMsgCount() > 0) {
			List<EMMessage> msList = con.getAllMessages();

			if (msList != null && msList.size() > 0) {
				EMMessage msg = msList.get(msList.size() - 1);// 获取最后一位
				if (msg.getType() == EMMessage.Type.TXT) {
					String content = msList.get(msList.size() - 1).getBody()
							.toString();
					// The split with limit 2 cuts at the first colon only, so a body string
					// "a:b:c" gives "b:c".
					return content.split(":", 2)[1];
				} else if (msg.getType() == EMMessage.Type.IMAGE) {
					// Image and voice messages get fixed labels in place of text.
					return "[图片]";
				} else if (msg.getType() == EMMessage.Type.VOICE) {
					return "[语音]";
				}
			}
		}
		return null;
	}

	/**
	 * Holds one row's views so that a recycled row skips the findViewById calls.
	 */
	class ViewHolder {
		CircularImage header_img;
		TextView header_name;
		TextView chat_content;
	}

	private BaseAdapter myAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_letter, null);
				viewHolder = new ViewHolder();
				viewHolder.header_img = (CircularImage) convertView
						.findViewById(R.id.letter_item_headerimg);
				viewHolder.header_name = (TextView) convertView
						.findViewById(R.id.header_name);
				viewHolder.chat_content = (TextView) convertView
						.findViewById(R.id.header_content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			@SuppressWarnings("unchecked")
			Map<String, String> data = (Map<String, String>) getItem(position);
			Utils.showImage(data.get("imgsrc"), viewHolder.header_img);

			if (!TextUtils.isEmpty(data.get("uname"))) {
				viewHolder.header_name.setText(data.get("uname"));
			} else {
				// Clearing the name stops a recycled row from showing the previous partner's name.
				viewHolder.header_name.setText("");
			}
			if (!TextUtils.isEmpty(data.get("lastContent"))) {
				String s = data.get("lastContent");
				// Drops the first and last character of the preview, so "[图片]" shows as 图片. Every
				// row here has lastContent, because handleResult adds no others.
				viewHolder.chat_content.setText(s.substring(1, s.length() - 1));
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id.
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
}
