/*
 * Confirmation dialog that starts shrinking one or more images at a chosen target size.
 * newInstance checks the paths and the optional image size and packs them into arguments.
 * onCreateView rebuilds state from those arguments or from the Bundle written by
 * onSaveInstanceState, fits the default size to a single image's aspect ratio, and wires the size
 * selector, checkbox and buttons. The size selector launches AppResolutionDialogActivity, and its
 * result comes back through onActivityResult to update the shown size. On OK it resets the shared
 * progress counters, sends one ImageShrinkerService intent per path and returns to the Shrinker
 * activity.
 */
package com.ixvozo.shrinker.android.activity.imageslist;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvozo.shrinker.AnalyticsConstants;
import com.ixvozo.shrinker.Constants;
import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.android.activity.AppResolutionDialogActivity;
import com.ixvozo.shrinker.android.activity.Shrinker;
import com.ixvozo.shrinker.android.service.ImageShrinkerService;
import com.ixvozo.shrinker.data.AppPreferences;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

import java.io.File;
import java.util.TreeMap;

public class ImagesListShrinkDialogFragment extends DialogFragment {

	private static final String TAG = ImagesListShrinkDialogFragment.class.getSimpleName();

	/**
	 * Argument keys; width and height are present only when newInstance received both.
	 */
	private static final String ARGUMENT_IMAGEPATHS_KEY = "ImagePaths";
	private static final String ARGUMENT_IMAGEWIDTH_KEY = "ImageWidth";
	private static final String ARGUMENT_IMAGEHEIGHT_KEY = "ImageHeight";

	/**
	 * Instance-state keys written by onSaveInstanceState and read back in onCreateView, so a
	 * recreated dialog keeps the user's size and checkbox.
	 */
	private static final String SAVE_SHRINK_WIDTH_KEY = "ShrinkWidth";
	private static final String SAVE_SHRINK_HEIGHT_KEY = "ShrinkHeight";
	private static final String SAVE_SHRINK_DELETE_ORIGINALS = "DeleteOriginals";

	private String[] mImagePaths;
	/**
	 * Used only for the aspect ratio sent to the resolution picker; with several images they equal
	 * the starting shrink size, so the ratio is that size's own.
	 */
	private Integer mImageWidth;
	private Integer mImageHeight;

	/**
	 * Target size in pixels, sent to the service with every image.
	 */
	private int mShrinkWidth;
	private int mShrinkHeight;

	private CheckBox mCheckboxDeleteOriginals;
	private TextView mSizeTextView;

