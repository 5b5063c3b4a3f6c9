/*
 * Shows the results of a shrink run in a dialog: how many images were shrunk or skipped, and how
 * much space was saved. newInstance packs the counts into the fragment arguments, and onCreateView
 * reads them to decide which rows to show. A cache file with one image path per line is read
 * twice, first to count its lines and decide whether the Share button appears, then on Share to
 * build file URIs for SharingActivity. OK only dismisses the dialog.
 */
package com.ixvozo.shrinker.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvozo.commons.utils.StringFormatUtils;
import com.ixvozo.shrinker.Constants;
import com.ixvozo.shrinker.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;

public class ShrinkFinishedDialogFragment extends DialogFragment {

	private static final String TAG = ShrinkFinishedDialogFragment.class.getSimpleName();

	private static final String ARGUMENT_NUMSHRINKED_KEY = "NumShrinkedImgs";
	private static final String ARGUMENT_NUMNOTSHRINKED_KEY = "NumNotShrinkedImgs";
	private static final String ARGUMENT_MEMORYSAVED_KEY = "MemorySaved";
	private static final String ARGUMENT_STOPPENDING_KEY = "IsStopPending";

	/**
	 * The values travel in the arguments bundle, which the fragment framework restores when it
	 * re-creates the fragment.
	 */
	public static ShrinkFinishedDialogFragment newInstance(int numImagesShrinked,
			int numImagesNotShrinked, long memorySavedInBytes, boolean isStopShrinkingPending) {

		ShrinkFinishedDialogFragment f = new ShrinkFinishedDialogFragment();

		Bundle args = new Bundle();
		args.putInt(ARGUMENT_NUMSHRINKED_KEY, numImagesShrinked);
		args.putInt(ARGUMENT_NUMNOTSHRINKED_KEY, numImagesNotShrinked);
		args.putLong(ARGUMENT_MEMORYSAVED_KEY, memorySavedInBytes);
		args.putBoolean(ARGUMENT_STOPPENDING_KEY, isStopShrinkingPending);
		f.setArguments(args);

		return f;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set in onCreate so the style is in place before the dialog is built.
		this.setStyle(STYLE_NO_TITLE, R.style.Theme_Styled_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.custom_dialog_with_title, container);

		//Set the dialog title
		TextView titleView = (TextView) layout.findViewById(android.R.id.title);
		titleView.setText(R.string.shrink_finished_dialog_title);
		titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_shrink_results_icon, 0, 0,
			0);

		View contentView = inflater.inflate(R.layout.shrink_finished_dialog, null);

		Bundle args = getArguments();
		int numShrinked = args.getInt(ARGUMENT_NUMSHRINKED_KEY);
		int numNotShrinked = args.getInt(ARGUMENT_NUMNOTSHRINKED_KEY);
		long memorySavedBytes = args.getLong(ARGUMENT_MEMORYSAVED_KEY);

		// Set # Images Shrinked 
		if (numShrinked > 0) {
			View rowShrinked = contentView.findViewById(R.id.numShrinkedRow);
			rowShrinked.setVisibility(View.VISIBLE);
			TextView numShrinkedTextView = (TextView) rowShrinked
					.findViewById(R.id.textNumShrinkedImages);
			// The count is passed twice: once to choose the plural form and once as the format
			// argument.
			String numShrinkedString = getResources().getQuantityString(
				R.plurals.shrink_finished_dialog_numImgsShrinked, numShrinked, numShrinked);
			numShrinkedTextView.setText(numShrinkedString);
		}

		// Set # Images Not Shrinked 
		if (numNotShrinked > 0) {
			View rowNotShrinked = contentView.findViewById(R.id.numNotShrinkedRow);
			rowNotShrinked.setVisibility(View.VISIBLE);
			TextView numNotShrinkedTextView = (TextView) rowNotShrinked
					.findViewById(R.id.textNumNotShrinkedImages);
			String numNotShrinkedString;
			// When a stop was pending, the skipped images are described with the cancel wording
			// instead.
			boolean wasCanceled = args.getBoolean(ARGUMENT_STOPPENDING_KEY);
			if (wasCanceled)
				numNotShrinkedString = getResources().getQuantityString(
					R.plurals.shrink_finished_dialog_numImgsNotShrunkCancel, numNotShrinked,
					numNotShrinked);
			else
				numNotShrinkedString = getResources().getQuantityString(
					R.plurals.shrink_finished_dialog_numImgsNotShrunk, numNotShrinked,
					numNotShrinked);
			numNotShrinkedTextView.setText(numNotShrinkedString);
		}

