/*
 * Shows a web page in a WebView: the intent's "url" extra is loaded and its "name" extra becomes
 * the title passed to the base activity's setLeft.
 */
package com.example.accustomtree;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.accustomtree.base.BaseActivity;

/**
 * 网页说明页（新手指南、用户使用协议）：显示 "url" 的页面，标题为 "name"。
 */
public class AdvertisingActivity extends BaseActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advertising);
		setLeft(true, true, getIntent().getStringExtra("name"));
		webView = (WebView) findViewById(R.id.about_web);
		// 页面内的链接也在本页打开
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
	}
}
