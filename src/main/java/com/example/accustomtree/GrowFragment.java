/*
 * Shows the growth of the habit named by the "habit_id" argument. On view creation it asks the
 * server for that habit's data, and mHandler turns the reply into a title, a tree picture and a
 * running timer. mHandler keeps the timer going by posting a CHANGE message to itself once a
 * second, and each message adds one to initialTime and redraws the text. onDestroy removes pending
 * CHANGE messages to end that loop. Clicking the instruction text opens a dialog whose OK button
 * routes back to the same onClick.
 */
package com.example.accustomtree;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.Utils;

import java.util.HashMap;

/**
 * 生长
 * 
 * 
 */
public class GrowFragment extends Fragment implements View.OnClickListener {

	private TextView grow_timer;
	private TextView grow_instruction;
	private TextView grow_title;
	private ImageView grow_tree;

	private ATPApplication app;
	private String habitId;
	private CountDownTimer timer;
	/**
	 * Seconds behind the timer, parsed from "growthdate" and raised by one on each CHANGE tick.
	 */
	private int initialTime;
	private AlertDialog dialog;

	
	/**
	 * Check-in day count from the reply's "singcountday"; it picks the tree picture and is passed
	 * to every timer redraw.
	 */
	int day;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_grow, null);
		app = (ATPApplication) getActivity().getApplication();
		habitId = getArguments().getString("habit_id");

		initView(view);
		// The request goes out after initView, so the reply, handled on mHandler as code 1001,
		// finds the views already bound.
		getData();
		return view;
	}

	/**
	 * 顺序：motto, day, isdeath, growth
	 */
	private void getData() {
		String url = "gethabitcountlist";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_id", app.user.local_userId);
		map.put("habit_id", habitId);
		MyProtocol.requestFromNet(mHandler, 1001, map, url,
				getActivity(), true);
	}

	private void initView(View view) {
		grow_timer = (TextView) view.findViewById(R.id.grow_timer);
		grow_instruction = (TextView) view
				.findViewById(R.id.grow_instruction);
		grow_title = (TextView) view.findViewById(R.id.grow_title);
		grow_tree = (ImageView) view.findViewById(R.id.grow_tree);
		grow_instruction.setOnClickListener(this);
	}

	/**
	 * Draws the starting time at once and queues the first tick one second later; after that, each
	 * tick reposts itself in mHandler.
	 */
	private void setTimer(long beginTime) {
		Log.e("beginTime", "" + beginTime);
		String str = Utils.returnTimeByHtml(beginTime, day);
		Log.e("beginTime", "" + str);
		grow_timer.setText(str);
		mHandler.sendEmptyMessageDelayed(CHANGE, 1000);
	}

	/**
	 * mHandler indexes this out of order: day 0 and an expired habit use index 3, day 1 index 0,
	 * days 2 to 7 indexes 4 to 9, days 8 to 13 index 1, and anything else index 2.
	 */
	private int[] images = { R.drawable.s1_03, R.drawable.s2_03,
			R.drawable.s3_03, R.drawable.s1_02,
			R.drawable.s1_04, R.drawable.s1_05, R.drawable.s1_06,
			R.drawable.s1_07, R.drawable.s1_08, R.drawable.s1_09 };
	/**
	 * Message code for a timer tick; it must differ from the request code 1001 because both arrive
	 * at mHandler.
	 */
	private static int CHANGE = 1000;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.grow_instruction:
			showInstruction();
			break;
		// showInstruction wires the dialog's OK button to this fragment, so its click arrives
		// here.
		case R.id.grow_dialog_ok:
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		if (mHandler != null) {
			mHandler.removeMessages(CHANGE);
		}
		super.onDestroy();
	}

	

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1001) {
				BaseBean bean = (BaseBean) msg.obj;
				if (bean != null) {
					grow_title.setText(bean.getStr("motto"));
					day = Utils.string2Int(bean.getStr("singcountday"));
					// 设置生长
					if (day == 0) {
						grow_tree.setImageResource(images[3]);
					} else if (day == 1) {
						grow_tree.setImageResource(images[0]);
					} else if (day == 2) {
						grow_tree.setImageResource(images[4]);
					} else if (day == 3) {
						grow_tree.setImageResource(images[5]);
					} else if (day == 4) {
						grow_tree.setImageResource(images[6]);
					} else if (day == 5) {
						grow_tree.setImageResource(images[7]);
					} else if (day == 6) {
						grow_tree.setImageResource(images[8]);
					} else if (day == 7) {
						grow_tree.setImageResource(images[9]);
					} else if (day > 7 && day < 14) {
						grow_tree.setImageResource(images[1]);
					} else {
						grow_tree.setImageResource(images[2]);
					}

					// 是否过期
					String isDeath = bean.getStr("isdeath");
					// An expired habit replaces whatever picture the day chose, and below it also
					// gets no timer.
					if (isDeath.equals("1")) {
						grow_tree.setImageResource(images[3]);
					}

					// 计时
					String time = bean.getStr("growthdate");
					// An empty growthdate or an expired habit leaves the timer unstarted, so no
					// CHANGE ticks are queued.
					if (time.equals("") || isDeath.equals("1")) {
					} else {
						initialTime = Utils.string2Int(time);
						// 设置生长计时
						setTimer(initialTime);
					}
				}
			}
			/** 改变计时动态 **/
			else if (msg.what == CHANGE) {
				initialTime++;
				String str = Utils.returnTimeByHtml(initialTime, day);
				if (grow_timer != null) {
					grow_timer.setText(str);
				}
				if (mHandler != null) {
					mHandler.sendEmptyMessageDelayed(CHANGE, 1000);
				}
			}
		}
	};

	private void showInstruction() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.grow_instruction_dialog, null);
		TextView okBtn = (TextView) view.findViewById(R.id.grow_dialog_ok);
		okBtn.setOnClickListener(this);
		dialog = builder.create();
		dialog.show();

		// The inflated layout is set once the dialog is showing and replaces the builder's default
		// content.
		dialog.setContentView(view);
	}

}
