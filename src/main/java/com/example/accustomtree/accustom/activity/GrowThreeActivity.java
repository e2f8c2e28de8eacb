/*
 * Hosts three tab pages (statistics, grow and sort fragments) in a ViewPager driven by a
 * PagerSlidingTabStrip. All three fragments receive the same bundle, which carries the habit_id
 * extra. onCreate fills that bundle before it builds the pager adapter, because getItem attaches
 * the bundle. The custom action bar shows a title and a back area that finishes the activity. A
 * reflective tweak to ViewConfiguration makes the overflow menu show.
 */
package com.example.accustomtree.accustom.activity;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.example.accustomtree.GrowFragment;
import com.example.accustomtree.R;
import com.example.accustomtree.SortingFragment;
import com.example.accustomtree.StatisticsFragment;

import java.lang.reflect.Field;

public class GrowThreeActivity extends FragmentActivity {

	private PagerSlidingTabStrip tabs;
	private DisplayMetrics dm;
	private GrowFragment growFragment;
	private StatisticsFragment statisticsFragment;
	private SortingFragment sortingFragment;

	protected TextView rightText;
	private Bundle bundle;
	private ActionBar mActionBar;
	private LinearLayout backLayout;
	private TextView leftText;
	private ImageView arrow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Filled before the adapter is created so every fragment getItem builds gets the habit id.
		bundle = new Bundle();
		bundle.putString("habit_id", getIntent().getStringExtra("habit_id"));

		setActionBar();
		setOverflowShowingAlways();
		// setTabsValue needs these metrics for its dp and sp conversions, so it must run after
		// this line.
		dm = getResources().getDisplayMetrics();
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		tabs.setViewPager(pager);
		setTabsValue();
	}

	private void setActionBar() {
		mActionBar = getActionBar();
		// With a theme that has no action bar this is null, and the title, back area and rightText
		// stay unset.
		if (mActionBar != null) {
			mActionBar.setCustomView(R.layout.actionbar_layout);
			arrow = (ImageView) mActionBar.getCustomView().findViewById(R.id.left_arrow);
			leftText = (TextView) mActionBar.getCustomView().findViewById(R.id.left_text);
			leftText.setText("生长统计");
			rightText = (TextView) mActionBar.getCustomView().findViewById(R.id.right_text);
			backLayout = (LinearLayout) mActionBar.getCustomView().findViewById(R.id.btn_back);
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
			backLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	private void setTabsValue() {
		// 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);
		// 设置Tab的分割线是透明的
		tabs.setDividerColor(Color.TRANSPARENT);
		// 设置Tab底部线的高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		// 设置Tab Indicator的高度
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm));
		// 设置Tab标题文字的大小
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));
		// The indicator and the selected title share one color.
		tabs.setIndicatorColor(getResources().getColor(R.color.menu_bg));
		tabs.setSelectedTextColor(getResources().getColor(R.color.menu_bg));
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * The title order must match getItem's positions: 0 is statistics, 1 is grow, 2 is sort.
		 */
		private final String[] titles = {getResources().getString(R.string.statistics), getResources().getString(R.string.grow),
				getResources().getString(R.string.sort)};

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			// Fixes the page count at three, so getItem only sees positions 0 to 2.
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Each fragment is cached in an activity field, so repeated calls return the same
			// instance; any other position would return null.
			Fragment fragment = null;
			switch (position) {
				case 0:
					if (statisticsFragment == null) {
						statisticsFragment = new StatisticsFragment();
						statisticsFragment.setArguments(bundle);
					}
					fragment = statisticsFragment;
					break;
				case 1:
					if (growFragment == null) {
						growFragment = new GrowFragment();
						growFragment.setArguments(bundle);
					}
					fragment = growFragment;
					break;
				case 2:
					if (sortingFragment == null) {
						sortingFragment = new SortingFragment();
						sortingFragment.setArguments(bundle);
					}
					fragment = sortingFragment;
					break;
			}
			return fragment;
		}
	}

	/**
	 * 設置 android沒有菜單鍵的解決方案
	 */
	private void setOverflowShowingAlways() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Sets ViewConfiguration's private sHasPermanentMenuKey to false, so the framework
			// acts as if no hardware menu key exists and shows the overflow button. If the field
			// is absent, the exception is only printed.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
