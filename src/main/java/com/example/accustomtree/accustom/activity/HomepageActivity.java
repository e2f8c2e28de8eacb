/*
 * Shows a friend's page as a two-tab pager, with a follow list on tab 0 and a fan list on tab 1.
 * setActionBar stores the launching intent and uses its "name" extra as the bar title. onCreate
 * then reads the rest of the extras from that same intent, so setActionBar has to run first. The
 * "name" value also picks the first tab shown. MyPagerAdapter creates each tab's fragment once and
 * passes the ids and flags from the extras as arguments. The title bar offers back and a chat
 * button that opens FriendListActivity.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.example.accustomtree.R;
import com.example.accustomtree.fragment.Homepage_Guanzhu;
import com.example.accustomtree.fragment.Homepage_fans;

import java.lang.reflect.Field;

/**
 * 好友主页
 */
public class HomepageActivity extends FragmentActivity {
    /**
     * Set in onCreate before setTabsValue, which uses it to turn dp and sp sizes into pixels.
     */
    private DisplayMetrics dm;
    private PagerSlidingTabStrip tabs;
    //标题栏左侧箭头
    private ImageView arrow;
    private LinearLayout backLayout;
    //标题栏左侧文字
    private TextView leftText;
    //标题栏右侧文字
    private TextView rightText;
    /**
     * userId goes to the follow tab. userIds goes to the fan tab, also under the "userId" key.
     */
    String userId;
    private ActionBar mActionBar;
    /**
     * Assigned only inside setActionBar, then read by onCreate.
     */
    Intent intent;
    String title;
    /**
     * 关注,粉丝
     */
    private Homepage_Guanzhu guanzhuFragment;
    private Homepage_fans fansFragment;
    String userIds;
    /**
     * biaoshi and pand are passed to both fragments unchanged, under the keys "biaoshi" and
     * "panduan".
     */
    String biaoshi;
    String pand;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        // Must come before the extras are read below, because it assigns the intent field.
        setActionBar();
        setOverflowShowingAlways();
        dm = getResources().getDisplayMetrics();
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        title = intent.getStringExtra("name");
        userId = intent.getStringExtra("userId");
        userIds=intent.getStringExtra("userIds");
        biaoshi = intent.getStringExtra("biaoshi");
        pand=intent.getStringExtra("panduan");
        int currentItem ;
        // Exactly "关注" opens the follow tab (0). Any other name opens the fan tab (1).
        if (title.equals("关注")){
            currentItem = 0;
        }else{
            currentItem = 1;
        }
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(),currentItem));
        // Called after setAdapter, so the pager already knows it has two pages when it jumps to
        // the chosen one.
        pager.setCurrentItem(currentItem);
        // Bound after the adapter is set, because the strip builds its tabs from the pager's
        // adapter titles.
        tabs.setViewPager(pager);
        setTabsValue();
    }
    private void setActionBar() {
        mActionBar=getActionBar();
        // With no action bar the custom title, back button and chat button are all skipped.
        if(mActionBar!=null){
            mActionBar.setCustomView(R.layout.actionbar_layout);
            arrow=(ImageView)mActionBar.getCustomView().findViewById(R.id.left_arrow);
            leftText=(TextView)mActionBar.getCustomView().findViewById(R.id.left_text);
            intent = getIntent();
            title = intent.getStringExtra("name");
            leftText.setText(title);
            rightText=(TextView)mActionBar.getCustomView().findViewById(R.id.right_text);
            backLayout=(LinearLayout)mActionBar.getCustomView().findViewById(R.id.btn_back);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            // Back only finishes this activity. It passes nothing back to the caller.
            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            rightText.setText("发起聊天");
            rightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HomepageActivity.this,FriendListActivity.class);
                    startActivity(intent);
                }
            });
        }
    }
    public class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * The two string resources set both the tab labels and the tab count returned by getCount.
         */
        private final String[] titles = {HomepageActivity.this.getResources().getString(R.string.guanzhus),HomepageActivity.this.getResources().getString(R.string.faces)};
        int currentItem;
        public MyPagerAdapter(FragmentManager fm,int currentItem) {
            super(fm);
            this.currentItem=currentItem;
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
            // Stays null only for a position other than 0 or 1, which getCount's limit of 2 rules
            // out.
            Fragment newFragment = null;
            Log.e("sss11",""+position);
            switch(position) {
                case 0:  //关注
                    Log.e("ssss","关注");
                    // Cached in an activity field, so the fragment and its arguments are created
                    // only on the first call for this position.
                    if(guanzhuFragment==null){
                        guanzhuFragment = new Homepage_Guanzhu();
                        Bundle bundle = new Bundle();
                        bundle.putString("userId", userId);
                        bundle.putString("biaoshi", biaoshi);
                        bundle.putString("panduan", pand);
                        guanzhuFragment.setArguments(bundle);}
                    newFragment = guanzhuFragment;
                    break;
                case 1:   //粉丝
                    Log.e("ssss","粉丝");
                    if(fansFragment==null){
                        fansFragment = new Homepage_fans();
                        Bundle bundle = new Bundle();
                        bundle.putString("panduan", pand);
                        bundle.putString("biaoshi", biaoshi);
                        bundle.putString("userId", userIds);
                        fansFragment.setArguments(bundle);}
                    newFragment = fansFragment;
                    break;
            }
            return newFragment;
        }

    }
    /**
     * Sizes are converted with dm. For example, at density 3.0 the 1dp underline is 3px and the
     * 4dp indicator is 12px. The 16sp text is scaled by the user's font scale as well.
     */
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
        tabs.setIndicatorColor(getResources().getColor(R.color.menu_bg));
        // 设置选中Tab文字的颜色
        tabs.setSelectedTextColor(getResources().getColor(R.color.menu_bg));
    }
    /**
     * 设置右上角功能按钮
     */
    private void setOverflowShowingAlways() {
        // Sets ViewConfiguration's hidden sHasPermanentMenuKey flag to false through reflection.
        // The action bar then treats the device as having no menu key and shows the overflow
        // button.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            // Any reflection failure, such as a missing field, is only printed, and the menu key
            // behaviour stays as it was.
            e.printStackTrace();
        }
    }
}
