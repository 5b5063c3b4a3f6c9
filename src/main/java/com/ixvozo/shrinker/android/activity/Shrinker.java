/*
 * Runs the app's home screen. Three tiles open the original images list, the shrunk images list
 * and the settings, and a panel shows how much Internet data has been saved. Image counts come
 * from ShrinkerStatistics, while shrinking progress and results are read from default
 * SharedPreferences under keys named by ImageShrinkerService. A local broadcast receiver,
 * registered in onResume and removed in onPause, reports when shrinking starts and finishes. A
 * MediaStore observer, alive from onCreate to onDestroy, restarts image scanning when images
 * change and no shrink is running. Two flags tie these steps together: mStopShrinkingPending marks
 * a stop the user asked for, and mIgnoreShrinkerServiceEvents mutes service broadcasts once the
 * results dialog has been shown, until the next resume.
 */
package com.ixvozo.shrinker.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvozo.commons.activity.SharingAppActivity;
import com.ixvozo.commons.utils.ServiceUtils;
import com.ixvozo.commons.utils.StringFormatUtils;
import com.ixvozo.shrinker.AnalyticsConstants;
import com.ixvozo.shrinker.Constants;
import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.android.activity.imageslist.ImagesListActivity;
import com.ixvozo.shrinker.android.receiver.ImageShrinkerReceiver;
import com.ixvozo.shrinker.android.service.ImageShrinkerService;
import com.ixvozo.shrinker.data.ShrinkerStatistics;
import com.ixvozo.toolkit.ads.WebViewAdsManager;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the receiver listener so that ImageShrinkerReceiver can call back into this activity
 * with shrink start, shrink finish and stats updates.
 */
public class Shrinker extends BaseRefreshActionActivity implements ImageShrinkerReceiver.ImageShrinkerReceiverListener {

	private ViewGroup mOriginalImagesTile;

	private ViewGroup mShrunkImagesTile;

	private ViewGroup mSettingsTile;

	private ViewGroup mSavedStatsLyt;

	private TextView mSavedStatsHeaderLbl;

	private TextView mSavedStatsLine1Lbl;

	/**
	 * Subtext labels start hidden by updateTile and become visible only once
	 * updateUIImageScannerStats has filled them.
	 */
	private TextView mOriginalImagesTileSubtext;

	private TextView mShrunkImagesTileSubtext;

	/**
	 * Null when the layout has no banner view, so every use is guarded.
	 */
	private WebViewAdsManager mWebViewAdsManager;

	/**
	 * Source of the scanned image counts, the saved Internet data and the installation date shown
	 * on this screen.
	 */
	private ShrinkerStatistics mStats;
	/**
	 * Non-null only between onResume and onPause, because a new receiver is created on each resume
	 * and dropped on each pause.
	 */
	private ImageShrinkerReceiver mImageShrinkerReceiver;
	private static final String SAVE_PENDING_STOP_KEY = "PendingStop";
	/**
	 * Set when the user confirms stopping the service. A later finish broadcast then shows the
	 * results even if the service has not set its finished flag. The flag is saved across
	 * recreation and cleared once the results dialog has been shown.
	 */
	private boolean mStopShrinkingPending;
	/**
	 * Must be unregistered in onDestroy, because it is registered on the application context,
	 * which outlives this activity.
	 */
	private ContentObserver mMediaStoreObserver;
	/**
	 * True from the moment the results dialog is shown until the next onResume. While it is set,
	 * start and finish broadcasts are ignored, so the results are not reported twice.
	 */
	private boolean mIgnoreShrinkerServiceEvents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restored before anything else, so that a stop the user confirmed before a recreation
		// still counts when the finish broadcast arrives.
		if (savedInstanceState != null) {
			mStopShrinkingPending = savedInstanceState.getBoolean(SAVE_PENDING_STOP_KEY);
		}
		setContentView(R.layout.shrinker_main);

		mWebViewAdsManager = (WebViewAdsManager) findViewById(R.id.banner_avg);
		if (mWebViewAdsManager != null) {
			// Ads are requested in the device's display language under the main_screen placement
			// name.
			mWebViewAdsManager.initAds(this, Locale.getDefault().getDisplayLanguage(), "main_screen", null, false);
		}
		setOptionsMenuId(R.menu.shrinker_main);

