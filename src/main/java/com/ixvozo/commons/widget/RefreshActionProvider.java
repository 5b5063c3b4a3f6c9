/*
 * An action-bar refresh button that swaps between an image and a progress bar. mState decides what
 * a click does. In ACTIVE the click goes to the supplied listener; in any other state it is
 * ignored. showProgress switches between the image and the progress bar and between PRESSED and
 * ACTIVE. The constructor records whether a named background service is already running, and
 * onCreateActionView applies that record when the view is built.
 */
package com.ixvozo.commons.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.ActionProvider;
import com.ixvozo.commons.R;
import com.ixvozo.commons.utils.ServiceUtils;

/**
 * Set your {@link ReceiverObserver} implementation and an OnClickListener,
 * then call register() to add this provider to the receiver's observers
 * and unregister() to remove it.
 */
public class RefreshActionProvider extends ActionProvider implements View.OnClickListener {

	public static enum State {
		INACTIVE, ACTIVE, PRESSED, WORKING
	}

	static final String LOG_TAG = "RefreshActionProvider";

	private Context mContext;

	View.OnClickListener mListener;

	private ReceiverObserver mReceiver;

	private boolean mShowProgress = false;
	ProgressBar mProgress;
	ImageView mRefresh;

	private State mState = State.ACTIVE;

	public RefreshActionProvider(Context context) {
		super(context);
		this.mContext = context;
		// Done at construction so the action view starts with the progress bar if the service is
		// already running.
		checkForProgress("com.ixvozo.cleaner.service.CleanerService");
	}

	public void setReceiver(ReceiverObserver receiver) {
		mReceiver = receiver;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateActionView() {
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);

		View view = layoutInflater.inflate(R.layout.refresh_action_provider, null);

		mRefresh = (ImageView) view.findViewById(R.id.refresh);
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		mRefresh.setOnClickListener(this);
		// Applies the constructor's service check and also sets mState to match it.
		showProgress(mShowProgress);

		return view;
	}

	@Override
	public void onClick(View v) {
		// Only ACTIVE forwards clicks. While progress is shown the state is PRESSED, so repeated
		// taps do nothing.
		if (mState == State.ACTIVE) {
			if(mListener != null){
				mListener.onClick(v);
			}
		} else if (mRefresh != null && mRefresh.getVisibility() == View.VISIBLE) {
			Log.e(this.getClass().getSimpleName(), "button is inactive");
		}
	}

	@Override
	public boolean onPerformDefaultAction() {
		// either item within the action bar or the overflow menu was pressed
		Log.d(this.getClass().getSimpleName(), "onPerformDefaultAction");
		// A menu press is routed through onClick with a null view, so the listener must accept a
		// null argument.
		onClick(null);
		return super.onPerformDefaultAction();
	}

	public State getState() {
		return mState;
	}

	/**
	 * Called before onCreateActionView, this only changes mState because the views are still null.
	 * mShowProgress is not updated, so a later view creation reapplies the constructor's result.
	 */
	public void showProgress(Boolean showProgress) {
		if (showProgress) {
			mState = State.PRESSED;
			if (mRefresh != null) {
				mRefresh.setVisibility(View.INVISIBLE);
				mProgress.setVisibility(View.VISIBLE);
			}
		} else {
			mState = State.ACTIVE;
			if (mRefresh != null) {
				mRefresh.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Shows progress initially if the given service is already running
	 */
	private void checkForProgress(String className) {
		Log.d(LOG_TAG, "checking for background services...");
		mShowProgress = ServiceUtils.isMyServiceRunning(className, mContext);
	}

	/**
	 * Needs setReceiver to have been called first; otherwise it only logs an error.
	 */
	public void register() {
		if (mReceiver == null) {
			Log.e(LOG_TAG, "No receiver set");
		} else {
			mReceiver.addObserver(mContext, this);
		}
	}

	public void unregister() {
		if (mReceiver == null) {
			Log.e(LOG_TAG, "No receiver set");
		} else {
			mReceiver.removeObserver(mContext, this);
		}
	}
}
