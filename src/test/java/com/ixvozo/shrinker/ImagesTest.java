/*
 * Drives the images list activity end to end under Robolectric. Each test writes JPEGs into the
 * DCIM and shrunk-pictures folders and runs the scanner service so the database holds rows for
 * them. It then opens the list with an action that picks originals or shrunk images. The helpers
 * read rows back through whichever of the grid or list view holds the adapter, and click rows and
 * menu items. They find dialogs by fragment tag after idling the main looper. Loading happens in
 * the background, so checks on list content wait on a condition; later tests go through the
 * long-press menu into details, delete and the full-screen viewer.
 */
package com.ixvozo.shrinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixvozo.shrinker.android.ShrinkerApplication;
import com.ixvozo.shrinker.android.activity.SharingActivity;
import com.ixvozo.shrinker.android.activity.imageslist.ImageDataAdapter;
import com.ixvozo.shrinker.android.activity.imageslist.ImageViewerActivity;
import com.ixvozo.shrinker.android.activity.imageslist.ImagesListActivity;
import com.ixvozo.shrinker.android.activity.imageslist.ImagesListFragment;
import com.ixvozo.shrinker.android.activity.imageslist.ImagesListShrinkDialogFragment;
import com.ixvozo.shrinker.data.DbHelper;
import com.ixvozo.shrinker.data.ImageData;
import com.ixvozo.shrinker.data.utils.ImageDataDaoUtils;
import com.ixvozo.shrinker.util.ThumbnailCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Images list, one image (menu, details, delete), image viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {

	/**
	 * Storage is mounted as soon as the field is built, so the setup below can write into the
	 * shared picture folders.
	 */
	private final TestDevice device = new TestDevice().mountStorage();
	private File dcim;
	private File shrunkDir;
	private ActivityController<ImagesListActivity> controller;
	private ImagesListActivity activity;
	private ImagesListFragment fragment;

	@Before
	public void pictures() throws Exception {
		dcim = TestDevice.folder(Environment.DIRECTORY_DCIM, null);
		// Files in this folder count as shrunk images and the originals list leaves them out, so
		// small.jpg shows up only under the shrunk action.
		shrunkDir = TestDevice.folder(Environment.DIRECTORY_PICTURES, "AVG Shrunk Images");
		// sizes grow with the resolution; dates and names are in other orders
		TestDevice.jpegWithExif(dcim, "bravo.jpg", 400, 300, "2021:01:01 10:00:00", "Cam");
		TestDevice.jpegWithExif(dcim, "Alpha.jpg", 800, 600, "2019:01:01 10:00:00", "Cam");
		TestDevice.jpegWithExif(dcim, "delta.jpg", 200, 150, "2020:01:01 10:00:00", "Cam");
		TestDevice.jpegWithExif(dcim, "charlie.jpg", 600, 450, "2022:01:01 10:00:00", "Cam");
		TestDevice.picture(shrunkDir, "small.jpg", 64, 48);
	}

	/**
	 * Sending the scan action and then running the queued services fills the database from the
	 * files on disk; tests call it again after adding a file to see the list react.
	 */
	private void scan() throws Exception {
		device.app.startService(new Intent(Constants.BROADCAST_IMAGESCANNER_ACTION_SCAN));
		device.runServices();
	}

	/**
	 * The scan runs before the activity is built, so the rows exist when the fragment's loader
	 * starts. The final wait holds until the adapter has a cursor, so the helpers can read rows at
	 * once.
	 */
	private void open(String action) throws Exception {
		scan();
		Intent intent = new Intent(device.app, ImagesListActivity.class).setAction(action);
		controller = Robolectric.buildActivity(ImagesListActivity.class, intent).setup();
		activity = controller.get();
		fragment = (ImagesListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		TestDevice.waitUntil(() -> adapter().getCursor() != null);
	}

	/**
	 * Only one of the two views holds the adapter, depending on tiles or list mode, so the grid is
	 * tried first and the list is the fallback.
	 */
	private ImageDataAdapter adapter() {
		GridView grid = (GridView) fragment.getView().findViewById(R.id.images_grid);
		ListView list = (ListView) fragment.getView().findViewById(R.id.images_list);
		return (ImageDataAdapter) (grid.getAdapter() != null ? grid.getAdapter() : list.getAdapter());
	}

	/**
	 * Names come back in adapter order, which is the current sort order; each adapter() call looks
	 * the views up again, so a swapped adapter is seen too.
	 */
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter().getCount(); i++) {
			names.add(adapter().getImageNameFromCursor((Cursor) adapter().getItem(i)));
		}
		return names;
	}

	/**
	 * Builds a fresh row view with nothing to recycle, so labels can be read without the grid
	 * having been laid out.
	 */
	private View row(int position) {
		return adapter().getView(position, null, (GridView) fragment.getView().findViewById(R.id.images_grid));
	}

	/**
	 * Clicks always go through the grid's item-click path, even while list mode is shown.
	 */
	private void tap(int position) {
		GridView grid = (GridView) fragment.getView().findViewById(R.id.images_grid);
		grid.performItemClick(row(position), position, adapter().getItemId(position));
	}

	private void menu(int id) {
		activity.onOptionsItemSelected(activity.getOptionsMenu().findItem(id));
	}

	/**
	 * Returns the OK button text, such as "Shrink 2", or null while the footer is hidden, so null
	 * means nothing is checked.
	 */
	private String footer() {
		View footer = fragment.getView().findViewById(R.id.shrinkFooter);
		return footer.getVisibility() == View.VISIBLE ? ((Button) footer.findViewById(R.id.shrinkOK)).getText().toString() : null;
	}

	/**
	 * Picking a sort entry reloads the list in the background, so the helper waits until the given
	 * name leads the list.
	 */
	private void sortBy(final int position, final String first) throws Exception {
		menu(R.id.sort_type);
		ShadowLooper.idleMainLooper();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("images_sort");
		ListView choices = TestDevice.find(dialog.getView(), ListView.class);
		shadowOf(choices).performItemClick(position);
		TestDevice.waitUntil(() -> first.equals(names().get(0)));
	}

	/**
	 * Idling the main looper lets a pending show() transaction commit before the lookup; the
	 * assertion message names the tag that never appeared.
	 */
	private <T extends Fragment> T shown(String tag) {
		ShadowLooper.idleMainLooper();
		@SuppressWarnings("unchecked")
		T found = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, found);
		return found;
	}

	@Test
	public void originalsListRowsOutsideTheShrunkFolderBiggestFirstWithThumbnails() throws Exception {
		open(ImagesListActivity.ACTION_SHOW_ORIGINAL_IMAGES);
		// The default order is size, largest first, and the biggest file has the highest
		// resolution: Alpha 800x600, charlie 600x450, bravo 400x300, delta 200x150. small.jpg is
		// absent because it is in the shrunk folder.
		assertEquals("[Alpha.jpg, charlie.jpg, bravo.jpg, delta.jpg]", names().toString());
		final View row = row(0);
		assertEquals("Alpha.jpg", ((TextView) row.findViewById(R.id.image_name_lbl)).getText().toString());
		assertEquals("800x600", ((TextView) row.findViewById(R.id.resolution_lbl)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.size_lbl)).getText().toString().endsWith(" kB"));
		// The thumbnail is decoded in the background, so the row is polled until its image view
		// has a drawable.
		TestDevice.waitUntil(() -> ((ImageView) row.findViewById(R.id.thumbnail_img)).getDrawable() != null);
		// made once through the bitmap cache, then taken from its memory
		ThumbnailCache cache = ((ShrinkerApplication) device.app).getThumbnailCache();
		assertNotNull(cache.createOrLoadThumbnail(new File(dcim, "Alpha.jpg").getAbsolutePath(), 90, 90, t -> { }));
	}

	@Test
	public void eachSortOrderIsAppliedAndKept() throws Exception {
		open(ImagesListActivity.ACTION_SHOW_ORIGINAL_IMAGES);
		// Entry 1 sorts by date taken, newest first: charlie 2022, bravo 2021, delta 2020, Alpha
		// 2019.
		sortBy(1, "charlie.jpg");
		assertEquals("[charlie.jpg, bravo.jpg, delta.jpg, Alpha.jpg]", names().toString());
		// Checks that the activity's loader manager holds no loader with id 0, because the list
		// loader is owned by the fragment.
		assertNull("the list loader stays the fragment's", activity.getSupportLoaderManager().getLoader(0));
		// Entry 3 sorts by name Z-A and entry 2 by name A-Z; the names were chosen so neither
		// order matches the size or date order.
		sortBy(3, "delta.jpg");
		assertEquals("[delta.jpg, charlie.jpg, bravo.jpg, Alpha.jpg]", names().toString());
		sortBy(2, "Alpha.jpg");
		assertEquals("[Alpha.jpg, bravo.jpg, charlie.jpg, delta.jpg]", names().toString());
		// The last pick, entry 2, is saved in the default shared preferences, which is why the
		// reopened list starts in A-Z order.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(device.app).getInt(Constants.PREFS_IMAGES_VIEW_SORT_KEY, -1));

		open(ImagesListActivity.ACTION_SHOW_ORIGINAL_IMAGES);
		assertEquals("[Alpha.jpg, bravo.jpg, charlie.jpg, delta.jpg]", names().toString());
		// Going back to entry 0 restores the size order from the first test.
		sortBy(0, "Alpha.jpg");
		assertEquals("[Alpha.jpg, charlie.jpg, bravo.jpg, delta.jpg]", names().toString());
	}

	@Test
	public void listViewIsChosenFromTheMenuAndKept() throws Exception {
		open(ImagesListActivity.ACTION_SHOW_ORIGINAL_IMAGES);
		ViewFlipper flipper = (ViewFlipper) fragment.getView().findViewById(R.id.images_container_flipper);
		assertEquals(R.id.images_grid, flipper.getCurrentView().getId());
		// The menu item flips the view at once, with no wait. The choice is stored, so the second
		// open starts in list mode.
		menu(R.id.view_as_list);
		assertEquals(R.id.images_list, flipper.getCurrentView().getId());

		open(ImagesListActivity.ACTION_SHOW_ORIGINAL_IMAGES);
		flipper = (ViewFlipper) fragment.getView().findViewById(R.id.images_container_flipper);
		assertEquals(R.id.images_list, flipper.getCurrentView().getId());
		menu(R.id.view_as_tiles);
		assertEquals(R.id.images_grid, flipper.getCurrentView().getId());
	}

	@Test
	public void checkingShowsTheFooterAndOkOpensTheShrinkDialog() throws Exception {
		open(ImagesListActivity.ACTION_SHOW_ORIGINAL_IMAGES);
		assertNull(footer());
		// Position 0 is Alpha and position 2 is bravo in size order. Each tap toggles a check, and
		// the footer counts the checked rows.
		tap(0);
		assertEquals("Shrink 1", footer());
		tap(2);
		assertEquals("Shrink 2", footer());
		// Cancel clears every check as well as hiding the footer.
		fragment.getView().findViewById(R.id.shrinkCancel).performClick();
		assertNull(footer());
		assertFalse(adapter().isItemChecked(0));

		// Select all toggles. The first press checks all four originals and renames the item; the
		// second unchecks them and hides the footer.
		menu(R.id.select_all);
		assertEquals("Shrink 4", footer());
		assertEquals("Unselect all", activity.getOptionsMenu().findItem(R.id.select_all).getTitle().toString());
		menu(R.id.select_all);
		assertNull(footer());
		assertEquals("Select all", activity.getOptionsMenu().findItem(R.id.select_all).getTitle().toString());

		tap(1);
		// With only position 1 checked, which is charlie at 600x450, OK opens the shrink dialog.
		// Its arguments carry that path and that resolution.
		fragment.getView().findViewById(R.id.shrinkOK).performClick();
		ImagesListShrinkDialogFragment dialog = shown("ShrinkDialog");
		assertEquals(new File(dcim, "charlie.jpg").getAbsolutePath(), dialog.getArguments().getStringArray("ImagePaths")[0]);
		assertEquals(600, dialog.getArguments().getInt("ImageWidth"));
		assertEquals(450, dialog.getArguments().getInt("ImageHeight"));
	}

	@Test
	public void shrunkListAllowsAtMostTenAndSharesThem() throws Exception {
		// Ten more files plus small.jpg from the setup make eleven shrunk images, one over the
		// limit.
		for (int i = 0; i < 10; i++) {
			TestDevice.picture(shrunkDir, "s" + i + ".jpg", 32, 24);
		}
		open(ImagesListActivity.ACTION_SHOW_SHRUNK_IMAGES);
		assertEquals(11, adapter().getCount());
		// Select all over more than ten rows is refused with an alert and checks nothing, so the
		// footer stays hidden.
		menu(R.id.select_all);
		assertEquals(device.app.getString(R.string.image_list_cannot_select_more_than, 10),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(footer());
		// Tapping all eleven checks only the first ten; the eleventh tap is refused, so position
		// 10 stays unchecked.
		for (int i = 0; i < 11; i++) {
			tap(i);
		}
		assertEquals("Share 10", footer());
		assertFalse(adapter().isItemChecked(10));

		// In the shrunk list, OK shares instead of shrinking. It sends one ACTION_SEND_MULTIPLE to
		// the sharing activity, carrying the ten checked files as file URIs.
		fragment.getView().findViewById(R.id.shrinkOK).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(SharingActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(10, uris.size());
		assertEquals("file", uris.get(0).getScheme());
	}

	@Test
	public void aNewImageFromTheScannerReloadsTheList() throws Exception {
		open(ImagesListActivity.ACTION_SHOW_ORIGINAL_IMAGES);
		// The new file appears only after another scan. The open list then grows from four rows to
		// five without being reopened.
		TestDevice.picture(dcim, "echo.jpg", 100, 100);
		scan();
		TestDevice.waitUntil(() -> adapter().getCount() == 5);
	}

	/**
	 * A long press opens the per-image context menu fragment, and its details entry opens the info
	 * dialog, which is wrapped for label reads.
	 */
	private ImageDetailsView details(int position) throws Exception {
		GridView grid = (GridView) fragment.getView().findViewById(R.id.images_grid);
		grid.getOnItemLongClickListener().onItemLongClick(grid, row(position), position, adapter().getItemId(position));
		DialogFragment menu = shown("image-context");
		menu.getView().findViewById(R.id.details).performClick();
		return new ImageDetailsView(shown("image-info"));
	}

	/** The views of the details dialog. */
	private static final class ImageDetailsView {
		final DialogFragment dialog;

		ImageDetailsView(DialogFragment dialog) {
			this.dialog = dialog;
		}

		/**
		 * Returns the label text, or null when the view is not VISIBLE, so hidden fields such as a
		 * missing date read as null.
		 */
		String text(int id) {
			View view = dialog.getView().findViewById(id);
			return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
		}
	}

	@Test
	public void detailsShowTheFactsAndLeadToShrinkShareAndTheViewer() throws Exception {
		open(ImagesListActivity.ACTION_SHOW_ORIGINAL_IMAGES);
		ImageDetailsView details = details(0);
		String path = new File(dcim, "Alpha.jpg").getAbsolutePath();
		assertEquals(path, details.text(R.id.path_lbl));
		// This is Alpha's EXIF date taken, 2019:01:01, in short numeric form.
		assertEquals("1/1/19", details.text(R.id.date_lbl));
		assertEquals("800x600", details.text(R.id.resolution_lbl));
		assertEquals("image/jpeg", details.text(R.id.type_lbl));
		assertTrue(details.text(R.id.size_lbl).endsWith(" kB"));

		// Clicking the preview starts the viewer with the image path as its extra.
		details.dialog.getView().findViewById(R.id.thumbnail_img).performClick();
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(path, viewer.getStringExtra(ImageViewerActivity.PARAMETER_IMAGEPATH_KEY));

		// For an original, the dialog's OK button opens the shrink dialog for this one path.
		details.dialog.getView().findViewById(R.id.ok_btn).performClick();
		ImagesListShrinkDialogFragment shrink = shown("ShrinkDialog");
		assertEquals(path, shrink.getArguments().getStringArray("ImagePaths")[0]);
	}

	@Test
	public void aPreviewStillLoadingWhenTheScreenTurnsIsLoadedIntoTheNewDialog() throws Exception {
		open(ImagesListActivity.ACTION_SHOW_ORIGINAL_IMAGES);
		List<Runnable> held = new ArrayList<Runnable>();
		// Async tasks are queued in this list instead of running, so the preview load is still
		// pending when the activity is recreated.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		details(0);
		// Recreating the activity acts as a screen turn, and the details dialog is restored under
		// the same tag in the new activity.
		controller.recreate();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
		// The held tasks deliver their results only now, after the turn. The index loop also runs
		// any task that is added to the list while earlier ones run.
		for (int i = 0; i < held.size(); i++) {
			held.get(i).run();
		}
		ImageView preview = (ImageView) shown("image-info").getView().findViewById(R.id.thumbnail_img);
		Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// The placeholder is square while Alpha is 800x600, so a bitmap wider than it is tall
		// shows that the real preview reached the restored dialog.
		assertTrue("the 4:3 picture, not the square placeholder", shown.getWidth() > shown.getHeight());
	}

	@Test
	public void detailsOfAShrunkPictureWithoutDateShareIt() throws Exception {
		// Scanning first creates the database row for small.jpg so its date can be edited before
		// the list opens.
		scan();
		ImageData row = ImageDataDaoUtils.findImageDataWithPath(DbHelper.getInstance(device.app).getImageDataDao(),
				new File(shrunkDir, "small.jpg").getAbsolutePath());
		// A date of zero counts as no date, so the details dialog hides both the date value and
		// its header.
		row.setDateTakenMillis(0);
		DbHelper.getInstance(device.app).getImageDataDao().update(row);
		open(ImagesListActivity.ACTION_SHOW_SHRUNK_IMAGES);
		ImageDetailsView details = details(0);
		assertNull(details.text(R.id.date_lbl));
		assertNull(details.text(R.id.date_header_lbl));
		Button share = (Button) details.dialog.getView().findViewById(R.id.ok_btn);
		// For a shrunk image, the OK button reads Share and sends a single ACTION_SEND with the
		// file URI.
		assertEquals("Share", share.getText().toString());
		share.performClick();
		Intent sharing = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sharing.getAction());
		assertEquals(Uri.fromFile(new File(shrunkDir, "small.jpg")), sharing.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteAsksFirstThenRemovesFileRowAndMediaStoreEntryAtOnce() throws Exception {
		open(ImagesListActivity.ACTION_SHOW_ORIGINAL_IMAGES);
		File alpha = new File(dcim, "Alpha.jpg");
		GridView grid = (GridView) fragment.getView().findViewById(R.id.images_grid);
		// charlie is checked before the delete, and the hidden footer afterwards shows that
		// deleting clears the selection.
		tap(1);
		grid.getOnItemLongClickListener().onItemLongClick(grid, row(0), 0, adapter().getItemId(0));
		DialogFragment menu = shown("image-context");
		menu.getView().findViewById(R.id.delete).performClick();
		// Nothing is removed until the confirmation's positive button is pressed; the file is
		// checked to still exist in between.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(device.app.getString(R.string.image_list_context_dialog_delete_confirmation),
				shadowOf(confirm).getMessage().toString());
		assertTrue(alpha.exists());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After one idle of the main looper, the file and its media store row are already gone.
		// Only the list reload is waited on.
		ShadowLooper.idleMainLooper();

		assertFalse(alpha.exists());
		Cursor media = device.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media.DATA + "=?", new String[] { alpha.getAbsolutePath() }, null);
		assertEquals(0, media.getCount());
		assertNull(footer());
		TestDevice.waitUntil(() -> adapter().getCount() == 3);
		// The three remaining images keep the size order.
		assertEquals("[charlie.jpg, bravo.jpg, delta.jpg]", names().toString());
	}

	@Test
	public void viewerLoadsThePictureSampledToItsSizeAndReleasesIt() throws Exception {
		// The picture is far larger than the view, so the viewer has to downsample it.
		File big = TestDevice.picture(dcim, "big.jpg", 3000, 2000);
		Intent intent = new Intent(device.app, ImageViewerActivity.class).putExtra(ImageViewerActivity.PARAMETER_IMAGEPATH_KEY,
				big.getAbsolutePath());
		ActivityController<ImageViewerActivity> viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
		final ImageView image = (ImageView) viewer.get().findViewById(R.id.image);
		TestDevice.waitUntil(() -> image.getDrawable() != null);
		int width = ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
		// The decoded width is at least the view width but below the 3000-pixel source, so the
		// image was sampled down without going under the view size.
		assertTrue(width >= image.getWidth() && width < 3000);
		viewer.pause().stop().destroy();
		// Destroying the viewer clears the image view's drawable, so the bitmap is no longer held
		// by it.
		assertNull(image.getDrawable());
	}
}
