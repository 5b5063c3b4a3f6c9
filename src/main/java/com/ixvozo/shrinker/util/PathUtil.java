package com.ixvozo.shrinker.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.List;

public class PathUtil {
	
	/**
	 * Called for every entry that passes the filter, directories included, before the entry is
	 * added or searched.
	 */
	public interface FoundFileCallback {
		public abstract void Execute(File file);
	}
	
	/**
	 * Only regular files end up in list; directories are reported to callback and then searched. A
	 * directory the filter rejects is neither reported nor searched. callback is required whenever
	 * an entry passes.
	 */
	public static void addFilesInDirectoryRecursively(List<File> list, File dir, FilenameFilter filter, FoundFileCallback callback) {
		  if (list == null || dir == null)
			  throw new IllegalArgumentException("list or dir was null!");
		  
		  File[] files = dir.listFiles();
		  //The returned array may be null in case the path is not found or doesn't describe a directory.
		  if (files != null) {
			  for (int i=0; i < files.length; i++) {
				  File curFile = files[i];
				  // A null filter accepts every entry.
				  if ( (filter == null) || (filter.accept(curFile, curFile.getName())) ) {
					  callback.Execute(curFile);
					  // Anything that is not a regular file is searched as a directory; if
					  // listFiles returns null for it, it adds nothing.
					  if (files[i].isFile()) { 
						  list.add(curFile);
					  } else { // it's a directory, recursively search on it
						  addFilesInDirectoryRecursively(list, curFile, filter, callback);
					  }
				  }
			  }
		  }
	}
	
	/**
	 * Get the external app cache directory (creates it if it does not exist).
	 *
	 * @param context
	 *            The context to use
	 * @param uniqueName
	 *            Sub directory name for the cache, gets appended to the
	 *            systems cache dir path
	 * @return The cache dir, or null if the external storage is not mounted
	 */
	@SuppressLint("NewApi")
	public static File getExternalCacheDir(Context context, String uniqueName) throws FileNotFoundException {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// getExternalCacheDir exists from FROYO (API 8); older builds build the same
			// conventional path by hand.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				cacheDir = context.getExternalCacheDir();
			else 
				cacheDir = new File(Environment.getExternalStorageDirectory()+ "/Android/data/"+ context.getApplicationInfo().packageName + "/cache/");

			// getExternalCacheDir can return null; then null is returned without an exception, the
			// same as when storage is not mounted.
			if (cacheDir != null) 
			{
				cacheDir = new File(cacheDir, uniqueName);
				// The result of mkdirs is not used because it is false when the directory already
				// exists; exists() decides success instead.
				cacheDir.mkdirs();
				if (!cacheDir.exists())	
					throw new FileNotFoundException("Could not create image cache directory");
				
			}
		}
		
		return cacheDir;
    }
	
	/**
	 * Extract the filename ("Image0001.jpg") from a path of any hierarchy ("/abc/xyz/Image0001.jpg")
	 * @param fullPath full path of a file with any hierarchy
	 * @return a string of a form of a file name (with extension) - example: "Image0001.jpg"
	 */
	public static String getFilenameFromPath(String fullPath)
    {
		if (fullPath == null || fullPath.length() == 0)
			return "";
		
		// Only '/' counts as a separator: "/abc/xyz/Image0001.jpg" gives index 8 and
		// "Image0001.jpg"; a trailing slash gives "".
		int startIndex = fullPath.lastIndexOf("/");
		String filename = null;
		if (startIndex >= 0) //  has path + filename
			filename = fullPath.substring(startIndex + 1);
		else // filePath is the filename indeed
			filename = fullPath;
		
		return filename;
    }
	
	/**
	 * Extract the filename without extension ("Image0001") from a path of any hierarchy ("/abc/xyz/Image0001.jpg")
	 * @param fullPath full path of a file with any hierarchy
	 * @return a string of a form of a file name (without extension) - example: "Image0001"
	 */
	public static String getFilenameWithoutExtension(String fullPath)
    {
		if (fullPath == null || fullPath.length() == 0)
			return "";
		
		String filenameWithExtension = getFilenameFromPath(fullPath);
		
		String filename = null;
		// The last dot wins: "a.tar.gz" gives "a.tar", and ".hidden" gives "".
		int startIndex = filenameWithExtension.lastIndexOf(".");
		if (startIndex >= 0)
			filename = filenameWithExtension.substring(0, startIndex);
		else //  no extension indeed
			filename = filenameWithExtension;
		
		return filename;
    }
	
	/**
	 * Extract the file extension ("jpg") from a path of any hierarchy ("/abc/xyz/Image0001.jpg")
	 * @param fullPath full path of a file with any hierarchy
	 * @return a string of a form of a file extension without the "." ("jpg")
	 */
	public static String getFileExtensionFromPath(String fullPath)
    {
		if (fullPath == null || fullPath.length() == 0)
			return "";
		
		String filenameWithExtension = getFilenameFromPath(fullPath);
		
		String extension = "";
		// "archive.tar.gz" gives "gz"; a name without a dot gives "".
		int startIndex = filenameWithExtension.lastIndexOf(".");
		if (startIndex >= 0)
			extension = filenameWithExtension.substring(startIndex + 1);
		
		return extension;
    }
	
	/**
	 * Chage the extension of a filename. if the supplied string has no extension
	 * it is appended to the filename. 
	 * @param filePath - A full or just name of a file 
	 * @param newExtension the new extension (without the "." - ("jpg" and NOT ".jpg")
	 * @return a new string with the modified extension
	 */
	public static String changeFileExtension(String filePath, String newExtension)
    {
		String newFilePath = null;
		// filePath must not be null. Example: ("photo.png", "jpg") gives "photo.jpg", and
		// ("photo", "jpg") gives "photo.jpg".
		int startIndex = filePath.lastIndexOf(".");
		if (startIndex < 0) // no extension found, so simply append it as a new extension
			newFilePath = filePath + "." + newExtension;
		else // simply replace the old extension with the new extension
			newFilePath = filePath.substring(0, startIndex) + "." + newExtension;
		
		return newFilePath;
    }

    /**
     * Returns only the last segment of the parent: "/abc/xyz/a.jpg" gives "xyz", and a bare
     * "a.jpg" gives null.
     */
    public static String getParentFolderName(final String filePath){
		File file = new File(filePath);
		File parent = file.getParentFile();
		if (parent != null)
			return parent.getName();
		else
			return null;

	}
	
}
