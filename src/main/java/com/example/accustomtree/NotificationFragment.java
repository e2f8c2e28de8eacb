/*
 * Lists the user's notices: who liked their mood, commented on it, or replied to their comment.
 * onCreateView empties mList, binds the list to myAdapter and requests the notice list. The
 * handler appends the reply's rows to mList and refreshes the adapter. Tapping a row asks the
 * server for that row's post by its "sing_id", and when the reply reaches the same handler it
 * opens HistoryDetailActivity with the first post returned.
 */
package com.example.accustomtree;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.accustomtree.accustom.activity.HistoryDetailActivity;
import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.bean.TalkAboutBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.CircularImage;
import com.example.accustomtree.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知
 * 
 * 
 */
public class NotificationFragment extends Fragment {

	ATPApplication app;

	private ListView mListView;
	/**
	 * Backs myAdapter. Rows are appended to it; a view made again starts it empty before getData.
	 */
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notification, null);
		app = (ATPApplication) getActivity().getApplication();
		mList.clear();
		initView(view);
		getData();
		return view;
	}

	private void initView(View view) {
		mListView = (ListView) view.findViewById(R.id.notification_list);
		mListView.setAdapter(myAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) myAdapter.getItem(position);
				enterToDetail(map.get("sing_id"));
			}

		});
	}

	/**
	 * Sent as code 1001; the reply is appended to whatever mList already holds.
	 */
	private void getData() {
		String url = "getNoticeListByUserid";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_id", app.user.local_userId);
		MyProtocol.requestFromNet(handler, 1001, map, url,
				getActivity(), false);
	}

	/**
	 * singId comes from the tapped row's "sing_id", and the reply comes back as code 1002.
	 */
	private void enterToDetail(String singId) {
		String url = "getsingbysingid";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_id", app.user.local_userId);
		map.put("id", singId);
		MyProtocol.requestFromNet(handler, 1002, map, url,
				getActivity(), true);
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// 1001 is the notice list and 1002 is the detail lookup, dropped once the fragment has
			// left its screen. Both share this handler, so the codes must stay distinct.
			if (msg.what == 1001) {
				BaseBean bean = (BaseBean) msg.obj;
				@SuppressWarnings("unchecked")
				List<Map<String, String>> list = (List<Map<String, String>>) bean
						.getDataMap().get("result");
				// A missing or empty "result" leaves mList and the list view unchanged.
				if (list != null && list.size() > 0) {
					mList.addAll(list);
					myAdapter.notifyDataSetChanged();
				}
			} else if (msg.what == 1002 && getActivity() != null) {
				BaseBean bean = (BaseBean) msg.obj;
				@SuppressWarnings("unchecked")
				List<Map<String, String>> list = (List<Map<String, String>>) bean
						.getDataMap().get("result");
				if (list != null && list.size() > 0) {
					Map<String, String> map;
					// Every row of the reply becomes a TalkAboutBean, but only the first is passed
					// on, under the key "Accustom".
					List<TalkAboutBean> tabList = new ArrayList<TalkAboutBean>();
					for (int i = 0; i < list.size(); i++) {
						map = list.get(i);
						TalkAboutBean tab = new TalkAboutBean();
						tab.toBean(map);
						tabList.add(tab);
					}
					TalkAboutBean talk = tabList.get(0);
					Intent intent = new Intent(getActivity(),
							HistoryDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("Accustom", talk);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
	};

	/**
	 * Holds one row's views so that a recycled row skips the findViewById calls.
	 */
	class ViewHolder {
		CircularImage header;
		ImageView myImg;
		TextView byWho;
		TextView replyContent;
		TextView myPost;
		TextView time;
	}

	private BaseAdapter myAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is inflated and its views are stored as its tag; a recycled row gets them
			// back from that tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_notification, null);
				viewHolder = new ViewHolder();
				viewHolder.byWho = (TextView) convertView
						.findViewById(R.id.notification_who);
				viewHolder.header = (CircularImage) convertView
						.findViewById(R.id.notification_header);
				viewHolder.replyContent = (TextView) convertView
						.findViewById(R.id.notification_content);
				viewHolder.myImg = (ImageView) convertView.findViewById(R.id.notification_img);
				viewHolder.myPost = (TextView) convertView
						.findViewById(R.id.notification_post);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.notification_time);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) getItem(position);
			String type = map.get("type");
			// Every row shows the sender's head image from "headimg", whatever its type.
			Utils.showImage(map.get("headimg"), viewHolder.header);
			// Type "1" is a like and shows no content, "2" is a comment on the mood, and any other
			// value, null included, is read as a reply to a comment. Calling equals on the literal
			// keeps a missing type from throwing.
			if ("1".equals(type)) {
				viewHolder.byWho.setText(map.get("uname") + "赞了你的心情");
				viewHolder.replyContent.setVisibility(View.GONE);
			} else if ("2".equals(type)) {
				viewHolder.byWho.setText(map.get("uname") + "评论了你的心情");
				viewHolder.replyContent.setVisibility(View.VISIBLE);
			} else {
				viewHolder.byWho.setText(map.get("uname") + "评论了你的评论");
				viewHolder.replyContent.setVisibility(View.VISIBLE);
			}
			
			// Rows that show content get a fixed height of 175 pixels and full width; the others
			// wrap their content.
			if (viewHolder.replyContent.getVisibility() == View.VISIBLE) {
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, 175);
				convertView.setLayoutParams(lp);
			} else {
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			}
			// The time is shown as the server sent it in "createtime", with no formatting.
			viewHolder.time.setText(map.get("createtime"));
			// The attached image is loaded only when imgurl is non-empty. Otherwise the empty address
			// clears the image a recycled row showed and stops its load.
			if (!TextUtils.isEmpty(map.get("imgurl"))) {
				Utils.showImage(map.get("imgurl"), viewHolder.myImg);
			} else {
				ImageLoader.getInstance().displayImage(null, viewHolder.myImg);
			}
			// Content is set for every row; for likes it stays hidden.
			viewHolder.replyContent.setText(map.get("content"));
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public int getCount() {
			// The count follows mList, so each change to mList needs notifyDataSetChanged.
			return mList.size();
		}
	};
}
