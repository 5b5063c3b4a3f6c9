/*
 * Shows the images of one folder in a grid or a list, lets the user check images, and turns the
 * checked set into a shrink dialog (ORIGINAL folder) or a share intent (SHRUNK folder). View type
 * and sort come from default shared preferences, and saved instance state overrides them after a
 * rotation. onCreateView starts the loader, onCreateLoader turns the sort fields into a column and
 * a direction, and onLoadFinished swaps the cursor into the adapter and restores the checked
 * items, the scroll position and the footer. The checked paths live in the adapter, while the
 * count, the byte total and the all-selected flag are kept here and must be updated alongside
 * them. The host activity is cast to ImagesListActivity and ThumbnailCacheProvider, so it must be
 * both.
 */
package com.ixvozo.shrinker.android.activity.imageslist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvozo.commons.widget.CustomListSingleChoiceDialogFragment;
import com.ixvozo.shrinker.AnalyticsConstants;
import com.ixvozo.shrinker.Constants;
import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.android.activity.SharingActivity;
import com.ixvozo.shrinker.data.ImageData;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.TreeMap;

/**
 * Acts as its own loader callbacks and as the click and long-click listener for both the grid and
 * the list, so either view goes through the same handlers.
 */
public class ImagesListFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static String TAG = ImagesListFragment.class.getSimpleName();
	
	/**
	 * Argument key holding the EImageFolder ordinal; the number is turned back into a folder
	 * through values(), so reordering that enum changes what stored arguments mean.
	 */
	private static String NEW_INSTANCE_IMAGE_FOLDER_KEY = "ImageFolder";
	/**
	 * Saved-state keys; view type and sort are stored as enum ordinals, and the checked items as
	 * the adapter's serializable path set.
	 */
	private static String SAVED_INSTANCE_VIEWTYPE_KEY = "ViewType";
	private static String SAVED_INSTANCE_VIEWSORT_KEY = "ViewSort";
	private static String SAVED_INSTANCE_VIEWSORT_ASCENDING_KEY = "ViewSortAscending";
	private static String SAVED_INSTANCE_CHECKEDITEMS_KEY = "CheckedItems";
	private static String SAVED_INSTANCE_NUMSELECTEDIMGS_KEY = "NumSelectedImages";
	private static String SAVED_INSTANCE_SELECTEDIMGSIZE_KEY = "SelectedImagesSize";
	private static String SAVED_INSTANCE_CURRENTPOSITION_KEY = "ListCurPosition";
	
	/**
	 * Request codes passed to setTargetFragment; onActivityResult acts only on DIALOG_IMAGES_SORT.
	 */
	private static final int DIALOG_IMAGES_TYPE = 10;
	private static final int DIALOG_IMAGES_SORT = 20;

	/**
	 * Single loader id, used for init, restart and destroy alike.
	 */
	private static final int LOADER_MODE_LIST = 0;

    /**
     * Selection cap that applies only to the SHRUNK folder; both onItemClick and
     * onSelectAllImagesOptionClicked check it.
     */
    private static final int MAX_NUM_SELECTED_SHRUNK_IMAGES = 10;

	private ImageDataAdapter mAdapter;

	private ProgressBar mLoadingProgress;

	private ViewFlipper mImagesFlipper;

	private View mEmptyView;

	private GridView mImagesGridView;

	private ListView mImagesListView;
	
	/**
	 * Defaults only; onCreateView overwrites the type and sort from preferences and saved state.
	 */
	private ViewTypes mCurrentViewType = ViewTypes.GRID;
	
	private ViewSorts mCurrentViewSort = ViewSorts.SIZE;
	
	/**
	 * Preferences store no direction, so onCreateView forces this to true for NAME_ASC, and each
	 * sort choice sets it explicitly.
	 */
	private boolean mSortAscending = false;

	/**
	 * Running totals that must match the adapter's checked set; onItemClick changes them one item
	 * at a time, and select-all recomputes them from scratch.
	 */
	private int mNumSelectedImages;
	private long mSelectedImagesSizeInBytes;
	/**
	 * True when the selected count equals the adapter's item count; it drives the "Select All"
	 * menu item through the activity.
	 */
	private boolean mAreAllImagesSelected;
	/**
	 * Created on first use and reused, with setup overwriting its geometry each time the footer is
	 * revealed.
	 */
	private ItemAutoVisibilityScroller mItemAutoVisibilityScroller;

	/**
	 * First visible position saved with the state; applied in onLoadFinished, because setSelection
	 * needs loaded data.
	 */
	private int mPendingPositionToRestore;

	/**
	 * Filled from resources on first use by the getter below.
	 */
	public String[] mImagesViewType;

	public String[] mImagesViewSort;

	private View mFooterView;

	private Button mFooterCancelButton;

	private Button mFooterShrinkButton;

	/**
	 * Chooses the footer actions and label, the loader filter and whether the selection cap
	 * applies.
	 */
	private EImageFolder mImageFolder;

	/**
	 * The fragment must be created here, because onCreateView reads this argument without a null
	 * check.
	 */
	public static ImagesListFragment newInstance(EImageFolder folder) {
		ImagesListFragment frag = new ImagesListFragment();
        Bundle args = new Bundle();
        args.putInt(NEW_INSTANCE_IMAGE_FOLDER_KEY, folder.ordinal());
        frag.setArguments(args);
        return frag;
    }

	/**
	 * Preferences are read first so that a saved instance state, when present, replaces them.
	 */
	@SuppressLint("NewApi") public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		
		// The stored value is an ordinal; a number outside values() would throw here.
		int savedViewType = prefs.getInt(Constants.PREFS_IMAGES_VIEW_TYPE_KEY, ViewTypes.GRID.ordinal());
		this.mCurrentViewType = ViewTypes.values()[savedViewType];
		
		int savedViewSort = prefs.getInt(Constants.PREFS_IMAGES_VIEW_SORT_KEY, ViewSorts.SIZE.ordinal());
		this.mCurrentViewSort = ViewSorts.values()[savedViewSort];
		
		mImageFolder = EImageFolder.values()[getArguments().getInt(NEW_INSTANCE_IMAGE_FOLDER_KEY)];
		
		// check if we need to restore any state
		LinkedHashSet<String> pendingCheckedItems = null;
		// Restoring after recreation: the saved type, sort, direction, counters and scroll
		// position take precedence over preferences.
		if (null != savedInstanceState) {
			savedViewType = savedInstanceState.getInt(SAVED_INSTANCE_VIEWTYPE_KEY);
			mCurrentViewType = ViewTypes.values()[savedViewType];
			savedViewSort = savedInstanceState.getInt(SAVED_INSTANCE_VIEWSORT_KEY);
			mCurrentViewSort = ViewSorts.values()[savedViewSort];
			mSortAscending = savedInstanceState.getBoolean(SAVED_INSTANCE_VIEWSORT_ASCENDING_KEY);
			pendingCheckedItems = (LinkedHashSet<String>) savedInstanceState.getSerializable(SAVED_INSTANCE_CHECKEDITEMS_KEY);
			mNumSelectedImages = savedInstanceState.getInt(SAVED_INSTANCE_NUMSELECTEDIMGS_KEY);
			mSelectedImagesSizeInBytes = savedInstanceState.getLong(SAVED_INSTANCE_SELECTEDIMGSIZE_KEY);
			mPendingPositionToRestore = savedInstanceState.getInt(SAVED_INSTANCE_CURRENTPOSITION_KEY);
		}
		
		// Enforces ascending order for NAME_ASC even when the sort came from preferences, which
		// hold no direction.
		if (mCurrentViewSort == ViewSorts.NAME_ASC) {
			mSortAscending = true;
		}
		
		// The adapter is built only when none exists, so a fragment instance that outlives its
		// view keeps its adapter and checked set; the build casts the activity to
		// ThumbnailCacheProvider.
		View rootView = inflater.inflate(R.layout.activity_images_list, container, false);

		// create adapters and bind to views
		
		if (null == mAdapter)
		{
			// we didn't restore adapter from previous state (which is saving it for us)
			mAdapter = new ImageDataAdapter(rootView.getContext(), ((ThumbnailCacheProvider)getActivity()).getThumbnailCache());
		}

		// Gives the adapter the restored paths (null on a fresh start) so they count as checked
		// once rows are bound; onLoadFinished reapplies the set after swapping the cursor.
		mAdapter.setItemsCheckedArray(pendingCheckedItems);
		
		// views
		mLoadingProgress = (ProgressBar) rootView.findViewById(R.id.loading_progress);
		mImagesFlipper = (ViewFlipper) rootView.findViewById(R.id.images_container_flipper);
		mEmptyView = rootView.findViewById(android.R.id.empty);
		mImagesGridView = (GridView) rootView.findViewById(R.id.images_grid);
		mImagesListView = (ListView) rootView.findViewById(R.id.images_list);
		
		// remove overscroll (GREEN/BLUE glow) footer for better visual experience
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			mImagesListView.setOverscrollFooter(null);
		}

		// Both views share one empty view and this fragment's listeners; only the visible one ever
		// holds the adapter.
		mImagesListView.setEmptyView(mEmptyView);
		mImagesListView.setOnItemClickListener(this);
		mImagesListView.setOnItemLongClickListener(this);
		
		mImagesGridView.setEmptyView(mEmptyView);
		mImagesGridView.setOnItemClickListener(this);
		mImagesGridView.setOnItemLongClickListener(this);
		
		// Must run after the flipper and both views are found, since switching reads the flipper's
		// current child and moves the adapter.
		if (mCurrentViewType == ViewTypes.GRID) {
			switchToGrid();
		} else {
			switchToList();
		}

		// footer views
		mFooterView = rootView.findViewById(R.id.shrinkFooter);
		mFooterCancelButton = (Button) rootView.findViewById(R.id.shrinkCancel);
		mFooterShrinkButton = (Button) rootView.findViewById(R.id.shrinkOK);
		
		// In both folders Cancel ends up in resetCheckedItems, which clears the selection and
		// hides the footer.
		mFooterCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mImageFolder == EImageFolder.ORIGINAL) {
					ImagesListFragment.this.onShrinkCancelClicked(v);
				} else{
					ImagesListFragment.this.onShareCancelClicked(v);
				}
			}
		});
		// The same button shrinks in the ORIGINAL folder and shares in the SHRUNK folder.
		mFooterShrinkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mImageFolder == EImageFolder.ORIGINAL) {
					ImagesListFragment.this.onShrinkOKClicked(v);
				} else{
					ImagesListFragment.this.onShareOKClicked(v);
				}
			}
		});

		// init loader
		getLoaderManager().initLoader(LOADER_MODE_LIST, null, this);
		
		// The loader was started just before this; its result arrives in onLoadFinished.
		return rootView;
	}
	
	/**
	 * Detaches the adapter from the hidden view before attaching it to the shown one, so it never
	 * drives two views at once.
	 */
	private void updateAdapterToImagesView(AbsListView initView, AbsListView freeView) {
		setAdapter(freeView, null);
		setAdapter(initView, mAdapter);
	}
	
	
	@SuppressLint("NewApi") 
	private void setAdapter(AbsListView listView, ListAdapter adapter) {
		// AbsListView.setAdapter only exists from Honeycomb on, so older versions cast to the
		// concrete ListView or GridView; any other subclass is left untouched there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			listView.setAdapter(adapter);
		} else {
			if (listView instanceof ListView) {
				((ListView)listView).setAdapter(adapter);
			} else if ( listView instanceof GridView) {
				((GridView)listView).setAdapter(adapter);
			}
		}
	}
	
	/**
	 * Changes only the button label, putting the selected count into a shrink or share string;
	 * visibility is handled by the callers.
	 */
	private void updateFooter() {
		
		String numSelectedStr;
		if (mImageFolder == EImageFolder.ORIGINAL) {
			numSelectedStr = getResources().getString(R.string.image_list_selected_button_shrink, mNumSelectedImages);
		} else {
			numSelectedStr = getResources().getString(R.string.image_list_selected_button_share, mNumSelectedImages);
		}
		mFooterShrinkButton.setText(numSelectedStr);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVED_INSTANCE_VIEWTYPE_KEY, mCurrentViewType.ordinal());
		outState.putInt(SAVED_INSTANCE_VIEWSORT_KEY, mCurrentViewSort.ordinal());
		outState.putBoolean(SAVED_INSTANCE_VIEWSORT_ASCENDING_KEY, mSortAscending);
		// The checked paths go into the bundle as a serializable set, which onCreateView casts
		// back to LinkedHashSet.
		outState.putSerializable(SAVED_INSTANCE_CHECKEDITEMS_KEY, mAdapter.getItemsCheckedArray());
		outState.putInt(SAVED_INSTANCE_NUMSELECTEDIMGS_KEY, mNumSelectedImages);
		outState.putLong(SAVED_INSTANCE_SELECTEDIMGSIZE_KEY, mSelectedImagesSizeInBytes);
		int position;
		// Only the view currently shown supplies the scroll position.
		if (mCurrentViewType == ViewTypes.GRID) {
			position = mImagesGridView.getFirstVisiblePosition();
		} else {
			position = mImagesListView.getFirstVisiblePosition();
		}
		outState.putInt(SAVED_INSTANCE_CURRENTPOSITION_KEY, position);
	}

	/**
	 * Results come from dialogs shown with this fragment as their target; the view-type code is
	 * accepted but ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case DIALOG_IMAGES_TYPE:
			break;
			
		case DIALOG_IMAGES_SORT:
			if (resultCode == Activity.RESULT_OK) {
				// A missing position extra falls back to 0, the first sort entry.
				int position = data.getIntExtra(CustomListSingleChoiceDialogFragment.EXTRA_POSITION, 0);
				imagesSortItemSelected(position);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The position indexes the view-type resource array, and the label found there decides: the
	 * list label picks the list, any other label picks the grid. Callers pass ViewTypes ordinals,
	 * so the array order must match the enum order.
	 */
	private void imagesTypeItemSelected(int position) {
		String[] typeArray = this.getImagesViewTypeArray();
		String itemSelected = typeArray[position];
		if (getString(R.string.view_type_list).equals(itemSelected)) {
			GoogleAnalyticsWrapper.trackEvent(getActivity(), AnalyticsConstants.CATEGORY_IMAGES_VIEWTYPE_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_IMAGES_VIEWTYPE_CLICK_LIST, null);
			switchToList();
		} else {
			GoogleAnalyticsWrapper.trackEvent(getActivity(), AnalyticsConstants.CATEGORY_IMAGES_VIEWTYPE_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_IMAGES_VIEWTYPE_CLICK_TILES, null);
			switchToGrid();
		}
		
		// The chosen type is saved as an ordinal so that the next onCreateView starts with it.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt(Constants.PREFS_IMAGES_VIEW_TYPE_KEY, mCurrentViewType.ordinal());
		prefsEditor.commit();
	}
	
	/**
	 * Matches the chosen label against four sort strings and sets the sort and direction together;
	 * a label matching none leaves both unchanged, but it is still saved and the data reloaded.
	 */
	private void imagesSortItemSelected(int position) {

		String[] sortArray = this.getImagesViewSortArray();
		String itemSelected = sortArray[position];
		if (itemSelected.equals(getString(R.string.spinner_sort_size_highest))) {
			GoogleAnalyticsWrapper.trackEvent(getActivity(), AnalyticsConstants.CATEGORY_IMAGES_SORT_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_IMAGES_SORT_CLICK_SIZE, null);
			mCurrentViewSort = ViewSorts.SIZE;
			mSortAscending = false;
		} else if (itemSelected.equals(getString(R.string.spinner_sort_date_recent))) {
			GoogleAnalyticsWrapper.trackEvent(getActivity(), AnalyticsConstants.CATEGORY_IMAGES_SORT_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_IMAGES_SORT_CLICK_DATE, null);
			mCurrentViewSort = ViewSorts.DATE;
			mSortAscending = false;
		} else if (itemSelected.equals(getString(R.string.spinner_sort_name_az))) {
			GoogleAnalyticsWrapper.trackEvent(getActivity(), AnalyticsConstants.CATEGORY_IMAGES_SORT_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_IMAGES_SORT_CLICK_NAME_AZ, null);
			mCurrentViewSort = ViewSorts.NAME_ASC;
			mSortAscending = true;
		} else if (itemSelected.equals(getString(R.string.spinner_sort_name_za))) {
			GoogleAnalyticsWrapper.trackEvent(getActivity(), AnalyticsConstants.CATEGORY_IMAGES_SORT_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_IMAGES_SORT_CLICK_NAME_ZA, null);
			mCurrentViewSort = ViewSorts.NAME_DSC;
			mSortAscending = false;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt(Constants.PREFS_IMAGES_VIEW_SORT_KEY, mCurrentViewSort.ordinal());
		prefsEditor.commit();
		
		// onCreateLoader reads mCurrentViewSort and mSortAscending, so restarting (or creating)
		// the loader is what applies the new order.
		Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_MODE_LIST);
		if (loader != null) {
			getLoaderManager().restartLoader(LOADER_MODE_LIST, null, this);
		} else {
			getLoaderManager().initLoader(LOADER_MODE_LIST, null, this);
		}
	}
	
	@Override
	public void onDestroyView() {
		// drop the references to allow collection of both the views, and their bitmaps
		mImagesFlipper = null;
		mImagesGridView = null;
		mImagesListView = null;
		super.onDestroyView();
	}

	/**
	 * Destroys the loader and detaches the cursor from the adapter; any throwable is swallowed so
	 * super.onDetach always runs.
	 */
	@Override
	public void onDetach() {
		try {
			getLoaderManager().destroyLoader(LOADER_MODE_LIST);
			if (null != mAdapter) {
				mAdapter.changeCursor(null);
			}
		} catch (Throwable e) {
			// ignore any exception here, it's just an attempt to free resources
		}
		super.onDetach();
	}

    /**
     * Builds an ImageData from the cursor row (the last four string fields left empty, the index
     * taken from the id column) and shows the contextual choice dialog. Returning true consumes
     * the long press, so no item click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        Cursor cursor = (Cursor) mAdapter.getItem(position);
        String path = mAdapter.getImagePathFromCursor(cursor);
        int size = mAdapter.getImageSizeInBytesFromCursor(cursor);
        long dateTakenMS = mAdapter.getImageDateTakenFromCursor(cursor);
        long lastTimeModified = mAdapter.getImageLastTimeModifiedFromCursor(cursor);
        int width = mAdapter.getImageWidthFromCursor(cursor);
        int height = mAdapter.getImageHeightFromCursor(cursor);
        String mimeType = mAdapter.getImageMimeTypeFromCursor(cursor);
        ImageData imageData = new ImageData(path, size, dateTakenMS, lastTimeModified, width, height, mimeType, "", "", "", "");
        imageData.setIndex(cursor.getLong(ImageDataDaoCursorLoader.COLUMN_INDEX_ID));
        ImageContextualChoice imageContextualChoice = ImageContextualChoice.newInstance(mImageFolder, imageData);
        imageContextualChoice.show(getActivity().getSupportFragmentManager(), "image-context");

        return true;
    }

    /**
     * Toggles one image. The cap blocks only additions: with 10 images checked in SHRUNK, clicking
     * an unchecked 11th gives 10 + 1 > 10 and only the alert appears, while unchecking still
     * works.
     */
    @SuppressLint("NewApi") 
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		boolean wasItemChecked = mAdapter.isItemChecked(position);
		
		if (mImageFolder == EImageFolder.SHRUNK && !wasItemChecked && mNumSelectedImages + 1 > MAX_NUM_SELECTED_SHRUNK_IMAGES) {
			showMaxNumSelectedImagesAlert();
		} else {
			// Sets the row's checkbox directly so it updates without a full adapter refresh; the
			// adapter's flag is set too, for rows bound later.
			CheckBox selectedImageCBox = (CheckBox) view.findViewById(R.id.select_image_cbox);
			selectedImageCBox.setChecked(!wasItemChecked);
			mAdapter.setItemChecked(position, !wasItemChecked);
			// Update selected images count and size
			if (!wasItemChecked) {
				// The size comes from the same cursor row, so adding and removing stay symmetric
				// and the total returns to 0 when nothing is checked.
				mSelectedImagesSizeInBytes += mAdapter.getImageSizeInBytesFromCursor(cursor);
				mNumSelectedImages++;
			} else {
				mSelectedImagesSizeInBytes -= mAdapter.getImageSizeInBytesFromCursor(cursor);
				mNumSelectedImages--;
			}
			
			// Update the "Select All" option in the ActionBar's overflow menu
			boolean wereAllImagesSelected = this.mAreAllImagesSelected;
			if (mNumSelectedImages == mAdapter.getCount()) {
				mAreAllImagesSelected = true;
			} else {
				mAreAllImagesSelected = false;
			}
			if (wereAllImagesSelected != mAreAllImagesSelected) {
				ImagesListActivity parentActivity = (ImagesListActivity) getActivity();
				parentActivity.setMenuItemSelectAllAs(!mAreAllImagesSelected);
			}
			
			// When the first item is checked, the footer appears and the list's height is recorded
			// before the layout shrinks. The scroller is posted so that it runs after the layout,
			// using the clicked row's position and bounds taken at click time.
			if (mNumSelectedImages > 0) {
				// Show footer view if the view is not visible
				if (mFooterView.getVisibility() != View.VISIBLE) {
					mFooterView.setVisibility(View.VISIBLE);
					int listOldHeight = parent.getHeight();
					
					if (null == mItemAutoVisibilityScroller) {
						mItemAutoVisibilityScroller = new ItemAutoVisibilityScroller();
					}
					mFooterView.post(mItemAutoVisibilityScroller.setup(listOldHeight, position, view.getTop(), view.getBottom(), view.getHeight()));
				}
				updateFooter();
			}
			else {
				mFooterView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Clears the adapter's checked paths, then the counters, the menu item and the footer, so data
	 * and UI are reset together.
	 */
	public void resetCheckedItems() {
		mAdapter.resetCheckedItems();
		clearCheckedItemsUI();
	}
	
	/**
	 * Relies on the flipper holding the grid before the list: showNext from the grid lands on the
	 * list.
	 */
	protected void switchToList() {
		Log.d(TAG, "switchToList");
		mCurrentViewType = ViewTypes.LIST;
		//if currently showing GRID, flip forward
		if ( mImagesFlipper.getCurrentView().equals(mImagesGridView) ) {
			mImagesFlipper.showNext();
		}
		
		updateAdapterToImagesView(mImagesListView, mImagesGridView);
        
	}
	
	/**
	 * Same ordering assumption in reverse: showPrevious from the list lands on the grid.
	 */
	protected void switchToGrid() {
		Log.d(TAG, "switchToGrid");
		mCurrentViewType = ViewTypes.GRID;
		// if currently showing LIST, flip backward
		if ( mImagesFlipper.getCurrentView().equals(mImagesListView) ) {
			mImagesFlipper.showPrevious();
		}
		
		updateAdapterToImagesView(mImagesGridView, mImagesListView);
	}

	/**
	 * Toggles between all checked and none. In the SHRUNK folder with more items than the cap,
	 * only the alert is shown and nothing changes, whichever way the toggle stands.
	 */
	public void onSelectAllImagesOptionClicked() {
		int numItems = mAdapter.getCount();
		if (mImageFolder == EImageFolder.SHRUNK && numItems > MAX_NUM_SELECTED_SHRUNK_IMAGES) {
			showMaxNumSelectedImagesAlert();
		} else {
			this.mAreAllImagesSelected = !this.mAreAllImagesSelected;
			ImagesListActivity parentActivity = (ImagesListActivity) getActivity();
			parentActivity.setMenuItemSelectAllAs(!mAreAllImagesSelected);
			// Report selection to Google Analytics
			TreeMap<Integer, String> dimensions = new TreeMap<Integer, String>();
			dimensions.put(1, Boolean.toString(mAreAllImagesSelected));
			GoogleAnalyticsWrapper.trackEvent(getActivity(), AnalyticsConstants.CATEGORY_IMAGES_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_IMAGES_CLICK_ALL_IMAGES, null, dimensions, null);
			
			// Reset counters before selecting images again, if needed
			mNumSelectedImages = 0;
			mSelectedImagesSizeInBytes = 0;
			if (mAreAllImagesSelected) {
				for (int i=0; i < numItems; i++) {
					Cursor cursor = (Cursor) mAdapter.getItem(i);
					mAdapter.setItemChecked(i, mAreAllImagesSelected);
					mSelectedImagesSizeInBytes += mAdapter.getImageSizeInBytesFromCursor(cursor);
				}
				mNumSelectedImages = numItems;
			} else {
				mAdapter.resetCheckedItems();
			}
			// Redraws every row so the checkboxes reflect the new set, since no row is updated
			// directly here.
			mAdapter.notifyDataSetChanged();
			
			if (mNumSelectedImages > 0) {
				// Show footer view if the view is not visible
				if (mFooterView.getVisibility() != View.VISIBLE) {
					mFooterView.setVisibility(View.VISIBLE);
				}
				updateFooter();
			}
			else if (mFooterView.getVisibility() != View.GONE) {
				mFooterView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only when the type actually changes, passing the enum ordinal as the index into the
	 * type array.
	 */
	public void onViewAsTilesOptionClicked() {
    	if (mCurrentViewType != ViewTypes.GRID) {
    		imagesTypeItemSelected(ViewTypes.GRID.ordinal());
    	}
	}

	public void onViewAsListOptionClicked() {
    	if (mCurrentViewType != ViewTypes.LIST) {
    		imagesTypeItemSelected(ViewTypes.LIST.ordinal());
    	}
	}

	/**
	 * Opens the sort dialog with the current sort preselected by ordinal; targeting this fragment
	 * with DIALOG_IMAGES_SORT sends the pick to onActivityResult.
	 */
	public void onSortByOptionClicked() {
		GoogleAnalyticsWrapper.trackEvent(getActivity(), AnalyticsConstants.CATEGORY_IMAGES_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_IMAGES_CLICK_SORT, null);
		CustomListSingleChoiceDialogFragment imagesSortDialog = new CustomListSingleChoiceDialogFragment(this.getImagesViewSortArray(), R.string.sort_by, R.drawable.dialog_sort_by_icon, mCurrentViewSort.ordinal());
		imagesSortDialog.setTargetFragment(this, DIALOG_IMAGES_SORT);
		imagesSortDialog.show(getActivity().getSupportFragmentManager(), "images_sort");        		
	}

	/**
	 * Resets the counters and the select-all state, hides the footer when it exists, and refreshes
	 * the label to a count of 0.
	 */
	private void clearCheckedItemsUI() {
		mNumSelectedImages = 0;
		mSelectedImagesSizeInBytes = 0;
		mAreAllImagesSelected = false;
		ImagesListActivity parentActivity = (ImagesListActivity) getActivity();
		parentActivity.setMenuItemSelectAllAs(!mAreAllImagesSelected);
		if (null != mFooterView) {
			mFooterView.setVisibility(View.GONE);
		}
		updateFooter();
    }
	
	private void onShrinkCancelClicked(View view) {
		resetCheckedItems();
    }
	
	/**
	 * Passes the checked paths, in LinkedHashSet insertion order, to the shrink dialog, which is
	 * added with a fragment transaction. Width and height are filled in only when exactly one
	 * image is checked; otherwise both stay null.
	 */
	private void onShrinkOKClicked(View view) {
		GoogleAnalyticsWrapper.trackEvent(getActivity(), AnalyticsConstants.CATEGORY_IMAGES_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_IMAGES_CLICK_SHRINK, null);
		FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        
        // Convert a Set of image paths into a simple String[] to pass to the Shrink Dialog Fragment
        LinkedHashSet<String> checkedItems = mAdapter.getItemsCheckedArray();
        String[] checkedImgPathsArray = checkedItems.toArray(new String[checkedItems.size()]);
        
        Integer imgWidth = null;
        Integer imgHeight = null;
        
        // If only one image is selected, pass its width and height attributes to the Shrink Dialog Fragment.
        if (checkedImgPathsArray.length == 1) {
        	// Finds the cursor row again by path, because the set holds only paths.
        	int position =	mAdapter.getPositionFromPath(checkedImgPathsArray[0]);
        	Cursor cursor = (Cursor) mAdapter.getItem(position);
        	imgWidth = mAdapter.getImageWidthFromCursor(cursor);
            imgHeight = mAdapter.getImageHeightFromCursor(cursor);
        }
        
        // Pass the selected items paths and optionally image dimension attributes to the shrink dialog fragment.
        ImagesListShrinkDialogFragment fragment = ImagesListShrinkDialogFragment.newInstance(checkedImgPathsArray, imgWidth, imgHeight);
        transaction.add(fragment, "ShrinkDialog");
        transaction.commit();
    }
	
	private void onShareCancelClicked(View v) {
		resetCheckedItems();
	}
	
	private void onShareOKClicked(View v) {
        LinkedHashSet<String> checkedItems = mAdapter.getItemsCheckedArray();
        String[] checkedImgPathsArray = checkedItems.toArray(new String[checkedItems.size()]);
        ArrayList<Uri> imageUris = new ArrayList<Uri>() ;
        for (String path : checkedImgPathsArray) {
        	imageUris.add( Uri.fromFile(new File(path)) );
        }
        
        Intent goToSharingActivity = new Intent(getActivity(), SharingActivity.class);
        goToSharingActivity.putParcelableArrayListExtra( Intent.EXTRA_STREAM, imageUris );
        goToSharingActivity.setAction( Intent.ACTION_SEND_MULTIPLE );
        goToSharingActivity.setType("image/*");
        getActivity().startActivity(goToSharingActivity);
	}
	
	// when the loader needs to be initiated
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    	// Shows the progress indicator before loading; any id other than LOADER_MODE_LIST yields a
    	// null loader.
    	showLoadingProgress(true);
    	ImageDataDaoCursorLoader loader = null;
        if (loaderId == LOADER_MODE_LIST) {
        	// Size is the fallback column, and NAME_ASC and NAME_DSC share the name column,
        	// differing only by mSortAscending.
        	int sortByColumnIndex = ImageDataDaoCursorLoader.COLUMN_INDEX_SIZE;
    		if (this.mCurrentViewSort == ViewSorts.SIZE) {
    			sortByColumnIndex = ImageDataDaoCursorLoader.COLUMN_INDEX_SIZE;
    		} else if (this.mCurrentViewSort == ViewSorts.DATE) {
    			sortByColumnIndex = ImageDataDaoCursorLoader.COLUMN_INDEX_DATE_TAKEN_MS;
    		} else if (this.mCurrentViewSort == ViewSorts.NAME_ASC || this.mCurrentViewSort == ViewSorts.NAME_DSC) { 
    			sortByColumnIndex = ImageDataDaoCursorLoader.COLUMN_INDEX_NAME;
    		}
    		boolean whereEquals;
    		// The same folder-name value is passed for both folders; only the whereEquals flag
    		// tells ORIGINAL from SHRUNK.
    		if (this.mImageFolder == EImageFolder.ORIGINAL) {
    			whereEquals = false;
    		} else {
    			whereEquals = true;
    		}
    		String where = Constants.SHRUNK_IMAGES_FOLDER_NAME;
    		loader = new ImageDataDaoCursorLoader(getActivity(), args, whereEquals, where, sortByColumnIndex, mSortAscending);
        }
        return loader;
    }

    // Called when a previously created loader has finished its load
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor returnCursor) {
    	showLoadingProgress(false);
    	Log.d(TAG, "onLoadFinished");
    	// The checked set is captured before the cursor swap and given back afterwards, so
    	// selections survive a reload.
    	LinkedHashSet<String> pendingCheckedItems = mAdapter.getItemsCheckedArray();
        mAdapter.changeCursor(returnCursor);
        // Update the "Select All" option in the ActionBar's overflow menu
        this.mAreAllImagesSelected = mNumSelectedImages == mAdapter.getCount();
		ImagesListActivity parentActivity = (ImagesListActivity) getActivity();
		parentActivity.setMenuItemSelectAllAs(!mAreAllImagesSelected);
        
        
        // Scroll restore and footer sync run only when a checked set exists.
        if (pendingCheckedItems != null ) {
        	mAdapter.setItemsCheckedArray(pendingCheckedItems);
        	// sets focus to the previous first visible item
        	if (mCurrentViewType == ViewTypes.GRID) {
        		mImagesGridView.setSelection(mPendingPositionToRestore);
        	} else {
        		mImagesListView.setSelection(mPendingPositionToRestore);
        	}
        	if (mNumSelectedImages > 0) {
    			// Show footer view if the view is not visible
    			if (mFooterView.getVisibility() != View.VISIBLE) {
    				mFooterView.setVisibility(View.VISIBLE);
    			}
    			updateFooter();
    		}
    		else if (mFooterView.getVisibility() != View.GONE) {
    			mFooterView.setVisibility(View.GONE);
    		}
        }
    }

    @SuppressLint("NewApi") 
	private void showLoadingProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			mLoadingProgress.animate().setDuration(200).alpha(show ? 1 : 0)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mLoadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			mLoadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		
		mEmptyView.findViewById(R.id.searching_text).setVisibility(show ? View.VISIBLE : View.GONE);
		mEmptyView.findViewById(R.id.empty_text).setVisibility(show ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
    	
    	// This is called when the last Cursor provided to onLoadFinished()
    	// above is about to be closed.  We need to make sure we are no
    	// longer using it.
        mAdapter.changeCursor(null);
    }
	
	/**
	 * Reloads after an external change to the images; it is skipped when the fragment isn't added,
	 * because the loader manager needs an attached fragment.
	 */
	public void newImageSavedOrRemoved() {
		if (!isAdded()) {
			return;
		}
		getLoaderManager().restartLoader(LOADER_MODE_LIST, null, this);
		
	}
	
	/**
	 * Ordinals are stored in preferences and bundles, so the order of these constants must stay
	 * fixed.
	 */
	private static enum ViewTypes  {
		GRID,
		LIST
	};
	
	/**
	 * Ordinals are persisted and used to preselect the sort dialog, so the order must match the
	 * sort array's order and stay fixed.
	 */
	private static enum ViewSorts {
		SIZE,
		DATE,
		NAME_ASC,
		NAME_DSC,
	};
	
	/**********************************************************
	 **  Utilities
	 **********************************************************/
	public String[] getImagesViewTypeArray() {
		// The array is loaded once and cached; the getter needs the fragment attached to reach its
		// resources.
		if (mImagesViewType == null) {
			mImagesViewType = getResources().getStringArray(R.array.images_view_type);
		}
		return mImagesViewType;
	}
	
	public String[] getImagesViewSortArray() {
		if (mImagesViewSort == null) {
			mImagesViewSort = getResources().getStringArray(R.array.images_sort_order);
		}
		return mImagesViewSort;
	}
	
	/**
	 * Stored by ordinal in the fragment arguments; ORIGINAL enables shrinking, and SHRUNK enables
	 * sharing and the selection cap.
	 */
	public enum EImageFolder {
		ORIGINAL, SHRUNK
	}
	
	/**
	 * Non-cancelable alert with the cap formatted into the message; its OK button only dismisses
	 * it.
	 */
	private void showMaxNumSelectedImagesAlert() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(getString(R.string.image_list_cannot_select_more_than, MAX_NUM_SELECTED_SHRUNK_IMAGES))
	           .setCancelable(false)
	           .setPositiveButton(R.string.button_ok, null);
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Posted to the footer once it becomes visible, this scrolls the clicked item so the newly
	 * shown footer no longer covers it, using geometry captured at click time.
	 */
	@SuppressLint("NewApi") 
	private class ItemAutoVisibilityScroller implements Runnable {

		private int mItemBottom;
		private int mListOldHeight;
		private int mPosition;
		private int mItemTop;
		private int mItemHeight;
		
		/**
		 * Returns itself so it can be passed straight to post; every call overwrites the previous
		 * values.
		 */
		public ItemAutoVisibilityScroller setup(int listOldHeight, int position, int itemTop, int itemBottom, int itemHeight) {
			mListOldHeight = listOldHeight;
			mPosition = position;
			mItemTop = itemTop;
			mItemBottom = itemBottom;
			mItemHeight = itemHeight;
			return this;
		}
		
		@Override
		public void run() {
			// The item needs moving only when its top plus its height reaches past the footer's
			// top.
			int textTop = mFooterView.getTop();
			if (mItemTop + mItemHeight > textTop) {
				
				if (ImagesListFragment.this.mCurrentViewType == ViewTypes.LIST) {
					// scroll list view to make sure selected item goes up against the button (so that it is fully visible)
					int newItemTop = mListOldHeight - mFooterView.getHeight() - mItemHeight;
					if (newItemTop < 0) {
						newItemTop = 0;
					}
					mImagesListView.setSelectionFromTop(mPosition, newItemTop);
				} else {
					// scroll grid view to bring up the selected checkbox fully above the button (so that it is fully visible) 
					if (mItemTop + mItemHeight > textTop) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
							// Scrolls by the overlap alone: an item bottom of 900 and a footer top
							// of 850 give 50 pixels. Before Froyo there is no smoothScrollBy, so
							// it falls back to selecting the position.
							int distance = Math.max(0, mItemBottom - textTop);
							mImagesGridView.smoothScrollBy(distance, 0);
						} else {
							mImagesGridView.setSelection(mPosition);
						}
					}
				}
			}
		}
		
	}

}
