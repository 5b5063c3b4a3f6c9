/*
 * Binds rows of the image query to list or grid item views and tracks which images the user has
 * checked. Rows are read through the column-index constants of ImageDataDaoCursorLoader, so the
 * cursor must have that loader's column order. Checked state is keyed by image path in an
 * insertion-ordered set, not by position, so it follows the image when the cursor's order changes.
 * A separate map keeps the position each path had when it was checked. bindView copies the set
 * into every row's checkbox, and getView tags each checkbox with its row position.
 */
package com.ixvozo.shrinker.android.activity.imageslist;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvozo.commons.utils.StringFormatUtils;
import com.ixvozo.shrinker.Constants;
import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.android.view.ThumbnailImageView;
import com.ixvozo.shrinker.util.ThumbnailCache;

import java.util.HashMap;
import java.util.LinkedHashSet;

public class ImageDataAdapter extends CursorAdapter {
    private final String TAG = ImageDataAdapter.class.getSimpleName();

    private final ThumbnailCache mThumbnailCache;
    private LinkedHashSet<String> mItemsPathChecked;
    private HashMap<String,Integer> mItemPathToPositionMap;

    public ImageDataAdapter(Context context, ThumbnailCache thumbnailCache) {
        // The adapter starts with no cursor and with auto-requery off, so it shows no rows until a
        // cursor is given to it.
        super(context, null, false);
        mThumbnailCache = thumbnailCache;
        mItemsPathChecked = new LinkedHashSet<String>();
        mItemPathToPositionMap = new HashMap<String,Integer>();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // get the components
        ThumbnailImageView thumbnailImg = (ThumbnailImageView) view.findViewById(R.id.thumbnail_img);

        TextView imageNameLbl = (TextView) view.findViewById(R.id.image_name_lbl);

        TextView sizeLbl = (TextView) view.findViewById(R.id.size_lbl);

        TextView resolutionLbl = (TextView) view.findViewById(R.id.resolution_lbl);
        
        //get the data
        final String path = getImagePathFromCursor(cursor);
        final String name = getImageNameFromCursor(cursor);
        final int sizeInBytes = getImageSizeInBytesFromCursor(cursor);
        // Width and height feed the resolution label below. For example, 1920 and 1080 become
        // "1920x1080".
        final int width = getImageWidthFromCursor(cursor);
        final int height = getImageHeightFromCursor(cursor);

        
        //set it to the ui
        thumbnailImg.loadImage(mThumbnailCache, path, Constants.THUMBNAIL_DEFAULT_WIDTH, Constants.THUMBNAIL_DEFAULT_WIDTH);
        
        imageNameLbl.setText(name);

        sizeLbl.setText(StringFormatUtils.formatShortFileSize(context, sizeInBytes));

        // create the resolution string

        resolutionLbl.setText(String.format("%dx%d", width, height));

        CheckBox selectedImageCBox = (CheckBox) view.findViewById(R.id.select_image_cbox);
        // Item views are recycled, so every bind sets the checkbox from the path set, whether the
        // value is true or false. Without this, a reused view would show the previous row's
        // checked state.
        boolean isItemSelected = mItemsPathChecked.contains(path);
        selectedImageCBox.setChecked(isItemSelected);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView moves the cursor to this position and calls newView or bindView. The tag
        // is then set on every call, because a recycled view may have been tagged with another
        // position.
        View view = super.getView(position, convertView, parent);
        
        
        CheckBox selectedImageCBox = (CheckBox) view.findViewById(R.id.select_image_cbox);
        selectedImageCBox.setTag(position);
        
        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);

        int viewResourceToInflate = R.layout.image_data_list_item_view;
        // The same adapter serves a GridView and other list views, and the grid gets its own item
        // layout. newView only inflates; bindView fills in all the data.
        if (viewGroup instanceof GridView) {
            viewResourceToInflate = R.layout.image_data_grid_item_view;
        }

