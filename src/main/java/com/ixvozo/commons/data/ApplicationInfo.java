/*
 * Holds a snapshot of one resolved activity: package name, activity class name, label and icon,
 * all loaded from the PackageManager once at construction. It also keeps a width and height pair
 * set through setShrinkSize. Equality and hash use only the activity class name. Two entries with
 * the same class name from different packages therefore count as equal.
 */
package com.ixvozo.commons.data;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class ApplicationInfo {
    private final String mPackageName;
    private final String mName;
    private final String mTitle;
    private final Drawable mIcon;

    /**
     * Both stay 0 until setShrinkSize; in this class only the getters and toString read them.
     */
    private int mWidth;
    private int mHeight;

    public ApplicationInfo(PackageManager packageManager, ResolveInfo info) {
        mPackageName = info.activityInfo.applicationInfo.packageName;
        mName = info.activityInfo.name;
       // loadLabel returns a CharSequence, converted once here so getTitle stays a cheap String
       // read.
       mTitle = info.loadLabel(packageManager).toString();
        mIcon = info.loadIcon(packageManager);
    }

    public void setShrinkSize(int newWidth, int newHeight) {
        mWidth = newWidth;
        mHeight = newHeight;

    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public int getShrinkWidth() {
        return mWidth;
    }

    public int getShrinkHeight() {
        return mHeight;
    }

    @Override
    public int hashCode() {
        return mName != null ? mName.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        // && binds tighter than ?:, so the test is (instanceof && mName != null); an entry with a
        // null name equals nothing, itself included.
        return object instanceof ApplicationInfo && mName != null ? mName.equals(((ApplicationInfo) object).mName)
            : false;
    }

    @Override
    public String toString() {
        return "ApplicationInfo [name=" + mName + ", title=" + mTitle + ", icon=" + mIcon + ", width=" + mWidth
            + ", height=" + mHeight + "]";
    }
}
