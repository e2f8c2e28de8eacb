/*
 * Turns touch moves into a resizable header. While the list is at its top, downward moves grow the
 * header by the distance divided by 1.8. On release the header snaps to headerHeight and calls
 * onRefresh, stays at headerHeight if a refresh is already running, or folds to 0. Tapping the
 * footer calls onLoadMore once until stopLoadMore. Callers end each operation with stopRefresh or
 * stopLoadMore; until then, further pulls and footer taps start nothing new.
 */
package com.example.accustomtree.activity.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.accustomtree.R;

/**
 * ListView with a pull-down refresh header and a load-more footer. The header is always row 0 and
 * the footer the last row, so the caller's own rows start at position 1.
 */
public class XListView extends ListView {
	/** The pull moves the header by the finger's distance divided by this. */
	private static final float OFFSET_RADIO = 1.8f;

	private IXListViewListener mListener;
	/**
	 * -1 means no move is being tracked; the next event seeds it.
	 */
	private float lastY = -1;

	private LinearLayout headerContent;
	private TextView headerHint;
	/** Height the header must be pulled to before a release refreshes; taken from the layout. */
	private int headerHeight;
	private boolean enablePullRefresh = true;
	private boolean pullRefreshing = false;

	private LinearLayout footerContent;
	private TextView footerHint;
	private boolean enablePullLoad = true;
	private boolean pullLoading = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		headerContent = (LinearLayout) header.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		// Read before setVisibleHeight(0) overwrites the same layout params, so it keeps the
		// layout's own height.
		headerHeight = headerContent.getLayoutParams().height;
		setVisibleHeight(0);
		addHeaderView(header);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		footerContent = (LinearLayout) footer.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer);
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		// Turning refresh off also ends any refresh in progress and hides the header.
		if (!enable) {
			pullRefreshing = false;
			setVisibleHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		// Re-enabling resets the footer to its idle hint, even if a load was in progress.
		if (enable) {
			pullLoading = false;
			footerHint.setText(R.string.xlistview_footer_hint_normal);
			footerContent.setVisibility(View.VISIBLE);
		} else {
			footerContent.setVisibility(View.GONE);
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	/** Ends a refresh: the header folds away. */
	public void stopRefresh() {
		if (pullRefreshing) {
			pullRefreshing = false;
			setVisibleHeight(0);
		}
	}

	/** Ends a load: the footer offers "load more" again. */
	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			footerHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	private void startLoadMore() {
		// Taps are ignored while loading is disabled or already running, so onLoadMore isn't
		// called twice before stopLoadMore.
		if (!enablePullLoad || pullLoading) {
			return;
		}
		pullLoading = true;
		footerHint.setText(R.string.pull_to_refresh_footer_refreshing_label);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private int getVisibleHeight() {
		return headerContent.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		// Clamped at 0 because pushing upward can give a negative sum.
		if (height < 0) {
			height = 0;
		}
		ViewGroup.LayoutParams params = headerContent.getLayoutParams();
		params.height = height;
		headerContent.setLayoutParams(params);
		// A running refresh decides the hint first; otherwise a height past headerHeight shows
		// "release" and anything else shows "pull".
		if (pullRefreshing) {
			headerHint.setText(R.string.pull_to_refresh_refreshing_label);
		} else if (height > headerHeight) {
			headerHint.setText(R.string.pull_to_refresh_release_label);
		} else {
			headerHint.setText(R.string.pull_to_refresh_pull_label);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds lastY when a gesture reaches here without a DOWN having set it, so the first delta
		// is 0 rather than a jump from -1.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Pulling at the top of the list (or pushing back a pulled header) moves the header.
			if (enablePullRefresh && getFirstVisiblePosition() == 0
					&& (getVisibleHeight() > 0 || deltaY > 0)) {
				// E.g. a 90px drag adds 50px. With headerHeight 60, a header at 50 followed by an
				// 18px drag reaches 60, which is not yet past the threshold.
				setVisibleHeight(getVisibleHeight() + (int) (deltaY / OFFSET_RADIO));
				// Keeps the list pinned to its top row while the header grows.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (enablePullRefresh && getFirstVisiblePosition() == 0) {
				// The height must be strictly greater than headerHeight, the same test
				// setVisibleHeight uses for the release hint.
				if (!pullRefreshing && getVisibleHeight() > headerHeight) {
					pullRefreshing = true;
					setVisibleHeight(headerHeight);
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else if (pullRefreshing) {
					setVisibleHeight(headerHeight);
				} else {
					setVisibleHeight(0);
				}
			}
			break;
		}
		// The event is always passed on, so the list still scrolls and handles clicks.
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