        // The view is inflated without a parent, so the root layout params of the item layout are
        // not applied.
        View layoutView = inflater.inflate(viewResourceToInflate, null);
        return layoutView;
    }

    public String getImagePathFromCursor(Cursor cursor) {
        // These getters return an empty string or 0 for a null cursor instead of throwing.
        return cursor != null ? cursor.getString(ImageDataDaoCursorLoader.COLUMN_INDEX_PATH) : "";
    }

    public String getImageNameFromCursor(Cursor cursor) {
        return cursor != null ? cursor.getString(ImageDataDaoCursorLoader.COLUMN_INDEX_NAME) : "";
    }

    public int getImageSizeInBytesFromCursor(Cursor cursor) {
        return cursor != null ? cursor.getInt(ImageDataDaoCursorLoader.COLUMN_INDEX_SIZE) : 0;
    }

    public int getImageWidthFromCursor(Cursor cursor) {
        return cursor != null ? cursor.getInt(ImageDataDaoCursorLoader.COLUMN_INDEX_WIDTH) : 0;
    }

    public int getImageHeightFromCursor(Cursor cursor) {
        return cursor != null ? cursor.getInt(ImageDataDaoCursorLoader.COLUMN_INDEX_HEIGHT) : 0;
    }
    
    public long getImageDateTakenFromCursor(Cursor cursor) {
        return cursor != null ? cursor.getLong(ImageDataDaoCursorLoader.COLUMN_INDEX_DATE_TAKEN_MS) : 0;
    }

    public long getImageLastTimeModifiedFromCursor(Cursor cursor) {
        return cursor != null ? cursor.getLong(ImageDataDaoCursorLoader.COLUMN_INDEX_LAST_TIME_MODIFIED) : 0;
    }

    public String getImageMimeTypeFromCursor(Cursor cursor) {
        return cursor != null ? cursor.getString(ImageDataDaoCursorLoader.COLUMN_INDEX_MIME_TYPE) : "";
    }

    public boolean isItemChecked(int position) {
        // getItem returns the adapter's cursor moved to this position, so the path read here
        // belongs to that row.
        Cursor cursor = (Cursor) getItem(position);
        String path = getImagePathFromCursor(cursor);
        return mItemsPathChecked.contains(path);
    }

    public void setItemChecked(int position, boolean isChecked) {
        Cursor cursor = (Cursor) getItem(position);
        String path = getImagePathFromCursor(cursor);
        // Checking a row stores its path and its current position, and unchecking removes both.
        // Checking a path that is already checked keeps its place in the set and overwrites its
        // stored position.
        if (isChecked) {
            mItemsPathChecked.add(path);
            mItemPathToPositionMap.put(path, position);
        }
        else {
            mItemsPathChecked.remove(path);
            mItemPathToPositionMap.remove(path);
        }
    }
    
    public Integer getPositionFromPath(String path){
        // Returns null for a path that was never checked or has been cleared. The position is the
        // one recorded at check time and is not updated when the cursor changes.
        return mItemPathToPositionMap.get(path);
    }

    public LinkedHashSet<String> getItemsCheckedArray(){
        // The live set is returned, not a copy, so a caller that changes it changes the adapter's
        // checked state.
        return mItemsPathChecked;
    }

    public void setItemsCheckedArray(LinkedHashSet<String> itemsCheckedPaths) {

        // A null argument empties the current set, and a non-null set replaces it by reference. In
        // both cases the position map is left unchanged.
        if (itemsCheckedPaths == null) {
            if(mItemsPathChecked != null){
                mItemsPathChecked.clear();
            }
        } else {
            mItemsPathChecked = itemsCheckedPaths;
        }
    }

    public void resetCheckedItems(){
        if (mItemsPathChecked == null) {
            mItemsPathChecked = new LinkedHashSet<String>();
        } else {
            mItemsPathChecked.clear();
        }
        if (mItemPathToPositionMap == null) {
            mItemPathToPositionMap = new HashMap<String, Integer>();
        } else {
            mItemPathToPositionMap.clear();
        }

        // Visible rows are rebound, so their checkboxes pick up the cleared state.
        notifyDataSetChanged();
    }
}
