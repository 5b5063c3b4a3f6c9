/*
 * Drives the app as a user would. run reads its words from a system property, prepares storage,
 * other apps and pictures, opens the launch or share intent, then alternates act and settle for
 * each word. mStack mirrors Android's back stack: open and close move controllers through their
 * lifecycle and deliver results, settle loops until nothing is starting or finishing, and quiet
 * waits for services, background tasks and the main looper. Each settled screen is printed and
 * saved by show and savePng.
 */
package com.ixvozo.shrinker.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.ixvozo.shrinker.TestDevice;
import com.ixvozo.shrinker.android.activity.BaseRefreshActionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

/**
 * One run of the app for the start command. The run plays the rest of the device: storage, the
 * media store, other apps (Chat, Mail, Browser), the activity stack with its results, and starting
 * the services and activities the app asks for; TestDevice does the parts that tests share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShrinkerRun {

	/**
	 * StartShrinker sets this property before JUnit loads the class, and run reads it back.
	 */
	static final String ARGUMENTS_PROPERTY = "shrinker.start.arguments";

	/** An activity on the stack (no controller: another app's screen), with its request code. */
	private static final class Started {
		final ActivityController<? extends Activity> controller;
		/**
		 * -1 when the starter asked for no result; close delivers a result only for 0 or more.
		 */
		final int requestCode;

		Started(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	private final TestDevice mDevice = new TestDevice();
	/** The started activities, the top one last. */
	private final List<Started> mStack = new ArrayList<Started>();
	/**
	 * Counts printed screens, other apps' included, to number them and to name their PNGs.
	 */
	private int mScreen;
	/**
	 * How many of the app's toasts were already printed, so quiet prints each toast once.
	 */
	private int mToasts;

	@Test
	public void run() throws Exception {
		String joined = System.getProperty(ARGUMENTS_PROPERTY, "");
		// The words were joined with newlines; an empty property means no words, because splitting
		// an empty string would give one empty word.
		String[] arguments = joined.isEmpty() ? new String[0] : joined.split("\n");
		// Screens from an earlier run are removed so the folder holds only this run's PNGs;
		// listFiles is null when the folder does not exist yet.
		File[] oldScreens = new File("target/screens").listFiles();
		for (int i = 0; oldScreens != null && i < oldScreens.length; i++) {
			oldScreens[i].delete();
		}
		mDevice.mountStorage();
		mDevice.installApp("com.example.chat", "com.example.chat.Send", "Chat", "image/*", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
		mDevice.installApp("com.example.mail", "com.example.mail.Compose", "Mail", "image/*", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
		// Mail is installed once more so it answers text/plain shares as well as images; Browser
		// likewise takes both http and https.
		mDevice.installApp("com.example.mail", "com.example.mail.Compose", "Mail", "text/plain", Intent.ACTION_SEND);
		mDevice.installApp("com.example.browser", "com.example.browser.Browse", "Browser", "http", Intent.ACTION_VIEW);
		mDevice.installApp("com.example.browser", "com.example.browser.Browse", "Browser", "https", Intent.ACTION_VIEW);
		File camera = TestDevice.folder(Environment.DIRECTORY_DCIM, "Camera");
		if (arguments.length > 0) {
			// The first word is a folder on the host whose pictures go into DCIM/Camera.
			copyPictures(new File(arguments[0]), camera);
		}
		int first = 1;
		Intent launch = mDevice.app.getPackageManager().getLaunchIntentForPackage(mDevice.app.getPackageName());
		if (arguments.length > 1 && arguments[1].startsWith("share:")) {
			// A second word such as share:a.jpg,b.jpg replaces the launch with a share of those
			// camera pictures, and the taps start after it; e.g. [pics, share:a.jpg, Next] shares
			// a.jpg and then taps Next.
			launch = share(camera, arguments[first++].substring("share:".length()).split(","));
		}
		open(launch, -1);
		settle();
		// Stops once the app has no screen left, so any remaining words are ignored.
		for (int i = first; i < arguments.length && !mStack.isEmpty(); i++) {
			System.out.println("> " + arguments[i]);
			act(top().controller.get(), arguments[i]);
			settle();
		}
		if (mStack.isEmpty()) {
			System.out.println("(the app has no screen left: the run ends)");
		}
	}

	/** SEND or SEND_MULTIPLE of the pictures' media-store URIs, as another app's share starts the app. */
	private Intent share(File folder, String[] names) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String name : names) {
			uris.add(mDevice.mediaStore.uriFor(new File(folder, name)));
		}
		Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
				.setType("image/*").setPackage(mDevice.app.getPackageName());
		return uris.size() == 1 ? intent.putExtra(Intent.EXTRA_STREAM, uris.get(0))
				: intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	}

	private Started top() {
		// Throws on an empty stack, so every caller checks mStack first.
		return mStack.get(mStack.size() - 1);
	}

	/**
	 * Plays the device until the app waits for the user: opens what the app started, brings back
	 * the screen beneath one that finished with its result, shows the top screen and lets the app
	 * run a moment (the splash opening the next screen).
	 */
	private void settle() throws Exception {
		// waited records that the top screen was already shown and given two seconds. A second
		// pass with nothing new then returns, and any screen opened or closed resets it.
		boolean waited = false;
		while (!mStack.isEmpty()) {
			quiet();
			ShadowActivity.IntentForResult next = shadowOf(top().controller.get()).getNextStartedActivityForResult();
			// Screens below the top that finished are destroyed and dropped without being shown,
			// such as a splash that finished after starting the next screen.
			for (int i = mStack.size() - 2; i >= 0; i--) {
				if (mStack.get(i).controller.get().isFinishing()) {
					mStack.remove(i).controller.destroy();
				}
			}
			// A screen the top one started is opened before the top's own finishing is handled, so
			// a screen that starts another and then finishes still leads to the new one.
			if (next != null) {
				open(next.intent, next.requestCode);
			} else if (top().controller.get().isFinishing()) {
				close();
			} else if (!waited) {
				show(top().controller.get());
				// Moves the main looper's clock on by two seconds so delayed posts such as a
				// splash timer run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				waited = true;
				continue;
			} else {
				return;
			}
			waited = false;
		}
	}

	/** Runs the services, the background tasks and the main thread until all of them are idle. */
	private void quiet() throws Exception {
		// The support library's loaders use their own executor, read by reflection, and it is
		// checked alongside AsyncTask's pool.
		Object loaders = ReflectionHelpers.getStaticField(Class.forName("android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
		int calm = 0;
		// Idle must be seen on two passes in a row, 25 ms apart, because a finishing task may post
		// to the main looper or start a service just after a check.
		while (calm < 2) {
			mDevice.runServices();
			Thread.sleep(25);
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			for (Object executor : new Object[] { AsyncTask.THREAD_POOL_EXECUTOR, loaders }) {
				ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
				// More tasks than completed tasks means one is still queued or running.
				busy |= pool.getTaskCount() > pool.getCompletedTaskCount();
			}
			calm = busy ? 0 : calm + 1;
		}
		List<Toast> toasts = shadowOf(mDevice.app).getShownToasts();
		for (; mToasts < toasts.size(); mToasts++) {
			// The toast's text is read from its shadow's field by reflection.
			System.out.println("[toast] " + ReflectionHelpers.getField(Shadow.extract(toasts.get(mToasts)), "text"));
		}
	}

	/** Opens the activity that the intent resolves to, as Android would, above the current one. */
	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) throws Exception {
		ResolveInfo info = mDevice.app.getPackageManager().resolveActivity(intent, 0);
		// An intent that no installed app resolves is reported and ignored, leaving the stack
		// unchanged.
		if (info == null) {
			System.out.println("(no app on the device opens " + intent + ")");
			return;
		}
		Started below = mStack.isEmpty() ? null : top();
		// The screen below is paused before the new one is built and stopped after it, following
		// Android's order.
		if (below != null) {
			below.controller.pause();
		}
		String name = info.activityInfo.name;
		// Only with CLEAR_TOP is the stack searched for a screen of the same class, and the lowest
		// match is reused.
		for (int i = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < mStack.size(); i++) {
			if (mStack.get(i).controller.get().getClass().getName().equals(name)) {
				// CLEAR_TOP with SINGLE_TOP: the screens above end, this one comes back with the intent
				while (mStack.size() > i + 1) {
					mStack.remove(mStack.size() - 1).controller.stop().destroy();
				}
				top().controller.restart().newIntent(intent).resume();
				return;
			}
		}
		boolean otherApp = !info.activityInfo.packageName.equals(mDevice.app.getPackageName());
		// Another app's screen is pushed without a controller and closed at once below, so the top
		// entry always has a controller once open returns.
		mStack.add(new Started(otherApp ? null
				: Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup(), requestCode));
		if (below != null) {
			below.controller.stop();
		}
		if (otherApp) {
			showOtherApp(String.valueOf(info.loadLabel(mDevice.app.getPackageManager())), intent);
			// With nothing run to set a result, close hands a requester RESULT_CANCELED with no
			// data.
			close();
		}
	}

	/** Ends the top screen; the one beneath comes back, with its result when it asked for one. */
	private void close() {
		// The leaving screen is paused, the one beneath is restarted, given its result and
		// resumed, and only then is the leaving screen stopped and destroyed.
		Started top = mStack.remove(mStack.size() - 1);
		if (top.controller != null) {
			top.controller.pause();
		}
		if (!mStack.isEmpty()) {
			ActivityController<? extends Activity> below = top().controller.restart();
			if (top.requestCode >= 0) {
				ShadowActivity result = top.controller == null ? null : shadowOf(top.controller.get());
				shadowOf(below.get()).callOnActivityResult(top.requestCode,
						result == null ? Activity.RESULT_CANCELED : result.getResultCode(),
						result == null ? null : result.getResultIntent());
			}
			below.resume();
		}
		if (top.controller != null) {
			top.controller.stop().destroy();
		}
	}

	/** Another app's screen: what it was given (Back then returns to the app). */
	@SuppressWarnings("unchecked")
	private void showOtherApp(String label, Intent intent) {
		// Numbered in the same sequence as the app's own screens.
		System.out.println("== screen " + (++mScreen) + ": " + label + " (other app)");
		String[][] lines = { { "action", intent.getAction() }, { "type", intent.getType() },
				{ "data", intent.getDataString() }, { "subject", intent.getStringExtra(Intent.EXTRA_SUBJECT) },
				{ "text", intent.getStringExtra(Intent.EXTRA_TEXT) } };
		for (String[] line : lines) {
			// Only the fields that the intent carries are printed.
			if (line[1] != null) {
				System.out.println("   " + line[0] + ": " + line[1]);
			}
		}
		Object stream = intent.getExtras() == null ? null : intent.getExtras().get(Intent.EXTRA_STREAM);
		// EXTRA_STREAM holds a list for SEND_MULTIPLE and one Uri for SEND; both become a list
		// here.
		List<Object> streams = stream instanceof List ? (List<Object>) stream
				: stream == null ? Collections.emptyList() : Collections.singletonList(stream);
		for (Object uri : streams) {
			File file = new File(((Uri) uri).getPath());
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// inJustDecodeBounds fills only outWidth and outHeight, without decoding the pixels.
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), bounds);
			System.out.println("   stream: " + file.getName() + ", " + file.length() + " bytes, "
					+ bounds.outWidth + "x" + bounds.outHeight);
		}
	}

	/** The open dialog of that activity, if it shows one. */
	private static Dialog dialogOf(Activity activity) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Newest dialogs are checked first. A dialog's context is unwrapped layer by layer,
		// because a dialog may hold a wrapper around its activity rather than the activity itself.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Context context = dialogs.get(i).getContext();
			while (context != activity && context instanceof ContextWrapper) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			if (dialogs.get(i).isShowing() && context == activity) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	private void show(Activity activity) throws IOException {
		String name = activity.getClass().getSimpleName();
		System.out.println("== screen " + (++mScreen) + ": " + name + " \"" + activity.getTitle() + "\"");
		// Only text views with non-empty text are listed.
		Predicate<View> text = view -> view instanceof TextView && ((TextView) view).getText().length() > 0;
		List<View> views = collect(activity.getWindow().getDecorView(), text, new ArrayList<View>());
		Dialog dialog = dialogOf(activity);
		if (dialog != null) {
			// A null entry marks where the dialog's views begin and prints as [dialog].
			views.add(null);
			collect(dialog.getWindow().getDecorView(), text, views);
		}
		for (View view : views) {
			System.out.println("   " + (view == null ? "[dialog]" : ((TextView) view).getText()));
		}
		// For screen 3 of Shrinker the name is 03-Shrinker, which keeps the PNGs in screen order.
		System.out.println("   (saved " + savePng(activity, dialog, String.format("%02d-%s", mScreen, name)) + ")");
	}

	/** Draws the activity's window, and the dialog's above it, into target/screens/NAME.png. */
	static String savePng(Activity activity, Dialog dialog, String name) throws IOException {
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, name + ".png");
		View root = activity.getWindow().getDecorView();
		// At least one pixel each way, because createBitmap rejects a zero size, as with a window
		// that has not been laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		// White first, since pixels the window does not draw would otherwise stay transparent.
		bitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null) {
			// the dialog's own window, dimming the screen behind it as Android does
			View window = dialog.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			// Centres the dialog; e.g. a 480-wide screen and a 300-wide dialog shift it 90 pixels
			// right.
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		OutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return png.getPath();
	}

	/** The shown views of the tree that the test accepts, depth first. */
	private static List<View> collect(View view, Predicate<View> test, List<View> into) {
		if (view.isShown() && test.test(view)) {
			into.add(view);
		}
		// A view that is not shown has none of its children visited either.
		for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), test, into);
		}
		return into;
	}

	/**
	 * One word of the run: back, long:TEXT, id:NAME, type:TEXT=NEW, else a tap on a view that
	 * reads the text (a link inside a text clicks that link), in the open dialog first, else the
	 * menu item with that title.
	 */
	private static void act(Activity activity, String word) {
		// The dialog is found first, so back closes it before the screen, and taps search its
		// views before the screen's.
		Dialog dialog = dialogOf(activity);
		if (word.equals("back")) {
			if (dialog != null) {
				dialog.onBackPressed();
			} else {
				activity.onBackPressed();
			}
			return;
		}
		// Strips the prefix; e.g. type:Width=800 leaves Width=800.
		String text = word.replaceFirst("^(long|id|type):", "");
		Predicate<View> test;
		if (word.startsWith("id:")) {
			// The id name is looked up among the app's own id resources.
			int id = activity.getResources().getIdentifier(text, "id", activity.getPackageName());
			test = view -> view.getId() == id;
		} else if (word.startsWith("type:")) {
			String field = text.substring(0, text.lastIndexOf('='));
			// The field is found by its current text, the part before the last =, so type:=NEW
			// finds an empty field.
			test = view -> view instanceof EditText && field.equals(((EditText) view).getText().toString());
		} else {
			test = view -> view instanceof TextView && (text.equals(((TextView) view).getText().toString()) || link(view, text) != null);
		}
		List<View> views = new ArrayList<View>();
		if (dialog != null) {
			collect(dialog.getWindow().getDecorView(), test, views);
		}
		// The dialog's matches come first because collect appends the screen's after them; the
		// first view that press accepts ends the search.
		for (View view : collect(activity.getWindow().getDecorView(), test, views)) {
			if (press(view, word, text)) {
				return;
			}
		}
		// Only BaseRefreshActionActivity gives its menu, so other screens have no menu fallback.
		Menu menu = activity instanceof BaseRefreshActionActivity ? ((BaseRefreshActionActivity) activity).getOptionsMenu() : null;
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (text.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				((BaseRefreshActionActivity) activity).onOptionsItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("nothing reads \"" + text + "\" on " + activity.getClass().getSimpleName());
	}

	/** Acts on the view as the word says; false when neither it nor a view around it takes that. */
	private static boolean press(View view, String word, String text) {
		if (word.startsWith("type:")) {
			view.requestFocus();
			((EditText) view).setText(text.substring(text.lastIndexOf('=') + 1));
			return true;
		}
		ClickableSpan link = link(view, text);
		if (link != null) {
			link.onClick(view);
			return true;
		}
		boolean longPress = word.startsWith("long:");
		// Walks up from the view to the first clickable ancestor, so a label inside a clickable
		// row taps the row. A view directly in an AdapterView becomes an item click at its
		// position; the clickable check comes first.
		for (View child = view; child != null; child = child.getParent() instanceof View ? (View) child.getParent() : null) {
			if (longPress ? child.isLongClickable() : child.isClickable()) {
				if (longPress) {
					child.performLongClick();
				} else {
					child.performClick();
				}
				return true;
			} else if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				if (longPress) {
					list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
				} else {
					list.performItemClick(child, position, list.getItemIdAtPosition(position));
				}
				return true;
			}
		}
		return false;
	}

	/** The link in that view's text whose words are the text, if any. */
	private static ClickableSpan link(View view, String text) {
		CharSequence content = view instanceof TextView ? ((TextView) view).getText() : null;
		if (content instanceof Spanned) {
			Spanned spanned = (Spanned) content;
			for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
				// Only a span covering exactly the text matches, not a span that merely contains
				// it.
				if (text.equals(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString())) {
					return span;
				}
			}
		}
		return null;
	}

	private static void copyPictures(File from, File to) throws IOException {
		File[] files = from.listFiles();
		// listFiles is null when the path is missing or is not a folder.
		if (files == null) {
			throw new IOException("no such folder: " + from);
		}
		for (File file : files) {
			if (file.isFile()) {
				Files.copy(file.toPath(), new File(to, file.getName()).toPath());
			} else if (file.isDirectory() && new File(to, file.getName()).mkdir()) {
				copyPictures(file, new File(to, file.getName()));
			}
		}
	}
}
