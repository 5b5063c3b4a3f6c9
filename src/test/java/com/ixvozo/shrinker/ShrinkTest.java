/*
 * Robolectric tests that drive the picture-shrinking flow end to end: a list screen opens the
 * shrink dialog, a size chooser returns a resolution, OK queues one service intent per picture,
 * the service writes shrunk copies into a folder under Pictures, and the home screen reads the
 * progress and results back. The UI and the service share three stores: the default
 * SharedPreferences for counters and the finished flag, a paths file in the cache directory, and
 * the ormlite image table. Tests either go through the UI or call queueShrink directly. They then
 * call device.runServices() before asserting on files, preferences and rows.
 */
package com.ixvozo.shrinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvozo.shrinker.android.activity.AppResolutionDialogActivity;
import com.ixvozo.shrinker.android.activity.CustomResolutionDialogFragment;
import com.ixvozo.shrinker.android.activity.SharingActivity;
import com.ixvozo.shrinker.android.activity.Shrinker;
import com.ixvozo.shrinker.android.activity.imageslist.ImagesListActivity;
import com.ixvozo.shrinker.android.activity.imageslist.ImagesListShrinkDialogFragment;
import com.ixvozo.shrinker.android.service.ImageShrinkerService;
import com.ixvozo.shrinker.data.DbHelper;
import com.ixvozo.shrinker.data.ImageData;
import com.ixvozo.shrinker.data.ShrinkerStatistics;
import com.ixvozo.shrinker.data.utils.ImageDataDaoUtils;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Shrink dialog and size choice, shrinking service, progress and results on home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShrinkTest {

	/**
	 * JUnit builds a new test instance per method, so every test starts with its own device and
	 * storage.
	 */
	private final TestDevice device = new TestDevice().mountStorage();
	/**
	 * Source pictures are created here. One test also puts a picture with the same name in
	 * Downloads to force a name clash in the output folder.
	 */
	private final File dcim = TestDevice.folder(Environment.DIRECTORY_DCIM, null);
	/**
	 * Output folder for shrunk copies, looked up by source file name. A BMP source comes out as
	 * .png, and a second picture with the same name gets a _1 suffix.
	 */
	private final File shrunkDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
			"AVG Shrunk Images");

	/**
	 * Holds the service's progress counters and flags, which both the tests and the app code read
	 * and write.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(device.app);
	}

	/**
	 * Image table; tests find rows by absolute path through ImageDataDaoUtils.
	 */
	private Dao<ImageData, Integer> dao() throws Exception {
		return DbHelper.getInstance(device.app).getImageDataDao();
	}

	/**
	 * Bypasses the dialog but follows its pattern: the total is written first, then one intent per
	 * file with the same size and delete flag. Duplicate files count separately, so passing one
	 * photo three times stores a total of 3.
	 */
	private void queueShrink(int width, int height, boolean deleteOriginals, File... files) {
		prefs().edit().putInt(ImageShrinkerService.DEFAULT_SHARED_NUM_TOBEPROCESSED_IMAGES_KEY, files.length).commit();
		for (File file : files) {
			device.app.startService(new Intent(device.app, ImageShrinkerService.class)
					.putExtra(ImageShrinkerService.EXTRA_ACTION_KEY, ImageShrinkerService.ACTION_SHRINK)
					.putExtra(ImageShrinkerService.EXTRA_IMGPATH_KEY, file.getAbsolutePath())
					.putExtra(ImageShrinkerService.EXTRA_SHRINK_WIDTH_KEY, width)
					.putExtra(ImageShrinkerService.EXTRA_SHRINK_HEIGHT_KEY, height)
					.putExtra(ImageShrinkerService.EXTRA_SHRINK_DELETE_ORIGINALS_KEY, deleteOriginals));
		}
	}

	/**
	 * With inJustDecodeBounds only the header is read, so outWidth, outHeight and outMimeType are
	 * filled in without decoding pixels.
	 */
	private static BitmapFactory.Options bounds(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return options;
	}

	/**
	 * Reads the cache-dir list of shrunk output paths, one per line. A missing file yields an
	 * empty list. Trailing empty strings are dropped by split, so "a\nb\n" gives [a, b]. An
	 * existing empty file would give [""], so an isEmpty() check only passes when the file is
	 * gone.
	 */
	private List<String> shrinkPaths() throws Exception {
		File file = new File(device.app.getCacheDir(), Constants.SHRINK_IMAGES_PATHS_FILE);
		List<String> lines = new ArrayList<String>();
		if (file.exists()) {
			for (String line : new String(java.nio.file.Files.readAllBytes(file.toPath())).split("\n")) {
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * A null width or height leaves the default size to the dialog. Picture dimensions come from
	 * these arguments, so the files need not exist. Idling the main looper runs the commit, so
	 * getView() is non-null when the caller uses it.
	 */
	private ImagesListShrinkDialogFragment shrinkDialog(ImagesListActivity host, Integer width, Integer height, File... files) {
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			paths[i] = files[i].getAbsolutePath();
		}
		ImagesListShrinkDialogFragment dialog = ImagesListShrinkDialogFragment.newInstance(paths, width, height);
		// The "ShrinkDialog" tag is what the recreate test uses to find the restored dialog.
		host.getSupportFragmentManager().beginTransaction().add(dialog, "ShrinkDialog").commit();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	/**
	 * setup() runs the activity through create, start and resume. The controller is returned so a
	 * test can call recreate().
	 */
	private ActivityController<ImagesListActivity> listScreen() {
		Intent intent = new Intent(device.app, ImagesListActivity.class).setAction(ImagesListActivity.ACTION_SHOW_ORIGINAL_IMAGES);
		return Robolectric.buildActivity(ImagesListActivity.class, intent).setup();
	}

	private ImagesListActivity listActivity() {
		return listScreen().get();
	}

	/**
	 * Returns null for a view that is not shown, either hidden itself or under a hidden parent, so
	 * tests can assert a hidden part with assertNull.
	 */
	private static String text(View root, int id) {
		View view = root.findViewById(id);
		return view.isShown() ? ((TextView) view).getText().toString() : null;
	}

	/**
	 * Builds each row with a null convertView and reads its R.id.title text, giving the labels in
	 * adapter order.
	 */
	private static List<String> titles(AppResolutionDialogActivity activity) {
		ListView list = TestDevice.find(activity.getWindow().getDecorView(), ListView.class);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/**
	 * Fakes the ActivityManager running-services list, so the home screen's running check sees the
	 * shrinker service as present or absent.
	 */
	private void shrinkerRunning(boolean running) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(device.app, ImageShrinkerService.class);
		shadowOf((ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
	}

	/**
	 * Sets the reported memory class in megabytes. The size-chooser test shows that 16 hides
	 * "Extra large" and 256 shows it.
	 */
	private void memoryClass(int megabytes) {
		shadowOf((ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(megabytes);
	}

	@Test
	public void twoJpegsAndAGifShrinkAtMediumAndTheResultsOfferShare() throws Exception {
		// A landscape and a portrait JPEG plus a GIF. The shrunk result should follow each
		// picture's orientation, and the GIF should be skipped.
		File a = TestDevice.jpegWithExif(dcim, "a.jpg", 1600, 1200, "2018:02:03 04:05:06", "Cam");
		File b = TestDevice.jpegWithExif(dcim, "b.jpg", 1200, 1600, "2018:02:03 04:05:07", "Cam");
		File g = TestDevice.gif(dcim, "g.gif");
		ImagesListActivity list = listActivity();
		ImagesListShrinkDialogFragment dialog = shrinkDialog(list, null, null, a, b, g);
		// The size selector starts the chooser for a result from the host activity. Robolectric
		// does not launch it, so the test builds the chooser from that intent and feeds its result
		// back through receiveResult.
		dialog.getView().findViewById(R.id.sizeSelector).performClick();
		Intent sizeRequest = shadowOf(list).getNextStartedActivityForResult().intent;
		AppResolutionDialogActivity sizes = Robolectric.buildActivity(AppResolutionDialogActivity.class, sizeRequest).setup().get();
		// Row index 1 is Medium. Picking a row also finishes the chooser.
		shadowOf(TestDevice.find(sizes.getWindow().getDecorView(), ListView.class)).performItemClick(1);
		assertTrue(sizes.isFinishing());
		shadowOf(list).receiveResult(sizeRequest, Activity.RESULT_OK, shadowOf(sizes).getResultIntent());
		assertEquals("Medium (800x600)", text(dialog.getView(), R.id.textShrinkSize));
		dialog.getView().findViewById(R.id.shrinkOK).performClick();
		// OK starts the home screen. Its intent is kept and used later to build Shrinker, which
		// shows the finished dialog.
		Intent home = shadowOf(list).getNextStartedActivity();

		device.runServices();

		// Medium is 800x600. The 1600x1200 picture becomes 800x600, and the portrait 1200x1600
		// becomes 600x800, so its height is 800.
		BitmapFactory.Options shrunkA = bounds(new File(shrunkDir, "a.jpg"));
		assertEquals(800, shrunkA.outWidth);
		assertEquals(600, shrunkA.outHeight);
		assertEquals(800, bounds(new File(shrunkDir, "b.jpg")).outHeight);
		assertEquals("Cam", new ExifInterface(new File(shrunkDir, "b.jpg").getAbsolutePath()).getAttribute(ExifInterface.TAG_MAKE));
		assertFalse(new File(shrunkDir, "g.gif").exists());

		// Building the home screen from the intent OK started is what brings up the
		// "ShrinkingFinishedDialog" fragment.
		Shrinker shrinker = Robolectric.buildActivity(Shrinker.class, home).setup().get();
		DialogFragment results = (DialogFragment) shrinker.getSupportFragmentManager().findFragmentByTag("ShrinkingFinishedDialog");
		View content = results.getView();
		// Two JPEGs were shrunk and the GIF was not, so the counts are 2 and 1.
		assertEquals("2 pictures shrunk", text(content, R.id.textNumShrinkedImages));
		assertEquals("1 picture not shrunk", text(content, R.id.textNumNotShrinkedImages));
		assertTrue(text(content, R.id.textMemorySaved).startsWith("Memory saved: "));
		// Share opens SharingActivity with an EXTRA_STREAM list whose first entry is the first
		// shrunk file.
		content.findViewById(R.id.ButtonShare).performClick();
		Intent share = shadowOf(shrinker).getNextStartedActivity();
		assertEquals(SharingActivity.class.getName(), share.getComponent().getClassName());
		ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.fromFile(new File(shrunkDir, "a.jpg")), uris.get(0));
		assertEquals(3, uris.size());
	}

	@Test
	public void shrinkDialogQuestionAndDefaultSizeFollowThePictures() throws Exception {
		ImagesListActivity list = listActivity();
		// The default for one picture is a custom size. For 3000x2000, the width is 640 and the
		// height is 640*2000/3000 = 426.67, shown as 427.
		View single = shrinkDialog(list, 3000, 2000, new File(dcim, "a.jpg")).getView();
		assertEquals("Shrink this picture?", text(single, R.id.textQuestion));
		assertEquals("Custom (640x427)", text(single, R.id.textShrinkSize));
		assertEquals("Delete the original picture", text(single, R.id.checkboxDeleteOriginal));
		// A portrait 2000x3000 gets the swapped 427x640.
		assertEquals("Custom (427x640)", text(shrinkDialog(list, 2000, 3000, new File(dcim, "p.jpg")).getView(), R.id.textShrinkSize));
		ActivityController<ImagesListActivity> turned = listScreen();
		shrinkDialog(turned.get(), 2000, 3000, new File(dcim, "p.jpg"));
		// Recreating the host must restore the dialog with the same portrait size, not fall back
		// to a default.
		turned.recreate();
		ShadowLooper.idleMainLooper();
		DialogFragment again = (DialogFragment) turned.get().getSupportFragmentManager().findFragmentByTag("ShrinkDialog");
		assertEquals("Custom (427x640)", text(again.getView(), R.id.textShrinkSize));
		// With several pictures and no dimensions, the wording becomes plural and the default is
		// Small (640x480).
		View many = shrinkDialog(list, null, null, new File(dcim, "a.jpg"), new File(dcim, "b.jpg")).getView();
		assertEquals("Shrink these 2 pictures?", text(many, R.id.textQuestion));
		assertEquals("Small (640x480)", text(many, R.id.textShrinkSize));
	}

	@Test
	public void okResetsProgressAndStartsOneServiceIntentPerPicture() throws Exception {
		// Seeds stale state from an earlier run: the processed counter is 7, finished is true, and
		// a leftover paths file exists. OK has to clear all three.
		prefs().edit().putInt(ImageShrinkerService.DEFAULT_SHARED_CUR_PROCESSED_IMG_KEY, 7)
				.putBoolean(ImageShrinkerService.DEFAULT_SHARED_SHRINKING_FINISHED_KEY, true).commit();
		FileWriter old = new FileWriter(new File(device.app.getCacheDir(), Constants.SHRINK_IMAGES_PATHS_FILE));
		old.write("/old\n");
		old.close();
		ImagesListActivity list = listActivity();
		View dialog = shrinkDialog(list, null, null, new File(dcim, "a.jpg"), new File(dcim, "b.jpg")).getView();
		((CheckBox) dialog.findViewById(R.id.checkboxDeleteOriginal)).setChecked(true);
		dialog.findViewById(R.id.shrinkOK).performClick();

		assertEquals(0, prefs().getInt(ImageShrinkerService.DEFAULT_SHARED_CUR_PROCESSED_IMG_KEY, -1));
		assertEquals(2, prefs().getInt(ImageShrinkerService.DEFAULT_SHARED_NUM_TOBEPROCESSED_IMAGES_KEY, -1));
		assertFalse(prefs().getBoolean(ImageShrinkerService.DEFAULT_SHARED_SHRINKING_FINISHED_KEY, true));
		// The paths file must be removed, not just emptied; see shrinkPaths.
		assertTrue(shrinkPaths().isEmpty());
		// One intent per picture, in the dialog's order, all with the default Small width of 640.
		for (String name : new String[] { "a.jpg", "b.jpg" }) {
			Intent intent = shadowOf(device.app).getNextStartedService();
			assertEquals(new File(dcim, name).getAbsolutePath(), intent.getStringExtra(ImageShrinkerService.EXTRA_IMGPATH_KEY));
			assertEquals(ImageShrinkerService.ACTION_SHRINK, intent.getStringExtra(ImageShrinkerService.EXTRA_ACTION_KEY));
			assertEquals(640, intent.getIntExtra(ImageShrinkerService.EXTRA_SHRINK_WIDTH_KEY, 0));
			assertTrue(intent.getBooleanExtra(ImageShrinkerService.EXTRA_SHRINK_DELETE_ORIGINALS_KEY, false));
		}
		Intent home = shadowOf(list).getNextStartedActivity();
		assertEquals(Shrinker.class.getName(), home.getComponent().getClassName());
		// The flags must equal exactly CLEAR_TOP | SINGLE_TOP, so any extra flag fails.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
	}

	@Test
	public void sizeChooserOffersExtraLargeOnlyWithEnoughMemoryAndBackKeepsTheChoice() {
		Intent request = new Intent(device.app, AppResolutionDialogActivity.class)
				.putExtra(AppResolutionDialogActivity.INTENT_PARAMETERS_WIDTH, 1024)
				.putExtra(AppResolutionDialogActivity.INTENT_PARAMETERS_HEIGHT, 768);
		// With a 16 MB memory class, "Extra large" is left out of the list.
		memoryClass(16);
		AppResolutionDialogActivity small = Robolectric.buildActivity(AppResolutionDialogActivity.class, request).setup().get();
		assertEquals("[Small, Medium, Large, Custom]", titles(small).toString());
		// A request with no size extras still offers the same four rows.
		AppResolutionDialogActivity plain = Robolectric.buildActivity(AppResolutionDialogActivity.class).setup().get();
		assertEquals("[Small, Medium, Large, Custom]", titles(plain).toString());
		// Back is not a cancel. It returns RESULT_OK carrying the size that came in, 1024 here.
		small.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(small).getResultCode());
		assertEquals(1024, shadowOf(small).getResultIntent().getIntExtra(AppResolutionDialogActivity.INTENT_PARAMETERS_WIDTH, 0));

		// With 256 MB, "Extra large" is added at index 3, ahead of Custom, and it maps to
		// 1920x1080.
		memoryClass(256);
		AppResolutionDialogActivity big = Robolectric.buildActivity(AppResolutionDialogActivity.class, request).setup().get();
		assertEquals("[Small, Medium, Large, Extra large, Custom]", titles(big).toString());
		shadowOf(TestDevice.find(big.getWindow().getDecorView(), ListView.class)).performItemClick(3);
		assertEquals(1920, shadowOf(big).getResultIntent().getIntExtra(AppResolutionDialogActivity.INTENT_PARAMETERS_WIDTH, 0));
		assertEquals(1080, shadowOf(big).getResultIntent().getIntExtra(AppResolutionDialogActivity.INTENT_PARAMETERS_HEIGHT, 0));
	}

	@Test
	public void customSizeKeepsTheAspectRefusesBadInputAndCapsAtTheMaximum() {
		// Asks for 640x480 with a 4:3 aspect ratio, which the custom screen uses to tie height to
		// width.
		Intent request = new Intent(device.app, AppResolutionDialogActivity.class)
				.putExtra(AppResolutionDialogActivity.INTENT_PARAMETERS_WIDTH, 640)
				.putExtra(AppResolutionDialogActivity.INTENT_PARAMETERS_HEIGHT, 480)
				.putExtra(AppResolutionDialogActivity.INTENT_PARAMETERS_ASPECT_RATIO, 4f / 3);
		AppResolutionDialogActivity sizes = Robolectric.buildActivity(AppResolutionDialogActivity.class, request).setup().get();
		ListView list = TestDevice.find(sizes.getWindow().getDecorView(), ListView.class);
		// Custom is always the last row, and picking it starts the custom-size screen for a
		// result.
		shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
		Intent customRequest = shadowOf(sizes).getNextStartedActivityForResult().intent;
		CustomResolutionDialogFragment custom = Robolectric.buildActivity(CustomResolutionDialogFragment.class, customRequest).setup().get();
		EditText width = (EditText) custom.findViewById(R.id.editText1);
		EditText height = (EditText) custom.findViewById(R.id.editText2);
		assertEquals("640", width.getText().toString());
		width.requestFocus();
		// The height follows the width through the aspect ratio: 1000 / (4/3) = 750.
		width.setText("1000");
		assertEquals("750", height.getText().toString());
		// Zero and the overflowing 99999999999 are both refused, and the field keeps its last good
		// value of 1000.
		width.setText("0");
		assertEquals("1000", width.getText().toString());
		width.setText("99999999999");
		assertEquals("1000", width.getText().toString());
		// A width of 1600 is over the limit, so OK shows the custom_size_exceeded toast, keeps the
		// screen open, and clamps both fields to 1024x768. A second OK then accepts that size.
		width.setText("1600");
		custom.onOKClicked();
		assertEquals(device.app.getString(R.string.custom_size_exceeded), ShadowToast.getTextOfLatestToast());
		assertFalse(custom.isFinishing());
		assertEquals("1024", width.getText().toString());
		assertEquals("768", height.getText().toString());
		custom.onOKClicked();
		assertTrue(custom.isFinishing());

		// The chooser passes the custom result straight on as its own result and finishes.
		shadowOf(sizes).receiveResult(customRequest, Activity.RESULT_OK, shadowOf(custom).getResultIntent());
		assertTrue(sizes.isFinishing());
		assertEquals(1024, shadowOf(sizes).getResultIntent().getIntExtra(AppResolutionDialogActivity.INTENT_PARAMETERS_WIDTH, 0));
		assertEquals(768, shadowOf(sizes).getResultIntent().getIntExtra(AppResolutionDialogActivity.INTENT_PARAMETERS_HEIGHT, 0));
	}

	@Test
	public void jpegShrinksKeepingAspectOrientationExifAndEveryCount() throws Exception {
		// The landscape photo has EXIF data; the portrait picture has no date.
		File photo = TestDevice.jpegWithExif(dcim, "photo.jpg", 3000, 2000, "2017:06:07 08:09:10", "Maker");
		File portrait = TestDevice.picture(dcim, "portrait.jpg", 2000, 3000);
		long oldSize = photo.length() + portrait.length();
		// Reports the app's process as background importance. With that, the test expects exactly
		// one notification after shrinking.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(device.app.getPackageName(), 1, null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
		// Box 1024x768. For 3000x2000 the scale is min(1024/3000, 768/2000) = 0.3413, giving
		// 1024x683. The portrait 2000x3000 is fitted to the turned box and becomes 683x1024.
		queueShrink(1024, 768, false, photo, portrait);
		device.runServices();

		File shrunk = new File(shrunkDir, "photo.jpg");
		BitmapFactory.Options options = bounds(shrunk);
		assertEquals(1024, options.outWidth);
		assertEquals(683, options.outHeight);
		assertEquals("image/jpeg", options.outMimeType);
		// The DATETIME and MAKE EXIF tags must be copied to the shrunk JPEG.
		ExifInterface exif = new ExifInterface(shrunk.getAbsolutePath());
		assertEquals("2017:06:07 08:09:10", exif.getAttribute(ExifInterface.TAG_DATETIME));
		assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE));
		assertEquals(683, bounds(new File(shrunkDir, "portrait.jpg")).outWidth);
		File shrunkPortrait = new File(shrunkDir, "portrait.jpg");
		// With no EXIF date, the row's date taken is the output file's modification time cut to
		// whole seconds, for example 1234567 ms becomes 1234000.
		assertEquals(shrunkPortrait.lastModified() / 1000 * 1000,
				ImageDataDaoUtils.findImageDataWithPath(dao(), shrunkPortrait.getAbsolutePath()).getDateTakenMillis());
		assertEquals(1024, bounds(new File(shrunkDir, "portrait.jpg")).outHeight);

		// Saved bytes are the original sizes minus the output sizes. The same value must appear in
		// preferences and in ShrinkerStatistics.
		long saved = oldSize - shrunk.length() - new File(shrunkDir, "portrait.jpg").length();
		assertEquals(2, prefs().getInt(ImageShrinkerService.DEFAULT_SHARED_CUR_PROCESSED_IMG_KEY, 0));
		assertEquals(2, prefs().getInt(ImageShrinkerService.DEFAULT_SHARED_NUM_SUCCESSFUL_SHRINKED_IMG_KEY, 0));
		assertEquals(saved, prefs().getLong(ImageShrinkerService.DEFAULT_SHARED_MEMORY_SAVED_BYTES_KEY, 0));
		assertEquals(saved, new ShrinkerStatistics(device.app).getSavedDataDisk());
		assertTrue(prefs().getBoolean(ImageShrinkerService.DEFAULT_SHARED_SHRINKING_FINISHED_KEY, false));
		assertEquals(1024, ImageDataDaoUtils.findImageDataWithPath(dao(), shrunk.getAbsolutePath()).getWidth());
		// Output paths are listed in queue order.
		assertEquals("[" + shrunk.getAbsolutePath() + ", " + new File(shrunkDir, "portrait.jpg").getAbsolutePath() + "]",
				shrinkPaths().toString());
		// deleteOriginals was false, so the source must still exist.
		assertTrue(photo.exists());
		assertEquals(1, shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size());
	}

	@Test
	public void pngWithTextStaysPngBmpBecomesPngGifAndSmallPicturesAreNotShrunk() throws Exception {
		// The PNG carries a text chunk instead of EXIF, and it must stay PNG without gaining an
		// EXIF date.
		File png = TestDevice.pngWithText(dcim, "shot.png", 1000, 800, "date:create", "2017-06-07T08:09:10+00:00");
		File bmp = TestDevice.bmp(dcim, "scan.bmp", 1200, 900);
		File gif = TestDevice.gif(dcim, "anim.gif");
		File small = TestDevice.picture(dcim, "small.jpg", 300, 200);
		long bmpSize = bmp.length();
		// Box 640x480. For 1000x800 the scale is min(0.64, 0.6) = 0.6, giving 600x480. The 300x200
		// picture is already smaller than the box, so it is not shrunk, and neither is the GIF.
		queueShrink(640, 480, false, png, bmp, gif, small);
		device.runServices();

		BitmapFactory.Options shot = bounds(new File(shrunkDir, "shot.png"));
		assertEquals("image/png", shot.outMimeType);
		assertEquals(600, shot.outWidth);
		assertNull(new ExifInterface(new File(shrunkDir, "shot.png").getAbsolutePath()).getAttribute(ExifInterface.TAG_DATETIME));
		File shrunkShot = new File(shrunkDir, "shot.png");
		assertEquals(shrunkShot.lastModified() / 1000 * 1000,
				ImageDataDaoUtils.findImageDataWithPath(dao(), shrunkShot.getAbsolutePath()).getDateTakenMillis());
		// The BMP is written as PNG under the same base name. Its row size must match the new
		// file.
		File scan = new File(shrunkDir, "scan.png");
		assertEquals("image/png", bounds(scan).outMimeType);
		assertFalse(new File(shrunkDir, "anim.gif").exists());
		assertFalse(new File(shrunkDir, "small.jpg").exists());
		// Only the PNG and the BMP count as successful, and the BMP output is the second listed
		// path.
		assertEquals(2, prefs().getInt(ImageShrinkerService.DEFAULT_SHARED_NUM_SUCCESSFUL_SHRINKED_IMG_KEY, 0));
		assertEquals(scan.getAbsolutePath(), shrinkPaths().get(1));
		assertEquals(scan.length(), ImageDataDaoUtils.findImageDataWithPath(dao(), scan.getAbsolutePath()).getSize());
		// The BMP's size is taken before the run. Savings count only the two pictures that were
		// shrunk.
		long saved = png.length() - new File(shrunkDir, "shot.png").length() + bmpSize - scan.length();
		assertEquals(saved, prefs().getLong(ImageShrinkerService.DEFAULT_SHARED_MEMORY_SAVED_BYTES_KEY, 0));
	}

	@Test
	public void picturesOfOneNameFromTwoFoldersKeepTwoShrunkCopies() throws Exception {
		File camera = TestDevice.picture(dcim, "a.jpg", 1600, 1200);
		// The same name in two folders: the second output becomes a_1.jpg. The portrait 1200x1600
		// fitted to 800x600 turned gives a width of 600.
		File download = TestDevice.picture(TestDevice.folder(Environment.DIRECTORY_DOWNLOADS, null), "a.jpg", 1200, 1600);
		queueShrink(800, 600, false, camera, download);
		device.runServices();
		File second = new File(shrunkDir, "a_1.jpg");
		assertEquals(800, bounds(new File(shrunkDir, "a.jpg")).outWidth);
		assertEquals(600, bounds(second).outWidth);
		assertEquals(second.getAbsolutePath(), shrinkPaths().get(1));
		assertEquals(600, ImageDataDaoUtils.findImageDataWithPath(dao(), second.getAbsolutePath()).getWidth());
	}

	@Test
	public void deleteOriginalsRemovesFileAndRow() throws Exception {
		File photo = TestDevice.picture(dcim, "photo.jpg", 1600, 1200);
		// Runs the image scanner first so the original has a row in the table to be deleted.
		device.app.startService(new Intent(Constants.BROADCAST_IMAGESCANNER_ACTION_SCAN));
		device.runServices();
		queueShrink(800, 600, true, photo);
		device.runServices();
		// With delete on, both the original file and its row go, while the shrunk copy stays.
		assertFalse(photo.exists());
		assertNull(ImageDataDaoUtils.findImageDataWithPath(dao(), photo.getAbsolutePath()));
		assertTrue(new File(shrunkDir, "photo.jpg").exists());
	}

	@Test
	public void stopDropsTheQueuedPicturesAndSetsThePendingResults() throws Exception {
		File photo = TestDevice.picture(dcim, "photo.jpg", 1600, 1200);
		// An action the service does not act on, used only to create the service and its worker
		// looper.
		device.app.startService(new Intent(device.app, ImageShrinkerService.class)
				.putExtra(ImageShrinkerService.EXTRA_ACTION_KEY, "none"));
		device.runServices();
		// Pausing the worker looper keeps the three shrink requests queued and unprocessed when
		// the stop request arrives.
		Looper worker = ReflectionHelpers.getField(device.service(ImageShrinkerService.class), "mServiceLooper");
		shadowOf(worker).pause();
		queueShrink(800, 600, false, photo, photo, photo);
		device.app.startService(new Intent(device.app, ImageShrinkerService.class)
				.putExtra(ImageShrinkerService.EXTRA_ACTION_KEY, ImageShrinkerService.ACTION_STOP));
		device.runServices();
		// After stop, no output exists, the processed counter is 0, and finished is set.
		assertFalse(new File(shrunkDir, "photo.jpg").exists());
		assertEquals(0, prefs().getInt(ImageShrinkerService.DEFAULT_SHARED_CUR_PROCESSED_IMG_KEY, 0));
		assertTrue(prefs().getBoolean(ImageShrinkerService.DEFAULT_SHARED_SHRINKING_FINISHED_KEY, false));
	}

	@Test
	public void homeShowsProgressWhileShrinking() {
		// Progress "1 of 3" comes from the preferences while the service is reported as running,
		// and the subtext is hidden.
		device.activate();
		shrinkerRunning(true);
		prefs().edit().putInt(ImageShrinkerService.DEFAULT_SHARED_CUR_PROCESSED_IMG_KEY, 1)
				.putInt(ImageShrinkerService.DEFAULT_SHARED_NUM_TOBEPROCESSED_IMAGES_KEY, 3).commit();
		Shrinker home = Robolectric.buildActivity(Shrinker.class).setup().get();
		View tile = home.findViewById(R.id.shrunk_images_tile);
		assertEquals("1 of 3", text(tile, R.id.shrinking_progress_text));
		assertNull(text(tile, R.id.subtext_lbl));

		// The counter is bumped before the started broadcast, so the tile must reread the
		// preferences and show 2 of 3, with a bar whose max is 3 and progress is 2.
		prefs().edit().putInt(ImageShrinkerService.DEFAULT_SHARED_CUR_PROCESSED_IMG_KEY, 2).commit();
		android.support.v4.content.LocalBroadcastManager.getInstance(device.app)
				.sendBroadcast(new Intent(ImageShrinkerService.BROADCAST_SHRINK_STARTED));
		ShadowLooper.idleMainLooper();
		assertEquals("2 of 3", text(tile, R.id.shrinking_progress_text));
		ProgressBar bar = (ProgressBar) tile.findViewById(R.id.shrinking_progress_bar);
		assertEquals(3, bar.getMax());
		assertEquals(2, bar.getProgress());

		// Even when the service is not reported as running, a home screen that is already up still
		// refreshes on the started broadcast.
		shrinkerRunning(false);
		View resumedFirst = Robolectric.buildActivity(Shrinker.class).setup().get().findViewById(R.id.shrunk_images_tile);
		android.support.v4.content.LocalBroadcastManager.getInstance(device.app)
				.sendBroadcast(new Intent(ImageShrinkerService.BROADCAST_SHRINK_STARTED));
		ShadowLooper.idleMainLooper();
		assertEquals("2 of 3", text(resumedFirst, R.id.shrinking_progress_text));
	}

	@Test
	public void resultsDialogUsesCancelWordingAfterStopAndHidesEmptyParts() throws Exception {
		device.activate();
		// 12 queued and 11 successful, with 11 matching paths. No saved bytes are recorded, so the
		// memory-saved row and the share button are expected to be hidden.
		prefs().edit().putInt(ImageShrinkerService.DEFAULT_SHARED_NUM_TOBEPROCESSED_IMAGES_KEY, 12)
				.putInt(ImageShrinkerService.DEFAULT_SHARED_NUM_SUCCESSFUL_SHRINKED_IMG_KEY, 11).commit();
		FileWriter paths = new FileWriter(new File(device.app.getCacheDir(), Constants.SHRINK_IMAGES_PATHS_FILE));
		for (int i = 0; i < 11; i++) {
			paths.write("/p" + i + "\n");
		}
		paths.close();
		shrinkerRunning(true);
		Shrinker home = Robolectric.buildActivity(Shrinker.class).setup().get();
		// Tapping the tile while the service runs brings up an alert. Its positive button is the
		// stop, which switches the results to cancel wording.
		home.findViewById(R.id.shrunk_images_tile).performClick();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		shrinkerRunning(false);
		android.support.v4.content.LocalBroadcastManager.getInstance(device.app)
				.sendBroadcast(new Intent(ImageShrinkerService.BROADCAST_SHRINK_FINISHED));
		ShadowLooper.idleMainLooper();
		DialogFragment results = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("ShrinkingFinishedDialog");
		View content = results.getView();
		assertEquals("11 pictures shrunk", text(content, R.id.textNumShrinkedImages));
		// The not-shrunk count is 12 - 11 = 1, worded with "(stopped)".
		assertEquals("1 picture not shrunk (stopped)", text(content, R.id.textNumNotShrinkedImages));
		assertEquals(View.GONE, content.findViewById(R.id.layoutMemorySaved).getVisibility());
		assertEquals(View.GONE, content.findViewById(R.id.ButtonShare).getVisibility());
	}
}
