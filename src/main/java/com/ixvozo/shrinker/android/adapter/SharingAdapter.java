/*
 * Lists the image-receiving apps offered on the sharing screen. It queries activities for either
 * single or multiple image sending, keeps only those whose sharing switch is on in AppPreferences,
 * excludes SharingActivity, and attaches each one's stored shrink size. Each row shows the title,
 * the size as width x height, and the icon. reloadEnabledApps rebuilds the list from the same
 * query so that changed preferences take effect.
 */
package com.ixvozo.shrinker.android.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvozo.commons.data.ApplicationInfo;
import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.android.activity.SharingActivity;
import com.ixvozo.shrinker.data.AppPreferences;
import com.ixvozo.shrinker.util.SharingUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A custom adapter class for the Sharing screen.
 * 
 */
public class SharingAdapter extends BaseAdapter {

	private ArrayList<ApplicationInfo> mEnabledApplicationsInfo;
	private LayoutInflater mInflater;
	private final AppPreferences mAppPreferences;
	/**
	 * Chooses which send flag loadEnabledApps queries with; it is set only in the constructor.
	 */
	private boolean mIsMultipleSharing;

	/**
	 * Creates a new instance of the SharingAdapter class.
	 * 
	 * @param context the application's context.
	 * @param isMultipleSharing indicates whether the sharing is for multiple images or a single one.
	 */
	public SharingAdapter(Context context, boolean isMultipleSharing) {

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAppPreferences = new AppPreferences(context);
		mEnabledApplicationsInfo = new ArrayList<ApplicationInfo>();
		mIsMultipleSharing = isMultipleSharing;
		// Runs last because loadEnabledApps reads mIsMultipleSharing, mAppPreferences and the
		// list, all of which are set above.
		loadEnabledApps(context);
	}

	/**
	 * Reloads enabled applications.
	 * 
	 * @param context the application context.
	 */
	public void reloadEnabledApps(Context context) {
		// Cleared first because loadEnabledApps only appends; without this, every reload would
		// duplicate entries.
		mEnabledApplicationsInfo.clear();
		loadEnabledApps(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		return mEnabledApplicationsInfo.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(int position) {
		return mEnabledApplicationsInfo.get(position);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getItemId(int position) {
		// The id comes from the entry's hashCode, not its position.
		return mEnabledApplicationsInfo.get(position).hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.sharing_list_item, null);
		}

		ApplicationInfo ai = (ApplicationInfo) getItem(position);

		TextView title = (TextView) convertView.findViewById(R.id.appTitle);
		title.setText(ai.getTitle());

		TextView summary = (TextView) convertView.findViewById(R.id.appDesc);
		// Uses a literal format instead of the shrinking_size resource; width 1024 and height 768
		// give "1024x768".
		summary.setText(String.format("%dx%d", ai.getShrinkWidth(), ai.getShrinkHeight()));

		ImageView icon = (ImageView) convertView.findViewById(R.id.appIcon);
		icon.setImageDrawable(ai.getIcon());

		return convertView;
	}

	/**
	 * Loads all enabled applications.
	 * 
	 * @param context the application context.
	 */
	private void loadEnabledApps(Context context) {

		final PackageManager pm = context.getPackageManager();

		EnumSet<SharingUtil.SendingFlags> shareFlags = null;
		// Exactly one flag is used, so a single-image share lists only single-send targets and a
		// multi-image share lists only multi-send targets.
		if(!mIsMultipleSharing) {
			shareFlags = EnumSet.of(SharingUtil.SendingFlags.SINGLE_SEND);
		} else {
			shareFlags = EnumSet.of(SharingUtil.SendingFlags.MULTI_SEND);
		}
		List<ResolveInfo> availableActivities = SharingUtil.queryImageSendingActivities(context, shareFlags);
		for (ResolveInfo ri : availableActivities) {
			// An app is kept only if its sharing switch is on and it is not SharingActivity
			// itself.
			if (mAppPreferences.isAppActivitySharingEnabled(ri.activityInfo.name)
					&& !ri.activityInfo.name.equals(SharingActivity.ACTIVITY_NAME)) {
				ApplicationInfo appInfo = new ApplicationInfo(pm, ri);
				// Sizes are looked up by activity name, the same key used for the enabled check
				// above.
				int width = mAppPreferences.getAppActivityShrinkWidth(ri.activityInfo.name);
				int height = mAppPreferences.getAppActivityShrinkHeight(ri.activityInfo.name);
				appInfo.setShrinkSize(width, height);
				mEnabledApplicationsInfo.add(appInfo);
			}
		}

	}
	
}
