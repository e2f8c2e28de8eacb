/*
 * Completes the profile after first login and then opens MainActivity. bean is the same object as
 * app.user, so the birthday, nickname and signature edits change the cached user directly.
 * updateUserInfo posts every field. The handler's 1002 reply then saves the user, shows a toast
 * and replaces this screen with MainActivity. The title-bar back button also goes to MainActivity,
 * skipping the save.
 */
package com.example.accustomtree.accustom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.accustomtree.MainActivity;
import com.example.accustomtree.R;
import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.bean.UserInfo;
import com.example.accustomtree.data.DataManager;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.CircularImage;
import com.example.accustomtree.utils.DialogUtils;
import com.example.accustomtree.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class FirstLoginActivity extends BaseActivity implements
		View.OnClickListener {

	private ATPApplication app;
	private CircularImage headImg;
	private EditText dt_nickName, dt_tag;
	private TextView dt_sex, dt_birth, save;
	private UserInfo bean;
	private String birthday = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firstelogin);
		setLeft(true, true, "完善资料");
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// 1002 matches the code passed in updateUserInfo; no other message is handled.
				if (msg.what == 1002) {
					app.user = bean;
					DataManager.setUserInfo(FirstLoginActivity.this, app.user);
					ToastUtils.show(getApplication(), "保存成功");
					Intent intent = new Intent(FirstLoginActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				}
			};
		};
		if (getLeft() != null) {
			getLeft().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(FirstLoginActivity.this,
							MainActivity.class);
					startActivity(intent); // 直接打开MainActivity
					finish();
				}
			});
		}
		// Read before initIntent, which takes bean from it.
		app = (ATPApplication) getApplication();
		initView();
		// Runs after initView because it fills headImg and dt_sex.
		initIntent();
	}

	/**
	 * @Description 初始化数据
	 */
	private void initIntent() {
		bean = app.user;
		if (bean != null) {
			if ((bean.headimgurl) != null) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(bean.headimgurl, headImg);
			}
			if ((bean.sex) != null) {
				dt_sex.setText(bean.sex);
			} else {
				// The default only sets the label; bean.sex keeps its prior value, which is what
				// updateUserInfo sends.
				dt_sex.setText("男");
			}
		}
	}

	private void initView() {
		headImg = (CircularImage) findViewById(R.id.editor_headerview);
		dt_nickName = (EditText) findViewById(R.id.firstlogin_nickname);
		dt_sex = (TextView) findViewById(R.id.firstlogin_sex);
		dt_birth = (TextView) findViewById(R.id.firstlogin_birth);
		dt_tag = (EditText) findViewById(R.id.firstlogin_tag);
		save = (TextView) findViewById(R.id.firstlogin_save);
		save.setOnClickListener(this);
		dt_birth.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.firstlogin_birth:// 日期
			LinearLayout childView_timePicker = (LinearLayout) LayoutInflater
					.from(this).inflate(R.layout.alert_timepicker, null);
			final DatePicker picker = (DatePicker) childView_timePicker
					.findViewById(R.id.alert_time_picker);

			Calendar calendar = Calendar.getInstance(Locale.CHINA);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 0;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// The listener does nothing; the date is read from the picker when the dialog is
			// confirmed.
			picker.init(year, month, day, new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {

				}
			});
			DialogUtils.AlertImageSelectDialog(this, "生日", childView_timePicker,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// getMonth is zero-based, so a picked month index of 11 is written as
							// "12", with no zero padding.
							int pickedMonth = picker.getMonth() + 1;
							birthday = String.valueOf(picker.getYear()) + "-"
									+ pickedMonth + "-" + picker.getDayOfMonth();
							dt_birth.setText(birthday);
							bean.birthday = birthday;
							DialogUtils.dismissDialog();
						}
					}, true, null, true);
			break;
		case R.id.firstlogin_save:// 保存
			String uname = dt_nickName.getText().toString();
			String tag = dt_tag.getText().toString();
			// Both nickname and signature must be non-empty; otherwise the click does nothing and
			// shows no message.
			if (!TextUtils.isEmpty(uname) && !TextUtils.isEmpty(tag)) {
				bean.nickname = uname;
				bean.tag = tag;
				updateUserInfo();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * 保存用户信息
	 */
	public void updateUserInfo() {
		String url = "updateuserinfo";
		HashMap<String, String> map = new HashMap<String, String>();
		// Every profile field is sent, so values not edited here go out as they are in the cached
		// user, nulls included.
		map.put("birthday", bean.birthday);
		map.put("imgsrc", bean.headimgurl);
		map.put("uname", bean.nickname);
		map.put("sex", bean.sex);
		map.put("signature", bean.tag);
		map.put("id", app.user.local_userId);
		MyProtocol.requestFromNet(handler, 1002, map, url, this,
				true);
	}
}
