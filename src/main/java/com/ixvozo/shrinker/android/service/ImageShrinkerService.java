package com.ixvozo.shrinker.android.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixvozo.commons.utils.ApplicationUtils;
import com.ixvozo.shrinker.Constants;
import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.android.activity.Shrinker;
import com.ixvozo.shrinker.data.AppPreferences;
import com.ixvozo.shrinker.data.DbHelper;
import com.ixvozo.shrinker.data.ImageData;
import com.ixvozo.shrinker.data.ShrinkerStatistics;
import com.ixvozo.shrinker.data.utils.ImageDataDaoUtils;
import com.ixvozo.shrinker.util.ImagePathUtil;
import com.ixvozo.shrinker.util.ImageUtil;
import com.ixvozo.shrinker.util.PathUtil;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;

public final class ImageShrinkerService extends ClearableIntentService {
   
	/**
	 * Tag is used for logging
	 */
	private static final String TAG = ImageShrinkerService.class.getSimpleName();
	
	/**
	 * The key for retrieving the action to perform inside the incoming Intent
	 */
	public static final String EXTRA_ACTION_KEY = "Action";
	
	/**
	 * The key for retrieving the image path to process from the incoming Intent
	 */
	public static final String EXTRA_IMGPATH_KEY = "ImagePath";
	
	/**
	 * The key for retrieving the image width to use when shrinking from the incoming Intent
	 */
	public static final String EXTRA_SHRINK_WIDTH_KEY = "ImageShrinkWidth";
	
	/**
	 * The key for retrieving the image height to use when shrinking from the incoming Intent
	 */
	public static final String EXTRA_SHRINK_HEIGHT_KEY = "ImageShrinkHeight";
	
	/**
	 * The key for retrieving the original image deleting policy to use when shrinking from the incoming Intent
	 */
	public static final String EXTRA_SHRINK_DELETE_ORIGINALS_KEY = "ImageShrinkDeleteOriginals";
	
	/**
	 * The action to send to the service to start shrinking the specified image path.
	 * This Intent should also include the image width and height, else the 
	 * defaults will be used.
	 */
	public static final String ACTION_SHRINK = "com.ixvozo.shrinker.android.service.ImageShrinkerService.SHRINK";
	
	/**
	 * The action to send to the service to stop shrinking and drop the queued images.
	 */
	public static final String ACTION_STOP = "com.ixvozo.shrinker.android.service.ImageShrinkerService.STOP";
	
	/**
	 * The broadcast action sent when the shrinking operation finishes on a single image. 
	 * This is to allow registered receivers to update the gui etc.
	 */
	public static final String BROADCAST_SHRINK_FINISHED = "com.ixvozo.shrinker.android.service.ImageShrinkerService.SHRINK_FINISHED";
	
	/**
	 * The broadcast action sent when the shrinking operation starts on a single image. 
	 * This is to allow registered receivers to update the gui etc.
	 */
	public static final String BROADCAST_SHRINK_STARTED = "com.ixvozo.shrinker.android.service.ImageShrinkerService.SHRINK_STARTED";
	
	/**
	 * The shared preferences key used to save and retrieve the current processed image index.
	 * The home screen reads it and the shrink dialog resets it.
	 */
	public static final String DEFAULT_SHARED_CUR_PROCESSED_IMG_KEY = "ImageShrinkerCurrentImageIndex";
	
	/**
	 * The shared preferences key used to save and retrieve the number of successfully shrinked images count.
	 * The home screen reads it and the shrink dialog resets it.
	 */
	public static final String DEFAULT_SHARED_NUM_SUCCESSFUL_SHRINKED_IMG_KEY = "ImageShrinkerNumSuccessfullyShrinkedImgs";
	
	/**
	 * The shared preferences key used to save and retrieve the number of images
	 * that were intended to be shrinked. This is to be used by the Shrinker
	 * activities in order to show the progress/failure/result.
	 */
	public static final String DEFAULT_SHARED_NUM_TOBEPROCESSED_IMAGES_KEY = "ImageShrinkerNumToBeProcessedImages";
	
	/**
	 * The shared preferences key used to save and retrieve the memory saved
	 * from all the shrinking operations.
	 * The home screen reads it and the shrink dialog resets it.
	 */
	public static final String DEFAULT_SHARED_MEMORY_SAVED_BYTES_KEY = "ImageShrinkerMemorySavedInBytes";
	
	/**
	 * The shared preferences key used to store a boolean value to indicate
	 * that there are pending results to be displayed to the user.
	 */
	public static final String DEFAULT_SHARED_SHRINKING_FINISHED_KEY = "ImageShrinkerPendingResults";
	
	/**
	 * The {@link Dao} for this table
	 */
	private Dao<ImageData, Integer> mImageDataDao;

