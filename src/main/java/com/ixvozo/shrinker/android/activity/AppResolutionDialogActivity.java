/*
 * Shows a list of preset compression resolutions plus a custom row, and returns the chosen width
 * and height to the caller as a RESULT_OK intent. onCreate picks the presets: per-activity share
 * presets when an activity name extra is present, otherwise shrink presets without the XL entry
 * when the device's recommended maximum is smaller. The starting selection comes from matching the
 * incoming or stored size against the presets, with the custom row as fallback. Picking a preset,
 * pressing back or accepting a custom size all end in goBack, which reads the adapter's selected
 * position and finishes.
 */
package com.ixvozo.shrinker.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixvozo.shrinker.AnalyticsConstants;
import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.android.adapter.AppResolutionDialogAdapter;
import com.ixvozo.shrinker.data.AppPreferences;
import com.ixvozo.shrinker.util.ImageUtil;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

/**
 * Dialog allowing choosing a compression resolution 
 *
 */
public class AppResolutionDialogActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {

    /**
     * Request code for the custom resolution screen; onActivityResult only acts on results that
     * carry it.
     */
    public static final int PREFERENCE_REQUEST_CODE = 1;
    
    /**
     * Extra keys shared by the incoming intent and the result intent built in goBack; width and
     * height travel as ints, the aspect ratio as a float.
     */
    public static String INTENT_PARAMETERS_APP_TITLE = "AppTitle";
    public static String INTENT_PARAMETERS_APP_ACTIVITY_NAME = "ActivityName";
    public static String INTENT_PARAMETERS_WIDTH = "Width";
    public static String INTENT_PARAMETERS_HEIGHT = "Height";
    public static String INTENT_PARAMETERS_ASPECT_RATIO = "WidthToHeight";

    /**
     * Static preset arrays, reassigned in each onCreate; index i of each array describes the same
     * row, and both getSelectionDimensions and getInitialSelectionPosition index into them.
     */
    private static int[] sResolutionHeights;
    private static int[] sResolutionWidths;
    private static int[] sResolutionTitleIds;

    private static String SAVED_INSTANCE_CUSTOMWIDTH_KEY = "CustomWidth";
    private static String SAVED_INSTANCE_CUSTOMHEIGHT_KEY = "CustomHeight";

    private ListView mListView;
    private AppResolutionDialogAdapter mAdapter;
    private CharSequence mApplicationTitle;
    private String mRequestedActivityName;
    private float mAspectRatio;

    private AppPreferences mPreferences;
    
    private static class SelectedDimensions { 
    	int width;
    	int height;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView; the custom layout inflated below draws its own title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mPreferences = new AppPreferences(this);

		Bundle extras = getIntent().getExtras();
		int initialSelectionPosition;
		if (extras != null) {
			mApplicationTitle = extras.getCharSequence(INTENT_PARAMETERS_APP_TITLE);
			mRequestedActivityName = extras.getString(INTENT_PARAMETERS_APP_ACTIVITY_NAME);
		} else {
			// An empty bundle lets the later getInt and getFloat calls run, returning 0 for every
			// missing key.
			extras = new Bundle();
		}

		String settingsTitle = getResources().getString(R.string.shrink_settings);
		
		if (mRequestedActivityName != null) { // activity specific settings
			sResolutionTitleIds = AppPreferences.SHARE_RESOLUTION_TITLE_IDS;
			// Presets depend on the activity name, and the starting row comes from the size stored
			// in preferences for that activity.
			sResolutionWidths = AppPreferences.getShareResolutionWidths(mRequestedActivityName);
			sResolutionHeights = AppPreferences.getShareResolutionHeight(mRequestedActivityName);
			initialSelectionPosition = getInitialSelectionPositionFromActivity(mRequestedActivityName);
		}
		else {
			// check max size
			sResolutionTitleIds = AppPreferences.SHRINK_RESOLUTION_TITLE_IDS;
			sResolutionWidths = AppPreferences.SHRINK_RESOLUTION_WIDTHS;
			sResolutionHeights = AppPreferences.SHRINK_RESOLUTION_HEIGHTS;
			
			
			int maxWidth = ImageUtil.calculateRecommendedMaxShrinkSize(this);
			int numResolutions = AppPreferences.SHRINK_RESOLUTION_WIDTHS.length;
			
			// The XL entry is dropped when the recommended maximum is below the widest preset;
			// e.g. a maximum of 1000 against a last preset width of 1600 selects the lists without
			// XL.
			if (maxWidth < AppPreferences.SHRINK_RESOLUTION_WIDTHS[numResolutions - 1]) {
				sResolutionTitleIds = AppPreferences.SHRINK_RESOLUTION_TITLE_IDS_WITHOUT_XL;
				sResolutionWidths = AppPreferences.SHRINK_RESOLUTION_WIDTHS_WITHOUT_XL;
				sResolutionHeights = AppPreferences.SHRINK_RESOLUTION_HEIGHTS_WITHOUT_XL;
			}
			
			int selectedImgWidth = extras.getInt(INTENT_PARAMETERS_WIDTH);
			int selectedImgHeight = extras.getInt(INTENT_PARAMETERS_HEIGHT);
			// With no size extras both values are 0, which matches no preset unless one is 0 by 0,
			// so the custom row is selected.
			initialSelectionPosition = getInitialSelectionPosition(selectedImgWidth, selectedImgHeight);
		}

