/*
 * Pages through the hot posts for one habit, given by the "habit_id" extra, into the base class's
 * mList and PersonAdapter. refreshList restarts at page 1, and onLoadMore advances currentPage.
 * getList sends the page number and tags the reply 1001 for page 1 or 1002 for later pages.
 * handleMessage clears the list only for 1001, then turns each result map into a TalkAboutBean.
 */
package com.example.accustomtree.accustom.activity;

import android.os.Handler;
import android.os.Message;

import com.example.accustomtree.adapter.PersonAdapter;
import com.example.accustomtree.base.BaseAccustomActivity;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.bean.TalkAboutBean;
import com.example.accustomtree.net.http.MyProtocol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 热门推荐：一个习惯下的热门帖子（hottjhabit），分页加载；点赞、评论、举报和分享与其他帖子列表相同。
 */
public class HotRecommendActivity extends BaseAccustomActivity {
	private String habitId;
	/** Pages are 1-based. */
	private int currentPage = 1;

	@Override
	public void setHeaderView() {
		setLeft(true, true, "热门推荐");
		habitId = getIntent().getStringExtra("habit_id");
		handler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// 第一页替换列表，之后的每页接在后面
				if (msg.what == 1001) {
					mList.clear();
				}
				List<Map<String, String>> list = (List<Map<String, String>>) ((BaseBean) msg.obj).getDataMap().get("result");
				if (list != null) {
					for (Map<String, String> map : list) {
						TalkAboutBean tab = new TalkAboutBean();
						tab.toBean(map);
						mList.add(tab);
					}
				}
				// setData gets the whole list each time; e.g. 10 results on page 2 after 10 from
				// page 1 leave 20 rows.
				personAdapter.setData(mList);
			}
		};
		personAdapter = new PersonAdapter(this, mList, onClick, mHandler);
		mListView.setAdapter(personAdapter);
	}

	/** Page 1 again, each time the screen shows and on pull-down. */
	@Override
	public void refreshList() {
		currentPage = 1;
		getList();
	}

	@Override
	public void onLoadMore() {
		super.onLoadMore();
		// currentPage moves on before the request is sent, so the new page number goes into the
		// request.
		currentPage++;
		getList();
	}

	private void getList() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("habit_id", habitId);
		map.put("user_id", application.user.local_userId);
		map.put("page", currentPage + "");
		MyProtocol.requestFromNet(handler, currentPage == 1 ? 1001 : 1002, map, MyProtocol.CHAT_hottjhabit, this, true);
	}
}
