/*
 * A dialog fragment that shows a titled list of strings with one row checked, and sends the tapped
 * row's index to its target fragment. The constructor fills the four fields. If the system
 * re-created the fragment, onCreate restores the fields from the bundle that onSaveInstanceState
 * wrote, using the same keys. onCreateView inflates the titled layout, puts a ListView into its
 * content frame and wires the click handler. A tap puts the position into an Intent, passes it to
 * the target's onActivityResult with RESULT_OK, then dismisses the dialog.
 */
package com.ixvozo.commons.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvozo.commons.R;

public class CustomListSingleChoiceDialogFragment extends DialogFragment {

	private int currentItemSelectedPosition;
	private String[] dialogOptionsArray;
	private int iconResourceId;
	private int titleResourceId;
	
	private static String TAG = CustomListSingleChoiceDialogFragment.class.getSimpleName();

	/**
	 * Public because the receiver reads the chosen index from the result Intent under this key.
	 */
	public final static String EXTRA_POSITION = "position";
	private static final String EXTRA_DIALOG_OPTIONS_ARRAY = "dialogOptionsArray";
	private static final String EXTRA_ICON_RESOURCE_ID = "iconResourceId";
	private static final String EXTRA_TITLE_RESOURCE_ID = "titleResourceId";
	private static final String EXTRA_CURRENT_ITEM_SELECTED_POSITION = "currentItemSelectedPosition";

	/**
	 * The framework re-creates fragments through this no-argument constructor, so after a restart
	 * the fields come only from the saved bundle read in onCreate.
	 */
	public CustomListSingleChoiceDialogFragment() {
		// necessary empty ctor
	}

	public CustomListSingleChoiceDialogFragment(String[] itemsArray,
			int titleResourceId, int iconResourceId,
			int currentItemSelectedPosition) {
		dialogOptionsArray = itemsArray;
		this.iconResourceId = iconResourceId;
		this.titleResourceId = titleResourceId;
		this.currentItemSelectedPosition = currentItemSelectedPosition;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform title is hidden because the inflated layout supplies its own title view,
		// filled in onCreateView.
		setStyle(STYLE_NO_TITLE, R.style.Theme_Styled_Dialog);

		// On a fresh start the bundle is null and the constructor values stay; after re-creation
		// each field is read back under the key onSaveInstanceState used.
		if (savedInstanceState != null) {
			dialogOptionsArray = savedInstanceState.getStringArray(EXTRA_DIALOG_OPTIONS_ARRAY);
			iconResourceId = savedInstanceState.getInt(EXTRA_ICON_RESOURCE_ID);
			titleResourceId = savedInstanceState.getInt(EXTRA_TITLE_RESOURCE_ID);
			currentItemSelectedPosition = savedInstanceState.getInt(EXTRA_CURRENT_ITEM_SELECTED_POSITION);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putStringArray(EXTRA_DIALOG_OPTIONS_ARRAY, dialogOptionsArray);
		outState.putInt(EXTRA_ICON_RESOURCE_ID, iconResourceId);
		outState.putInt(EXTRA_TITLE_RESOURCE_ID, titleResourceId);
		outState.putInt(EXTRA_CURRENT_ITEM_SELECTED_POSITION, currentItemSelectedPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.custom_dialog_with_title,
				container);

		TextView title = (TextView) view.findViewById(android.R.id.title);
		// Both ids are resource ids: the title is a string resource, and the icon becomes the left
		// compound drawable, where 0 means no drawable.
		title.setText(titleResourceId);
		title.setCompoundDrawablesWithIntrinsicBounds(iconResourceId, 0, 0, 0);

		ListView lv = new ListView(getActivity());

		// A transparent cache color hint keeps the list from painting a solid background while it
		// scrolls.
		lv.setCacheColorHint(0);

		ArrayAdapter<String> adapter = new SingleChoiceArrayAdapter<String>(
				view.getContext(), R.layout.select_dialog_singlechoice_holo,
				android.R.id.text1, dialogOptionsArray);

		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent data = new Intent();
				data.putExtra(EXTRA_POSITION, position);
				// The caller must set a target fragment and request code before showing the
				// dialog, because the result goes only to that target and carries that code.
				getTargetFragment().onActivityResult(getTargetRequestCode(),
						Activity.RESULT_OK, data);
				dismiss();

			}
		});

		// The list goes into the layout's content frame, below the title view.
		FrameLayout fl = (FrameLayout) view.findViewById(android.R.id.content);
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
			CheckedTextView singleCheckView = (CheckedTextView) super.getView(
					position, convertView, parent);
			// Each row is set checked or unchecked on every call because ArrayAdapter reuses row
			// views. For example, with position 2 selected in four rows, row 2 is checked and rows
			// 0, 1 and 3 are cleared even if a reused view was checked before.
			singleCheckView.setChecked(position == currentItemSelectedPosition);
			return singleCheckView;
		}
	}
}
