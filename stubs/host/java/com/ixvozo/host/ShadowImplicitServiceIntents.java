/*
 * Lets implicit service intents through when the app targets an SDK below 21.
 */
package com.ixvozo.host;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host stand-in (Robolectric shadow): lets an app that targets an SDK below 21 start a service with
 * an implicit intent, as Android allows for such targets. Robolectric refuses implicit service
 * intents for every target; newer targets are still refused here.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowImplicitServiceIntents extends ShadowContextImpl {

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
			super.validateServiceIntent(service);
		}
	}
}
