/*
 * A button that shows the current choice as its text and, when clicked, opens a single-choice list
 * of strings. Items come from the entries XML attribute or from setAdapter, wrapped in a
 * DropDownAdapter held by CustomSpinnerPopup. With a FragmentActivity context the popup shows a
 * SingleChoiceDialogFragment under the tag ConstantsBase.DIALOG_SPINNER; with any other context it
 * shows an AlertDialog. A tap in either dialog reaches the popup's onClick, which calls
 * setSelection to update the text and notify the selected listener, then dismisses the dialog. The
 * selected position is kept in the view's saved state, and the constructor reconnects a restored
 * dialog found by its tag.
 */
package com.ixvozo.commons.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ixvozo.commons.ConstantsBase;
import com.ixvozo.commons.R;

public class CustomSpinner extends Button {

	private static final int MODE_THEME = -1;
	/**
	 * Created first in the five-argument constructor; performClick, setSelection and the prompt
	 * setters all read it.
	 */
	private CustomSpinnerPopup mPopup;
	/**
	 * Holds an adapter set while mPopup is still null; the constructor hands it to the popup and
	 * clears it.
	 */
	private DropDownAdapter mTempAdapter;
	/**
	 * Index into the adapter; it drives the button text, the checked row in both dialog kinds and
	 * the saved state.
	 */
	private int mSelectedItemPosition;
	private AdapterView.OnItemSelectedListener mOnItemSelectedListener;
	AdapterView.OnItemClickListener mOnItemClickListener;

	public CustomSpinner(Context context) {
		this(context, null);
	}

	public CustomSpinner(Context context, int mode) {
		this(context, null, R.attr.spinnerStyle, mode);
	}