	public static ImagesListShrinkDialogFragment newInstance(String[] imagePaths, Integer imageWidth, Integer imageHeight) {
		if (imagePaths == null || imagePaths.length == 0) {
			throw new IllegalArgumentException("imagePaths can't be null or have 0 length!");
		}

		// A single image needs its size so the shrink size can be fitted to it; several images
		// share one size, so their dimensions are optional.
		if (imagePaths.length == 1 && imageWidth == null && imageHeight == null) {
			throw new IllegalArgumentException("imageWidth and imageHeight can't be null when there's only one image in imagePaths!");
		}

		ImagesListShrinkDialogFragment frag = new ImagesListShrinkDialogFragment();

		// set arguments
		Bundle args = new Bundle();
		args.putStringArray(ARGUMENT_IMAGEPATHS_KEY, imagePaths);

		// Stored only as a pair; if either is null, neither is stored.
		if (imageWidth != null && imageHeight != null) {
			args.putInt(ARGUMENT_IMAGEWIDTH_KEY, imageWidth);
			args.putInt(ARGUMENT_IMAGEHEIGHT_KEY, imageHeight);
		}

		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalyticsWrapper.trackPageView(getActivity(), AnalyticsConstants.VIEW_SHRINK_DIALOG);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No platform title, because the inflated layout draws its own title row.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Styled_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// gather data
		final Bundle args = getArguments();
		boolean deleteOriginalImages = false;

		mImagePaths = args.getStringArray(ARGUMENT_IMAGEPATHS_KEY);
		// A null state means a fresh dialog, which starts from the first preset; otherwise the
		// saved size and checkbox value are used.
		if (savedInstanceState == null) {
			// first time - set default size
			mShrinkWidth = AppPreferences.SHRINK_RESOLUTION_WIDTHS[0];
			mShrinkHeight = AppPreferences.SHRINK_RESOLUTION_HEIGHTS[0];
		}
		else {
			mShrinkWidth = savedInstanceState.getInt(SAVE_SHRINK_WIDTH_KEY);
			mShrinkHeight = savedInstanceState.getInt(SAVE_SHRINK_HEIGHT_KEY);
			deleteOriginalImages = savedInstanceState.getBoolean(SAVE_SHRINK_DELETE_ORIGINALS);
		}
		mImageWidth = mShrinkWidth;
		mImageHeight = mShrinkHeight;

		// in case we're viewing an image try to calculate the image aspect ratio
		if (mImagePaths.length == 1) {
			mImageWidth = args.getInt(ARGUMENT_IMAGEWIDTH_KEY);
			mImageHeight = args.getInt(ARGUMENT_IMAGEHEIGHT_KEY);

			// A saved size was already fitted to the image when it was chosen.
			if (savedInstanceState == null) {
				// fix shrink size for portrait mode (mainly concerns default size)
				if (mImageWidth < mImageHeight) {
					// Portrait image: swap so the longer target side lies along the longer image
					// side, e.g. a 1024x768 start becomes 768x1024.
					int aux = mShrinkWidth;
					mShrinkWidth = mShrinkHeight;
					mShrinkHeight = aux;
				}

				// adjust default size according to aspect ratio of image (calulate w/h or h/w according to the largest side)
				if (mImageWidth > mImageHeight) {
					// Landscape: keep the width and derive the height, e.g. 1024 wide on a
					// 4000x2000 image gives ratio 2.0 and height round(1024*0.5) = 512.
					float aspectRatio = (float)mImageWidth/mImageHeight;
					mShrinkHeight = Math.round(mShrinkWidth*(1.0f/aspectRatio));
				}
				else {
					// Portrait or square: keep the height and derive the width. A 3000x4000 image,
					// after the swap to 768x1024, gives ratio 1.333 and width round(1024*0.75) =
					// 768; a square image makes the width equal the height.
					float aspectRatio = (float)mImageHeight/mImageWidth;
					mShrinkWidth = Math.round(mShrinkHeight*(1.0f/aspectRatio));
				}
			}
		}

		// layout and widgets
		View res = inflater.inflate(R.layout.custom_dialog_with_title, container);
		TextView title = (TextView)res.findViewById(android.R.id.title);
		title.setText(R.string.shrink_dialog_title);
		title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_shrink_icon, 0, 0, 0);
		// Inflated without a parent because it is added to the title layout's content frame
		// further down.
		final View content = inflater.inflate(R.layout.shrink_confirmation_dialog, null);

		// question text view
		final TextView question = (TextView)content.findViewById(R.id.textQuestion);
		String questionStr = null;
		// The plural string is a format that takes the image count.
		if (mImagePaths.length > 1) {
			String txt = this.getResources().getString(R.string.shrink_dialog_question_plural);
			questionStr = String.format(txt, mImagePaths.length);
		}
		else {
			questionStr = this.getResources().getString(R.string.shrink_dialog_question_singular);
		}
		question.setText(questionStr);

