/*
 * Shows one image full-screen. onCreate reads the path from the launching intent's extras,
 * inflates the layout and waits for a global layout pass so the ImageView has a measured size. It
 * then starts an AsyncImageLoader sized to that view. onDestroy cancels the loader and releases
 * its image.
 */
package com.ixvozo.shrinker.android.activity.imageslist;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.android.loader.AsyncImageLoader;

public class ImageViewerActivity extends Activity {
		
	public static final String PARAMETER_IMAGEPATH_KEY = "ImagePath";
	
	private AsyncImageLoader mImageLoader;
	/**
	 * Set once the loader starts; global layout fires repeatedly, so without this each pass would
	 * start another load.
	 */
	private boolean mWasImageLoaded;	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final String imgPath = getIntent().getExtras().getString(PARAMETER_IMAGEPATH_KEY);
        
        setContentView(R.layout.image_viewer);
        final ImageView imageView = (ImageView)findViewById(R.id.image);
        
        ViewTreeObserver imageObs = imageView.getViewTreeObserver();
        imageObs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// load the image once the view has been measured
				if (!mWasImageLoaded) {
					final int width = imageView.getMeasuredWidth();
					final int height = imageView.getMeasuredHeight();
					
					// A zero side means the view isn't laid out yet; the listener waits for a
					// later pass.
					if ((width != 0) && (height != 0)) {
						mImageLoader = new AsyncImageLoader(width, height, imageView);
						mImageLoader.execute(imgPath);
						mWasImageLoaded = true;
					}
				}
			}
		});
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();		
		if (mImageLoader != null) {
			mImageLoader.cancel(true);
			mImageLoader.destroyImage();
			System.gc();
		}
		
	}
}
