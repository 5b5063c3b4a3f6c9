package com.ixvozo.shrinker.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.actionbarsherlock.app.SherlockActivity;
import com.ixvozo.shrinker.AnalyticsConstants;
import com.ixvozo.shrinker.Constants;
import com.ixvozo.shrinker.R;
import com.ixvozo.toolkit.TKService;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

/**
 * Splash screen: after a 2 second delay it opens Shrinker (starting an image scan first) if the
 * activation flag is set, otherwise ActivationActivity.
 */
public class SplashActivity extends SherlockActivity {

	private static final int MSG_CONTINUE = 1;
	private static final int MSG_ACTIVATE = 2;
	private static final String IS_NEXT_ACTIVITY_QUEUED = "IsNextActivityQueued";
	/**
	 * Saved across recreation so that a re-created splash does not queue a second navigation. A
	 * rotation during the delay cancels the queued one in onDestroy, so it is saved as not queued
	 * and the new instance, which finishes once it has navigated, queues it again.
	 */
	private boolean mIsNextActivityQueued;

	private Handler mInnerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// msg.obj carries the splash activity, which is used as the Intent context.
			Context c = (Context) msg.obj;

			switch (msg.what) {
			case MSG_CONTINUE:

				Intent i = new Intent(Constants.BROADCAST_IMAGESCANNER_ACTION_SCAN);

				startService(i);

				startActivity(new Intent(c, Shrinker.class));
				break;

			case MSG_ACTIVATE:
				startActivity(new Intent(c, ActivationActivity.class));
				break;

			default:
				break;
			}

			// The splash finishes after every message, so it never stays on the back stack.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		if (savedInstanceState != null) {
			this.mIsNextActivityQueued = savedInstanceState.getBoolean(IS_NEXT_ACTIVITY_QUEUED);
		}

		if (!mIsNextActivityQueued) {
			Intent service = new Intent(this, TKService.class);
			startService(service);
			SharedPreferences pref = this.getSharedPreferences(Constants.GENERAL_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
			Message msg = new Message();
			msg.obj = this; // this is for passing context, however it's a bad practice it does work

			if (pref.getBoolean(Constants.ACTIVATION_PREFERENCE_KEY, false)) {
				msg.what = MSG_CONTINUE;
			} else {
				msg.what = MSG_ACTIVATE;
			}
			// The delay is 2000 ms. The message type is fixed now, from the activation flag read
			// above.
			mInnerHandler.sendMessageDelayed(msg, Constants.SPLASH_DELAY);

			mIsNextActivityQueued = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(IS_NEXT_ACTIVITY_QUEUED, this.mIsNextActivityQueued && !isChangingConfigurations());
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsWrapper.trackPageView(this, AnalyticsConstants.VIEW_SPLASH);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (isChangingConfigurations()) {
			mInnerHandler.removeMessages(MSG_CONTINUE);
			mInnerHandler.removeMessages(MSG_ACTIVATE);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() { // cancel the queued navigation
		// Both kinds are removed so leaving the splash during the delay opens no next screen.
		mInnerHandler.removeMessages(MSG_CONTINUE);
		mInnerHandler.removeMessages(MSG_ACTIVATE);
		super.onBackPressed();
	}

}
