/*
 * Lists per-app shrink size settings through AppPreferencesAdapter and saves a new width and
 * height when a size dialog returns. A result for request code 1 with RESULT_OK is read from the
 * extras and saved in AppPreferences under the activity name. The adapter then reloads that entry
 * and redraws, and any other request code throws.
 */
package com.ixvozo.shrinker.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixvozo.shrinker.AnalyticsConstants;
import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.android.adapter.AppPreferencesAdapter;
import com.ixvozo.shrinker.data.AppPreferences;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

public class AppPreferencesActivity extends SherlockListActivity {

	private AppPreferencesAdapter mAdapter;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_preferences);
		getSupportActionBar().setIcon(R.drawable.ic_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A zero cache color hint stops the list background from being painted solid while it
		// scrolls.
		getListView().setCacheColorHint(0);

		// setOverscrollFooter exists only from Gingerbread on, so the call is guarded and the
		// NewApi warning is suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			getListView().setOverscrollFooter(null);
		}

		mAdapter = new AppPreferencesAdapter(this);
		setListAdapter(mAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		switch (item.getItemId()) {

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
	protected void onStart() {
		// report to google analytics
		super.onStart();

		GoogleAnalyticsWrapper.trackPageView(this,
				AnalyticsConstants.VIEW_APP_PREFERENCES);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 1) {
			// We got result from an activity for a specific shrink size

			if (resultCode == RESULT_OK) {
				// User made a decision - we got the data. Retrieve it from the
				// intent...
				Bundle b = data.getExtras();

				String activityName = b
						.getString(AppResolutionDialogActivity.INTENT_PARAMETERS_APP_ACTIVITY_NAME);
				// Bundle.getInt returns 0 for a missing key, so an absent size is saved as 0.
				int width = b.getInt(AppResolutionDialogActivity.INTENT_PARAMETERS_WIDTH);
				int height = b.getInt(AppResolutionDialogActivity.INTENT_PARAMETERS_HEIGHT);

				Log.d("pref", "save [" + activityName + "], (" + width + ","
						+ height + ")");

				// ..and save it in the preferences manager
				AppPreferences appPreferences = new AppPreferences(this);

				appPreferences.setAppActivityShrinkWidth(activityName, width);
				appPreferences
						.setAppActivityShrinkHeight(activityName, height);

				// The adapter must reload the saved values before notifyDataSetChanged, or the
				// list would redraw the old size.
				mAdapter.reloadAppActivityPreferences(activityName);
				mAdapter.notifyDataSetChanged();

			}
		} else {
			// Any request code other than 1 ends here, while a non-OK result for code 1 just saves
			// nothing.
			throw new RuntimeException("Got result from unknown request: "
					+ requestCode);
		}

	}

}
