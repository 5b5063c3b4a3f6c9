/*
 * Calls the shared commons and toolkit classes directly, with the test acting as their calling
 * app. It covers size formatting, file and asset reads, and service and process checks through
 * shadowed system services. It also covers the single-choice dialog and the spinner built on it,
 * the home tile and result widgets, small views, the refresh action provider, raw resource loading
 * and the toolkit message handler. Widgets get their attributes from TestDevice.attrs and their
 * children through TestDevice.inflated rather than layout files, so each test supplies exactly the
 * child views whose ids the widget looks up.
 */
package com.ixvozo.shrinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvozo.commons.TwoStatePreferenceWrapper;
import com.ixvozo.commons.dialog.SimpleProgressDialog;
import com.ixvozo.commons.utils.ApplicationUtils;
import com.ixvozo.commons.utils.FileUtils;
import com.ixvozo.commons.utils.ServiceUtils;
import com.ixvozo.commons.utils.StringFormatUtils;
import com.ixvozo.commons.widget.CustomListSingleChoiceDialogFragment;
import com.ixvozo.commons.widget.CustomSpinner;
import com.ixvozo.commons.widget.FakeActionView;
import com.ixvozo.commons.widget.HomeLayout;
import com.ixvozo.commons.widget.HomeResult;
import com.ixvozo.commons.widget.HomeTile;
import com.ixvozo.commons.widget.ReceiverObserver;
import com.ixvozo.commons.widget.RefreshActionProvider;
import com.ixvozo.commons.widget.SpannedYellowTextView;
import com.ixvozo.toolkit.ITKSvc;
import com.ixvozo.toolkit.RawResourceLoader;
import com.ixvozo.toolkit.TKSvcHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The commons and toolkit library calls, with the test as their caller. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private final TestDevice device = new TestDevice();
	/**
	 * The test device's application, shared by all the widgets built here.
	 */
	private final Context context = device.app;

	/**
	 * A bare TextView carrying the id a widget looks up, used as that widget's child.
	 */
	private TextView textView(int id) {
		TextView view = new TextView(context);
		view.setId(id);
		return view;
	}

	@Test
	public void fileSizesFollowTheUnitSteps() {
		// Values up to 900 stay in bytes, and 901 switches to kB: 901 / 1024 = 0.8799, shown as
		// 0.88.
		assertEquals("3 B", StringFormatUtils.formatShortFileSize(context, 3));
		assertEquals("900 B", StringFormatUtils.formatShortFileSize(context, 900));
		assertEquals("0.88 kB", StringFormatUtils.formatShortFileSize(context, 901));
		assertEquals("555 kB", StringFormatUtils.formatShortFileSize(context, 555 * 1024));
		// 1111490 / 1048576 = 1.06 MB; whole values drop the decimals, as in 1 GB and 2 TB.
		assertEquals("1.06 MB", StringFormatUtils.formatShortFileSize(context, 1111490));
		assertEquals("1 GB", StringFormatUtils.formatShortFileSize(context, 1024L * 1024 * 1024));
		assertEquals("2 TB", StringFormatUtils.formatShortFileSize(context, 2L * 1024 * 1024 * 1024 * 1024));
		// The custom pattern puts the number at {0} and the unit at {1}: 1536 kB is 1.5 MB, giving
		// "MB=1.5".
		assertEquals("MB=1.5", StringFormatUtils.formatShortFileSizeCustom(context, 1536 * 1024, "{1}={0}"));
	}

	@Test
	public void filesAssetsServicesAndAppStateAreRead() throws Exception {
		assertTrue(FileUtils.loadAssetString(context, "default/defaultAppResolutions.json").startsWith("["));
		// A missing asset or file reads as an empty string rather than throwing.
		assertEquals("", FileUtils.loadAssetString(context, "default/missing.json"));
		File file = new File(context.getCacheDir(), "note.txt");
		Files.write(file.toPath(), "hello".getBytes());
		assertEquals("hello", FileUtils.readFileIntoString(file));
		assertEquals("", FileUtils.readFileIntoString(new File(context.getCacheDir(), "none.txt")));

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The check matches on the service class name alone; the component's package, other.app,
		// does not matter.
		assertFalse(ServiceUtils.isMyServiceRunning(TKSvcHandler.class, context));
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName("other.app", TKSvcHandler.class.getName());
		shadowOf(activityManager).setServices(Collections.singletonList(service));
		assertTrue(ServiceUtils.isMyServiceRunning(TKSvcHandler.class, context));

		// Foreground state comes from this package's process importance. Changing it on the same
		// object flips the answer without setting the list again.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(activityManager).setProcesses(Collections.singletonList(process));
		assertTrue(ApplicationUtils.isAppInForeground(context));
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		assertFalse(ApplicationUtils.isAppInForeground(context));

		File apk = new File(context.getApplicationInfo().sourceDir);
		// The install time is the APK file's modification time, and 0 for a package that is not
		// installed.
		assertEquals(apk.lastModified(), ApplicationUtils.applicationInstallationTime(context, context.getPackageName()));
		assertEquals(0, ApplicationUtils.applicationInstallationTime(context, "no.such.app"));
	}

	/** A fragment that takes the single-choice dialog's answer, as the images list does. */
	public static class ChoiceCaller extends Fragment {
		/**
		 * Stays -1 until a result arrives; a result that is not OK, or that carries another
		 * request code, sets -2.
		 */
		int picked = -1;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			picked = resultCode == Activity.RESULT_OK && requestCode == 5 ? data.getIntExtra("position", -1) : -2;
		}
	}

	@Test
	public void dialogsShowTheirTitleAndReturnThePick() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SimpleProgressDialog.newInstance("Working").show(activity.getSupportFragmentManager(), "progress");
		ShadowLooper.idleMainLooper();
		Fragment progress = activity.getSupportFragmentManager().findFragmentByTag("progress");
		assertEquals("Working", ((TextView) progress.getView().findViewById(com.ixvozo.commons.R.id.title)).getText().toString());

		ChoiceCaller caller = new ChoiceCaller();
		activity.getSupportFragmentManager().beginTransaction().add(caller, "caller").commit();
		// Index 1 is the preselected entry. The caller is the target with request code 5, so the
		// pick comes back through its onActivityResult.
		CustomListSingleChoiceDialogFragment choice = new CustomListSingleChoiceDialogFragment(new String[] { "One", "Two", "Three" },
				R.string.sort_by, R.drawable.dialog_sort_by_icon, 1);
		choice.setTargetFragment(caller, 5);
		choice.show(activity.getSupportFragmentManager(), "choice");
		ShadowLooper.idleMainLooper();
		assertEquals("Sort by", ((TextView) choice.getView().findViewById(android.R.id.title)).getText().toString());
		ListView list = TestDevice.find(choice.getView(), ListView.class);
		// Row 1, the preselected one, is checked and row 0 is not.
		assertFalse(((CheckedTextView) list.getAdapter().getView(0, null, list)).isChecked());
		assertTrue(((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());
		// Clicking row 2 returns OK with position 2 to the target fragment.
		shadowOf(list).performItemClick(2);
		assertEquals(2, caller.picked);
	}

	/**
	 * The entries come from the images sort-order array: 0 is size largest first, 2 is name A-Z, 3
	 * is name Z-A.
	 */
	private CustomSpinner spinner(Context host) {
		return new CustomSpinner(host, TestDevice.attrs("prompt", "@string/sort_by", "promptIcon", "@drawable/dialog_sort_by_icon",
				"entries", "@array/images_sort_order", "gravity", "3"));
	}

	@Test
	public void spinnerShowsTheFirstEntryAndPicksThroughItsDialog() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		CustomSpinner spinner = spinner(activity);
		final List<Integer> selected = new ArrayList<Integer>();
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selected.add(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// With nothing picked yet, the spinner shows its first entry.
		assertEquals("Size (largest first)", spinner.getText().toString());

		// In a FragmentActivity, the click shows the choices as a dialog fragment tagged
		// dialog_spinner.
		spinner.performClick();
		ShadowLooper.idleMainLooper();
		Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog_spinner");
		assertEquals("Sort by", ((TextView) dialog.getView().findViewById(android.R.id.title)).getText().toString());
		// The pick updates the text and the selected position, and calls the listener once with
		// that position.
		pick(activity, 2);
		assertEquals("Name (A-Z)", spinner.getText().toString());
		assertEquals(2, spinner.getSelectedItemPosition());
		assertEquals("[2]", selected.toString());

		// The saved state carries the pick into a new spinner built from the same attributes.
		Parcelable state = spinner.onSaveInstanceState();
		CustomSpinner restored = spinner(activity);
		restored.onRestoreInstanceState(state);
		assertEquals("Name (A-Z)", restored.getText().toString());

		Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
		// A plain Activity has no support fragment manager, and here the spinner shows an
		// AlertDialog list instead.
		CustomSpinner other = spinner(plain);
		other.performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sort by", shadowOf(alert).getTitle().toString());
		shadowOf(alert.getListView()).performItemClick(3);
		assertEquals("Name (Z-A)", other.getText().toString());

		// Without attributes there are no entries, so the text is empty.
		assertEquals("", new CustomSpinner(activity).getText().toString());
	}

	/**
	 * Idles once so the dialog is attached before the lookup, and again after the click so the
	 * pick is handled.
	 */
	private static void pick(FragmentActivity activity, int position) {
		ShadowLooper.idleMainLooper();
		Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog_spinner");
		shadowOf(TestDevice.find(dialog.getView(), ListView.class)).performItemClick(position);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aSpinnerDialogRestoredAfterTheProcessEndedPicksForTheNewSpinner() {
		// The open dialog fragment is saved with the activity and rebuilt in a new one. A spinner
		// created there from the same attributes receives the pick.
		ActivityController<FragmentActivity> before = Robolectric.buildActivity(FragmentActivity.class).setup();
		spinner(before.get()).performClick();
		ShadowLooper.idleMainLooper();
		Bundle state = new Bundle();
		before.saveInstanceState(state).pause().stop().destroy();
		FragmentActivity restarted = Robolectric.buildActivity(FragmentActivity.class).setup(state).get();
		CustomSpinner spinner = spinner(restarted);
		pick(restarted, 3);
		assertEquals("Name (Z-A)", spinner.getText().toString());
	}

	@Test
	public void homeTileColoursItsValueAgainstTheThreshold() {
		// The value 1048576 is 1 MB, below the 2097152 (2 MB) threshold, so the description is
		// shown in MB in the normal colour.
		HomeTile tile = TestDevice.inflated(new HomeTile(context, TestDevice.attrs("title", "Storage", "description", "@string/tile_desc_mb",
				"value", "1048576", "threshold", "2097152")), textView(com.ixvozo.commons.R.id.title),
				textView(com.ixvozo.commons.R.id.description), imageWithId(com.ixvozo.commons.R.id.image));
		TextView description = (TextView) tile.findViewById(com.ixvozo.commons.R.id.description);
		assertEquals("Storage", ((TextView) tile.findViewById(com.ixvozo.commons.R.id.title)).getText().toString());
		assertEquals("1 MB", description.getText().toString());
		assertEquals(context.getResources().getColor(R.color.text_level_normal), description.getCurrentTextColor());
		assertNotNull(((ImageView) tile.findViewById(com.ixvozo.commons.R.id.image)).getDrawable());

		// 4194304 is 4 MB, above the threshold, so the colour turns to warning.
		tile.setValue(4194304);
		ShadowLooper.idleMainLooper();
		assertEquals("4 MB", description.getText().toString());
		assertEquals(context.getResources().getColor(R.color.text_level_warning), description.getCurrentTextColor());

		// A value of -1 reads as N/A and takes the warning colour.
		HomeTile counter = TestDevice.inflated(new HomeTile(context, TestDevice.attrs("value", "-1", "description", "items", "threshold", "5")),
				textView(com.ixvozo.commons.R.id.description));
		TextView text = (TextView) counter.findViewById(com.ixvozo.commons.R.id.description);
		assertEquals("N/A", text.getText().toString());
		assertEquals(context.getResources().getColor(R.color.text_level_warning), text.getCurrentTextColor());

		// With the threshold given as the N/A string, the description is shown in gray.
		HomeTile disabled = TestDevice.inflated(new HomeTile(context, TestDevice.attrs("description", "@string/tile_na", "threshold", "@string/tile_na")),
				textView(com.ixvozo.commons.R.id.description));
		assertEquals(context.getResources().getColor(R.color.text_gray_1),
				((TextView) disabled.findViewById(com.ixvozo.commons.R.id.description)).getCurrentTextColor());
	}

	private ImageView imageWithId(int id) {
		ImageView view = new ImageView(context);
		view.setId(id);
		return view;
	}

	/**
	 * The bars sit in a RelativeLayout and carry its layout params, whose width the widget sets.
	 */
	private static FrameLayout bar(Context context, int id) {
		FrameLayout bar = new FrameLayout(context);
		bar.setId(id);
		bar.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		return bar;
	}

	@Test
	public void homeResultShowsSizesAndBarsInProportion() {
		RelativeLayout background = new RelativeLayout(context);
		background.setId(com.ixvozo.commons.R.id.progress_bg);
		background.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
		FrameLayout used = bar(context, com.ixvozo.commons.R.id.progress);
		FrameLayout toSave = bar(context, com.ixvozo.commons.R.id.progress_to_save);
		background.addView(used);
		background.addView(toSave);
		View legend = new View(context);
		legend.setId(com.ixvozo.commons.R.id.legend_color_view);
		Button button = new Button(context);
		button.setId(com.ixvozo.commons.R.id.button_cleanall);
		// used 300, cache 100, max 1200. The title shows 200 B, desc1 the used 300 B, and desc2
		// the max: 1200 / 1024 = 1.17 kB.
		HomeResult result = new HomeResult(context, TestDevice.attrs("title", " to clean", "used", "300", "cache", "100", "max", "1200",
				"threshold", "1000", "buttonText", "Clean"));
		result.setOrientation(LinearLayout.VERTICAL);
		TestDevice.inflated(result, legend, textView(com.ixvozo.commons.R.id.title),
				textView(com.ixvozo.commons.R.id.desc1), textView(com.ixvozo.commons.R.id.desc2), background, button);
		assertEquals("200 B to clean", ((TextView) result.findViewById(com.ixvozo.commons.R.id.title)).getText().toString());
		assertEquals("300 B", ((TextView) result.findViewById(com.ixvozo.commons.R.id.desc1)).getText().toString());
		assertEquals("1.17 kB", ((TextView) result.findViewById(com.ixvozo.commons.R.id.desc2)).getText().toString());
		assertEquals("Clean", button.getText().toString());

		// Bar widths scale to the 400-pixel width: 300 / 1200 * 400 = 100 for the used bar, and
		// 200 / 1200 * 400 = 66.7, truncated to 66, for the to-save bar.
		result.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		result.layout(0, 0, 400, result.getMeasuredHeight());
		assertEquals(100, used.getLayoutParams().width);
		assertEquals(66, toSave.getLayoutParams().width);
		assertEquals(context.getResources().getColor(R.color.progressbar_level_normal), ((android.graphics.drawable.ColorDrawable) legend.getBackground()).getColor());

		result.setValCache(1000);
		result.setValHistory(50);
		ShadowLooper.idleMainLooper();
		result.layout(0, 0, 400, result.getMeasuredHeight());
		assertEquals(300, toSave.getLayoutParams().width);
		assertEquals(context.getResources().getColor(R.color.progressbar_level_warning), ((android.graphics.drawable.ColorDrawable) legend.getBackground()).getColor());
	}

	@Test
	public void layoutSeparatorAndYellowTextDoWhatTheySay() {
		HomeLayout layout = new HomeLayout(context, TestDevice.attrs());
		// The minimum height set on the layout is read back only after idling the looper.
		layout.setMinHeight(300);
		ShadowLooper.idleMainLooper();
		assertEquals(300, layout.getMinimumHeight());

		assertNotNull(new FakeActionView(context).getDrawable());

		SpannedYellowTextView yellow = new SpannedYellowTextView(context, TestDevice.attrs());
		// Only the first "almost full" is coloured: one span starting at index 5, in the warning
		// colour.
		yellow.setText("Disk almost full, almost full", TextView.BufferType.SPANNABLE);
		Spanned spanned = (Spanned) yellow.getText();
		ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(5, spanned.getSpanStart(spans[0]));
		assertEquals(context.getResources().getColor(R.color.text_level_warning), spans[0].getForegroundColor());
		// Setting the text with the NORMAL buffer type leaves no colour span at its start.
		yellow.setText("Disk almost full", TextView.BufferType.NORMAL);
		assertFalse(yellow.getText() instanceof Spanned && ((Spanned) yellow.getText()).getSpans(0, 4, ForegroundColorSpan.class).length > 0);
	}

	@Test
	public void refreshProviderSwitchesViewsAndClicksOnlyWhenActive() {
		RefreshActionProvider provider = new RefreshActionProvider(context);
		final List<String> calls = new ArrayList<String>();
		// This register runs before any receiver is set, so no observer is called; the single
		// "add" comes from the second register.
		provider.setOnClickListener(v -> calls.add("click"));
		provider.register();
		provider.setReceiver(new ReceiverObserver() {
			@Override
			public void addObserver(Context c, RefreshActionProvider observer) {
				calls.add("add");
			}

			@Override
			public void removeObserver(Context c, RefreshActionProvider observer) {
				calls.add("remove");
			}
		});
		// A new action view shows the refresh button and hides the progress view.
		View view = provider.onCreateActionView();
		View refresh = view.findViewById(com.ixvozo.commons.R.id.refresh);
		View progress = view.findViewById(com.ixvozo.commons.R.id.progress);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertEquals(View.INVISIBLE, progress.getVisibility());
		provider.register();
		// Of the button click, the direct onClick while pressed, and the default action, the
		// expected list holds exactly two clicks; unregister then calls remove.
		refresh.performClick();
		// Showing progress sets the PRESSED state and makes the progress view visible.
		provider.showProgress(true);
		assertEquals(RefreshActionProvider.State.PRESSED, provider.getState());
		assertEquals(View.VISIBLE, progress.getVisibility());
		provider.onClick(refresh);
		provider.showProgress(false);
		provider.onPerformDefaultAction();
		provider.unregister();
		assertEquals("[add, click, click, remove]", calls.toString());

		CheckBoxPreference preference = new CheckBoxPreference(context);
		// The wrapper writes the checked state through to the preference and reads it back.
		TwoStatePreferenceWrapper wrapper = new TwoStatePreferenceWrapper(preference);
		wrapper.setChecked(true);
		assertTrue(preference.isChecked());
		assertTrue(wrapper.isChecked());
	}

	@Test
	public void rawResourcesComeFromTheClassPath() throws Exception {
		// The path is looked up on the class path, and calling the Callable opens the stream,
		// which the test closes.
		Callable<?> callable = RawResourceLoader.getRawResource("res/raw/greeting.txt");
		InputStream stream = (InputStream) callable.call();
		assertEquals("hello from the toolkit", new String(stream.readAllBytes()).trim());
		stream.close();
		// A path outside res/raw throws IllegalArgumentException, and a missing file under res/raw
		// throws Resources.NotFoundException.
		try {
			RawResourceLoader.getRawResource("res/values/greeting.txt");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			RawResourceLoader.getRawResource("res/raw/missing.txt");
			fail();
		} catch (Resources.NotFoundException expected) {
		}
	}

	@Test
	public void toolkitHandlerDispatchesByMessageCode() {
		final List<String> calls = new ArrayList<String>();
		ITKSvc service = new ITKSvc() {
			@Override
			public void onCreateThreaded() {
				calls.add("created");
			}

			@Override
			public void onMessage(Bundle data) {
				calls.add("message " + data.getInt("__SAC2"));
			}

			@Override
			public void onFeaturesMesssage(Bundle data, int featureId) {
				calls.add("feature " + featureId);
			}
		};
		// handleMessage is called directly, so each message is handled synchronously on the test
		// thread.
		TKSvcHandler handler = new TKSvcHandler(service, Looper.getMainLooper());
		// Code 1000 with argument 1001 gives onCreateThreaded, and code 1000 with 1002 gives
		// onMessage. Any other code is a feature message with that code as its id.
		handler.handleMessage(message(1000, 1001));
		handler.handleMessage(message(1000, 1002));
		handler.handleMessage(message(42, 0));
		// A bundle without the keys is logged as a bad message and adds no call; a message with no
		// bundle adds no call either.
		Message bad = Message.obtain();
		bad.obj = new Bundle();
		handler.handleMessage(bad);
		Message empty = Message.obtain();
		handler.handleMessage(empty);
		assertEquals("[created, message 1002, feature 42]", calls.toString());
		assertTrue(ShadowLog.getLogsForTag("Toolkit").get(0).msg.startsWith("bad message"));

		calls.clear();
		TKSvcHandler outOfOrder = new TKSvcHandler(service, Looper.getMainLooper());
		// Without the 1001 step, the first 1002 message still runs onCreateThreaded before
		// onMessage.
		outOfOrder.handleMessage(message(1000, 1002));
		outOfOrder.handleMessage(message(42, 0));
		assertEquals("[created, message 1002, feature 42]", calls.toString());
	}

	/**
	 * Builds the bundle the handler reads, with the code under "__SAC" and the argument under
	 * "__SAC2".
	 */
	private static Message message(int code, int argument) {
		Bundle data = new Bundle();
		data.putInt("__SAC", code);
		data.putInt("__SAC2", argument);
		Message message = Message.obtain();
		message.obj = data;
		return message;
	}
}
