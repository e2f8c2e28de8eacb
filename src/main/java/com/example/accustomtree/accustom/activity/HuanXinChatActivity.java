/*
 * Runs a one-to-one text chat with the friend passed in the serializable "friend" extra, using the
 * SDK conversation keyed by that friend's usercode. refreshMessages reloads the whole
 * conversation, marks it read and scrolls to the end. It runs on resume, after each successful
 * send, and through a single static SDK listener whenever a new message arrives. The static
 * current field is set in onResume and cleared in onDestroy, so that listener reaches the latest
 * chat screen. A two-page face panel inserts emoticon text into the input, and each sent text is
 * also posted to the server.
 */
package com.example.accustomtree.accustom.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.example.accustomtree.R;
import com.example.accustomtree.adapter.ExpressionAdapter;
import com.example.accustomtree.adapter.ExpressionPagerAdapter;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.bean.FriendBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.CircularImage;
import com.example.accustomtree.utils.SmileUtils;
import com.example.accustomtree.utils.ToastUtils;
import com.example.accustomtree.utils.Utils;
import com.example.accustomtree.view.ExpandGridView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 和一位好友（extra "friend"）单聊：文字和表情，经环信发送，每条发出的消息也存到服务器。
 */
public class HuanXinChatActivity extends BaseActivity {
	/**
	 * 环信的事件监听无法注销，所以只注册一次，新消息交给当前打开的聊天页
	 */
	private static boolean listenerRegistered = false;
	/**
	 * Holds the chat screen that resumed last; the listener copies it to a local before use.
	 */
	private static HuanXinChatActivity current;

