/*
 * Scans the device's MediaStore image index in a background intent service, reconciles it with the
 * ImageData rows kept in the local database, and reports progress through local broadcasts. A scan
 * runs in a fixed order: open the DAO, reset statistics and broadcast the start; drop rows whose
 * files have vanished while remembering each stored touch timestamp by path; walk the MediaStore
 * cursor; then flush queued writes and statistics, pad to a minimum duration and broadcast
 * completion. Found images are queued in two lists, which are written in one batch whenever either
 * list reaches the batch size and once more at the end. The original and shrunk counters are
 * instance fields shared by these methods and reset at the start of each scan.
 */
package com.ixvozo.shrinker.android.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import com.ixvozo.shrinker.Constants;
import com.ixvozo.shrinker.android.ShrinkerApplication;
import com.ixvozo.shrinker.data.DbHelper;
import com.ixvozo.shrinker.data.ImageData;
import com.ixvozo.shrinker.data.ShrinkerStatistics;
import com.ixvozo.shrinker.data.utils.ImageDataDaoUtils;
import com.ixvozo.shrinker.util.ImagePathUtil;
import com.ixvozo.shrinker.util.PathUtil;
import com.ixvozo.shrinker.util.ThumbnailCache;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Handles actual scanning of saved images.
 */
public class ImageScannerService extends ClearableIntentService {
    private static final String TAG = ImageScannerService.class.getSimpleName();
    /**
     * Used both as the queue length that triggers a database flush and as the scanned-image
     * interval at which statistics are written.
     */
    private static final int IMAGEDATA_DB_BATCH_SIZE = 200;
    /**
     * Minimum gap between filtered new-image broadcasts; a filtered broadcast arriving sooner is
     * dropped, not delayed.
     */
    private static final int FILTER_BROADCAST_NEW_IMAGE_FOUND_IN_MILISECONDS = 500; //broadcast at this rate
    private static final int FILTER_BROADCAST_STATS_UPDATED_SEND_IN_MILISECONDS = 500; //broadcast at this rate
    /**
     * Keeps the started and completed broadcasts at least this far apart, even when a scan
     * finishes almost at once.
     */
    private static final int SCANNING_MINIMUM_TIME_MS = 750; // the minimum time for the scanning

    private ShrinkerStatistics mStats;
    /**
     * Maps a path to the touch timestamp stored in the database. It is filled by
     * checkExistingDBData and compared with MediaStore's DATE_MODIFIED in performScan to skip
     * images that have not changed.
     */
    private HashMap<String, Long> mImageModifiedDates = new HashMap<String, Long>();
    private int mTotalOriginalImagesScanned;
    private long mTotalOriginalImagesSize;
    private int mTotalShrunkImagesScanned;
    private long mTotalShrunkImagesSize;
    /**
     * Both start at 0, so the first filtered broadcast of a service instance always goes out.
     */
    private long lastBroadcastNewImageFoundSent;
    private long lastBroadcastStatsUpdatedSent;
    /**
     * Pending database work, flushed together by updateImageDB and cleared only after a successful
     * batch.
     */
    private ArrayList<ImageData> mImagesToBeDeleted = new ArrayList<ImageData>();
    private ArrayList<ImageData> mImagesToBeCreatedOrUpdated = new ArrayList<ImageData>();
    private BroadcastNotifier mBroadcaster;

    private DbHelper mDbHelper;
    /**
     * Assigned in setScanStatusStart, which must run before any method that reads or writes rows.
     */
    private Dao<ImageData, Integer> mImageDataDao;
    
  
    public ImageScannerService() {
        super(Constants.IMAGESCANNER_SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the scan action starts work here; any other action falls through without effect.
        if (Constants.BROADCAST_IMAGESCANNER_ACTION_SCAN.equals(intent.getAction())) {
            startScan();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcaster = new BroadcastNotifier(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Clearing runs in onStart, before the intent is passed to super.onStart, so it happens on
        // the calling thread before this intent is queued.
        if (Constants.BROADCAST_IMAGESCANNER_ACTION_CLEAR.equals(intent.getAction())) {
            super.clear();
        }

        super.onStart(intent, startId);
    }
    

    private void startScan() {
        String state = Environment.getExternalStorageState();
        // Without mounted external storage, nothing is broadcast, not even a start event.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return;
        }
        long startTimeMS = System.currentTimeMillis();

        // Order matters: the DAO and statistics object set up here are used by every later step.
        // The unfiltered stats broadcast that follows always announces the final totals.
        setScanStatusStart();
        checkExistingDBData();
        performScan();
        sendBroadcastStatsUpdated(false);

        // wait if the minimum scanning time wasn't reached
        long wait = SCANNING_MINIMUM_TIME_MS - (System.currentTimeMillis() - startTimeMS);
        // Example: a scan taking 300 ms sleeps 450 ms; one taking 900 ms gives -150 and does not
        // sleep.
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                //nothing to do
            }
        }
        setScanStatusCompleted();
    }

