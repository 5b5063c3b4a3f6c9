package com.ixvozo.shrinker.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixvozo.commons.utils.FileUtils;
import com.ixvozo.shrinker.R;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains preferences which represent app preferences.
 * Per-Activity app preferences are saved to unique activity IDs under the saved SharedPreferences.
 */
public class AppPreferences {
	private static final String TAG = AppPreferences.class.getSimpleName();
	
	public static final String DEFAULT_APP_RESOLUTIONS_ASSET = "default/defaultAppResolutions.json";
	
	/**
	 * This is the SharedPreferences file name. Changing it leaves every saved choice behind in the
	 * old file.
	 */
	private static final String PREFS_NAME = "AVGShrinkerAppPrefs";
	
	/**
	 * Width and height keys are prefixed, while the enabled flag uses the bare lowercased id. This
	 * keeps the three settings for one activity from colliding.
	 */
	private static final String KEY_WIDTH_PREFIX = "WIDTH_";

	private static final String KEY_HEIGHT_PREFIX = "HEIGHT_";
	
	/**
	 * Index 2 selects 800 from the width arrays and 600 from the height arrays.
	 */
	private static final int DEFAULT_RESOLUTION_POSITION = 2; //default is "Medium"
	
	public static final int RECOMMENDED_EXTRA_LARGE_SHRINK_SIZE = 1920;
	
	public static final int RECOMMENDED_LARGE_SHRINK_SIZE = 1024;
	
	/**
	 * The titles list one more entry than the width and height arrays. The final "custom" entry
	 * has no fixed size, and index i of the titles matches index i of the sizes.
	 */
	public static final int[] SHARE_RESOLUTION_TITLE_IDS = new int[] {
		R.string.avg_recommended,
		R.string.small,
		R.string.medium,
		R.string.large,
		R.string.custom};
	
	/**
	 * Index 0 is overwritten by getShareResolutionWidths/Height for each activity. The 1600 shown
	 * here lasts only until the first call.
	 */
	private static final int[] SHARE_RESOLUTION_WIDTHS = new int[] {//width values for dropdown resolution choice 
		1600/* avg recommended */,
		640 /* small */,
		800 /* medium */,
		1024 /* large */
		};
		 
	private static final int[] SHARE_RESOLUTION_HEIGHTS = new int[] {//height values for dropdown resolution choice 
		1600 /* avg recommended */,
		480 /* small */,
		600 /* medium */,
		768 /* large */,
		};
	
	/**
	 * Same index pairing as the share arrays. Extra large is 1920x1080, and "custom" has no size
	 * entry.
	 */
	public static final int[] SHRINK_RESOLUTION_TITLE_IDS = new int[] { 
		R.string.small,
		R.string.medium, 
		R.string.large, 	
		R.string.extra_large, 
		R.string.custom};
	
	public static final int[] SHRINK_RESOLUTION_WIDTHS = new int[] {//width values for dropdown resolution choice 
		640 /* small */,
		800/* medium*/,
		1024 /* large */,
		RECOMMENDED_EXTRA_LARGE_SHRINK_SIZE
		};
	 
	public static final int[] SHRINK_RESOLUTION_HEIGHTS = new int[] {//height values for dropdown resolution choice 
		480 /* small */,
		600 /* medium */,
		768 /* LARGE */,
		1080
		};
	
	/**
	 * Same lists with extra large removed. The indexes still pair titles with sizes.
	 */
	public static final int[] SHRINK_RESOLUTION_TITLE_IDS_WITHOUT_XL = new int[] { 
		R.string.small,
		R.string.medium, 
		R.string.large, 
		R.string.custom};
	
	public static final int[] SHRINK_RESOLUTION_WIDTHS_WITHOUT_XL = new int[] {//width values for dropdown resolution choice 
		640 /* small */,
		800/* medium*/,
		1024 /* large */,
		};
	
	public static final int[] SHRINK_RESOLUTION_HEIGHTS_WITHOUT_XL = new int[] {//height values for dropdown resolution choice 
		480 /* small */,
		600 /* medium */,
		768 /* LARGE */,
		};
	
	/**
	 * Generic map used for overriding defaults for per-activity 'enabled by default' logic.
	 * 
	 * NOTE: key must be activity name in lower cases
	 */
	private static final HashMap<String, Boolean> sActivitySharingEnabledMap = new HashMap<String, Boolean>();
	
