/*
 * Three callbacks: start-up work on the handler thread, plain message bundles, and bundles tagged
 * with a feature id.
 */
package com.ixvozo.toolkit;

import android.os.Bundle;

/**
 * The service side that TKSvcHandler delivers its messages to, on the handler's thread.
 */
public interface ITKSvc {
	void onCreateThreaded();

	void onMessage(Bundle data);

	void onFeaturesMesssage(Bundle data, int featureId);
}
