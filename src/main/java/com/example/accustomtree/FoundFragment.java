/*
 * Shows a three-tab feed of posts, loading it page by page from the server and letting the user
 * praise, comment on and reply to posts. Each tab button and each pull to refresh or load more
 * sets currentType and currentPage, then calls getData, whose reply arrives on the handler as code
 * 1001 and is appended to mList. The same handler gets codes 2000, 2001 and 1004 and patches the
 * clicked row of mList in place. A bottom reply popup with a two-page emoji grid sends comments
 * through reply(). onCreateView must run first, since it sets handler, app, inflater, the popup
 * views and reslist that every other path reads.
 */
package com.example.accustomtree;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.example.accustomtree.accustom.activity.ReportActivity;
import com.example.accustomtree.accustom.activity.ShareActivity;
import com.example.accustomtree.activity.utils.XListView;
import com.example.accustomtree.activity.utils.XListView.IXListViewListener;
import com.example.accustomtree.adapter.ExpressionAdapter;
import com.example.accustomtree.adapter.ExpressionPagerAdapter;
import com.example.accustomtree.adapter.PersonAdapter;
import com.example.accustomtree.adapter.PersonAdapter.onButtonClickListener;
import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.bean.TalkAboutBean;
import com.example.accustomtree.bean.TalkAboutBean.CommentBean;
import com.example.accustomtree.bean.TalkAboutBean.PraiseBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.SmileUtils;
import com.example.accustomtree.utils.ToastUtils;
import com.example.accustomtree.utils.Utils;
import com.example.accustomtree.view.ExpandGridView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @Description: 发现界面
 */
