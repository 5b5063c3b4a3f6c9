/*
 * Two readers that return whole contents as a String, one for an asset and one for a file. Both
 * decode bytes with the platform default charset. On an IO error they log it rather than throw.
 * The asset reader then returns an empty string and the file reader returns the text read so far.
 */
package com.ixvozo.commons.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	private static final String TAG = FileUtils.class.getSimpleName();

	public static String loadAssetString(Context inContext, String inFileName) {
		// Assigned only after a complete read, so any IOException yields the empty string.
		String text = "";
		try {
			InputStream stream = inContext.getAssets().open(inFileName);
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			text = new String(buffer);
		} catch (IOException e) {
			Log.e(TAG, "IOException opening file. " + e);
		}
		return text;
	}
	
	/**
	 * Chunk size for readFileIntoString: 4096 bytes per read.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
	
	public static String readFileIntoString(File inputFile) {

		FileInputStream iStream = null;
		StringBuffer sBuffer = new StringBuffer();
		byte[] bytes = new byte[DEFAULT_BUFFER_SIZE];


		int numOfBytes;

		try {

			iStream = new FileInputStream(inputFile);
			while ((numOfBytes = iStream.read(bytes)) != -1) {

				// Only the numOfBytes bytes filled by this read are decoded, so leftovers from a
				// longer earlier read are not appended.
				sBuffer.append(new String(bytes, 0, numOfBytes));
			}
		} catch (FileNotFoundException ex) {

			Log.e(TAG, "Error: file couldn't be found", ex);

		} catch (IOException e) {
			Log.e(TAG, "Error while trying to read file", e);

		} finally {

			// iStream is null when the FileInputStream constructor threw, and then there is
			// nothing to close.
			if (iStream != null)
				try {
					iStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Error while trying to close file", e);
				}
		}

		// A missing file gives an empty string, and a failed read gives the text read before the
		// error.
		return sBuffer.toString();
	}
}
