/*
 * Keeps the app's running statistics as persistent values in one private SharedPreferences file:
 * bytes saved on disk and over the internet, original and shrunk image byte totals, counts of
 * original and shrunk images scanned, and the app's installation time. Each statistic has a getter
 * that reads it with 0 as the default, a setter that clamps negatives to 0 and commits, and an
 * increment that reads the current value, adds the amount and passes the sum to the setter. The
 * installation time instead uses -1 as its "not set" default and is written only through
 * setApplicationInstallationDate.
 */
package com.ixvozo.shrinker.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvozo.commons.utils.ApplicationUtils;
import com.ixvozo.shrinker.Constants;

import java.util.Date;

/**
 * Class to get SharedSettings values - it wraps the SharedPreferences class.
 */
public class ShrinkerStatistics {

    /* Member vars */
    private final SharedPreferences mPreferences;

    /**
     * Name of the preferences file; getSharedPreferencesSaveName returns it so other code can open
     * the same file.
     */
    private static final String PREFS_NAME = "AVGShrinkerStats";
    private static final String KEY_SAVED_DATA_DISK = "SAVED_DATA_DISK";
    private static final String KEY_SAVED_DATA_INTERNET = "SAVED_DATA_INTERNET";

    private static final String KEY_TOTAL_ORIGINAL_IMAGES_DATA_DISK = "TOTAL_IMAGES_DATA_DISK";

    private static final String KEY_TOTAL_ORIGINAL_IMAGES_SCANNED = "TOTAL_IMAGES_SCANNED";
    private static final String KEY_TOTAL_SHRUNK_IMAGES_SCANNED = "TOTAL_SHRUNK_IMAGES_SCANNED";

    private static final String KEY_TOTAL_SHRUNK_IMAGES_DATA_DISK = "TOTAL_SHRUNK_IMAGES_DATA_DISK";
    private static final String KEY_APP_INSTALLATION_TIME = "APP_INSTALLATION_TIME";

    public ShrinkerStatistics(Context context) {

        // A null context is rejected here, so mPreferences is never null and no later method needs
        // a check.
        if (context == null) {
            throw new IllegalArgumentException();
        }

        /*
        * Get the SharedPreferences object. Use default private mode to keep the preferences private to the app
        */
        mPreferences = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
    }

    /**
     * Static, so the file name is available without a Context or an instance.
     */
    public final static String getSharedPreferencesSaveName(){
        return PREFS_NAME;
    }

    public long getSavedDataInternet() {
        return mPreferences.getLong(KEY_SAVED_DATA_INTERNET, 0L);
    }

    /**
     * Negative amounts are allowed and the setter's clamp keeps the result at 0 or more: a stored
     * 100 incremented by -250 gives -150, which is stored as 0.
     */
    public void incrementSavedDataInternet(long amountInBytes) {
        long savedData = getSavedDataInternet();
        long curSavedAmount = savedData + amountInBytes;
        setSavedDataInternet(curSavedAmount);
    }

    public void setSavedDataInternet(long amountInBytes) {
        // Every setter clamps the same way, so a reader of these values never sees a negative one.
        amountInBytes = (amountInBytes < 0 ? 0 : amountInBytes);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(KEY_SAVED_DATA_INTERNET, amountInBytes);
        // commit() writes synchronously before returning; its boolean success result is not
        // checked here.
        editor.commit();
    }

    public long getSavedDataDisk() {
        return mPreferences.getLong(KEY_SAVED_DATA_DISK, 0L);
    }

    public void incrementSavedDataDisk(long amountInBytes) {
        long savedData = getSavedDataDisk();
        long curSavedAmount = savedData + amountInBytes;
        setSavedDataDisk(curSavedAmount);
    }

    public void setSavedDataDisk(long amountInBytes) {
        amountInBytes = (amountInBytes < 0 ? 0 : amountInBytes);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(KEY_SAVED_DATA_DISK, amountInBytes);
        editor.commit();
    }

    public long getTotalOriginalImagesDataDisk() {
        return mPreferences.getLong(KEY_TOTAL_ORIGINAL_IMAGES_DATA_DISK, 0L);
    }

