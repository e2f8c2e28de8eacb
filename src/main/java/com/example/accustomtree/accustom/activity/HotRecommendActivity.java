package com.example.accustomtree.accustom.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.example.accustomtree.R;
import com.example.accustomtree.activity.utils.XListView;
import com.example.accustomtree.adapter.PersonAdapter;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.bean.TalkAboutBean;
import com.example.accustomtree.bean.TalkAboutBean.PraiseBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 热门推荐：一个习惯下的热门帖子（hottjhabit），分页加载，可点赞。
 */
public class HotRecommendActivity extends BaseActivity implements XListView.IXListViewListener {
	private XListView mListView;
	private PersonAdapter personAdapter;
	private List<TalkAboutBean> mList = new ArrayList<TalkAboutBean>();
	private String habitId;
	/** Pages are 1-based. */
	private int currentPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotrecommendactivity);
		setLeft(true, true, "热门推荐");
		habitId = getIntent().getStringExtra("habit_id");
		initHandler();
		mListView = (XListView) findViewById(R.id.detail_list);
		mListView.setHeaderDividersEnabled(false);
		mListView.setFooterDividersEnabled(false);
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		personAdapter = new PersonAdapter(this, mList, null, handler);
		mListView.setAdapter(personAdapter);
		getList();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int currentClickIndex;
				switch (msg.what) {
				// 列表返回：每页接在后面
				case 1001:
					BaseBean bean = (BaseBean) msg.obj;
					List<Map<String, String>> list = (List<Map<String, String>>) bean.getDataMap().get("result");
					if (list != null) {
						for (Map<String, String> map : list) {
							TalkAboutBean tab = new TalkAboutBean();
							tab.toBean(map);
							mList.add(tab);
						}
					}
					personAdapter.setData(mList);
					break;
				// 点赞成功
				case 2000:
					currentClickIndex = personAdapter.getCurrentPosition();
					if (currentClickIndex >= 0 && currentClickIndex < mList.size()) {
						TalkAboutBean talk = mList.get(currentClickIndex);
						String count = talk.praiseCount;
						talk.isPraise = "1";
						talk.praiseCount = (Utils.string2Int(count) != Integer.MAX_VALUE && Utils.string2Int(count) >= 0)
								? (Utils.string2Int(count) + 1) + "" : "0";
						PraiseBean praiseBean = new TalkAboutBean().getNewPraiseBean();
						praiseBean.user_id = application.user.local_userId;
						praiseBean.imgsrc = application.user.headimgurl;
						praiseBean.sign_id = talk.sign_id;
						talk.praiseList.add(praiseBean);
						personAdapter.setData(mList);
					}
					break;
				// 取消点赞成功
				case 2001:
					currentClickIndex = personAdapter.getCurrentPosition();
					if (currentClickIndex >= 0 && currentClickIndex < mList.size()) {
						TalkAboutBean talk = mList.get(currentClickIndex);
						String count = talk.praiseCount;
						talk.isPraise = "0";
						talk.praiseCount = (Utils.string2Int(count) != Integer.MAX_VALUE && Utils.string2Int(count) >= 1)
								? (Utils.string2Int(count) - 1) + "" : "0";
						List<PraiseBean> praiseBeanList = talk.praiseList;
						for (int i = praiseBeanList.size() - 1; i >= 0; i--) {
							PraiseBean tempPraiseBean = praiseBeanList.get(i);
							if (tempPraiseBean.user_id != null && tempPraiseBean.user_id.equals(application.user.local_userId)) {
								praiseBeanList.remove(i);
							}
						}
						personAdapter.setData(mList);
					}
					break;
				}
			}
		};
	}

	private void getList() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("habit_id", habitId);
		map.put("user_id", application.user.local_userId);
		map.put("page", currentPage + "");
		MyProtocol.getQuestionClassifyFromNet(handler, 1001, map, MyProtocol.CHAT_hottjhabit, this, true);
	}

	@Override
	public void onRefresh() {
		mListView.stopRefresh();
		mList.clear();
		currentPage = 1;
		getList();
	}

	@Override
	public void onLoadMore() {
		mListView.stopLoadMore();
		currentPage++;
		getList();
	}

	@Override
	public void onClick(View v) {
	}
}
