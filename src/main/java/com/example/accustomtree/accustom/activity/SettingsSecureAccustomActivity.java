/*
 * Lets the user choose who can see one habit, from three mutually exclusive check boxes, and saves
 * the choice to the server. On start it asks for the current setting, and a private reply ticks
 * the matching box and sets biao. The confirm button then calls update when biao is 1 and create
 * otherwise; both replies show the server message and close the screen. The habit comes from the
 * "habit_id" intent extra and the user from shared data.
 */
package com.example.accustomtree.accustom.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.example.accustomtree.R;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.ShareDataUtils;
import com.example.accustomtree.utils.ToastUtils;

import java.util.HashMap;

/**
 * 设置私密习惯
 * 
 * 
 */
public class SettingsSecureAccustomActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {

	private CheckBox ch1, ch2, ch3; // 全部好友，仅对好友，全部保密
	/**
	 * Array slots start with the fields' values at construction and are filled by initView; each
	 * position lines up with ids, and that position is sent as type.
	 */
	private CheckBox[] chs = { ch1, ch2, ch3 };
	private int[] ids = { R.id.settings_secure_all, R.id.settings_secure_friend,
			R.id.settings_secure_not, };
	/**
	 * Index of the ticked box as text, e.g. "1"; unticking a box leaves it as "-1".
	 */
	String type;
	/**
	 * 0 means no saved setting was found; the 1003 reply sets it to 1.
	 */
	int biao = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_secureaccustom);
		setLeft(true, true, "设置私密习惯");
		// The confirm text uses this activity as listener, so onClick sees R.id.right_text.
		setRight(true, "确认", this);
		initView();
		// Assigned before getData so the 1003 reply has a handler to reach.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1001:
					BaseBean bean1 = (BaseBean) msg.obj;
					Log.e("ss", "" + bean1.getStr("message"));
					ToastUtils.show(getApplication(), "" + bean1.getStr("message"));
					finish();
					break;
				case 1002:
					BaseBean bean2 = (BaseBean) msg.obj;
					Log.e("ss", "" + bean2.getStr("message"));
					ToastUtils.show(getApplication(), "" + bean2.getStr("message"));
					finish();
					break;
				case 1003:
					BaseBean bean3 = (BaseBean) msg.obj;
					Log.e("ss", "" + bean3.getStr("isprivate"));
					Log.e("ss", "" + bean3.getStr("type"));
					 int i=Integer.parseInt(bean3.getStr("type"));
					if(bean3.getStr("isprivate").equals("1")&&i<=2){
						// Ticking the box runs onCheckedChanged, so type is also set to i without
						// any user tap.
						chs[i].setChecked(true);
						biao = 1;
					}
					break;

				default:
					break;
				}
			}
		};
		getData();
	}

	private void initView() {
		chs[0] = (CheckBox) findViewById(R.id.settings_secure_all);
		chs[1] = (CheckBox) findViewById(R.id.settings_secure_friend);
		chs[2] = (CheckBox) findViewById(R.id.settings_secure_not);

		chs[0].setOnCheckedChangeListener(this);
		chs[1].setOnCheckedChangeListener(this);
		chs[2].setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_text:
			// A habit with no setting yet (biao 0) gets one created; an existing one is updated.
			if (biao == 1) {
				updateData();
			} else {
				setData();
			}
			break;
		}
	}

	/** 选择事件 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int index = -1;
		if (isChecked) {
			// Unticking the other boxes calls back into this method with isChecked false, which
			// sets type to "-1"; the outer call finishes last, so type ends as the ticked index.
			for (int i = 0; i < ids.length; i++) {
				if (buttonView.getId() != ids[i]) {
					chs[i].setChecked(false);
				} else {
					index = i;
				}
			}
		}
		updateSettings(index, isChecked);
	}

	/**
	 * 更新设置
	 * 
	 * @param index
	 *            选择项
	 */
	private void updateSettings(int index, boolean isChecked) {
		// trim() applies only to the empty string, so this is plain index-to-text, e.g. 2 gives
		// "2".
		type = index + "".trim();
	}

	/**
	 * 设置私密习惯
	 */
	private void setData() {
		// Creates the setting; the 1001 reply shows the message and finishes.
		String url = "setPrivatehabituser";
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("user_id", ShareDataUtils.getShareData(this,"local_userId","id"));
		map.put("habit_id", getIntent().getStringExtra("habit_id"));
		map.put("type", type);
		Log.e("type", "" + type);
		MyProtocol.requestFromNet(handler, 1001, map, url, this, true);
	}

	/**
	 * 更新设置私密习惯
	 */
	private void updateData() {
		// Updates an existing setting; the 1002 reply shows the message and finishes.
		String url = "updatePrivatehabituser";
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("user_id", ShareDataUtils.getShareData(this,"local_userId","id"));
		map.put("habit_id", getIntent().getStringExtra("habit_id"));
		map.put("type", type);
		Log.e("type", "" + type);
		MyProtocol.requestFromNet(handler, 1002, map, url, this, true);
	}

	/**
	 * 获取私密习惯设置
	 */
	private void getData() {
		// Reply code 1003 restores the saved choice into the check boxes.
		String url = "getPrivatehabituser";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_id", ShareDataUtils.getShareData(this,"local_userId","id"));
		map.put("habit_id", getIntent().getStringExtra("habit_id"));
		MyProtocol.requestFromNet(handler, 1003, map, url, this, true);
	}
}
