/*
 * Builds the app's main screen: a ViewPager of three fragments under a PagerSlidingTabStrip, a
 * custom action bar title, and an options menu whose four items each open another screen. onCreate
 * registers the activity with ATPApplication and onDestroy removes it, so the two calls must stay
 * paired. The action bar is set up before the tabs. The display metrics are read before
 * setTabsValue converts dp and sp sizes. The tab strip gets the pager only after the pager has its
 * adapter, because the strip reads its page titles from that adapter.
 */
package com.example.accustomtree;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.example.accustomtree.accustom.activity.AddFriendsActivity;
import com.example.accustomtree.accustom.activity.AddHabitactivity;
import com.example.accustomtree.accustom.activity.MessageCenterActivity;
import com.example.accustomtree.accustom.activity.SettingsActivity;
import com.example.accustomtree.android.ATPApplication;

import java.lang.reflect.Field;

/**
 * 主界面：习惯、发现、我的三个标签页，菜单进入消息中心、添加习惯、添加好友和设置。
 */
public class MainActivity extends FragmentActivity {

	private PagerSlidingTabStrip tabs;
	/**
	 * Screen density used to turn the dp and sp tab sizes into pixels; it is set in onCreate
	 * before setTabsValue reads it.
	 */
	private DisplayMetrics dm;
	/**
	 * The three tab fragments are created on first request by MyPagerAdapter.getItem and then
	 * reused from these fields.
	 */
	private ChatFragment chatFragment;
	private FoundFragment foundFragment;
	private ContactsFragment contactsFragment;

	private ActionBar mActionBar;
	private TextView leftText;
	private ImageView arrow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 退出登录 closes the app's screens through ATPApplication.removeAll, this one among them.
		((ATPApplication) getApplication()).addActivity(this);
		setContentView(R.layout.activity_main);

		setActionBar();
		setOverflowShowingAlways();
		dm = getResources().getDisplayMetrics();
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		tabs.setViewPager(pager);
		setTabsValue();
	}

	private void setActionBar() {
		mActionBar = getActionBar();
		// getActionBar returns null for a theme without an action bar; the custom title is then
		// skipped, and leftText and arrow stay null.
		if (mActionBar != null) {
			mActionBar.setCustomView(R.layout.actionbar_layout);
			// 主界面没有上一级，只显示应用名
			arrow = (ImageView) mActionBar.getCustomView().findViewById(R.id.left_arrow);
			arrow.setVisibility(View.GONE);
			leftText = (TextView) mActionBar.getCustomView().findViewById(R.id.left_text);
			leftText.setText(R.string.app_name);
			// Only the custom view is shown: the default title and home icon are turned off so
			// they don't sit beside the app-name text.
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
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
		// The indicator and the selected tab's text share the menu_bg colour.
		tabs.setIndicatorColor(getResources().getColor(R.color.menu_bg));
		tabs.setSelectedTextColor(getResources().getColor(R.color.menu_bg));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((ATPApplication) getApplication()).removeActivity(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Each handled item returns true to consume the event; ids not listed fall through to the
		// framework's default handling.
		switch (item.getItemId()) {
			case R.id.action_message:// 消息中心
				intent = new Intent(this, MessageCenterActivity.class);
				startActivity(intent);
				return true;
			case R.id.action_plus:// 添加习惯
				intent = new Intent(this, AddHabitactivity.class);
				startActivity(intent);
				return true;
			case R.id.action_plus_friends:// 添加好友
				intent = new Intent(this, AddFriendsActivity.class);
				startActivity(intent);
				return true;
			case R.id.action_settings:// 设置
				intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * As an inner class the adapter reads the activity's resources and its three fragment fields.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * This array fixes the page count, because getCount returns its length; a new tab needs
		 * both a title here and a case in getItem.
		 */
		private final String[] titles = {getResources().getString(R.string.accustome), getResources().getString(R.string.discover),
				getResources().getString(R.string.mine)};

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls getItem only when its fragment manager holds no fragment
			// for the position. getCount limits positions to 0..2, so the null default is never
			// reached.
			Fragment fragment = null;
			switch (position) {
				case 0:
					if (chatFragment == null) {
						chatFragment = new ChatFragment();
					}
					fragment = chatFragment;
					break;
				case 1:
					if (foundFragment == null) {
						foundFragment = new FoundFragment();
					}
					fragment = foundFragment;
					break;
				case 2:
					if (contactsFragment == null) {
						contactsFragment = new ContactsFragment();
					}
					fragment = contactsFragment;
					break;
			}
			return fragment;
		}
	}

	/**
	 * 有菜单键的设备上也显示溢出菜单
	 */
	private void setOverflowShowingAlways() {
		// Clears the framework's private sHasPermanentMenuKey flag on the shared ViewConfiguration
		// by reflection, so the action bar shows an overflow button. If the field can't be found
		// or set, the exception is printed and the device keeps its default.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
