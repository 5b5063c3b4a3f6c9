package com.ixvozo.shrinker.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixvozo.shrinker.Constants;
import com.ixvozo.shrinker.data.ImageData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * Provides utility functions to manipulate images 
 */
public final class ImageUtil {
	private static final String TAG = ImageUtil.class.getSimpleName();

    /**
     * Dimension structure
     */
    public static class Dimensions{
        /**
         * Both sides stay zero until a caller sets them.
         */
        public int width = 0;
        public int height = 0;
    }
	
	/**
	 * Only static helpers; the class is never instantiated.
	 */
	private ImageUtil() {}
	
	/**
	 * Scales Image to the required measures. The aspect ratio is not preserved.
	 * @param imgData Stored image data to allow avoiding requesting data that was obtained beforehand.
     * @param reqWidth The width required for the return bitmap.
     * @param reqHeight The height required for the return bitmap.
	 * @param filter	Whether to do filtering the same way as Bitmap.CreateScaledBitmap method does. 
     * @return If everything went fine it will return the processed image, if not it will return null.
	 * @throws IllegalArgumentException In the following cases:<br>
     * - if imgData is null<br>
     * - if reqWidth or reqHeight is 0 or negative
	 */
	public static Bitmap scaleImage(ImageData imgData, int reqWidth, int reqHeight, boolean filter) {
        if (imgData == null) {
            throw new IllegalArgumentException("imgData cannot be null");
        }
        if (reqWidth <= 0 || reqHeight <= 0) {
            throw new IllegalArgumentException("reqWidth and reqHeight can't be 0 or negative");
        }
		// Uses the stored width and height, so no bounds decode is done. They must match the file
		// at that path, since the sample size is derived from them.
		return scaleImage(imgData.getPath(), imgData.getWidth(), imgData.getHeight(), reqWidth, reqHeight, filter);
	}
	
	/**
	 * Scales bitmap to the required measures. The aspect ratio is not preserved.
	 * @param imagePath path to the image source (if the source is a file (jpeg, png, etc...) then this would be it's full path)
	 * @param reqWidth The width required for the return bitmap.
     * @param reqHeight The height required for the return bitmap.
	 * @param filter	Whether to do filtering the same way as Bitmap.CreateScaledBitmap method does. 
     * @return If everything went fine it will return the processed image, if not it will return null.
	 * @throws IllegalArgumentException In the following cases:<br>
     * - if imagePath is null<br>
     * - if reqWidth or reqHeight is 0 or negative
	 */
	public static Bitmap scaleImage(String imagePath, int reqWidth, int reqHeight, boolean filter) {
        if (imagePath == null) {
            throw new IllegalArgumentException("imagePath can't be null");
        }
        if (reqWidth <= 0 || reqHeight <= 0) {
            throw new IllegalArgumentException("reqWidth and reqHeight can't be 0 or negative");
        }
		// First decode with the inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(imagePath, options);

	    // A bounds-only decode returns no bitmap and leaves outWidth or outHeight non-positive
	    // when the file can't be read or decoded. In that case the method returns null instead of
	    // throwing.
	    return options.outWidth > 0 && options.outHeight > 0 ?
	    	scaleImage(imagePath, options.outWidth, options.outHeight, reqWidth, reqHeight, filter) :
	    	null;
	}

