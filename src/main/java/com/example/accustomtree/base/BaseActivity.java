/*
 * Base screen that registers with ATPApplication on create, unregisters on destroy and installs
 * the shared custom action bar layout. setActionBar looks up the bar's views once; setLeft and
 * setRight then show, hide or wire them. Subclasses must supply onClick, because the class
 * declares OnClickListener without implementing it.
 */
package com.example.accustomtree.base;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.accustomtree.R;
import com.example.accustomtree.android.ATPApplication;

public abstract class BaseActivity extends Activity implements OnClickListener {
	private ActionBar mActionBar;
	private ImageView arrow;
	private TextView leftText;
	protected TextView rightText;
	protected ImageView rightImg;
	private LinearLayout backLayout;
	protected ATPApplication application;
	protected LayoutInflater inflater;
	protected Context context;
	/**
	 * Taken from the custom view's layout params, so it is either a pixel value or a negative
	 * constant such as WRAP_CONTENT; it stays 0 when there is no action bar.
	 */
	protected int actionBarHeight;
	protected Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		application = (ATPApplication) getApplication();
		// Registers before the action bar is built; context is assigned last, so setActionBar
		// cannot use it.
		application.addActivity(this);
		setActionBar();
		context = this;
	}

	/**
	 * 设置ActionBar
	 */
	private void setActionBar() {
		mActionBar = getActionBar();
		// getActionBar returns null when the theme has no action bar; the bar views then stay
		// null, setLeft and setRight do nothing, and getLeft returns null.
		if (mActionBar != null) {
			mActionBar.setCustomView(R.layout.actionbar_layout);
			arrow = (ImageView) mActionBar.getCustomView().findViewById(R.id.left_arrow);
			leftText = (TextView) mActionBar.getCustomView().findViewById(R.id.left_text);
			rightText = (TextView) mActionBar.getCustomView().findViewById(R.id.right_text);
			rightImg = (ImageView) mActionBar.getCustomView().findViewById(R.id.right_img);
			backLayout = (LinearLayout) mActionBar.getCustomView().findViewById(R.id.btn_back);
			actionBarHeight = mActionBar.getCustomView().getLayoutParams().height;

			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
		}
	}

	/**
	 * 设置ActionBar的左侧
	 * 
	 * @param isArrowVisible
	 *            ：返回图标是否显示
	 * @param isTextVisible
	 *            ：左侧文本是否显示
	 * @param leftText
	 *            ：左侧文本
	 */
	public void setLeft(boolean isArrowVisible, boolean isTextVisible, String leftText) {
		// Showing the arrow also shows the back layout and makes a tap finish this activity.
		// Hiding it removes the tap handler but leaves the back layout visible.
		if (arrow != null) {
			if (isArrowVisible) {
				arrow.setVisibility(View.VISIBLE);
				backLayout.setVisibility(View.VISIBLE);
				backLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			} else {
				arrow.setVisibility(View.GONE);
				backLayout.setOnClickListener(null);
			}
		}

		if (this.leftText != null) {
			if (isTextVisible) {
				this.leftText.setVisibility(View.VISIBLE);
				// A null text keeps whatever the label already showed.
				if (leftText != null) {
					this.leftText.setText(leftText);
				}
			} else {
				this.leftText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @return 返回按钮布局
	 */
	public View getLeft() {
		return backLayout;
	}

	/**
	 * 设置ActionBar的右侧,button按钮
	 * 
	 * @param isShow
	 *            ：右侧文本是否显示
	 * @param rightText
	 *            ：右侧文本
	 * @param listener
	 *            ：文本监听器
	 */
	public void setRight(boolean isShow, String rightText, OnClickListener listener) {
		if (this.rightText != null) {
			if (isShow) {
				this.rightText.setVisibility(View.VISIBLE);
				this.rightText.setText(rightText);
				// A null listener removes click handling from the right text.
				this.rightText.setOnClickListener(listener);
			} else {
				this.rightText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the addActivity call made in onCreate.
		application.removeActivity(this);
	}
}
