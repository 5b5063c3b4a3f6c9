/*
 * A LinearLayout that shows storage figures as text and as a two-part progress bar. Values come
 * from XML attributes at construction and can be changed later through the setters. Each setter
 * posts MSG_UI to mHandler, which calls setUiElements to fill the texts and recolour the "to save"
 * bar. While mRefreshOnce is set, setUiElements posts MSG_LAYOUT, which requests a layout.
 * onLayout then calls setUiElements again so the bar widths are computed from freshly measured
 * view sizes. mRefreshOnce stops that layout cycle after one extra pass.
 */
package com.ixvozo.commons.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvozo.commons.R;
import com.ixvozo.commons.utils.StringFormatUtils;

public class HomeResult extends LinearLayout
{
	// CLASS CONSTANTS

	static final String LOG_TAG = "HomeResult";

	static final int MSG_UI = 1;
	static final int MSG_LAYOUT = 2;

	// minimum width of the "to save" bar, in dp
	static final double MIN_SAVE_WIDTH = 2; 

	// INSTANCE VARIABLES

	TextView mViewTitle;
	TextView mViewDesc1;
	TextView mViewDesc2;
	FrameLayout mViewProgress;
	FrameLayout mViewProgressDataCanNotBeSaved;
	FrameLayout mViewProgressDataToSave;
	ViewGroup mViewProgressBg;
	View mLegendColor;
	Button mCleanAll;

	// VALUES FROM INFLATION
	String mArgsTitle;
	Long mArgsValueUsed;
	Long mArgsValueCache;
	Long mArgsValueHistory;
	Long mArgsValueMax;
	Long mArgsThresholdCache;
	Long mArgsThresholdHistory;
	String mArgsValueSuffix;
	String mArgsButtonText;

