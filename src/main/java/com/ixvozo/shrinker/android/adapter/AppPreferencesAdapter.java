/*
 * Backs the Apps settings list. On construction it asks for every activity that can receive images
 * by single or multiple send and drops SharingActivity. It keeps one ApplicationInfo per remaining
 * activity, holding the shrink size stored in AppPreferences, and logs each size to Google
 * Analytics. Each row shows the title, size, icon and a sharing switch; tapping the row opens
 * AppResolutionDialogActivity, and flipping the switch writes the enabled flag back to
 * AppPreferences. After a new size is stored, reloadAppActivityPreferences copies it into the
 * matching entry. Rows find their entry through the list position that getView stores as the view
 * and switch tag.
 */
package com.ixvozo.shrinker.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvozo.commons.data.ApplicationInfo;
import com.ixvozo.shrinker.AnalyticsConstants;
import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.android.activity.AppPreferencesActivity;
import com.ixvozo.shrinker.android.activity.AppResolutionDialogActivity;
import com.ixvozo.shrinker.android.activity.SharingActivity;
import com.ixvozo.shrinker.data.AppPreferences;
import com.ixvozo.shrinker.util.SharingUtil;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A custom adapter class for the Apps screen.
 * 
 */
public class AppPreferencesAdapter extends BaseAdapter {

	/**
	 * Shared by construction, binding and the row listeners: sizes and switch states are read from
	 * it, and switch changes are written to it.
	 */
	private final AppPreferences mAppPreferences;
	private final LayoutInflater mLayoutInflater;
	/**
	 * Entries are kept in query order, so a position from getView indexes this list directly;
	 * entries are added only in the constructor, and later calls change only their sizes.
	 */
	private ArrayList<ApplicationInfo> mAvailableApplicationsInfo;

	/**
	 * Creates a new instance of the AppPreferencesAdapter class.
	 * 
	 * @param context the application context.
	 */
	public AppPreferencesAdapter(Context context) {

		final PackageManager pm = context.getPackageManager();
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAppPreferences = new AppPreferences(context);
		mAvailableApplicationsInfo = new ArrayList<ApplicationInfo>();

		// Both flags are requested, so this screen covers apps taking one image and apps taking
		// several, while SharingAdapter asks for only one of them.
		EnumSet<SharingUtil.SendingFlags> shareFlags = EnumSet.of(SharingUtil.SendingFlags.SINGLE_SEND, SharingUtil.SendingFlags.MULTI_SEND);
		List<ResolveInfo> availableActivities = SharingUtil.queryImageSendingActivities(context, shareFlags);
		
		// One builder serves every analytics label and is emptied with setLength(0) before each
		// label is built.
		StringBuilder gaStringBuilder = new StringBuilder(50);
		final String shrinking_size= context.getString(R.string.shrinking_size);
		
		for (ResolveInfo ri : availableActivities) {
			// SharingActivity is excluded by its activity name, so it never appears as a target in
			// this list.
			if (!ri.activityInfo.name.equals(SharingActivity.ACTIVITY_NAME)) {
				ApplicationInfo appInfo = new ApplicationInfo(pm, ri);
				// Sizes are stored on the entry here, so getView can show them without querying
				// preferences for each row.
				int width = mAppPreferences.getAppActivityShrinkWidth(ri.activityInfo.name);
				int height = mAppPreferences.getAppActivityShrinkHeight(ri.activityInfo.name);
				appInfo.setShrinkSize(width, height);
				mAvailableApplicationsInfo.add(appInfo);

				// Google Analytics
				
				gaStringBuilder.setLength(0);
				// shrinking_size is a format taking width, then height, the same resource getView
				// uses for the row summary.
				String sizeString = String.format(shrinking_size, width, height);

				gaStringBuilder.append(appInfo.getTitle()).append(" ").append(sizeString).append(AnalyticsConstants.EVENT_SETTINGS_SIZE_SELECTED);
				String gaLabel = gaStringBuilder.toString();

				GoogleAnalyticsWrapper.trackEvent(context, 
						AnalyticsConstants.CATEGORY_SETTINGS_ACTION, AnalyticsConstants.ACTION_AUTOMATIC_TRACKING, gaLabel, null);
				// the default shrink size is additionally tracked as such
				if(width == AppPreferences.getShareResolutionWidths(ri.activityInfo.name)[0] && 
						 height == AppPreferences.getShareResolutionHeight(ri.activityInfo.name)[0]) {	
					// Reached when the stored size equals index 0 of this activity's share
					// resolution arrays, which counts as the default; a second event is then
					// logged with the title plus the default-size suffix.
					gaStringBuilder.setLength(0);
					gaStringBuilder.append(appInfo.getTitle()).append(" ").append(AnalyticsConstants.EVENT_SETTINGS_DEFAULT_SIZE_SELECTED);
					GoogleAnalyticsWrapper.trackEvent(context, 
							AnalyticsConstants.CATEGORY_SETTINGS_ACTION, AnalyticsConstants.ACTION_AUTOMATIC_TRACKING, gaStringBuilder.toString(), null);
					
				}
			}
		}
	}

