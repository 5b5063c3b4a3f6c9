/*
 * A RelativeLayout tile showing a title, an image and a coloured description built from a numeric
 * value and a description resource. Attributes are read once in the constructor. onFinishInflate
 * binds the child views and fills them through setUiElements. Setters change the stored values and
 * queue one MSG_UI, whose handler reruns setUiElements and requests a new layout.
 */
package com.ixvozo.commons.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvozo.commons.R;
import com.ixvozo.commons.utils.StringFormatUtils;

public class HomeTile extends RelativeLayout
{
	// CLASS CONSTANTS

	static final String LOG_TAG = "HomeTile";

	static final int MSG_UI = 1;

	// INSTANCE VARIABLES

	ImageView mImage;
	TextView mTitle;
	TextView mDescription;

	// VALUES FROM INFLATION

	String mArgsTitle;
	Long mArgsValue;
	/**
	 * Starts at Integer.MIN_VALUE, so any non-negative value counts as reaching the threshold
	 * until a threshold is set.
	 */
	Long mArgsThreshold = STYLEABLE_VAL_NULL;
	int mArgsImgRes;
	String mArgsDescription;
	Integer mArgsDescriptionRes;

	// CONSTRUCTORS, INITIALIZERS & SUCH

	public HomeTile(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
				R.styleable.HomeTile);
		processAttributes(styledAttributes);
	}

	private void processAttributes(TypedArray styledAttributes) {
		try {
			mArgsValue = (long) styledAttributes.getInteger(R.styleable.HomeTile_value, STYLEABLE_VAL_NULL_INT);
			if (mArgsValue == STYLEABLE_VAL_NULL_INT) {
				mArgsValue = null;
			}
			// If the threshold attribute is a reference, its resource id becomes the threshold, and
			// setUiElements compares it with mArgsDescriptionRes to choose the disabled colour. If
			// it is absent entirely, the threshold stays Integer.MIN_VALUE and any non-negative
			// value warns.
			mArgsThreshold = (long) styledAttributes.getResourceId(R.styleable.HomeTile_threshold, STYLEABLE_VAL_NULL_INT);
			if (mArgsThreshold == STYLEABLE_VAL_NULL_INT) {
				// it is possible that threshold is passed as a real value,
				// not as a reference to an XML value
				mArgsThreshold = (long) styledAttributes.getInteger(R.styleable.HomeTile_threshold, STYLEABLE_VAL_NULL_INT);
			}
			mArgsTitle = styledAttributes.getString(R.styleable.HomeTile_title);
			mArgsDescription = styledAttributes.getString(R.styleable.HomeTile_description);
			// Is null when the description is a literal string rather than a resource reference;
			// then only the value is shown.
			mArgsDescriptionRes = styledAttributes.getResourceId(R.styleable.HomeTile_description, STYLEABLE_VAL_NULL_INT);
			if (mArgsDescriptionRes == STYLEABLE_VAL_NULL_INT) {
				mArgsDescriptionRes = null;
			}
			// Falls back to the placeholder image when no image attribute is given.
			mArgsImgRes = styledAttributes.getResourceId(R.styleable.HomeTile_image, R.drawable.image_placeholder);
		}

		finally {
			styledAttributes.recycle();
		}
		mArgsColorNormal = getContext().getResources().getColor(R.color.text_level_normal);
		mArgsColorWarning = getContext().getResources().getColor(R.color.text_level_warning);
		mArgsColorDisabled  = getContext().getResources().getColor(R.color.text_gray_1);

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTitle = (TextView) findViewById(R.id.title);
		mDescription = (TextView) findViewById(R.id.description);
		mImage = (ImageView) findViewById(R.id.image);
		setUiElements();
	}

	public void setUiElements() {

		Log.v(LOG_TAG, "refreshing");

		if (mTitle != null && mArgsTitle != null) {
			mTitle.setText(mArgsTitle);
		}

		String desc = "";

		if (mDescription != null) {
			// The colour is reset to normal first, so a tile that stops exceeding its threshold
			// loses the warning colour.
			mDescription.setTextColor(mArgsColorNormal);
			if (mArgsValue != null) {
				// A negative value is treated as a warning as well as a value at or above the
				// threshold, e.g. threshold 100 warns for 100 and for -1.
				if (mArgsValue <0 || mArgsValue >= mArgsThreshold) {
					mDescription.setTextColor(mArgsColorWarning);
				}
			}
			else if (	mArgsDescriptionRes != null
					&& mArgsDescriptionRes.longValue() == mArgsThreshold.longValue()) {
				mDescription.setTextColor(mArgsColorDisabled);
			}
		}

		// When the description literally equals the tile_desc_mb string, the value is shown as a
		// formatted file size instead of a number plus text.
		if (mArgsValue != null
				&& getContext().getString(R.string.tile_desc_mb).equals(mArgsDescription)
				)
		{
			desc += StringFormatUtils.formatShortFileSize(getContext(), mArgsValue);
		}
		else {

			if (mArgsValue != null) {
				if (mArgsValue < 0) {
					// A negative value is shown as the tile_na text instead of the number.
					// Otherwise the number is followed by the description text, e.g. 12 and the
					// resource text.
					desc += getContext().getString(R.string.tile_na);
				} else {
					desc += mArgsValue;
				}
			}

			if (mArgsDescriptionRes != null) {
				desc += getContext().getString(mArgsDescriptionRes);
			}

		}

		if (mDescription != null) {
			// desc starts empty, so with no value and no description resource the description text
			// is cleared.
			mDescription.setText(desc);
		}

		if (mImage != null) {
			mImage.setImageResource(mArgsImgRes);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UI) {
				setUiElements();
				// The new text can change the tile's size, so both a redraw and a relayout are
				// requested.
				invalidate();
				requestLayout();
			}
		}
	};

	public void setValue(long value) {
		mArgsValue = value;
		if (!mHandler.hasMessages(MSG_UI)) {
			mHandler.sendEmptyMessage(MSG_UI);
		}
	}

	public void setThreshold(long threshold) {
		mArgsThreshold = threshold;
		if (!mHandler.hasMessages(MSG_UI)) {
			mHandler.sendEmptyMessage(MSG_UI);
		}
	}

	public void setTitle(String title) {
		mArgsTitle = title;
		if (!mHandler.hasMessages(MSG_UI)) {
			mHandler.sendEmptyMessage(MSG_UI);
		}
	}

	public void setDescriptionRes(int resId) {
		mArgsDescriptionRes = resId;
		if (!mHandler.hasMessages(MSG_UI)) {
			mHandler.sendEmptyMessage(MSG_UI);
		}
	}


	private int mArgsColorNormal;
	private int mArgsColorWarning;
	private int mArgsColorDisabled;
	private static final Long STYLEABLE_VAL_NULL = Long.valueOf(Integer.MIN_VALUE);
	private static final int STYLEABLE_VAL_NULL_INT = Integer.MIN_VALUE;
}
