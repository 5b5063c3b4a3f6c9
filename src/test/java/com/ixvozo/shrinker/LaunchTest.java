/*
 * Checks how the app starts. The splash screen starts the toolkit service and waits two seconds on
 * the main looper clock. It then opens activation or, once activated, starts a scan and goes home.
 * Back and recreation during the wait must lead to exactly one navigation or none. Other tests
 * cover the activation screen's links, stored flag and result code, the install date kept in the
 * statistics preferences, and the order in which the toolkit service handles its handshake and
 * messages.
 */
package com.ixvozo.shrinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.ixvozo.shrinker.android.ShrinkerApplication;
import com.ixvozo.shrinker.android.activity.ActivationActivity;
import com.ixvozo.shrinker.android.activity.Shrinker;
import com.ixvozo.shrinker.android.activity.SplashActivity;
import com.ixvozo.shrinker.android.service.ImageScannerService;
import com.ixvozo.shrinker.data.ShrinkerStatistics;
import com.ixvozo.toolkit.TKService;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Launch, activation, toolkit service. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private final TestDevice device = new TestDevice();

	/**
	 * Advances the paused main looper's clock, so delayed work that falls due runs without any
	 * real waiting.
	 */
	private static void waitMs(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private SharedPreferences generalPrefs() {
		return device.app.getSharedPreferences(Constants.GENERAL_PREFERENCES_FILENAME, 0);
	}

	@Test
	public void firstLaunchStartsToolkitAndOpensActivationAfterTwoSeconds() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// The toolkit service is started during splash setup, before any delay has passed.
		assertEquals(TKService.class.getName(), shadowOf(device.app).getNextStartedService().getComponent().getClassName());
		// At 1.9 s nothing has been started; 0.2 s later, past the two-second mark, activation
		// opens.
		waitMs(1900);
		assertNull(shadowOf(splash.get()).peekNextStartedActivity());
		waitMs(200);
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
		// When not activated, no scan service follows the toolkit one.
		assertNull(shadowOf(device.app).getNextStartedService());
		assertTrue(splash.get().isFinishing());
		// The analytics wrapper records hits as strings, so the splash page view is checked by its
		// text.
		assertTrue(GoogleAnalyticsWrapper.getHits().contains("page Splash"));
	}

	@Test
	public void activatedLaunchStartsScanAndOpensHome() {
		device.activate();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Discards the toolkit service start, so the next queued service is the one started after
		// the delay.
		shadowOf(device.app).getNextStartedService();
		waitMs(2000);
		Intent scan = shadowOf(device.app).getNextStartedService();
		// The started intent is resolved through the package manager, so the check names the
		// service that handles it, however the intent addresses it.
		assertEquals(ImageScannerService.class.getName(), device.app.getPackageManager().resolveService(scan, 0).serviceInfo.name);
		assertEquals(Shrinker.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backOrRotationDuringSplashQueueNoExtraNavigation() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Back during the wait cancels the pending navigation, so nothing is started even well
		// past two seconds.
		splash.get().onBackPressed();
		waitMs(3000);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());

		ActivityController<SplashActivity> rotated = Robolectric.buildActivity(SplashActivity.class).setup();
		// After a recreation exactly one activity start is queued; the second read is null.
		rotated.recreate();
		waitMs(3000);
		assertNotNull(shadowOf(rotated.get()).getNextStartedActivity());
		assertNull(shadowOf(rotated.get()).getNextStartedActivity());
		assertTrue(rotated.get().isFinishing());

		ActivityController<SplashActivity> rotatedThenBack = Robolectric.buildActivity(SplashActivity.class).setup();
		rotatedThenBack.recreate();
		// Recreating and then pressing back still leaves nothing started, so back also cancels the
		// navigation carried over from the first instance.
		rotatedThenBack.get().onBackPressed();
		waitMs(3000);
		assertNull(shadowOf(rotatedThenBack.get()).getNextStartedActivity());
	}

	@Test
	public void installDateIsStoredOnceAndThumbnailCacheUsesDiskWhenMounted() {
		ShrinkerStatistics stats = new ShrinkerStatistics(device.app);
		// Constructing the statistics object already finds a saved install date.
		assertTrue(stats.isAppInstallationDateSaved());
		device.app.getSharedPreferences("AVGShrinkerStats", 0).edit().putLong("APP_INSTALLATION_TIME", 1234L).commit();
		// The value overwritten above survives a second onCreate, so the date is written only when
		// none is saved. With storage now mounted, the same onCreate creates the thumbnail folder
		// in the external cache dir.
		device.mountStorage();
		((ShrinkerApplication) device.app).onCreate();
		assertEquals(1234L, stats.getAppInstallationDate().getTime());
		assertNotNull(((ShrinkerApplication) device.app).getThumbnailCache());
		assertTrue(new File(device.app.getExternalCacheDir(), Constants.THUMBNAILS_CACHE_FOLDER_NAME).isDirectory());
	}

	@Test
	public void activationShowsTermsLinksAndActivateOpensHome() throws Exception {
		ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
		Spanned text = (Spanned) ((TextView) activation.findViewById(R.id.activate_text)).getText();
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		// Two links in the activation text, terms first and privacy second, each carrying the
		// activation scheme prefix.
		assertEquals(2, links.length);
		assertEquals("com.ixvozo.shrinker.activation://http://www.mobile-tools.example/static/terms-mobile", links[0].getURL());
		assertEquals("com.ixvozo.shrinker.activation://http://www.mobile-tools.example/privacy", links[1].getURL());

		// Called directly with a null view instead of through a button click.
		activation.onActivate(null);

		assertTrue(generalPrefs().getBoolean(Constants.ACTIVATION_PREFERENCE_KEY, false));
		// Activation queues two service starts in order: a toolkit message carrying codes 1000 and
		// 1002, then the scan action.
		Intent toolkit = shadowOf(device.app).getNextStartedService();
		Bundle message = toolkit.getBundleExtra("com.ixvozo.toolkit.MESSAGE");
		assertEquals(1000, message.getInt("__SAC"));
		assertEquals(1002, message.getInt("__SAC2"));
		Intent scan = shadowOf(device.app).getNextStartedService();
		assertEquals(Constants.BROADCAST_IMAGESCANNER_ACTION_SCAN, scan.getAction());
		assertEquals(Shrinker.class.getName(), shadowOf(activation).getNextStartedActivity().getComponent().getClassName());
		// The activity finishes with RESULT_OK after starting home.
		assertEquals(Activity.RESULT_OK, shadowOf(activation).getResultCode());
		assertTrue(activation.isFinishing());
		assertTrue(GoogleAnalyticsWrapper.getHits().contains("page Activation"));
		assertTrue(GoogleAnalyticsWrapper.getHits().contains("event Activation screen Action / Button Clicked / Activation Clicked"));
	}

	@Test
	public void activationWithoutHomeOnlyStoresTheFlagAndBackStoresNothing() {
		// With the go-home extra false, the activity still stores the flag and returns OK but
		// starts no activity.
		Intent intent = new Intent(device.app, ActivationActivity.class).putExtra(ActivationActivity.INTENT_PARAMS_GOTOHOME, false);
		ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class, intent).setup().get();
		activation.onActivate(null);
		assertTrue(generalPrefs().getBoolean(Constants.ACTIVATION_PREFERENCE_KEY, false));
		assertEquals(Activity.RESULT_OK, shadowOf(activation).getResultCode());
		assertNull(shadowOf(activation).getNextStartedActivity());
		// Only one service start is queued here; the second read is null.
		shadowOf(device.app).getNextStartedService();
		assertNull(shadowOf(device.app).getNextStartedService());

		// Clearing the preferences resets activation so the back case starts unactivated.
		generalPrefs().edit().clear().commit();
		ActivationActivity back = Robolectric.buildActivity(ActivationActivity.class).setup().get();
		// Back returns RESULT_CANCELED and leaves the flag unset.
		back.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		assertTrue(back.isFinishing());
		assertFalse(generalPrefs().getBoolean(Constants.ACTIVATION_PREFERENCE_KEY, false));
	}

	@Test
	public void toolkitServiceRunsHandshakeThenMessages() throws Exception {
		// The splash start queues the toolkit service; running services creates it, which logs
		// onCreateThreaded first.
		Robolectric.buildActivity(SplashActivity.class).setup();
		device.runServices();
		// Code 1000 with argument 1002 reaches onMessage. Any other code goes to
		// onFeaturesMesssage with that code as its id, as the logged order shows.
		TKService.Do(device.app, 1000, 1002, null);
		TKService.Do(device.app, 7, 0, null);
		device.runServices();
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Toolkit")) {
			logged.add(item.msg);
		}
		assertEquals("[onCreateThreaded, onMessage 1002, onFeaturesMesssage 7]", logged.toString());
	}
}
