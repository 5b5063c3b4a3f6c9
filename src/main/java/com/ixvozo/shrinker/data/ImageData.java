/*
 * One image's metadata, mapped by ORMLite to a table whose column names come from the COL_
 * constants, and also Serializable. The full constructor derives the file name, parent folder name
 * and pixel total from the path and dimensions. The empty constructor leaves every field for
 * ORMLite to fill. Setters change one field each, so setWidth or setHeight leaves the stored total
 * unchanged, and setPath leaves name and parent folder unchanged.
 */
package com.ixvozo.shrinker.data;

import com.ixvozo.shrinker.util.PathUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;

/**
 * No table name is given, so ORMLite derives it from the class name.
 */
@DatabaseTable
public final class ImageData implements Serializable {

	/**
	 * Renaming any of these renames a stored column; DatabaseHelper's upgrade drops and recreates
	 * the table only when its schema version is raised.
	 */
	public static final String COL_ID = "_id";
	public static final String COL_PATH = "path";
	public static final String COL_NAME = "name";
	public static final String COL_LAST_TIME_MODIFIED = "lastTimeModified";
	public static final String COL_SIZE_IN_BYTES = "size";
	public static final String COL_DATE_TAKEN = "dateTaken";
	public static final String COL_WIDTH = "width";
	public static final String COL_HEIGHT = "height";
	public static final String COL_MIME_TYPE = "mimeType";
	public static final String COL_LATITUDE = "latitude";
	public static final String COL_LATITUDE_REF = "latitudeRef";
	public static final String COL_LONGITUDE = "longitude";
	public static final String COL_LONGITUDE_REF = "longitudeRef";
	public static final String COL_PARENT_FOLDER_NAME = "parentFolderName";
	/**
	 * Column "total" holds width times height as computed in the full constructor or set through
	 * setTotalPixels.
	 */
	public static final String COL_TOTAL_PIXELS = "total";
	
	
	
	/**
	 * Kept fixed so serialized instances from builds with compatible fields still deserialize;
	 * changing it rejects them.
	 */
	private static final long serialVersionUID = 6256834085431218941L;

	/**
	 * identifier on the SQLite DB
	 */
	@DatabaseField(generatedId = true, columnName = COL_ID)
	private long mIndex;
	
	/**
	 * The path of the image on disk.
	 */
	@DatabaseField(index = true, unique = true, columnName = COL_PATH)
	private String mPath;
	
	
	@DatabaseField(columnName = COL_NAME)
	private String mName;

	/**
	 * Name of the directory directly holding the file, or null when the path has no parent part.
	 */
	@DatabaseField(columnName = COL_PARENT_FOLDER_NAME)
	private String mParentFolderName;
	
	/**
	 * Size of the image in bytes.
	 */
	@DatabaseField(columnName = COL_SIZE_IN_BYTES)
	private long mSizeInBytes;
	
	/**
	 * The original date of creation.
	 */
	@DatabaseField(columnName = COL_DATE_TAKEN)
	private long mDateTakenMillis;
	
	/**
	 * Last update timestamp in milliseconds.
	 */
	@DatabaseField(columnName = COL_LAST_TIME_MODIFIED)
	private long mTouchTimestamp;
	
	@DatabaseField(columnName = COL_WIDTH)
	private int mWidth;
	
	@DatabaseField(columnName = COL_HEIGHT)
	private int mHeight;
	
	@DatabaseField(columnName = COL_TOTAL_PIXELS)
	private int mTotalPixels;
	
	@DatabaseField(columnName = COL_MIME_TYPE)
	private String mMimeType;
	
	/**
	 * Coordinates and their reference letters are stored as given strings, with no parsing or
	 * range check.
	 */
	@DatabaseField(columnName = COL_LATITUDE)
	private String mLatitude;

	@DatabaseField(columnName = COL_LATITUDE_REF)
	private String mLatitudeRef;
	
	@DatabaseField(columnName = COL_LONGITUDE)
	private String mLongitude;

	@DatabaseField(columnName = COL_LONGITUDE_REF)
	private String mLongitudeRef;
	
	public ImageData() {
		// this is needed for ORMLite to be able inject data directly into the class by reflection
	}
	
