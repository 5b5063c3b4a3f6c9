package com.ixvozo.shrinker.data.utils;

import com.ixvozo.shrinker.data.ImageData;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * Collection of static utility methods to interact with the {@link ImageData} Dao implementations
 */
public class ImageDataDaoUtils {

    /**
     * Finds and returns an {@link com.ixvozo.shrinker.data.ImageData} matching the
     * instance with the specified path
     * @param imageDataDao
     * @param path
     * @return the first matching instance, null if none
     * @throws SQLException
     */
    public static ImageData findImageDataWithPath(Dao<ImageData,Integer> imageDataDao, String path) throws SQLException{

        // Find an image data with the same path
        List<ImageData> imgWithPath = imageDataDao.queryBuilder().where().eq(ImageData.COL_PATH, path).query();
        // If several rows share the path, only the first returned row is used, and the query sets
        // no ordering. An empty or null result yields null.
        ImageData imgData = null;
        if (imgWithPath != null && !imgWithPath.isEmpty()) {
            imgData = imgWithPath.get(0);
        }
        return imgData;
    }

    /**
     * Takes an {@link com.j256.ormlite.dao.Dao<ImageData, Integer>} instance and returns true if there is a row in the database with the
     * path specified
     * @param imageDataDao  - the {@link com.j256.ormlite.dao.Dao<ImageData,Integer>} instance
     * @param path          - the image disk path to look for in the db
     * @return
     * @throws SQLException
     */
    public static boolean existsImageInDatabaseWithPath(Dao<ImageData,Integer> imageDataDao, String path) throws SQLException{

        // Build a 'count of' query, so the returned value is the number of rows instead of a list/iterator
        Where<ImageData, Integer> selectQuery = imageDataDao.queryBuilder().setCountOf(true).where().eq(ImageData.COL_PATH, path);
        // countOf runs a count query, so no rows are loaded. It relies on setCountOf(true) being
        // set on the builder above.
        long numRows = imageDataDao.countOf(selectQuery.prepare());
        return numRows > 0;
    }

}
