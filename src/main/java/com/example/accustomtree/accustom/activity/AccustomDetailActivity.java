/*
 * Shows one habit's detail screen. Its header holds a day-by-day sign-in ViewPager, a chart of
 * sign dates and a kept-days count, and a paged list of posts sits below it. Every request posts
 * its reply to the same handler, keyed by request code. The discoverhabit reply (1003) refills
 * posts, chart dates and day pages. Sign-in (1001) and cancel (1002) both reload through
 * refreshHeader. Deleting the alarm (2002) and the clock-list reply (10011) keep clockstate
 * current for the tools pop. The chart is fed by whichever comes second: the data reply or the
 * window-focus callback that measures it.
 */
package com.example.accustomtree.accustom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.accustomtree.R;
import com.example.accustomtree.adapter.PersonAdapter;
import com.example.accustomtree.base.BaseAccustomActivity;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.bean.RecordCheckBean;
import com.example.accustomtree.bean.TalkAboutBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.DialogUtils;
import com.example.accustomtree.utils.ShareDataUtils;
import com.example.accustomtree.utils.ToastUtils;
import com.example.accustomtree.utils.Utils;
import com.example.accustomtree.view.MyChartView;
import com.example.accustomtree.view.ScaleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccustomDetailActivity extends BaseAccustomActivity {
	private Map<String,String> intentData;
	private TextView tv_keepDay;
	/**
	 * 提醒、设置 pop
	 */
	private PopupWindow pop;
	private ViewPager viewPager;
	private MyChartView chartView;
	
	private boolean isFromCancel = false;
	/**
	 * The two flags let the chart be drawn only when both its size and the sign dates are known,
	 * whichever arrives last.
	 */
	private boolean isChartViewInit = false;
	private boolean isChartDataLoaded = false;
	
	private List<String> times = new ArrayList<String>();
	private List<RecordCheckBean> recordList = new ArrayList<RecordCheckBean>();
	/**
	 * Per-day state strings copied from recordList. A cancel tap writes "2" here locally before
	 * the server answers.
	 */
	private String[] checkList;
	private ScaleImageView[] checkImage;
	private ScaleImageView check_img;
	private int currentIndex;
	private TextView sign_nodate;
	private CheckBox checkBox;
	/**
	 * Page number sent as "page". refreshHeader resets it to 1 and onLoadMore increments it.
	 */
	private int currentPage=1;
	/**
	 * Starts as the intent extra and is then replaced by "isclock" from each clock-list reply. The
	 * value "1" switches the tools pop to edit and delete reminder.
	 */
	String clockstate;
	BaseBean record;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        initIntent();
        String  title = getIntent().getStringExtra("title");
        setLeft(true, true, title);
        setRight(true, "工具", this);
        // onResume also calls this, so the clock state is fetched again each time the screen
        // returns to the front, for example after the alarm settings screen.
        getnaoz();
	}
	@Override
	protected void onResume() {
		super.onResume();
		getnaoz();
	}
	private void initIntent() {
		Intent intent = getIntent();
		if(intent != null){
			intentData = new HashMap<String, String>();
			intentData.put("title", intent.getStringExtra("title"));
			intentData.put("habit_id", intent.getStringExtra("habit_id"));
			intentData.put("stayDay", intent.getStringExtra("stayDay"));
			intentData.put("totalDay", intent.getStringExtra("totalDay"));
			intentData.put("clockstate", intent.getStringExtra("clockstate"));
			intentData.put("clocktime", intent.getStringExtra("clocktime"));
			clockstate=intent.getStringExtra("clockstate");
		}
		// Every request in this class passes this handler. msg.what is the request code the caller
		// chose.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				BaseBean bean= (BaseBean) msg.obj;
				switch (msg.what) {
				case 1001:
					record=(BaseBean) msg.obj;
					// Reloads page 1 so the header is rebuilt from server state, while
					// RecordActivity is opened right away.
					refreshHeader();
					Intent intent=new Intent(AccustomDetailActivity.this,RecordActivity.class);
					// The sign-in reply's result is stored through ShareDataUtils under "jd" and the habit
					// id. The record button on a pager page passes that value as accId later.
					intent.putExtra("accId", record.getDataMap().get("result").toString());
					ShareDataUtils.setShareData(AccustomDetailActivity.this, "jd", intentData.get("habit_id"), record.getDataMap().get("result").toString());
					startActivity(intent);
					break;
				case 1002:
					// The check image was already flipped when the cancel dialog was confirmed.
					// This reload brings the pages in line with the server.
					ToastUtils.show(getApplication(), "取消成功");
					refreshHeader();
					break;
				case 1003:
					if (bean!=null) {
						
						List<Map<String, String>> list = null;
						if (bean.getDataMap().get("result")!=null) {
							list = (List<Map<String, String>>) bean.getDataMap().get("result");
						}
						if (list!=null&&list.size()>0) {
							List<TalkAboutBean> tabList = new ArrayList<TalkAboutBean>();
							for (Map<String, String> map : list) {
								TalkAboutBean tab = new TalkAboutBean();
								tab.toBean(map);
								tabList.add(tab);
							}
							// Posts are appended, so load-more pages accumulate. refreshHeader and
							// refreshList clear mList first.
							mList.addAll(tabList);
							personAdapter.setData(mList);
						}
						List<Map<String, String>> signList = (List<Map<String, String>>) bean.getDataMap().get("resultsingdate");
						// recordList and times are rebuilt from every 1003 reply, including
						// load-more pages, so each page reply also rebuilds the header.
						recordList.clear();
						times.clear();
						if (signList!=null && signList.size()>0) {
							for (int i = 0; i < signList.size(); i++) {
								Map<String, String> map = signList.get(i);
								// Entries without a "singdate" value add nothing to the chart.
								if (map.get("singdate") != null) {
									times.add(map.get("singdate"));
								}
							}
						}
						isChartDataLoaded = true;
						// If the chart is not measured yet, onWindowFocusChanged draws it later
						// because isChartDataLoaded is now true.
						if (isChartViewInit) {
							if (times.size() <= 0) {
								sign_nodate.setVisibility(View.VISIBLE);
							} else {
								sign_nodate.setVisibility(View.GONE);
								chartView.setTime(times);
							}
						}
						// Each "listsingdate" entry becomes one RecordCheckBean and, through
						// setRecord, one day page.
						List<Map<String, String>> signListDate = (List<Map<String, String>>) bean.getDataMap().get("listsingdate");
						for (int i = 0; i < signListDate.size(); i++) {
							RecordCheckBean recordBean = new RecordCheckBean();
							recordBean.toBean(signListDate.get(i));
							recordList.add(recordBean);
						}
						setRecord();
						if (bean.getDataMap().get("userkeepday")!=null) {
							// For example, userkeepday 12 shows "已坚持12天".
							tv_keepDay.setText("已坚持"+bean.getDataMap().get("userkeepday")+"天");
						}
					}
					break;
				case 2002:
					// Cancels the locally scheduled alarm as well, then refetches clockstate so
					// the tools pop falls back to "设置提醒".
					SettingAlarmActivity.cancelAlarm(AccustomDetailActivity.this, intentData.get("habit_id"));
					ToastUtils.show(getApplication(), "闹钟删除成功");
					getnaoz();
					break;
				case 10011:
					clockstate=bean.getStr("isclock");
					Log.e("clockstate", clockstate+"");
					break;
				default:
					break;
				}
			}
		};
	}
	
	private void setRecord() {
		// Old pages are dropped before rebuilding. Combined with POSITION_NONE in the adapter,
		// notifyDataSetChanged re-instantiates every page.
		pageViews.clear();
		// checkList, checkImage and pageViews are indexed in step with recordList, so index i is
		// the same day in each.
		checkList = new String[recordList.size()];
		checkImage = new ScaleImageView[recordList.size()];
		for (int i = 0; i < recordList.size(); i++) {
			checkList[i] = recordList.get(i).state;
		}
		for (int i = 0; i < recordList.size(); i++) {
	        pageViews.add(initViewPagerList(i));
		}
		myPagerAdapter.notifyDataSetChanged();
        // Opens on the last record. For example, 7 records open on position 6.
        viewPager.setCurrentItem(recordList.size()-1);
	}
	/** 监听点击事件 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/**
		 * 工具按钮
		 */
		case R.id.right_text:
			TextView text1 = (TextView) pop_view.findViewById(R.id.pop_text1);
			TextView text2 = (TextView) pop_view.findViewById(R.id.pop_text2);
			TextView text3 = (TextView) pop_view.findViewById(R.id.pop_text3);
			LinearLayout more = (LinearLayout) pop_view.findViewById(R.id.more);
			// With a reminder set, text1 edits it and the hidden row with text3 deletes it.
			// Otherwise text2 is relabelled for private habits.
			if (intentData!=null&&"1".equals(clockstate)) {
				text1.setText("修改提醒");
				more.setVisibility(View.VISIBLE);
				// text3 gets its listener only here, since its row is hidden in the other branch.
				text3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissPop(pop);
						deleteAlarm();
					}
				});
			} else {
				text1.setText("设置提醒");
				text2.setText("设置私密习惯");
				more.setVisibility(View.GONE);
			}
			// The text1 and text2 listeners are reassigned on every open of the pop, so they
			// always use the current intentData.
			text1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AccustomDetailActivity.this,SettingAlarmActivity.class);
					intent.putExtra("habit_id", intentData.get("habit_id"));
					intent.putExtra("title", intentData.get("title"));
					startActivity(intent);
					dismissPop(pop);
				}
			});
			text2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
						Intent intent = new Intent(AccustomDetailActivity.this,SettingsSecureAccustomActivity.class);
						intent.putExtra("habit_id", intentData.get("habit_id"));
						intent.putExtra("user_id", ShareDataUtils.getShareData(AccustomDetailActivity.this, "local_userId", "id"));
						startActivity(intent);
					dismissPop(pop);
				}
			});
			// The pop is two fifths of the root width. For example, a 1080 px root gives 432.
			pop = showPopWindow(pop_view, rightText,rootView.getWidth()*2/5, LinearLayout.LayoutParams.WRAP_CONTENT, -10, 7);
			break;
		case R.id.detail_header_jianchi:
			// Tapping the kept-days text opens GrowThreeActivity for this habit.
			Intent intent1 = new Intent(this, GrowThreeActivity.class);
			intent1.putExtra("habit_id", intentData.get("habit_id"));
			startActivity(intent1);
			break;
		default:
			break;
		}
	}
	/** 删除闹钟*/
	private void deleteAlarm() {
		String url = "deleteHabitClock";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_id", application.user.local_userId);
		map.put("habit_id",intentData.get("habit_id"));
		// The reply code 2002 makes the handler cancel the local alarm and refetch the clock
		// state.
		MyProtocol.requestFromNet(handler,2002, map,url, this, true);
	}
	/**
	 * 设置顶部view
	 */
	@Override
	public void setHeaderView() {
		View headerView = LayoutInflater.from(this).inflate(R.layout.detail_header_view, null);
		tv_keepDay = (TextView) headerView.findViewById(R.id.detail_header_jianchi);
		tv_keepDay.setOnClickListener(this);
		viewPager = (ViewPager) headerView.findViewById(R.id.header_viewpager);
		chartView = (MyChartView) headerView.findViewById(R.id.detail_chartview);
		sign_nodate = (TextView) headerView.findViewById(R.id.sign_nodate);
		// The adapter has no pages until the first 1003 reply runs setRecord.
		viewPager.setAdapter(myPagerAdapter);
		mListView.addHeaderView(headerView);
		personAdapter = new PersonAdapter(this, mList, onClick,mHandler);
		mListView.setAdapter(personAdapter);
	}
	/**
	 * 加载数据
	 */
	private void getList() {
		String url = "discoverhabit";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_id", application.user.local_userId);
		map.put("habit_id",intentData.get("habit_id"));
		// For example, starting at 1, after two onLoadMore calls this sends "3".
		map.put("page", currentPage+"");
		MyProtocol.requestFromNet(handler,1003, map,url, this, true);
	}
	/**
	 * 刷新头部数据
	 */
	private void refreshHeader() {
		// Clears the posts and restarts at page 1. The header parts are rebuilt from the same 1003
		// reply.
		mList.clear();
		currentPage = 1;
		getList();
	}
	 /**获取闹钟内容**/
	private void getnaoz() {
		String url = "getHabitClocklist";
        HashMap<String, String> map = new HashMap<String, String>();
        // The user id here comes from shared data under "local_userId", while the other requests
        // read application.user.local_userId.
        String local_userId = ShareDataUtils.getShareData(this, "local_userId", "id");
        map.put("user_id", local_userId);
		map.put("habit_id",intentData.get("habit_id"));
		
        MyProtocol.requestFromNet(handler,10011,map, url, this, true);
	}
	/**
	 * 窗口获取到焦点时调用
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		int startX = 0;
		int startY = 0;
		chartView.getLocationInWindow(new int[]{startX, startY});
		float w = chartView.getWidth();
		float h = chartView.getHeight();
		// This runs on every focus change, so the chart parameters are reset and redrawn each time
		// the window regains focus.
		chartView.initParams(startX, startY, w, h);
		isChartViewInit = true;
		if (isChartDataLoaded) {
			if (times.size() <= 0) {
				sign_nodate.setVisibility(View.VISIBLE);
			} else {
				sign_nodate.setVisibility(View.GONE);
				chartView.setTime(times);
			}
		}
		chartView.postInvalidate();
	}
	protected ArrayList<View> pageViews = new ArrayList<View>();// viewPager 页面集合
	private PagerAdapter myPagerAdapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are the View objects themselves, so a view matches only its own key object.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return position >= pageViews.size() ? null : pageViews.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// Reports every page as gone, so a data change discards and re-creates all pages
			// rather than reusing stale day views.
			return POSITION_NONE;
		}

	};

	/**
	 * pager改变监听
	 */
	private ViewPager.OnPageChangeListener myPagerChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	};
	
	private View initViewPagerList(final int index) {
		
		final String state = recordList.get(index).state;
		View view = LayoutInflater.from(this).inflate(R.layout.detial_header_check, null);
		final ScaleImageView check_img = (ScaleImageView) view.findViewById(R.id.check_img);
		TextView date = (TextView) view.findViewById(R.id.detail_header_date);
		TextView bottomButton = (TextView) view.findViewById(R.id.detial_header_jilu);
		// A day whose singDate equals today's "yyyy-MM-dd" is labelled "今天".
		if (recordList.get(index).singDate.equals(Utils.getFormatDate("yyyy-MM-dd"))) {
			date.setText("今天");
		} else {
			date.setText(recordList.get(index).singDate);
		}
		// Only a day signed without a record (state "0") shows the record button.
		if (!"0".equals(state)) {
			bottomButton.setVisibility(View.GONE);
		} else {
			bottomButton.setVisibility(View.VISIBLE);
		}
		bottomButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/**
				 * 对接发现-习惯详情页面，写记录页
				 */
				Intent intent = new Intent(AccustomDetailActivity.this, RecordActivity.class);
				intent.putExtra("accId", ShareDataUtils.getShareData(AccustomDetailActivity.this,intentData.get("habit_id"), "jd"));
				// Request code 1 makes onActivityResult reload the header when RecordActivity
				// returns RESULT_OK.
				startActivityForResult(intent, 1);
			}
		});
		
		// The image is stored at the same index as its day in recordList and checkList.
		checkImage[index] = check_img;
		toggleImage(check_img,isChecked(checkList[index]));
		check_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads checkList at click time, not the state captured when the page was built.
				// After a local cancel ("2"), the next tap signs in again.
				boolean isCheck = isChecked(checkList[index]);
					if (isCheck) {
						/**
						 * 取消签到
						 */
						LinearLayout childView = (LinearLayout) LayoutInflater.from(
					    		AccustomDetailActivity.this).inflate(R.layout.two_line_text, null);
							TextView tv1 = (TextView) childView.findViewById(R.id.camera);
							tv1.setOnClickListener(AccustomDetailActivity.this);
							tv1.setText("取消签到会删除当天的照片和记录，确认取消？");
							childView.findViewById(R.id.gallery).setVisibility(View.GONE);
							DialogUtils.AlertImageSelectDialog(AccustomDetailActivity.this, "取消签到", childView,
									new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// The image flips to unsigned before the request is sent. The
									// 1002 reply then reloads from the server.
									checkList[index] = "2";
									toggleImage(check_img,isChecked(checkList[index]));
									DialogUtils.dismissDialog();
									String url = "savehabitsign";
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("habit_id",intentData.get("habit_id"));
									map.put("user_id", application.user.local_userId);
									map.put("createtime", recordList.get(index).singDate);
									// Type "1" cancels the day's sign-in. qiandao sends "0" to the
									// same endpoint with the same createtime date.
									map.put("type", "1");
									MyProtocol.requestFromNet(handler,1002, map,url, AccustomDetailActivity.this, true);
								}
							}, true, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									DialogUtils.dismissDialog();
								}
							}, false);
					} else {
						/**
						 * 签到
						 */
						qiandao(index);
					}
			}
		});
		return view;
	}
	/**
	 * 签到
	 */
	public void qiandao(int index) {
		// Records the tapped day index before sending the sign-in request.
		currentIndex = index;
		String url = "savehabitsign";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("habit_id",intentData.get("habit_id"));
		map.put("user_id", application.user.local_userId);
		map.put("createtime", recordList.get(index).singDate);
		map.put("type", "0");
		MyProtocol.requestFromNet(handler,1001, map,url, this, true);
	}
	private void toggleImage(ScaleImageView image ,boolean ischeck) {
		// The "qian" drawable marks a signed day and the "dao" drawable an unsigned one.
		if (ischeck) {
			image.setImageDrawable(getResources().getDrawable(R.drawable.qian_03));
		} else {
			image.setImageDrawable(getResources().getDrawable(R.drawable.dao_03));
		}
	}
	/**
	 * 已经签到的状态有两种(0,1)，取消签到的状态（2）
	 */
	private boolean isChecked(String state) {
		return "0".equals(state) || "1".equals(state);
	}
	@Override
	public void refreshList() {
		mList.clear();
		getList();
		// This runs right after clearing, before the reply, so the list is empty until case 1003
		// calls setData.
		personAdapter.notifyDataSetChanged();
	}
	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		// Stops the loading indicator immediately, before the next page has arrived.
		mListView.stopLoadMore();
		currentPage++;
		getList();
		personAdapter.notifyDataSetChanged();
	}
	/** 下拉刷新，刷新头部 */
	@Override
	public void onRefresh() {
		// Reloads page 1 and then ends the pull-to-refresh indicator without waiting for the
		// reply.
		refreshHeader();
		mListView.stopRefresh();
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a saved record from the page's record button (request 1) triggers a reload. A
		// cancelled RecordActivity leaves the screen as it is.
		if (resultCode == RESULT_OK && requestCode == 1) {
			refreshHeader();
		}
	}
}