	/**
	 * Only path is checked, and a null path throws before any field is set; the other values are
	 * stored as passed, including zero or negative sizes.
	 */
	public ImageData(final String path, final long sizeInBytes, final long dateTakenMillis,
			final long touchTimestamp, final int width, final int height, final String mimeType, 
			final String latitude, final String latitudeRef, final String longitude, final String longitudeRef) {
		super();
		if (path == null){
			throw new IllegalArgumentException();
		}
		this.mPath = path;
		
		// Name is taken once from the path; setPath later does not refresh it.
		this.mName = PathUtil.getFilenameFromPath(path);
		
		File temp = new File(path);
		// getParentFile returns null for a bare name such as "a.jpg"; for "/sdcard/DCIM/a.jpg" the
		// folder name becomes "DCIM".
		temp = temp.getParentFile();
		if (temp != null){
			this.mParentFolderName = temp.getName();
		} else {
			this.mParentFolderName = null;
		}
		
		this.mSizeInBytes = sizeInBytes;
		this.mDateTakenMillis = dateTakenMillis;
		this.mTouchTimestamp = touchTimestamp;
		this.mWidth = width;
		this.mHeight = height;
		// Int multiplication: 4000 by 3000 gives 12000000, but a product above Integer.MAX_VALUE
		// wraps to a wrong or negative value.
		this.mTotalPixels = width * height;
		this.mMimeType = mimeType;
		this.mLatitude = latitude;
		this.mLatitudeRef = latitudeRef;
		this.mLongitude = longitude;
		this.mLongitudeRef = longitudeRef;
	}


	public long getIndex() {
		return mIndex;
	}

	public void setIndex(long mIndex) {
		this.mIndex = mIndex;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String uri) {
		this.mPath = uri;
	}
	
	public String getParentFolderName() {
		return mParentFolderName;
	}
	
	public void setParentFolderName(String parentFolderName) {
		this.mParentFolderName = parentFolderName;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String mName) {
		this.mName = mName;
	}

	public long getSize() {
		return mSizeInBytes;
	}

	public void setSize(long sizeInBytes) {
		this.mSizeInBytes = sizeInBytes;
	}

	public long getDateTakenMillis() {
		return mDateTakenMillis;
	}
	
	public void setDateTakenMillis(long dateMillis) {
		this.mDateTakenMillis = dateMillis;
	}

	public long getTouchTimestamp() {
		return mTouchTimestamp;
	}

	public void setTouchTimestamp(long touchTimestamp) {
		this.mTouchTimestamp = touchTimestamp;
	}

	public int getWidth() {
		return mWidth;
	}
	
	public void setWidth(int width) {
		this.mWidth = width;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public void setHeight(int height) {
		this.mHeight = height;
	}
	
	public int getTotalPixels() {
		return mTotalPixels;
	}
	
	public void setTotalPixels(int mTotalPixels) {
		this.mTotalPixels = mTotalPixels;
	}
	/**
	 * @return the resolution parse to a string of using "%dx%d" pattern
	 */
	public String getResolution() {
		// String.format uses the default locale, so digits follow the device locale; 800 by 600
		// gives "800x600".
		return String.format("%dx%d", mWidth, mHeight);
	}
	
	public String getMimeType() {
		return mMimeType;
	}
	
	public void setMimeType(String mimeType) {
		this.mMimeType = mimeType;
	}
	
	public String getLatitude() {
		return mLatitude;
	}
	
	public void setLatitude(String latitude) {
		this.mLatitude = latitude;
	}
	
	public String getLatitudeRef() {
		return mLatitudeRef;
	}
	
	public void setLatitudeRef(String latitudeRef) {
		this.mLatitudeRef = latitudeRef;
	}
	
	public String getLongitude() {
		return mLongitude;
	}

	public void setLongitude(String longitude) {
		this.mLongitude = longitude;
	}
	
	public String getLongitudeRef() {
		return mLongitudeRef;
	}
	
	public void setLongitudeRef(String longitudeRef) {
		this.mLongitudeRef = longitudeRef;
	}
	

	@Override
	public String toString() {
		// Leaves out name, parent folder, date taken and pixel total, and labels the path as uri.
		final StringBuilder builder = new StringBuilder();
		builder.append("ImageData [id=").append(this.mIndex);
		builder.append(", ").append("uri=").append(this.mPath);
		builder.append(", ").append("size=").append(this.mSizeInBytes).append("bytes");
		builder.append(", ").append("lastModif=").append(this.mTouchTimestamp);
		builder.append(", ").append("width=").append(this.mWidth);
		builder.append(", ").append("height=").append(this.mHeight);
		builder.append(", ").append("mimeType=").append(this.mMimeType);
		builder.append(", ").append("latitude=").append(this.mLatitude);
		builder.append(", ").append("latitudeRef=").append(this.mLatitudeRef);
		builder.append(", ").append("longitude=").append(this.mLongitude);
		builder.append(", ").append("longitudeRef=").append(this.mLongitudeRef);
		builder.append("]");
		return builder.toString();
	}

}
