package com.ixvozo.shrinker.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.ixvozo.shrinker.android.ShrinkerApplication;
import com.ixvozo.shrinker.data.DbHelper;
import com.ixvozo.shrinker.data.ImageData;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for finding, classifying and deleting image files. The class is never
 * instantiated.
 */
public class ImagePathUtil {

	private static final String TAG = "ImagePathUtil";
	
	/*
	 * Extensions supported
	 */
	public enum ImageType {
		TYPE_JPEG, TYPE_GIF, TYPE_PNG, TYPE_BMP
	}

	

	/**
	 * {@link HashMap} used internally to map extensions to image types
	 */
	private static final HashMap<String, ImageType> sFileTypeMap = new HashMap<String, ImageType>();
	
	/**
	 * {@link HashMap} used internally to map mime types to corresponding extensions 
	 */
	private static final HashMap<String, String> sMimeTypeToExtMap = new HashMap<String, String>();

	static {
		/* init the image types' extensions */
		sFileTypeMap.put("png", ImageType.TYPE_PNG);
		// Keys must be lower case because every lookup lowercases the extension first.
		sFileTypeMap.put("gif", ImageType.TYPE_GIF);
		sFileTypeMap.put("jpeg", ImageType.TYPE_JPEG);
		sFileTypeMap.put("jpg", ImageType.TYPE_JPEG);
		sFileTypeMap.put("bmp", ImageType.TYPE_BMP);
		
		/*
		 * Init the mime type to extension map
		 */
		sMimeTypeToExtMap.put("image/png", "png");
		sMimeTypeToExtMap.put("image/gif", "gif");
		// Both jpg and jpeg are accepted as extensions, but image/jpeg maps back to jpg only.
		sMimeTypeToExtMap.put("image/jpeg", "jpg");
		sMimeTypeToExtMap.put("image/bmp", "bmp");
	}

	/**
	 * Listener interface for the search on the phone's disk of images	
	 *	
	 */
	public static interface ImageFoundListener {

		/**
		 * Callback invoked when an image is found
		 * 
		 * @param imgData - the ImageData instance describing the image
		 */
		public void OnImageFound(ImageData imgData);

	}

	/**
	 * Exif date/time format
	 */
	private static SimpleDateFormat sFormatter = new SimpleDateFormat(
			"yyyy:MM:dd HH:mm:ss");
	
	static {
		// EXIF times carry no zone. Parsing in UTC keeps the wall-clock time the same regardless
		// of the device zone.
		sFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Can't use constructor
	 */
	private ImagePathUtil() {
	}

	/**
	 * Scans the disk for images and returns the image files found.<br>
	 * This function will return when the image scan is done
	 * 
	 * This method scans only the standard download/pictures/dcim dirs in the device.
	 * 
	 * @param listener
	 *            - an event listener that will be invoked for every image found
	 *            on the disk. <b> Note there are no guarantees on the ordering
	 *            of the onImageFound events, the client must not assume any
	 *            ordering of the events.</b>
	 */
	public static ArrayList<File> scanImagesOnDisk(ImageFoundListener listener) {

		// Create a filter which accepts every dir but only images files
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Directories are accepted unless hidden. Other entries are judged by extension
				// only, and their contents are not examined.
				boolean retVal = true;
				File entry = new File(dir, filename);
				if (entry.isDirectory()) {
					// we accept all non-hidden directories
					retVal = !entry.isHidden();
				} else {
					// Check if file is image type or not
					if (!isImageFile(filename)) {
						retVal = false;
					}
				}

				return retVal;
			}
		};

		// Create a callback for found files
		PathUtil.FoundFileCallback cb = new PathUtil.FoundFileCallback() {

            // One options object is reused for every file in this scan. That is why outMimeType is
            // reset before each decode.
            private final BitmapFactory.Options mDecodeOptions = new BitmapFactory.Options();

            @Override
			public void Execute(File fileOrDir) {
				// Only execute callback for non directories
				if (listener != null & !fileOrDir.isDirectory()) {

					// Force decoding the bounds of this file instead of reusing the previous file's
					mDecodeOptions.outMimeType = null;
					// Null date and modification time make scanFile read them from the file
					// itself.
					ImageData imgData = scanFile(mDecodeOptions,fileOrDir,null,null);
					listener.OnImageFound(imgData);
				}
			}
		};

		// Start the search
		ArrayList<File> imageFiles = new ArrayList<File>();
		// The list is empty when external storage is not mounted, and the scan then returns an
		// empty list without calling the listener.
		ArrayList<File> searchDirectoryList = getImageScanDirs();

		int numDirectories = searchDirectoryList.size();
		for (int i = 0; i < numDirectories; i++) {
			File dir = searchDirectoryList.get(i);
			// Matching files accumulate in imageFiles across all directories. The callback fires
			// per entry as it is found.
			PathUtil.addFilesInDirectoryRecursively(imageFiles, dir, filter,
					cb);
		}