    // check the db entries for existing files and delete the ones whose files don't exist any more
    private void checkExistingDBData() {
        // Cleared so that paths from an earlier scan on the same instance cannot cause a skip.
        mImageModifiedDates.clear();
        ArrayList<ImageData> imgDataToBeDeleted = new ArrayList<ImageData>();
        CloseableIterator<ImageData> imgDataIt = mImageDataDao.closeableIterator();
        try {
            while (imgDataIt.hasNext()) {
                ImageData imgData = imgDataIt.next();
                File image = new File(imgData.getPath());
                // Rows for missing files still enter the map, but performScan checks existence
                // before it reads the map, so they have no effect there.
                if (!image.exists()) {
                    imgDataToBeDeleted.add(imgData);
                }
                // add to hashmap of existing files with modified times
                mImageModifiedDates.put(imgData.getPath(), imgData.getTouchTimestamp());
            }
        } finally {
            try {
                imgDataIt.close();
            } catch (SQLException e) {
                //nothing to do. 
            }
        }
        int size = imgDataToBeDeleted.size();
        for (int i = 0; i < size; i++) {
            // Thumbnails of vanished files are removed before their rows are deleted.
            ShrinkerApplication shrinkerApp = (ShrinkerApplication) getApplicationContext();
            ThumbnailCache cache = shrinkerApp.getThumbnailCache();
            cache.deleteThumbnail(imgDataToBeDeleted.get(i).getPath());
        }
        if (size > 0) {
            try {
                // performing deletion in batches
                int batchSize = 500;
                // Example with 1,200 rows: batches cover [0,500), [500,1000) and [1000,1200), and
                // numPending goes 1200, 700, 200, 0.
                int numPending = imgDataToBeDeleted.size();
                int start = 0;
                while (numPending > 0) {
                    int end = Math.min(start + batchSize, imgDataToBeDeleted.size());
                    List<ImageData> toDelete = imgDataToBeDeleted.subList(start, end);
                    mImageDataDao.delete(toDelete);
                    numPending -= end - start;
                    start = end;
                }
            } catch (SQLException e) {
                // Wrapped unchecked, so the scan aborts before stats are flushed and before the
                // completion broadcast.
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void performScan() {
        mTotalOriginalImagesScanned = 0;
        mTotalOriginalImagesSize = 0;
        mTotalShrunkImagesScanned = 0;
        mTotalShrunkImagesSize = 0;
        // set which columns will be queried
        final boolean areWidthAndHeightSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        String[] projection;
        // WIDTH and HEIGHT are queried only on Jelly Bean and later; on older versions their
        // column indexes are -1 and the dimensions passed on are 0.
        if (!areWidthAndHeightSupported) {
            projection = new String[] {
                    ImageColumns._ID, ImageColumns.DATA, ImageColumns.DATE_TAKEN,
                    ImageColumns.DATE_MODIFIED, ImageColumns.MIME_TYPE
            };
        } else {
            projection = new String[] {
                    ImageColumns._ID, ImageColumns.DATA, ImageColumns.DATE_TAKEN,
                    ImageColumns.DATE_MODIFIED, ImageColumns.WIDTH, ImageColumns.HEIGHT,
                    ImageColumns.MIME_TYPE
            };
        }
        // Get all columns of type images
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, null,
                    null, null);
            // The early return skips the final flush and the stats write here, but startScan still
            // sends the stats and completion broadcasts.
            if (cursor == null) {
                Log.d(TAG, "performScan: returned cursor was null. " +
                        "Is external storage mounted?");
                return;
            }

            // One Options object is reused for every row, and its size and MIME fields are
            // overwritten on each iteration.
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // Get the column indexes of the data in the Cursor,
            // move the cursor to the first row, and start the actual scan
            final int pathColumn = cursor.getColumnIndexOrThrow(ImageColumns.DATA);
            final int dateTakenColumn = cursor.getColumnIndexOrThrow(ImageColumns.DATE_TAKEN);
            final int dateModifiedColumn = cursor.getColumnIndexOrThrow(ImageColumns.DATE_MODIFIED);
            final int widthColumn = areWidthAndHeightSupported ?
                    cursor.getColumnIndexOrThrow(ImageColumns.WIDTH) : -1;
            final int heightColumn = areWidthAndHeightSupported ?
                    cursor.getColumnIndexOrThrow(ImageColumns.HEIGHT) : -1;
            final int mimeTypeColumn = cursor.getColumnIndexOrThrow(ImageColumns.MIME_TYPE);

            while (cursor.moveToNext()) {
                String imagePath = cursor.getString(pathColumn);

                long lastModifiedDate = cursor.getLong(dateModifiedColumn);
                decodeOptions.outWidth = areWidthAndHeightSupported ? cursor.getInt(widthColumn) : 0;
                decodeOptions.outHeight = areWidthAndHeightSupported ? cursor.getInt(heightColumn) : 0;
                decodeOptions.outMimeType = cursor.getString(mimeTypeColumn);
                
                // GIFs are neither counted, stored nor queued.
                if ("image/gif".equals(decodeOptions.outMimeType)) {
                    // GIFs are skipped
                    continue;
                }

                File imageFile = new File(imagePath);
                // MediaStore entries whose file is gone are ignored without any change to the
                // database.
                if (imageFile.exists()) {
                    Long savedLastModif = mImageModifiedDates.get(imagePath);
                    // An unchanged image, whose stored timestamp equals DATE_MODIFIED, is counted
                    // without being rescanned or rewritten.
                    if (savedLastModif != null && savedLastModif.longValue() == lastModifiedDate) {
                        notifyImageFound(imagePath, imageFile.length());
                        continue;
                    }

                    long dateTakenMS = cursor.getLong(dateTakenColumn);

                    ImageData imgData = ImagePathUtil.scanFile(decodeOptions, imageFile, dateTakenMS, lastModifiedDate);
                    onImageFound(imgData);
                    // Flushing when either queue reaches 200 bounds memory on large libraries.
                    if (mImagesToBeDeleted.size() >= IMAGEDATA_DB_BATCH_SIZE
                            || mImagesToBeCreatedOrUpdated.size() >= IMAGEDATA_DB_BATCH_SIZE) {
                        updateImageDB();
                    }
                }
            }

        } catch (SQLiteException e) {
            // Only logged; the cursor is still closed and the queued entries are still flushed
            // below.
            Log.e(TAG, "Something went wrong..." + e.getCause());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        updateImageDB();
        updateImageScanningStats();        
    }
    

    private void setScanStatusStart() {
        Log.d(TAG, "startScan");
        mDbHelper = DbHelper.getInstance(this);
        try {
            mImageDataDao = mDbHelper.getImageDataDao();
        } catch (SQLException e) {
            Log.e(TAG, "error accesssing imageDataDao. " + e);
            e.printStackTrace();
        }
        mStats = new ShrinkerStatistics(getApplicationContext());
        // Resets only the original-image totals; the shrunk totals keep their stored values until
        // updateImageScanningStats writes them.
        clearStatistics();
        // status 0: scan started
        mBroadcaster.broadcastImageScannerIntentWithStatus(Constants.BROADCAST_IMAGESCANNER_EVENT_STARTED);
        
    }

    private void setScanStatusCompleted() {
        Log.d(TAG, "completedScan");
        // status 1: scan complete
        mBroadcaster.broadcastImageScannerIntentWithStatus(Constants.BROADCAST_IMAGESCANNER_EVENT_COMPLETED);
    }


    /**
     * A width or height of 0 or less marks the image as unusable. If a row with the same path
     * exists, its index is copied so the queued entry refers to that row. Example: width 0 with an
     * existing row queues a delete and drops the thumbnail; width 0 with no row does nothing;
     * valid sizes queue a create or update and count the image.
     */
    public void onImageFound(ImageData imageData) {
        int imgWidth = imageData.getWidth();
        int imgHeight = imageData.getHeight();
        boolean shouldBeDeleted = imgWidth > 0 && imgHeight > 0 ? false : true;

        try {
            ImageData foundImage = ImageDataDaoUtils.findImageDataWithPath(mImageDataDao, imageData.getPath());
            if (foundImage != null) {
                imageData.setIndex(foundImage.getIndex());
                if (shouldBeDeleted) {
                    mImagesToBeDeleted.add(imageData);
                    ShrinkerApplication shrinkerApp = (ShrinkerApplication) getApplicationContext();
                    ThumbnailCache cache = shrinkerApp.getThumbnailCache();
                    cache.deleteThumbnail(imageData.getPath());
                }
            }
            if (!shouldBeDeleted) {
                mImagesToBeCreatedOrUpdated.add(imageData);
            }
        } catch (SQLException e) {
            // When the lookup fails, the image is not queued, but it is still counted below if its
            // size is valid.
            Log.e(TAG, "SQLException. ", e);
        }
        
        //broadcast new image scanned
        if (!shouldBeDeleted) {
            notifyImageFound(imageData.getPath(), imageData.getSize());
        }
    }
    
    private void notifyImageFound(String imgPath, long size) {
        String parentFolderName = PathUtil.getParentFolderName(imgPath);
        // A null parent folder or the shrunk-images folder name counts as shrunk; every other
        // folder counts as original.
        if (parentFolderName == null || parentFolderName.equals(Constants.SHRUNK_IMAGES_FOLDER_NAME)) {
            mTotalShrunkImagesScanned ++;
            mTotalShrunkImagesSize += size;
        } else {
            mTotalOriginalImagesScanned ++;
            mTotalOriginalImagesSize += size;
        }
        sendBroadcastNewImageFound(imgPath, true);

        // persist stats in batches rather than for every image
        if ((mTotalOriginalImagesScanned + mTotalShrunkImagesScanned) % IMAGEDATA_DB_BATCH_SIZE == 0) {
            // Fires when the combined count reaches 200, 400 and so on; its broadcast is still
            // subject to throttling.
            updateImageScanningStats();
        }
    }

    private void updateImageDB() {
        try {
            // The deletes and the create-or-update calls run together in one batch call. If it
            // throws, the exception is logged and any list not yet cleared keeps its entries for
            // the next flush.
            mImageDataDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    mImageDataDao.delete(mImagesToBeDeleted);
                    mImagesToBeDeleted.clear();
                    for (ImageData imgData : mImagesToBeCreatedOrUpdated) {
                        mImageDataDao.createOrUpdate(imgData);
                    }
                    mImagesToBeCreatedOrUpdated.clear();
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "SQLException. ", e);
        }
    }

    private void updateImageScanningStats() {
        // Copies the running counters into the statistics object, then sends a throttled stats
        // broadcast.
        mStats.setTotalOriginalImagesDataDisk(mTotalOriginalImagesSize);
        mStats.setTotalOriginalImagesScanned(mTotalOriginalImagesScanned);
        mStats.setTotalShrunkImagesDataDisk(mTotalShrunkImagesSize);
        mStats.setTotalShrunkImagesScanned(mTotalShrunkImagesScanned);
        sendBroadcastStatsUpdated(true);
    }

    private void sendBroadcastNewImageFound(String imgPath, boolean filterBroadcast) {
        long now = System.currentTimeMillis();
        // Example: last sent at 1000 ms, now 1300 ms gives 300 < 500, so it is dropped; at 1500 ms
        // it is sent and the time is updated.
        if (!filterBroadcast ||
                now - lastBroadcastNewImageFoundSent >= FILTER_BROADCAST_NEW_IMAGE_FOUND_IN_MILISECONDS) {
            lastBroadcastNewImageFoundSent = now;
            Bundle extras = new Bundle();
            extras.putString(Constants.BROADCAST_IMAGESCANNER_EXTRA_NEW_IMAGE, imgPath);
            // status 2: new image saved or removed
            mBroadcaster.broadcastImageScannerIntentWithStatus(Constants.BROADCAST_IMAGESCANNER_EVENT_NEW_IMAGE_FOUND, extras);
        }
    }

    private void sendBroadcastStatsUpdated(boolean filterBroadcast) {
        long now = System.currentTimeMillis();
        // Same throttle as new-image broadcasts, with its own timestamp; passing false always
        // sends.
        if (!filterBroadcast ||
                now - lastBroadcastStatsUpdatedSent >= FILTER_BROADCAST_STATS_UPDATED_SEND_IN_MILISECONDS) {
            lastBroadcastStatsUpdatedSent = now;
            // status 3: stats updated
            mBroadcaster.broadcastImageScannerIntentWithStatus(Constants.BROADCAST_IMAGESCANNER_EVENT_STATS_UPDATED);
        }
    }

    private void clearStatistics() {
        mStats.setTotalOriginalImagesDataDisk(0);
        mStats.setTotalOriginalImagesScanned(0);
    }
    
}
