/*
 * Shows a habit's sign-in tree for the user and habit ids passed in the intent. The server
 * response picks a tree image from the sign-in day count, sets the motto, and may start a counter
 * that rises once per second. The handler takes the response as message 1001 and drives the
 * counter with CHANGE messages; each tick increments initialTime and posts the next one. onDestroy
 * removes pending CHANGE messages, which ends the chain. The instruction text opens a dialog, and
 * this activity's onClick also handles that dialog's OK button.
 */
package com.example.accustomtree.accustom.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.accustomtree.R;
import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.Utils;

import java.util.HashMap;

public class GrowActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Tree images picked by day count in the handler; index 3 serves both day zero and a dead
	 * tree.
	 */
	private int[] images = new int[]{R.drawable.s1_03, R.drawable.s2_03, R.drawable.s3_03, R.drawable.s1_02, R.drawable.s1_04, R.drawable.s1_05,
			R.drawable.s1_06, R.drawable.s1_07, R.drawable.s1_08, R.drawable.s1_09};
	/**
	 * Message code for the counter tick, distinct from the response code 1001.
	 */
	private static int CHANGE = 1000;
	private TextView grow_timer, grow_instruction, grow_title;
	private ImageView grow_tree;
	private CountDownTimer timer;
	private String habitId, user_id;
	private android.app.AlertDialog dialog;
	private int initialTime;
	int day;
	private ATPApplication app;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1001) {
				BaseBean bean = (BaseBean) msg.obj;
				if (bean != null) {
					grow_title.setText(bean.getStr("motto"));
					String countDay = bean.getStr("singcountday");
					day = Utils.string2Int(countDay);
					// Example mapping: 0 gives images[3], 1 gives images[0], 2 to 7 give images[4]
					// to images[9], 8 to 13 give images[1], and 14 or more (or a negative count)
					// give images[2].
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
					String isDeath = bean.getStr("isdeath");
					// 判断树死亡
					if (isDeath.equals("1")) {
						grow_tree.setImageResource(images[3]);
					}
					String growthDate = bean.getStr("growthdate");
					// 判断树生长
					if ((!growthDate.equals("") && !isDeath.equals("1"))) {
						// 开始计时
						initialTime = Utils.string2Int(growthDate);
						setTimer(initialTime);
					}
				}
			} else if (msg.what == CHANGE) {
				// One increment per tick, and ticks are spaced 1000 ms apart, so the value rises
				// by one per second from the server's starting value.
				initialTime++;
				// The day count is formatted together with the running value.
				String timeText = Utils.returnTimeByHtml(initialTime, day);
				if (grow_timer != null) {
					grow_timer.setText(timeText);
				}
				if (mHandler != null) {
					// Re-posting makes the tick repeat until onDestroy removes it.
					mHandler.sendEmptyMessageDelayed(CHANGE, 1000);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_grow);
		setLeft(true, true, "签到树");
		app = (ATPApplication) getApplication();
		habitId = getIntent().getStringExtra("habit_id");
		user_id = getIntent().getStringExtra("user_id");
		initView();
		getData();
	}

	private void getData() {
		String url = "gethabitcountlist";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_id", user_id);
		map.put("habit_id", habitId);
		MyProtocol.requestFromNet(mHandler, 1001, map, url, this, true);
	}

	private void initView() {
		grow_timer = (TextView) findViewById(R.id.grow_timer);
		grow_instruction = (TextView) findViewById(R.id.grow_instruction);
		grow_title = (TextView) findViewById(R.id.grow_title);
		grow_tree = (ImageView) findViewById(R.id.grow_tree);
		grow_instruction.setOnClickListener(this);
	}

	/**
	 * Shows the starting value at once, then schedules the first tick a second later.
	 */
	private void setTimer(long beginTime) {
		Log.e("beginTime", beginTime + "");
		String timerText = Utils.returnTimeByHtml(beginTime, day);
		grow_timer.setText(timerText);
		mHandler.sendEmptyMessageDelayed(CHANGE, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.grow_instruction:
				showInstruction();
				break;
			// OK button of the instruction dialog, wired in showInstruction.
			case R.id.grow_dialog_ok:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
		}
	}

	@Override
	public void onDestroy() {
		if (mHandler != null) {
			// Without this, the tick chain would keep posting itself after the activity is gone.
			mHandler.removeMessages(CHANGE);
		}
		super.onDestroy();
	}

	/**
	 * 生长说明界面
	 */
	private void showInstruction() {
		// Each call builds a new dialog and stores it in the field, so the OK handler dismisses
		// the latest one.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.grow_instruction_dialog, null);
		TextView okBtn = (TextView) view.findViewById(R.id.grow_dialog_ok);
		okBtn.setOnClickListener(this);
		dialog = builder.create();
		dialog.show();
		// The custom layout is installed only after show(); its OK button routes back to onClick.
		dialog.setContentView(view);
	}

}