	/**
	 * These per-activity overrides are checked before the recommended maps. Keys are lowercased
	 * activity names.
	 */
	private static final HashMap<String, Integer> sActivityDefaultShrinkWidths = new HashMap<String, Integer>();
	
	private static final HashMap<String, Integer> sActivityDefaultShrinkHeights = new HashMap<String, Integer>();
	
	
	/**recommended app settings*/
	
	private static final HashMap<String, Boolean> sActivityRecommendedSharingEnabledMap = new HashMap<String, Boolean>();
	
	/**
	 * Filled from the JSON asset by loadRecommendedAppPreferences. They are static, so every
	 * AppPreferences instance shares them.
	 */
	private static final HashMap<String, Integer> sActivityRecommendedDefaultShrinkWidths = new HashMap<String, Integer>();
	
	private static final HashMap<String, Integer> sActivityRecommendedDefaultShrinkHeights = new HashMap<String, Integer>();
	
	/**
	 * Specific dropdown resolution choices for each installed activity displayed in the shared dropdown 
	 * @param activity2shareWith
	 * @return widths representing the width values for dropdown resolution choice (static field in this class). 
	 */
	public static int[] getShareResolutionWidths(final String activity2shareWith){
		// Lowercased with the default locale so that it matches how the map keys were stored.
		String activityLowerCase = activity2shareWith.toLowerCase(Locale.getDefault());
		
		int recommendedWidth = SHARE_RESOLUTION_WIDTHS[DEFAULT_RESOLUTION_POSITION];
		if (sActivityRecommendedDefaultShrinkWidths.containsKey(activityLowerCase)){
			recommendedWidth = sActivityRecommendedDefaultShrinkWidths.get(activityLowerCase);
		}
		// The returned array is the static field itself. Index 0 reflects the activity from the
		// most recent call, not necessarily the caller's.
		SHARE_RESOLUTION_WIDTHS[0] = recommendedWidth;
		
		return SHARE_RESOLUTION_WIDTHS;
	}
	
	/**
	 * Specific dropdown resolution choices for each installed activity displayed in the shared dropdown 
	 * @param activity2shareWith
	 * @return heights representing the height values for dropdown resolution choice (static field in this class). 
	 */
	public static int[] getShareResolutionHeight(final String activity2shareWith){
		String activityLowerCase = activity2shareWith.toLowerCase(Locale.getDefault());
		
		int recommendedHeight = SHARE_RESOLUTION_HEIGHTS[DEFAULT_RESOLUTION_POSITION];
		if (sActivityRecommendedDefaultShrinkHeights.containsKey(activityLowerCase)){
			recommendedHeight = sActivityRecommendedDefaultShrinkHeights.get(activityLowerCase);
		}
		SHARE_RESOLUTION_HEIGHTS[0] = recommendedHeight;
		
		return SHARE_RESOLUTION_HEIGHTS;
	}
	
	/**
	 * @return true if the preference is enabled taking default values into account
	 */
	public static boolean isActivitySharingEnabledByDefault(final String activity2shareWith) {
		// by default, share is enabled for applications
		boolean enabled = true;
		
		// Lookup order: override map, then the JSON recommendation, otherwise true.
		Boolean tempEnabled = sActivitySharingEnabledMap.get(activity2shareWith.toLowerCase(Locale.getDefault()));
		if(tempEnabled == null){
			tempEnabled = sActivityRecommendedSharingEnabledMap.get(activity2shareWith.toLowerCase(Locale.getDefault()));
			if (tempEnabled == null){
				enabled = true;
			} else {
				enabled = tempEnabled.booleanValue();
			}
			
		} else {
			enabled = tempEnabled.booleanValue();
		}
		return enabled;
	}
	
	public static final String getSharedPreferencesSaveName() {
			return PREFS_NAME;
	}
	
