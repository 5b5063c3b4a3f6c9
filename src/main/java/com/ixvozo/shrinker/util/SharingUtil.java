/*
 * Builds a list of installed activities that accept shared images, querying the package manager
 * for single-image sends, multi-image sends or both, depending on the flags. Single-send matches
 * come first; a multi-send match is dropped when its activity class name was already seen in the
 * single-send pass.
 */
package com.ixvozo.shrinker.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.TreeSet;

public class SharingUtil {
	
	public enum SendingFlags {
		SINGLE_SEND,
	    MULTI_SEND
	}
	
	private SharingUtil() { }
	
	public static  List<ResolveInfo>  queryImageSendingActivities(Context context, EnumSet<SendingFlags> flags) 	{
		PackageManager pm = context.getPackageManager();
		// Filled only by the single-send pass, so with only MULTI_SEND set nothing is filtered
		// out.
		TreeSet<String> addedActivities = new TreeSet<String>();
		List<ResolveInfo> shareActivities = new ArrayList<ResolveInfo>();
		
		if (flags.contains(SendingFlags.SINGLE_SEND)) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("image/*");
			List<ResolveInfo> singleSendActivities = pm.queryIntentActivities(i, 0);
			for (ResolveInfo info : singleSendActivities) {
				addedActivities.add(info.activityInfo.name);
				shareActivities.add(info);
			}
		}
		
		if (flags.contains(SendingFlags.MULTI_SEND)) {
			Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
			i.setType("image/*");
			List<ResolveInfo> multiSendActivities = pm.queryIntentActivities(i, 0);
			for (ResolveInfo info : multiSendActivities) {
				if (!addedActivities.contains(info.activityInfo.name))
					shareActivities.add(info);
			}
		}
		
		return shareActivities;
	}

}
