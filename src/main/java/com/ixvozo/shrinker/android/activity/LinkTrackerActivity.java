package com.ixvozo.shrinker.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixvozo.shrinker.AnalyticsConstants;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

/**
 * 
 * Enables tracking of link clicks in the app. When a link is clicked, this activity is called instead of the
 * regular activity, and it performs tracking and then redirects to the link. 
 */
public final class LinkTrackerActivity extends Activity {
	
	public static final String LINK_PREFIX_ACTIVATION = "com.ixvozo.shrinker.activation://";
	public static final String LINK_PREFIX_HELP = "com.ixvozo.shrinker.help://";
	public static final String LINK_PREFIX_ABOUT = "com.ixvozo.shrinker.about://";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
    	Uri dataUri = getIntent().getData();
		
		// With no data there is nothing to track or open, so the activity just closes.
		if (dataUri == null) {    //Should not happen, but at least avoid crash
			this.finish();
		}
		else {
			String uriString = dataUri.toString();
			
    		//Strip the screen-specific prefix to get the real link.
			String category;
			int numChars;
			if (uriString.startsWith(LINK_PREFIX_ACTIVATION)) {
				numChars = LINK_PREFIX_ACTIVATION.length();
				category = AnalyticsConstants.CATEGORY_ACTIVATION_ACTION;
			} else if (uriString.startsWith(LINK_PREFIX_HELP)) {
				numChars = LINK_PREFIX_HELP.length();
				category = AnalyticsConstants.CATEGORY_HELP_ACTION;
			} else {		// a bit of defensive programming, in case it's neither 
				numChars = LINK_PREFIX_ABOUT.length();
				category = AnalyticsConstants.CATEGORY_ABOUT_ACTION;
			}
			
			final String url = uriString.substring(numChars, uriString.length()); 

    		// Only these two exact URLs are tracked. Every other link is just opened.
    		if (url.equals("http://www.mobile-tools.example/static/terms-mobile")) {
    			GoogleAnalyticsWrapper.trackEvent(this, category, AnalyticsConstants.ACTION_BUTTON_CLICK,
    				AnalyticsConstants.EVENT_CLICK_TERMS, null);
    		}
    		else if (url.equals("http://www.mobile-tools.example/privacy")) {
    			GoogleAnalyticsWrapper.trackEvent(this, category, AnalyticsConstants.ACTION_BUTTON_CLICK,
    				AnalyticsConstants.EVENT_CLICK_PRIVACY, null);
    		}
    			        	 
    		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
	    	// Finishing here means Back does not return to this screen, which has no content.
	    	this.finish();
		
		}
    }
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
