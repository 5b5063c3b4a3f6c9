/*
 * Interface of callbacks that take a Bundle, a boolean or a License, plus an int ID getter.
 */
package com.ixvozo.toolkit;

import android.os.Bundle;

import com.ixvozo.toolkit.license.License;

public interface TKSvcCallback {
	int getID();

	void onAlarm(Bundle param);

	void onDestroy();

	void onStart(boolean param);

	void onMessage(Bundle param);

	void onNewLicense(License param);
}