	/**
	 * Scales bitmap to the required measures. The aspect ratio is not preserved.
	 * @param imagePath path to the image source (if the source is a file (jpeg, png, etc...) then this would be it's full path)
	 * @param imgWidth width of the current image
	 * @param imgHeight height of the current image
	 * @param reqWidth The width required for the return bitmap.
     * @param reqHeight The height required for the return bitmap.
	 * @param filter	Whether to do filtering the same way as Bitmap.CreateScaledBitmap method does. 
     * @return If everything went fine it will return the processed image, if not it will return null.
	 * @throws IllegalArgumentException In the following cases:<br>
     * - if imagePath is null<br>
     * - if imgWidth or imgHeight is 0 or negative<br>
     * - if reqWidth or reqHeight is 0 or negative
	 */
	public static Bitmap scaleImage(String imagePath, int imgWidth, int imgHeight, int reqWidth, int reqHeight, boolean filter) {
        if (imagePath == null) {
            throw new IllegalArgumentException("imagePath can't be null");
        }
        if (imgWidth <= 0 || imgHeight <= 0) {
            throw new IllegalArgumentException("imgWidth and imgHeight can't be 0 or negative");
        }
        if (reqWidth <= 0 || reqHeight <= 0) {
            throw new IllegalArgumentException("reqWidth and reqHeight can't be 0 or negative");
        }

		Bitmap scaledBitmap = null;
        InputStream is = null;
        try {
        	is = new FileInputStream(imagePath);
         
        	//Decode Image and scale (if input stream is correct)
			scaledBitmap = scaleImageStream(is, imgWidth, imgHeight, reqWidth, reqHeight, filter);

		} catch (final Exception e) {
			// Every failure, including a missing file, ends as a null result. Callers can't tell
			// it apart from an undecodable image.
			Log.e(TAG, "Unable to decode stream: " + e);
		}
		finally {
			if (is != null)
                try {
					is.close();
				} catch (IOException e) {}
		}
		
		return scaledBitmap;
	}
		
	/**
     * If the input stream is a valid image, the function will decode it and return an image scaled to the requested
     * new size. The aspect ratio is not preserved.
     * @param is This is the input stream that contains the image data to be scaled.
     * @param imgWidth This is the width of the image.
     * @param imgHeight This is the height of the image.
     * @param reqWidth This is the width required for the return bitmap.
     * @param reqHeight This is the height required for the return bitmap.
     * @return If everything went fine it will return the processed image, if not it will return null.
     * @throws IllegalArgumentException In the following cases:<br>
     * - if inputStream is null<br>
     * - if imgWidth or imgHeight is 0 or negative<br>
     * - if reqWidth or reqHeight is 0 or negative
     */
	public static Bitmap scaleImageStream(InputStream is, int imgWidth, int imgHeight, int reqWidth, int reqHeight, boolean filter) {
        Bitmap scaledBitmap = null;

        if (is == null) {
            throw new IllegalArgumentException("Input stream can't be null");
        }
        if (imgWidth <= 0 || imgHeight <= 0) {
            throw new IllegalArgumentException("imgWidth and imgHeight can't be 0 or negative");
        }
        if (reqWidth <= 0 || reqHeight <= 0) {
            throw new IllegalArgumentException("reqWidth and reqHeight can't be 0 or negative");
        }
        
    	//Set decoding options with the new sample size
        BitmapFactory.Options options = new BitmapFactory.Options();           
        // Sampling with hasToBeSmaller false keeps the decoded sides at or above reqWidth and
        // reqHeight, so the resize below mostly shrinks. The sample size comes from imgWidth and
        // imgHeight, not from the stream, so they must describe the image in the stream. The other
        // branch can yield values such as 3, which the decoder may round down to a power of two,
        // giving a larger bitmap than the ratio suggests.
        options.inSampleSize = calculateInSampleSize(imgWidth, imgHeight, reqWidth, reqHeight, false);
        options.inPurgeable = true;
        options.inInputShareable = true;

        //Decode Image (if input stream is correct)
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);

