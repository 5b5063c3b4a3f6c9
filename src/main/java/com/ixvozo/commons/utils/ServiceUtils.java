package com.ixvozo.commons.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils {
    
	/**
	 * check if the service is running
	 * @param serviceClass - the service class
	 * @param context
	 * @return boolean value - true if the service is running, false otherwise
	 */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
    	return isMyServiceRunning(serviceClass.getName(), context);
    }

	/**
	 * check if the service is running
	 * @param className - the service class name
	 * @param context
	 * @return boolean value - true if the service is running, false otherwise
	 */
    public static boolean isMyServiceRunning(String className, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the cap on the returned list. Only the class name is compared,
        // so a service with the same name in another package also counts as running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
