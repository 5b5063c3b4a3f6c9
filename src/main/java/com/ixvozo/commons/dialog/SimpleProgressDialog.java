/*
 * A DialogFragment that shows a progress layout with a title text. newInstance stores the text in
 * the argument Bundle, onCreate reads it back and chooses the style, and onCreateView inflates the
 * layout and sets the title. setTitle works only after onCreateView has run, because the TextView
 * field is null before then.
 */
package com.ixvozo.commons.dialog;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvozo.commons.R;

public class SimpleProgressDialog extends DialogFragment{
	
	/**
	 * Argument key shared by newInstance and onCreate.
	 */
	static final String DIALOG_TITLE = "dialog_title";
	
	private String titleText;
	public static SimpleProgressDialog newInstance(String dialogTitleText){
		
		SimpleProgressDialog pd = new SimpleProgressDialog();
		Bundle args = new Bundle();
		args.putString(DIALOG_TITLE, dialogTitleText);
		pd.setArguments(args);
		return pd;
	}
	
	
	private TextView title;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Read from the arguments, which the framework restores on re-creation; a dialog built
	    // without newInstance has no arguments and fails here.
	    titleText = getArguments().getString(DIALOG_TITLE);
        // Logs the manufacturer at error level on every creation.
        Log.e("Manufacturer",Build.MANUFACTURER);
        // Case-insensitive, so "motorola" and "MOTOROLA" also match.
        if(Build.MANUFACTURER.equalsIgnoreCase("Motorola")){
            // Motorola devices get the custom dialog theme
            setStyle(STYLE_NO_TITLE, R.style.Theme_CustomDialog);

        }
        else{
            // Theme 0 leaves the DialogFragment's default dialog theme in place.
            setStyle(STYLE_NO_TITLE, 0);
        }
	    
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so the layout's own root layout parameters are not applied.
		View v = inflater.inflate(R.layout.dialog_progress, null);
		title = (TextView) v.findViewById(R.id.title);
		title.setText(titleText);
		return v;
	}
	
	
	
	
	public void setTitle(String title){
		this.title.setText(title);
	}
}
