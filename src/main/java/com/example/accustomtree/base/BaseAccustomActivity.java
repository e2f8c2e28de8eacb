/*
 * Builds one screen around a pull-to-refresh list of TalkAboutBean posts. onCreate inflates the
 * shared reply popup and the two smiley pages before initView and setHeaderView run, so subclasses
 * can rely on mListView and pop_view existing. Network replies arrive on mHandler, which edits the
 * post at personAdapter.getCurrentPosition() in mList in place and pushes the list back with
 * setData. Loading is left to refreshList, which runs from onResume and from pull refresh; load
 * more only closes its footer.
 */
package com.example.accustomtree.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.accustomtree.R;
import com.example.accustomtree.accustom.activity.ReportActivity;
import com.example.accustomtree.accustom.activity.ShareActivity;
import com.example.accustomtree.activity.utils.XListView;
import com.example.accustomtree.adapter.ExpressionAdapter;
import com.example.accustomtree.adapter.ExpressionPagerAdapter;
import com.example.accustomtree.adapter.PersonAdapter;
import com.example.accustomtree.bean.TalkAboutBean;
import com.example.accustomtree.bean.TalkAboutBean.CommentBean;
import com.example.accustomtree.bean.TalkAboutBean.PraiseBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.SmileUtils;
import com.example.accustomtree.utils.Utils;
import com.example.accustomtree.view.ExpandGridView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the post-list screens (habit detail, one habit's posts, one post). It sets the layout,
 * the list with pull refresh and load more, the report/share popup and the reply box of each
 * post, and handles praise (2000), cancelled praise (2001) and comment (1004) replies on mList.
 * onCreate ends with setHeaderView(), so a subclass builds its header and adapter there.
 */
public abstract class BaseAccustomActivity extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * Request code passed when starting ReportActivity.
	 */
	private static final int REPORT = 101;
	protected XListView mListView;
	protected PersonAdapter personAdapter;
	/**
	 * The position the adapter reports is used as an index into this list, so the adapter's rows
	 * must follow this list's order.
	 */
	protected List<TalkAboutBean> mList = new ArrayList<TalkAboutBean>();
	/** popwindow_accustomdetail: pop_text1..3 and the "more" row */
	protected View pop_view;
	/**
	 * Anchor for the reply popup and the source of the widths that size both popups.
	 */
	protected View rootView;

	/**
	 * Hides the soft keyboard when the smiley panel opens and when the reply popup closes.
	 */
	private InputMethodManager manager;
	/**
	 * Rebuilt on each reply tap, but it always wraps the same replyView.
	 */
	private PopupWindow pop_reply;
	private View replyView;
	private EditText mEditTextContent;
	private ImageView smileBoard, keyBoard;
	private ViewPager vPager;
	private LinearLayout ll_face_container;
	/**
	 * Holds ee_1 to ee_35, filled in onCreate before the grid pages are cut from it.
	 */
	private List<String> reslist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accustomdetail);
		rootView = findViewById(R.id.root_view);
		mListView = (XListView) findViewById(R.id.detail_list);
		// Inflated once and reused by every more click, so its labels and listeners are rewritten
		// each time.
		pop_view = inflater.inflate(R.layout.popwindow_accustomdetail, null);
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Must run before the pager setup below, because it is what assigns vPager.
		initReplyPop();
		// 35 smileys: page 1 holds ee_1..ee_20, page 2 ee_21..ee_35, each with a delete key.
		reslist = getExpressionRes(35);
		List<View> views = new ArrayList<View>();
		// getGridChildView slices reslist, so reslist has to be filled first; page 2 takes indexes
		// 20 to 34.
		views.add(getGridChildView(1));
		views.add(getGridChildView(2));
		vPager.setAdapter(new ExpressionPagerAdapter(views));
		initView();
		setHeaderView();
	}

	/**
	 * Sets up the list; it only sets flags and the listener, so calling it again is harmless.
	 */
	protected void initView() {
		mListView.setHeaderDividersEnabled(false);
		mListView.setFooterDividersEnabled(false);
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
	}

	/**
	 * A field initializer, so it exists before onCreate. It reads personAdapter only when a
	 * message arrives, so the subclass must have set personAdapter by then.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every case casts msg.obj to BaseBean, but only 1004 reads it.
			BaseBean bean = (BaseBean) msg.obj;
			int currentClickIndex;
			switch (msg.what) {
			// 点赞成功
			case 2000:
				// The index is the adapter's last clicked row. The bounds check skips replies that
				// arrive after mList has shrunk.
				currentClickIndex = personAdapter.getCurrentPosition();
				if (currentClickIndex >= 0 && currentClickIndex < mList.size()) {
					TalkAboutBean talk = mList.get(currentClickIndex);
					String count = talk.praiseCount;
					talk.isPraise = "1";
					// A count that string2Int maps to Integer.MAX_VALUE or to a negative number is
					// reset to "0" instead of incremented; for example "4" becomes "5".
					talk.praiseCount = (Utils.string2Int(count) != Integer.MAX_VALUE && Utils.string2Int(count) >= 0)
							? (Utils.string2Int(count) + 1) + "" : "0";
					PraiseBean praiseBean = new TalkAboutBean().getNewPraiseBean();
					praiseBean.user_id = application.user.local_userId;
					praiseBean.imgsrc = application.user.headimgurl;
					praiseBean.sign_id = talk.sign_id;
					// The new praise carries the signed-in user's local id and avatar, so it shows
					// without a reload.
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
					// Decrements only from 1 upward: "1" becomes "0", while "0", a negative count
					// or a MAX_VALUE result all give "0".
					talk.praiseCount = (Utils.string2Int(count) != Integer.MAX_VALUE && Utils.string2Int(count) >= 1)
							? (Utils.string2Int(count) - 1) + "" : "0";
					List<PraiseBean> praiseBeanList = talk.praiseList;
					// Walks backwards so that a removal does not shift the entries still to be
					// checked. Every praise by local_userId is removed, not just the first.
					for (int i = praiseBeanList.size() - 1; i >= 0; i--) {
						PraiseBean tempPraiseBean = praiseBeanList.get(i);
						if (tempPraiseBean.user_id != null && tempPraiseBean.user_id.equals(application.user.local_userId)) {
							praiseBeanList.remove(i);
						}
					}
					personAdapter.setData(mList);
				}
				break;
			// 评论成功，按服务器回显加到这条的评论里
			case 1004:
				currentClickIndex = personAdapter.getCurrentPosition();
				if (currentClickIndex >= 0 && currentClickIndex < mList.size()) {
					TalkAboutBean talk = mList.get(currentClickIndex);
					CommentBean commentBean = new TalkAboutBean().getNewComment();
					// Fields come from the server's echo; the keys are read exactly as the reply
					// names them, and a missing key yields an empty string.
					commentBean.content = bean.getStr("comment");
					commentBean.msg_id = bean.getStr("commnet_id");
					commentBean.to_UserId = bean.getStr("user_id");
					commentBean.to_UserName = bean.getStr("to_username");
					commentBean.createTime = bean.getStr("createtime");
					commentBean.user_id = bean.getStr("user_id");
					commentBean.userName = bean.getStr("username");
					talk.commentList.add(commentBean);
					String count = talk.commentCount;
					// Same rule as the praise count: "2" becomes "3", and a bad value becomes "0".
					talk.commentCount = Utils.string2Int(count) != Integer.MAX_VALUE && Utils.string2Int(count) >= 0
							? (Utils.string2Int(count) + 1) + "" : "0";
					personAdapter.setData(mList);
				}
				break;
			}
		}
	};

	/** 每条的"更多"（举报、分享）和回复 */
	protected PersonAdapter.onButtonClickListener onClick = new PersonAdapter.onButtonClickListener() {

		@Override
		public void onMoreClick(View v) {
			// pop_view is shared, so its labels and the more row's visibility are set on every
			// open.
			TextView text1 = (TextView) pop_view.findViewById(R.id.pop_text1);
			TextView text2 = (TextView) pop_view.findViewById(R.id.pop_text2);
			pop_view.findViewById(R.id.more).setVisibility(View.GONE);
			text1.setText("举报");
			text2.setText("分享");
			// Width is two fifths of the root view, for example 432 px for a 1080 px root, and the
			// popup drops 7 px below the anchor.
			final PopupWindow pop = showPopWindow(pop_view, v, rootView.getWidth() * 2 / 5,
					ViewGroup.LayoutParams.WRAP_CONTENT, 0, 7);
			text1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v1) {
					Intent intent = new Intent(BaseAccustomActivity.this, ReportActivity.class);
					startActivityForResult(intent, REPORT);
					dismissPop(pop);
				}
			});
			text2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v1) {
					dismissPop(pop);
					Intent intent = new Intent(BaseAccustomActivity.this, ShareActivity.class);
					startActivity(intent);
				}
			});
		}

		@Override
		public void onReplyClick(String pid, String byId, String toId, String toNickName) {
			showReplyPopwindow(pid, byId, toId, toNickName);
		}
	};

	private void initReplyPop() {
		// Inflated once and kept, so its text, hint and submit listener are reset each time the
		// popup is shown or dismissed.
		replyView = inflater.inflate(R.layout.popwindow_reply, null);
		ll_face_container = (LinearLayout) replyView.findViewById(R.id.ll_face_container);
		// Hidden at first, so the reply box opens in text mode.
		ll_face_container.setVisibility(View.GONE);
		vPager = (ViewPager) replyView.findViewById(R.id.vPager);
		mEditTextContent = (EditText) replyView.findViewById(R.id.popwindow_input);
		keyBoard = (ImageView) replyView.findViewById(R.id.keyboard_toggle_true);
		smileBoard = (ImageView) replyView.findViewById(R.id.keyboard_toggle_false);

		// 换成表情面板
		keyBoard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// keyBoard opens the smiley panel and smileBoard closes it again; each swaps the
				// two icons so only one shows at a time.
				ll_face_container.setVisibility(View.VISIBLE);
				keyBoard.setVisibility(View.INVISIBLE);
				smileBoard.setVisibility(View.VISIBLE);
				hideKeyboard();
			}
		});
		// 换回键盘
		smileBoard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ll_face_container.setVisibility(View.GONE);
				keyBoard.setVisibility(View.VISIBLE);
				smileBoard.setVisibility(View.GONE);
			}
		});
		// Tapping the text field also leaves smiley mode and restores the keyboard icon.
		mEditTextContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ll_face_container.setVisibility(View.GONE);
				keyBoard.setVisibility(View.VISIBLE);
				smileBoard.setVisibility(View.GONE);
			}
		});
		// Replaced by the per-post listener in showReplyPopwindow during the same call that shows
		// the popup, before the user can tap it.
		replyView.findViewById(R.id.reply_submit).setOnClickListener(this);
	}

	private List<String> getExpressionRes(int getSum) {
		List<String> reslist = new ArrayList<String>();
		// Starts at 1, so getSum 35 gives "ee_1" through "ee_35".
		for (int x = 1; x <= getSum; x++) {
			reslist.add("ee_" + x);
		}
		return reslist;
	}

	/**
	 * 表情页 i（1 或 2）的格子
	 */
	private View getGridChildView(int i) {
		View view = inflater.inflate(R.layout.expression_gridview, null);
		ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
		List<String> list = new ArrayList<String>();
		// Page 1 gets items 0 to 19 and page 2 the rest; any other i gets only the delete key.
		// Every page ends with "delete_expression", so its last cell deletes.
		if (i == 1) {
			list.addAll(reslist.subList(0, 20));
		} else if (i == 2) {
			list.addAll(reslist.subList(20, reslist.size()));
		}
		list.add("delete_expression");
		// ArrayAdapter needs the 1 as a layout id, but ExpressionAdapter's getView inflates
		// row_expression itself.
		final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this, 1, list);
		gv.setAdapter(expressionAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String filename = expressionAdapter.getItem(position);
				try {
					// A smiley reads the static String field of SmileUtils named like the drawable
					// (for example ee_5) and appends its smiled text. A name with no such field
					// throws, and the catch drops the tap.
					if (!"delete_expression".equals(filename)) {
						// SmileUtils is read by reflection; keep it unobfuscated.
						Class<?> clz = Class.forName("com.example.accustomtree.utils.SmileUtils");
						Field field = clz.getField(filename);
						mEditTextContent.append(SmileUtils.getSmiledText(BaseAccustomActivity.this,
								(String) field.get(null)));
					} else if (!TextUtils.isEmpty(mEditTextContent.getText())) {
						// Deletes a whole "[...]" smiley token before the cursor, else one char.
						int selectionStart = mEditTextContent.getSelectionStart();
						// Example: with text ab[x] and the cursor at 5, tempStr is ab[x] and k is
						// 2. If "[x]" is a SmileUtils key, characters 2 to 5 go; otherwise only
						// the ] at 4 goes. At cursor 0 nothing is deleted.
						if (selectionStart > 0) {
							String tempStr = mEditTextContent.getText().toString().substring(0, selectionStart);
							int k = tempStr.lastIndexOf("[");
							if (k != -1 && SmileUtils.containsKey(tempStr.substring(k, selectionStart))) {
								mEditTextContent.getEditableText().delete(k, selectionStart);
							} else {
								mEditTextContent.getEditableText().delete(selectionStart - 1, selectionStart);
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
		// Hides the keyboard only when the window's input mode is not SOFT_INPUT_STATE_HIDDEN and
		// some view has focus, using the edit text's window token.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 创建popwindow并显示在 parentView 下方
	 */
	protected PopupWindow showPopWindow(View childView, View parentView, int width, int height, int xOff, int yOff) {
		// Passing true makes the popup focusable, so it receives touches and Back.
		PopupWindow pop = new PopupWindow(childView, width, height, true);
		// A background lets an outside touch or Back close it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(parentView, xOff, yOff);
		pop.update();
		return pop;
	}

	/**
	 * 关闭popwindow
	 */
	public void dismissPop(PopupWindow pop) {
		// Ignores a null or already closed popup, so calling it twice is harmless.
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
	}

	private void showReplyPopwindow(final String pid, final String byId, final String toId, final String toNickName) {
		// The window is dimmed while the reply box is up.
		final WindowManager.LayoutParams lp = getWindow().getAttributes();
		// lp is kept by the dismiss listener, which sets alpha back to 1 on the same object.
		lp.alpha = 0.5f;
		getWindow().setAttributes(lp);
		// A new PopupWindow each time, as wide as the root view, around the shared replyView.
		pop_reply = new PopupWindow(replyView, rootView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		pop_reply.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// However the popup closes, the window gets full alpha back, the keyboard hides,
				// and the text and hint are cleared, so the next reply starts empty.
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
				manager.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
				mEditTextContent.setText("");
				mEditTextContent.setHint("");
			}
		});
		// When toNickName is null, the hint stays as the last dismiss cleared it.
		if (toNickName != null) {
			mEditTextContent.setHint("回复 " + toNickName);
		}
		pop_reply.setFocusable(true);
		// ADJUST_RESIZE lets the popup move above the soft keyboard.
		pop_reply.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		pop_reply.setBackgroundDrawable(new BitmapDrawable());
		pop_reply.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		pop_reply.update();

		// This post's ids go with the submit.
		replyView.findViewById(R.id.reply_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = mEditTextContent.getText().toString();
				// Empty text does nothing and leaves the popup open. The listener is replaced on
				// each show, so a click sends this call's pid, toId and toNickName.
				if (!TextUtils.isEmpty(content)) {
					reply(pid, toNickName, toId, content);
				}
			}
		});
	}

	/**
	 * 回复提交：toId/toNickName 为空是评论这条，否则是回复那条评论
	 */
	private void reply(String pid, String toNickName, String toId, String content) {
		// Closes the popup before the request; the dismissal clears the field, but content was
		// already read.
		dismissPop(pop_reply);
		HashMap<String, String> map = new HashMap<String, String>();
		// pid goes under "sing_id". to_user_id and to_username may be null when the comment is on
		// the post itself.
		map.put("sing_id", pid);
		map.put("user_id", application.user.local_userId);
		map.put("username", application.user.nickname);
		map.put("content", content);
		map.put("to_user_id", toId);
		map.put("to_username", toNickName);
		// The reply comes back to mHandler as 1004, where the comment is added to the row the
		// adapter marks current.
		MyProtocol.requestFromNet(mHandler, 1004, map, MyProtocol.HABIT_COMMENT, this, false);
	}

	@Override
	public void onClick(View v) {
		// Handles the listener set in initReplyPop; it only closes the popup when there is text,
		// and sends nothing.
		switch (v.getId()) {
		case R.id.reply_submit:
			if (!TextUtils.isEmpty(mEditTextContent.getText().toString())) {
				dismissPop(pop_reply);
			}
			break;
		}
	}

	/**
	 * The list loads each time the screen shows: on opening (the subclass has read its intent by
	 * then) and on coming back, e.g. from writing a record.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
	}

	/** 下拉刷新：收起头部，重新加载 */
	@Override
	public void onRefresh() {
		// Closes the header at once, before the reload finishes.
		mListView.stopRefresh();
		refreshList();
	}

	@Override
	public void onLoadMore() {
		// No paging: the footer is closed and nothing more is loaded.
		mListView.stopLoadMore();
	}

	/**
	 * Called on every onResume and every pull refresh.
	 */
	public abstract void refreshList();

	/**
	 * Called once at the end of onCreate, after the list is configured.
	 */
	public abstract void setHeaderView();
}
