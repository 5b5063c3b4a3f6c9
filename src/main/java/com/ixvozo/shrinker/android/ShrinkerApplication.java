/*
 * Records the install date on first run and builds the single ThumbnailCache that other code gets
 * through getThumbnailCache.
 */
package com.ixvozo.shrinker.android;

import android.app.Application;

import com.ixvozo.shrinker.Constants;
import com.ixvozo.shrinker.data.ShrinkerStatistics;
import com.ixvozo.shrinker.util.ThumbnailCache;

import java.util.Locale;

/**
 * An application class used to save and retrieve global variables
 * 
 * 
 */
public class ShrinkerApplication extends Application {

	private ThumbnailCache mThumbnailCache;

	@Override
	public void onCreate() {
		super.onCreate();
		ShrinkerStatistics stats = new ShrinkerStatistics(
				getApplicationContext());
		// The date is written only when none is stored yet, so later launches keep the first one.
		if (!stats.isAppInstallationDateSaved()) {
			stats.setApplicationInstallationDate(getApplicationContext());
		}

		// Set the output directory for thumbnail cache
		mThumbnailCache = new ThumbnailCache(getApplicationContext(),
				Constants.THUMBNAILS_CACHE_FOLDER_NAME);

	}

	public ThumbnailCache getThumbnailCache() {

		return mThumbnailCache;
	}

	/**
	 * Always US, whatever the device locale.
	 */
	public Locale getApplicationLocale() {
		return Locale.US;
	}

}
