/*
 * Shows the app's settings screen: a row that opens the per-app shrink size screen, and a checkbox
 * row for the sharing footer. The checkbox state is read from the general preferences file in
 * onCreate and written back each time the row is clicked. Up navigation finishes the activity, and
 * a page view is reported on every onStart.
 */
package com.ixvozo.shrinker.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixvozo.shrinker.AnalyticsConstants;
import com.ixvozo.shrinker.Constants;
import com.ixvozo.shrinker.R;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

public class PreferencesActivity extends SherlockActivity {

	private CheckBox mSharingFooterCheckBox;
	

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);

		getSupportActionBar().setIcon(R.drawable.ic_settings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Opens AppPreferencesActivity.
		findViewById(R.id.appShrinkSizesSelector).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShrinkSizesSelectorClicked(v);
			}
		});

		View sharingFooterLayout = findViewById(R.id.sharingFooterSelector);
		mSharingFooterCheckBox = (CheckBox) sharingFooterLayout
				.findViewById(R.id.sharingFooterCheckbox);
		SharedPreferences generalSettings = getSharedPreferences(Constants.GENERAL_PREFERENCES_FILENAME,
				Context.MODE_PRIVATE);
		// When the setting has never been saved, the footer counts as enabled.
		boolean isSharingFooterActivated = generalSettings.getBoolean(
			Constants.GENERAL_PREFERENCES_SHOW_SHARE_FOOTER, true);
		mSharingFooterCheckBox.setChecked(isSharingFooterActivated);
		// The click listener is on the whole row, so tapping anywhere on it toggles the checkbox
		// through onSharingFooterSelectorClicked.
		sharingFooterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSharingFooterSelectorClicked(v);
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button, enabled as up navigation in onCreate, simply closes this
		// screen.
		switch (item.getItemId()) {

		case android.R.id.home:

			finish();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

    	// This runs on each onStart, so returning to the screen from another activity is counted
    	// again.
    	GoogleAnalyticsWrapper.trackPageView(this, AnalyticsConstants.VIEW_PREFERENCES);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void onShrinkSizesSelectorClicked(View v) {
		Intent goToShareSettings = new Intent(this, AppPreferencesActivity.class);
		startActivity(goToShareSettings);
	}

	private void onSharingFooterSelectorClicked(View v) {
		// The checkbox is toggled first and its new state is then saved, so the stored value
		// always matches what is shown.
		mSharingFooterCheckBox.toggle();

		// update sharing footer setting	
		SharedPreferences generalSettings = getSharedPreferences(Constants.GENERAL_PREFERENCES_FILENAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = generalSettings.edit();
		prefsEditor.putBoolean(Constants.GENERAL_PREFERENCES_SHOW_SHARE_FOOTER,
			mSharingFooterCheckBox.isChecked());
		// commit writes synchronously, so the value is stored before the method returns.
		prefsEditor.commit();
	}

}
