/*
 * Holds the fixed values sent with analytics calls: custom dimension slots, a category for each
 * screen, action names, event labels and page view names. Activities send a category, an action
 * and an event label together, as ActivationActivity does, and send a VIEW_ value when a screen
 * starts. Some label strings repeat under different categories, so in those cases the category is
 * what keeps the events apart.
 */
package com.ixvozo.shrinker;

/**
 * Holds only static constants, so nothing here is created or changed at run time, and final stops
 * subclassing.
 */
public final class AnalyticsConstants {

    /** custom dimension 1 - application status */
    public static final int CUSTOM_DIMENSION_STATUS = 1;

    /** custom dimension 2 - the selected shrink image size */
    public static final int CUSTOM_DIMENSION_SHRINK_SIZE = 2;

    /** custom dimension 3 - the selected share image size */
    public static final int CUSTOM_DIMENSION_SHARE_SIZE = 3;

    /** general action name - button clicked in specific activity */
    public static final String ACTION_BUTTON_CLICK = "Button Clicked";
    /** general action name - automatic tracking */
    public static final String ACTION_AUTOMATIC_TRACKING = "Automatic Tracking";

    /** general category - screen actions */
    public static final String CATEGORY_HOME_ACTION = "Home screen Action";
    /**
     * Each screen has its own category string, and the event labels below are grouped by the
     * category they belong with.
     */
    public static final String CATEGORY_ACTIVATION_ACTION = "Activation screen Action";
    public static final String CATEGORY_HELP_ACTION = "Help screen Action";
    public static final String CATEGORY_ABOUT_ACTION = "About screen Action";
    public static final String CATEGORY_SETTINGS_ACTION = "Settings screen Action";
    public static final String CATEGORY_IMAGES_ACTION = "Images screen Action";
    public static final String CATEGORY_IMAGES_SORT_ACTION = "Images sort screen Action";
    public static final String CATEGORY_IMAGES_VIEWTYPE_ACTION = "Images view type screen Action";
    public static final String CATEGORY_SHRINK_ACTION = "Shrink screen Action";

    /** home screen events */
    public static final String EVENT_HOME_CLICK_SHARE = "Share Clicked";
    public static final String EVENT_HOME_CLICK_SETTINGS = "Settings tile Clicked";
    public static final String EVENT_HOME_CLICK_HELP = "Help Clicked";
    public static final String EVENT_HOME_CLICK_ABOUT = "About Clicked";
    public static final String EVENT_HOME_CLICK_SHRUNK_IMAGES_BUTTON = "Shrunk Images tile Clicked";
    public static final String EVENT_HOME_CLICK_ORIGINAL_IMAGES_BUTTON = "Original Images tile Clicked";

    /** activation screen events */
    public static final String EVENT_ACTIVATION_CLICK_ACTIVATE = "Activation Clicked";
    public static final String EVENT_CLICK_TERMS = "Terms Clicked";
    public static final String EVENT_CLICK_PRIVACY = "Privacy Clicked";
    /**
     * ActivationActivity.onBackPressed sends this label before passing the back press on.
     */
    public static final String EVENT_ACTIVATION_CLICK_BACK_BUTTON = "Back button Clicked";

    /** sorting screen events */
    public static final String EVENT_IMAGES_SORT_CLICK_NAME_AZ = "Name AZ Clicked";
    /**
     * Sort labels pair with CATEGORY_IMAGES_SORT_ACTION, and each value names the sort order
     * picked.
     */
    public static final String EVENT_IMAGES_SORT_CLICK_NAME_ZA = "Name ZA Clicked";
    public static final String EVENT_IMAGES_SORT_CLICK_SIZE = "Size Clicked";
    public static final String EVENT_IMAGES_SORT_CLICK_DATE = "Date Clicked";

    /** images screen events */
    public static final String EVENT_IMAGES_CLICK_SORT = "Sort Clicked";
    public static final String EVENT_IMAGES_CLICK_REFRESH = "Refresh Clicked";
    public static final String EVENT_IMAGES_CLICK_ALL_IMAGES = "All images Clicked";
    public static final String EVENT_IMAGES_CLICK_VIEWTYPE = "View type Clicked";
    public static final String EVENT_IMAGES_CLICK_SHRINK = "Shrink Clicked";
    public static final String EVENT_IMAGES_CLICK_DELETE = "Delete Clicked";
    /**
     * Same text as EVENT_HOME_CLICK_SHARE, so only the category sent with it tells the two apart;
     * keep the categories distinct if either changes.
     */
    public static final String EVENT_IMAGES_CLICK_SHARE = "Share Clicked";

    /** images view type screen events */
    public static final String EVENT_IMAGES_VIEWTYPE_CLICK_LIST = "List Clicked";
    /**
     * List and tiles are the two view type labels, paired with CATEGORY_IMAGES_VIEWTYPE_ACTION.
     */
    public static final String EVENT_IMAGES_VIEWTYPE_CLICK_TILES = "Tiles Clicked";

    /** shrink screen events */
    public static final String EVENT_SHRINK_CLICK_SHRINK = "Shrink Clicked";

    /** share screen events */
    public static final String EVENT_SHARING_CLICK_SHARE = " Share Clicked";

    /** settings screen events */
    public static final String EVENT_SETTINGS_SIZE_SELECTED = " size";
    /**
     * These settings labels begin with a space, so any text joined in front of them stays
     * separated; removing the space would run the words together.
     */
    public static final String EVENT_SETTINGS_DEFAULT_SIZE_SELECTED = " default size";
    public static final String EVENT_SETTINGS_CLICK_APP_SWITCH_ON = " click switch on";
    public static final String EVENT_SETTINGS_CLICK_APP_SWITCH_OFF = " click switch off";

    
    /** sharing screen events */
    public static final String EVENT_SHARING_SELECTED_SIZE = "Selected Size";
    
    /** activities tracking */
    public static final String VIEW_SPLASH = "Splash";
    /**
     * Page view names are passed to trackPageView from a screen's onStart, as the About,
     * Activation and app preferences screens do, so a screen is counted again each time it starts.
     */
    public static final String VIEW_ACTIVATION = "Activation";
    public static final String VIEW_HOME = "Home";
    public static final String VIEW_ABOUT = "About";
    public static final String VIEW_PREFERENCES = "Settings";
    public static final String VIEW_PREFERENCES_APP_LIST = "App Settings";
    /**
     * Starts with a space like the settings labels, and AppPreferencesActivity sends it unchanged.
     */
    public static final String VIEW_APP_PREFERENCES = " Settings Screen";
    public static final String VIEW_IMAGES = "Images";
    public static final String VIEW_SHRINK_DIALOG = "Shrink Images Dialog";
    public static final String VIEW_SHARING_CONTEXTUAL = "Sharing Contextual Menu";
}
