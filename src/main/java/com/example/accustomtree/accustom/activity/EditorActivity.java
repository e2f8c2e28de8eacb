/*
 * Lets the signed-in user change their avatar, nickname, sex, birthday and signature on one
 * profile screen. Each row click in onClick opens a dialog, stores the chosen value in a field and
 * sends it through currencyModify, or, for the avatar, starts the camera or gallery whose result
 * reaches onActivityResult and then upload. Replies come back to the single handler keyed by the
 * request code passed out. That handler copies the stored field into application.user, refreshes
 * the label and saves the user through DataManager.
 */
package com.example.accustomtree.accustom.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.accustomtree.R;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.data.DataManager;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.CircularImage;
import com.example.accustomtree.utils.DialogUtils;
import com.example.accustomtree.utils.FileUtils;
import com.example.accustomtree.utils.ToastUtils;
import com.example.accustomtree.utils.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class EditorActivity extends BaseActivity {
	private CircularImage imageView;
	private String filePath;
	/**
	 * Receives every network reply; msg.what is the code handed to MyProtocol by upload or
	 * currencyModify.
	 */
	private Handler handler;
	private android.app.AlertDialog dialog;
	/**
	 * Target file of the camera shot, set before the camera starts and read back in
	 * onActivityResult.
	 */
	private String cameraImagePath;

	private TextView editor_username, editor_userbirth, editor_usersex,
			editor_usertag;

	private LinearLayout name_layout, sex_layout, birth_layout, tag_layout;
	/**
	 * These four hold the value just sent, because the reply only carries the request code; the
	 * handler reads them to update the label and application.user.
	 */
	private String userSex;
	private String nickName;
	private String birthday;
	private String userTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);
		// The screen may be destroyed while the camera is open; the photo's path comes back.
		if (savedInstanceState != null) {
			cameraImagePath = savedInstanceState.getString("cameraImagePath");
		}
		initHandler();
		initView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without this the path would be null after the activity is recreated behind the camera,
		// and decoding the shot would fail.
		outState.putString("cameraImagePath", cameraImagePath);
	}

	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				BaseBean bean;
				switch (msg.what) {
				// The reply's imgsrc is relative, so BaseUrl is prefixed before storing it as the
				// user's head image URL.
				case UPLOAD:
					bean = (BaseBean) msg.obj;
					if (bean != null) {
						ToastUtils.show(getApplication(), "修改成功");
						application.user.headimgurl = MyProtocol.BaseUrl
								+ bean.getDataMap().get("imgsrc");
						DataManager.setUserInfo(context, application.user);
					}
					break;
				// The 1001, 1002, 1004 and 1005 branches do not inspect msg.obj. They apply the
				// matching pending field only when it is non-empty, so a null field gives just the
				// toast.
				case 1001:
					ToastUtils.show(getApplication(), "修改成功");
					if (!TextUtils.isEmpty(userSex)) {
						editor_usersex.setText(userSex);
						application.user.sex = userSex;
						DataManager.setUserInfo(EditorActivity.this,
								application.user);
					}
					break;
				case 1002:
					ToastUtils.show(getApplication(), "修改成功");
					if (!TextUtils.isEmpty(nickName)) {
						editor_username.setText(nickName);
						application.user.nickname = nickName;
						DataManager.setUserInfo(EditorActivity.this,
								application.user);
					}
					break;
				case 1004:
					ToastUtils.show(getApplication(), "修改成功");
					if (!TextUtils.isEmpty(birthday)) {
						editor_userbirth.setText(birthday);
						application.user.birthday = birthday;
						DataManager.setUserInfo(EditorActivity.this,
								application.user);
					}
					break;
				case 1005:
					ToastUtils.show(getApplication(), "修改成功");
					if (!TextUtils.isEmpty(userTag)) {
						editor_usertag.setText(userTag);
						application.user.tag = userTag;
						DataManager.setUserInfo(EditorActivity.this,
								application.user);
					}
					break;

				}
			};
		};
	}

	protected static final int TAG0 = 101;

	public void initView() {
		setLeft(true, true, "个人资料");
		imageView = (CircularImage) this.findViewById(R.id.editor_headerview);
		imageView.setOnClickListener(this);
		name_layout = (LinearLayout) this.findViewById(R.id.editor_name_layout);
		sex_layout = (LinearLayout) this.findViewById(R.id.editor_sex_layout);
		birth_layout = (LinearLayout) this
				.findViewById(R.id.editor_birth_layout);
		tag_layout = (LinearLayout) this.findViewById(R.id.editor_tag_layout);
		editor_username = (TextView) this.findViewById(R.id.editor_username);
		editor_usersex = (TextView) this.findViewById(R.id.editor_usersex);
		editor_userbirth = (TextView) this.findViewById(R.id.editor_userbirth);
		editor_usertag = (TextView) this.findViewById(R.id.editor_usertag);
		name_layout.setOnClickListener(this);
		sex_layout.setOnClickListener(this);
		birth_layout.setOnClickListener(this);
		tag_layout.setOnClickListener(this);
		// Labels start from the cached application.user, so edits made earlier in this session
		// show at once.
		Utils.showImage(application.user.headimgurl, imageView);
		Utils.showText(application.user.nickname, editor_username);
		Utils.showText(application.user.sex, editor_usersex);
		Utils.showText(application.user.birthday, editor_userbirth);
		Utils.showText(application.user.tag, editor_usertag);
	}

	private static final int GETPICFROM_CAMERA = 0;
	private static final int GETPICFROM_GALLERY = 1;

	/**
	 * Size handed to the camera-result decode in onActivityResult.
	 */
	public static final int BASE_SIZE_120 = 120;

	@Override
	public void onClick(View v) {
		// Both dialog layouts are inflated on every click, including clicks on the camera and
		// gallery items, which also route here because their listener is this activity.
		LinearLayout childView_twoline = (LinearLayout) LayoutInflater.from(
				this).inflate(R.layout.two_line_text, null);
		LinearLayout childView_edittext = (LinearLayout) LayoutInflater.from(
				this).inflate(R.layout.alert_edittext, null);
		final EditText text = (EditText) childView_edittext
				.findViewById(R.id.alert_edt);
		text.setEnabled(true);
		text.setFocusable(true);
		text.setFocusableInTouchMode(true);
		switch (v.getId()) {
		// The avatar dialog's two items call back into this onClick as R.id.camera and
		// R.id.gallery.
		case R.id.editor_headerview:
			childView_twoline.findViewById(R.id.camera).setOnClickListener(this);
			childView_twoline.findViewById(R.id.gallery)
					.setOnClickListener(this);
			DialogUtils.AlertImageSelectDialog(this, "头像", childView_twoline,
					this, false, null, true);
			break;
		case R.id.editor_name_layout:
			DialogUtils.AlertCustomDialog(this, "昵称", childView_edittext,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							String name = text.getText().toString();

							// Empty input sends nothing and the dialog is still dismissed.
							if (!TextUtils.isEmpty(name)) {
								nickName = name;
								currencyModify(name, "setUserName", "uname",
										1002);
							}
							DialogUtils.dismissDialog();
						}
					}, true, null, true);
			break;
		case R.id.editor_sex_layout:
			// The sex picker reuses the camera/gallery layout and relabels its two items, so these
			// clicks get their own listeners instead of reaching the camera or gallery cases.
			TextView text1 = (TextView) childView_twoline
					.findViewById(R.id.camera);
			TextView text2 = (TextView) childView_twoline
					.findViewById(R.id.gallery);
			text1.setText("男");
			text2.setText("女");
			text1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogUtils.dismissDialog();
					userSex = "男";
					currencyModify("男", "setUserSex", "sex", 1001);
				}
			});
			text2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogUtils.dismissDialog();
					userSex = "女";
					currencyModify("女", "setUserSex", "sex", 1001);
				}
			});
			DialogUtils.AlertImageSelectDialog(this, "性别", childView_twoline,
					this, false, null, true);
			break;
		case R.id.editor_birth_layout:
			LinearLayout childView_timePicker = (LinearLayout) LayoutInflater
					.from(this).inflate(R.layout.alert_timepicker, null);
			DatePicker picker = (DatePicker) childView_timePicker
					.findViewById(R.id.alert_time_picker);

			Calendar calendar = Calendar.getInstance(Locale.CHINA);
			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so one is added only in the text; the picker itself
			// takes the zero-based index. A month index of 2 with day 5 gives the year followed by
			// "-3-5", with no zero padding.
			int month = calendar.get(Calendar.MONTH) + 0;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// Preset to today so confirming without touching the picker still sends a date.
			birthday = String.valueOf(year) + "-" + String.valueOf(month + 1)
					+ "-" + String.valueOf(day);
			picker.init(year, month, day, new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					birthday = String.valueOf(year) + "-"
							+ String.valueOf(monthOfYear + 1) + "-"
							+ String.valueOf(dayOfMonth);
				}
			});
			DialogUtils.AlertImageSelectDialog(this, "生日", childView_timePicker,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							DialogUtils.dismissDialog();
							currencyModify(birthday, "setUserBirthday",
									"birthday", 1004);
						}
					}, true, null, true);
			break;
		case R.id.editor_tag_layout:
			text.setEnabled(true);
			text.setFocusable(true);
			text.setFocusableInTouchMode(true);
			DialogUtils.AlertCustomDialog(this, "个性签名", childView_edittext,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The dialog closes before validation, so empty input just shows a
							// toast and the user must reopen the row.
							DialogUtils.dismissDialog();
							String tag = text.getText().toString();
							if (TextUtils.isEmpty(tag)) {
								ToastUtils.show(getApplication(), "内容不能为空");
							} else {
								userTag = tag;
								currencyModify(tag, "setUserSignatures",
										"signature", 1005);
							}
						}
					}, true, null, true);
			break;

		case R.id.camera:
			// The path goes into a field, and through onSaveInstanceState into the bundle, because
			// the camera returns only a result code.
			cameraImagePath = FileUtils.getImagePath();// 定义文件保存路径
			Uri pathUri = Uri.fromFile(new File(cameraImagePath));
			Intent intent = Utils.openCamera(pathUri);// 打开相机
			this.startActivityForResult(intent, GETPICFROM_CAMERA);
			DialogUtils.dismissDialog();
			break;
		case R.id.gallery:
			intent = Utils.openGallery();// 打开相册
			this.startActivityForResult(intent, GETPICFROM_GALLERY);
			DialogUtils.dismissDialog();
			break;
		}
	}

	private static final int UPLOAD = 2008;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks are ignored, leaving the current avatar and filePath unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case GETPICFROM_CAMERA:
				// The camera wrote to cameraImagePath, so the image is decoded from that file.
				Bitmap bitmap1 = FileUtils.getBitmapFromFilePath(
						cameraImagePath, BASE_SIZE_120);// 图片通过本地file转换成bitmap
				imageView.setImageBitmap(bitmap1);// 显示图片到imageview
				filePath = cameraImagePath;
				upload();
				break;
			case GETPICFROM_GALLERY:
				Uri uri = data.getData();
				Log.e("uri", uri + "");
				Bitmap bitmap = FileUtils.getBitmapFromFilePath(this, uri);
				imageView.setImageBitmap(bitmap);
				// The gallery gives a content Uri, so it is turned into a file path because upload
				// needs a File.
				filePath = FileUtils.getImageAbsolutePath(this, uri);
				upload();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 上传本地图片表单
	 */
	private void upload() {
		File file = new File(filePath);
		String url = "setUserHead";
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Avatar uploads identify the user by userId, while currencyModify uses local_userId.
		map.put("usercode", application.user.userId);
		map.put("file", file);
		// The reply arrives in the handler as UPLOAD.
		MyProtocol.upload(handler, UPLOAD, map, this, url);
	}

	/**
	 * 改变用户信息
	 */
	private void currencyModify(String content, String url, String key, int tag) {
		// Sends a single field plus the local user id to the given endpoint. The sex choice, for
		// example, posts {"sex": value, "id": local id} to setUserSex, and its reply comes back as
		// 1001.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(key, content);
		map.put("id", application.user.local_userId);
		MyProtocol.requestFromNet(handler, tag, map, url, this, true);
	}

}