        if (bitmap != null) {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, filter);
            // createScaledBitmap can return the source bitmap itself when the size already
            // matches. Recycling it then would destroy the result.
            if (bitmap != scaledBitmap) {
        		bitmap.recycle();
        		// Asks for a collection right after recycling, so the full decoded bitmap is
        		// released before more image work.
        		System.gc();
        	}
       }
		
		return scaledBitmap;
	}
	
	/**
     * If the file is a valid image, the function will decode it and return a new scaled image with a size smaller or
     * equal to the new requested dimensions, but respecting the original aspect ratio. This is designed to avoid
     * creating new memory intensive bitmaps for little improvement multiplication as downscaling with aspect ratio doesn't
     * yield normally a big amount of memory reduced (return null if the new size won't reduce the original one)
     * @param imagePath This is the path of the image file to be scaled.
     * @param reqWidth This is the width required for the return bitmap.
     * @param reqHeight This is the height required for the return bitmap.
     * @param matchOrientation boolean indicating if we should try to keep the source and destionation image orientation matching
     * @param filter indicates if it should use the same filter and quality as Bitmap.createScaledBitmap or not
     * @return If everything went fine it will return the processed image, if not it will return null.
     * @throws IllegalArgumentException In the following cases:<br>
     * - if imagePath is null<br>
     * - if reqWidth or reqHeight is 0 or negative
     */
	public static Bitmap downscaleImageUniformly(String imagePath, int reqWidth, int reqHeight, boolean matchOrientation, boolean filter) {
        Bitmap scaledBitmap = null;

        if (imagePath == null) {
            throw new IllegalArgumentException("imagePath can't be null");
        }
        if (reqWidth <= 0 || reqHeight <= 0) {
            throw new IllegalArgumentException("reqWidth and reqHeight can't be 0 or negative");
        }        
        
        // First decode with the inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        // The file is read twice: once here for bounds, then again from a fresh stream, because
        // the bounds pass consumes its own read.
        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;
        if(imgWidth > 0 && imgHeight > 0){
	        InputStream is = null;
	        try {
	        	is = new FileInputStream(imagePath);
				
				// Use the inputStream version of this method
	        	scaledBitmap = downscaleImageStreamUniformly(is, imgWidth, imgHeight, reqWidth, reqHeight, matchOrientation, filter);
	        	
	        } catch (final Exception e) {
		        Log.e(TAG, "Unable to decode stream: " + e);
		    }
	        finally {
	        	if(is != null) {
	        		try {
						is.close();
					} catch (IOException e) {}
	        	}
	        }
        }
		return scaledBitmap;
	}
	
	/**
     * If the input stream is a valid image, the function will decode it and return a new scaled image with a size smaller or
     * equal to the new requested dimensions, but respecting the original aspect ratio. This is designed to avoid
     * creating new memory intensive bitmaps for little improvement multiplication as downscaling with aspect ratio doesn't
     * yield normally a big amount of memory reduced (return null if the new size won't reduce the original one)
     * @param is This is the input stream that contains the image data to be scaled.
     * @param imgWidth This is the width of the image.
     * @param imgHeight This is the height of the image.
     * @param reqWidth This is the width required for the return bitmap.
     * @param reqHeight This is the height required for the return bitmap.
     * @param matchOrientation indicates if it should try to keep both source and destination image orientation matching
     * @param filter indicates if it should use the same filter and quality as Bitmap.createScaledBitmap or not
     * @return If everything went fine it will return the processed image, if not it will return null.
     * @throws IllegalArgumentException In the following cases:<br>
     * - if inputStream is null<br>
     * - if imgWidth or imgHeight is 0 or negative<br>
     * - if reqWidth or reqHeight is 0 or negative
     */
	public static Bitmap downscaleImageStreamUniformly(InputStream is, int imgWidth, int imgHeight, int reqWidth, int reqHeight, boolean matchOrientation, boolean filter) {
        if (is == null) {
            throw new IllegalArgumentException("Input stream can't be null");
        }
        if (imgWidth <= 0 || imgHeight <= 0) {
            throw new IllegalArgumentException("imgWidth and imgHeight can't be 0 or negative");
        }
        if (reqWidth <= 0 || reqHeight <= 0) {
            throw new IllegalArgumentException("reqWidth and reqHeight can't be 0 or negative");
        }        
		
		//Calculate the new size to keep aspect ratio
		Dimensions newSize = ImageUtil.calculateDownscaleTargetSizeKeepingAspect(imgWidth, imgHeight, reqWidth, reqHeight, matchOrientation);
		
		// Since the ratio is capped at 1, newSize never exceeds the original. Equality on both
		// sides means the image already fits, and null tells the caller no smaller bitmap is worth
		// creating.
		if(newSize.width >= imgWidth && newSize.height >= imgHeight) {
			// the new image is bigger or equal to the original one
	    	return null;
	    }
			
		// Use the inputStream version of this method
		return scaleImageStream(is, imgWidth, imgHeight, newSize.width, newSize.height, filter);
	}
	
	/**
	 * Decode this image bounds (extract width, height etc... from the header data) without
	 * loading it's full data to memory
	 * @param imagePath The local path of this image.
	 * @return The image header data with no pixel data (width, height, etc...)
	 * @throws IllegalArgumentException if imagePath is null
	 */
	public static BitmapFactory.Options decodeImageBounds(String imagePath) {
        if (imagePath == null) {
            throw new IllegalArgumentException("imagePath can't be null");
        }		
		
		// First decode with the inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(imagePath, options);

	    return options;
	}

	/**
     * Decode the bounds of the image read from the stream without loading its pixel data to memory
	 * @param is The input stream that contains the image data.
     * @return The image header data with no pixel data (width, height, etc...)
     * @throws IllegalArgumentException if inputStream is null
     */
	public static BitmapFactory.Options decodeImageBounds(InputStream is) {
        if (is == null) {
            throw new IllegalArgumentException("Input stream can't be null");
        }

        // First decode with the inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeStream(is, null, options);

	    return options;
	}
	
	/**
     * This function will load the bitmap from the local path defined by returning
     * a sampled bitmap loaded from memory. The sample size is chosen so the returned image
     * is the closest match (but always bigger) to the required dimensions.
     * @param imagePath the local path of the picture to try to get
     * @param reqWidth The width required for the return bitmap.
     * @param reqHeight The height required for the return bitmap.
     * @return If everything went fine it will return the processed image, if not it will return null.
     * @throws IllegalArgumentException In the following cases:<br>
     * - if imagePath is null<br>
     * - if reqWidth or reqHeight is 0 or negative
     */
	public static Bitmap sampleImage(String imagePath, int reqWidth, int reqHeight) {
		return sampleImage(imagePath, reqWidth, reqHeight, false);
	}
	
	/**
	 * This function will load the bitmap from the local path defined by returning
     * a sampled bitmap loaded from memory. The sample size is chosen so the returned image
     * is the closest match to the required dimensions.
     * @param imagePath the local path of the picture to try to get
     * @param reqWidth The width required for the return bitmap.
     * @param reqHeight The height required for the return bitmap.
     * @param hasToBeSmaller  Whether the sampled image has to be smaller than the required dimensions
     * @return If everything went fine it will return the processed image, if not it will return null.
     * @throws IllegalArgumentException In the following cases:<br>
     * - if imagePath is null<br>
     * - if reqWidth or reqHeight is 0 or negative
	 */
	public static Bitmap sampleImage(String imagePath, int reqWidth, int reqHeight, boolean hasToBeSmaller) {
		Bitmap resultBitmap = null;

        if (imagePath == null) {
            throw new IllegalArgumentException("imagePath can't be null");
        }
        if (reqWidth <= 0 || reqHeight <= 0) {
            throw new IllegalArgumentException("reqWidth and reqHeight can't be 0 or negative");
        }

        // First decode with the inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(imagePath, options);

        // Reuses options, so outWidth and outHeight from the bounds pass feed the sample size.
        // inJustDecodeBounds must be reset, or the second decode would again return no pixels.
        if (options.outWidth > 0 && options.outHeight > 0) {
    	    //Set decoding options with the new sample size
    	    options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight, hasToBeSmaller);

    	    //Continue Decode Image
    	    options.inJustDecodeBounds = false;
    
            resultBitmap = BitmapFactory.decodeFile(imagePath, options);
        }
            
    	return resultBitmap;
	}
	
	/**
	 * Calculates how much a bitmap needs to be sampled down (it's size) to reach the requested dimensions.
	 * @param imgWidth		Current Image Width
	 * @param imgHeight		Current Image Height
	 * @param reqWidth		Requested Image Width
	 * @param reqHeight		Requested Image Height
	 * @param hasToBeSmaller If set to true, it will assure that the new image is smaller or equal to the required size. If set
	 * to false it will make sure that the resulting image won't be smaller to the requested dimensions, but it might have more
	 * resolution
	 * @return	The sample size needed to achieve the best image for required dimensions
     * @throws IllegalArgumentException if imgWidth, imgHeight, reqWidth or reqHeight is 0 or negative
	 */
	public static int calculateInSampleSize(int imgWidth, int imgHeight, int reqWidth, int reqHeight, boolean hasToBeSmaller) {
	    int inSampleSize = 1;

        if (imgHeight <= 0 || imgWidth <= 0 || reqWidth <= 0 || reqHeight <= 0) {
            throw new IllegalArgumentException("Height or Width cannot be 0 or negative");
        }

	    // Returns 1 when the image already fits both sides. For 4000x3000 at 1000x1000 the floor
	    // ratios are 3 for height and 4 for width. Taking the smaller keeps both decoded sides at
	    // or above the request, about 1333x1000. A side already below its request gives a ratio of
	    // 0, which the clamp below turns into 1.
	    if (imgHeight > reqHeight || imgWidth > reqWidth) {
	        if (!hasToBeSmaller) {
	        	// Calculate ratios of requested height and width to image height and width
	        	final int heightRatio = (int) Math.floor((float) imgHeight / (float) reqHeight);
	        	final int widthRatio = (int) Math.floor((float) imgWidth / (float) reqWidth);
	
	        	// Choose the smallest ratio as inSampleSize value, this will guarantee
	        	// a final image with both dimensions larger than or equal to the
	        	// requested dimensions.
	        	inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	        			        	
	            //If we are not going to achieve any reduction, set the default value
	            if(inSampleSize < 1) {
	            	inSampleSize = 1;
	            }
	
	        } else { 	        	
				// Doubles while either side is still larger than its requested value, so the result
				// is always a power of two. For 4000x3000 at 1000x1000, 1 and 2 are still larger,
				// and 4 gives 1000x750 and stops. The width can still equal the request exactly.
				// For 2000x500 at 1000x1000, 2 gives 1000x250.
				while ((imgWidth / inSampleSize) > reqWidth
				|| (imgHeight / inSampleSize) > reqHeight) {
					inSampleSize *= 2;
				}
			}
	    }

	    return inSampleSize;
	}
	
	/**
	 * Given an Image width height and the requested dimensions, it will calculate a new size that fits required measures (downscale it)
	 * giving priority to the smallest side, and keeping aspect ratio  
	 * @param imgWidth Current image width
	 * @param imgHeight Current image height
	 * @param reqWidth The target image width to fit into
	 * @param reqHeight The target image height to fit into
	 * @param matchOrientation Indicates if it should try to keep orientation (portrait for portrait, or landscape for landscape)
	 * @return The new dimensions, that fit into the required target measures, keeping the original aspect ratio
	 */
	public static Dimensions calculateDownscaleTargetSizeKeepingAspect(int imgWidth, int imgHeight, int reqWidth, int reqHeight, boolean matchOrientation) {
		//Calculate width or height ratio (depending on what is limiting the size)
		int tmpTargetWidth = reqWidth;
		int tmpTargetHeight = reqHeight;
		
		// With matchOrientation, the requested box is turned to the image's orientation before
		// fitting, and a square image counts as landscape. For example, a 3000x4000 portrait image
		// with a 1600x1200 request fits into 1200x1600 at ratio 0.4 and comes out 1200x1600.
		// Without the swap it would be 900x1200.
		if(matchOrientation) {
			if(imgWidth < imgHeight && reqWidth > reqHeight) {
				// We want to downscale an image in portrait mode to new sizes in landscape mode
				// In that case swap dimensions to try to match actual source image
				// orientation
				tmpTargetWidth = reqHeight;
                tmpTargetHeight = reqWidth;			
				
			} else if(imgWidth >= imgHeight && reqWidth < reqHeight) {
				// We want to downscale an image in landscape mode to new sizes in portrait mode
				// In that case swap dimensions to try to match actual source image
				// orientation
				tmpTargetWidth = reqHeight;
                tmpTargetHeight = reqWidth;		
			}				
		}
		
		float widthRatio = (float)tmpTargetWidth / imgWidth;
		float heightRatio = (float)tmpTargetHeight / imgHeight;		
		// The smaller ratio is the limiting side, so both results fit inside the box. For
		// 4000x3000 into 1000x1000 the ratios are 0.25 and 0.333, so 0.25 gives 1000x750.
		float calcRatio = widthRatio < heightRatio ? widthRatio : heightRatio;	
		
		// Make sure that we limit any expansion that might occur
		calcRatio = Math.min(1f, calcRatio);
		
		Dimensions newSize = new Dimensions();
		// Rounding keeps each side within one pixel of the exact product. With the ratio capped at
		// 1, neither side ever exceeds the original.
		newSize.width = Math.round((float)imgWidth * calcRatio);
		newSize.height = Math.round((float)imgHeight * calcRatio);
		
		return newSize;
	}
	
	/**
	 * Gets the maximum size an image can have (in a square) so the application can handle it in memory while decoding it
	 * to RGB8888 format (4 bytes per pixel). It will only use 70% of half of the app's heap size
	 * @param context Current app context
	 * @return The maximum size to use for image shrinking depending upon the amount of RAM available to the calling app
	 */
	public static int calculateRecommendedMaxShrinkSize(Context context) {
		// getMemoryClass is the per-app heap limit in megabytes. For a class of 64, that is
		// 67108864 bytes; half is 33554432 and 70% of that is 23488102. At 4 bytes per pixel this
		// gives 5872025 pixels, and the square root floors to 2423.
		ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int maxHeapSize = activityMgr.getMemoryClass();
		int sizeInBytes = (int) Math.floor((maxHeapSize * 1024 * 1024) / 2 * 0.7);
		int maxImageSidePixels = (int) Math.floor(Math.sqrt(sizeInBytes / (double)4));
		
		//Make sure it's an even number
		if(maxImageSidePixels % 2 != 0) {
			// Rounds up, so the square can exceed the byte budget by one pixel per side; 2423
			// becomes 2424.
			maxImageSidePixels++;
		}
					
		return maxImageSidePixels;
	}
	
	/**
	 * This function will try to shrink the image file passed by parameter. If the image
	 * is bigger than the passed values, it will scale to just the minimum size needed to fit within
	 * the given limits using reqWidth and reqHeight.
	 * @param context The context of the calling activity.
     * @param imageSrcFile The source file for the image to be resized.
     * @param imageDstFile The destination file for the image to be resized.
     * @param reqWidth The maximum expected width for the output image.
     * @param reqHeight The maximum expected height for the output image.
     * @param matchOrientation Indicates if you want source image orientation to be the same as destination (like original image in landscape where destination should also be landscape)
     * @param filter indicates if it should use the same filter and quality as Bitmap.createScaledBitmap or not
     * @return boolean indicating if the image could be shrinked or not
     * @throws UnsupportedImageException If the image source path is not supported
     * @throws IOException if any IO error happens during the execution
     * @throws IllegalArgumentException if parameters are null
	 */
	public static boolean shrinkImage(Context context, File imageSrcFile, File imageDstFile, int reqWidth, int reqHeight, boolean matchOrientation, boolean filter) throws IOException, UnsupportedImageException {
        if (imageSrcFile == null || imageDstFile == null) {
            throw new IllegalArgumentException("imageSrcFile and imageDstFile can't be null");
        }
		boolean wasShrinked = false;
		
		File tmpFolder;
		try {
			// The temp folder is resolved before any format check. A missing external cache
			// therefore fails with FileNotFoundException even for files that would later be
			// skipped, such as GIFs.
			tmpFolder = PathUtil.getExternalCacheDir(context, Constants.TMP_FOLDER);
		} catch (FileNotFoundException e) {
            Log.e(TAG, "Required external storage for temporary folder is not available");
            throw e;
		}
		
		String imagePath = imageSrcFile.getAbsolutePath();
		
		// An unsupported path throws, while a GIF returns false below; the two unhandled cases
		// reach the caller differently.
		if(!ImagePathUtil.isImageFile(imagePath)) {
			throw new UnsupportedImageException();
		}

		ImagePathUtil.ImageType imgType = ImagePathUtil.getFileImageType(imagePath);

        if (imgType == ImagePathUtil.ImageType.TYPE_GIF) {
            // GIFs are not shrunk
            return false;
        }

        // Try to get the bounds of the image to see if we should shrink it
	    BitmapFactory.Options options = decodeImageBounds(imagePath);
	    // An unreadable image falls through to false. The bounds are decoded here and again inside
	    // downscaleImageUniformly.
	    if(options.outWidth > 0 && options.outHeight > 0) {
            // The image is fine, go ahead and decode it and compress it
			Bitmap scaledBitmap = downscaleImageUniformly(imagePath, reqWidth, reqHeight, matchOrientation, filter);
				
			if(scaledBitmap != null) {
				// downscaleImageUniformly already returns null when the target equals the original
				// size. This also catches a decoded bitmap that still came out at the original
				// dimensions.
				if(scaledBitmap.getWidth() == options.outWidth && scaledBitmap.getHeight() == options.outHeight) {
					// We won't shrink the image as we couldn't make it smaller than the original
					// we'll just discard it
					scaledBitmap.recycle();
					System.gc();
				} else {
					// Generate a random name for temporary file that we will generate
					Random rndGen = new Random();
					// nextInt can be negative, so names may start with a minus sign. Exif copies
					// are named the same way in the same folder.
					int rndNum = rndGen.nextInt();
					
					String fileName = Integer.toString(rndNum);
					File shrunkImage = new File(tmpFolder, fileName);
										
					BufferedOutputStream bufTmpFileStream = null;
					try {
						FileOutputStream tmpFileStream;
						boolean changeToPng = false;
						
						tmpFileStream = new FileOutputStream(shrunkImage);
						bufTmpFileStream = new BufferedOutputStream(tmpFileStream);
						
						//JPEG and PNG images keep their format
						Bitmap.CompressFormat compFormat;
                        if(imgType == ImagePathUtil.ImageType.TYPE_JPEG) {
                            compFormat = Bitmap.CompressFormat.JPEG;
                        } else if(imgType == ImagePathUtil.ImageType.TYPE_PNG) {
                            compFormat = Bitmap.CompressFormat.PNG;
                        } else {
                            // We are shrinking an image that is not JPEG or PNG, like Bitmap or WebP
                            // We will save it as PNG
                            compFormat = Bitmap.CompressFormat.PNG;
                            changeToPng = true;
                        }

						// Quality 95 only matters for JPEG; PNG output is lossless and ignores it.
						boolean success = scaledBitmap.compress(compFormat, 95, bufTmpFileStream);

						// Clean up the scaled bitmap as it is no longer needed (garbage collection might not be able to release it)
						scaledBitmap.recycle();
						System.gc();

						// The buffered bytes must be flushed before the Exif step, because that
						// step reads shrunkImage back from disk rather than from this stream.
						if(success) {
							// Flush the file stream to disk
							bufTmpFileStream.flush();
							
							// Try to get current Exif info and save it to the newly created image (if any)
							TiffOutputSet exifInfoToSave = ImageUtil.getExifInformation(imageSrcFile);
							
							// A new file comes back only when Exif was copied. Otherwise the same
							// file is returned and renamed as is.
							shrunkImage = ImageUtil.updateExifInfoToFile(shrunkImage, exifInfoToSave, tmpFolder);
							
							// Inputs that are neither JPEG nor PNG end at the destination path
							// with its extension changed to png, not at imageDstFile itself.
							// Callers must look there.
							if(!changeToPng) {

                                // Rename the shrunk image for it to be the one targeted
                                wasShrinked = shrunkImage.renameTo(imageDstFile);

                            } else {
                                //The destination path will change it's extension to PNG
                                String dstPath = imageDstFile.getAbsolutePath();
                                String newPath = PathUtil.changeFileExtension(dstPath, "png");
                                File newFile = new File(newPath);

                                // Rename the shrunk image for it to be the one targeted
                                wasShrinked = shrunkImage.renameTo(newFile);
                            }

							// Image was a success only if it reached the destination; a temporary
							// file that could not be moved there is not left behind.
							if (!wasShrinked) {
								shrunkImage.delete();
							}
						}
						
					} catch (FileNotFoundException e) {
						Log.e(TAG, "Error creating temporary shrinked image");
                        // Logged and then rethrown so the caller sees the I/O failure; the finally
                        // block still closes the stream.
                        throw e;
					} catch (IOException e) {
						Log.e(TAG, "Error saving temporary shrinked image");
                        throw e;
					} finally {
						if(bufTmpFileStream != null) {
							bufTmpFileStream.close();
						}
					}
				}
			} // else couldn't be shrinked 			
		} // else the image was not valid	
		
		return wasShrinked;
	}
	
	/******************** EXIF information management *******************/
	
	private static File updateExifInfoToFile(File imageFile, TiffOutputSet exifInfoToSave, File tmpFolder) {
		// Null means the source had no Exif or it couldn't be read, and the image is returned
		// unchanged.
		if(exifInfoToSave != null) {
			BufferedOutputStream os = null;
			try {
				// Generate a random name for temporary file containing Exif info
				Random rndGen = new Random();
				int rndNum = rndGen.nextInt();
													
				String fileName = Integer.toString(rndNum);
				File imageWithExif = new File(tmpFolder, fileName);

				FileOutputStream tmpFileStream = new FileOutputStream(imageWithExif);
				os = new BufferedOutputStream(tmpFileStream);
				
				ExifRewriter exifUpdater = new ExifRewriter();
				// Writes imageFile together with the given Exif into imageWithExif through os.
				exifUpdater.updateExifMetadataLossless(imageFile, os, exifInfoToSave);
				
				//Return a new file instance to the one that contains the image with the Exif info;
				// the temporary file without it is no longer needed
				imageFile.delete();
				imageFile = imageWithExif;
										
			} catch (ImageReadException e) {
				Log.e(TAG, "Error saving exif information", e);
			} catch (ImageWriteException e) {
				Log.e(TAG, "Error saving exif information", e);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Error saving exif information", e);
			} catch (IOException e) {
				Log.e(TAG, "Error saving exif information", e);
			} finally {
				if(os != null) {
					try {
						os.close();
					} catch (IOException e) {}
				}
			}
		}
		
		// After any Exif error the file passed in is returned, so the shrink still succeeds
		// without metadata.
		return imageFile;
	}
	
	private static TiffOutputSet getExifInformation(File jpegImageFile) {
		try {	
			// Returns null when the file has no JPEG metadata, no Exif block, or reading fails.
			// Callers treat null as nothing to copy.
			final IImageMetadata metadata = Sanselan.getMetadata(jpegImageFile);
			final JpegImageMetadata jpegMetadata = metadata instanceof JpegImageMetadata ? (JpegImageMetadata) metadata : null;
			if (null != jpegMetadata) {
				final TiffImageMetadata exif = jpegMetadata.getExif();
				if (null != exif) {
					return exif.getOutputSet();
				}
			}
			
		} catch (ImageWriteException e) {
            Log.e(TAG, "Error writing exif information", e);
		} catch (ImageReadException e) {
            Log.e(TAG, "Error reading exif information", e);
		} catch (IOException e) {
            Log.e(TAG, "Error reading exif information", e);
		}
		return null;
	}
	
	/******************** End of EXIF information management ******************************/
	
	public static class UnsupportedImageException extends Exception {

		private static final long serialVersionUID = -672785281394603757L;

        public UnsupportedImageException() {
			super();
		}

        public UnsupportedImageException(String detailMsg) {
			super(detailMsg);
		}

        public UnsupportedImageException(String detailMsg, Throwable throwable) {
			super(detailMsg, throwable);
		}

        public UnsupportedImageException(Throwable throwable) {
			super(throwable);
		}	
	}
}
