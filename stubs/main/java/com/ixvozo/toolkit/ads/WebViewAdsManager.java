/*
 * An empty FrameLayout whose ad calls do nothing.
 */
package com.ixvozo.toolkit.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the maker's ad banner, an ad service that is not rebuilt here: a plain, empty
 * view that takes the calls the app makes and shows no ads.
 */
public class WebViewAdsManager extends FrameLayout {

	public WebViewAdsManager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initAds(Context context, String language, String screenName, String placement, boolean testMode) {
	}

	public void onConfigurationChanged(Context context, Configuration newConfig) {
	}
}
