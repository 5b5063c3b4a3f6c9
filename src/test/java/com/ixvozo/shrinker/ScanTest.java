/*
 * Robolectric tests for ImageScannerService, which reads pictures through the media provider,
 * writes ImageData rows through the ORMLite DAO, updates ShrinkerStatistics and broadcasts status
 * codes locally. Before each test, pictures are written into DCIM and into a shrunk-images folder
 * under Pictures, and a receiver collects every broadcast status in order. Each test starts the
 * service with a scan or clear action and then runs it with runServices. It then checks the
 * database, the statistics and the collected statuses. The fields are filled by the setup method,
 * so tests can use them only after it has run.
 */
package com.ixvozo.shrinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvozo.host.MediaStoreProvider;
import com.ixvozo.shrinker.android.service.ImageScannerService;
import com.ixvozo.shrinker.data.DbHelper;
import com.ixvozo.shrinker.data.ImageData;
import com.ixvozo.shrinker.data.ShrinkerStatistics;
import com.ixvozo.shrinker.data.utils.ImageDataDaoUtils;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The picture scan over the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {

	/**
	 * Storage is mounted at construction, before the setup method creates folders. The unmounted
	 * test changes the state only afterwards.
	 */
	private final TestDevice device = new TestDevice().mountStorage();
	/**
	 * Holds the status extras in arrival order; -1 is recorded when a broadcast lacks the extra.
	 */
	private final List<Integer> statuses = new ArrayList<Integer>();
	/**
	 * a carries EXIF data, b and c are plain DCIM pictures, and shrunk sits in the shrunk-images
	 * folder. The GIF is not kept, since the scan must skip it.
	 */
	private File a, b, c, shrunk;
	private Dao<ImageData, Integer> dao;

	@Before
	public void pictures() throws Exception {
		File dcim = TestDevice.folder(Environment.DIRECTORY_DCIM, null);
		a = TestDevice.jpegWithExif(dcim, "a.jpg", 640, 480, "2020:05:06 07:08:09", "Cam");
		b = TestDevice.picture(dcim, "b.jpg", 320, 240);
		c = TestDevice.picture(dcim, "c.jpg", 200, 100);
		shrunk = TestDevice.picture(TestDevice.folder(Environment.DIRECTORY_PICTURES, "AVG Shrunk Images"), "s.png", 100, 50);
		TestDevice.gif(dcim, "g.gif");
		dao = DbHelper.getInstance(device.app).getImageDataDao();
		IntentFilter filter = new IntentFilter(Constants.BROADCAST_IMAGESCANNER_BROADCAST);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered on the local broadcast manager, so only broadcasts sent through
		// LocalBroadcastManager within the app reach statuses.
		LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getIntExtra(Constants.BROADCAST_SERVICE_DATA_STATUS, -1));
			}
		}, filter);
	}

	/**
	 * Sends the scan action and then runs the service, so the scan has finished when this returns.
	 */
	private void scan() throws Exception {
		device.app.startService(new Intent(Constants.BROADCAST_IMAGESCANNER_ACTION_SCAN));
		device.runServices();
	}

	@Test
	public void scanStoresOneRowPerPictureSkipsGifAndCountsThem() throws Exception {
		long start = System.currentTimeMillis();
		scan();
		// The scan is required to last at least 750 ms of wall time, so a change that makes it
		// return sooner fails here.
		assertTrue(System.currentTimeMillis() - start >= 750);

		// There are 4 rows: a, b, c and the shrunk PNG. The GIF gets no row.
		assertEquals(4, dao.queryForAll().size());
		ImageData row = ImageDataDaoUtils.findImageDataWithPath(dao, a.getAbsolutePath());
		assertEquals("a.jpg", row.getName());
		assertEquals("DCIM", row.getParentFolderName());
		assertEquals(a.length(), row.getSize());
		assertEquals(1588748889000L, row.getDateTakenMillis());
		assertEquals("640x480", row.getResolution());
		assertEquals("image/jpeg", row.getMimeType());

		ShrinkerStatistics stats = new ShrinkerStatistics(device.app);
		// The originals count the three DCIM pictures (3) and the sum of their byte lengths. The
		// shrunk PNG is counted separately as 1.
		assertEquals(3, stats.getTotalOriginalImagesScanned());
		assertEquals(a.length() + b.length() + c.length(), stats.getTotalOriginalImagesDataDisk());
		assertEquals(1, stats.getTotalShrunkImagesScanned());
		assertEquals(shrunk.length(), stats.getTotalShrunkImagesDataDisk());

		// The first status must be 0 and the last must be 1, with 2 and 3 sent somewhere in
		// between. Their order in between is not checked.
		assertEquals(Integer.valueOf(0), statuses.get(0));
		assertTrue(statuses.contains(2));
		assertTrue(statuses.contains(3));
		assertEquals(Integer.valueOf(1), statuses.get(statuses.size() - 1));
	}

	/** A media store that records no MIME type, as some devices do for some indexed files. */
	public static class MediaStoreWithoutMimeTypes extends MediaStoreProvider {
		@Override
		public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Wraps the provider's cursor so that every read of the MIME type column returns null,
			// while all other columns pass through.
			return new CursorWrapper(super.query(uri, projection, selection, selectionArgs, sortOrder)) {
				@Override
				public String getString(int column) {
					// The column is matched by name, so this works whatever position the
					// projection gives it.
					return getColumnName(column).equals(MediaStore.Images.Media.MIME_TYPE) ? null : super.getString(column);
				}
			};
		}
	}

	@Test
	public void rowsWithoutMimeTypeAreScannedFromTheirFiles() throws Exception {
		// Registers the MIME-less provider under the "media" authority for this test only, so the
		// scan reads its rows through it.
		Robolectric.setupContentProvider(MediaStoreWithoutMimeTypes.class, "media");
		scan();
		// c's type must still come out as image/jpeg, which has to be worked out from the file
		// itself, since the cursor gives null.
		assertEquals("image/jpeg", ImageDataDaoUtils.findImageDataWithPath(dao, c.getAbsolutePath()).getMimeType());
		assertEquals(Integer.valueOf(1), statuses.get(statuses.size() - 1));
	}

	@Test
	public void rescanDropsVanishedFilesAndKeepsUnchangedRows() throws Exception {
		// The first scan fills the table. Then a's width is changed in the database and b is
		// deleted from disk.
		scan();
		ImageData row = ImageDataDaoUtils.findImageDataWithPath(dao, a.getAbsolutePath());
		// A width of 1 can't come from scanning a 640x480 file, so seeing it after the rescan
		// proves the row was kept rather than rebuilt.
		row.setWidth(1);
		dao.update(row);
		assertTrue(b.delete());

		scan();

		assertNull(ImageDataDaoUtils.findImageDataWithPath(dao, b.getAbsolutePath()));
		assertEquals(1, ImageDataDaoUtils.findImageDataWithPath(dao, a.getAbsolutePath()).getWidth());
		// There are 3 rows left: a, c and the shrunk PNG, because b's row is gone. The original
		// count drops from 3 to 2.
		assertEquals(3, dao.queryForAll().size());
		assertEquals(2, new ShrinkerStatistics(device.app).getTotalOriginalImagesScanned());
	}

	@Test
	public void clearDropsQueuedScans() throws Exception {
		// A first clear creates the service, so that its worker looper can be read.
		device.app.startService(new Intent(Constants.BROADCAST_IMAGESCANNER_ACTION_CLEAR));
		device.runServices();
		// Reads the private mServiceLooper field by reflection, so renaming that field breaks this
		// test.
		Looper worker = ReflectionHelpers.getField(device.service(ImageScannerService.class), "mServiceLooper");
		// Pausing the worker looper queues the next commands without handling them yet.
		shadowOf(worker).pause();
		device.app.startService(new Intent(Constants.BROADCAST_IMAGESCANNER_ACTION_SCAN));
		device.app.startService(new Intent(Constants.BROADCAST_IMAGESCANNER_ACTION_SCAN));
		// Two scans and then a clear are queued. The clear must drop the pending scans, so no
		// status is broadcast and no row is written.
		device.app.startService(new Intent(Constants.BROADCAST_IMAGESCANNER_ACTION_CLEAR));
		device.runServices();
		assertTrue(statuses.isEmpty());
		assertEquals(0, dao.queryForAll().size());
	}

	@Test
	public void scanDoesNothingWhileStorageIsUnmounted() throws Exception {
		// Set after setup has created the pictures, so the files exist but the scan must see
		// unmounted storage and do nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		scan();
		assertTrue(statuses.isEmpty());
		assertEquals(0, dao.queryForAll().size());
	}
}
