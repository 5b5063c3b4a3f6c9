package com.ixvozo.shrinker;

/***
 * Application constants values
 * 
 */
public class Constants {

	/**
	 * Follows the generated build flag, which is false in this build.
	 */
	public static final boolean DEBUG = BuildConfig.DEBUG;

	/** application splash screen display delay */
	public static final int SPLASH_DELAY = 2000;

	/** preferences file name */
	public static final String GENERAL_PREFERENCES_FILENAME = "com.ixvozo.shrinker.GENERAL_PREFS";

	/** preferences for images view sort type */
	public static final String PREFS_IMAGES_VIEW_SORT_KEY = "PREFERENCES_IMAGE_VIEW_SORT_KEY";
	/** preferences for images view type (tiles/list) */
	public static final String PREFS_IMAGES_VIEW_TYPE_KEY = "PREFERENCES_IMAGE_VIEW_TYPE_KEY";

	/** thumbnail cache directory name */
	public static final String THUMBNAIL_CACHE_DIR = "thumbnails_imageview";
	/** the default image width for image thumbnails */
	public static final int THUMBNAIL_DEFAULT_WIDTH = 90;

	/**
	 * Boolean key in the GENERAL_PREFERENCES_FILENAME file. ActivationActivity.onActivate sets it
	 * to true.
	 */
	public static final String ACTIVATION_PREFERENCE_KEY = "com.ixvozo.shrinker.ACTIVATION";
	public static final String GENERAL_PREFERENCES_SHOW_SHARE_FOOTER = "GENERAL_PREFERENCES_SHOW_SHARE_FOOTER";

    /** the product id */
    public final static int AVG_PRODUCT_ID = 134;
	/**
	 * Broadcast event codes 0 to 3. The values must stay distinct so each event can be told apart.
	 */
	public static final int BROADCAST_IMAGESCANNER_EVENT_STARTED = 0;
	public static final int BROADCAST_IMAGESCANNER_EVENT_COMPLETED = 1;
	public static final int BROADCAST_IMAGESCANNER_EVENT_NEW_IMAGE_FOUND = 2;
	public static final int BROADCAST_IMAGESCANNER_EVENT_STATS_UPDATED = 3;

	public static final String BROADCAST_IMAGESCANNER_EXTRA_NEW_IMAGE = "com.ixvozo.shrinker.imagescanner.extra.newimage";
	
	/**
	 * Extra keys carry the package name as a prefix, following the Android convention that avoids
	 * clashes with other apps' extras.
	 */
	public static final String BROADCAST_IMAGESCANNER_EXTRA_INPUT_IMAGE_PATHS = "com.ixvozo.shrinker.imagescanner.extra.imageinputpaths";
	public static final String BROADCAST_IMAGESCANNER_EXTRA_INPUT_IMAGE_WIDTH = "com.ixvozo.shrinker.imagescanner.extra.imageinputwidth";
	public static final String BROADCAST_IMAGESCANNER_EXTRA_INPUT_IMAGE_HEIGHT = "com.ixvozo.shrinker.imagescanner.extra.imageinputheight";
	public static final String BROADCAST_IMAGESCANNER_EXTRA_OUTPUT_IMAGE_PATHS = "com.ixvozo.shrinker.imagescanner.extra.imageoutputpaths";
	
	public static final String IMAGESCANNER_SERVICE_NAME = "com.ixvozo.shrinker.imagescanner";

	public static final String BROADCAST_SERVICE_DATA_EXTRAS = "com.ixvozo.shrinker.EXTRA";
	public static final String BROADCAST_SERVICE_DATA_STATUS = "com.ixvozo.shrinker.STATUS";
	public static final String APPLICATION_PACKAGE_NAME = "com.ixvozo.shrinker";

	public static final String BROADCAST_IMAGESCANNER_BROADCAST = "com.ixvozo.shrinker.imagescanner.BROADCAST";
	/**
	 * ActivationActivity starts a scan with an implicit Intent holding only this action. The
	 * string must match the action the scanner service is registered for, or startService finds no
	 * service.
	 */
	public static final String BROADCAST_IMAGESCANNER_ACTION_SCAN = "com.ixvozo.shrinker.imagescanner.SCAN";
	public static final String BROADCAST_IMAGESCANNER_ACTION_CLEAR = "com.ixvozo.shrinker.imagescanner.CLEAR";


	/** shrunk images default folder */
	public static final String SHRUNK_IMAGES_FOLDER_NAME = "AVG Shrunk Images";

	/** the name of a file containing the latest shrunk images data  */
	public static final String SHRINK_IMAGES_PATHS_FILE = "shrinkPaths.data";
	
	/** the directory for storing of the application cached thumbnails */
	public static final String THUMBNAILS_CACHE_FOLDER_NAME = "thumbnails_cache";
	
	/** general temporary files folder */
	public static final String TMP_FOLDER = "temp";
}
