/*
 * A LinearLayout whose minimum height is set through setMinHeight and applied on a Handler bound
 * to the thread that creates the view. setMinHeight stores the value and posts MSG_UI if none is
 * pending. Handling MSG_UI sets mRefreshOnce and calls setUiElements, which applies the height and
 * posts MSG_LAYOUT if none is pending. Handling MSG_LAYOUT clears the flag and requests layout.
 * onLayout also calls setUiElements, but with the flag cleared it only reapplies the height, so
 * each change leads to one extra layout pass.
 */
package com.ixvozo.commons.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class HomeLayout extends LinearLayout {

	public HomeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	static final int MSG_UI = 1;
	static final int MSG_LAYOUT = 2;

	final static String LOG_TAG = "HomeLayout";

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == MSG_UI) {
				mRefreshOnce = true;
				setUiElements();
			}

			if (msg.what == MSG_LAYOUT) {
				if (mRefreshOnce) {
					mRefreshOnce = false;
				}

				requestLayout();
				invalidate();
			}
		}
	};

	/**
	 * Starts true, so the call from onFinishInflate posts one layout message.
	 */
	boolean mRefreshOnce = true;

	private int mMinHeight = 0;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setUiElements();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		setUiElements();
	}

	private void setUiElements() {
		Log.v(LOG_TAG, "refreshing");

		if (mRefreshOnce && !mHandler.hasMessages(MSG_LAYOUT)) {
			mHandler.sendEmptyMessage(MSG_LAYOUT);
		}
		setMinimumHeight(mMinHeight);
	}

	public void setMinHeight(int val) {
		Log.d(LOG_TAG, "set layout min height");
		mMinHeight = val;
		if (!mHandler.hasMessages(MSG_UI)) {
			mHandler.sendEmptyMessage(MSG_UI);
		}
	}
}