		mAdapter = new AppResolutionDialogAdapter(this, sResolutionTitleIds, sResolutionWidths, sResolutionHeights);
		mAdapter.setSelectedPosition(initialSelectionPosition);
		// Yields 0 when the extra is missing; it is only passed on to the custom resolution
		// screen.
		mAspectRatio = extras.getFloat(INTENT_PARAMETERS_ASPECT_RATIO);

		// A restored custom size takes priority over the intent or preferences, so edits survive a
		// configuration change.
		if (savedInstanceState != null) {
			mAdapter.setCustomWidth(savedInstanceState.getInt(SAVED_INSTANCE_CUSTOMWIDTH_KEY));
			mAdapter.setCustomHeight(savedInstanceState.getInt(SAVED_INSTANCE_CUSTOMHEIGHT_KEY));
		}
		else {
			if (mRequestedActivityName != null) { // activity specific settings
				mAdapter.setCustomWidth(mPreferences.getAppActivityShrinkWidth(mRequestedActivityName));
				mAdapter.setCustomHeight(mPreferences.getAppActivityShrinkHeight(mRequestedActivityName));
			}
			else {
				int selectedImgWidth = extras.getInt(INTENT_PARAMETERS_WIDTH);
				int selectedImgHeight = extras.getInt(INTENT_PARAMETERS_HEIGHT);
				mAdapter.setCustomWidth(selectedImgWidth);
				mAdapter.setCustomHeight(selectedImgHeight);
			}
		}

		mListView = new ListView(this);
		// A transparent cache colour hint keeps the list from painting a solid background behind
		// its rows while scrolling.
		mListView.setCacheColorHint(0);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE );
		View view = inflater.inflate(R.layout.custom_dialog_with_title, null);

		TextView titleTextView = (TextView)view.findViewById(android.R.id.title);
		if (mApplicationTitle != null) {
			// The title is the application title, a space, and the settings string.
			titleTextView.setText(mApplicationTitle + " " + settingsTitle);
		}
		else {
			titleTextView.setText(settingsTitle);
		}
		Drawable icon = getResources().getDrawable(R.drawable.dialog_shrink_settings_icon);
		titleTextView.setCompoundDrawablesWithIntrinsicBounds( icon, null, null, null);

