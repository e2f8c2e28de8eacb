/*
 * Shown after a habit is added and offers the next setup steps for it. It reads habit_id and title
 * from the launching intent and forwards habit_id to the alarm or secure-settings screen, passing
 * title only to the alarm screen. It finishes itself after either choice or after "done", while
 * the invite link opens ShareActivity and keeps this screen open.
 */
package com.example.accustomtree.accustom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.R;
import com.example.accustomtree.base.BaseActivity;

public class FirstAddSettingActivity extends BaseActivity {

	TextView yaoqing_friend;
	/**
	 * Both values may be null if the launcher omitted the extras; they are forwarded as they are.
	 */
	private String habitId;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_firstadd);

		habitId = getIntent().getStringExtra("habit_id");
		title = getIntent().getStringExtra("title");
		// 标题栏
		setLeft(true, true, "习惯设置");
		setRight(true, "完成", this);

		initView();
	}

	/*
	 * 初始化View
	 */
	private void initView() {
		yaoqing_friend = (TextView) findViewById(R.id.yaoqing_friend);
		yaoqing_friend.setOnClickListener(this);
		findViewById(R.id.layout1).setOnClickListener(this);
		findViewById(R.id.layout2).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_text:
			finish();
			break;

		case R.id.layout1:
			Intent intent = new Intent(this, SettingAlarmActivity.class);
			intent.putExtra("habit_id", habitId);
			intent.putExtra("title", title);
			startActivity(intent);
			// Finishing here keeps back navigation from returning to this setup screen.
			finish();
			break;
		case R.id.layout2:
			intent = new Intent(this, SettingsSecureAccustomActivity.class);
			intent.putExtra("habit_id", habitId);
			startActivity(intent);
			finish();
			break;

		case R.id.yaoqing_friend:
			String url = MyProtocol.BaseUrl + "fils/AccustomTree.apk";
			Log.e("kk", url);
			Intent in = new Intent(this, ShareActivity.class);
			
			startActivity(in);
			break;

		default:
			break;
		}

	}
}