	/**
	 * Exposes default width according to existing hardcoded values in the code,
	 * or as overridden using defaultAppResolutions.json
	 * @return the preference for width (a hardcoded default in the code, or overridden it defaultAppResolutions.json)
	 */
	public static int getAppActivityDefaultShrinkWidth(final String appActivityId){
		String appActivityIdLowerCase = appActivityId.toLowerCase(Locale.getDefault());
		
		 // Lookup order: override map, then the JSON recommendation, then the medium default. An
		 // id found in neither map gives 800.
		 Integer tempWidthValue = sActivityDefaultShrinkWidths.get(appActivityIdLowerCase);
		// first, see if overridden by hardcoded default
		 int requestedPref;
		if (tempWidthValue != null){
			requestedPref = tempWidthValue;
		} else {
			if ((tempWidthValue = sActivityRecommendedDefaultShrinkWidths.get(appActivityIdLowerCase)) == null){
				// not overridden anywhere - set the default value from code
				requestedPref = SHARE_RESOLUTION_WIDTHS[DEFAULT_RESOLUTION_POSITION];
			} else {
				//this is the preference read from defaultAppResolutions.json
				requestedPref = tempWidthValue;
			}
			
		}
	
		return requestedPref;
	}
	
	public static int getAppActivityDefaultShrinkHeight(final String appActivityId){
		String appActivityIdLowerCase = appActivityId.toLowerCase(Locale.getDefault());
		
		 // Same order as for width. An id found in neither map gives 600.
		 Integer tempHeightValue = sActivityDefaultShrinkHeights.get(appActivityIdLowerCase);
		// first, see if overridden by hardcoded default
		 int requestedPref;
		if (tempHeightValue != null){
			requestedPref = tempHeightValue;
		} else {
			if ((tempHeightValue = sActivityRecommendedDefaultShrinkHeights.get(appActivityIdLowerCase)) == null){
				// not overridden anywhere - set the default value from code
				requestedPref = SHARE_RESOLUTION_HEIGHTS[DEFAULT_RESOLUTION_POSITION];
			} else {
				//this is the preference read from defaultAppResolutions.json
				requestedPref = tempHeightValue;
			}
			
		}
	
		return requestedPref;
	}
	
	private final SharedPreferences mPreferences;

	public AppPreferences(Context context) {
		if (context == null){
			throw new IllegalArgumentException();
		}
		
		// Runs before any preference is read, so the static defaults are in place. It runs again
		// on every construction, re-reading the asset and overwriting map entries with the same
		// keys.
		loadRecommendedAppPreferences(context);
				
		mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
	}
	
