/*
 * Robolectric tests for SharingActivity, which takes SEND or SEND_MULTIPLE image intents and lists
 * the installed image targets with the size each one gets. It then shrinks the chosen pictures
 * into the external cache and forwards them to the picked app. Setup installs two image targets,
 * Chat and Mail. Most tests activate the app first, because an inactive app sends the user to
 * ActivationActivity. Helpers build the share intent, read the list rows, click a target and wait
 * until the activity either starts an intent or shows a dialog. Other tests drive
 * PreferencesActivity and AppPreferencesActivity, whose saved choices change later shares, and
 * cover the error and GIF dialogs.
 */
package com.ixvozo.shrinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvozo.commons.data.ApplicationInfo;
import com.ixvozo.shrinker.android.activity.ActivationActivity;
import com.ixvozo.shrinker.android.activity.AppPreferencesActivity;
import com.ixvozo.shrinker.android.activity.AppResolutionDialogActivity;
import com.ixvozo.shrinker.android.activity.PreferencesActivity;
import com.ixvozo.shrinker.android.activity.SharingActivity;
import com.ixvozo.shrinker.data.ShrinkerStatistics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Sharing through the app, and its settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingTest {

	/**
	 * Class names of the two targets' activities, compared with the component of the sent intent.
	 */
	private static final String CHAT = "com.example.chat.Send";
	private static final String MAIL = "com.example.mail.Attach";

	/**
	 * Mounted at construction. Field initializers run in declaration order, so storage is mounted
	 * before the dcim field below is created.
	 */
	private final TestDevice device = new TestDevice().mountStorage();
	private final File dcim = TestDevice.folder(Environment.DIRECTORY_DCIM, null);

	@Before
	public void targets() {
		device.installApp("com.example.chat", CHAT, "Chat", "image/*", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
		device.installApp("com.example.mail", MAIL, "Mail", "image/*", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
	}

	/**
	 * One URI becomes SEND with a single EXTRA_STREAM. Two or more become SEND_MULTIPLE with an
	 * ArrayList extra, and zero URIs also take that branch with an empty list.
	 */
	private ActivityController<SharingActivity> share(Uri... uris) {
		Intent intent = new Intent(device.app, SharingActivity.class).setType("image/*");
		if (uris.length == 1) {
			intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0]);
		} else {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
					new ArrayList<Uri>(Arrays.asList(uris)));
		}
		// Returns the controller rather than the activity, so tests can drive pause, resume and
		// destroy.
		return Robolectric.buildActivity(SharingActivity.class, intent).setup();
	}

	private static ListView list(Activity activity) {
		return TestDevice.find(activity.getWindow().getDecorView(), ListView.class);
	}

	/**
	 * Builds a fresh row view for each position and joins its title and description, for example
	 * "Chat 800x600".
	 */
	private static List<String> rows(Activity activity) {
		ListView list = list(activity);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.appTitle)).getText() + " " + ((TextView) row.findViewById(R.id.appDesc)).getText());
		}
		return rows;
	}

	/**
	 * Looks up the row by title, because list order is not fixed. A missing title fails the test
	 * with an AssertionError.
	 */
	private static int position(Activity activity, String title) {
		ListView list = list(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(((ApplicationInfo) list.getAdapter().getItem(i)).getTitle())) {
				return i;
			}
		}
		throw new AssertionError(title + " is not listed");
	}

	/**
	 * Clicks the row and waits until the shrinking, which is not done synchronously, ends in
	 * either a started intent or an alert. Returns the started intent, or null when a dialog came
	 * up instead.
	 */
	private static Intent pick(Activity activity, String title) throws Exception {
		shadowOf(list(activity)).performItemClick(position(activity, title));
		// peek leaves the intent in place, so getNextStartedActivity below can still consume it.
		TestDevice.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Returns the latest dialog's message only while that dialog is showing. It returns null when
	 * there is none or it was dismissed.
	 */
	private String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void oneMediaStorePictureIsShrunkForTheAppWithTheFooterAndTheReturnToasts() throws Exception {
		device.activate();
		// A 3000x2000 source, for which both rows list 800x600 as the target size.
		File photo = TestDevice.picture(dcim, "photo.jpg", 3000, 2000);
		ActivityController<SharingActivity> sharing = share(device.mediaStore.uriFor(photo));
		assertEquals("[Chat 800x600, Mail 800x600]", rows(sharing.get()).toString());

		Intent sent = pick(sharing.get(), "Chat");
		assertEquals(CHAT, sent.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The sent type is image/jpg, not image/jpeg.
		assertEquals("image/jpg", sent.getType());
		assertEquals(device.app.getString(R.string.sharing_attached_message), sent.getStringExtra(Intent.EXTRA_TEXT));
		File copy = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The copy is written under temp/ in the external cache, with _shrunk added before the
		// extension.
		assertEquals(new File(device.app.getExternalCacheDir(), "temp/photo_shrunk.jpg"), copy);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(copy.getAbsolutePath(), options);
		// A width of 800 matches the size listed for Chat.
		assertEquals(800, options.outWidth);
		long saved = photo.length() - copy.length();
		assertTrue(saved > 0);
		// For this single share, the internet savings statistic equals the original length minus
		// the copy length.
		assertEquals(saved, new ShrinkerStatistics(device.app).getSavedDataInternet());
		// The original file stays; only the copy is sent.
		assertTrue(photo.exists());

		// Coming back to the activity (pause, then resume) shows the toast naming the file and the
		// target, and finishes the activity.
		sharing.pause().resume();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("photo.jpg was shared to Chat. You saved "));
		assertTrue(sharing.get().isFinishing());
	}

	@Test
	public void leavingWhileAPictureIsStillCopiedDoesNotWaitForTheCopy() throws Exception {
		device.activate();
		File photo = TestDevice.picture(dcim, "photo.jpg", 1600, 1200);
		Uri uri = device.mediaStore.uriFor(photo);
		// copying trips on the first read, and closed trips when the stream is closed.
		CountDownLatch copying = new CountDownLatch(1);
		CountDownLatch closed = new CountDownLatch(1);
		// The registered stream sleeps 2 s inside its first read, which holds the copy partway
		// through.
		shadowOf(device.app.getContentResolver()).registerInputStream(uri, new FilterInputStream(new FileInputStream(photo)) {
			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				if (copying.getCount() > 0) {
					copying.countDown();
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				return super.read(buffer, offset, length);
			}

			@Override
			public void close() throws IOException {
				super.close();
				closed.countDown();
			}
		});
		ActivityController<SharingActivity> sharing = share(uri);
		shadowOf(list(sharing.get())).performItemClick(position(sharing.get(), "Chat"));
		// Waits until the copy is inside that slow read before leaving the activity.
		assertTrue(copying.await(5, TimeUnit.SECONDS));
		long start = System.currentTimeMillis();
		sharing.pause().stop().destroy();
		// Teardown must take under 1 s even though the read still has about 2 s to sleep, so
		// destroy must not wait for the copy.
		assertTrue(System.currentTimeMillis() - start < 1000);
		// The stream must still get closed afterwards, within 5 s.
		assertTrue(closed.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void aBmpIsSentAsASmallerPng() throws Exception {
		device.activate();
		// A 1200x900 BMP. The copy must be a PNG named scan_shrunk.png, 800 wide and smaller than
		// the BMP.
		File bmp = TestDevice.bmp(dcim, "scan.bmp", 1200, 900);
		Intent sent = pick(share(device.mediaStore.uriFor(bmp)).get(), "Chat");
		assertEquals("image/png", sent.getType());
		File copy = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("scan_shrunk.png", copy.getName());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(copy.getAbsolutePath(), options);
		assertEquals(800, options.outWidth);
		assertEquals("image/png", options.outMimeType);
		assertTrue(copy.length() < bmp.length());
		// As with JPEG, the savings equal the byte difference between the original and the copy.
		assertEquals(bmp.length() - copy.length(), new ShrinkerStatistics(device.app).getSavedDataInternet());
	}

	@Test
	public void settingsSwitchOffATargetAndTheFooterThenSeveralPicturesGoAsAList() throws Exception {
		device.activate();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		CheckBox footer = (CheckBox) settings.findViewById(R.id.sharingFooterCheckbox);
		// The footer checkbox starts checked. Clicking the selector row unchecks it and stores
		// false; the read defaults to true, so the false must have been written.
		assertTrue(footer.isChecked());
		settings.findViewById(R.id.sharingFooterSelector).performClick();
		assertFalse(footer.isChecked());
		assertFalse(device.app.getSharedPreferences(Constants.GENERAL_PREFERENCES_FILENAME, 0)
				.getBoolean(Constants.GENERAL_PREFERENCES_SHOW_SHARE_FOOTER, true));
		// The app sizes row starts AppPreferencesActivity, and the captured intent is used to
		// build it.
		settings.findViewById(R.id.appShrinkSizesSelector).performClick();
		Intent appSettings = shadowOf(settings).getNextStartedActivity();
		assertEquals(AppPreferencesActivity.class.getName(), appSettings.getComponent().getClassName());

		AppPreferencesActivity apps = Robolectric.buildActivity(AppPreferencesActivity.class, appSettings).setup().get();
		View mailRow = list(apps).getAdapter().getView(position(apps, "Mail"), null, list(apps));
		CompoundButton mailSwitch = (CompoundButton) mailRow.findViewById(R.id.appSwitch);
		assertTrue(mailSwitch.isChecked());
		// Switching Mail off here must be stored at once, because the sharing activity built later
		// lists only Chat.
		mailSwitch.setChecked(false);

		Uri[] uris = new Uri[3];
		for (int i = 0; i < 3; i++) {
			// These are plain file URIs rather than media-store URIs, each pointing to a 1600x1200
			// picture.
			uris[i] = Uri.fromFile(TestDevice.picture(dcim, "p" + i + ".jpg", 1600, 1200));
		}
		ActivityController<SharingActivity> sharing = share(uris);
		assertEquals("[Chat 800x600]", rows(sharing.get()).toString());
		Intent sent = pick(sharing.get(), "Chat");
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		assertEquals("image/*", sent.getType());
		assertEquals(3, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		// There is no text extra, because the footer was switched off above.
		assertNull(sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sizePerAppIsChosenFromTheSharePresetsAndSaved() {
		device.installApp("com.whatsapp", "com.whatsapp.ContactPicker", "Messenger", "image/*", Intent.ACTION_SEND);
		AppPreferencesActivity apps = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
		View row = list(apps).getAdapter().getView(position(apps, "Messenger"), null, list(apps));
		// This target's default is 1280x960, unlike the 800x600 shown for Chat and Mail.
		assertEquals("1280x960", ((TextView) row.findViewById(R.id.appDesc)).getText().toString());
		// Clicking the row opens the size dialog for a result.
		row.performClick();
		Intent request = shadowOf(apps).getNextStartedActivityForResult().intent;
		AppResolutionDialogActivity sizes = Robolectric.buildActivity(AppResolutionDialogActivity.class, request).setup().get();
		ListView choices = list(sizes);
		// There are 5 choices, and the first is Recommended with the same 1280x960 default.
		assertEquals(5, choices.getAdapter().getCount());
		View recommended = choices.getAdapter().getView(0, null, choices);
		assertEquals("Recommended", ((TextView) recommended.findViewById(R.id.title)).getText().toString());
		assertEquals("1280x960", ((TextView) recommended.findViewById(R.id.description)).getText().toString());
		// Position 3 yields 1024x768, as the checks below show. The dialog's result intent is
		// passed back as RESULT_OK.
		shadowOf(choices).performItemClick(3);
		shadowOf(apps).receiveResult(request, Activity.RESULT_OK, shadowOf(sizes).getResultIntent());

		row = list(apps).getAdapter().getView(position(apps, "Messenger"), null, list(apps));
		assertEquals("1024x768", ((TextView) row.findViewById(R.id.appDesc)).getText().toString());
		// A new AppPreferencesActivity also shows 1024x768, so the choice was saved and not only
		// held in the open list.
		AppPreferencesActivity again = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
		row = list(again).getAdapter().getView(position(again, "Messenger"), null, list(again));
		assertEquals("1024x768", ((TextView) row.findViewById(R.id.appDesc)).getText().toString());
	}

	@Test
	public void sharingAsksForActivationFirstAndLeavesWhenItIsCancelled() throws Exception {
		// There is no activate call here, so the share must first ask for activation.
		File photo = TestDevice.picture(dcim, "photo.jpg", 100, 100);
		ActivityController<SharingActivity> sharing = share(Uri.fromFile(photo));
		Intent activation = shadowOf(sharing.get()).getNextStartedActivityForResult().intent;
		assertEquals(ActivationActivity.class.getName(), activation.getComponent().getClassName());
		// The read defaults to true, so the activation intent must carry GOTOHOME explicitly set
		// to false.
		assertFalse(activation.getBooleanExtra(ActivationActivity.INTENT_PARAMS_GOTOHOME, true));
		// Cancelling activation finishes the sharing activity.
		shadowOf(sharing.get()).receiveResult(activation, Activity.RESULT_CANCELED, null);
		assertTrue(sharing.get().isFinishing());
	}

	@Test
	public void unusableIntentsAndFilesEndInTheErrorDialog() throws Exception {
		device.activate();
		// An intent with neither an action nor a stream raises the unsupported-format dialog right
		// after setup. Its positive button finishes the activity once the main looper idles.
		ActivityController<SharingActivity> nothing = Robolectric.buildActivity(SharingActivity.class,
				new Intent(device.app, SharingActivity.class)).setup();
		assertEquals(device.app.getString(R.string.sharing_unsupported_format), alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(nothing.get().isFinishing());

		File notes = new File(dcim, "notes.txt");
		java.nio.file.Files.write(notes.toPath(), "text".getBytes());
		// A missing file and a text file are both listed, but picking a target ends in the
		// processing-error dialog instead of a sent intent.
		for (File file : new File[] { new File(dcim, "gone.jpg"), notes }) {
			// reset clears the previous dialog, so alert() reads the one raised by this share.
			ShadowAlertDialog.reset();
			ActivityController<SharingActivity> sharing = share(Uri.fromFile(file));
			assertNull(pick(sharing.get(), "Chat"));
			assertEquals(device.app.getString(R.string.sharing_error_processing_image), alert());
		}
	}

	@Test
	public void aGifIsSentOnlyAfterYes() throws Exception {
		device.activate();
		File gif = TestDevice.gif(dcim, "anim.gif");
		// Runs twice, first with No and then with Yes. A GIF first asks with the one-item plural
		// message, and only the positive button starts the send.
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			ShadowAlertDialog.reset();
			ActivityController<SharingActivity> sharing = share(Uri.fromFile(gif));
			assertNull(pick(sharing.get(), "Mail"));
			assertEquals(device.app.getResources().getQuantityString(R.plurals.sharing_unsupported_gif_format, 1), alert());
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			// Idling the main looper lets the click handler run before the started intent is
			// checked.
			ShadowLooper.idleMainLooper();
			Intent sent = shadowOf(sharing.get()).getNextStartedActivity();
			assertEquals(button == AlertDialog.BUTTON_POSITIVE, sent != null);
		}
	}
}