		// The list fills the content frame of the inflated dialog layout.
		FrameLayout frame = (FrameLayout)view.findViewById(android.R.id.content);
		frame.addView(mListView);
		setContentView(view);


	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			CharSequence appTitle = extras.getCharSequence(AppResolutionDialogActivity.INTENT_PARAMETERS_APP_TITLE);
			if (appTitle != null) {
			    // A page view is only tracked when an application title extra is present; its name
			    // is that title followed by the preferences view suffix.
			    String viewName = appTitle + AnalyticsConstants.VIEW_APP_PREFERENCES;
				GoogleAnalyticsWrapper.trackPageView(this, viewName);
			} 
		} 
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the custom size is saved; the selected row is recomputed in onCreate from the
		// intent or preferences.
		outState.putInt(SAVED_INSTANCE_CUSTOMWIDTH_KEY, mAdapter.getCustomWidth());
		outState.putInt(SAVED_INSTANCE_CUSTOMHEIGHT_KEY, mAdapter.getCustomHeight());
		super.onSaveInstanceState(outState);
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		mAdapter.setSelectedPosition(position);
		// The last row is the custom row; it opens the custom resolution screen with the current
		// custom size and aspect ratio instead of finishing, and its answer arrives in
		// onActivityResult.
		boolean isCustomRow = (position == (mAdapter.getCount()-1));
		if (isCustomRow) {
			int width = mAdapter.getCustomWidth();
			int height = mAdapter.getCustomHeight();
			
			Intent intent = CustomResolutionDialogFragment.getCallingIntent(
					AppResolutionDialogActivity.this,
					(mApplicationTitle != null ? mApplicationTitle.toString() : ""),
					width, height, mAspectRatio);
			startActivityForResult(intent, PREFERENCE_REQUEST_CODE);
		}
		else if (position == (mAdapter.getCount()-1)) { 
			// this was a click on the latest frame
			mAdapter.notifyDataSetChanged();
		}
		else {
			// Any preset row finishes at once with that preset's size.
			goBack();
		}

	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result leaves the dialog open with its previous selection; missing width or
		// height extras fall back to the current custom values.
		if (requestCode == PREFERENCE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				int width = data.getIntExtra(CustomResolutionDialogFragment.INTENT_PARAMETERS_WIDTH, mAdapter.getCustomWidth());
				int height = data.getIntExtra(CustomResolutionDialogFragment.INTENT_PARAMETERS_HEIGHT, mAdapter.getCustomHeight());
				mAdapter.setCustomWidth(width);
				mAdapter.setCustomHeight(height);
				// The custom row is selected before goBack so the result reports the custom size.
				mAdapter.setSelectedPosition(mAdapter.getCount()-1);
				goBack();
			} 
		}
	}
	
	/**
	 * Maps a row to its size: preset rows read the static arrays at that index, the last row reads
	 * the adapter's custom width and height.
	 */
	public SelectedDimensions getSelectionDimensions(int position) {
		SelectedDimensions dimen = new SelectedDimensions();
		dimen.width = sResolutionWidths[0];
		dimen.height = sResolutionHeights[0];

		boolean isPredefinedRow = (position != (mAdapter.getCount()-1));
		if (isPredefinedRow) {
			dimen.width = sResolutionWidths[position];
			dimen.height = sResolutionHeights[position];
		}
		else {
			dimen.width = mAdapter.getCustomWidth();
			dimen.height = mAdapter.getCustomHeight();
		}
		return dimen;
	}

	@Override
	public void onBackPressed() {
		// Back returns RESULT_OK with the current selection rather than cancelling.
		goBack();
	}

	/**
	 * Get the initial selection position when app is resuming the dialogs state
	 */
	private int getInitialSelectionPositionFromActivity(String activityName) {
		// Uses the size stored for that activity, so a previously chosen preset is reselected when
		// the dialog reopens.
		int width = mPreferences.getAppActivityShrinkWidth(activityName);
		int height = mPreferences.getAppActivityShrinkHeight(activityName);
		return getInitialSelectionPosition(width, height);
	}

	/**
	 * Linear search for a preset equal in both width and height; e.g. with three presets and no
	 * match it returns 3, the slot after the last preset.
	 */
	private int getInitialSelectionPosition(int width, int height) {
		for (int i = 0; i < sResolutionWidths.length; i++) {
			if ((sResolutionWidths[i] == width) && (sResolutionHeights[i] == height)) {
				return i;
			}
		}
		return sResolutionWidths.length; // custom

	}
	
	/**
	 * Puts the selected size, plus the activity name when one was given, into the result so the
	 * caller can tell which setting it belongs to; setResult runs before finish so the caller
	 * receives it.
	 */
	private void goBack() {
		int selectedPosition = mAdapter.getSelectedPosition();
		SelectedDimensions dimen = getSelectionDimensions(selectedPosition);

		Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putInt(INTENT_PARAMETERS_WIDTH, dimen.width);
		extras.putInt(INTENT_PARAMETERS_HEIGHT, dimen.height);
		if (mRequestedActivityName != null) {
			extras.putString(INTENT_PARAMETERS_APP_ACTIVITY_NAME, mRequestedActivityName);
		}
		intent.putExtras(extras);
		setResult(RESULT_OK, intent);
		finish();
	}
}
