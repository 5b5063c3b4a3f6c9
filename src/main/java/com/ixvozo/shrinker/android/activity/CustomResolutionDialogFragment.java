/*
 * Collects a custom image width and height in a dialog-styled activity, keeping the two values
 * locked to an aspect ratio and capped at a maximum size. A caller builds the launch intent with
 * getCallingIntent, and onCreate reads those extras, derives the maximum width and height from the
 * ratio and the device's recommended shrink size, and wires up the buttons. Two text watchers
 * share mCustomWidth and mCustomHeight: editing one field recomputes the other, but only while
 * that field has focus. OK or an editor action runs onOKClicked, which either resets both fields
 * to the maximum or returns the values as a RESULT_OK intent under the same Width and Height keys.
 */
package com.ixvozo.shrinker.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.data.AppPreferences;
import com.ixvozo.shrinker.util.ImageUtil;

public class CustomResolutionDialogFragment extends SherlockFragmentActivity
		implements TextView.OnEditorActionListener {

	public final static int CUSTOM_RESOLUTION_DIALOG_REQUEST_CODE = 1;

	/**
	 * These keys are used both for the launch extras and, for width and height, for the result
	 * intent returned by setResultOkAndFinish.
	 */
	public static String INTENT_PARAMETERS_APP_TITLE = "AppTitle";
	public static String INTENT_PARAMETERS_WIDTH = "Width";
	public static String INTENT_PARAMETERS_HEIGHT = "Height";
	public static String INTENT_PARAMETERS_ASPECT_RATIO = "AspectRatio";

	private EditText mWidthView;
	private EditText mHeightView;

	private int mCustomWidth;
	private int mCustomHeight;
	private float mWidthToHeightRatio = (float) 4 / 3;
	/**
	 * Field initializers run in order, so this takes the 4/3 value above and starts at 0.75 until
	 * setCustomWidthToHeightRatio replaces both ratios.
	 */
	private float mHeightToWidthRatio = 1 / mWidthToHeightRatio;

	private int mMaxWidth;
	private int mMaxHeight;

	/**
	 * Access this with appTitle, width, height, aspectRatio (0 for the default aspect ratio).
	 */
	public static Intent getCallingIntent(Context caller, String appTitle, int width, int height, float aspectRatio) {
		Intent dialog = new Intent(caller, CustomResolutionDialogFragment.class);
		
		dialog.putExtra(INTENT_PARAMETERS_APP_TITLE, appTitle);
		dialog.putExtra(INTENT_PARAMETERS_WIDTH, width);
		dialog.putExtra(INTENT_PARAMETERS_HEIGHT, height);
		dialog.putExtra(INTENT_PARAMETERS_ASPECT_RATIO, aspectRatio);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
			// Must run before setContentView, which is called only at the end of onCreate.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
			View layout = inflater.inflate(R.layout.custom_dialog_with_title, null);

			//Set the dialog title
			TextView titleView = (TextView) layout.findViewById(android.R.id.title);
			titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_shrink_settings_icon, 0, 0, 0);
			
			// The extras are expected to come from getCallingIntent; an aspect ratio of 0 there
			// falls back to 4:3.
			String appTitle = getIntent().getExtras().getString(INTENT_PARAMETERS_APP_TITLE);
			mCustomWidth = getIntent().getExtras().getInt(INTENT_PARAMETERS_WIDTH);
			mCustomHeight = getIntent().getExtras().getInt(INTENT_PARAMETERS_HEIGHT);
			float aspectRatio = getIntent().getExtras().getFloat(INTENT_PARAMETERS_ASPECT_RATIO);
			setCustomWidthToHeightRatio(aspectRatio);
			
			String customSizeTitle = getResources().getString(R.string.custom_size);
			if (appTitle != null) {
				titleView.setText(appTitle+" "+customSizeTitle);
			} else {
				titleView.setText(customSizeTitle);
			}
			
			View contentView = inflater.inflate(R.layout.settings_app_resolution_custom_item, null);
		
		
			initEditTexts(contentView);

			int max;
			// The cap is the extra-large recommended size when the device supports it, otherwise
			// the large one.
			if (ImageUtil.calculateRecommendedMaxShrinkSize(this) >= AppPreferences.RECOMMENDED_EXTRA_LARGE_SHRINK_SIZE) {
				max = AppPreferences.RECOMMENDED_EXTRA_LARGE_SHRINK_SIZE;
			} else {
				max = AppPreferences.RECOMMENDED_LARGE_SHRINK_SIZE;
			}
			
			// The cap applies to the longer side, and the other side follows the ratio; for a 4:3
			// ratio and a cap of 1024 in landscape, maxHeight is (int)(1024 * 0.75) = 768.
			if (mCustomWidth > mCustomHeight) {
				mMaxWidth = max;
				mMaxHeight = (int) (mMaxWidth * mHeightToWidthRatio);
			} else {
				mMaxHeight = max;
				mMaxWidth = (int) (mMaxHeight * mWidthToHeightRatio);
			}
			
			TextView noteView = (TextView) contentView.findViewById(R.id.note);
			String note = getString(R.string.note_aspect_ratio, mMaxWidth , mMaxHeight);
			noteView.setText(note);
			
			
			contentView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
	
			contentView.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					onOKClicked();
				}
			});
			
			
			FrameLayout content = (FrameLayout) layout.findViewById(android.R.id.content);
			content.addView(contentView);
			
			setContentView(layout);
	}

	/**
	 * 
	 * @param ratio the current aspect ratio, or 0 for default
	 */
	private void setCustomWidthToHeightRatio(float ratio) {
		
		// A ratio of 0 means none was given, so 4:3 is used; the height-to-width ratio is always
		// kept as the reciprocal.
		if (ratio == 0) {
			ratio = (float) 4 / 3;
		}
		
		mWidthToHeightRatio = ratio;
		mHeightToWidthRatio = 1 / mWidthToHeightRatio;
		
	}

	private void initEditTexts(View contentView) {

		mWidthView = (EditText) contentView.findViewById(R.id.editText1);
		mHeightView = (EditText) contentView.findViewById(R.id.editText2);

		mWidthView.setText(Integer.toString(mCustomWidth));
		mHeightView.setText(Integer.toString(mCustomHeight));

		// pressing enter will trigger OK click like standard dialogs and also prevent going to
		// newline
		mWidthView.setOnEditorActionListener(this);
		// Listeners are attached after the initial setText calls, so filling in the starting
		// values does not trigger any recalculation.
		mHeightView.setOnEditorActionListener(this);

		mWidthView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Empty text falls through to the reset below. Text that cannot be parsed,
				// including a number too large for an int, restores the last valid width. That
				// setText runs this watcher again with the valid value.
				if (s == null || s.toString().equals("")) {

				} else {
					try {
						Integer.parseInt(s.toString());
					} catch (NumberFormatException nfe) {
						// user input is invalid. just set the previous value. 
						mWidthView.setText(Integer.toString(mCustomWidth));
						// Keeps the cursor at the end after the text is replaced.
						mWidthView.setSelection(mWidthView.getText().length());
						return;
					}
				}

				// The field never stays empty or zero; it goes back to the last accepted width,
				// and mCustomWidth only ever takes a non-zero parsed value.
				if (s.length() == 0) {
					mWidthView.setText(Integer.toString(mCustomWidth));
					mWidthView.setSelection(mWidthView.getText().length());
				} else {
					int inputWidth = Integer.parseInt(s.toString());
					if (inputWidth == 0) {
						mWidthView.setText(Integer.toString(mCustomWidth));
						mWidthView.setSelection(mWidthView.getText().length());
					} else {
						mCustomWidth = inputWidth;
					}
				}

				// Setting the height text fires the height watcher, but the height field is not
				// focused, so it does not write back to width and the two watchers cannot loop.
				if (mWidthView.isFocused()) {    // don't automatically update height if editing the other size
					final String valueToCalculateFrom;
					if (s.length() == 0) {
						valueToCalculateFrom = Integer.toString(mCustomWidth);
					} else {
						valueToCalculateFrom = s.toString();
					}
					
					final int newHeight;
					// The stored maximum is used instead of rounding, because rounding can
					// overshoot the truncated cap. For example, at 16:9 with a max width of 1000,
					// maxHeight is 562 but round(1000 * 0.5625) is 563, which onOKClicked would
					// reject.
					if (mCustomWidth == mMaxWidth) {	// if we reached max value, put the max for height too
						newHeight = mMaxHeight;
					} else {
						newHeight = Math.round(Integer.parseInt(valueToCalculateFrom)
							* mHeightToWidthRatio);
					}

					// For example, typing 800 at 4:3 gives round(800 * 0.75) = 600, and the height
					// watcher then stores 600 in mCustomHeight.
					mHeightView.setText(Integer.toString(newHeight));

				}
			}
		});

		// This mirrors the width watcher with the roles swapped, using mWidthToHeightRatio and
		// clamping to mMaxWidth when the height reaches mMaxHeight.
		mHeightView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {


				if (s == null || s.toString().equals("")) {

				} else {
					try {
						Integer.parseInt(s.toString());
					} catch (NumberFormatException nfe) {
						// user input is invalid. just set the previous value. 
						mHeightView.setText(Integer.toString(mCustomHeight));
						mHeightView.setSelection(mHeightView.getText().length());
						return;
					}
				}

				if (s.length() == 0) {
					mHeightView.setText(Integer.toString(mCustomHeight));
					mHeightView.setSelection(mHeightView.getText().length());
				} else {
					int inputHeight = Integer.parseInt(s.toString());
					if (inputHeight == 0) {
						mHeightView.setText(Integer.toString(mCustomHeight));
						mHeightView.setSelection(mHeightView.getText().length());
					} else {
						mCustomHeight = inputHeight;
					}
				}

				if (mHeightView.isFocused()) {    // don't automatically update width if editing the other size
					final String valueToCalculateFrom;
					if (s.length() == 0) {
						valueToCalculateFrom = Integer.toString(mCustomHeight);
					} else {
						valueToCalculateFrom = s.toString();
					}

					final int newWidth;
					if (mCustomHeight == mMaxHeight) {   // if we reached max value, put the max for width too
						newWidth = mMaxWidth;
					} else {
						newWidth = Math.round(Integer.parseInt(valueToCalculateFrom)
							* mWidthToHeightRatio);
					}
					
					mWidthView.setText(Integer.toString(Math.round(newWidth)));

				}
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// This runs for every editor action, whatever actionId or key event arrives.
		onOKClicked();
		return true;
	}
	
	public void onOKClicked() {
		// If either side is over its cap, both fields are set to the maximum and the dialog stays
		// open so the user can confirm again. Otherwise the current values are returned.
		if (mCustomWidth > mMaxWidth || mCustomHeight > mMaxHeight) {
			mWidthView.setText(Integer.toString(mMaxWidth));
			mHeightView.setText(Integer.toString(mMaxHeight));
			Toast toast = Toast.makeText(this, getString(R.string.custom_size_exceeded),
					Toast.LENGTH_SHORT);
			toast.show();
		} else {
			setResultOkAndFinish();
		}
	}
	
	/**
	 * Sends the last accepted width and height back to the caller and closes the dialog.
	 */
	private void setResultOkAndFinish() {
		Intent data = new Intent();
		
		data.putExtra(INTENT_PARAMETERS_WIDTH, mCustomWidth);
		data.putExtra(INTENT_PARAMETERS_HEIGHT, mCustomHeight);
		
		setResult(RESULT_OK, data);
		
		finish();
	}

}
