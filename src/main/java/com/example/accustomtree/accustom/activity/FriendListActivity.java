/*
 * Shows the current user's friends in a list fetched by the "getMyFriendsList" request, and opens
 * a chat screen for a tapped friend. getList sends the response to the shared handler as message
 * 1001, which rebuilds the adapter around the returned list. Message 1002 clears the list and
 * fetches it again. The right title text opens the add-friends screen.
 */
package com.example.accustomtree.accustom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.accustomtree.R;
import com.example.accustomtree.adapter.FriendlistAdapte;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.bean.FriendBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendListActivity extends BaseActivity {
	private ListView listView;
	/**
	 * Replaced by the response's list in the handler, so the click listener always indexes the
	 * list the current adapter shows.
	 */
	private List<FriendBean.FriendInfo> list=new ArrayList<FriendBean.FriendInfo>();
	FriendlistAdapte myAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		setLeft(true, true, "好友列表");
		setRight(true,"添加好友", this);
		initHandler();
		initView();
		getList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing before the refetch leaves the screen empty until message 1001 arrives.
		list.clear();
		if (myAdapter != null) myAdapter.notifyDataSetChanged();
		getList();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1001:
						FriendBean bean = (FriendBean) msg.obj;
						// An empty or missing result falls to the else branch, which shows an
						// empty list.
						if (bean != null && bean.result != null && bean.result.size() > 0) {
							list.clear();
							// The field now refers to the server's list object, so the adapter and
							// the click listener share it.
							list=bean.result;
							Log.e("smsm",list.size()+"");
							// The adapter receives this handler, so it can post messages back to
							// it.
							myAdapter = new FriendlistAdapte(FriendListActivity.this, handler, list);
							listView.setAdapter(myAdapter);
						} else {
							list.clear();
							myAdapter = new FriendlistAdapte(FriendListActivity.this, handler, list);
							listView.setAdapter(myAdapter);
						}
						break;
					// Reload: empties the visible list first, then requests the data again.
					case 1002:
						list.clear();
						if (myAdapter != null) myAdapter.notifyDataSetChanged();
						getList();
						break;
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.right_text:
				Intent intent = new Intent(this, AddFriendsActivity.class);
				startActivity(intent);
				break;
		}
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.friend_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The try block silently ignores any failure here, such as an out-of-range
					// position.
					FriendBean.FriendInfo item=list.get(position);
					Intent intent=new Intent(FriendListActivity.this,HuanXinChatActivity.class);
					Bundle bundle=new Bundle();
					bundle.putSerializable("friend", item);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {

				}
			}
		});
	}

	private void getList() {
		String url = "getMyFriendsList";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("usercode", application.user.userId);
		TypeToken<FriendBean> typeToken=new TypeToken<FriendBean>(){};
		// The TypeToken makes the parser produce a FriendBean, which arrives as msg.obj under code
		// 1001.
		MyProtocol.requestFromNet(handler, 1001, map, url, this, true,typeToken);
	}
}
