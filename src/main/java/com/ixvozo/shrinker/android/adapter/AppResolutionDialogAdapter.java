package com.ixvozo.shrinker.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixvozo.shrinker.R;

/**
 * A custom adapter class for the Apps Resolution Dialog screen.
 * 
 */
public class AppResolutionDialogAdapter extends BaseAdapter {

	/**
	 * Parallel arrays indexed by position. The title count sets the row count, and the last row is
	 * the custom one.
	 */
	private int[] mResolutionTitleIds;
	private int[] mResolutionWidths;
	private int[] mResolutionHeights;
	/**
	 * Starts at 0, the first row.
	 */
	private int mSelectedPosition;
	/**
	 * Custom width and height are 0 until the setters are called, so the custom row shows 0 for
	 * both until then.
	 */
	private int mCustomWidth;
	private int mCustomHeight;
	private LayoutInflater mInflater;
	
	private enum ViewTypes {
		PREDEFINED, CUSTOM
	}
	
	/**
	 * Creates a new instance of the AppResolutionDialogAdapter class.
	 * 
	 * @param c the application context.
	 * @param resolutionTitleIds array containing the selection titles.
	 * @param resolutionWidths array containing the resolution widths.
	 * @param resolutionHeights array containing the resolution heights.
	 */
	public AppResolutionDialogAdapter(Context c, int[] resolutionTitleIds, int[] resolutionWidths, int[] resolutionHeights) {
		mResolutionTitleIds = resolutionTitleIds;
		mResolutionWidths = resolutionWidths;
		mResolutionHeights = resolutionHeights;
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mSelectedPosition = 0;
	}

	/**
	 * Gets the selected position.
	 * 
	 * @return the selected position.
	 */
	public int getSelectedPosition() {
		return mSelectedPosition;
	}

	/**
	 * Sets the selected position.
	 * 
	 * @param selectedPosition the position to set.
	 */
	public void setSelectedPosition(int selectedPosition) {
		mSelectedPosition = selectedPosition;
	}

	/**
	 * Gets the custom width.
	 * 
	 * @return the custom width.
	 */
	public int getCustomWidth() {
		return mCustomWidth;
	}

	/**
	 * Sets the custom width.
	 * 
	 * @param customWidth the width to set.
	 */
	public void setCustomWidth(int customWidth) {
		mCustomWidth = customWidth;
	}

	/**
	 * Gets the custom height.
	 * 
	 * @return the custom height.
	 */
	public int getCustomHeight() {
		return mCustomHeight;
	}
	
	/**
	 * Sets the custom height.
	 * 
	 * @param customHeight the height to set.
	 */
	public void setCustomHeight(int customHeight) {
		mCustomHeight = customHeight;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		return mResolutionTitleIds.length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(int position) {
		// Rows carry no item objects. The selection is tracked only through mSelectedPosition.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getItemViewType(int position) {	
		// Only the last position is CUSTOM. With an empty title array the count is 0 and no
		// position matches.
		return (position == getCount() - 1) ? ViewTypes.CUSTOM.ordinal() : ViewTypes.PREDEFINED.ordinal();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getViewTypeCount() {
		// Two types keep recycled predefined and custom rows in separate pools, though both
		// inflate the same layout.
		return ViewTypes.values().length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.settings_app_resolution_predefined_item, null);
		}
		
		final TextView title = (TextView) convertView.findViewById(R.id.title);
		
		if (getItemViewType(position) == ViewTypes.PREDEFINED.ordinal()) {
			title.setText(mResolutionTitleIds[position]);
		} else {
			title.setText(R.string.custom);
		}
		
		final TextView description = (TextView) convertView.findViewById(R.id.description);
		final String sizeString = description.getContext().getString(R.string.shrinking_size);
		int width = 0;
		int height = 0;
		if (getItemViewType(position) == ViewTypes.PREDEFINED.ordinal()) {
			// Width and height arrays are read only for predefined rows, so each needs at least
			// getCount() - 1 entries.
			width = mResolutionWidths[position]; 
			height = mResolutionHeights[position];
		} else {
			width = mCustomWidth;
			height = mCustomHeight;
		}
		description.setText(String.format(sizeString, width, height));

		RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);
		// Set on every bind, because a recycled view may still show another row's check state.
		radioButton.setChecked(mSelectedPosition == position);
		
		return convertView;
	}

}