public class FoundFragment extends Fragment implements OnClickListener,
		IXListViewListener {
	/**
	 * Request code passed with the report screen launched from the row's more-popup.
	 */
	protected static final int REPORT = 101;
	public XListView foundList;
	public PersonAdapter personAdapter;
	public Button btn_hot_text, btn_friend_text, btn_newest_text;
	/**
	 * Rows of the current tab, shared with PersonAdapter; the handler appends to it and patches
	 * it, while tab switches and refresh clear it.
	 */
	private List<TalkAboutBean> mList = new ArrayList<TalkAboutBean>();
	private LinearLayout bottomLayout;
	private EditText mEditTextContent;
	private Handler handler;
	public ImageView hot_line, friend_line, newest_line;
	private TextView text_id;
	private ATPApplication app;
	/**
	 * Tab in use: 1 hot, 2 friends, 3 newest, matching the branches in getData.
	 */
	private int currentType = 1;
	/**
	 * One-based page sent with each request; only load-more raises it, and every reset puts it
	 * back to 1.
	 */
	private int currentPage = 1;
	protected LinearLayout pop_view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated only once and reused when the fragment view is recreated. Its
		// children are looked up and rebound on every call, and the shown tab loads again from
		// page 1.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.discovery_fragment, container,
					false);
		}

		// The handler is made before any request so that getData and the adapter receive a live
		// one.
		initHandler();
		app = (ATPApplication) getActivity().getApplication();
		// Sets the field, which initReplyPop and getGridChildView read, so this must come before
		// both calls.
		this.inflater = LayoutInflater.from(getActivity());
		pop_view = (LinearLayout) inflater.inflate(
				R.layout.popwindow_accustomdetail, null);

		btn_hot_text = (Button) rootView.findViewById(R.id.btn_hot_text);
		btn_friend_text = (Button) rootView.findViewById(R.id.btn_friend_text);
		btn_newest_text = (Button) rootView.findViewById(R.id.btn_newest_text);

		hot_line = (ImageView) rootView.findViewById(R.id.hot_line);
		friend_line = (ImageView) rootView.findViewById(R.id.friend_line);
		newest_line = (ImageView) rootView.findViewById(R.id.newest_line);
		text_id = (TextView) rootView.findViewById(R.id.text_id);
		bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottom_ll);

		foundList = (XListView) rootView.findViewById(R.id.foundList);
		// The pull listeners registered here call onRefresh and onLoadMore.
		foundList.setHeaderDividersEnabled(false);
		foundList.setFooterDividersEnabled(false);
		foundList.setXListViewListener(this);
		foundList.setPullLoadEnable(true);
		foundList.setPullRefreshEnable(true);

		btn_hot_text.setOnClickListener(this);
		btn_friend_text.setOnClickListener(this);
		btn_newest_text.setOnClickListener(this);

		initReplyPop();
		manager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// reslist has to be filled before getGridChildView slices it, and vPager is only set once
		// initReplyPop has run.
		reslist = getExpressionRes(35);
		List<View> views = new ArrayList<View>();
		View gv1 = getGridChildView(1);
		View gv2 = getGridChildView(2);
		views.add(gv1);
		views.add(gv2);
		vPager.setAdapter(new ExpressionPagerAdapter(views));
		mList.clear();
		currentPage = 1;
		getData(currentType);
		return rootView;
	}

	private void initHandler() {

		// Made with no looper argument on the thread running onCreateView, so network replies and
		// the delayed refresh runnables run on the UI thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A reply that comes after the fragment has left its screen has nothing to show.
				if (getActivity() == null) {
					return;
				}
				BaseBean bean = (BaseBean) msg.obj;
				switch (msg.what) {
				// 列表数据返回
				case 1001:
					if (bean != null) {
						List<Map<String, String>> list = null;
						try {
							// Any failure reading or casting "result" leaves list null, which is
							// handled like an empty page.
							if (bean.getDataMap().get("result") != null)
								list = (List<Map<String, String>>) bean
										.getDataMap().get("result");
						} catch (Exception e) {
						}
						// Each page's rows are appended to mList, so pages add up until a tab
						// switch, refresh or new view clears it. The adapter is rebuilt on every
						// response, even an empty or unreadable one.
						if (list != null && list.size() > 0) {
							for (Map<String, String> map : list) {
								List<TalkAboutBean> tabList = new ArrayList<TalkAboutBean>();
								TalkAboutBean tab = new TalkAboutBean();
								tab.toBean(map);
								mList.add(tab);
								mList.addAll(tabList);
							}
						} else if (currentPage > 1) {
							// An empty page past page 1 means paging ran out.
							ToastUtils.show(getActivity(), "没有更多数据了");
						}
						personAdapter = new PersonAdapter(getActivity(), mList,
								onClick, handler);
						foundList.setAdapter(personAdapter);
					}

					break;
				// 点赞成功，刷新列表
				case 2000:
					// Codes 2000 and 2001 are not requested anywhere in this class; the handler is
					// passed to PersonAdapter together with mList.
					int currentClickIndex;
					currentClickIndex = personAdapter.getCurrentPosition();
					// The adapter's position is checked against mList, which a refresh or tab
					// switch may have emptied after the click.
					if (currentClickIndex >= 0 && currentClickIndex < mList.size()) {
						String count = mList.get(currentClickIndex).praiseCount;
						mList.get(currentClickIndex).isPraise = "1";// 点成功了，本地标记为已点击
						// Raises the count by one, so "4" becomes "5"; a value that string2Int
						// turns into Integer.MAX_VALUE or a negative number becomes "0".
						mList.get(currentClickIndex).praiseCount = (Utils
								.string2Int(count) != Integer.MAX_VALUE && Utils
								.string2Int(count) >= 0) ? (Utils
								.string2Int(count) + 1) + "" : "0";// 设置点赞数量

						PraiseBean praiseBean = new TalkAboutBean()
								.getNewPraiseBean();
						// The new entry carries the current user's id, which case 2001 later
						// matches on to remove it.
						praiseBean.user_id = app.user.local_userId;
						praiseBean.imgsrc = app.user.headimgurl;
						praiseBean.sign_id = mList.get(currentClickIndex).sign_id;

						mList.get(currentClickIndex).praiseList
								.add(praiseBean);// 本地加点赞这条信息
						// Rows are updated in place through setData rather than by rebuilding the
						// adapter as case 1001 does.
						personAdapter.setData(mList);
					}

					break;
				// 取消点赞成功，刷新列表
				case 2001:

					currentClickIndex = personAdapter.getCurrentPosition();
					if (currentClickIndex >= 0 && currentClickIndex < mList.size()) {
						String count = mList.get(currentClickIndex).praiseCount;
						mList.get(currentClickIndex).isPraise = "0";// 取消成功，本地标记为未点击
						// Lowers the count by one only from 1 upward, so "3" becomes "2" and "0"
						// stays "0".
						mList.get(currentClickIndex).praiseCount = (Utils
								.string2Int(count) != Integer.MAX_VALUE && Utils
								.string2Int(count) >= 1) ? (Utils
								.string2Int(count) - 1) + "" : "0";// 设置点赞数量
						List<PraiseBean> praiseBeanList = mList
								.get(currentClickIndex).praiseList;
						// Removes the current user's entries from the local praise list so it
						// matches the cancelled praise. It goes from the end, so a removal skips
						// no entry.
						for (int i = praiseBeanList.size() - 1; i >= 0; i--) {
							PraiseBean tempPraiseBean = praiseBeanList.get(i);
							if (tempPraiseBean.user_id != null
									&& tempPraiseBean.user_id
											.equals(app.user.local_userId)) {
								praiseBeanList.remove(tempPraiseBean);
							}
						}
						personAdapter.setData(mList);
					}

					break;
				// 评论成功，刷新列表
				case 1004:

					currentClickIndex = personAdapter.getCurrentPosition();
					if (currentClickIndex >= 0 && currentClickIndex < mList.size()) {
						// Builds the new comment from the fields the server echoes back, adds it
						// to the clicked row and raises commentCount the same way praise counts
						// are raised.
						CommentBean commentBean = new TalkAboutBean()
								.getNewComment();
						commentBean.content = bean.getStr("comment");
						commentBean.msg_id = bean.getStr("commnet_id");
						commentBean.to_UserId = bean.getStr("user_id");
						commentBean.to_UserName = bean.getStr("to_username");
						commentBean.createTime = bean.getStr("createtime");
						commentBean.user_id = bean.getStr("user_id");
						commentBean.userName = bean.getStr("username");
						mList.get(currentClickIndex).commentList
								.add(commentBean);
						String count = mList.get(currentClickIndex).commentCount;
						mList.get(currentClickIndex).commentCount = Utils
								.string2Int(count) != Integer.MAX_VALUE
								&& Utils.string2Int(count) >= 0 ? (Utils
								.string2Int(count) + 1) + "" : "0";// 设置评论数量
						personAdapter.setData(mList);
					}

					break;
				}
			};
		};
	}

	/** 举报 **/
	protected onButtonClickListener onClick = new onButtonClickListener() {

		// 点击更多按钮
		@Override
		public void onMoreClick(final View v) {
			// pop_view is inflated once per onCreateView and reused, so both texts get fresh click
			// listeners on every open.
			TextView text1 = (TextView) pop_view.findViewById(R.id.pop_text1);
			TextView text2 = (TextView) pop_view.findViewById(R.id.pop_text2);
			pop_view.findViewById(R.id.more).setVisibility(View.GONE);
			text1.setText("举报");
			text2.setText("分享");
			// The popup is two fifths of the root width, e.g. 1080 px gives 432, and drops 7 px
			// below the clicked view.
			int width = rootView.getWidth();

			final PopupWindow pop = showPopWindow(pop_view, v, width * 2 / 5,
					ViewGroup.LayoutParams.WRAP_CONTENT, 0, 7);
			text1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v1) {
					Intent intent = new Intent(getActivity(),
							ReportActivity.class);
					startActivityForResult(intent, REPORT);
					dismissPop(pop);
				}
			});
			text2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v1) {
					dismissPop(pop);
					Intent intent = new Intent(getActivity(),
							ShareActivity.class);
					startActivity(intent);
					dismissPop(pop);
				}
			});
		}

		// 点击回复按钮
		@Override
		public void onReplyClick(String pid, String byId, String toId,
				String toNickName) {
			showReplyPopwindow(pid, byId, toId, toNickName);
		}
	};

	private InputMethodManager manager;
	private PopupWindow pop_reply;
	private View replyView;
	private LayoutInflater inflater;
	private ImageView smileBoard, keyBoard;
	protected View rootView;

	private ViewPager vPager;
	private LinearLayout ll_face_container;
	private List<String> reslist;

	/**
	 * Builds the reply popup content once; the two toggle icons swap between the emoji grid and
	 * plain typing, and only one of them shows at a time.
	 */
	private void initReplyPop() {
		replyView = inflater.inflate(R.layout.popwindow_reply, null);
		ll_face_container = (LinearLayout) replyView
				.findViewById(R.id.ll_face_container);
		ll_face_container.setVisibility(View.GONE);
		vPager = (ViewPager) replyView.findViewById(R.id.vPager);

		mEditTextContent = (EditText) replyView
				.findViewById(R.id.popwindow_input);

		keyBoard = (ImageView) replyView
				.findViewById(R.id.keyboard_toggle_true);
		smileBoard = (ImageView) replyView
				.findViewById(R.id.keyboard_toggle_false);

		keyBoard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				ToastUtils.show(getActivity(), "keyBoard");
				// Showing the emoji grid also hides the soft keyboard so the two do not stack.
				ll_face_container.setVisibility(View.VISIBLE);
				keyBoard.setVisibility(View.INVISIBLE);
				smileBoard.setVisibility(View.VISIBLE);
				hideKeyboard();
			}
		});

		smileBoard.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ToastUtils.show(getActivity(), "smileBoard");
				ll_face_container.setVisibility(View.GONE);
				keyBoard.setVisibility(View.VISIBLE);
				smileBoard.setVisibility(View.GONE);

			}
		});
		mEditTextContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ToastUtils.show(getActivity(), "mEditTextContent");
				ll_face_container.setVisibility(View.GONE);
				keyBoard.setVisibility(View.VISIBLE);
				smileBoard.setVisibility(View.GONE);

			}
		});
		// Routes submit to the fragment's onClick until showReplyPopwindow installs its own
		// listener.
		replyView.findViewById(R.id.reply_submit).setOnClickListener(this);

	}

	/**
	 * Type 1 sends only user_id; type 2 and every other value also send usercode. The request URL
	 * differs per tab, and the page number comes from currentPage.
	 */
	private void getData(int type) {
		HashMap<String, String> map = new HashMap<String, String>();
		String url;
		map.put("user_id", app.user.local_userId);

		if (type == 1) {
			url = "discoverhabit";
		} else if (type == 2) {
			url = "getsingfrindelist";

			map.put("usercode", app.user.userId);
		} else {
			url = "getnewsinglist";
			map.put("usercode", app.user.userId);

		}
		map.put("page", currentPage + "");
		// The shown rows follow mList, which the caller may have just emptied.
		if (personAdapter != null) {
			personAdapter.notifyDataSetChanged();
		}
		MyProtocol.requestFromNet(handler, 1001, map, url,
				getActivity(), true);
	}

	/**
	 * Returns the names "ee_1" up to "ee_" plus getSum, e.g. 35 gives 35 names; zero or a negative
	 * sum gives an empty list.
	 */
	public List<String> getExpressionRes(int getSum) {
		List<String> reslist = new ArrayList<String>();
		for (int x = 1; x <= getSum; x++) {
			String filename = "ee_" + x;
			reslist.add(filename);
		}
		return reslist;
	}

	/**
	 * 获取表情的gridview的子view
	 * 
	 * @param i 第几页表情
	 */
	private View getGridChildView(int i) {
		// Builds one emoji page; the ViewPager in the reply popup holds two of them.
		View view = inflater.inflate(R.layout.expression_gridview, null);
		ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
		List<String> list = new ArrayList<String>();
		if (i == 1) {
			// Page 1 takes names 0 to 19 and page 2 the rest, 20 to 34 for 35 names, so they show
			// 21 and 16 cells once the delete key is added; any other page number gets only the
			// delete key.
			list.addAll(reslist.subList(0, 20));
		} else if (i == 2) {
			list.addAll(reslist.subList(20, reslist.size()));
		}
		list.add("delete_expression");
		final ExpressionAdapter expressionAdapter = new ExpressionAdapter(
				getActivity(), 1, list);
		gv.setAdapter(expressionAdapter);
		gv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String filename = expressionAdapter.getItem(position);
				try {
					if (filename != "delete_expression") {
						// 不是删除键，显示表情
						// 这里用的反射，所以混淆的时候不要混淆SmileUtils这个类
						Class<?> clz = Class
								.forName("com.example.accustomtree.utils.SmileUtils");
						// Reads a public static String field of SmileUtils named after the cell;
						// its value goes through getSmiledText before being appended. Any
						// exception is caught below, so nothing is appended.
						Field field = clz.getField(filename);
						mEditTextContent
								.append(SmileUtils.getSmiledText(
										getActivity(),
										(String) field.get(null)));
					} else {
						// The delete key removes a whole emoji token when the text from the last
						// "[" to the cursor is a SmileUtils key, otherwise one character. With
						// "ab[x" and the cursor at 4, "[x" is checked and, if not a key, only "x"
						// goes; a cursor at 0 deletes nothing.
						if (!TextUtils.isEmpty(mEditTextContent.getText())) {
							int selectionStart = mEditTextContent
									.getSelectionStart();
							if (selectionStart > 0) {
								String tempStr = mEditTextContent.getText()
										.toString().substring(0, selectionStart);
								int i = tempStr.lastIndexOf("[");
								if (i != -1) {

									CharSequence cs = tempStr.substring(i,
											selectionStart);
									if (SmileUtils.containsKey(cs.toString()))
										mEditTextContent
												.getEditableText()
												.delete(i, selectionStart);
									else
										mEditTextContent.getEditableText()
												.delete(selectionStart - 1,
														selectionStart);
								} else {
									mEditTextContent.getEditableText().delete(
											selectionStart - 1, selectionStart);
								}
							}
						}
					}
				} catch (Exception e) {
				}

			}
		});
		return view;
	}

	private void hideKeyboard() {
		// Hides the keyboard only when the window's soft input state is not already hidden and
		// some view has focus, using the reply field's window token.
		if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getActivity().getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(mEditTextContent
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 创建popwindow并显示
	 */
	protected PopupWindow showPopWindow(View childView, View parentView,
			int width, int height, int xOff, int yOff) {
		// The popup is focusable, and the background drawable lets a touch outside it dismiss it.
		PopupWindow pop = new PopupWindow(childView, width, height, true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(parentView, xOff, yOff);
		pop.update();
		return pop;
	}

	private void showReplyPopwindow(final String pid, final String byId,
			final String toId, final String toNickName) {
		// Dims the whole activity window to half opacity while the reply popup shows; the dismiss
		// listener restores it to 1.
		final WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		lp.alpha = 0.5f;
		getActivity().getWindow().setAttributes(lp);
		// A new PopupWindow is built on every call around the same replyView, so one popup should
		// be dismissed before another opens.
		pop_reply = new PopupWindow(replyView, rootView.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		final InputMethodManager inputManager = (InputMethodManager) mEditTextContent
				.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		pop_reply.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				lp.alpha = 1f;
				getActivity().getWindow().setAttributes(lp);
				inputManager.hideSoftInputFromWindow(
						mEditTextContent.getWindowToken(), 0); // 隐藏键盘

				// Clearing text and hint on dismiss means a later reply with a null name shows no
				// stale "回复" hint.
				mEditTextContent.setText("");
				mEditTextContent.setHint("");
			}
		});

		if (toNickName != null) {
			mEditTextContent.setHint("回复 " + toNickName);
		}
		pop_reply.setFocusable(true);
		// ADJUST_RESIZE lets the bottom-anchored popup move up above the soft keyboard.
		pop_reply.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		pop_reply.setBackgroundDrawable(new BitmapDrawable());
		pop_reply.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		pop_reply.update();

		// Replaces the listener set in initReplyPop, so a submit sends the ids captured for this
		// popup rather than going through the fragment's onClick.
		replyView.findViewById(R.id.reply_submit).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {// 提交按钮的点击事件
						String content = mEditTextContent.getText().toString();
						if (!TextUtils.isEmpty(content)) {
							reply(pid, byId, toNickName, toId, content);
						}

					}
				});
	}

	/**
	 * 回复提交
	 */
	private void reply(final String pid, final String byId,
			final String toNickName, final String toId, String content) {
		// Dismissing first fires the onDismiss that empties the input field; the content was
		// already passed in, so it is still sent.
		dismissPop(pop_reply);
		String url = "commentpraise";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sing_id", pid);
		map.put("user_id", app.user.local_userId);
		map.put("username", app.user.nickname);
		map.put("content", content);

		map.put("to_user_id", toId);
		map.put("to_username", toNickName);

		// The reply comes back as code 1004, which appends the echoed comment to the clicked row.
		MyProtocol.requestFromNet(handler, 1004, map, url,
				getActivity(), false);
	}

	/*
	 * 实现监听点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_hot_text:
			hot_line.setBackgroundColor(getResources().getColor(
					R.color.btn_view_color));
			friend_line.setBackgroundColor(getResources().getColor(
					android.R.color.darker_gray));
			newest_line.setBackgroundColor(getResources().getColor(
					android.R.color.darker_gray));
			text_id.setText(getResources().getString(
					R.string.discovery_hot_text));

			btn_hot_text.setTextColor(getResources().getColor(
					R.color.btn_view_color));
			btn_friend_text.setTextColor(getResources().getColor(
					android.R.color.darker_gray));
			btn_newest_text.setTextColor(getResources().getColor(
					android.R.color.darker_gray));

			// Each tab button recolours its underline and text, sets the title, then clears mList
			// and restarts at page 1 before loading.
			currentType = 1;
			mList.clear();
			currentPage = 1;

			getData(1);

			break;

		case R.id.btn_friend_text:
			friend_line.setBackgroundColor(getResources().getColor(
					R.color.btn_view_color));
			hot_line.setBackgroundColor(getResources().getColor(
					android.R.color.darker_gray));
			newest_line.setBackgroundColor(getResources().getColor(
					android.R.color.darker_gray));
			text_id.setText(getResources().getString(
					R.string.discovery_friend_text));

			btn_friend_text.setTextColor(getResources().getColor(
					R.color.btn_view_color));
			btn_hot_text.setTextColor(getResources().getColor(
					android.R.color.darker_gray));
			btn_newest_text.setTextColor(getResources().getColor(
					android.R.color.darker_gray));

			currentType = 2;
			mList.clear();
			currentPage = 1;
			getData(2);
			break;
		case R.id.btn_newest_text:
			newest_line.setBackgroundColor(getResources().getColor(
					R.color.btn_view_color));
			friend_line.setBackgroundColor(getResources().getColor(
					android.R.color.darker_gray));
			hot_line.setBackgroundColor(getResources().getColor(
					android.R.color.darker_gray));
			text_id.setText(getResources().getString(
					R.string.discovery_newest_text));

			btn_newest_text.setTextColor(getResources().getColor(
					R.color.btn_view_color));
			btn_friend_text.setTextColor(getResources().getColor(
					android.R.color.darker_gray));
			btn_hot_text.setTextColor(getResources().getColor(
					android.R.color.darker_gray));

			currentType = 3;
			mList.clear();
			currentPage = 1;
			getData(3);
			break;
		case R.id.reply_submit:
			String content = mEditTextContent.getText().toString();
			if (!TextUtils.isEmpty(content)) {
				// dismissPop accepts null, so this runs even if no reply popup was ever built.
				dismissPop(pop_reply);
			}

			break;
		}
	}

	/**
	 * 
	 * 关闭popwindow
	 * 
	 */
	public void dismissPop(PopupWindow pop) {
		// Does nothing for a null popup or one already closed, so double dismiss calls are
		// harmless.
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
	}

	@Override
	public void onRefresh() {
		// The refetch waits 2000 ms on the UI thread before stopping the pull indicator.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				foundList.stopRefresh();

				// Refresh empties the list and refetches the current tab from page 1.
				mList.clear();
				currentPage = 1;
				getData(currentType);
			}

		}, 2000);
	}

	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				foundList.stopLoadMore();

				// The page is raised before the fetch and is not lowered when the reply is empty,
				// so after an empty page 3 the next load asks for page 4.
				currentPage++;
				getData(currentType);
			}

		}, 2000);
	}
}