    public void incrementTotalOriginalImagesDataDisk(long amountInBytes) {
        long savedData = getTotalOriginalImagesDataDisk();
        long curSavedAmount = savedData + amountInBytes;
        setTotalOriginalImagesDataDisk(curSavedAmount);
    }

    public void setTotalOriginalImagesDataDisk(long amountInBytes) {
        amountInBytes = (amountInBytes < 0 ? 0 : amountInBytes);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(KEY_TOTAL_ORIGINAL_IMAGES_DATA_DISK, amountInBytes);
        editor.commit();
    }

    public long getTotalShrunkImagesDataDisk() {
        return mPreferences.getLong(KEY_TOTAL_SHRUNK_IMAGES_DATA_DISK, 0L);
    }

    public void incrementTotalShrunkImagesDataDisk(long amountInBytes) {
        long savedData = getTotalShrunkImagesDataDisk();
        long curSavedAmount = savedData + amountInBytes;
        setTotalShrunkImagesDataDisk(curSavedAmount);
    }

    public void setTotalShrunkImagesDataDisk(long amountInBytes) {
        amountInBytes = (amountInBytes < 0 ? 0 : amountInBytes);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(KEY_TOTAL_SHRUNK_IMAGES_DATA_DISK, amountInBytes);
        editor.commit();
    }

    // Original images

    public int getTotalOriginalImagesScanned() {
        return mPreferences.getInt(KEY_TOTAL_ORIGINAL_IMAGES_SCANNED, 0);
    }

    public void incrementTotalOriginalImagesScanned(int total) {
        int savedData = getTotalOriginalImagesScanned();
        // The sum is computed in int, so a sum past Integer.MAX_VALUE wraps to a negative number,
        // and the setter then stores 0.
        int curTotalImages = savedData + total;
        setTotalOriginalImagesScanned(curTotalImages);
    }

    public void setTotalOriginalImagesScanned(int total) {
        total = (total < 0 ? 0 : total);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(KEY_TOTAL_ORIGINAL_IMAGES_SCANNED, total);
        editor.commit();
    }

    // Shrunk images
    public int getTotalShrunkImagesScanned() {
        return mPreferences.getInt(KEY_TOTAL_SHRUNK_IMAGES_SCANNED, 0);
    }

    public void incrementTotalShrunkImagesScanned(int total) {
        int savedData = getTotalShrunkImagesScanned();
        int curTotalImages = savedData + total;
        setTotalShrunkImagesScanned(curTotalImages);
    }

    public void setTotalShrunkImagesScanned(int total) {
        total = (total < 0 ? 0 : total);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(KEY_TOTAL_SHRUNK_IMAGES_SCANNED, total);
        editor.commit();
    }

    /**
     * Sentinel for "no installation time stored"; getAppInstallationMillis uses it as the getLong
     * default, so it is what an absent key reads as.
     */
    public static final long APP_INSTALLATION_NOT_SET = -1;

    public boolean isAppInstallationDateSaved(){
        return getAppInstallationMillis() != APP_INSTALLATION_NOT_SET;
    }

    public Date getAppInstallationDate(){
        long appInstallationMillis = getAppInstallationMillis();
        // Callers get null rather than a Date built from the sentinel; isAppInstallationDateSaved
        // offers a boolean test for the same case.
        return appInstallationMillis == APP_INSTALLATION_NOT_SET ? null : new Date(appInstallationMillis);
    }

    private long getAppInstallationMillis(){
        return mPreferences.getLong(KEY_APP_INSTALLATION_TIME, APP_INSTALLATION_NOT_SET);
    }

    public void setApplicationInstallationDate(Context context){
        // The value from ApplicationUtils is stored as is, without the negative clamp the counters
        // apply; later calls overwrite it.
        long installationMillis = ApplicationUtils.applicationInstallationTime(context, Constants.APPLICATION_PACKAGE_NAME);

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(KEY_APP_INSTALLATION_TIME, installationMillis);
        editor.commit();
    }
}