	private FriendBean.FriendInfo friend;
	private EMConversation conversation;
	private List<EMMessage> messages = new ArrayList<EMMessage>();
	private ListView chat_list;
	private EditText chat_input;
	private TextView chat_face;
	private LinearLayout ll_face_container;
	private ViewPager vPager;
	private List<String> reslist;// 表情图片集合
	private ChatAdapter adapter;
	private InputMethodManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		friend = (FriendBean.FriendInfo) getIntent().getSerializableExtra("friend");
		// The "friend" extra is required: a screen opened without it fails here on friend.uname.
		setLeft(true, true, friend.uname);
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The friend's usercode keys the conversation and is also the receiver that sendText sets.
		conversation = EMChatManager.getInstance().getConversation(friend.usercode);
		initView();
		initExpression();
		registerListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		current = this;
		refreshMessages();
	}

	/**
	 * registerListener is only called from onCreate, on the main thread, so two screens can't both
	 * pass the flag check.
	 */
	private static void registerListener() {
		if (listenerRegistered) {
			return;
		}
		listenerRegistered = true;
		EMChatManager.getInstance().registerEventListener(new EMEventListener() {
			@Override
			public void onEvent(EMNotifierEvent event) {
				// Only new-message events cause a refresh. The event's message itself is not read;
				// the current screen reloads its own conversation whoever the message is from.
				if (event.getEvent() == EMNotifierEvent.Event.EventNewMessage) {
					final HuanXinChatActivity activity = current;
					// isFinishing covers the gap between finish and onDestroy, when current still
					// points at the closing screen.
					if (activity != null && !activity.isFinishing()) {
						// runOnUiThread runs the refresh at once if already on the UI thread and
						// posts it otherwise, so the list and adapter are touched only there.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.refreshMessages();
							}
						});
					}
				}
			}
		});
	}

	private void initView() {
		chat_list = (ListView) findViewById(R.id.chat_list);
		chat_input = (EditText) findViewById(R.id.chat_input);
		chat_face = (TextView) findViewById(R.id.chat_face);
		ll_face_container = (LinearLayout) findViewById(R.id.ll_face_container);
		ll_face_container.setVisibility(View.GONE);
		vPager = (ViewPager) findViewById(R.id.vPager);
		adapter = new ChatAdapter();
		chat_list.setAdapter(adapter);
		// Clicks from the face button, the input and the send button all reach onClick, which
		// switches on the view id.
		chat_face.setOnClickListener(this);
		chat_input.setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.chat_face:// 表情栏开关
				if (ll_face_container.getVisibility() == View.VISIBLE) {
					ll_face_container.setVisibility(View.GONE);
				} else {
					// Opening the panel first hides the soft keyboard so the two don't stack;
					// tapping the input closes the panel again.
					manager.hideSoftInputFromWindow(chat_input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					ll_face_container.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.chat_input:
				ll_face_container.setVisibility(View.GONE);
				break;
			case R.id.btn_send:
				String text = chat_input.getText().toString();
				// A message of only spaces is not sent, but a non-blank message goes out
				// untrimmed.
				if (!TextUtils.isEmpty(text.trim())) {
					sendText(text);
				}
				break;
		}
	}

	/**
	 * 经环信发给好友，发送成功后显示并存到服务器
	 */
	private void sendText(final String text) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		message.setReceipt(friend.usercode);
		// The box is cleared as soon as sending starts, so after a failed send only the toast
		// remains.
		chat_input.setText("");
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshMessages();
						// Saving to the server happens only after the SDK reports success.
						saveToServer(text);
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, final String error) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(getApplication(), "发送失败：" + error);
					}
				});
			}
		});
	}

	/**
	 * 发出的消息存到服务器，私信列表由此知道聊天对象
	 */
	private void saveToServer(String text) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("usercode", application.user.userId);
		map.put("friendusercode", friend.usercode);
		map.put("content", text);
		// With a null handler no reply comes back to this screen, and the request's outcome isn't
		// checked.
		MyProtocol.requestFromNet(null, 1001, map, MyProtocol.CHAT_UPLOADTOSERVER, this, false);
	}

	/**
	 * 重新读取和好友的全部消息，并标为已读
	 */
	private void refreshMessages() {
		messages.clear();
		// The whole conversation is copied each time rather than appended to, so the rows always
		// match its current content and order.
		messages.addAll(conversation.getAllMessages());
		conversation.markAllMessagesAsRead();
		adapter.notifyDataSetChanged();
		// Scrolls to the last row; e.g. 12 messages select position 11.
		chat_list.setSelection(messages.size() - 1);
	}

	/**
	 * 两页表情：ee_1..ee_20 和 ee_21..ee_35，每页最后是删除键
	 */
	private void initExpression() {
		reslist = new ArrayList<String>();
		// Builds resource names ee_1 to ee_35. subList(0, 20) gives the first 20 and subList(20,
		// 35) the other 15; each page then gets delete_expression as an extra cell, making 21 and
		// 16 cells.
		for (int x = 1; x <= 35; x++) {
			reslist.add("ee_" + x);
		}
		List<View> views = new ArrayList<View>();
		views.add(getGridChildView(reslist.subList(0, 20)));
		views.add(getGridChildView(reslist.subList(20, reslist.size())));
		vPager.setAdapter(new ExpressionPagerAdapter(views));
	}

	private View getGridChildView(List<String> names) {
		View view = View.inflate(this, R.layout.expression_gridview, null);
		ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
		// The names are copied so that adding the delete cell doesn't write through the subList
		// into reslist.
		List<String> list = new ArrayList<String>(names);
		list.add("delete_expression");
		final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this, 1, list);
		gv.setAdapter(expressionAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String filename = expressionAdapter.getItem(position);
				try {
					if (!"delete_expression".equals(filename)) {
						// SmileUtils 的字段经反射读取，混淆时不能混淆这个类
						Field field = Class.forName("com.example.accustomtree.utils.SmileUtils").getField(filename);
						// append adds the emoticon text at the end of the input, not at the
						// cursor.
						chat_input.getText().append(SmileUtils.getSmiledText(HuanXinChatActivity.this, (String) field.get(null)));
					} else {
						deleteBeforeCursor();
					}
				} catch (Exception e) {
					ToastUtils.show(getApplication(), e.getMessage());
				}
			}
		});
		return view;
	}

	/**
	 * 删除光标前的一个表情或一个字
	 */
	private void deleteBeforeCursor() {
		int selectionStart = chat_input.getSelectionStart();
		if (selectionStart > 0) {
			String tempStr = chat_input.getText().toString().substring(0, selectionStart);
			// Looks back from the cursor to the last "[". If the text from there to the cursor is
			// a known emoticon key, the whole key is deleted; e.g. a 4-character key with its "["
			// at 6 and the cursor at 10 removes 6..9. Otherwise one character before the cursor
			// goes.
			int i = tempStr.lastIndexOf("[");
			if (i != -1 && SmileUtils.containsKey(tempStr.substring(i, selectionStart))) {
				chat_input.getEditableText().delete(i, selectionStart);
			} else {
				chat_input.getEditableText().delete(selectionStart - 1, selectionStart);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (current == this) {
			current = null;
		}
	}

	private class ChatAdapter extends BaseAdapter {
		/**
		 * One formatter per adapter; it is only used from getView on the UI thread.
		 */
		private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycling apart: ListView hands back only right_chat rows for
			// sent messages and left_chat rows for received ones, which getView relies on when it
			// reuses convertView's holder.
			return 2;
		}

		/** 0 为收到的（左边），1 为发出的（右边） */
		@Override
		public int getItemViewType(int position) {
			return messages.get(position).direct == EMMessage.Direct.SEND ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EMMessage message = messages.get(position);
			boolean send = message.direct == EMMessage.Direct.SEND;
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(HuanXinChatActivity.this).inflate(
						send ? R.layout.right_chat : R.layout.left_chat, null);
				viewHolder = new ViewHolder();
				viewHolder.time = (TextView) convertView.findViewById(R.id.item_chat_time);
				viewHolder.head = (CircularImage) convertView.findViewById(R.id.item_chat_head);
				viewHolder.content = (TextView) convertView.findViewById(R.id.item_chat_content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.time.setText(format.format(new Date(message.getMsgTime())));
			// Sent rows show the signed-in user's head image; received rows show the friend's.
			Utils.showImage(send ? application.user.headimgurl : friend.imgsrc, viewHolder.head);
			if (message.getType() == EMMessage.Type.TXT) {
				String text = ((TextMessageBody) message.getBody()).getMessage();
				viewHolder.content.setText(SmileUtils.getSmiledText(HuanXinChatActivity.this, text), TextView.BufferType.SPANNABLE);
			} else if (message.getType() == EMMessage.Type.IMAGE) {
				viewHolder.content.setText("[图片]");
			} else {
				viewHolder.content.setText("[语音]");
			}
			return convertView;
		}
	}

	class ViewHolder {
		TextView time;
		CircularImage head;
		TextView content;
	}
}
