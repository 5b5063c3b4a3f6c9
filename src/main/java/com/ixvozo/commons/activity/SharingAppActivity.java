/*
 * Lets the user pick an app that accepts plain-text ACTION_SEND and sends it a subject, text and
 * HTML text. getCallingIntent packs five string and drawable resource ids into the launch intent.
 * onCreate builds a ListView backed by SharingAdapter and puts it inside a custom dialog layout
 * with an icon title. A tap sends an explicit intent to the chosen activity. Message strings are
 * resolved from the launch extras only at that point.
 */
package com.ixvozo.commons.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvozo.commons.R;
import com.ixvozo.commons.data.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

public class SharingAppActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

    /**
     * Compared in isSupported against each resolved activity's class name to drop entries.
     */
    public static final String ACTIVITY_NAME = SharingAppActivity.class.getSimpleName();
    /**
     * Each extra holds an int resource id written by getCallingIntent and read back as Integer in
     * onCreate and shareImageToSelectedApp.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE_TITLE = "message_title";
    private static final String EXTRA_MESSAGE_TEXT = "message_text";
    private static final String EXTRA_MESSAGE_HTML = "message_html";
    private static final String EXTRA_ICON = "icon";

    private SharingAdapter mAdapter;

    private ListView mListView;

    /**
     * Adapter over the filtered list of text-sharing activities. Rows keep the order that
     * queryIntentActivities returns.
     */
    public class SharingAdapter extends BaseAdapter {

        private final ArrayList<ApplicationInfo> mEnabledApplicationsInfo;
        private final LayoutInflater mInflater;

        /**
         * The list is filled at construction, so the adapter already has its rows when onCreate
         * attaches it.
         */
        public SharingAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mEnabledApplicationsInfo = new ArrayList<ApplicationInfo>();
            loadEnabledApps(context);
        }

        /**
         * Clearing first keeps a reload from appending duplicates; this method does not call
         * notifyDataSetChanged.
         */
        public void reloadEnabledApps(Context context) {
            mEnabledApplicationsInfo.clear();
            loadEnabledApps(context);
        }

        @Override
        public int getCount() {
            return mEnabledApplicationsInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return mEnabledApplicationsInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Id is ApplicationInfo.hashCode, the hash of the activity class name, or 0 when that
            // name is null.
            return mEnabledApplicationsInfo.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is rebound as is; a new row is inflated only when the list supplies
            // none.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.sharing_app_list_item, null);
            }

            ApplicationInfo applicationInfo = (ApplicationInfo) getItem(position);

            TextView appTitle = (TextView) convertView.findViewById(R.id.appTitle);
            appTitle.setText(applicationInfo.getTitle());

            ImageView appIcon = (ImageView) convertView.findViewById(R.id.appIcon);
            appIcon.setImageDrawable(applicationInfo.getIcon());

            return convertView;
        }

        /**
         * Each kept entry builds an ApplicationInfo, which loads that app's label and icon, so the
         * cost grows with the number of matching activities.
         */
        private void loadEnabledApps(Context context) {

            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> sharingProviders = queryTextSendingActivities(context);
            ApplicationInfo applicationInfo = null;
            String activityName = null;
            for (ResolveInfo info : sharingProviders) {
                activityName = info.activityInfo.name;

                if (!isSupported(activityName)) {
                    continue;
                }

                applicationInfo = new ApplicationInfo(packageManager, info);
                mEnabledApplicationsInfo.add(applicationInfo);
            }

        }

        /**
         * Exact, case-sensitive match: false for ACTIVITY_NAME and the five fixed activity class
         * names below, true for anything else.
         */
        private boolean isSupported(String activityName) {
            boolean supported = true;

            if (activityName.equals(ACTIVITY_NAME)) {
                supported = false;

            } else if (activityName.equals("com.android.bluetooth.opp.BluetoothOppLauncherActivity")) {
                supported = false;

            } else if (activityName.equals("com.mediatek.bluetooth.BluetoothShareGatewayActivity")) {
                supported = false;

            } else if (activityName.equals("com.google.android.googlequicksearchbox.SearchActivity")) {
                supported = false;

            } else if (activityName.equals("com.google.android.apps.translate.HomeActivity")) {
                supported = false;

            } else if (activityName.equals("com.dropbox.android.activity.DropboxSendTo")) {
                supported = false;
            }

            return supported;
        }

        /**
         * Implicit ACTION_SEND with type text/plain and flags 0; an empty result leaves the
         * adapter with no rows.
         */
        public List<ResolveInfo> queryTextSendingActivities(Context context) {
            PackageManager packageMgr = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            return packageMgr.queryIntentActivities(intent, 0);
        }
    }

    /**
     * All five ids must be supplied: onCreate and shareImageToSelectedApp unbox each extra, and an
     * absent one is null and throws NullPointerException.
     */
    public static Intent getCallingIntent(Context context, int titleId, int iconId, int titleMessageId,
        int textMessageId, int htmlMessageId) {
        Intent intent = new Intent(context, SharingAppActivity.class);
        intent.putExtra(EXTRA_TITLE, titleId);
        intent.putExtra(EXTRA_ICON, iconId);
        intent.putExtra(EXTRA_MESSAGE_TITLE, titleMessageId);
        intent.putExtra(EXTRA_MESSAGE_TEXT, textMessageId);
        intent.putExtra(EXTRA_MESSAGE_HTML, htmlMessageId);
        return intent;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is built in code rather than inflated, then inserted into the dialog layout's
        // content frame.
        mListView = new ListView(this);
        mListView.setCacheColorHint(0); // avoid black background for scroll
        mAdapter = new SharingAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.custom_dialog_with_custom_title, null);

        View titleView = inflater.inflate(R.layout.sharing_app_title, null);
        TextView titleText = (TextView) titleView.findViewById(android.R.id.title);

        // Unboxes the Integer extra; it needs the intent produced by getCallingIntent.
        int titleId = (Integer) getIntent().getExtras().get(EXTRA_TITLE);
        titleText.setText(titleId);

        int icon = (Integer) getIntent().getExtras().get(EXTRA_ICON);
        // The icon resource is drawn at the start of the title text at its intrinsic size.
        Drawable drawable = getResources().getDrawable(icon);
        titleText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        // Both frames are looked up inside the inflated dialog layout, not the window, so that
        // layout must contain titleContainer and android.R.id.content.
        FrameLayout titleFrameLayout = (FrameLayout) rootView.findViewById(R.id.titleContainer);
        titleFrameLayout.addView(titleView);

        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(android.R.id.content);
        frameLayout.addView(mListView);
        // Set only after the title and list are attached, so the screen is complete when shown.
        setContentView(rootView);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's list directly, because the ListView has no header
        // rows.
        ApplicationInfo sharingAppInfo = (ApplicationInfo) mAdapter.getItem(position);
        shareImageToSelectedApp(sharingAppInfo);

    }

    /**
     * The explicit ComponentName delivers the intent straight to the picked activity, so no system
     * chooser appears.
     */
    private void shareImageToSelectedApp(ApplicationInfo sharingAppInfo) {
        ComponentName componentInformation = new ComponentName(sharingAppInfo.getPackageName(),
            sharingAppInfo.getName());

        // Message ids are read from the launch intent at tap time and turned into strings with
        // getString below.
        int titleMessageId = (Integer) getIntent().getExtras().get(EXTRA_MESSAGE_TITLE);
        int textMessageId = (Integer) getIntent().getExtras().get(EXTRA_MESSAGE_TEXT);
        int htmlMessageId = (Integer) getIntent().getExtras().get(EXTRA_MESSAGE_HTML);

        Intent shareActionIntent = new Intent(Intent.ACTION_SEND);
        shareActionIntent.setComponent(componentInformation);
        shareActionIntent.setType("text/plain");
        shareActionIntent.putExtra(Intent.EXTRA_SUBJECT, getString(titleMessageId));
        shareActionIntent.putExtra(Intent.EXTRA_TEXT, getString(textMessageId));
        shareActionIntent.putExtra(Intent.EXTRA_HTML_TEXT, getString(htmlMessageId));

        // This activity is not finished after the launch, so it stays on the back stack under the
        // target app.
        startActivity(shareActionIntent);

    }

}
