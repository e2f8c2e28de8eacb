/*
 * Settings screen that shows the user's avatar, the installed version and the size of the image
 * cache, and turns each row tap into a screen change or an action. onCreate builds mHandler before
 * initView wires the views and the inherited handler, and onResume recomputes the cache size every
 * time the screen comes back. Clearing the cache runs as a delayed task on handler, which then
 * posts message 1 to reset the label. The version check goes through MyProtocol with mHandler as
 * its callback, and a reply whose what is 1001 may open an update dialog whose buttons come back
 * into onClick. Logout drops the third-party authorization and the stored user, then opens the
 * login screen.
 */
package com.example.accustomtree.accustom.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.example.accustomtree.AdvertisingActivity;
import com.example.accustomtree.Contactus;
import com.example.accustomtree.Messagesetting;
import com.example.accustomtree.R;
import com.example.accustomtree.activity.utils.ProgressDialogUtil;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.bean.UserInfo;
import com.example.accustomtree.data.DataManager;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.CircularImage;
import com.example.accustomtree.utils.FileUtils;
import com.example.accustomtree.utils.ToastUtils;
import com.example.accustomtree.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Created only when the update dialog is built in mHandler, with this activity as their click
	 * listener.
	 */
	private Button btn_dialog_cancel, btn_dialog_sure;
	private TextView click_exit;
	/**
	 * Receives replies to the version request; it is separate from the inherited handler, which
	 * drives cache clearing.
	 */
	private Handler mHandler;

	private LinearLayout click_one;
	private TextView click_two, click_three, click_four, click_five,
			click_six, click_seven, click_eight;
	private LayoutInflater inflater = null;
	private Dialog dialog;

	/**
	 * Byte total from the last refreshCache; the cache row reads it to decide whether there is
	 * anything to clear.
	 */
	private long cacheSize;
	/**
	 * Root of the image cache from FileUtils; both the size count and the deletion walk this
	 * folder.
	 */
	private File imageFolder;

	private CircularImage settings_head;

	/**
	 * Filled from the version reply and appended to MyProtocol.BaseUrl when the user confirms the
	 * update.
	 */
	String apk_source; //app下载地址

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setLeft(true, true, "设置");
		initHandler();
		initView();
	}

	/**
	 * 
	 * 初始化控件
	 */
	private void initView() {
		imageFolder = FileUtils.getImageFolder();
		click_one = (LinearLayout) findViewById(R.id.click_one);
		click_two = (TextView) findViewById(R.id.click_two);
		click_three = (TextView) findViewById(R.id.click_three);
		click_four = (TextView) findViewById(R.id.click_four);
		click_five = (TextView) findViewById(R.id.click_five);
		click_six = (TextView) findViewById(R.id.click_six);
		click_seven = (TextView) findViewById(R.id.click_seven);
		click_eight = (TextView) findViewById(R.id.click_eight);
		click_exit = (TextView) findViewById(R.id.click_exit);
		settings_head = (CircularImage) findViewById(R.id.settings_head);

		// Dereferences application.user, so a logged-in user must be present when this screen
		// opens.
		Utils.showImage(application.user.headimgurl, settings_head);
		click_one.setOnClickListener(this);
		click_two.setOnClickListener(this);
		click_three.setOnClickListener(this);
		click_four.setOnClickListener(this);
		click_five.setOnClickListener(this);
		click_six.setOnClickListener(this);
		// The version row is labelled with getVersion's text, e.g. "当前版本：1.2".
		click_six.setText(getVersion());
		click_eight.setOnClickListener(this);
		click_seven.setOnClickListener(this);
		click_exit.setOnClickListener(this);

		// handler is created on the main thread, so message 1 and the delayed clearing task both
		// run there and may touch views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					click_five.setText("0B");
					ProgressDialogUtil.close();
					ToastUtils.show(context, "缓存已清空");
					break;
				}
			}
		};

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 刷新缓存值
		refreshCache();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Each case starts another screen or action; the two dialog button ids further down exist
		// only once the update dialog has been inflated.
		case R.id.click_one:
			Intent intent = new Intent(this, EditorActivity.class);
			startActivity(intent);
			break;
        
		case R.id.click_two:
			Intent intent1 = new Intent(this, AdvertisingActivity.class);
			intent1.putExtra("url", MyProtocol.BaseUrl + "xszd");
				intent1.putExtra("name", "新手指南");  //说明
			 
			startActivity(intent1);
			break;
		case R.id.click_three:
			Intent intent2 = new Intent(this, Contactus.class);
			startActivity(intent2);
			break;
		case R.id.click_four:
			Intent intent3 = new Intent(this, Messagesetting.class);
			startActivity(intent3);
			break;
		case R.id.click_five:

			// cacheSize comes from the last refresh; zero skips the progress dialog and only shows
			// a toast.
			if(cacheSize<=0){
				ToastUtils.show(context, "没有缓存");
				return;
			}

			
			ProgressDialogUtil.show(context, true);
			// After 1000 ms the runnable deletes the files and sends message 1, which sets the
			// label to "0B" and closes the progress dialog.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					clearCache(imageFolder);
					handler.sendEmptyMessage(1);
				}
			}, 1000);
		

			break;
		case R.id.click_six:
			//异步请求版本号，获得版本号
			currencyModify("getapknewservion",1002);
			break;
		case R.id.click_seven:
			 
			Intent intent5 = new Intent(this, AdvertisingActivity.class);
			intent5.putExtra("url", MyProtocol.BaseUrl + "useagreement");
				intent5.putExtra("name", "用户使用协议");  //说明
			 
			startActivity(intent5);
			break;
		case R.id.click_eight:
			Intent intent7 = new Intent(this, Aboutus.class);
			startActivity(intent7);
			break;
		case R.id.click_exit:
			//登出，跳到登录界面
			exit();
			break;

		// Only reachable after mHandler has built the dialog, so dialog is set here.
		case R.id.btn_dialog_my_cancel:
			dialog.dismiss();
			break;
			//软件更新
		case R.id.btn_dialog_my_sure:
			dialog.dismiss();
			//访问新版本网址，下载新版本安装包
			
			Uri uri = Uri.parse(MyProtocol.BaseUrl+apk_source);
			Intent intent8 = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent8);
			
			break;
		}
	}

	/**
	 * 刷新缓存值
	 */
	private void refreshCache() {
		// Recounts the folder on every call rather than caching, so the label reflects deletions
		// made elsewhere.
		cacheSize = getCacheSize(imageFolder);
		click_five.setText(formatFileSize(cacheSize));
	}
	
	/**
	 * 清除缓存
	 */
	private void clearCache(File folder) {
		// Recurses into subfolders but deletes only files, so the folder tree itself remains; a
		// null folder or an unreadable listing returns quietly.
		if (folder != null) {
			File[] files = folder.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						clearCache(file);
					} else {
						file.delete();
					}
				}
			}
		}
	}
	
	/**
	 * 获取缓存的数据大小
	 * 
	 * @return
	 */
	private long getCacheSize(File folder) {
		// Sums sizes recursively, using FileInputStream.available() for each file; a file that
		// cannot be opened is logged and adds 0, and a null or non-directory argument yields 0.
		long fileSize = 0;
		if (folder != null && folder.isDirectory()) {
			File[] listFiles = folder.listFiles();
			if (listFiles != null) {
				for (File file : listFiles) {
					if (file.isDirectory()) {
						fileSize = fileSize + getCacheSize(file);
					} else {
						try {
							FileInputStream fis = new FileInputStream(file);
							fileSize = fileSize + fis.available();
							fis.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return fileSize;
			}
		}
		return fileSize;
	}
	/**
	 * 登出
	 */
	private void exit() {
		// platformType "1", "2" and "3" select Wechat, QQ and SinaWeibo; null or any other value
		// skips removeAccount.
		Platform plat = null;
		String platformType = application.user.platformType;
		if (platformType != null && platformType.equals("1")) {
			plat = ShareSDK.getPlatform(Wechat.NAME);

		} else if (platformType != null && platformType.equals("2")) {
			plat = ShareSDK.getPlatform(QQ.NAME);
		} else if (platformType != null && platformType.equals("3")) {
			plat = ShareSDK.getPlatform(SinaWeibo.NAME);
		}
		if (plat != null) {
			plat.removeAccount();
		}
		// Overwrites the stored user with a blank UserInfo and clears the in-memory one before the
		// login screen starts.
		DataManager.setUserInfo(this, new UserInfo());
		application.user = null;
		application.removeAll();
		// 清空数据
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * 格式化文件大小
	 */
	private static String formatFileSize(long fileS) {// 转换文件大小
		// Thresholds are 2^10, 2^20 and 2^30 bytes; e.g. 1536 gives 1536/1024 = 1.5, formatted as
		// "1.50KB", and 0 stays "0B".
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "0B";
		if (fileS != 0) {
			if (fileS < 1024) {
				fileSizeString = df.format((double) fileS) + "B";
			} else if (fileS < 1048576) {
				fileSizeString = df.format((double) fileS / 1024) + "KB";
			} else if (fileS < 1073741824) {
				fileSizeString = df.format((double) fileS / 1048576) + "MB";
			} else {
				fileSizeString = df.format((double) fileS / 1073741824) + "GB";
			}
		}
		return fileSizeString;
	}
	
	/**
	 * Returns "当前版本：" plus versionName, or "当前版本：1.0" if the package lookup throws; the same
	 * string feeds both the label and the version comparison.
	 */
	public String getVersion() { 
		String result;
        try { 
            PackageManager manager = this.getPackageManager(); 
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0); 
            String version = info.versionName; 
            result = "当前版本：" + version;
        } catch (Exception e) { 
            e.printStackTrace(); 
            result = "当前版本：1.0";
        } 
        return result;
    }

	/**
	 * 设置获取云端版本号
	 * 
	 * @param url
	 * @param request
	 */
	private void currencyModify(String url, int request) {
		// Sends an empty parameter map; the reply is handled by mHandler.
		HashMap<String, String> map = new HashMap<String, String>();
		MyProtocol.requestJsonFromNet(mHandler, request, map, url, this,
				true, null);
	}
	
	/**
	 * 初始化版本检查的回调
	 * 
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {

		// Only what 1001 is handled: msg.obj holds JSON whose "result" field is itself parsed as
		// JSON carrying apk_source and apk_version, and malformed JSON is logged with no dialog or
		// toast.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1001:
					try {
						String obj = msg.obj.toString();
						JSONObject object = new JSONObject(obj);
						String dates=  object.getString("result");
						
							JSONObject jsons = new JSONObject(dates);
							
							apk_source=jsons.optString("apk_source");
							
							String apk_version=jsons.optString("apk_version");	
							
							// apk_version is the bare version name; getVersion() adds the label.
							if(getVersion().equals("当前版本：" + apk_version)){
								ToastUtils.show(SettingsActivity.this,"您已经是最新版本！");
							}else{
								// Any mismatch, including a lower server version, builds a new
								// dialog and replaces the dialog field.
								dialog = new Dialog(SettingsActivity.this, R.style.MyDialog);
								inflater = LayoutInflater.from(SettingsActivity.this);
								View Customview = inflater.inflate(
										R.layout.item_dialog_cancel, null);
								btn_dialog_cancel = (Button) Customview
										.findViewById(R.id.btn_dialog_my_cancel);
								btn_dialog_sure = (Button) Customview
										.findViewById(R.id.btn_dialog_my_sure);
								btn_dialog_cancel
										.setOnClickListener(SettingsActivity.this);
								btn_dialog_sure
										.setOnClickListener(SettingsActivity.this);
								dialog.setContentView(Customview);
								dialog.show();
							}
							
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}

		};

	}

}