	/**
	 * Used to broadcast events to the Activity
	 */
	private LocalBroadcastManager mBroadcastMgr;

	/**
	 * This notification builder is used to build the notification to be shown
	 * when the shrinking finishes while the app UI is in the background
	 */
	private NotificationCompat.Builder mNotificationBuilder;

	/**
	 * The {@link NotificationManager} used to inform the user of the shrinking status
	 */
	private NotificationManager mNotificationManager;
	
	/**
	 * ShrinkerStatistics is a persistent layer of cumulative statistics on all shrinking events
	 */
	private ShrinkerStatistics mStatistics;
	
	/**
	 * Default constructor
	 */
	public ImageShrinkerService() {
		// The name given here is the name of the worker thread that runs onHandleIntent.
		super(ImageShrinkerService.class.getSimpleName());
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getStringExtra(EXTRA_ACTION_KEY);
		// Every intent must carry EXTRA_ACTION_KEY, because a missing extra leaves action null and
		// the equals call throws. An unknown action is ignored.
		if (action.equals(ACTION_SHRINK)) {
			handleShrinkIntent(intent);	
		} else if (action.equals(ACTION_STOP)) {
			handleStopIntent(intent);
		}
		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		String appName = getResources().getString(R.string.app_name);
		
		Intent resultIntent = new Intent(this, Shrinker.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing Shrinker instance forward instead of
		// stacking a new one.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		// Adds the back stack
		stackBuilder.addParentStack(Shrinker.class);
		// Adds the Intent to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// Gets a PendingIntent containing the entire back stack
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		mNotificationBuilder =
			new NotificationCompat.Builder(this)
		    	.setSmallIcon(R.drawable.ic_launcher)
		    	.setContentTitle(appName);
		mNotificationBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mBroadcastMgr = LocalBroadcastManager.getInstance(this);
		// The application context is passed so the statistics object does not hold on to the
		// service.
		mStatistics = new ShrinkerStatistics(getApplicationContext());
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// Check if a stop command was received
		if (intent.getStringExtra(EXTRA_ACTION_KEY).equals(ACTION_STOP)) {
			// Clear the intent queue because a stop command was called.
			super.clear();
		}
		// The queue is cleared before super.onStart hands this stop intent on, so the stop intent
		// itself is queued after the clear and still reaches handleStopIntent.
		super.onStart(intent, startId);
	}
	
	/**
	 * Calls the appropriate method to handle the specified Intent, used when {@link ImageShrinkerService#ACTION_SHRINK} 
	 * is received.
	 * @param intent
	 */
	@SuppressLint("NewApi")
	private void handleShrinkIntent(Intent intent) {
		String imgPath = intent.getStringExtra(EXTRA_IMGPATH_KEY);
		// When no size is given, the first entries of the AppPreferences resolution arrays are
		// used. Originals are kept unless deletion is requested.
		int shrinkWidth = intent.getIntExtra(EXTRA_SHRINK_WIDTH_KEY, AppPreferences.SHRINK_RESOLUTION_WIDTHS[0]);
		int shrinkHeight = intent.getIntExtra(EXTRA_SHRINK_HEIGHT_KEY, AppPreferences.SHRINK_RESOLUTION_HEIGHTS[0]);
		boolean deleteOriginal = intent.getBooleanExtra(EXTRA_SHRINK_DELETE_ORIGINALS_KEY, false);
		
		// Get the shared preferences instance
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Get the current image index from the SharedPreferences, this is important for
		// updating the gui of the main activity
		int curImg = prefs.getInt(DEFAULT_SHARED_CUR_PROCESSED_IMG_KEY, 0);
		
		// Increment the current image index and apply the changes to the Shared preferences
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// The index is committed before shrinking, so a failed or skipped image still advances
		// progress and the last-image check below still fires.
		prefsEditor.putInt(DEFAULT_SHARED_CUR_PROCESSED_IMG_KEY, curImg+1);
		// commit() writes synchronously, so receivers of the started broadcast read the new index.
		prefsEditor.commit();
		
		// Send a BROADCAST_SHRINK_STARTED to allow the Shrinker activity to update the UI
		sendShrinkStartedEvent();
		
		// Do the shrinking operation
		File filePath = new File(imgPath);
		// The original size is read before shrinking because deleteOriginal may remove the file,
		// after which length() returns 0.
		long oldSize = filePath.length();
		
		File dstPath = null;
		
		String newPath = null;
		boolean shrinkSuccess = false;
		try {
			File picturesFolder = null;
			
			// getExternalStoragePublicDirectory exists from API 8 on. Older devices get the
			// Pictures path built by hand, which is why NewApi is suppressed here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				 picturesFolder = Environment
				  .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			} else {
				File externalStorage = Environment.getExternalStorageDirectory();
				picturesFolder = new File(externalStorage.getAbsolutePath() + "/Pictures");
			}
			
			boolean success = true;
			if (!picturesFolder.exists()) {
				success = picturesFolder.mkdirs();
			}
			if (success) {
				File dstDirectory = new File(picturesFolder, Constants.SHRUNK_IMAGES_FOLDER_NAME);
				if (!dstDirectory.exists())  { 
					success = dstDirectory.mkdirs();
				}
				
				if (success) {
					// The shrunk copy keeps the original file name. When a shrunk copy already has
					// that name, as one of a picture of the same name from another folder may, a
					// number is added: "a_1.jpg". A BMP's copy is saved as a .png.
					dstPath = new File(dstDirectory, filePath.getName());
					boolean toPng = ImagePathUtil.getFileImageType(dstPath.getPath()) == ImagePathUtil.ImageType.TYPE_BMP;
					for (int i = 1; new File(toPng ? PathUtil.changeFileExtension(dstPath.getPath(), "png") : dstPath.getPath()).exists(); i++) {
						dstPath = new File(dstDirectory, PathUtil.getFilenameWithoutExtension(filePath.getName()) + "_" + i + "."
								+ PathUtil.getFileExtensionFromPath(filePath.getName()));
					}
				}
			} 
			// dstPath stays null when either directory cannot be created. In that case nothing is
			// shrunk or logged to the paths file, and shrinkSuccess stays false.
			if (dstPath != null) { 
				newPath = dstPath.getAbsolutePath(); 
				shrinkSuccess = ImageUtil.shrinkImage(getApplicationContext(), filePath, dstPath, shrinkWidth, shrinkHeight, true, true);
				if (shrinkSuccess && ImagePathUtil.getFileImageType(newPath) == ImagePathUtil.ImageType.TYPE_BMP) newPath = PathUtil.changeFileExtension(newPath, "png");
				// The original is removed only after a successful shrink, so a failed shrink never
				// loses the source image.
				if (shrinkSuccess && deleteOriginal) {
					try {
						ImageData imageData = ImageDataDaoUtils.findImageDataWithPath(getImageDataDao(), filePath.getAbsolutePath());
						ImagePathUtil.deleteImage(this, imageData);
					} catch (SQLException e) {
						Log.e(TAG, "SQLException. " +e);
					}
				}
				
				// Save the path of the newly shrunken image path to file
				FileWriter writer = null;
				try {
					File shrunkPathsFile = new File(getCacheDir(), Constants.SHRINK_IMAGES_PATHS_FILE);
					// The file is opened in append mode and gets one path per line. A failed
					// shrink records the original path, so each processed image adds exactly one
					// line.
					writer = new FileWriter(shrunkPathsFile.getAbsolutePath(), true);
					if (shrinkSuccess) {
						writer.write(newPath);
					} else {
						writer.write(filePath.getAbsolutePath());
					}
					writer.write("\n");
				} catch (IOException e) {
					Log.e(TAG, "Couldn't append image path to share list.");
				} finally {
					// close() can throw IOException. That exception is caught by the outer handler
					// and logged as a shrinking error.
					if (writer != null) writer.close();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "An error occurred while shrinking " + filePath);
		} catch (ImageUtil.UnsupportedImageException e) {
			Log.e(TAG, "This file's format is unsupported: " + filePath);
		}
		
		// Increment the num of successful shrinks stat based on the shrinking operation's result flag 
		if (shrinkSuccess) {
			int numSuccessImgs = prefs.getInt(DEFAULT_SHARED_NUM_SUCCESSFUL_SHRINKED_IMG_KEY, 0);
			// This reuses the editor from the index update, and the commit below writes it
			// together with the savings total.
			prefsEditor.putInt(DEFAULT_SHARED_NUM_SUCCESSFUL_SHRINKED_IMG_KEY, numSuccessImgs + 1);
			
			// Compare the file size before and after shrinking and increment saved memory stat 
			// if the file's size was indeed reduced
			File newFile = new File(newPath);
			long newSize = newFile.length();
			// diff can be zero or negative. Statistics change only for positive diff, but the
			// preference total below adds diff as is and can go down. Example: 2,000,000 old and
			// 500,000 new gives 1,500,000 saved and 1,500,000 less in the originals total.
			long diff = oldSize - newSize;
			if (diff > 0) {
				mStatistics.incrementSavedDataDisk(diff);
				mStatistics.incrementTotalOriginalImagesDataDisk(-diff);
			} else {
				Log.d(TAG, "Shrunk size was actually bigger for " + imgPath);
			}
			long totalSavings = prefs.getLong(DEFAULT_SHARED_MEMORY_SAVED_BYTES_KEY, 0);
			prefsEditor.putLong(DEFAULT_SHARED_MEMORY_SAVED_BYTES_KEY, totalSavings + diff);
			prefsEditor.commit();
			
			// Update the image data row for this shrunk image so the stored file size is current.
			updateShrunkImageInDatabase(newPath);
		}
		
		// Check if this is the last image to shrink
		int numImgs = prefs.getInt(DEFAULT_SHARED_NUM_TOBEPROCESSED_IMAGES_KEY, 0);
		// curImg is the index read before the increment, so the third of three images reads 2 and
		// 2+1 == 3 ends the run. If the total was never stored it reads 0, and this never matches
		// because curImg+1 is at least 1.
		if (curImg + 1 == numImgs) {
			// A fresh editor is used for this separate commit of the finished flag.
			prefsEditor = prefs.edit();
			prefsEditor.putBoolean(DEFAULT_SHARED_SHRINKING_FINISHED_KEY, true);
			prefsEditor.commit();
			
			// Check if we need to show a notification
			if (!ApplicationUtils.isAppInForeground(getApplicationContext())) {
				// Show the user a notification telling him the shrinking finished
				mNotificationBuilder.setContentText(getResources().getString(R.string.shrinking_finished_notification));
				// The fixed id 0 makes each finished run replace the previous notification instead
				// of stacking a new one.
				mNotificationManager.notify(0, mNotificationBuilder.build());
			}
		}
		
		// Call the GC to reduce the memory footprint after the large operation .
		System.gc();
		
		// Send a BROADCAST_SHRINK_FINISHED message to allow the Shrinker activity to update the UI
		sendShrinkFinishedEvent();
	}
	
	/**
	 * Updates the {@link ImageData} database for this image path.
	 * @param newPath
	 */
	@SuppressLint("NewApi")
	private void updateShrunkImageInDatabase(String newPath) {
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		File newFile = new File(newPath);
		ImageData newImage = ImagePathUtil.scanFile(bitmapOptions, newFile, null, null);
		
		try {
			// Check if an image data row exists for the image that was shrunk.
			ImageData existingImage = ImageDataDaoUtils.findImageDataWithPath(getImageDataDao(), newPath);
			// Reusing the existing row index makes createOrUpdate update that row rather than
			// insert a second row for the same path.
			if (existingImage != null) {
				// Copy existing image data row id to be used for updating
				newImage.setIndex(existingImage.getIndex());
			} 
			getImageDataDao().createOrUpdate(newImage);
		} catch (SQLException e) {
			Log.e(TAG, "SQLException. " +e);
		}
		
		Uri uri = Uri.fromFile(newFile);
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(uri);
		// Broadcasting a media scan makes the new file visible to other apps that read the media
		// store.
		sendBroadcast(mediaScanIntent);
	}
	
	/**
	 * Gets an instance of {@link ImageData} table's Dao object, used for accessing the database.
	 * @return the Dao, or null if it could not be obtained
	 */
	private Dao<ImageData,Integer> getImageDataDao() {
		// The Dao is created lazily and cached. If creation fails it stays null, is retried on the
		// next call, and callers receive null meanwhile.
		if (mImageDataDao == null) {
			DbHelper dbHelper = DbHelper.getInstance(this);
			try {
				mImageDataDao = dbHelper.getImageDataDao();
			} catch (SQLException e) {
				Log.e(TAG, "error accesssing imageDataDao. " +e);
				e.printStackTrace();
			}
		}
		return mImageDataDao;
	}
	
	/**
	 * Calls the appropriate method to handle the specified Intent, used when {@link ImageShrinkerService#ACTION_STOP} 
	 * is received.
	 * @param intent
	 */
	private void handleStopIntent(Intent intent) {
		// Get the shared preferences instance
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Mark the results as pending so they are shown to the user
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// A stop only raises the pending-results flag. Counters and the processed index are left
		// as they are.
		prefsEditor.putBoolean(DEFAULT_SHARED_SHRINKING_FINISHED_KEY, true);
		prefsEditor.commit();
	}
	
	/**
	 * Sends the event which notifies registered receivers that shrinking has started
	 */
	private void sendShrinkStartedEvent() {
		// Send a BROADCAST_SHRINK_STARTED to allow the Shrinker activity to update the UI
		Intent intent = new Intent(BROADCAST_SHRINK_STARTED);
		mBroadcastMgr.sendBroadcast(intent);
	}

	/**
	 * Sends the event which notifies registered receivers that shrinking has finished
	 */
	private void sendShrinkFinishedEvent() {
		// Send a BROADCAST_SHRINK_FINISHED to allow the Shrinker activity to update the UI
		Intent intent = new Intent(BROADCAST_SHRINK_FINISHED);
		mBroadcastMgr.sendBroadcast(intent);
	}
}
