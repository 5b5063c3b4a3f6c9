package com.ixvozo.commons.widget;

import android.content.Context;

/**
 * Lets a RefreshActionProvider add or remove itself as an observer, given a Context.
 */
public interface ReceiverObserver {

	// INTERFACE METHODS

	void addObserver(Context context, RefreshActionProvider observer);

	void removeObserver(Context context, RefreshActionProvider observer);

}
