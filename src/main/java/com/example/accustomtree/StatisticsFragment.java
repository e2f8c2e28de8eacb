/*
 * Shows a habit's counters and a month calendar with the current user's sign-in days marked.
 * onCreateView first builds the calendar grid for the current month in initCalendar, then getData
 * requests "gethabitcountlist" with the user id and the habit id. The 1001 reply fills four
 * counter views, with "0" for missing values, and marks grid cells whose createtime falls in the
 * shown month. getPositionInGrid depends on year, month and monthStartWeek, set in initCalendar,
 * and mList must exist before any reply is handled.
 */
package com.example.accustomtree;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.example.accustomtree.adapter.CalendarListAdapter;
import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.bean.CalendarCell;
import com.example.accustomtree.net.http.MyProtocol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsFragment extends Fragment {
	
	//总计累加
	private TextView total_add;
	//已坚持
	private TextView total_jianchi;
	//签到
	private TextView total_sign;
	//拉新
	private TextView person_add;
	//日历
	private GridView calendarPanel;
	//当前月份
	private TextView current_month;
	private ATPApplication app;
	
	/**
	 * month is 1-based, and monthStartWeek is the grid column of day 1, with column 0 matching
	 * Calendar.SUNDAY.
	 */
	private int year;
	private int month;
	private int monthStartWeek;  //月份开始的星期
	private int totalDays;		 //月共几天
	
	private Calendar calendar;
	private CalendarListAdapter mAdapter;
	
	//习惯id
	private String habitId;

	//gridview绑定的list
	private ArrayList<CalendarCell> mList;
	
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1001:
					//获取统计数字
					BaseBean statsBean = (BaseBean)msg.obj;
					
					// Each counter is read by its own key. A missing or empty value is displayed
					// as "0".
					String singcountday = statsBean.getStr("singcountday");
					String inday = statsBean.getStr("inday");
					String addcount = statsBean.getStr("addpersoncount");
					String accumulative = statsBean.getStr("dayFactor1");
					Log.e("dayToAdd", ""+accumulative);
					//累计天数
					if (TextUtils.isEmpty(singcountday)) {
						singcountday = "0";
					}
					total_jianchi.setText(singcountday);
					//累计签到天数
					if (TextUtils.isEmpty(inday)) {
						inday = "0";
					}
					total_sign.setText(inday);
					//拉新人数
					if (TextUtils.isEmpty(addcount)) {
						addcount = "0";
					}
					person_add.setText(addcount);
					//累加
					if (TextUtils.isEmpty(accumulative)) {
						accumulative = "0";
					} else {
						Log.e("str", ""+accumulative);
						if (accumulative.equals("0")) {
							accumulative = "1";
						}
					}
					total_add.setText(accumulative);
					// "result" holds one map per sign-in, and only its createtime is read.
					List<Map<String, String>> signTime = (List<Map<String, String>>)statsBean.getDataMap().get("result");
					
					// Each createtime of the shown month marks its grid cell as signed. With no
					// records the handler returns early, and the grid keeps its unsigned cells.
					if (signTime != null && signTime.size()>0) {
						for (int i = 0; i < signTime.size(); i++) {
							Map<String, String> map = signTime.get(i);
							String time = map.get("createtime");
							if (!TextUtils.isEmpty(time)) {
								int gridIndex = getPositionInGrid(time);
								if (gridIndex >= 0) {
									// The cell's isSigned field is set directly. setData below
									// then hands the updated list to the adapter.
									mList.get(gridIndex).isSigned = true;
								}
							}
						}
						mAdapter.setData(mList);
					} else {
						return;
					}
					break;
			}
		}
		
	};
	
	// 根据时间获取当前gridview的index
	private int getPositionInGrid(String time) {

		if (!TextUtils.isEmpty(time)) {
			try {
				// The third '-' separated field is read as the day of the month, up to any time
				// after it. If that field is "5" and monthStartWeek is 1, the index is 1 + 5 - 1 = 5.
				// A date outside the shown year and month, or one that is not a date, gives -1.
				String[] days = time.split("-");
				// Both the year field and the 1-based month field must match the shown month.
				if (Integer.parseInt(days[0]) != year || Integer.parseInt(days[1]) != month) {
					return -1;
				}
				// Splitting on non-digits drops any time part, so "05 10:30" gives "05", which
				// parses to 5.
				String day = days[2].split("\\D")[0];
				return monthStartWeek + Integer.parseInt(day)-1;
			} catch (Exception e) {
			}
		}
		return -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_statistics, null);
		// The application object supplies the user id that getData sends.
		app = (ATPApplication)getActivity().getApplication();
		habitId = getArguments().getString("habit_id");
		
		// initView must run before getData, since the reply writes into mList and mAdapter and the
		// views created here.
		initView(view);
		getData();
		return view;
	}
	private void initView(View view) {
		total_add = (TextView)view.findViewById(R.id.total_add);
		total_jianchi = (TextView)view.findViewById(R.id.total_jianchi);
		total_sign = (TextView)view.findViewById(R.id.total_sign);
		person_add = (TextView)view.findViewById(R.id.person_add);
		calendarPanel = (GridView)view.findViewById(R.id.gv_calendar);
		current_month = (TextView)view.findViewById(R.id.current_month);
		
		initCalendar();
		
		// The title is the year, 年, the month and then 月, for example "2024年3月".
		current_month.setText(year + "年"+ month + "月");
	}

	//给calendar赋值
	private void initCalendar() {
		
		//获取当前日历信息
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		// The calendar is reset to now on every call, so the grid always shows the current month.
		calendar.setTime(new Date());
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added to match the month field in createtime
		// strings.
		month = calendar.get(Calendar.MONTH)+1;
		
		//获得当前月份第一天的星期。为日历第一行前面增加空白天使用。
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		//dayOfMonth可能比dayOfWeek大，直接相减可能是负数。
		//这里对7求模解决此问题
		monthStartWeek = ((dayOfWeek-1) - (dayOfMonth-1)%7 + 7)%7;
		
		//获取当前月份天数。为日历最后一行添加空白天使用
		calendar.add(Calendar.MONTH, 1);
		// Day 0 of the next month rolls back to the last day of this month. Even when adding a
		// month clamps, as from the 31st, the result is this month's length.
		calendar.set(Calendar.DAY_OF_MONTH, 0);
		totalDays = calendar.get(Calendar.DAY_OF_MONTH);
		
		// The grid is rounded up to whole weeks plus one row. For monthStartWeek 1 and 30 days:
		// (31 / 7 + 1) * 7 = 35 cells. For 0 and 28 it is also 35, which leaves a full blank last
		// row.
		int totalCell = ((monthStartWeek + totalDays)/7+1) * 7;
		mList = new ArrayList<CalendarCell>();
		
		// Leading blanks get tag 0, month days tag 1 and trailing blanks tag 2. Each cell's week
		// is its column, i % 7.
		for (int i = 0; i < monthStartWeek; i++) {
			CalendarCell calendarCell = new CalendarCell();
			calendarCell.setTag(0);
			calendarCell.setFirst(false);
			calendarCell.setSigned(false);
			calendarCell.setDay(0);
			calendarCell.setWeek(i);
			mList.add(calendarCell);
		}
		for (int i = monthStartWeek; i < monthStartWeek + totalDays; i++) {
			CalendarCell calendarCell = new CalendarCell();
			calendarCell.setTag(1);
			calendarCell.setFirst(false);
			calendarCell.setSigned(false);
			// Grid index monthStartWeek holds day 1, which getPositionInGrid reverses.
			calendarCell.setDay(i-monthStartWeek+1);
			calendarCell.setWeek(i%7);
			mList.add(calendarCell);
		}
		for (int i = monthStartWeek + totalDays; i < totalCell; i++) {
			CalendarCell calendarCell = new CalendarCell();
			calendarCell.setTag(2);
			calendarCell.setFirst(false);
			calendarCell.setSigned(false);
			calendarCell.setDay(0);
			calendarCell.setWeek(i%7);
			mList.add(calendarCell);
		}
		// The adapter is rebuilt with the new list each time the calendar is initialised.
		mAdapter = new CalendarListAdapter(getActivity(), mList);
		//将适配器设置给列表
		calendarPanel.setAdapter(mAdapter);
	}

	/**
	 * The user id and habit id are logged before the request. Its reply reaches mHandler as code
	 * 1001.
	 */
	private void getData() {
		String method = "gethabitcountlist";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", app.user.local_userId);
		params.put("habit_id", habitId);
		
		Log.e("user_id", app.user.local_userId);
		Log.e("habit_id", habitId);
		MyProtocol.requestFromNet(mHandler, 1001, params , method, getActivity(), true);
	}
	
}
