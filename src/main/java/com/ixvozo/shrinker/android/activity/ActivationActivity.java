/*
 * Shows the activation screen with terms and privacy links. The activate button stores an
 * activation flag in the general preferences, then can start an image scan and the home screen.
 * The caller decides through INTENT_PARAMS_GOTOHOME whether that launch happens, and either way
 * the activity returns RESULT_OK and finishes. A back press is tracked and leaves without setting
 * a result.
 */
package com.ixvozo.shrinker.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.ixvozo.shrinker.AnalyticsConstants;
import com.ixvozo.shrinker.Constants;
import com.ixvozo.shrinker.R;
import com.ixvozo.toolkit.TKService;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

public class ActivationActivity extends SherlockActivity {

	public static final String INTENT_PARAMS_GOTOHOME = "GoToHomeScreen";

	private boolean mGoToHomeScreenAfterActivation;

	private TextView activateText;

	private CheckBox checkAuto;

	public final static int REQUEST_CODE_ACTIVATION = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_activation);

		// A missing extra defaults to true, so a plain launch goes on to the home screen after
		// activation.
		mGoToHomeScreenAfterActivation = getIntent().getBooleanExtra(
				INTENT_PARAMS_GOTOHOME, true);

		String activateFormat = getString(R.string.activation_activate_text);
		// The format takes two addresses in order, terms first and privacy second, so the
		// placeholders in the resource must follow that order.
		String activateStr = String
				.format(activateFormat,
						"http://www.mobile-tools.example/static/terms-mobile",
						"http://www.mobile-tools.example/privacy");

		activateText = (TextView) findViewById(R.id.activate_text);

		activateText.setText(Html.fromHtml(activateStr));

		activateText.setMovementMethod(LinkMovementMethod.getInstance());

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The public method taking a View is the form that a layout onClick attribute needs.
	 */
	public void onActivate(View v) {
		GoogleAnalyticsWrapper.trackEvent(this,
				AnalyticsConstants.CATEGORY_ACTIVATION_ACTION,
				AnalyticsConstants.ACTION_BUTTON_CLICK,
				AnalyticsConstants.EVENT_ACTIVATION_CLICK_ACTIVATE, null);

		// Set preferences
		SharedPreferences preferences = getSharedPreferences(
				Constants.GENERAL_PREFERENCES_FILENAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean(Constants.ACTIVATION_PREFERENCE_KEY, true);

		// commit writes synchronously, so the flag is stored before this method goes on.
		editor.commit();

		TKService.Do(this, 1000, 1002, null);

		// When the flag is false, neither the scan nor the home screen starts, and only the result
		// is set.
		if (mGoToHomeScreenAfterActivation) {

			// Start current images scan
			Intent i = new Intent(
					Constants.BROADCAST_IMAGESCANNER_ACTION_SCAN);
			startService(i);

			// Launch Home screen
			Intent intent = new Intent(this, Shrinker.class);
			startActivity(intent);
		}

		// A caller that started this activity for a result gets RESULT_OK; after a back press it
		// gets the default RESULT_CANCELED instead.
		setResult(RESULT_OK);
		finish();

	}

	@Override
	public void onBackPressed() {
		GoogleAnalyticsWrapper.trackEvent(this,
				AnalyticsConstants.CATEGORY_ACTIVATION_ACTION,
				AnalyticsConstants.ACTION_BUTTON_CLICK,
				AnalyticsConstants.EVENT_ACTIVATION_CLICK_BACK_BUTTON, null);

		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		// report to google analytics
		super.onStart();
		GoogleAnalyticsWrapper.trackPageView(this,
				AnalyticsConstants.VIEW_ACTIVATION);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
