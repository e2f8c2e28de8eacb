/*
 * Shares a fixed title, text, link and tree image to QQ or to WeChat friends through ShareSDK.
 * onClick fills a ShareParams for the tapped row and hands it to the platform with paListener
 * attached. Success and error callbacks post SUCCESS or ERROR to handler, which shows a toast, and
 * cancel does nothing. initHandler runs before initView so handler exists before any share can
 * report back.
 */
package com.example.accustomtree.accustom.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.R;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.utils.ToastUtils;

import java.util.HashMap;

public class ShareActivity extends BaseActivity {

	/**
	 * Values for msg.what sent from paListener to handler.
	 */
	private static final int SUCCESS = 101;
	private static final int ERROR = 100;
	private LinearLayout share_qq, share_wechat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		setLeft(true, true, "分享");
		initHandler();
		initView();
	}

	private void initHandler() {
		// Created in onCreate on the main thread, so the toasts run there whatever thread the
		// callbacks arrive on.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ERROR:
					ToastUtils.show(getApplication(), "ERROR");
					break;
				case SUCCESS:
					ToastUtils.show(getApplication(), "SUCCESS");
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_tencent:// 分享到QQ
			// QQ takes a title link, site name and site link alongside the image built from
			// MyProtocol.BaseUrl.
			Platform.ShareParams sp = new Platform.ShareParams();
			sp.setTitle("习惯树");
			sp.setTitleUrl("http://www.share.example/"); 
			sp.setText("点滴记录每天生活");
			sp.setImageUrl(MyProtocol.BaseUrl + "img/log/tree.png");
			sp.setSite("点滴记录每天生活");  
			sp.setSiteUrl("http://www.share.example/");
			Platform qq = ShareSDK.getPlatform(QQ.NAME);
			qq.setPlatformActionListener(paListener); // 设置分享事件回调
														// 注：paListener为PlatformActionListener对象
			qq.share(sp);
			break;
		case R.id.share_wechat:// 分享到微信好友
			// WeChat takes its link through setUrl, with SHARE_WEBPAGE making it a web page card.
			Platform.ShareParams sp2 = new Platform.ShareParams();
			sp2.setTitle("习惯树");
			sp2.setTitleUrl("http://www.share.example/");
			sp2.setText("点滴记录每天生活");
			sp2.setImageUrl(MyProtocol.BaseUrl + "img/log/tree.png");
			sp2.setUrl("http://www.share.example/");
			sp2.setShareType(Platform.SHARE_WEBPAGE);// 如果分享应用选择微信，需要在这里设置ShareType
			
			Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
			wechat.setPlatformActionListener(paListener); // 设置分享事件回调
			wechat.share(sp2);
			break;
		}

	}

	/**
	 * 初始化
	 */
	private void initView() {
		share_qq = (LinearLayout) findViewById(R.id.share_tencent);
		share_qq.setOnClickListener(this);
		share_wechat = (LinearLayout) findViewById(R.id.share_wechat);
		share_wechat.setOnClickListener(this);
	}

	/**
	 * Built with the activity but reads handler only when a callback fires, after onCreate has set
	 * it.
	 */
	private PlatformActionListener paListener = new PlatformActionListener() {
		// Any failure becomes one ERROR message; the platform, action and error are not inspected.
		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
			// 失败的回调
			handler.sendMessage(handler.obtainMessage(ERROR));
		}

		// Completion data is ignored; only SUCCESS is posted.
		@Override
		public void onComplete(Platform arg0, int arg1,
				HashMap<String, Object> arg2) {
			// 分享成功的回调
			handler.sendMessage(handler.obtainMessage(SUCCESS));
		}

		// Cancelling sends no message, so no toast appears.
		@Override
		public void onCancel(Platform arg0, int arg1) {
			// 取消的回调
		}
	};

}