	private void loadRecommendedAppPreferences(final Context context){
		// The asset is expected to be a JSON array of objects with "name" and optional "w", "h"
		// and "enabled". Any JSONException ends the loop, and entries read before it are kept.
		String appDefaultPrefences = FileUtils.loadAssetString(context, DEFAULT_APP_RESOLUTIONS_ASSET);
		try {
			JSONArray preferencesJson = new JSONArray(appDefaultPrefences);
			for (int idx = 0; idx < preferencesJson.length(); ++idx){
				JSONObject appDefaultResolutions = preferencesJson.getJSONObject(idx);
				String appName = appDefaultResolutions.getString("name");
				
				// When "w" is present, "h" must be too. A missing "h" throws JSONException, which
				// stops all later entries.
				if (appDefaultResolutions.has("w")){
					String defaultWidth = appDefaultResolutions.getString("w"); 
					String defaultHeight = appDefaultResolutions.getString("h");
					
					boolean isDefaultWidthValid = (defaultWidth != null && !defaultWidth.equals(""));
					boolean isDefaultHeightValid = (defaultHeight != null && !defaultHeight.equals(""));
					
					// Both values must be non-empty. A value that is not a number is logged, and
					// only that entry's size is skipped.
					if (isDefaultWidthValid && isDefaultHeightValid){
						try {
							int width = Integer.parseInt(defaultWidth);
							int height = Integer.parseInt(defaultHeight);
						
							// Both values are parsed before either is stored, so the width and
							// height maps stay in step.
							sActivityRecommendedDefaultShrinkWidths.put(appName.toLowerCase(Locale.getDefault()), width);
							sActivityRecommendedDefaultShrinkHeights.put(appName.toLowerCase(Locale.getDefault()), height);
						} catch (NumberFormatException e){
							Log.e(TAG, "error formatting json");
						}
					}
				}
				
				if (appDefaultResolutions.has("enabled")){
					// Lowercased so "TRUE" is accepted. Any value other than true/false is
					// ignored, which leaves the default of true.
					String enabledByDefault = appDefaultResolutions.getString("enabled").toLowerCase();
					
					boolean isEnabledValid = (enabledByDefault != null && !enabledByDefault.equals(""));
					isEnabledValid = isEnabledValid && (enabledByDefault.equals("true") || enabledByDefault.equals("false"));
						if (isEnabledValid){
							boolean enabled = Boolean.parseBoolean(enabledByDefault);
							sActivityRecommendedSharingEnabledMap.put(appName.toLowerCase(Locale.getDefault()), enabled);
						}
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @param appActivityId a logical name combining the specific activity which shared the image initially, 
	 * and the processing that shared activity had gone through 
	 * @return true if the preference is enabled taking default values into account
	 */
	public boolean isAppActivitySharingEnabled(final String appActivityId) {
		// by default, share is enabled for applications
		String appActivityIdLowerCase = appActivityId.toLowerCase(Locale.getDefault());
		
		// A stored flag under the bare lowercased id wins. Otherwise the static default chain
		// applies.
		return mPreferences.getBoolean(appActivityIdLowerCase, AppPreferences.isActivitySharingEnabledByDefault(appActivityIdLowerCase));
	}
	
	/**
	 * @param appActivityId a logical name combining the specific activity which shared the image initially, 
	 * and the processing that shared activity had gone through
	 */
	public void setAppActivitySharingEnabled(final String appActivityId, final boolean isEnabled) {
		String appActivityIdLowerCase = appActivityId.toLowerCase(Locale.getDefault());
		
		SharedPreferences.Editor sPEditor = mPreferences.edit();
		sPEditor.putBoolean(appActivityIdLowerCase, isEnabled);
		// commit writes synchronously, so the value is on disk before this returns.
		sPEditor.commit();
	}
	
	/**
	 * @param appActivityId a logical name combining the specific activity which shared the image initially, 
	 * and the processing that shared activity had gone through
	 * @return the saved preference for width (stored value in sharedPreferences)
	 */
	public int getAppActivityShrinkWidth(final String appActivityId){
		String appActivityIdLowerCase = appActivityId.toLowerCase(Locale.getDefault());
		
		// The stored value is under "WIDTH_" plus the lowercased id. Without one, the static
		// default chain applies.
		int requestedPref = mPreferences.getInt(KEY_WIDTH_PREFIX + appActivityIdLowerCase, AppPreferences.getAppActivityDefaultShrinkWidth(appActivityIdLowerCase));
		
		return requestedPref;
	}
	
	/**
	 * @param appActivityId a logical name combining the specific activity which shared the image initially, 
	 * and the processing that shared activity had gone through
	 */
	public void setAppActivityShrinkWidth(final String appActivityId,final int widthPref){
		// Rejected before anything is written, so every width saved here is positive.
		if (widthPref <= 0){
			throw new IllegalArgumentException("width cannot be 0 or negative!");
		}
		
		String appActivityIdLowerCase = appActivityId.toLowerCase(Locale.getDefault());
		
		SharedPreferences.Editor sPEditor = mPreferences.edit();
		sPEditor.putInt(KEY_WIDTH_PREFIX + appActivityIdLowerCase, widthPref);
		sPEditor.commit();
	}
	
	/**
	 * @param appActivityId a logical name combining the specific activity which shared the image initially, 
	 * and the processing that shared activity had gone through
	 * @return the saved preference for height (stored value in sharedPreferences)
	 */
	public int getAppActivityShrinkHeight(final String appActivityId){
		String appActivityIdLowerCase = appActivityId.toLowerCase(Locale.getDefault());
				
		// The stored value is under "HEIGHT_" plus the lowercased id. Without one, the static
		// default chain applies.
		int requestedPref = mPreferences.getInt(KEY_HEIGHT_PREFIX + appActivityIdLowerCase, AppPreferences.getAppActivityDefaultShrinkHeight(appActivityIdLowerCase));
	
		return requestedPref;
	}
	
	/**
	 * @param appActivityId a logical name combining the specific activity which shared the image initially, 
	 * and the processing that shared activity had gone through
	 */
	public void setAppActivityShrinkHeight(final String appActivityId,final int heightPref){
		// Rejected before anything is written, so every height saved here is positive.
		if (heightPref <= 0){
			throw new IllegalArgumentException("height cannot be 0 or negative!");
		}
		String appActivityIdLowerCase = appActivityId.toLowerCase(Locale.getDefault());
		
		SharedPreferences.Editor sPEditor = mPreferences.edit();
		sPEditor.putInt(KEY_HEIGHT_PREFIX + appActivityIdLowerCase, heightPref);
		sPEditor.commit();
	}	
}
