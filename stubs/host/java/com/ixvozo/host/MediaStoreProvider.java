/*
 * Lists image files found on the emulated public storage as media store rows, gives each path a
 * stable _id until a delete by _id, and notifies observers of the images collection on a delete or
 * a scan-file broadcast.
 */
package com.ixvozo.host;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Host stand-in for the device's media store (authority "media"), which Robolectric lacks. It
 * answers image queries from the picture files really in the public folders of the emulated
 * external storage (app folders under Android/ aside), keeps listing the row of a file that is gone
 * until the row is deleted, gives each file a stable _id, selects by
 * "_data=?", deletes by _id (file and row) and notifies observers of the images collection when it
 * changes (a delete, or a file announced to the media scanner). Register it with
 * {@code Robolectric.setupContentProvider(MediaStoreProvider.class, "media")}.
 */
public class MediaStoreProvider extends ContentProvider {

	private static final String[] COLUMNS = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN,
			MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
			MediaStore.Images.Media.MIME_TYPE };

	private final Map<String, Long> mIds = new LinkedHashMap<String, Long>();
	private long mNextId = 1;

	@Override
	public boolean onCreate() {
		// The media scanner's side: a file announced with MEDIA_SCANNER_SCAN_FILE changes the store.
		IntentFilter scanFile = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanFile.addDataScheme("file");
		getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				context.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
			}
		}, scanFile);
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] columns = projection == null ? COLUMNS : projection;
		MatrixCursor cursor = new MatrixCursor(columns);
		long onlyId = idOf(uri);
		List<File> rows = pictures();
		for (String path : mIds.keySet()) {
			// as on a device, the row of a file that went another way than a delete stays listed
			if (!new File(path).exists() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				rows.add(new File(path));
			}
		}
		for (File file : rows) {
			long id = idFor(file);
			if (onlyId >= 0 && id != onlyId) {
				continue;
			}
			if (selection != null && !matches(selection, selectionArgs, file)) {
				continue;
			}
			Object[] row = new Object[columns.length];
			BitmapFactory.Options bounds = null;
			for (int i = 0; i < columns.length; i++) {
				if (bounds == null && (columns[i].equals(MediaStore.Images.Media.WIDTH)
						|| columns[i].equals(MediaStore.Images.Media.HEIGHT))) {
					// decoded once for the row, for both sizes
					bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
				}
				row[i] = value(columns[i], id, file, bounds);
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		long onlyId = idOf(uri);
		// Delete takes only an _id in the URI or an "_id=" selection; any other selection deletes
		// nothing in this stub, unlike the device's media store.
		if (onlyId < 0 && selection != null && selection.startsWith(MediaStore.Images.Media._ID + "=")) {
			onlyId = Long.parseLong(selection.substring(selection.indexOf('=') + 1).trim());
		}
		int deleted = 0;
		for (Map.Entry<String, Long> entry : new ArrayList<Map.Entry<String, Long>>(mIds.entrySet())) {
			if (entry.getValue() == onlyId) {
				new File(entry.getKey()).delete();
				mIds.remove(entry.getKey());
				deleted++;
			}
		}
		if (deleted > 0) {
			getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		}
		return deleted;
	}

	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		long id = idOf(uri);
		for (File file : pictures()) {
			if (idFor(file) == id) {
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		}
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public String getType(Uri uri) {
		return idOf(uri) < 0 ? "vnd.android.cursor.dir/image" : "vnd.android.cursor.item/image";
	}

	/**
	 * Insert throws in this stub, unlike the device's media store, which adds a row.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the media store finds pictures on the storage itself");
	}

	/**
	 * Update throws too, where the device's media store changes the row.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the media store finds pictures on the storage itself");
	}

	/** The content URI of a picture file, as the device's media store would give it. */
	public synchronized Uri uriFor(File file) {
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, idFor(file));
	}

	private long idFor(File file) {
		String path = file.getAbsolutePath();
		Long id = mIds.get(path);
		if (id == null) {
			id = mNextId++;
			mIds.put(path, id);
		}
		return id;
	}

	private static long idOf(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
	}

	private static boolean matches(String selection, String[] args, File file) {
		if (selection.replace(" ", "").equals(MediaStore.Images.Media.DATA + "=?")) {
			return file.getAbsolutePath().equals(args[0]);
		}
		// Any selection but "_data=?" throws in this stub, unlike the device's media store, which
		// takes any SQL where clause.
		throw new UnsupportedOperationException("selection not supported: " + selection);
	}

	private static List<File> pictures() {
		List<File> found = new ArrayList<File>();
		// The root of the public folders (DCIM, Pictures, ...): Robolectric keeps it apart from the
		// directory that getExternalStorageDirectory names, where a device has one root for both.
		File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && root != null) {
			collect(root, found, true);
		}
		return found;
	}

	private static void collect(File dir, List<File> found, boolean top) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				if (!(top && file.getName().equals("Android")) && !file.isHidden()) {
					collect(file, found, false);
				}
			} else if (mimeTypeOf(file) != null) {
				found.add(file);
			}
		}
	}

	private static String mimeTypeOf(File file) {
		String name = file.getName().toLowerCase(Locale.US);
		String ext = name.substring(name.lastIndexOf('.') + 1);
		if (ext.equals("jpg") || ext.equals("jpeg")) {
			return "image/jpeg";
		} else if (ext.equals("png") || ext.equals("gif") || ext.equals("bmp") || ext.equals("webp")) {
			return "image/" + ext;
		}
		return null;
	}

	private static Object value(String column, long id, File file, BitmapFactory.Options bounds) {
		if (column.equals(MediaStore.Images.Media._ID)) {
			return id;
		} else if (column.equals(MediaStore.Images.Media.DATA)) {
			return file.getAbsolutePath();
		} else if (column.equals(MediaStore.Images.Media.DISPLAY_NAME)) {
			return file.getName();
		} else if (column.equals(MediaStore.Images.Media.DATE_TAKEN)) {
			return dateTaken(file);
		} else if (column.equals(MediaStore.Images.Media.DATE_MODIFIED)) {
			return file.lastModified() / 1000;
		} else if (column.equals(MediaStore.Images.Media.WIDTH)) {
			return bounds.outWidth;
		} else if (column.equals(MediaStore.Images.Media.HEIGHT)) {
			return bounds.outHeight;
		} else if (column.equals(MediaStore.Images.Media.MIME_TYPE)) {
			return mimeTypeOf(file);
		}
		return null;
	}

	/** The EXIF date of a JPEG, else the time the file was last modified. */
	private static long dateTaken(File file) {
		if ("image/jpeg".equals(mimeTypeOf(file))) {
			try {
				String exifDate = new ExifInterface(file.getAbsolutePath()).getAttribute(ExifInterface.TAG_DATETIME);
				if (exifDate != null) {
					SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date date = format.parse(exifDate, new ParsePosition(0));
					if (date != null) {
						return date.getTime();
					}
				}
			} catch (IOException e) {
				// no readable EXIF: the file's own date below
			}
		}
		return file.lastModified();
	}
}
