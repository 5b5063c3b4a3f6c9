/*
 * Records each page view and event in memory and the log, sending nothing; getHits returns a copy.
 */
package com.ixvozo.toolkit.ganalytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's analytics service, which cannot be reached from here. It sends
 * nothing: each page view and event it is given is recorded in memory and logged.
 */
public final class GoogleAnalyticsWrapper {

	public static final String TAG = "GoogleAnalyticsWrapper";

	private static final List<String> sHits = Collections.synchronizedList(new ArrayList<String>());

	private GoogleAnalyticsWrapper() {
	}

	public static void trackPageView(Context context, String pageName) {
		record("page " + pageName);
	}

	public static void trackEvent(Context context, String category, String action, String label, Long value) {
		trackEvent(context, category, action, label, value, null, null);
	}

	public static void trackEvent(Context context, String category, String action, String label, Long value,
			Map<Integer, String> dimensions, Map<Integer, Long> metrics) {
		record("event " + category + " / " + action + " / " + label + (dimensions == null ? "" : " " + dimensions));
	}

	/**
	 * The hits recorded so far, oldest first.
	 */
	public static List<String> getHits() {
		synchronized (sHits) {
			return new ArrayList<String>(sHits);
		}
	}

	private static void record(String hit) {
		sHits.add(hit);
		Log.i(TAG, hit);
	}
}
