/*
 * A TextView that colours the first occurrence of the dialog_threshold_orange string in the
 * warning colour. This happens only when text is set with the SPANNABLE buffer type; other buffer
 * types are passed to TextView unchanged.
 */
package com.ixvozo.commons.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixvozo.commons.R;

public class SpannedYellowTextView extends TextView
{
	public SpannedYellowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public SpannedYellowTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		if (type == BufferType.SPANNABLE) {
			setTextSpanned(text);
		}
		else {
			super.setText(text, type);
		}
		
	}
	
	public void setTextSpanned(CharSequence strText) {
		ForegroundColorSpan fgCol = new ForegroundColorSpan(getContext().getResources().getColor(R.color.text_level_warning));
		String strYellow = getContext().getString(R.string.dialog_threshold_orange);
		// Only the first match is coloured, e.g. a text containing the string twice gets one
		// coloured span.
		int start = strText.toString().indexOf(strYellow);
		if (start >=0 )
		{
			SpannableStringBuilder builder = new SpannableStringBuilder(strText);
			builder.setSpan(fgCol, start, start + strYellow.length(), 0);
			super.setText(builder, BufferType.SPANNABLE);
		}
		else {
			// Without a match the text is still set as SPANNABLE, with no span.
			super.setText(strText, BufferType.SPANNABLE);
		}
	}
}