	public CustomSpinner(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.spinnerStyle);
	}

	public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, MODE_THEME);
	}

	/**
	 * Every other constructor ends here, with R.attr.spinnerStyle as the default style attribute.
	 */
	public CustomSpinner(Context context, AttributeSet attrs, int defStyle,
			int mode) {
		super(context, attrs, defStyle);

		// The TypedArray is read for prompt, icon, entries and the other attributes, and is
		// recycled once the entries are converted.
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomSpinner, defStyle, 0);

		mPopup = new CustomSpinnerPopup();
		final int gravity = a.getInt(R.styleable.CustomSpinner_gravity, Gravity.CENTER);
		// A missing prompt gives 0; the AlertDialog then has no title, and the fragment keeps the
		// layout's own title text.
		final int promptId = a.getResourceId(R.styleable.CustomSpinner_prompt, 0);
		mPopup.setPromptText(promptId);
		final int iconId = a.getResourceId(R.styleable.CustomSpinner_promptIcon,
				android.R.drawable.arrow_down_float);
		mPopup.setPromptIcon(iconId);

		final boolean disableChildrenWhenDisabled = a.getBoolean(
				R.styleable.CustomSpinner_disableChildrenWhenDisabled, false);

		// Entries are copied into a String[] because the fragment dialog lists plain strings and
		// getSelectedItem casts each item to String.
		final CharSequence[] entries = a.getTextArray(R.styleable.CustomSpinner_entries);
		String[] strings = null;
		if (entries != null) {
			strings = new String[entries.length];
			int idx = 0;
			for (CharSequence cs : entries) {
				strings[idx++] = cs.toString();
			}
		}

		if (strings != null) {
			final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
					context, R.layout.simple_spinner_item, strings);
			// Rows in the AlertDialog use this drop-down layout, because DropDownAdapter.getView
			// returns getDropDownView.
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			setAdapter(adapter, strings);
		}

		a.recycle();

		if (mTempAdapter != null) {
			mPopup.setAdapter(mTempAdapter);
			mTempAdapter = null;
		}
		// No item-selected listener can be set yet at this point, so this only sets the text to
		// the first item, or to null when no adapter exists.
		setSelection(0);
		// A dialog that the system re-created after a restart now picks for this spinner.
		if (context instanceof FragmentActivity) {
			SingleChoiceDialogFragment dialog = (SingleChoiceDialogFragment) ((FragmentActivity) context)
					.getSupportFragmentManager().findFragmentByTag(ConstantsBase.DIALOG_SPINNER);
			if (dialog != null) {
				// The restored fragment has no click listener, because its onSaveInstanceState
				// does not store one. This spinner's popup becomes the listener and also tracks
				// the fragment so that dismiss and isShowing reach it.
				dialog.itemClickListener = mPopup;
				mPopup.mPopupFragment = dialog;
			}
		}
		// performClick is overridden below and does not call super, so calling it from the click
		// listener does not loop.
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				performClick();

			}
		});
	}

	public int getSelectedItemPosition() {
		return mSelectedItemPosition;
	}

	/**
	 * which must be a valid index when an adapter is set, because getSelectedItem passes it
	 * straight to the adapter's getItem.
	 */
	public void setSelection(int which) {
		mSelectedItemPosition = which;
		setText(getSelectedItem());
		if (mOnItemSelectedListener != null) {
			// The listener receives a null parent and id 0, so only the position is meaningful.
			mOnItemSelectedListener.onItemSelected(null, this,
					mSelectedItemPosition, 0);
		}
	}

	/**
	 * Null while no adapter is set. The adapter's items must be Strings.
	 */
	public String getSelectedItem() {
		final DropDownAdapter dda = (DropDownAdapter) mPopup.getAdapter();
		return dda == null ? null : (String) dda.getItem(mSelectedItemPosition);
	}

	public void setOnItemClickListener(
			AdapterView.OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	public void setOnItemSelectedListener(
			AdapterView.OnItemSelectedListener onItemSelectedListener) {
		mOnItemSelectedListener = onItemSelectedListener;
	}

	/**
	 * strings should list the same items as adapter: the fragment dialog shows strings, while the
	 * AlertDialog shows the adapter's views.
	 */
	public void setAdapter(SpinnerAdapter adapter, String[] strings) {

		if (mPopup != null) {
			mPopup.setAdapter(new DropDownAdapter(adapter, strings));
		} else {
			mTempAdapter = new DropDownAdapter(adapter, strings);
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public boolean performClick() {
		// A second click while the popup is showing opens nothing new; the method always returns
		// true, so the click counts as handled.
		if (!mPopup.isShowing()) {
			mPopup.show();
		}

		return true;
	}

	public void setPrompt(int promptId) {
		mPopup.setPromptText(promptId);
	}

	public void setPromptIcon(int d) {
		mPopup.setPromptIcon(d);
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		invalidate();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		// The parent state is stored under the runtime class name plus ".super", and
		// onRestoreInstanceState reads back both keys.
		bundle.putParcelable(this.getClass().getName() + ".super", superState);
		bundle.putInt("mSelectedItemPosition", mSelectedItemPosition);
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast needs the state to be the Bundle built in onSaveInstanceState.
		Bundle bundle = (Bundle) state;
		Parcelable superState = bundle.getParcelable(this.getClass().getName()
				+ ".super");
		super.onRestoreInstanceState(superState);
		// Restoring goes through setSelection, so the text is refreshed and any item-selected
		// listener is told the restored position.
		setSelection(bundle.getInt("mSelectedItemPosition"));
	}

	private interface SpinnerPopup {
		void setAdapter(DropDownAdapter adapter);

		CharSequence getHintText();

		void show();

		boolean isShowing();

		void dismiss();

		void setBackgroundDrawable(Drawable bg);

		void setVerticalOffset(int px);

		void setHorizontalOffset(int px);

		Drawable getBackground();

		int getVerticalOffset();

		int getHorizontalOffset();

		public abstract void setPromptText(CharSequence hintText);
	}

	/**
	 * Keeps the prompt and icon ids for dialogs made later, and a reference to whichever dialog
	 * show created: an AlertDialog in mPopup or the fragment in mPopupFragment.
	 */
	private class CustomSpinnerPopup implements SpinnerPopup,
			DialogInterface.OnClickListener {

		private AlertDialog mPopup;

		private SingleChoiceDialogFragment mPopupFragment;
		private DropDownAdapter mListAdapter;
		private int mPrompt;
		private int mIcon;
		final String TAG = "CustomSpinnerPopup";

		@Override
		public void dismiss() {
			// Clearing the reference after dismissing makes isShowing return false, so the next
			// click builds or finds a dialog again.
			if (mPopup != null) {
				mPopup.dismiss();
				mPopup = null;
			} else if (mPopupFragment != null) {
				mPopupFragment.dismiss();
				mPopupFragment = null;
			}
		}

		/**
		 * The icon is always stored, so later dialogs use it, and a held dialog shows it too.
		 */
		public void setPromptIcon(int id) {
			mIcon = id;
			if (mPopup != null) {
				mPopup.setIcon(id);
			} else if (mPopupFragment != null) {
				mPopupFragment.setIcon(id);
			}
		}

		@Override
		public boolean isShowing() {
			// For the fragment this uses getShowsDialog, which the fragment's onDismiss sets to
			// false. A dialog closed by the user therefore reads as not showing even while the
			// reference is kept.
			return mPopup != null ? mPopup.isShowing() : mPopupFragment != null ? mPopupFragment
					.getShowsDialog() : false;
		}

		public DropDownAdapter getAdapter() {
			return mListAdapter;
		}

		@Override
		public void setAdapter(DropDownAdapter adapter) {
			mListAdapter = adapter;
		}

		/**
		 * Like the icon, the prompt id is always stored, so later dialogs use it.
		 */
		public void setPromptText(int hintText) {
			mPrompt = hintText;
			if (mPopup != null) {
				mPopup.setTitle(mPrompt);
			} else if (mPopupFragment != null) {
				mPopupFragment.setTitle(mPrompt);
			}
		}

		@Override
		public CharSequence getHintText() {
			// mPrompt must be a valid string resource id here.
			return CustomSpinner.this.getContext().getResources()
					.getString(mPrompt);
		}

		@Override
		public void show() {

			if (CustomSpinner.this.getContext() instanceof FragmentActivity) {
				final FragmentActivity activity = (FragmentActivity) CustomSpinner.this
						.getContext();

				// reuse a dialog fragment left over from an earlier state
				SingleChoiceDialogFragment dialog = (SingleChoiceDialogFragment) activity
						.getSupportFragmentManager().findFragmentByTag(
								ConstantsBase.DIALOG_SPINNER);
				// A new fragment gets the String[] from DropDownAdapter, the current selection and
				// a listener that forwards to this popup's onClick. A fragment found by the tag
				// keeps the listener it already has.
				if (dialog == null) {
					dialog = new CustomSpinner.SingleChoiceDialogFragment(
							mListAdapter.getEntries(), mPrompt, mIcon,
							getSelectedItemPosition(),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									CustomSpinnerPopup.this.onClick(dialog, which);
								}
							});
				}

				// Showing under the fixed tag lets both this method and the constructor find the
				// same fragment later.
				dialog.show(activity.getSupportFragmentManager(),
						ConstantsBase.DIALOG_SPINNER);
				mPopupFragment = dialog;

			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CustomSpinner.this.getContext());

				// The title and icon are set only when their ids are not 0.
				if (mPrompt != 0) {
					builder.setTitle(CustomSpinner.this.getContext().getString(
							mPrompt));
				}

				if (mIcon != 0) {
					builder.setIcon(CustomSpinner.this.getContext()
							.getResources().getDrawable(mIcon));
				}
				// The current selection is pre-checked, and this popup is the click listener, so a
				// tap calls onClick below with the row index.
				mPopup = builder.setSingleChoiceItems(mListAdapter,
						getSelectedItemPosition(), this).show();

			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the tapped row index in either dialog kind; setSelection updates the text
			// and notifies, then dismiss closes the dialog.
			CustomSpinner.this.setSelection(which);
			if (mOnItemClickListener != null) {
			}
			dismiss();
		}

		@Override
		public void setBackgroundDrawable(Drawable bg) {
			// These position and background setters only log, and the matching getters below
			// return null or 0.
			Log.e(TAG, "Cannot set popup background for MODE_DIALOG, ignoring");
		}

		@Override
		public void setVerticalOffset(int px) {
			Log.e(TAG, "Cannot set vertical offset for MODE_DIALOG, ignoring");
		}

		@Override
		public void setHorizontalOffset(int px) {
			Log.e(TAG,
					"Cannot set horizontal offset for MODE_DIALOG, ignoring");
		}

		@Override
		public Drawable getBackground() {
			return null;
		}

		@Override
		public int getVerticalOffset() {
			return 0;
		}

		@Override
		public int getHorizontalOffset() {
			return 0;
		}

		@Override
		public void setPromptText(CharSequence hintText) {
		}

	}

	/**
	 * Wraps a SpinnerAdapter so it can serve as the AlertDialog's ListAdapter, and carries the
	 * plain String[] that the fragment dialog lists. With a null adapter the count is 0, items are
	 * null and ids are -1.
	 */
	private static class DropDownAdapter implements ListAdapter, SpinnerAdapter {
		private SpinnerAdapter mAdapter;
		private ListAdapter mListAdapter;
		private String[] mEntries;

		public DropDownAdapter(SpinnerAdapter adapter, String[] entries) {
			mAdapter = adapter;
			// mListAdapter is set only when the wrapped adapter is also a ListAdapter; the enabled
			// checks below use it.
			if (adapter instanceof ListAdapter) {
				mListAdapter = (ListAdapter) adapter;
			}
			mEntries = entries;
		}

		@Override
		public int getCount() {
			return mAdapter == null ? 0 : mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter == null ? null : mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter == null ? -1 : mAdapter.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// List rows are built with the drop-down view of the wrapped adapter.
			return getDropDownView(position, convertView, parent);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return mAdapter == null ? null : mAdapter.getDropDownView(position,
					convertView, parent);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter != null && mAdapter.hasStableIds();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			if (mAdapter != null) {
				mAdapter.registerDataSetObserver(observer);
			}
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (mAdapter != null) {
				mAdapter.unregisterDataSetObserver(observer);
			}
		}

		/**
		 * If the wrapped SpinnerAdapter is also a ListAdapter, delegate this
		 * call. Otherwise, return true.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			final ListAdapter adapter = mListAdapter;
			if (adapter != null) {
				return adapter.areAllItemsEnabled();
			} else {
				return true;
			}
		}

		/**
		 * If the wrapped SpinnerAdapter is also a ListAdapter, delegate this
		 * call. Otherwise, return true.
		 */
		@Override
		public boolean isEnabled(int position) {
			final ListAdapter adapter = mListAdapter;
			if (adapter != null) {
				return adapter.isEnabled(position);
			} else {
				return true;
			}
		}

		@Override
		public int getItemViewType(int position) {
			// One view type is reported whatever the wrapped adapter declares.
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		public String[] getEntries() {
			return mEntries;
		}
	}

	/**
	 * State lives in constructor fields. setRetainInstance keeps this instance and its fields
	 * across configuration changes; an instance that the system re-creates after a restart reads
	 * them back from its saved state, and the spinner built next sets the listener.
	 */
	public static class SingleChoiceDialogFragment extends DialogFragment {

		private int currentItemSelectedPosition;
		private String[] entries;
		/**
		 * Not written to the saved state, so after re-creation it stays null until a new
		 * CustomSpinner constructor assigns it.
		 */
		private DialogInterface.OnClickListener itemClickListener;
		private int iconResourceId;
		private int titleResourceId;

		public SingleChoiceDialogFragment() {
			// Used by the framework to re-create the fragment; the fields stay null or 0 until
			// onCreate reads the bundle.
			this(null, 0, 0, 0, null);
		}

		public SingleChoiceDialogFragment(String[] itemsArray,
				int titleResourceId, int iconResourceId,
				int currentItemSelectedPosition,
				DialogInterface.OnClickListener itemClickListener) {
			this.entries = itemsArray;
			this.iconResourceId = iconResourceId;
			this.titleResourceId = titleResourceId;
			this.currentItemSelectedPosition = currentItemSelectedPosition;
			this.itemClickListener = itemClickListener;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(STYLE_NO_TITLE, R.style.Theme_Styled_Dialog);
			setRetainInstance(true);
			// These keys must match the ones written in onSaveInstanceState.
			if (savedInstanceState != null) {
				entries = savedInstanceState.getStringArray("entries");
				titleResourceId = savedInstanceState.getInt("title");
				iconResourceId = savedInstanceState.getInt("icon");
				currentItemSelectedPosition = savedInstanceState.getInt("position");
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putStringArray("entries", entries);
			outState.putInt("title", titleResourceId);
			outState.putInt("icon", iconResourceId);
			outState.putInt("position", currentItemSelectedPosition);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.custom_dialog_with_title,
					container);

			TextView title = (TextView) view.findViewById(android.R.id.title);
			// With a title id of 0 the text already in the layout stays.
			if (titleResourceId != 0) {
				title.setText(titleResourceId);
			}
			title.setCompoundDrawablesWithIntrinsicBounds(iconResourceId, 0, 0,
					0);

			ListView lv = new ListView(getActivity());

			lv.setCacheColorHint(0);

			ArrayAdapter<String> adapter = new SingleChoiceArrayAdapter<String>(
					view.getContext(),
					R.layout.select_dialog_singlechoice_holo, android.R.id.text1,
					entries);

			lv.setAdapter(adapter);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Passes the dialog and the tapped position; the spinner's popup then calls
					// setSelection and dismisses.
					itemClickListener.onClick(getDialog(), position);

				}
			});

			FrameLayout fl = (FrameLayout) view
					.findViewById(android.R.id.content);
			fl.addView(lv);

			return view;
		}

		public class SingleChoiceArrayAdapter<T> extends ArrayAdapter<T> {

			public SingleChoiceArrayAdapter(Context context, int resource,
					int textViewResourceId, T[] objects) {
				super(context, resource, textViewResourceId, objects);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CheckedTextView singleCheckView = (CheckedTextView) super
						.getView(position, convertView, parent);
				// Every row is reset because views are reused; only the row at the stored position
				// is checked.
				singleCheckView
						.setChecked(position == currentItemSelectedPosition);
				return singleCheckView;
			}
		}

		public void setIcon(int id) {
			this.iconResourceId = id;
			// The title view is updated in place only while getShowsDialog is true; otherwise only
			// the id is stored for the next onCreateView.
			if (getShowsDialog()) {
				TextView title = (TextView) getView().findViewById(
						android.R.id.title);
				title.setCompoundDrawablesWithIntrinsicBounds(iconResourceId,
						0, 0, 0);
			}
		}

		public void setTitle(int id) {
			this.titleResourceId = id;
			if (getShowsDialog()) {
				TextView title = (TextView) getView().findViewById(
						android.R.id.title);
				title.setText(titleResourceId);
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// Marks the fragment as not showing, so the spinner popup's isShowing returns false
			// and the next click opens a dialog again.
			super.setShowsDialog(false);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
		}

	}
}
