package com.ixvozo.shrinker;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;

import com.ixvozo.shrinker.data.DbHelper;
import com.ixvozo.shrinker.data.ImageData;
import com.ixvozo.shrinker.data.ShrinkerStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {

	private final TestDevice device = new TestDevice().mountStorage();

	@Test
	public void scanStoresOneRowPerPictureAndCountsThem() throws Exception {
		File dcim = TestDevice.folder(Environment.DIRECTORY_DCIM, null);
		TestDevice.jpegWithExif(dcim, "a.jpg", 640, 480, "2020:05:06 07:08:09", "Cam");
		TestDevice.picture(dcim, "b.jpg", 320, 240);
		TestDevice.picture(dcim, "c.jpg", 200, 100);
		TestDevice.picture(TestDevice.folder(Environment.DIRECTORY_PICTURES, "AVG Shrunk Images"), "s.png", 100, 50);
		TestDevice.gif(dcim, "g.gif");

		device.app.startService(new Intent(Constants.BROADCAST_IMAGESCANNER_ACTION_SCAN));
		device.runServices();

		List<ImageData> rows = DbHelper.getInstance(device.app).getImageDataDao().queryForAll();
		assertEquals(4, rows.size());
		ShrinkerStatistics stats = new ShrinkerStatistics(device.app);
		assertEquals(3, stats.getTotalOriginalImagesScanned());
		assertEquals(1, stats.getTotalShrunkImagesScanned());
	}
}