		// size selector button
		final RelativeLayout sizeSelector = (RelativeLayout)content.findViewById(R.id.sizeSelector);
		sizeSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSizeSelectorClicked(v);
			}
		});

		// set size text
		mSizeTextView = (TextView)content.findViewById(R.id.textShrinkSize);
		// Relies on mShrinkWidth and mShrinkHeight having been settled above.
		setShrinkSizeText();

		// delete originals checkbox
		mCheckboxDeleteOriginals = (CheckBox)content.findViewById(R.id.checkboxDeleteOriginal);
		mCheckboxDeleteOriginals.setChecked(deleteOriginalImages);
		// The quantity lookup picks the singular or plural label from the image count.
		mCheckboxDeleteOriginals.setText(this.getResources().getQuantityText(R.plurals.shrink_dialog_delete_original_image, mImagePaths.length));

		// buttons
		final Button cancel = (Button)content.findViewById(R.id.shrinkCancel);
		final Button ok = (Button)content.findViewById(R.id.shrinkOK);

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCancelClicked(v);
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onOkClicked(v);
			}
		});

		// add content to layout
		FrameLayout contentFrame = (FrameLayout)res.findViewById(android.R.id.content);
		contentFrame.addView(content);

		// done
		return res;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save current state
		outState.putInt(SAVE_SHRINK_WIDTH_KEY, mShrinkWidth);
		outState.putInt(SAVE_SHRINK_HEIGHT_KEY, mShrinkHeight);
		// Read back in onCreateView, which sets the checkbox from this value.
		outState.putBoolean(SAVE_SHRINK_DELETE_ORIGINALS, mCheckboxDeleteOriginals.isChecked());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows the preset name and dimensions for the current size. TITLE_IDS is read at index
	 * WIDTHS.length, so it needs one entry more than WIDTHS; that extra entry is the label when no
	 * preset matches. HEIGHTS must be at least as long as WIDTHS.
	 */
	private void setShrinkSizeText() {
		// set shrink size
		int resolutionTitleId = AppPreferences.SHRINK_RESOLUTION_TITLE_IDS[AppPreferences.SHRINK_RESOLUTION_WIDTHS.length];

		// if width x height is found in one of the defauls widths x heights take name (e.g., VGA, HD, etc..)- otherwise,
		// leave empty resource in place
		for (int i=0;i<AppPreferences.SHRINK_RESOLUTION_WIDTHS.length;i++) {
			if (AppPreferences.SHRINK_RESOLUTION_WIDTHS[i] == mShrinkWidth && AppPreferences.SHRINK_RESOLUTION_HEIGHTS[i] == mShrinkHeight) {
				resolutionTitleId = AppPreferences.SHRINK_RESOLUTION_TITLE_IDS[i];
				break;
			}
		}

		// set text
		String str = this.getResources().getString(R.string.shrink_dialog_selected_size_desc);
		String txtSize =  this.getResources().getString(resolutionTitleId);
		// The format takes the label, then the width, then the height.
		String sizeStr = String.format(str, txtSize, mShrinkWidth, mShrinkHeight);
		mSizeTextView.setText(sizeStr);
	}

	private void onSizeSelectorClicked(View v) {
		// start activity for result to choose size		
		Intent goToResolutionDialog = new Intent(this.getActivity(), AppResolutionDialogActivity.class);
		goToResolutionDialog.putExtra(AppResolutionDialogActivity.INTENT_PARAMETERS_WIDTH, mShrinkWidth);
		goToResolutionDialog.putExtra(AppResolutionDialogActivity.INTENT_PARAMETERS_HEIGHT, mShrinkHeight);
		// Float division, so a 4000x3000 size gives 1.333 rather than 1.
		float aspectRatio = (float)mImageWidth/mImageHeight;
		goToResolutionDialog.putExtra(AppResolutionDialogActivity.INTENT_PARAMETERS_ASPECT_RATIO, aspectRatio);
		// Request code 1 is the only one onActivityResult accepts.
		startActivityForResult(goToResolutionDialog, 1);
	}

	private void onCancelClicked(View v) {
		// user cancelled. Dismiss the dialog
		dismiss();
	}

	private void onOkClicked(View v) {

		// track the chosen resolution
		String resolution = mShrinkWidth+"x"+mShrinkHeight;
		// Maps the custom dimension index to a "WxH" string such as 1024x768.
		TreeMap<Integer, String> customDim = new TreeMap<Integer, String>();
		customDim.put(AnalyticsConstants.CUSTOM_DIMENSION_SHRINK_SIZE, resolution);

		GoogleAnalyticsWrapper.trackEvent(getActivity(), AnalyticsConstants.CATEGORY_SHRINK_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_SHRINK_CLICK_SHRINK,
				null, customDim, null);

		// fire off service
		// update application prefs
		final int numImages = mImagePaths.length;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		final SharedPreferences.Editor prefsEditor = prefs.edit();

		// Progress counters in the default shared preferences are reset before any service intent
		// is sent. commit writes synchronously, so they are stored before the loop below runs.
		prefsEditor.putInt(ImageShrinkerService.DEFAULT_SHARED_CUR_PROCESSED_IMG_KEY, 0);
		prefsEditor.putInt(ImageShrinkerService.DEFAULT_SHARED_NUM_TOBEPROCESSED_IMAGES_KEY, numImages);
		prefsEditor.putInt(ImageShrinkerService.DEFAULT_SHARED_NUM_SUCCESSFUL_SHRINKED_IMG_KEY, 0);
		prefsEditor.putLong(ImageShrinkerService.DEFAULT_SHARED_MEMORY_SAVED_BYTES_KEY, 0);
		prefsEditor.putBoolean(ImageShrinkerService.DEFAULT_SHARED_SHRINKING_FINISHED_KEY, false);
		prefsEditor.commit();

		// delete previous image paths file if needed
		File imagePathsFile = new File(getActivity().getCacheDir(), Constants.SHRINK_IMAGES_PATHS_FILE);
		if (imagePathsFile.exists()) {
			imagePathsFile.delete();
		}

		// Invoke service for every image
		final boolean deleteOriginals = mCheckboxDeleteOriginals.isChecked();
		// One service start per image, each carrying the same size and delete choice.
		for (int i=0;i<numImages;i++) {
			Intent serviceIntent = new Intent(getActivity(), ImageShrinkerService.class);
			serviceIntent.putExtra(ImageShrinkerService.EXTRA_ACTION_KEY, ImageShrinkerService.ACTION_SHRINK);
			serviceIntent.putExtra(ImageShrinkerService.EXTRA_IMGPATH_KEY, mImagePaths[i]);
			serviceIntent.putExtra(ImageShrinkerService.EXTRA_SHRINK_WIDTH_KEY, mShrinkWidth);
			serviceIntent.putExtra(ImageShrinkerService.EXTRA_SHRINK_HEIGHT_KEY, mShrinkHeight);
			serviceIntent.putExtra(ImageShrinkerService.EXTRA_SHRINK_DELETE_ORIGINALS_KEY, deleteOriginals);
			getActivity().startService(serviceIntent);
		}

		// go back to the main activity
		Intent goToHome = new Intent(getActivity(), Shrinker.class);
		// CLEAR_TOP finishes the activities above an existing Shrinker instance, and SINGLE_TOP
		// reuses that instance instead of creating a new one.
		goToHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		getActivity().startActivity(goToHome);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any code other than 1 throws; a result other than RESULT_OK leaves the size as it was.
		if (requestCode == 1) {
			// our resolution request
			if (resultCode == Activity.RESULT_OK) {
				// user choose a resolution - deal with it
				Bundle extras = data.getExtras();
				mShrinkWidth = extras.getInt(AppResolutionDialogActivity.INTENT_PARAMETERS_WIDTH);
				mShrinkHeight = extras.getInt(AppResolutionDialogActivity.INTENT_PARAMETERS_HEIGHT);
				setShrinkSizeText();
			}
		}
		else {
			throw new RuntimeException("Got result from unknown request: " + requestCode);
		}
	}
}
