package com.ixvozo.commons.widget;

import android.content.Context;
import android.widget.ImageView;

import com.ixvozo.commons.R;

/**
 * Image view that only shows the action bar separator drawable.
 */
public class FakeActionView extends ImageView {

	/**
	 * There is only a Context constructor, so this view is created in code rather than inflated
	 * from XML.
	 */
	public FakeActionView(Context context) {
		super(context);
		setItem();
	}

	private void setItem() {
		setImageDrawable(getResources().getDrawable(R.drawable.actionbar_separator));
	}
}