		return imageFiles;

	}

    /**
     * Builds the {@link ImageData} describing the given file. The bounds are only
     * decoded if the decode options don't already hold them.
     */
    public static ImageData scanFile(BitmapFactory.Options decodeOptions,File fileOrDir,Long dateTakenMS,Long lastModified) {
        String absolutePath = fileOrDir.getAbsolutePath();
        int imgWidth = decodeOptions.outWidth;
        int imgHeight = decodeOptions.outHeight;
        String imageMimeType = decodeOptions.outMimeType;

        // Bounds are decoded only if width, height or mime type is missing. A caller that
        // pre-fills all three skips the file read.
        if (imgWidth <= 0 || imgHeight <= 0 || imageMimeType == null) {
            // Only the header is read; no pixel memory is allocated.
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(absolutePath, decodeOptions);
            // BitmapFactory reports -1 when the file can't be decoded; that is clamped to 0 here.
            imgWidth = Math.max(0, decodeOptions.outWidth);
            imgHeight = Math.max(0, decodeOptions.outHeight);
            imageMimeType = decodeOptions.outMimeType;
        }

        // Add image data object
        long fileLength = fileOrDir.length();

        // A caller-supplied modification time takes precedence over the file's own. Both are in
        // seconds, as the media store gives them.
        if (lastModified == null) {
            lastModified = fileOrDir.lastModified() / 1000L;
        }
        long lastModifiedTS = lastModified;

        // Location fields are always passed as null; this method reads no coordinates.
        String latStr = null;
        String latRef = null;
        String longStr = null;
        String longRef = null;

        long dateTaken = lastModifiedTS * 1000L;
        // A caller-supplied date skips EXIF reading entirely.
        if (dateTakenMS != null){
            dateTaken = dateTakenMS;
        } else {
            // only jpeg images can have exif data
            ImageType imageType = getFileImageType(absolutePath);
            // Only .jpg and .jpeg files are checked for EXIF; the type is judged by the extension,
            // not the content.
            if (imageType != null && imageType == ImageType.TYPE_JPEG) {

                try {

                    long exifDateTaken = getImageTakenDateTime(fileOrDir.getAbsolutePath());
                    // -1 means no usable EXIF date, and the fallback date stays
                    if (exifDateTaken != -1) {
                        dateTaken = exifDateTaken;
                    }
                } catch (IOException e) {
                    // EXIF data couldn't be read, keep the fallback date
                }
            }
        }

        ImageData imgData = new ImageData(fileOrDir.getAbsolutePath(),
                fileLength, dateTaken, lastModifiedTS, imgWidth, imgHeight,
                imageMimeType, latStr, latRef, longStr, longRef);
        return imgData;
    }


    /**
	 * Gets the time and date of when the image was taken.
	 * 
	 * @param path
	 *            - the full path to the image
	 * @return
	 * @throws IOException
	 */
	public static long getImageTakenDateTime(String path) throws IOException {
		/*
		 * the exif/metadata was taken written in this format: yyyy:MM:dd
		 * HH:mm:ss
		 */

		long takenMillis = -1;
		// Throws IOException if the file can't be opened; the caller handles it.
		ExifInterface exif = new ExifInterface(path);

		String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);

		if (dateTime != null) {

			// This parse overload returns null instead of throwing when the text doesn't match the
			// pattern.
			ParsePosition pos = new ParsePosition(0);
			try {
				Date datetime = sFormatter.parse(dateTime, pos);
				if (datetime != null) {
					takenMillis = datetime.getTime();
				}
			} catch (IllegalArgumentException e) {
				// parse error, return -1
			}

		}

		// The result is -1 when the tag is missing or can't be parsed.
		return takenMillis;
	}

	/**
	 * Gets the image type of the provided file path
	 * 
	 * @param path
	 * @return
	 */
	public static ImageType getFileImageType(String path) {

		ImageType retImgType = null;
		// The dot is searched in the whole path. For "/a.b/c" the extension becomes "b/c", which
		// matches nothing and yields null. The path must be non-null.
		int extIndex = path.lastIndexOf(".");

		if (extIndex >= 0) {

			String ext = path.substring(extIndex + 1).toLowerCase(
					Locale.US);
			retImgType = sFileTypeMap.get(ext);
		}

		return retImgType;
	}

	/**
	 * Checks the specified file is an image file
	 * 
	 * @param path
	 * @return
	 */
	public static boolean isImageFile(String path) {

		ImageType type = getFileImageType(path);
		return (type != null);
	}
	
	/**
	 * Returns true if the provided mime type denotes an image file , false
	 * otherwise
	 * 
	 * @param mimeType
	 * @return true if mimetype is an image type, false otherwise
	 */
	public static boolean isImageType(String mimeType) {
		
		boolean retVal = false;
		// mimeType must be non-null.
		if (mimeType.startsWith("image/")) {
			
			int extIndex = mimeType.lastIndexOf("/");
			// The subtype is looked up among file extensions. For example, image/jpeg and
			// image/jpg both match, while image/webp does not.
			String ext = mimeType.substring(extIndex + 1).toLowerCase(
					Locale.US);
			ImageType type = sFileTypeMap.get(ext);
			retVal = (type != null);
		}
		
		return retVal;
	}

	/**
	 * Returns the mime type of the image path
	 * @param imagePath
	 * @return
	 */
	public static String getMimeTypeFromImage(String imagePath) {

		if (imagePath == null) {
			throw new IllegalArgumentException("imagePath cannot be null");
		}

		String retMimeType = null;
		if (isImageFile(imagePath)) {
			int extensionIndex = imagePath.lastIndexOf(".");
			// The type is built from the extension, not the content. For example, "photo.JPG"
			// gives "image/jpg", not "image/jpeg".
			retMimeType = "image/"
					+ imagePath.substring(extensionIndex + 1).toLowerCase(
							Locale.US);
		}

		return retMimeType;

	}
	
	/**
	 * Returns the file extension matching the mime type provided
	 * @return file extension matching the mime type, null if not found
	 */
	public static String getExtensionFromMimeType(String mimeType) {
		
		// This is an exact, case-sensitive match. Unknown or null types return null.
		return sMimeTypeToExtMap.get(mimeType);
	}

	/**
	 * Builds a list of the standard directories on the SD card in which the app
	 * will scan for pictures
	 * 
	 * @return
	 */
	@SuppressLint("NewApi")
	public static ArrayList<File> getImageScanDirs() {

		ArrayList<File> retList = new ArrayList<File>();

		// First check if we have an SD card and it's mounted
		String sdCardState = Environment.getExternalStorageState();
		// Read-only mounts are accepted because scanning only reads.
		if (Environment.MEDIA_MOUNTED.equals(sdCardState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdCardState)) {

			// Our SD card is mounted , we can safely read its content

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

				// In Android 2.2 and above, we can use
				// Environment.getExternalStoragePublicDirectory()
				File dcimPath = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				File picturesPath = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				File downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				// On this branch the directories are added without checking that they exist.
				if (dcimPath != null) {
					retList.add(dcimPath);
				}
				if (picturesPath != null) {
					retList.add(picturesPath);
				}
				if (downloadsPath != null) {
					retList.add(downloadsPath);
				}
			} else {

				// We are running in Android 2.1 or lower, use the standard
				// Dcim/Picture directories on the SD card
				File sdCardRoot = Environment.getExternalStorageDirectory();
				// Paths are built by hand from the storage root, and only existing ones are kept.
				File dcimPath = new File(sdCardRoot.getAbsolutePath() + "/DCIM");
				File picturesPath = new File(sdCardRoot.getAbsolutePath()
						+ "/Pictures");
				File downloadsPath = new File(sdCardRoot.getAbsolutePath()
						+ "/Download");
				if (dcimPath.exists()) {
					retList.add(dcimPath);
				}

				if (picturesPath.exists()) {
					retList.add(picturesPath);
				}
				if (downloadsPath.exists()) {
					retList.add(downloadsPath);
				}

			}

		} // media storage is mounted (we can read content)

		return retList;

	}

	/**
	 * Deletes the image from the device
	 *
	 * @return
	 */
	public static boolean deleteImage(Context context, ImageData imageData){
		boolean retVal = false;
        String imagePath = imageData.getPath();
		File imageFile = new File(imagePath);
		// Nothing is touched when the file is already gone; the method returns false.
		if (imageFile.exists()){

			// 1. Delete the image from disk; a file that stays keeps its records too
			if (!imageFile.delete()) {
				return retVal;
			}

            // 2. Delete image from Database
            try{
                Dao<ImageData, Integer> imageDataDao = DbHelper.getInstance(context).getImageDataDao();
                imageDataDao.delete(imageData);
            }catch(SQLException err){
                Log.e(TAG, "Error trying to remove image from DB", err);
            }

            // Delete thumbnail
            ShrinkerApplication shrinkerApp = (ShrinkerApplication) context.getApplicationContext();
            ThumbnailCache cache = shrinkerApp.getThumbnailCache();
            cache.deleteThumbnail(imagePath);

			// 3. Remove image from Media Database.
			String [] projection = { MediaStore.Images.Media._ID,  MediaStore.Images.Media.DATA};
			// The path is passed as a selection argument, so its characters aren't parsed as SQL.
			String selection = MediaStore.Images.Media.DATA + "=?";
			String [] selectionArgs = { imagePath };

			Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, selection, selectionArgs, null);
            int numRowsAffected = 0;
			// Only the first matching media row is removed.
			if (cursor.moveToNext()){
				int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				numRowsAffected = context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									MediaStore.Images.Media._ID + "=" + imageId, null);
                if (numRowsAffected == 0){
                    Log.e(TAG,"Couldn't delete image " + imagePath);
                } else{
                    // Returns true only when the media store row was deleted. The disk, app
                    // database and thumbnail steps don't affect the result.
                    retVal = true;
                }
			}
			cursor.close();
		}

		return retVal;
	}



}