		mStats = new ShrinkerStatistics(this);

		mOriginalImagesTile = (ViewGroup) findViewById(R.id.images_tile);
		mOriginalImagesTile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOriginalImagesTileClicked(v);
			}
		});
		mOriginalImagesTileSubtext = (TextView) mOriginalImagesTile.findViewById(R.id.subtext_lbl);
		// The subtext stays hidden until counts are available, and onResume fills it in or swaps
		// in the progress view.
		updateTile(mOriginalImagesTile, R.drawable.tile_images_icon, R.string.tile_title_original_images);

		mShrunkImagesTile = (ViewGroup) findViewById(R.id.shrunk_images_tile);
		mShrunkImagesTile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShrunkImagesTileClicked(v);
			}
		});
		mShrunkImagesTileSubtext = (TextView) mShrunkImagesTile.findViewById(R.id.subtext_lbl);
		updateTile(mShrunkImagesTile, R.drawable.tile_shrunkimages_icon, R.string.tile_title_shrunk_images);

		mSettingsTile = (ViewGroup) findViewById(R.id.settings_tile);
		mSettingsTile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSettingsTileClicked(v);
			}
		});
		updateTile(mSettingsTile, R.drawable.tile_settings_icon, R.string.tile_title_settings);

		mSavedStatsLyt = (ViewGroup) findViewById(R.id.saved_stats_lyt);
		mSavedStatsHeaderLbl = (TextView) findViewById(R.id.saved_stats_header_lbl);
		mSavedStatsLine1Lbl = (TextView) findViewById(R.id.saved_stats_line_1_lbl);

		showLogoLarge();
		// Registering an observer to be notified of MediaStore updates.
		mMediaStoreObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {

				// Checked on every change notification, because the service can start or stop at
				// any time while the observer is registered.
				boolean isShrinking = ServiceUtils.isMyServiceRunning(ImageShrinkerService.class, Shrinker.this);
				/*
				 * If shrinker service is running don't read images/send data also at the background.
				 * There is no need for extra intents (right after shrinking is done we're starting images scanning
				 * again)
				 */
				if (!isShrinking) {
					Intent clearPrevious = new Intent(Constants.BROADCAST_IMAGESCANNER_ACTION_CLEAR);
					// A clear request is sent before each scan request, so the scan starts over
					// instead of adding to the previous results.
					startService(clearPrevious);

					Intent i = new Intent(Constants.BROADCAST_IMAGESCANNER_ACTION_SCAN);
					startService(i);
				}
			}
		};
		// The false argument means only changes to this exact URI notify the observer, not changes
		// to its descendant URIs.
		getApplicationContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				false, mMediaStoreObserver);
	}

	/**
	 * Register image shrinker broadcast receiver in order to get updates and refresh UI accordingly
	 */
	private void registerImageShrinkerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ImageShrinkerService.BROADCAST_SHRINK_STARTED);
		intentFilter.addAction(ImageShrinkerService.BROADCAST_SHRINK_FINISHED);

		mImageShrinkerReceiver = new ImageShrinkerReceiver(this);
		// Register the receiver for local broadcasts.
		LocalBroadcastManager.getInstance(this).registerReceiver(mImageShrinkerReceiver, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered before the service state is read, so a start or finish broadcast that arrives
		// after this point is still caught.
		registerImageShrinkerBroadcastReceiver();
		// Cleared on each resume so the screen reacts again to broadcasts that were muted after
		// the last results dialog.
		mIgnoreShrinkerServiceEvents = false;
		boolean isShrinking = ServiceUtils.isMyServiceRunning(ImageShrinkerService.class, this);
		// While the service runs, the shrunk tile shows progress read from preferences; otherwise
		// both tiles show scanned image counts.
		if (isShrinking) {
			setImageShrinkingProgressVisibility(true);
			updateUIImageShrinkerStats();
		} else {
			updateUIImageScannerStats();
		}

		updateUISavedDataStats();

		/*
		 * Check if shrinking was finished and results are pending
		 */
		checkPendingShrinkingResults();

		String state = Environment.getExternalStorageState();

		// Only a warning is shown here; the tile click handlers check storage again before they
		// open an image list.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			showExternalStorageUnavailableToast();
		}
	}

	@Override
	protected void onPause() {
		// Paired with the registration in onResume, so broadcasts that arrive while the screen is
		// paused are not delivered to this activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mImageShrinkerReceiver);
		mImageShrinkerReceiver = null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		getApplicationContext().getContentResolver().unregisterContentObserver(mMediaStoreObserver);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsWrapper.trackPageView(this, AnalyticsConstants.VIEW_HOME);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning true keeps the menu set up by the base class visible.
		return true;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (mWebViewAdsManager != null) {
			// Forwarded before the base call so the banner can adjust to the new orientation or
			// size.
			mWebViewAdsManager.onConfigurationChanged(this, newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;

		switch (item.getItemId()) {
		case R.id.share:

			GoogleAnalyticsWrapper.trackEvent(this, AnalyticsConstants.CATEGORY_HOME_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_HOME_CLICK_SHARE, null);

			i = SharingAppActivity.getCallingIntent(this, R.string.dialog_share_title, R.drawable.dialog_share_icon,
					R.string.message_share_title, R.string.message_share_text, R.string.message_share_text_html);
			startActivity(i);
			break;

		case R.id.help:
			GoogleAnalyticsWrapper.trackEvent(this, AnalyticsConstants.CATEGORY_HOME_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_HOME_CLICK_HELP, null);

			i = new Intent(this, LinkTrackerActivity.class);
			i.setData(Uri.parse(getString(R.string.help_link)));
			startActivity(i);
			break;
		case R.id.about:
			GoogleAnalyticsWrapper.trackEvent(this, AnalyticsConstants.CATEGORY_HOME_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_HOME_CLICK_ABOUT, null);

			Intent goToAbout = new Intent(this, AboutActivity.class);
			startActivity(goToAbout);
			break;

		default:
			break;

		}
		// Returns false for every item, including the ones handled above, so the selection can
		// still be passed on to other handlers.
		return false;
	}

	protected void showLogoLarge() {

		getSupportActionBar().setLogo(R.drawable.actionbar_logo);
		// An empty title leaves only the logo visible in the action bar.
		getSupportActionBar().setTitle("");
	}

	/**
	 * Sets a tile's icon and title and hides its subtext, which is filled in later once stats are
	 * known.
	 */
	private void updateTile(ViewGroup tileView, int imageResourceId, int titleResourceId) {
		((ImageView) tileView.findViewById(R.id.icon_img)).setImageResource(imageResourceId);
		((TextView) tileView.findViewById(R.id.bigger_lbl)).setText(titleResourceId);
		((TextView) tileView.findViewById(R.id.subtext_lbl)).setVisibility(View.GONE);
	}

	/**
	 * Format the image scanner stats and set them in the subtext textview
	 */
	public void updateUIImageScannerStats() {

		/*
		 * Update the original images tile
		 */
		int totalOriginalImagesScanned = mStats.getTotalOriginalImagesScanned();
		// Both tiles are refreshed together from the same statistics snapshot, so their counts
		// stay consistent with each other.
		long totalOrigImagesSizeInBytes = mStats.getTotalOriginalImagesDataDisk();

		String origImagesStats = formatImageScannerStats(totalOriginalImagesScanned, totalOrigImagesSizeInBytes);

		mOriginalImagesTileSubtext.setText(origImagesStats);
		mOriginalImagesTileSubtext.setVisibility(View.VISIBLE);

		/*
		 * Update the shrunk images tile
		 */
		int totalShrunkImagesScanned = mStats.getTotalShrunkImagesScanned();
		long totalShrunkImagesSizeInBytes = mStats.getTotalShrunkImagesDataDisk();

		String shrunkImagesStats = formatImageScannerStats(totalShrunkImagesScanned, totalShrunkImagesSizeInBytes);

		mShrunkImagesTileSubtext.setText(shrunkImagesStats);
		mShrunkImagesTileSubtext.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the scanned-images label followed by the count in the default locale, for example
	 * the label followed by 42 when 42 images were scanned.
	 */
	private String formatImageScannerStats(int totalImagesScanned, long totalImagesSize) {
		String formattedSize = StringFormatUtils.formatShortFileSize(this, totalImagesSize);

		// The size of the images isn't displayed, only their count.
		String imagesStats = String.format(Locale.getDefault(), "%s %d",
				getString(R.string.tile_title_shrink_total_images_scanned), totalImagesScanned);

		return imagesStats;
	}

	/**
	 * Update the shrinking progress text and progress bar
	 */
	public void updateUIImageShrinkerStats() {
		// The service writes these progress values into the default preferences, and this method
		// only reads them.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Both values default to 1 when the service has not written them yet, so the bar shows 1
		// of 1 instead of dividing by or displaying zero.
		int curImg = prefs.getInt(ImageShrinkerService.DEFAULT_SHARED_CUR_PROCESSED_IMG_KEY, 1);
		int totalImgs = prefs.getInt(ImageShrinkerService.DEFAULT_SHARED_NUM_TOBEPROCESSED_IMAGES_KEY, 1);

		ViewGroup progressGroup = (ViewGroup) mShrunkImagesTile.findViewById(R.id.images_tile_shrinking_progress);

		// Skipped while the progress group is hidden, so a late stats call does not touch views
		// the user cannot see.
		if (progressGroup.getVisibility() == View.VISIBLE) {
			String shrinkingStatsStr = getString(R.string.shrinking_progress, curImg, totalImgs);

			TextView progressTextView = (TextView) progressGroup.findViewById(R.id.shrinking_progress_text);
			progressTextView.setText(shrinkingStatsStr);

			ProgressBar progressBar = (ProgressBar) mShrunkImagesTile.findViewById(R.id.shrinking_progress_bar);

			// The bar's maximum is the total number of images and its progress is the current
			// index, so image 3 of 12 fills a quarter of the bar.
			progressBar.setMax(totalImgs);
			progressBar.setProgress(curImg);
		}
	}

	/**
	 * Change shrunk images tile to show shrinking progress and vice versa
	 */
	private void setImageShrinkingProgressVisibility(boolean isVisible) {

		// Swap the tile text for the progress group
		ViewGroup imagesTileText = (ViewGroup) mShrunkImagesTile.findViewById(R.id.images_tile_text);
		// The tile text and the progress group are always toggled in opposite directions, so
		// exactly one of them is visible.
		imagesTileText.setVisibility(isVisible ? View.GONE : View.VISIBLE);

		ViewGroup progressGroup = (ViewGroup) mShrunkImagesTile.findViewById(R.id.images_tile_shrinking_progress);
		progressGroup.setVisibility(isVisible ? View.VISIBLE : View.GONE);

	}

	/**
	 * Update the saved data stats group (Group is shown only if savedData > 0).
	 */
	private void updateUISavedDataStats() {
		long savedDataInternetInBytes = mStats.getSavedDataInternet();

		// A value of zero, or any negative value, hides the whole panel.
		boolean showSavedDataLayout = (savedDataInternetInBytes > 0);

		if (showSavedDataLayout) {
			Date installationDate = mStats.getAppInstallationDate();
			// The installation date is formatted in the device's long date style and locale before
			// it is placed into the saved-since header.
			String dateFormatted = DateFormat.getDateInstance(DateFormat.LONG).format(installationDate);

			String header = String.format(getResources().getString(R.string.saved_data_since), dateFormatted);

			mSavedStatsHeaderLbl.setText(header);

			String statLine = formatDataInText(savedDataInternetInBytes, R.string.saved_data_internet);

			mSavedStatsLine1Lbl.setText(statLine);

			mSavedStatsLyt.setVisibility(View.VISIBLE);

		} else {
			mSavedStatsLyt.setVisibility(View.GONE);
		}
	}

	/**
	 * Format a specific data value & string resource id of saved data stats into one complete text.
	 * 
	 * @param dataInBytes
	 * @param stringResourceId
	 * @return complete string with saved data and title.
	 */
	private String formatDataInText(long dataInBytes, int stringResourceId) {
		// Converts the byte count into a short readable size and inserts it into the given string
		// resource as its format argument.
		String dataInString = StringFormatUtils.formatShortFileSize(this, dataInBytes);
		return String.format(getResources().getString(stringResourceId, dataInString));
	}

	// Callback for events from ImageShrinkerReceiver
	@Override
	public void statsUpdated() {
		// A stats update only refreshes the scanned image counts; the progress view is refreshed
		// on shrink start events.
		updateUIImageScannerStats();

	}

	@Override
	public void newImageSavedOrRemoved() {

	}

	private void onOriginalImagesTileClicked(View v) {

		String state = Environment.getExternalStorageState();

		// Storage is checked first here, while the shrunk tile checks for a running service first,
		// so that tile can offer to stop shrinking even when storage is unmounted.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			showExternalStorageUnavailableToast();

		} else if (ServiceUtils.isMyServiceRunning(ImageShrinkerService.class, this)) {
			// The original images list is blocked while the service runs, and the user is told
			// why.
			showShrinkingInProgressDialog();
		} else {
			GoogleAnalyticsWrapper.trackEvent(this, AnalyticsConstants.CATEGORY_HOME_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_HOME_CLICK_ORIGINAL_IMAGES_BUTTON,
					null);

			Intent goToImages = new Intent(this, ImagesListActivity.class);
			goToImages.setAction(ImagesListActivity.ACTION_SHOW_ORIGINAL_IMAGES);
			startActivity(goToImages);
		}
	}

	private void onShrunkImagesTileClicked(View v) {

		if (ServiceUtils.isMyServiceRunning(ImageShrinkerService.class, this)) {
			// Tapping this tile while shrinking runs asks whether to stop, instead of opening the
			// list.
			showStopShrinkingDialog();
		} else {

			String state = Environment.getExternalStorageState();

			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				showExternalStorageUnavailableToast();

			} else {
				GoogleAnalyticsWrapper.trackEvent(this, AnalyticsConstants.CATEGORY_HOME_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK,
						AnalyticsConstants.EVENT_HOME_CLICK_SHRUNK_IMAGES_BUTTON, null);

				Intent goToImages = new Intent(this, ImagesListActivity.class);
				goToImages.setAction(ImagesListActivity.ACTION_SHOW_SHRUNK_IMAGES);
				startActivity(goToImages);
			}
		}
	}

	public void onSettingsTileClicked(View v) {
		GoogleAnalyticsWrapper.trackEvent(this, AnalyticsConstants.CATEGORY_HOME_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_HOME_CLICK_SETTINGS, null);
		Intent goToSettings = new Intent(this, PreferencesActivity.class);
		startActivity(goToSettings);
	}

	private void checkPendingShrinkingResults() {

		/*
		 * Pop dialog with statistics if shrinking results are pending.
		 */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The service sets this flag when a run ends, so results of a run that finished while the
		// screen was not visible are shown on the next resume.
		boolean wasShrinkingFinished = prefs.getBoolean(ImageShrinkerService.DEFAULT_SHARED_SHRINKING_FINISHED_KEY, false);

		if (wasShrinkingFinished) {

			onAllImageShrinkingFinished();

		}
	}

	// Callback from ImageShrinkerReceiver
	@Override
	public void onImageShrinkingStarted() {

		// Skipped once the results dialog has been shown, until the next resume resets the flag.
		if (!mIgnoreShrinkerServiceEvents) {
			setImageShrinkingProgressVisibility(true);
			updateUIImageShrinkerStats();
		}

	}

	// Callback from ImageShrinkerReceiver
	@Override
	public void onImageShrinkingFinished() {

		if (!mIgnoreShrinkerServiceEvents) {
			// Check for pending results here as well, in case all specified images were shrunk without the user
			// stopping the shrinking manually.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			boolean wasShrinkingFinished = prefs.getBoolean(ImageShrinkerService.DEFAULT_SHARED_SHRINKING_FINISHED_KEY, false);

			/*
			 * Update the saved data stats group (Group is shown only if savedData > 0).
			 */
			updateUISavedDataStats();

			// A stop the user requested counts as a finish here, so the results dialog also
			// appears after a manual stop.
			if (wasShrinkingFinished || mStopShrinkingPending) {

				onAllImageShrinkingFinished();
			}

		}
	}

	public void onAllImageShrinkingFinished() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Switches the tile back from progress to counts and mutes further service events before
		// the dialog is shown.
		updateUIImageScannerStats();
		setImageShrinkingProgressVisibility(false);
		mIgnoreShrinkerServiceEvents = true;

		int totalImgs = prefs.getInt(ImageShrinkerService.DEFAULT_SHARED_NUM_TOBEPROCESSED_IMAGES_KEY, 1);
		int numImagesShrinked = prefs.getInt(ImageShrinkerService.DEFAULT_SHARED_NUM_SUCCESSFUL_SHRINKED_IMG_KEY, 0);
		// Images that failed or were never reached are counted as not shrunk. For example, 10
		// images to process with 7 successes gives 3. With no stored values the defaults give 1
		// minus 0, which is 1.
		int numImagesNotShrinked = totalImgs - numImagesShrinked;
		long savedMemory = prefs.getLong(ImageShrinkerService.DEFAULT_SHARED_MEMORY_SAVED_BYTES_KEY, 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// The finished flag is cleared and committed right away, so checkPendingShrinkingResults
		// on the next resume does not show the same results again.
		prefsEditor.putBoolean(ImageShrinkerService.DEFAULT_SHARED_SHRINKING_FINISHED_KEY, false);
		prefsEditor.commit();

		showShrinkingFinishedDialog(numImagesShrinked, numImagesNotShrinked, savedMemory, mStopShrinkingPending);

		// Reset only after the dialog has received its value, so the dialog can tell a user stop
		// apart from a normal completion.
		mStopShrinkingPending = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so that a stop confirmed just before a recreation is still honoured by the new
		// instance.
		outState.putBoolean(SAVE_PENDING_STOP_KEY, mStopShrinkingPending);
		super.onSaveInstanceState(outState);
	};

	@Override
	protected void showScanInProgress(boolean show) {
		super.showScanInProgress(show);

		TextView origImgTitleView = (TextView) mOriginalImagesTile.findViewById(R.id.bigger_lbl);
		TextView shrunkImgTitleView = (TextView) mShrunkImagesTile.findViewById(R.id.bigger_lbl);

		// Restores both tile titles to their fixed strings after the base class has changed the
		// scan display.
		origImgTitleView.setText(R.string.tile_title_original_images);
		shrunkImgTitleView.setText(R.string.tile_title_shrunk_images);
	}

	public void showShrinkingInProgressDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.shrinking_original_images_blocked)

		.setPositiveButton(R.string.button_ok, null);

		// Create the AlertDialog object and show it

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showStopShrinkingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.shrinking_stop_confirmation).setCancelable(true)
				.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// Checked again on confirmation because the service may have finished
						// while the dialog was open; in that case no stop is sent and the flag
						// stays unset.
						if (ServiceUtils.isMyServiceRunning(ImageShrinkerService.class, Shrinker.this)) {
							mStopShrinkingPending = true;
							Intent stopService = new Intent(Shrinker.this, ImageShrinkerService.class);
							// The stop is sent as a start command that carries the stop action, so
							// the running service receives it through its normal command path.
							stopService.putExtra(ImageShrinkerService.EXTRA_ACTION_KEY, ImageShrinkerService.ACTION_STOP);
							startService(stopService);
						}

						dialog.dismiss();
					}
				});

		// Create the AlertDialog object and show it

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showShrinkingFinishedDialog(int numImagesShrinked, int numImagesNotShrinked, long memorySavedInBytes,
			boolean isStopShrinkingPending) {
		ShrinkFinishedDialogFragment frag = ShrinkFinishedDialogFragment.newInstance(numImagesShrinked,
				numImagesNotShrinked, memorySavedInBytes, isStopShrinkingPending);

		// Shown as a fragment with a fixed tag through the support fragment manager.
		frag.show(getSupportFragmentManager(), "ShrinkingFinishedDialog");

	}

	private void showExternalStorageUnavailableToast() {
		Toast toast = Toast.makeText(this, getString(R.string.external_storage_unavailable), Toast.LENGTH_LONG);
		toast.show();
	}

}
