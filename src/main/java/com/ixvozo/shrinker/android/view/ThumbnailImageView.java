/*
 * Shows an image thumbnail through the bitmap cache: loadImage sets whatever drawable the cache
 * returns straight away, and the cache can later call the inner listener, which sets the created
 * or loaded drawable on this same view.
 */
package com.ixvozo.shrinker.android.view;

import android.content.Context;
import android.util.AttributeSet;

import com.ixvozo.shrinker.util.ThumbnailCache;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import uk.co.senab.bitmapcache.CacheableImageView;

public class ThumbnailImageView extends CacheableImageView {
	
	static final String TAG = ThumbnailImageView.class.getSimpleName();
		
	private final ThumbnailLoadingHelper mThumbnailLoadingHelper = new ThumbnailLoadingHelper();
	
	public ThumbnailImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void loadImage(final ThumbnailCache cache, final String imgPath, final int reqWidth, final int reqHeight) {
		
		CacheableBitmapDrawable cachedBitmap = cache.createOrLoadThumbnail(imgPath, reqWidth, reqHeight, mThumbnailLoadingHelper);
		
		setImageDrawable(cachedBitmap);
	}

	/**
	 * Inner, non-static class so the callback can reach this view's setImageDrawable; one instance
	 * serves every loadImage call on this view.
	 */
	private class ThumbnailLoadingHelper implements ThumbnailCache.ThumbnailLoadingListener {
		@Override
		public void OnThumbnailCreatedOrLoaded(final CacheableBitmapDrawable bitmap) {
			setImageDrawable(bitmap);
		}
	}


}
