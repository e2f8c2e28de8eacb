/*
 * Screen for adding a habit, with a search bar on top and a SearchFragment below. The fragment is
 * added only on a fresh start, so a restored screen keeps the fragment that the fragment manager
 * brings back. Each edit of the search box is trimmed and broadcast as SEARCH_CHANGED, with the
 * text in the "text" extra. The icon opens HabitSettingActivity and closes this screen.
 */
package com.example.accustomtree.accustom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.accustomtree.R;
import com.example.accustomtree.fragment.SearchFragment;

/**
 * 添加习惯：顶部搜索栏下放 SearchFragment，搜索文字每次变化都以 SEARCH_CHANGED 广播给它。
 */
public class AddHabitactivity extends Activity {
	/** 搜索文字变化的广播，extra "text" 为当前文字 */
	public static final String SEARCH_CHANGED = "com.example.accustomtree.SEARCH_CHANGED";

	private ImageView back_btn, icon;
	private EditText msearch_et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activatiy_add_habit_layout);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.container_framelayout, new SearchFragment()).commit();
		}
		initView();
	}

	private void initView() {
		// 这些控件由 MyTopView 的 activity_top 布局提供
		back_btn = (ImageView) findViewById(R.id.back_btn);
		icon = (ImageView) findViewById(R.id.icon);
		msearch_et = (EditText) findViewById(R.id.msearch_et);
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 习惯设置页的返回键会重新打开本页，所以这里先关闭本页
				Intent intent = new Intent(AddHabitactivity.this, HabitSettingActivity.class);
				startActivity(intent);
				finish();
			}
		});
		msearch_et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Intent intent = new Intent(SEARCH_CHANGED);
				// setPackage limits delivery to receivers in this app.
				intent.setPackage(getPackageName());
				// The broadcast goes out on every change, including when the box is cleared, so an
				// empty "text" also reaches listeners.
				intent.putExtra("text", s.toString().trim());
				sendBroadcast(intent);
			}
		});
	}
}
