/*
 * Action-bar provider whose inflated view holds a refresh image, kept invisible, and a progress
 * bar that showProgress shows or hides. A showProgress call made before onCreateActionView has
 * found both views is parked in a nullable Boolean and replayed once inflation finishes.
 */
package com.ixvozo.shrinker.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.ActionProvider;
import com.ixvozo.shrinker.R;

public class ShrinkerRefreshActionProvider extends ActionProvider {

	private final Context mContext;
	private ProgressBar mProgress;
	private ImageView mButton;
	/**
	 * Null means no request is waiting; otherwise it holds the show value of the latest early
	 * call, since each early call overwrites it.
	 */
	private Boolean mPendingShowProgress;

	public ShrinkerRefreshActionProvider(final Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public View onCreateActionView() {
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		View view = layoutInflater.inflate(R.layout.refresh_action_provider, null);
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		mButton = (ImageView) view.findViewById(R.id.refresh);
		mButton.setVisibility(View.INVISIBLE);

		if (mPendingShowProgress != null){
			showProgress(mPendingShowProgress);
			// Cleared after the replay, which now takes the else branch because both views are
			// set, so a later inflation does not apply a stale request.
			mPendingShowProgress = null;
		}

		return view;
	}

	public void showProgress(final Boolean show){
		// views not created yet: remember the request until onCreateActionView
		if (mButton == null || mProgress == null){
			mPendingShowProgress = show;
		} else {
			if (mProgress != null) {
				mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

}