	/**
	 * Reloads the application preference.
	 * 
	 * @param aActivityName the application activity name to reload.
	 */
	public void reloadAppActivityPreferences(String aActivityName) {

		for (ApplicationInfo ai : mAvailableApplicationsInfo) {
			// Matches on the entry's name, the value the row click sends to the dialog as the
			// activity name.
			if (ai.getName().equals(aActivityName)) {
				ai.setShrinkSize(
						mAppPreferences.getAppActivityShrinkWidth(aActivityName),
						mAppPreferences.getAppActivityShrinkHeight(aActivityName));
				// Only the first match is updated, and nothing here redraws the list, so the new
				// size shows once the row is bound again.
				return;
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		return mAvailableApplicationsInfo.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(int position) {
		return mAvailableApplicationsInfo.get(position);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getItemId(int position) {
		// The id comes from the entry's hashCode, not its position.
		return mAvailableApplicationsInfo.get(position).hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views already carry both listeners from createNewView, so listeners are built
		// only for new views.
		if (convertView == null) {
			// The item is not created yet.
			convertView = createNewView();
		}

		ApplicationInfo ai = (ApplicationInfo) getItem(position);

		TextView title = (TextView) convertView.findViewById(R.id.appTitle);
		title.setText(ai.getTitle());

		TextView summary = (TextView) convertView.findViewById(R.id.appDesc);
		String shrinking_size= summary.getContext().getString(R.string.shrinking_size);
		summary.setText(String.format(shrinking_size, ai.getShrinkWidth(), ai.getShrinkHeight()));

		ImageView icon = (ImageView) convertView.findViewById(R.id.appIcon);
		icon.setImageDrawable(ai.getIcon());

		CharSequence appActivityName = ai.getName();
		// The switch state is read from preferences on every bind rather than kept on the entry.
		boolean appActivitySharingEnabled = mAppPreferences.isAppActivitySharingEnabled(appActivityName.toString());

		CompoundButton compoundToggle = (CompoundButton) convertView.findViewById(R.id.appSwitch);
		// Both tags are set before setChecked, because setChecked may fire the switch listener,
		// which reads the tag to find its entry; a recycled view would otherwise still carry the
		// previous row's position.
		convertView.setTag(position);
		compoundToggle.setTag(position);
		compoundToggle.setChecked(appActivitySharingEnabled);

		return convertView;
	}

	/**
	 * Creates a new application list item.
	 * 
	 * @return the application list item view instance.
	 */
	private View createNewView() {
		// Inflated without a parent; the listeners attached below are installed once and serve
		// whichever row this view later shows, by reading its tag.
		View v = mLayoutInflater.inflate(R.layout.settings_apps_list_item, null);

		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// This is the position that getView set as the row's tag.
				int pos = (Integer)view.getTag();

				ApplicationInfo ai = (ApplicationInfo) getItem(pos);

				// The dialog receives the title and activity name, and its result returns to
				// AppPreferencesActivity with request code 1; the row's context must therefore be
				// that activity for the cast to succeed.
				Intent goToResolutionDialog = new Intent(view.getContext(), AppResolutionDialogActivity.class);

				Bundle extras = new Bundle();
				extras.putCharSequence(AppResolutionDialogActivity.INTENT_PARAMETERS_APP_TITLE, ai.getTitle());
				extras.putCharSequence(AppResolutionDialogActivity.INTENT_PARAMETERS_APP_ACTIVITY_NAME, ai.getName());
				goToResolutionDialog.putExtras(extras);

				((AppPreferencesActivity)view.getContext()).startActivityForResult(goToResolutionDialog, 1);
			}

		};
		v.setOnClickListener(onClickListener);

		CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView != null) {
					
					Object tag = buttonView.getTag();
					// This is the position that getView stored on the switch.
					int pos = (Integer)tag;
					ApplicationInfo ai = (ApplicationInfo) getItem(pos);
					// Binding a row sets its stored state, which is no change of the user's.
					if (isChecked == mAppPreferences.isAppActivitySharingEnabled(ai.getName())) {
						return;
					}
					// Persists the new state, then logs a button-click event labelled with the
					// title plus the on or off suffix.
					mAppPreferences.setAppActivitySharingEnabled(ai.getName(), isChecked);

					// Google Analytics
					String gaLabel =  ai.getTitle() + 
							(isChecked ? AnalyticsConstants.EVENT_SETTINGS_CLICK_APP_SWITCH_ON : AnalyticsConstants.EVENT_SETTINGS_CLICK_APP_SWITCH_OFF);
					
					GoogleAnalyticsWrapper.trackEvent(buttonView.getContext(), 
							AnalyticsConstants.CATEGORY_SETTINGS_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, gaLabel, null);
				}
			}

		};
		CompoundButton compoundToggle = (CompoundButton) v.findViewById(R.id.appSwitch);
		compoundToggle.setOnCheckedChangeListener(onCheckedChangeListener);	

		return v;
	}

}
