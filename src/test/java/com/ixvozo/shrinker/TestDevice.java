/*
 * Simulates the device in Robolectric tests and drives it. The constructor clears static
 * singletons, and mountStorage marks external storage mounted and registers the media store
 * provider. The static helpers write image files into the public folders. runServices pops the
 * services the app started and keeps one ServiceController per class in mServices, so it must run
 * before service() or idle can see them. idle then pumps those services' worker loopers and the
 * main looper, while next, attrs, inflated and find build and search activities and views.
 */
package com.ixvozo.shrinker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ixvozo.host.MediaStoreProvider;
import com.ixvozo.shrinker.android.service.ClearableIntentService;
import com.ixvozo.shrinker.data.DbHelper;
import com.ixvozo.toolkit.TKService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.zip.CRC32;

/**
 * Plays the device's part in tests: storage, the media store, other apps, and starting the
 * services and activities that the app asks for, the way Android resolves them.
 */
public final class TestDevice {

	public final Application app = RuntimeEnvironment.getApplication();
	public MediaStoreProvider mediaStore;
	/**
	 * One controller per service class, keyed by class name, so later intents reach the same
	 * running instance; insertion order fixes the order in which idle pumps them.
	 */
	private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<String, ServiceController<? extends Service>>();

	/** A new device runs a new process: statics such as the database helper start empty. */
	public TestDevice() {
		// These static singletons would otherwise keep an instance from an earlier test, tied to
		// that test's application.
		ReflectionHelpers.setStaticField(DbHelper.class, "mInstance", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	public TestDevice mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// mediaStore stays null until this runs; "media" is the authority of MediaStore content
		// URIs, so the app's resolver reaches this provider.
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		return this;
	}

	public void activate() {
		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so the flag is set before the
		// caller's next step.
		app.getSharedPreferences(Constants.GENERAL_PREFERENCES_FILENAME, 0).edit()
				.putBoolean(Constants.ACTIVATION_PREFERENCE_KEY, true).commit();
	}

	public static File folder(String type, String child) {
		File dir = Environment.getExternalStoragePublicDirectory(type);
		// A null child gives the public folder itself; mkdirs does nothing when the folder exists,
		// so repeated calls are harmless.
		if (child != null) {
			dir = new File(dir, child);
		}
		dir.mkdirs();
		return dir;
	}

	/** A picture like a photo: smooth colours with fine grain, so shrinking it saves bytes. */
	public static File picture(File dir, String name, int width, int height) throws IOException {
		// Seeded from the name, so the same name gives the same pixels and file size on every run.
		Random random = new Random(name.hashCode());
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Red rises across the width, green down the height, and blue is random in 96 to
				// 159; for width 200, x = 100 gives red 100 * 255 / 200 = 127.
				pixels[y * width + x] = Color.rgb(x * 255 / width, y * 255 / height, 96 + random.nextInt(64));
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		// Only a lower-case ".png" ending gives PNG; any other name, ".gif" or ".PNG" included,
		// gets JPEG bytes, and the quality 90 matters only for JPEG.
		Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		bitmap.compress(format, 90, out);
		out.close();
		return file;
	}

	public static File jpegWithExif(File dir, String name, int width, int height, String dateTime, String make)
			throws IOException {
		// The name must not end in ".png", or picture writes PNG bytes rather than a JPEG.
		File file = picture(dir, name, width, height);
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		// DATETIME is expected in the EXIF form "yyyy:MM:dd HH:mm:ss", the form MediaStoreProvider
		// parses for DATE_TAKEN; saveAttributes rewrites the file.
		exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
		exif.setAttribute(ExifInterface.TAG_MAKE, make);
		exif.saveAttributes();
		return file;
	}

	/** A PNG with a tEXt chunk after its header, where ImageMagick keeps its dates. */
	public static File pngWithText(File dir, String name, int width, int height, String keyword, String text)
			throws IOException {
		// The name must end in ".png" so that picture writes PNG bytes, whose first 33 are the
		// 8-byte signature and the 25-byte IHDR chunk (length, type, 13 data bytes, CRC); the new
		// chunk goes right after them.
		byte[] png = Files.readAllBytes(picture(dir, name, width, height).toPath());
		// The type leads these bytes because the CRC covers type and data, while the length field
		// counts data only, hence chunk.length - 4: keyword "k" and text "v" give 7 bytes and
		// length 3.
		byte[] chunk = ("tEXt" + keyword + "\0" + text).getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(chunk);
		// Eight more bytes for the chunk's length and CRC fields.
		ByteBuffer data = ByteBuffer.allocate(png.length + chunk.length + 8);
		// ByteBuffer writes big-endian, as PNG requires, and the int cast keeps the CRC's 32 bits.
		data.put(png, 0, 33).putInt(chunk.length - 4).put(chunk).putInt((int) crc.getValue()).put(png, 33, png.length - 33);
		return Files.write(new File(dir, name).toPath(), data.array()).toFile();
	}

	/** A 24-bit BMP with a byte pattern, written by hand since Android encodes no BMP. */
	public static File bmp(File dir, String name, int width, int height) throws IOException {
		// Each row is padded to a multiple of 4 bytes: width 5 needs 15 bytes, and (15 + 3) & ~3
		// gives 16.
		int rowSize = (width * 3 + 3) & ~3;
		// The 14-byte file header and the 40-byte info header come first, then the rows; BMP
		// fields are little-endian.
		ByteBuffer data = ByteBuffer.allocate(54 + rowSize * height).order(ByteOrder.LITTLE_ENDIAN);
		// Signature, total file size, a reserved zero, and the offset 54 where the rows begin.
		data.put((byte) 'B').put((byte) 'M').putInt(data.capacity()).putInt(0).putInt(54);
		// Info header size, width, a positive height (rows stored bottom up), one plane, 24 bits a
		// pixel, no compression, data size, resolution in pixels per metre both ways, and zero
		// colour counts.
		data.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24).putInt(0)
				.putInt(rowSize * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < rowSize; x++) {
				// Padding bytes are filled too; the cast wraps the value into a byte.
				data.put((byte) (x * 7 + y));
			}
		}
		return Files.write(new File(dir, name).toPath(), data.array()).toFile();
	}

	/** A GIF file: a header with its size, enough for the scanner and the shrinker to see its type. */
	public static File gif(File dir, String name) throws IOException {
		// GIF89a signature, a 10 by 10 screen as little-endian 16-bit values, zero flags,
		// background and aspect, then the ';' trailer with no image block.
		byte[] header = { 'G', 'I', 'F', '8', '9', 'a', 10, 0, 10, 0, 0, 0, 0, ';' };
		return Files.write(new File(dir, name).toPath(), header).toFile();
	}

	/** Installs another app with an activity that takes the given actions of that type (or URL scheme). */
	public void installApp(String packageName, String activityName, String label, String type, String... actions) {
		ComponentName component = new ComponentName(packageName, activityName);
		// An already installed component keeps its info, so a second call relabels it and adds
		// more filters.
		ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		info.nonLocalizedLabel = label;
		info.applicationInfo.nonLocalizedLabel = label;
		for (String action : actions) {
			IntentFilter filter = new IntentFilter(action);
			// startActivity treats implicit intents as carrying CATEGORY_DEFAULT, so a filter
			// without it would not match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			try {
				if (type.contains("/")) {
					filter.addDataType(type);
				} else {
					filter.addDataScheme(type);
				}
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new IllegalArgumentException(e);
			}
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
		}
	}

	/** Starts, as Android would, every service that the app asked for, and waits until they are idle. */
	@SuppressWarnings("unchecked")
	public void runServices() throws Exception {
		Intent intent;
		int startId = 1;
		// Pops the oldest started intent. Intents started during this loop are picked up too, but
		// those started by work that idle runs wait for the next call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// An explicit intent names its class; an implicit one must match a service the package
			// manager knows.
			String name = intent.getComponent() != null ? intent.getComponent().getClassName()
					: app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			ServiceController<? extends Service> controller = mServices.get(name);
			if (controller == null) {
				// onCreate runs once per class, as for a service already running on a device.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				mServices.put(name, controller);
			}
			// startId counts from 1 again on each call.
			controller.withIntent(intent).startCommand(0, startId++);
		}
		idle();
	}

	public Service service(Class<? extends Service> type) {
		ServiceController<? extends Service> controller = mServices.get(type.getName());
		return controller == null ? null : controller.get();
	}

	/** Lets the services' worker threads and the main thread run until nothing is left to do. */
	public void idle() {
		// Runs a fixed three rounds because a worker can post to the main thread, which can start
		// more work; a longer chain stays pending.
		for (int round = 0; round < 3; round++) {
			for (ServiceController<? extends Service> controller : mServices.values()) {
				if (controller.get() instanceof ClearableIntentService) {
					// The looper fields are read by name, so renaming them breaks this; services
					// of other types are not pumped.
					Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
					shadowOf(looper).idle();
				} else if (controller.get() instanceof TKService) {
					HandlerThread thread = ReflectionHelpers.getField(controller.get(), "mThread");
					shadowOf(thread.getLooper()).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens, as Android would, the activity that the given one asked for last. */
	public <T extends Activity> T next(Activity from, Class<T> expected) {
		// Pops the oldest activity started from that one; the intent must be explicit, since its
		// component is read.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity was started from " + from);
		}
		if (!intent.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("started " + intent.getComponent() + ", not " + expected.getName());
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	public static ResolveInfo resolveActivity(Intent intent) {
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
	}

	/** Attributes as a caller's layout gives them: pairs of the app's attribute names and values. */
	public static AttributeSet attrs(String... pairs) {
		Application app = RuntimeEnvironment.getApplication();
		AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		// Names are looked up as attr resources of the app's package; pairs must have even length,
		// and an unknown name gives id 0.
		for (int i = 0; i < pairs.length; i += 2) {
			builder.addAttribute(app.getResources().getIdentifier(pairs[i], "attr", app.getPackageName()), pairs[i + 1]);
		}
		return builder.build();
	}

	/** Adds the children a caller's layout gives, then finishes the inflation as the inflater would. */
	public static <T extends ViewGroup> T inflated(T parent, View... children) {
		for (View child : children) {
			parent.addView(child);
		}
		// onFinishInflate is protected, so reflection calls it; Method.invoke still runs the
		// parent class's own override.
		ReflectionHelpers.callInstanceMethod(View.class, parent, "onFinishInflate");
		return parent;
	}

	/** The first view of that type in the tree, depth first. */
	public static <T extends View> T find(View view, Class<T> type) {
		return type.cast(find(view, type::isInstance));
	}

	/** The first view in the tree that the test accepts, depth first. */
	public static View find(View view, Predicate<View> test) {
		// Pre-order: the view is tested before its children, and the first match ends the search.
		if (test.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Lets the main thread and background tasks run until the condition holds (at most 10 s). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Wall-clock time, since background threads run for real while this thread sleeps.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// Checked after each idle and before the timeout test, so the condition gets at least
			// one check.
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
		}
	}
}