	// MSG_UI refreshes the UI elements, MSG_LAYOUT requests a new layout

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Setting the flag makes this refresh post one MSG_LAYOUT, so the bars get resized
			// after the new values are measured.
			if (msg.what == MSG_UI) {
				mRefreshOnce = true;
				setUiElements();
			}
			// Clearing the flag before requestLayout stops the setUiElements call from onLayout
			// posting yet another MSG_LAYOUT, which would otherwise loop forever.
			if (msg.what == MSG_LAYOUT) {
				if (mRefreshOnce) {
					mRefreshOnce = false;
				}
				requestLayout();
				invalidate();
			}
		}
	};

	// set until the layout requested after a UI refresh has been handled
	boolean mRefreshOnce = true;

	// CONSTRUCTORS, INITIALIZERS & SUCH

	public HomeResult(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
				R.styleable.HomeResult);
		processAttributes(styledAttributes);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics ();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// Converts the dp minimum to pixels, e.g. density 2.0 gives mMinSave 4.0.
		mMinSave =  MIN_SAVE_WIDTH * outMetrics.density;
	}

	private void processAttributes(TypedArray styledAttributes) {
		try {
			mArgsTitle = styledAttributes.getString(R.styleable.HomeResult_title);
			// Integer.MIN_VALUE marks an absent attribute and is turned into null below. A null
			// value makes setUiElements skip every part that depends on it.
			mArgsValueUsed = (long) styledAttributes.getInt(R.styleable.HomeResult_used, STYLEABLE_VAL_NULL);
			mArgsValueCache = (long) styledAttributes.getInt(R.styleable.HomeResult_cache, STYLEABLE_VAL_NULL);
			mArgsValueMax = (long) styledAttributes.getInt(R.styleable.HomeResult_max, STYLEABLE_VAL_NULL);
			if (mArgsValueUsed == STYLEABLE_VAL_NULL) {
				mArgsValueUsed = null;
			}
			if (mArgsValueCache == STYLEABLE_VAL_NULL) {
				mArgsValueCache = null;
				mArgsValueHistory = null;
			}
			else {
				// History starts equal to cache. The title and "to save" bar therefore show twice
				// the cache attribute until setValHistory replaces it.
				mArgsValueHistory = mArgsValueCache;
			}

			if (mArgsValueMax == STYLEABLE_VAL_NULL) {
				mArgsValueMax = null;
			}

			// The threshold is not nulled when absent. It stays Integer.MIN_VALUE, so no value is
			// below it and the bar is coloured as a warning.
			mArgsThresholdCache = (long) styledAttributes.getInteger(R.styleable.HomeResult_threshold, STYLEABLE_VAL_NULL);
			mArgsThresholdHistory = mArgsThresholdCache;
			mArgsValueSuffix = styledAttributes.getString(R.styleable.HomeResult_suffix);
			if (mArgsValueSuffix == null) {
				mArgsValueSuffix = "";
			}

			mArgsButtonText = styledAttributes.getString(R.styleable.HomeResult_buttonText);
		}

		finally {
			// Recycled in finally so the TypedArray is returned even if reading an attribute
			// throws.
			styledAttributes.recycle();
		}

		mArgsColorNormal = getContext().getResources().getColor(R.color.progressbar_level_normal);
		mArgsColorWarning = getContext().getResources().getColor(R.color.progressbar_level_warning);

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mLegendColor = findViewById(R.id.legend_color_view);
		mViewTitle = (TextView) findViewById(R.id.title);
		mViewDesc1 = (TextView) findViewById(R.id.desc1);
		mViewDesc2 = (TextView) findViewById(R.id.desc2);
		mViewProgress = (FrameLayout) findViewById(R.id.progress);
		mViewProgressDataCanNotBeSaved = (FrameLayout) findViewById(R.id.progress);
		mViewProgressDataToSave = (FrameLayout) findViewById(R.id.progress_to_save);
		mViewProgressBg = (ViewGroup) findViewById(R.id.progress_bg);
		mCleanAll = (Button) findViewById(R.id.button_cleanall);
		// Fills the texts now; bar widths are still zero at this point because nothing has been
		// measured yet.
		setUiElements();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs after every layout so the bar widths track the current measured width of the
		// background.
		setUiElements();
	}

	private void setUiElements() {
		Log.v(LOG_TAG, "refreshing");
		if (	mViewTitle != null
				&& !TextUtils.isEmpty(mArgsTitle)
				&& mArgsValueCache != null
				&& mArgsValueHistory != null
				) {
			// Shows the sum of cache and history, e.g. 10 MB + 5 MB gives a title of "15 MB"
			// followed by mArgsTitle.
			mViewTitle.setText(
					StringFormatUtils.formatShortFileSize(
							getContext(),
							mArgsValueCache + mArgsValueHistory)
							+ mArgsTitle
					);
		}

		if (mViewDesc1 != null && mArgsValueUsed != null) {
			mViewDesc1.setText(
					StringFormatUtils.formatShortFileSize(
							getContext(),
							mArgsValueUsed)
					);
		}

		if (mViewDesc2 != null && mArgsValueMax != null) {
			mViewDesc2.setText(
					StringFormatUtils.formatShortFileSize(
							getContext(),
							mArgsValueMax)
					);
		}

		if (	mViewProgressDataToSave != null
				&& mArgsValueCache != null
				&& mArgsValueHistory != null
				&& mLegendColor != null
				) {
			// Normal colour only when both cache and history are below their thresholds; reaching
			// either one switches the bar and legend to the warning colour.
			if (mArgsValueCache < mArgsThresholdCache
					&& mArgsValueHistory < mArgsThresholdHistory
					) {
				mViewProgressDataToSave.setBackgroundColor(mArgsColorNormal);
				mLegendColor.setBackgroundColor(mArgsColorNormal);
			}
			else {
				mViewProgressDataToSave.setBackgroundColor(mArgsColorWarning);
				mLegendColor.setBackgroundColor(mArgsColorWarning);
			}

		}

		if (mCleanAll != null && mArgsButtonText != null) {
			mCleanAll.setText(mArgsButtonText);
		}

		// The hasMessages check keeps at most one MSG_LAYOUT queued, even though onLayout keeps
		// calling this method.
		if (mRefreshOnce && !mHandler.hasMessages(MSG_LAYOUT)) {
			mHandler.sendEmptyMessage(MSG_LAYOUT);
		}

		double totalWidth = mViewProgressBg.getMeasuredWidth();
		// The current measured width is kept when used or max is unknown or max is zero, which
		// also avoids dividing by zero.
		double notSavableWidth = mViewProgressDataCanNotBeSaved.getMeasuredWidth();

		if (	mArgsValueUsed != null
				&& mArgsValueMax != null
				&& mArgsValueMax != 0
				) {
			// Scales used to the background width, e.g. used 50, max 200, totalWidth 400 gives 100
			// px. Multiplying by the double first avoids long overflow and integer truncation.
			notSavableWidth = mArgsValueUsed * totalWidth / mArgsValueMax;
		}

		if (mViewProgressDataCanNotBeSaved != null) {
			final int height = mViewProgressBg.getMeasuredHeight();
			RelativeLayout.LayoutParams lp =
					(RelativeLayout.LayoutParams) mViewProgressDataCanNotBeSaved.getLayoutParams();
			lp.width = (int) notSavableWidth;
			lp.height = height;
			mViewProgressDataCanNotBeSaved.setLayoutParams(lp);
			mViewProgressDataCanNotBeSaved.setMinimumWidth((int) notSavableWidth);
			mViewProgressDataCanNotBeSaved.setMinimumHeight(height);
		}

		double toSaveWidth = 0.0;

		if (	mArgsValueCache != null
				&& mArgsValueHistory != null
				&& mArgsValueMax != null
				&& mArgsValueMax != 0
				) {

			// Scales cache plus history the same way, e.g. 20 of 200 on 400 px gives 40 px.
			toSaveWidth = (mArgsValueCache + mArgsValueHistory)
					* totalWidth / mArgsValueMax;
		}

		if (mViewProgressDataToSave != null) {

			// Keeps a non-zero amount visible, e.g. 1 px is raised to mMinSave. A zero amount
			// stays zero.
			if (toSaveWidth > 0 && toSaveWidth < mMinSave) {
				toSaveWidth = mMinSave;
			}

			double sum = notSavableWidth + toSaveWidth;

			// Keeps both bars within the background, e.g. notSavableWidth 300, toSaveWidth 150,
			// totalWidth 400 gives toSaveWidth 100.
			if (sum >= totalWidth) {
				toSaveWidth = totalWidth - notSavableWidth; 
			}

			final int height = mViewProgressBg.getMeasuredHeight();
			RelativeLayout.LayoutParams lp =
					(RelativeLayout.LayoutParams) mViewProgressDataToSave.getLayoutParams();
			lp.width = (int) toSaveWidth;
			lp.height = height;

			mViewProgressDataToSave.setLayoutParams(lp);
			mViewProgressDataToSave.setMinimumWidth((int) toSaveWidth);
			mViewProgressDataToSave.setMinimumHeight(height);

		}
	}

	/**
	 * Each setter stores its value and queues at most one MSG_UI, so several setter calls before
	 * the handler runs produce a single refresh.
	 */
	public void setButtonText(String text) {
		mArgsButtonText = text;
		if (!mHandler.hasMessages(MSG_UI)) {
			mHandler.sendEmptyMessage(MSG_UI);
		}
	}

	public void setValUsed(long val) {
		mArgsValueUsed = val;
		if (!mHandler.hasMessages(MSG_UI)) {
			mHandler.sendEmptyMessage(MSG_UI);
		}
	}

	public void setValCache(long val) {
		mArgsValueCache = val;
		if (!mHandler.hasMessages(MSG_UI)) {
			mHandler.sendEmptyMessage(MSG_UI);
		}
	}

	public void setValHistory(long val) {
		mArgsValueHistory = val;
		if (!mHandler.hasMessages(MSG_UI)) {
			mHandler.sendEmptyMessage(MSG_UI);
		}
	}

	public void setValMax(long val) {
		mArgsValueMax = val;
		if (!mHandler.hasMessages(MSG_UI)) {
			mHandler.sendEmptyMessage(MSG_UI);
		}
	}

	public void setThresholdCache(long val) {
		mArgsThresholdCache = val;
		if (!mHandler.hasMessages(MSG_UI)) {
			mHandler.sendEmptyMessage(MSG_UI);
		}
	}

	public void setThresholdHistory(long val) {
		mArgsThresholdHistory = val;
		if (!mHandler.hasMessages(MSG_UI)) {
			mHandler.sendEmptyMessage(MSG_UI);
		}
	}

	private static final int STYLEABLE_VAL_NULL = Integer.MIN_VALUE;
	private int mArgsColorNormal;
	private int mArgsColorWarning;
	double mMinSave;

}