		// The saved-memory section is hidden when nothing was saved and shown otherwise.
		if (memorySavedBytes <= 0) {
			ViewGroup layoutMemorySaved = (ViewGroup) contentView.findViewById(R.id.layoutMemorySaved);
			layoutMemorySaved.setVisibility(View.GONE);
		} else {
			ViewGroup layoutMemorySaved = (ViewGroup) contentView.findViewById(R.id.layoutMemorySaved);
			if (layoutMemorySaved.getVisibility() == View.GONE) {
				layoutMemorySaved.setVisibility(View.VISIBLE);
			}
			// Memory Saved: display in the correct units and widget value
			String memoryReadableSize = StringFormatUtils.formatShortFileSize(getActivity(),
				memorySavedBytes);
			String memorySizeStrHtml = getString(R.string.shrink_finished_dialog_totalMemorySaved,
				memoryReadableSize);
			TextView memorySizeText = (TextView) contentView.findViewById(R.id.textMemorySaved);
			//set text to be the same as HTML string
			memorySizeText.setText(Html.fromHtml(memorySizeStrHtml), TextView.BufferType.SPANNABLE);
		}

		int numPaths = 0;
		File shrinkPathsFile = new File(getActivity().getCacheDir(),
				Constants.SHRINK_IMAGES_PATHS_FILE);
		if (shrinkPathsFile.isFile()) {
			try {
				LineNumberReader lnr = new LineNumberReader(new FileReader(shrinkPathsFile));
				// Skipping to the end makes the reader count line terminators. A file "a\nb\n"
				// gives 2, while "a\nb" gives 1, because a last line without a terminator is not
				// counted. A read failure leaves numPaths at 0.
				lnr.skip(Long.MAX_VALUE);

				numPaths = lnr.getLineNumber();
				lnr.close();

			} catch (FileNotFoundException e) {
				/* no data, so we do nothing */
			} catch (IOException e) {
				/* no data, so we do nothing */
			}
		}

		// Set up Share button & behavior
		Button shareButton = (Button) contentView.findViewById(R.id.ButtonShare);
		// Share is offered only for 1 to 10 paths; 0 or more than 10 hides the button.
		if (numPaths <= 0 || numPaths > 10) {
			// For no images or more than ten images, hide the Share button
			shareButton.setVisibility(View.GONE);
		} else {
			// Otherwise, make the Share button work
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onShareButtonClicked(v);
				}
			});
		}

		Button okButton = (Button) contentView.findViewById(R.id.buttonOK);
		// Set up OK button & behavior
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOkButtonClicked(v);
			}
		});

		FrameLayout content = (FrameLayout) layout.findViewById(android.R.id.content);
		content.addView(contentView);

		return layout;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each line of the cache file is treated as a file path and converted to a file URI. The URIs
	 * are sent to SharingActivity as a multiple-image send.
	 */
	private void onShareButtonClicked(View v) {
		File shrinkPathsFile = new File(getActivity().getCacheDir(),
				Constants.SHRINK_IMAGES_PATHS_FILE);
		if (shrinkPathsFile.isFile()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(shrinkPathsFile));

				ArrayList<Uri> imageUris = new ArrayList<Uri>();

				String path = reader.readLine();
				while (path != null) {
					File imageFile = new File(path);

					imageUris.add(Uri.fromFile(imageFile));

					path = reader.readLine();
				}

				// hand the collected uris over to the sharing screen
				Intent goToSharingActivity = new Intent(getActivity(), SharingActivity.class);
				goToSharingActivity.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				goToSharingActivity.setAction(Intent.ACTION_SEND_MULTIPLE);
				goToSharingActivity.setType("image/*");
				getActivity().startActivity(goToSharingActivity);

				// The dialog is dismissed once the sharing screen has been started. If reading
				// fails, the error is only logged and the dialog stays open.
				dismiss();

				reader.close();
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Couldn't find share images list", e);
			} catch (IOException e) {
				Log.e(TAG, "Error trying to read share images list", e);
			}
		}
	}

	/**
	 * OK closes the dialog without any other action.
	 */
	private void onOkButtonClicked(View v) {
		// Close the dialog
		dismiss();
	}

}
