package com.ixvozo.shrinker.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an image Uri and resolves its stream, mime type and names through the content resolver.
 */
public class ImageUri {

	/*
	 * Member vars
	 */
	Context mContext;
	final Uri mImageUri;

	/**
	 * Returns the file name from the DATA column. It returns null when the query returns no
	 * cursor, there is no row, or DATA is null.
	 */
	public static String resolveImageNameThroughMediaStore(Context context,
			Uri imageUri) {

		// Meta-data column names
		final String[] projection = { MediaStore.Images.Media.DATA };
		final ContentResolver resolver = context.getContentResolver();
		String imgName = null;

		// Query the MediaStore
		final Cursor metaCursor = resolver.query(imageUri, projection, null,
				null, null);
		if (metaCursor != null) {
			try {

				if (metaCursor.moveToFirst()) {

					String imgPath = metaCursor.getString(0);
					if (imgPath != null) {

						imgName = PathUtil.getFilenameFromPath(imgPath);
					}

				}

			} finally {
				metaCursor.close();
			}
		}

		return imgName;

	}

	/*
	 * Constructor of the class , the image URI must not be null
	 */
	public ImageUri(Context c, Uri uri) {

		// Only the Uri is checked; the context is stored as given.
		if (uri == null) {
			throw new IllegalArgumentException("uri cannot be null");
		}

		mContext = c;
		mImageUri = uri;
	}

	public InputStream getImageStream() throws FileNotFoundException {

		// The caller owns the returned stream and must close it.
		return mContext.getContentResolver().openInputStream(mImageUri);
	}

	public String getImageMimeType() throws FileNotFoundException {

		String retVal = null;
		InputStream stream = getImageStream();

		if (stream != null) {

			// Only the bounds are decoded, which is enough to read the mime type.
			BitmapFactory.Options opt = ImageUtil.decodeImageBounds(stream);
			retVal = opt.outMimeType;

			// Close the stream
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return retVal;
	}

	public String getImageDiskPath() {

		// This gets the image name from the media store
		boolean uriResolved = false;
		String name = null;

		// Only content and file schemes are handled; any other scheme yields null. The flag makes
		// the two branches exclusive.
		if (!uriResolved && mImageUri.getScheme().equals("content")) {

			// case media uri - the current uri is a media uri , resolve
			// the name through the content resolver
			name = resolveImageNameThroughMediaStore(mContext, mImageUri);
			uriResolved = true;
		}
		
		// This gets the image name from the file system Uri
		if (!uriResolved && mImageUri.getScheme().equals("file")) {
			// Both branches return a file name, not a full path.
			name = mImageUri.getLastPathSegment();
			uriResolved = true;
		}

		return name;
	}

	/**
	 * Retrieves the image name including its file extension. This value is the
	 * value that we receive from the android media store. <br>
	 * We query: DISPLAY_NAME , MIME TYPE and we add them <br>
	 * 
	 * @return the display name of the image name/ajpeg/etc...
	 * 
	 */
	public String getImageDisplayNameWithExtension() {

		String name = null;
		StringBuilder sb = null;

		// Meta-data column names
		final String[] projection = { MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.MIME_TYPE };
		final ContentResolver resolver = mContext.getContentResolver();

		// Query the MediaStore
		final Cursor metaCursor = resolver.query(mImageUri, projection, null,
				null, null);
		if (metaCursor != null) {
			try {

				if (metaCursor.moveToFirst()) {

					String imgName = metaCursor.getString(0);
					if (imgName != null) {

						// A display name usually ends with its extension already
						sb = new StringBuilder(
								PathUtil.getFilenameWithoutExtension(imgName));
						
						// add extension to the image name
						String mimeType = metaCursor.getString(1);
						if (mimeType != null) {

							String extension = ImagePathUtil
									.getExtensionFromMimeType(mimeType);
							if (extension != null) {
								// The extension comes from the mime map, so image/jpeg adds
								// ".jpg". Unmapped or missing types add nothing.
								sb.append(".").append(extension);
							}
						}
					}

				}

			} finally {
				metaCursor.close();
			}
		}

		// An empty name is reported as null, just like a failed query.
		if (sb != null && sb.length() != 0) {
			name = sb.toString();
		} else {
			name = null;
		}

		return name;

	}

}
