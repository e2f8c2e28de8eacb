/*
 * Shows one TalkAboutBean, passed in the "Accustom" extra, as a one-item list using the base
 * class's list view and a PersonAdapter. Pull refresh and load-more are turned off. The right
 * title opens the share screen.
 */
package com.example.accustomtree.accustom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.accustomtree.adapter.PersonAdapter;
import com.example.accustomtree.base.BaseAccustomActivity;
import com.example.accustomtree.bean.TalkAboutBean;

import java.util.ArrayList;

public class HistoryDetailActivity extends BaseAccustomActivity {
	private TalkAboutBean talk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLeft(true, true, "详情");
		setRight(true, "分享", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(HistoryDetailActivity.this, ShareActivity.class));
			}
		});
		// Created before initIntent, which adds the passed item to it.
		mList = new ArrayList<TalkAboutBean>();
		initIntent();
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		personAdapter = new PersonAdapter(this, mList, onClick, mHandler);
		personAdapter.setIsPersonMain(true);
		mListView.setAdapter(personAdapter);
	}

	private void initIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			talk = (TalkAboutBean) intent.getExtras().getSerializable("Accustom");
			// Without an item the list stays empty.
			if (talk != null) {
				mList.add(talk);
			}
		}
	}

	/**
	 * Left empty, so the single item is never reloaded.
	 */
	@Override
	public void refreshList() {

	}

	@Override
	public void setHeaderView() {

	}
}
