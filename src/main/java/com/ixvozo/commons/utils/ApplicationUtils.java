/*
 * Static helpers that query the system about packages and processes. One takes a package's install
 * or update time from the modification time of its APK file. The other reports whether any process
 * named after the calling app's package has foreground importance.
 */
package com.ixvozo.commons.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.List;

public class ApplicationUtils {
	
	public static long applicationInstallationTime(Context context, String applicationPackageName) {
		
		// Stays 0 when the package is not found, so callers cannot tell a missing package from a
		// zero timestamp.
		long result = 0;
		PackageManager packageManager = context.getPackageManager();
	    ApplicationInfo appInfo;
		try {
			appInfo = packageManager.getApplicationInfo(applicationPackageName, 0);
			String appFile = appInfo.sourceDir;
	        File fileApp= new File(appFile);
			// File.lastModified gives milliseconds since the epoch, or 0 if the file cannot be
			// read.
			result = fileApp.lastModified();
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
			
	    return result;
	}
	
	/**
	 * checks if the app currently running in the foreground
	 * @param context
	 * @return "true" if the app running in the foreground,
	 */
	public static boolean isAppInForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// getRunningAppProcesses may return null; that counts as not in the foreground.
		if (appProcesses == null) {
			return false;
		}
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// Matches only a process whose name equals the package name, so processes with other
			// names, such as a ":remote" suffix, never count.
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
}
