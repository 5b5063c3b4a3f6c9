/*
 * Checks the home screen inside Robolectric. It covers the tile counts after a scan and where the
 * tiles and menu items lead. It also covers the dialogs shown while the shrinker service runs, the
 * toast without storage, the saved-data block, the reaction to media store changes and the
 * scanner's refresh indicator. Each test gets a fresh TestDevice with storage mounted and starts
 * the activity through home; services the app starts run only when runServices is called.
 */
package com.ixvozo.shrinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.ixvozo.commons.activity.SharingAppActivity;
import com.ixvozo.shrinker.android.activity.AboutActivity;
import com.ixvozo.shrinker.android.activity.LinkTrackerActivity;
import com.ixvozo.shrinker.android.activity.Shrinker;
import com.ixvozo.shrinker.android.activity.imageslist.ImagesListActivity;
import com.ixvozo.shrinker.android.service.BroadcastNotifier;
import com.ixvozo.shrinker.android.service.ImageShrinkerService;
import com.ixvozo.shrinker.data.ShrinkerStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

/** The home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

	/**
	 * JUnit makes a new instance for each test method, so files and settings from one test never
	 * reach another.
	 */
	private final TestDevice device = new TestDevice().mountStorage();

	private Shrinker home() {
		// Called before buildActivity so whatever activate prepares is in place when the activity
		// is created.
		device.activate();
		return Robolectric.buildActivity(Shrinker.class).setup().get();
	}

	private static String text(View parent, int tile, int id) {
		// Looks inside the given tile first, because the tiles share ids such as subtext_lbl.
		return ((TextView) parent.findViewById(tile).findViewById(id)).getText().toString();
	}

	private void shrinkerRunning(boolean running) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(device.app, ImageShrinkerService.class);
		shadowOf((ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
	}

	@Test
	public void tilesShowTheScanCountsAndOpenTheirScreens() throws Exception {
		File dcim = TestDevice.folder(Environment.DIRECTORY_DCIM, null);
		for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
			// Three originals in DCIM and one picture in the shrunk folder, giving the expected
			// counts 3 and 1.
			TestDevice.picture(dcim, name, 64, 48);
		}
		TestDevice.picture(TestDevice.folder(Environment.DIRECTORY_PICTURES, "AVG Shrunk Images"), "s.jpg", 32, 24);
		Shrinker home = home();
		View root = home.getWindow().getDecorView();
		// Before any scan the count is 0 even though the files exist.
		assertEquals("Pictures: 0", text(root, R.id.images_tile, R.id.subtext_lbl));

		device.app.startService(new Intent(Constants.BROADCAST_IMAGESCANNER_ACTION_SCAN));
		// The scan runs only here, and the open screen's tiles must update from it.
		device.runServices();

		assertEquals("Original pictures", text(root, R.id.images_tile, R.id.bigger_lbl));
		assertEquals("Pictures: 3", text(root, R.id.images_tile, R.id.subtext_lbl));
		assertEquals("Pictures: 1", text(root, R.id.shrunk_images_tile, R.id.subtext_lbl));

		// Each click queues a started intent, read back in order by getNextStartedActivity.
		root.findViewById(R.id.images_tile).performClick();
		Intent originals = shadowOf(home).getNextStartedActivity();
		assertEquals(ImagesListActivity.ACTION_SHOW_ORIGINAL_IMAGES, originals.getAction());
		root.findViewById(R.id.shrunk_images_tile).performClick();
		assertEquals(ImagesListActivity.ACTION_SHOW_SHRUNK_IMAGES, shadowOf(home).getNextStartedActivity().getAction());
		root.findViewById(R.id.settings_tile).performClick();
		assertEquals("com.ixvozo.shrinker.android.activity.PreferencesActivity",
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tilesShowDialogsWhileShrinkingAndToastWithoutStorage() {
		Shrinker home = home();
		View root = home.getWindow().getDecorView();
		shrinkerRunning(true);
		root.findViewById(R.id.images_tile).performClick();
		assertEquals(device.app.getString(R.string.shrinking_original_images_blocked),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		root.findViewById(R.id.shrunk_images_tile).performClick();
		AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(device.app.getString(R.string.shrinking_stop_confirmation), shadowOf(stop).getMessage().toString());
		// Confirming sends a stop to the service, carried as an extra rather than as the intent's
		// action.
		stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent stopIntent = shadowOf(device.app).getNextStartedService();
		assertEquals(ImageShrinkerService.ACTION_STOP, stopIntent.getStringExtra(ImageShrinkerService.EXTRA_ACTION_KEY));

		shrinkerRunning(false);
		// With the service stopped and storage removed, the tap shows a toast and starts nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		root.findViewById(R.id.images_tile).performClick();
		assertEquals(device.app.getString(R.string.external_storage_unavailable), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void savedDataBlockShowsOnlyWithInternetSavings() {
		Shrinker home = home();
		assertEquals(View.GONE, home.findViewById(R.id.saved_stats_lyt).getVisibility());

		new ShrinkerStatistics(device.app).setSavedDataInternet(2000000);
		// A second activity is built so its creation reads the stored value; 2000000 divided by
		// 1024 twice is about 1.907, matching the expected 1.91 MB.
		Shrinker again = Robolectric.buildActivity(Shrinker.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.saved_stats_lyt).getVisibility());
		assertTrue(((TextView) again.findViewById(R.id.saved_stats_header_lbl)).getText().toString().startsWith("Saved since "));
		assertEquals("Internet data: 1.91 MB", ((TextView) again.findViewById(R.id.saved_stats_line_1_lbl)).getText().toString());
	}

	@Test
	public void mediaStoreChangeClearsThenRescans() {
		home();
		// One change notice must start a CLEAR and then a SCAN, in that order.
		device.app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		ShadowLooper.idleMainLooper();
		assertEquals(Constants.BROADCAST_IMAGESCANNER_ACTION_CLEAR, shadowOf(device.app).getNextStartedService().getAction());
		assertEquals(Constants.BROADCAST_IMAGESCANNER_ACTION_SCAN, shadowOf(device.app).getNextStartedService().getAction());
	}

	@Test
	public void refreshIndicatorFollowsTheScannerAndMenuOpensItsScreens() {
		Shrinker home = home();
		// Runs the start-up work the screen posted before the first broadcast is sent.
		ShadowLooper.idleMainLooper();
		BroadcastNotifier scanner = new BroadcastNotifier(device.app);
		scanner.broadcastImageScannerIntentWithStatus(0);
		ShadowLooper.idleMainLooper();
		View progress = home.getWindow().getDecorView().findViewById(R.id.progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		scanner.broadcastImageScannerIntentWithStatus(1);
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, progress.getVisibility());

		// Menu items are fired directly through onOptionsItemSelected rather than by a tap on the
		// action bar.
		home.onOptionsItemSelected(home.getOptionsMenu().findItem(R.id.share));
		assertEquals(SharingAppActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.onOptionsItemSelected(home.getOptionsMenu().findItem(R.id.help));
		Intent help = shadowOf(home).getNextStartedActivity();
		assertEquals(LinkTrackerActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(device.app.getString(R.string.help_link), help.getDataString());
		home.onOptionsItemSelected(home.getOptionsMenu().findItem(R.id.about));
		assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
