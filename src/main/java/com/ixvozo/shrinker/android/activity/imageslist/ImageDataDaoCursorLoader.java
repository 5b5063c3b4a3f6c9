/*
 * Loads image rows for one folder from the database through an ORMLite DAO and hands them to the
 * loader framework as a raw Android Cursor. The constructor fixes the filter (parent folder equal
 * to, or not equal to, a given name) and the sort column and direction. loadInBackground builds
 * and runs the query off the main thread, keeps the ORMLite iterator in a field, and returns the
 * cursor underneath that iterator. onStartLoading delivers the existing cursor again when there is
 * one and forces a load otherwise. onReset closes the iterator and drops it, so the next start
 * queries again.
 */
package com.ixvozo.shrinker.android.activity.imageslist;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import com.ixvozo.shrinker.data.DbHelper;
import com.ixvozo.shrinker.data.ImageData;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

public class ImageDataDaoCursorLoader extends CursorLoader {
    
    private static final String TAG = ImageDataDaoCursorLoader.class.getSimpleName();
    
    // indices into queryColumns; _id is required by CursorAdapter
    public final static int COLUMN_INDEX_ID = 0;
    public final static int COLUMN_INDEX_PATH = 1;
    public final static int COLUMN_INDEX_NAME = 2;
    public final static int COLUMN_INDEX_SIZE = 3;
    public final static int COLUMN_INDEX_WIDTH = 4;
    public final static int COLUMN_INDEX_HEIGHT = 5;
    public final static int COLUMN_INDEX_TOTAL_PIXELS = 6;
    public final static int COLUMN_INDEX_DATE_TAKEN_MS = 7;
    public final static int COLUMN_INDEX_LAST_TIME_MODIFIED = 8;
    public final static int COLUMN_INDEX_MIME_TYPE = 9;
    
    /**
     * The order of this array defines the column indices that readers of the cursor use.
     * Reordering it means changing the COLUMN_INDEX constants too.
     */
    private final String[] queryColumns = {ImageData.COL_ID, ImageData.COL_PATH, ImageData.COL_NAME, ImageData.COL_SIZE_IN_BYTES, ImageData.COL_WIDTH, ImageData.COL_HEIGHT, ImageData.COL_TOTAL_PIXELS, ImageData.COL_DATE_TAKEN, ImageData.COL_LAST_TIME_MODIFIED, ImageData.COL_MIME_TYPE};
    
    private String mSortByColumnName = ImageData.COL_NAME;
    private boolean mSortAscending = true;
    
    private CloseableIterator<ImageData> mIterator;
    
    private boolean mWhereEquals;
    private String mWhereFolder;

    /**
     * sortColumnIndex is an index into queryColumns, one of the COLUMN_INDEX values. An
     * out-of-range value throws when the loader is constructed.
     */
    public ImageDataDaoCursorLoader(Context context, Bundle bundle, boolean equal, String folder, int sortColumnIndex, boolean ascending) {
        super(context);
        mWhereEquals = equal;
        mWhereFolder = folder;
        // For example, sortColumnIndex 3 (COLUMN_INDEX_SIZE) sorts by COL_SIZE_IN_BYTES.
        mSortByColumnName = queryColumns[sortColumnIndex];
        mSortAscending = ascending;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        try {
            DbHelper dbHelper = DbHelper.getInstance(getContext());
            Dao<ImageData, Integer> appsDao = dbHelper.getImageDataDao();

            QueryBuilder<ImageData, Integer> query = appsDao.queryBuilder();

            query.selectColumns(queryColumns);

            // COLLATE NOCASE makes text sort without regard to case. Ascending, "apple.jpg" comes
            // before "Banana.jpg", while a binary sort would put "B" first.
            query.orderByRaw(mSortByColumnName + " COLLATE NOCASE " + (mSortAscending ? "ASC" : "DESC"));

            // When the flag is true, only rows in mWhereFolder are selected. When it is false,
            // every row whose parent folder differs from it is selected. Under SQL null rules,
            // rows whose parent folder is null match neither branch.
            if(mWhereEquals){
                query.where().eq(ImageData.COL_PARENT_FOLDER_NAME, mWhereFolder);
            } else {
                query.where().not().eq(ImageData.COL_PARENT_FOLDER_NAME, mWhereFolder);
            }
            // The iterator is kept in a field because the cursor returned below belongs to it.
            // onStartLoading reuses it, and onReset closes it.
            mIterator = appsDao.iterator(query.prepare());
            AndroidDatabaseResults results = (AndroidDatabaseResults) mIterator.getRawResults();
            cursor = results.getRawCursor();
        } catch (SQLException e) {
            // On SQLException the error is logged and the load delivers null.
            Log.e(TAG, "Error loading from DB.", e);
        }

        return cursor;
    }

    @Override
    protected void onStartLoading() {
        if(mIterator != null) {
            // If an earlier load produced an iterator, its cursor is delivered again without a new
            // query. Otherwise forceLoad starts loadInBackground.
            deliverResult(((AndroidDatabaseResults) mIterator.getRawResults()).getRawCursor());
        } else {
            forceLoad();
        }
        
    }

    @Override
    protected void onReset() {
        super.onReset();

        // close the iterator if active.
        if(mIterator != null) {
            // Closing the iterator also ends the cursor it holds. The field is set to null so the
            // next onStartLoading runs a new query.
            mIterator.closeQuietly();
            mIterator = null;
        }
    }
}
