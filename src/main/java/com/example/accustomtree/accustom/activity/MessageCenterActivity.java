/*
 * Shows a two-tab message center, for notifications and private letters, under a custom action bar
 * with a back button and a chat button. onCreate sets up the action bar and forces the overflow
 * button. It then binds a ViewPager to MyPagerAdapter, attaches the tab strip and styles it. The
 * adapter keeps one instance of each fragment in activity fields, so the title array and the cases
 * in getItem must stay in the same order.
 */
package com.example.accustomtree.accustom.activity;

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
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.example.accustomtree.NotificationFragment;
import com.example.accustomtree.PrivateLetterFragment;
import com.example.accustomtree.R;

import java.lang.reflect.Field;

public class MessageCenterActivity extends FragmentActivity{

	private ActionBar mActionBar;
	private ImageView arrow;   //actionbar左侧返回键
	private TextView leftText; //actionbar左侧title
	private TextView rightText;//actionbar右侧发起聊天
	private LinearLayout backLayout;
	
	private PagerSlidingTabStrip tabs;
	/**
	 * Used by setTabsValue to turn dp and sp values into pixels. It is set in onCreate before that
	 * call.
	 */
	private DisplayMetrics dm;
	private NotificationFragment notificationFragment;//通知fragment
	private PrivateLetterFragment letterFragment;//私信fragment
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagecenter);
		
		setActionBar();
		setOverflowShowingAlways();
		
		dm = getResources().getDisplayMetrics();
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));

		// The strip builds its tabs from the pager's adapter, so the adapter is set first.
		tabs.setViewPager(pager);
		
		setTabsValue();
		
	}

	private void setActionBar() {
		mActionBar = this.getActionBar();    

        // When the theme has no action bar, none of the custom views or click handlers are set up.
        if(mActionBar != null){  
            mActionBar.setCustomView(R.layout.actionbar_layout);//添加自定义布局
            
            arrow = (ImageView) mActionBar.getCustomView().findViewById(R.id.left_arrow);
            leftText = (TextView) mActionBar.getCustomView().findViewById(R.id.left_text);
            leftText.setText("消息中心");
            rightText = (TextView) mActionBar.getCustomView().findViewById(R.id.right_text);
            
            backLayout = (LinearLayout) mActionBar.getCustomView().findViewById(R.id.btn_back);
            
            mActionBar.setDisplayShowCustomEnabled(true);    //使自定义的普通View能显示  
            mActionBar.setDisplayShowTitleEnabled(false);   //不显示原生title
            mActionBar.setDisplayShowHomeEnabled(false);    //不显示原生的图标
        
            backLayout.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
				
					MessageCenterActivity.this.finish();
				}
			});
        
            rightText.setText("发起聊天");
            rightText.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// Opens FriendListActivity on top of this screen, which stays in the back
					// stack.
					Intent intent = new Intent(MessageCenterActivity.this,FriendListActivity.class);
					startActivity(intent);
				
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
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		// 设置Tab Indicator的高度
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, dm));
		// 设置Tab标题文字的大小
		tabs.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 16, dm));
		// 设置Tab Indicator的颜色
		tabs.setIndicatorColor(MessageCenterActivity.this.getResources()
				.getColor(R.color.menu_bg));
		// 设置选中Tab文字的颜色
		tabs.setSelectedTextColor(MessageCenterActivity.this.getResources()
				.getColor(R.color.menu_bg));
	}
	
	//有实体菜单键的设备上也总是显示溢出菜单按钮
    private void setOverflowShowingAlways() {
    	// The field is private, so it is reached through reflection. If it is missing or
    	// inaccessible, the exception is only printed and the default menu behavior stays.
    	try {
    		ViewConfiguration config = ViewConfiguration.get(this);
    		Field menuKeyField = ViewConfiguration.class
    				.getDeclaredField("sHasPermanentMenuKey");
    		menuKeyField.setAccessible(true);
    		menuKeyField.setBoolean(config, false);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

	public class MyPagerAdapter extends FragmentPagerAdapter {	
		/**
		 * Titles are read from resources when the adapter is built. The array length drives
		 * getCount and its order matches the positions in getItem.
		 */
		private final String[] titles = {MessageCenterActivity.this.getResources().getString(R.string.notification),
										 MessageCenterActivity.this.getResources().getString(R.string.privateletter)};
	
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
			Fragment fragment = null;
			// Positions other than 0 and 1 return null. getCount keeps the pager at two, so those
			// cases are not reached.
			switch (position) {
			case 0:
				// FragmentPagerAdapter calls getItem only when no fragment exists yet for a
				// position. The fields make any later call return the same instance.
				if (notificationFragment==null) {
					notificationFragment=new NotificationFragment();
					
				}
				fragment = notificationFragment;
				break;
			case 1:
				if (letterFragment==null) {
					letterFragment=new PrivateLetterFragment();
					
				}
				fragment = letterFragment;
				break;
			default:
				break;
			}
			return fragment;
		}
	
	}


}
