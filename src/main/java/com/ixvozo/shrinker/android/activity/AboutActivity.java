/*
 * Shows the about screen: the app version read from the package manager, plus privacy and terms
 * links built from HTML format strings and made tappable. The up button in the action bar closes
 * the screen, and each onStart reports a page view.
 */
package com.ixvozo.shrinker.android.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixvozo.shrinker.AnalyticsConstants;
import com.ixvozo.shrinker.R;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

public class AboutActivity extends SherlockActivity {

	static final String TAG = AboutActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		getSupportActionBar().setIcon(R.drawable.ab_ic_about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// If the package lookup fails, the error is logged and the version view keeps the text the
		// layout gave it; the links below are still set up.
		try {
			String versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			String versionFormat = getString(R.string.about_version);
			String versionStr = String.format(versionFormat, versionName);
			TextView versionTextView = (TextView) findViewById(R.id.version_number);
			versionTextView.setText(versionStr);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}

		String privacyLinkFormat = getString(R.string.about_link_privacy_policy);
		// Each link resource is a format string whose placeholder takes the address, and
		// Html.fromHtml then turns the markup into spans.
		String privacyStr = String.format(privacyLinkFormat,
				"http://www.mobile-tools.example/privacy");
		String tosLinkFormat = getString(R.string.about_link_terms_of_service);
		String tosStr = String.format(tosLinkFormat,
				"http://www.mobile-tools.example/static/terms-mobile");

		TextView privacyLinkText = (TextView) findViewById(R.id.link_privacy_policy);
		privacyLinkText.setText(Html.fromHtml(privacyStr));

		TextView tosLinkText = (TextView) findViewById(R.id.link_terms_of_service);
		tosLinkText.setText(Html.fromHtml(tosStr));

		// Without LinkMovementMethod the link spans are displayed but do not respond to taps.
		privacyLinkText.setMovementMethod(LinkMovementMethod.getInstance());
		tosLinkText.setMovementMethod(LinkMovementMethod.getInstance());

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		switch (item.getItemId()) {
		// Up in the action bar just finishes this activity; any other item goes to the superclass.
		case android.R.id.home:
			// app icon in action bar clicked; close this screen

			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		// report to google analytics
		super.onStart();
		GoogleAnalyticsWrapper.trackPageView(this,
				AnalyticsConstants.VIEW_ABOUT);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
