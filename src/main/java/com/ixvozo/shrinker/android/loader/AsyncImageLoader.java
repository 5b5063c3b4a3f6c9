/*
 * Decodes the picture at the path given to execute on a background thread, sampled to the width
 * and height fixed at construction. On the main thread it then puts the picture in the image view,
 * but only if that view still exists. The bitmap is kept so that destroyImage can later clear the
 * view and recycle the bitmap.
 */
package com.ixvozo.shrinker.android.loader;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.ixvozo.shrinker.util.ImageUtil;

import java.lang.ref.WeakReference;

/**
 * Loads a picture sampled to the given size off the main thread and shows it in the image view.
 */
public class AsyncImageLoader extends AsyncTask<String, Void, Bitmap> {

	private final int mWidth;
	private final int mHeight;
	/**
	 * Held weakly so a pending task does not keep a discarded view alive; get() returns null once
	 * the view has been collected.
	 */
	private final WeakReference<ImageView> mImageViewRef;
	private Bitmap mBitmap;

	public AsyncImageLoader(int width, int height, ImageView imageView) {
		mWidth = width;
		mHeight = height;
		mImageViewRef = new WeakReference<ImageView>(imageView);
	}

	@Override
	protected Bitmap doInBackground(String... paths) {
		return ImageUtil.sampleImage(paths[0], mWidth, mHeight);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Stored even when the view is gone, so destroyImage can still recycle the bitmap.
		mBitmap = bitmap;
		ImageView imageView = mImageViewRef.get();
		if (imageView != null && bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

	public ImageView getImageView() {
		return mImageViewRef.get();
	}

	/**
	 * Takes the picture off the view and frees its pixels.
	 */
	public void destroyImage() {
		ImageView imageView = mImageViewRef.get();
		if (imageView != null) {
			// The view lets go of the bitmap before it is recycled, so it never draws recycled
			// pixels.
			imageView.setImageDrawable(null);
		}
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
