/*
 * Shows the posts of one habit and lets the user join it. onCreate reads the habit id and name,
 * builds the handler, binds the adapter and requests page 1. Each page reply (what 1002) decides
 * whether the join bar is shown and appends that page's posts to mList. onLoadMore bumps
 * currentPage and asks again. Tapping join sends addhabituser, and its reply (what 1001) opens the
 * first-setting screen and closes this one.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.accustomtree.R;
import com.example.accustomtree.adapter.PersonAdapter;
import com.example.accustomtree.base.BaseAccustomActivity;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.bean.TalkAboutBean;
import com.example.accustomtree.net.http.MyProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 追习惯界面
 * 
 * 
 */
public class OneAccustomListActivity extends BaseAccustomActivity {
	private String habitId;
	/**
	 * 1-based page number; only onLoadMore changes it, and only upward.
	 */
	private int currentPage = 1;
	private LinearLayout topView;
	private View headerView;// listview的头视图
	private TalkAboutBean talk;
	private FrameLayout f1, f2;
	private TextView accustom_standed;
	private TextView inJoin;
	private LinearLayout topView_container;
	private String accustom_name, accustom_id;
	private TextView tv_accName;
	/**
	 * Last isadd flag from the server; "1" means the user has already joined.
	 */
	private String isAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setLeft so accustom_name is read in time for the title; it writes to
		// tv_accName, which only setHeaderView assigns.
		initIntent();
		setLeft(true, true, accustom_name);
        // The handler must exist before getList, which hands it to MyProtocol for the reply.
        initHandler();
		personAdapter = new PersonAdapter(OneAccustomListActivity.this, mList,
				onClick, mHandler);
		mListView.setAdapter(personAdapter);
		initView();
		getList();
	}

	
	private void initHandler() {
		handler=new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1001:				
					//加入成功后跳转到FirstAddSettingActivity
					Intent intent = new Intent(OneAccustomListActivity.this, FirstAddSettingActivity.class);
					intent.putExtra("habit_id", habitId);
					intent.putExtra("title", accustom_name);
					startActivity(intent);
					finish();
					break;
                 case 1002:
                	 BaseBean bean=(BaseBean)msg.obj;
					 isAdd = (String) bean.getDataMap().get("isadd");
					// isadd "1" hides the join bar. Any other value, or none, shows it with the
					// member count: addpersoncount "12" gives "12人在坚持", and an empty count gives
					// "0人在坚持".
					if (isAdd != null && "1".equals(isAdd)) {
						topView.setVisibility(View.GONE);
					} else {
						topView.setVisibility(View.VISIBLE);
						String personCount = (String) bean.getDataMap().get("addpersoncount");
						if (!TextUtils.isEmpty(personCount)) {
							accustom_standed.setText(personCount + "人在坚持");
						} else {
							accustom_standed.setText("0" + "人在坚持");
						}
					}
                    if (bean!=null&&bean.getDataMap().get("result")!=null) {
                    	// result is a list of string maps, one per post; each is turned into a
                    	// TalkAboutBean.
                    	List<Map<String, String>> list=(List<Map<String, String>>) bean.getDataMap().get("result");
						if (list!=null&&list.size()>0) {
							List<TalkAboutBean> tabList=new ArrayList<TalkAboutBean>();
							for(Map<String, String>map:list){
								TalkAboutBean tab=new TalkAboutBean();
								tab.toBean(map);
								tabList.add(tab);
							}
							// Rows are appended, not replaced, so page 2's posts follow page 1's;
							// an empty or missing result leaves the list as it was.
							mList.addAll(tabList);
							personAdapter.setData(mList);
						} 
						
					}
                 	break;
				default:
					break;
				}
			};
		};	
	}
	
	private void getList() {
		String url = "getsingbyhabitbyuser";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_id", application.user.local_userId);
		map.put("habit_id", habitId);
		// The page goes out as a string, e.g. currentPage 3 gives "3"; the reply comes back on
		// handler as what 1002.
		map.put("page", currentPage + "");
		MyProtocol.requestFromNet(handler,1002, map, url,
				this, true);
	}

	@Override
	public void refreshList() {

	}

	/** 加载更多: the next page's rows are appended to those shown. */
	@Override
	public void onLoadMore() {
		super.onLoadMore();
		currentPage++;
		getList();
	}
	private void initIntent() {
		Intent intent = getIntent();
		if (intent != null) {        
			// getStringExtra gives null for a missing extra, so the title and id are null in that
			// case.
			accustom_name = getIntent().getStringExtra("TITLE");
			habitId = getIntent().getStringExtra("HABIT_ID");
			tv_accName.setText(accustom_name);
		}
	}

	@Override
	public void setHeaderView() {
		// The join bar goes into others_container and starts hidden until a 1002 reply sets its
		// visibility from isadd.
		topView = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.accustom_topview, null);
		inJoin = (TextView) topView.findViewById(R.id.accustom_injoin);
		accustom_standed = (TextView) topView.findViewById(R.id.accustom_standed);
		tv_accName = (TextView) topView.findViewById(R.id.accustom_name);
		inJoin.setOnClickListener(this);
		topView_container = (LinearLayout) findViewById(R.id.others_container);
		topView_container.setVisibility(View.VISIBLE);
		topView_container.addView(topView);
		topView.setVisibility(View.GONE);
		// The list header holds two tiles, frame1 and frame2, whose taps onClick turns into the
		// hot-recommend and sorting screens.
		headerView = inflater.inflate(R.layout.headerview_onaccustom, null);
		f1 = (FrameLayout) headerView.findViewById(R.id.frame1);
		f2 = (FrameLayout) headerView.findViewById(R.id.frame2);
		f1.setOnClickListener(this);
		f2.setOnClickListener(this);		
		mListView.addHeaderView(headerView);
		personAdapter = new PersonAdapter(OneAccustomListActivity.this, mList,
				onClick,mHandler);
		mListView.setAdapter(personAdapter);
	}

	private void join() {
		String url = "addhabituser";
		HashMap<String, String> map = new HashMap<String, String>();
		// With an empty habitId the habit is named by its title, otherwise by habit_id; user_id is
		// sent in both cases.
		if (habitId.equals("")) {
            
			map.put("title", accustom_name);
		} else {
			map.put("habit_id", habitId);
		}
		map.put("user_id", application.user.local_userId);
		Log.e("title", "" + map.get("title") );
		Log.e("user_id", "" + application.user.local_userId );
		Log.e("habit_id", "" + map.get("habit_id") );
		MyProtocol.requestFromNet(handler,1001, map, url, this,
				true);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent;
		switch (v.getId()) {
		case R.id.frame1:
			// 跳转到热门推荐界面
			intent = new Intent(OneAccustomListActivity.this,
					HotRecommendActivity.class);
			intent.putExtra("habit_id", habitId);
			startActivity(intent);
			break;
		case R.id.frame2:
			// 跳转到排序界面
			intent = new Intent(OneAccustomListActivity.this,
					SortingActivity.class);
			// SortingActivity gets the id under the key habitId, while HotRecommendActivity gets
			// it under habit_id.
			intent.putExtra("habitId", habitId);
			startActivity(intent);
			break;
		case R.id.accustom_injoin:	
			join();
			break;
		default:
			break;
		}
	}

}
