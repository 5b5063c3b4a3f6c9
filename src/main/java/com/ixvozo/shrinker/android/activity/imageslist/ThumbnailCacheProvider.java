/*
 * Supplies the shared ThumbnailCache to code that holds this interface.
 */
package com.ixvozo.shrinker.android.activity.imageslist;

import com.ixvozo.shrinker.util.ThumbnailCache;

public interface ThumbnailCacheProvider {
	ThumbnailCache getThumbnailCache();
}
