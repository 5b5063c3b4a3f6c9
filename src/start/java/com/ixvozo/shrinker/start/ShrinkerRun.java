package com.ixvozo.shrinker.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.ixvozo.shrinker.TestDevice;
import com.ixvozo.shrinker.android.activity.BaseRefreshActionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * One run of the app for the start command; the device's part (storage, media store, starting the
 * services and activities the app asks for) is played by TestDevice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShrinkerRun {

	static final String ARGUMENTS_PROPERTY = "shrinker.start.arguments";

	private final TestDevice mDevice = new TestDevice();
	private int mScreen;

	@Test
	public void run() throws Exception {
		String joined = System.getProperty(ARGUMENTS_PROPERTY, "");
		String[] arguments = joined.isEmpty() ? new String[0] : joined.split("\n");
		mDevice.mountStorage();
		if (arguments.length > 0) {
			copyPictures(new File(arguments[0]), TestDevice.folder(Environment.DIRECTORY_DCIM, "Camera"));
		}
		Intent launch = mDevice.app.getPackageManager().getLaunchIntentForPackage(mDevice.app.getPackageName());
		Activity current = start(launch);
		show(current);
		current = settle(current);
		for (int i = 1; i < arguments.length; i++) {
			System.out.println("> tap \"" + arguments[i] + "\"");
			tap(current, arguments[i]);
			mDevice.idle();
			current = follow(current);
			show(current);
			current = settle(current);
		}
	}

	/** Follows the screens that open by themselves, like the splash opening the next one. */
	private Activity settle(Activity current) throws Exception {
		Activity next;
		while ((next = follow(current)) != current) {
			show(next);
			current = next;
		}
		return current;
	}

	/** Runs what the app started and waits the splash delay, then opens the activity it asked for. */
	private Activity follow(Activity from) throws Exception {
		mDevice.runServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		mDevice.runServices();
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? from : start(next);
	}

	private Activity start(Intent intent) throws Exception {
		String name = mDevice.app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		@SuppressWarnings("unchecked")
		Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
		mDevice.runServices();
		return activity;
	}

	private void show(Activity activity) throws IOException {
		String name = activity.getClass().getSimpleName();
		System.out.println("== screen " + (++mScreen) + ": " + name + " \"" + activity.getTitle() + "\"");
		List<String> texts = new ArrayList<String>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && !dialog.isShowing()) {
			dialog = null;
		}
		if (dialog != null) {
			texts.add("[dialog]");
			collectTexts(dialog.getWindow().getDecorView(), texts);
		}
		for (String text : texts) {
			System.out.println("   " + text);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, String.format("%02d-%s.png", mScreen, name));
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null) {
			// the dialog's own window, dimming the screen behind it as Android does
			View window = dialog.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		OutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   (saved " + png.getPath() + ")");
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Taps the view that reads the text, in the open dialog first, else the menu item with that title. */
	private static void tap(Activity activity, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
		if (view == null) {
			view = find(activity.getWindow().getDecorView(), text);
		}
		for (View child = view; child != null; child = child.getParent() instanceof View ? (View) child.getParent() : null) {
			if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				return;
			} else if (child.isClickable()) {
				child.performClick();
				return;
			}
		}
		Menu menu = activity instanceof BaseRefreshActionActivity ? ((BaseRefreshActionActivity) activity).getOptionsMenu() : null;
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (text.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				((BaseRefreshActionActivity) activity).onOptionsItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("nothing reads \"" + text + "\" on " + activity.getClass().getSimpleName());
	}

	private static View find(View root, String text) {
		return TestDevice.find(root, view -> view.isShown() && view instanceof TextView
				&& text.equals(((TextView) view).getText().toString()));
	}

	private static void copyPictures(File from, File to) throws IOException {
		File[] files = from.listFiles();
		if (files == null) {
			throw new IOException("no such folder: " + from);
		}
		for (File file : files) {
			if (file.isFile()) {
				Files.copy(file.toPath(), new File(to, file.getName()).toPath());
			}
		}
	}
}
