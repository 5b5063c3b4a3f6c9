package com.ixvozo.shrinker.android.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixvozo.commons.utils.ServiceUtils;
import com.ixvozo.shrinker.Constants;
import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.android.receiver.ImageScannerReceiver;
import com.ixvozo.shrinker.android.service.ImageScannerService;
import com.ixvozo.shrinker.android.widget.ShrinkerRefreshActionProvider;

/**
 * Base shrinker activity which handles scan service in progress related actions.
 * <br>
 *
 */
public abstract class BaseRefreshActionActivity extends SherlockFragmentActivity implements ImageScannerReceiver.ImageScannerReceiverListener {

	private static final String MENU_RESOURCE_ID = "menuResourceId";

	private Menu mOptionsMenu;
	private ImageScannerReceiver mImageScannerReceiver;

	private ShrinkerRefreshActionProvider mRefreshActionProvider;

	/**
	 * Null means no indicator state is waiting for the menu.
	 */
	private Boolean mPendingShowProgress;
	private int mMenuResourceId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mMenuResourceId = savedInstanceState.getInt(MENU_RESOURCE_ID);
		}

		// Resets the id to the default, so subclasses must call setOptionsMenuId after
		// super.onCreate.
		setOptionsMenuId(R.menu.shrinker_main);

		// Registered for the whole activity lifetime and removed in onDestroy, so scan broadcasts
		// arrive while stopped too.
		registerImageScannerBroadcastReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-query the service on each resume so the indicator matches the real scan state.
		boolean scanInProgress = checkImageScannerServiceIsRunning();
		showScanInProgress(scanInProgress);

	}

	/**
	 * Sets the menu resource id to be used in onCreate overrides of child classes
	 */
	public void setOptionsMenuId(int menuResourceId) {
		mMenuResourceId = menuResourceId;
	}

	/**
	 * Android menu usually inflated through onCreateOptionsMenu override
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		mOptionsMenu = menu;

		super.onCreateOptionsMenu(menu);

		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater supportInflater = getSupportMenuInflater();
		// The menu must contain R.id.menu_refresh backed by a ShrinkerRefreshActionProvider, or
		// the lookup below fails.
		supportInflater.inflate(mMenuResourceId, menu);

		MenuItem menuItem = menu.findItem(R.id.menu_refresh);
		mRefreshActionProvider = (ShrinkerRefreshActionProvider)menuItem.getActionProvider();

		// Applies state from calls made before the menu existed, such as from onResume.
		if (mPendingShowProgress != null) {
			showScanInProgress(mPendingShowProgress.booleanValue());
			mPendingShowProgress = null;
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(MENU_RESOURCE_ID, mMenuResourceId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mImageScannerReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mImageScannerReceiver);
			mImageScannerReceiver = null;
		}
	}

	/**
	 * Get the options menu which was previously inflated
	 */
	public Menu getOptionsMenu() {
		return mOptionsMenu;
	}

	protected void registerImageScannerBroadcastReceiver() {

		// The filter's action is the image scanner broadcast
		IntentFilter statusIntentFilter = new IntentFilter(Constants.BROADCAST_IMAGESCANNER_BROADCAST);

		// Sets the filter's category to DEFAULT
		statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		// Instantiates a new ImageScannerReceiver
		mImageScannerReceiver = new ImageScannerReceiver(this);

		// Registers the ImageScannerReceiver and its intent filters
		LocalBroadcastManager.getInstance(this).registerReceiver(mImageScannerReceiver, statusIntentFilter);

	}

	private boolean checkImageScannerServiceIsRunning() {
		return ServiceUtils.isMyServiceRunning(ImageScannerService.class, this);
	}

	public ShrinkerRefreshActionProvider getRefreshActionProvider() {
		return mRefreshActionProvider;
	}

	/**
	 * Shows indication of image scan in progress
	 */
	protected void showScanInProgress(boolean show) {

		// Until the menu is created there is no provider; only the latest request is kept.
		if (mRefreshActionProvider == null) {
			mPendingShowProgress = show;
		} else if (mRefreshActionProvider != null) {
			mRefreshActionProvider.showProgress(show);
		}
	}

	@Override
	public void scannerStarted(boolean started) {
		showScanInProgress(started);
	}

}
