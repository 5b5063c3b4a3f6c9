package com.ixvozo.shrinker.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Database helper class used to manage the creation and upgrading of your database. This class also usually provides
 * the DAOs used by the other classes.
 */
public class DbHelper extends OrmLiteSqliteOpenHelper {

	public static final String DATABASE_NAME = "shrinker.db";
	/**
	 * Raising this runs onUpgrade, which drops the ImageData table and every row in it.
	 */
	public static final int DATABASE_VERSION = 9;
	private final String LOG_TAG = getClass().getSimpleName();

	// the DAO object we use to access the ImageData table
	private Dao<ImageData, Integer> mImageDataDAO = null;

	/**
	 * Created by the first getInstance call. Contexts passed to later calls are not used.
	 */
	private static DbHelper mInstance = null;
	
	/**
	 * Returns the Database Helper singleton instance.
	 * 
	 * @param context
	 *            A context that you have access to (such as activities and services).
	 * @return
	 */
	public static DbHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DbHelper(context);
		}
		return mInstance;
	}

	/**
	 * Private constructor for singleton.
	 * 
	 * @param context
	 *            A context that you have access to (such as activities and services).
	 */
	private DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, ImageData.class);
		} catch (SQLException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Could not upgrade the table for ImageData", e);
			// Rethrown so that opening the database fails instead of continuing without the table.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

		// drop the table without migrating its data
		try {
			// With ignoreErrors set to true, a missing table does not abort the upgrade. onCreate
			// then rebuilds it empty at the new version.
			TableUtils.dropTable(connectionSource, ImageData.class, true);	
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Could not upgrade the table for ImageData", e);
			throw new RuntimeException(e);
		}
		
		// recreate table
		onCreate(db, connectionSource);
	}

	/**
	 * Returns the Database Access Object (DAO) for our ImageData class. It will create it or just give the cached
	 * value.
	 */
	public Dao<ImageData, Integer> getImageDataDao() throws SQLException {
		// Created once per helper and reused on later calls.
		if (mImageDataDAO == null) {
			mImageDataDAO = getDao(ImageData.class);
		}
		return mImageDataDAO;
	}

	/**
	 * Clears data from the db table, but keeps the schema.
	 */
	public void clearImageDataTable() throws SQLException {
		TableUtils.clearTable(getConnectionSource(), ImageData.class);
	}

}
