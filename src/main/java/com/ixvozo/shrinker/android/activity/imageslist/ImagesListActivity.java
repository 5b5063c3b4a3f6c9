package com.ixvozo.shrinker.android.activity.imageslist;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvozo.shrinker.AnalyticsConstants;
import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.android.ShrinkerApplication;
import com.ixvozo.shrinker.android.activity.BaseRefreshActionActivity;
import com.ixvozo.shrinker.util.ThumbnailCache;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

/**
 * Activity for showing a list of images, either all device images or images
 * already compressed.
 *
 */
public class ImagesListActivity extends BaseRefreshActionActivity implements ThumbnailCacheProvider {
	
	private static final String TAG = ImagesListActivity.class.getSimpleName();
	
	// intent action for original images
	public static final String ACTION_SHOW_ORIGINAL_IMAGES = "com.ixvozo.shrinker.android.activity.imageslist.SHOW_ORIGINAL"; 

	// intent action for shrunk images 
	public static final String ACTION_SHOW_SHRUNK_IMAGES = "com.ixvozo.shrinker.android.activity.imageslist.SHOW_SHRUNK"; 
	 
	private ImagesListFragment mListFragment;
	/**
	 * Null means no select-all title change is waiting for the menu.
	 */
	private Boolean mPendingOptionSelectAllUpdate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// default to original images
		ImagesListFragment.EImageFolder folder = ImagesListFragment.EImageFolder.ORIGINAL;
		
		// Any action other than ACTION_SHOW_SHRUNK_IMAGES shows the original images. The intent
		// must carry an action, or equals() is called on null.
		if (getIntent().getAction().equals(ACTION_SHOW_SHRUNK_IMAGES)) {
			folder = ImagesListFragment.EImageFolder.SHRUNK;
		}
		
        // After re-creation the fragment manager has already restored the fragment. Look it up
        // first so a second copy isn't added to the content view.
        mListFragment = (ImagesListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        
        if (mListFragment == null) {
        	// Create fragment
        	mListFragment = ImagesListFragment.newInstance(folder);
    		getSupportFragmentManager().beginTransaction().add(android.R.id.content, mListFragment).commit();
        }	
		
		if(folder == ImagesListFragment.EImageFolder.ORIGINAL){
			getSupportActionBar().setIcon(R.drawable.ab_ic_image_by_size);
		}
		else{
			getSupportActionBar().setIcon(R.drawable.ab_shrunk_image);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if(folder == ImagesListFragment.EImageFolder.ORIGINAL){
			getSupportActionBar().setTitle(R.string.tile_title_original_images);
		}
		else{
			getSupportActionBar().setTitle(R.string.tile_title_shrunk_images);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu id is set before the base call so that call sees it.
		setOptionsMenuId(R.menu.images_list_menu);
		super.onCreateOptionsMenu(menu);
		if (getIntent().getAction().equals(ACTION_SHOW_SHRUNK_IMAGES)) {
			
			// shrunk images: Remove unselect/remove select menu item
    		MenuItem unselectAllMenuItem = menu.findItem(R.id.select_all);
    		unselectAllMenuItem.setVisible(false);
		}
		else if (mPendingOptionSelectAllUpdate != null) {
			updateMenuItemSelectAllAs(mPendingOptionSelectAllUpdate.booleanValue());
			mPendingOptionSelectAllUpdate = null;
		}		
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// On Up button clicked - go back to main screens
			finish();
			break;
		case R.id.select_all:
			mListFragment.onSelectAllImagesOptionClicked();
			break;
		case R.id.view_as_tiles:
			mListFragment.onViewAsTilesOptionClicked();
			break;
		case R.id.view_as_list:
			mListFragment.onViewAsListOptionClicked();
			break;
		case R.id.sort_type:
			mListFragment.onSortByOptionClicked();
			break;
		// Unhandled items go to the base class, and its result is returned.
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsWrapper.trackPageView(this, AnalyticsConstants.VIEW_IMAGES);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void statsUpdated() {
	}

	@Override
	public void newImageSavedOrRemoved() {		
		if (mListFragment != null) {
			mListFragment.newImageSavedOrRemoved();
		}
	}

	/**
	 * Every caller gets the single cache held by the application object.
	 */
	@Override
	public ThumbnailCache getThumbnailCache() {
		return ((ShrinkerApplication)getApplication()).getThumbnailCache();
	}
	
	/**
	 * Change text of select all menu item to "Select All" or "Unselect All" (to be called after image selection state was changed)
	 */
	@SuppressLint("NewApi")
	public void setMenuItemSelectAllAs(boolean selectAll) {
		
		// if list folder is shrunk pictures, return without doing anything. 
		if (getIntent().getAction().equals(ACTION_SHOW_SHRUNK_IMAGES)) {		
			return;
		}
		
		// if options menu wasn't created yet (may happen if we entered this function while in activity start), handle it 
		// after the menu is created
		final Menu menu = getOptionsMenu();
		// Only the latest requested state is kept. onCreateOptionsMenu applies it later.
		if (menu == null) {
			mPendingOptionSelectAllUpdate = selectAll;
		}
		else {
			updateMenuItemSelectAllAs(selectAll);
		}
	}
	
	/**
	 * Internal method for updating select all menu item visual
	 * @param selectAll
	 */
	private void updateMenuItemSelectAllAs(boolean selectAll) {
		// get menu item
		final Menu menu = getOptionsMenu();
		// Assumes the options menu exists. Both callers reach this only after checking that it
		// does.
		final MenuItem selectAllUnselectAllMenuItem = menu.findItem(R.id.select_all);
		
		// check what is needed to be applied
		if (selectAll) {
			// select all -> set text to Select All
			selectAllUnselectAllMenuItem.setTitle(R.string.image_list_menu_select_all);
		}
		else {
			// Unselect all -> set text to unselect all
			selectAllUnselectAllMenuItem.setTitle(R.string.image_list_menu_unselect_all);
		}
	}
}
