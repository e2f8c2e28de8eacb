/*
 * Starts app-wide services when the process starts and holds state every screen reads. onCreate
 * runs in a fixed order: ShareSDK setup, screen metrics, the chat helper and chat options, and
 * then the image loader with its shared display option. Activities register through addActivity
 * and removeActivity, and removeAll finishes every one still listed. Chat events go to
 * MyEmEventListener, which passes new messages to the helper's notifier.
 */
package com.example.accustomtree.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import cn.sharesdk.framework.ShareSDK;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.example.accustomtree.R;
import com.example.accustomtree.bean.UserInfo;
import com.example.accustomtree.utils.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ATPApplication extends Application {
	public float density;
	public int windowWidth;
	public int windowHeight;
	/**
	 * Holds activities in the order addActivity received them; duplicates are not checked, so one
	 * instance can appear twice.
	 */
	private List<Activity> activityList = new ArrayList<Activity>();
	public UserInfo user;
	public DisplayImageOptions option;
	/**
	 * Created when the class loads, so it already exists when onCreate calls its onInit.
	 */
	public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();

	
	public static Date lastUpdateTime=null;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		ShareSDK.initSDK(this);
		getWindowInfo();
		hxSDKHelper.onInit(this);
		initEaseMob();
		initImageLoader();
	}

	private void initEaseMob() {
		EMChat.getInstance().init(this);
		EMChat.getInstance().setDebugMode(true);// 在做打包混淆时，关闭debug模式，避免消耗不必要的资源

		// The flags below change this options object. After them, the listener is registered for
		// only five event kinds.
		EMChatOptions chatOptions = EMChatManager.getInstance().getChatOptions();
		// 设置收到消息是否有新消息通知
		chatOptions.setNotifyBySoundAndVibrate(true);
		// 声音 and 震动 follow the switches that 消息设置 (Messagesetting) saved; both on until first set
		// 设置收到消息是否有声音提示
		chatOptions.setNoticeBySound(Utils.getShareBooleanData(this, "Sound", true));
		// 设置收到消息是否震动
		chatOptions.setNoticedByVibrate(Utils.getShareBooleanData(this, "Vibration", true));
		// 使用扬声器播放
		chatOptions.setUseSpeaker(true);
		// 后台时在通知栏提示
		chatOptions.setShowNotificationInBackgroud(true);
		// 监听事件
		EMChatManager.getInstance().registerEventListener(new MyEmEventListener(),
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventOfflineMessage,
						EMNotifierEvent.Event.EventDeliveryAck, EMNotifierEvent.Event.EventReadAck,
						EMNotifierEvent.Event.EventNewCMDMessage });
	}

	/**
	 * 获取窗口信息
	 */
	private void getWindowInfo() {
		// Reads the default display in pixels, so windowWidth and windowHeight follow the
		// orientation the app starts in.
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metric);
		windowWidth = metric.widthPixels; // 屏幕宽度（像素）
		windowHeight = metric.heightPixels; // 屏幕高度（像素）
		density = metric.density; // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）
	}

	public void addActivity(Activity activity) {
		if (activity != null) {
			activityList.add(activity);
		}
	}

	/**
	 * List.remove drops only the first match; an activity that is not listed leaves the list
	 * unchanged.
	 */
	public void removeActivity(Activity activity) {
		if (activity != null) {
			activityList.remove(activity);
		}

	}

	private void initImageLoader() {
		File cacheDir = StorageUtils.getCacheDirectory(this);
		// One eighth of the heap that is free at this moment, cast from long to int; for example,
		// 24 MB free gives a 3 MB LRU cache.
		int memoryCacheSize = (int) (Runtime.getRuntime().freeMemory() / 8);
		// 配置ImageLoader参数
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.memoryCache(new LruMemoryCache(memoryCacheSize)).memoryCacheSize(memoryCacheSize)
				.discCache(new UnlimitedDiscCache(cacheDir)).discCacheExtraOptions(480, 800, Bitmap.CompressFormat.PNG, 70, null)
				.threadPriority(Thread.NORM_PRIORITY - 1).memoryCacheSize(1024 * 1024 * 2).discCacheSize(1024 * 1024 * 50)
				.discCacheFileCount(1000)
				.build();
		// 初始化ImageLoader
		ImageLoader.getInstance().init(config);
		// Shared display settings: list_selector shows both while loading and on failure, and
		// images decode as ARGB_8888 and are cached in memory and on disk.
		option = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.list_selector) // 设置图片下载期间显示的图片
				.showImageOnFail(R.drawable.list_selector) // 设置图片加载或解码过程中发生错误显示的图片
				.bitmapConfig(Bitmap.Config.ARGB_8888) // 设置图片的解码类型
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.build();
	}

	public void removeAll() {
		// finish() does not destroy the activity during this call, so removeActivity in onDestroy
		// cannot shrink the list mid-loop. It runs later against the cleared list and finds
		// nothing.
		for (int i = 0; i < activityList.size(); i++) {
			Activity activity = activityList.get(i);
			if (activity != null) {
				activity.finish();
			}
		}
		activityList.clear();
	}

	/**
	 * Registered for new, offline, delivery-ack, read-ack and command messages, but only
	 * EventNewMessage does anything; every other kind falls to default.
	 */
	private class MyEmEventListener implements EMEventListener {
		@Override
		public void onEvent(EMNotifierEvent event) {

			EMChatManager em = EMChatManager.getInstance();
			@SuppressWarnings("unused")
			int count = em.getUnreadMsgsCount();
			switch (event.getEvent()) {
			case EventNewMessage:
				// The event data is cast to EMMessage, handed to the notifier and then logged at
				// error level.
				EMMessage message = (EMMessage) event.getData();

				// 提示新消息
				HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
				Log.e("message", message + "");
				break;
			default:
				break;
			}
		}
	}

}
