/*
 * Receives images that another app shares here, lets the user pick a target app from a list, then
 * copies each image into an external cache folder, shrinks the copies on a background task and
 * forwards them to the chosen app. onCreate reads the incoming intent into mImageToShareUris and
 * builds the list. A list click clears the temp folder and starts ShrinkerTask, whose
 * onPostExecute calls shareImagesToSelectedApp, and that call sets mHasSharedImage. On the next
 * onResume the flag makes the activity show a toast with the bytes saved and then finish.
 * mHasSharedImage, mSavedDataSizeBytes and mSharingAppTitle survive recreation through the
 * saved-instance bundle, and the static task reaches the activity only through a parent reference
 * that onDestroy clears.
 */
package com.ixvozo.shrinker.android.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvozo.commons.data.ApplicationInfo;
import com.ixvozo.commons.dialog.SimpleProgressDialog;
import com.ixvozo.commons.utils.StringFormatUtils;
import com.ixvozo.shrinker.AnalyticsConstants;
import com.ixvozo.shrinker.Constants;
import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.android.adapter.SharingAdapter;
import com.ixvozo.shrinker.data.ShrinkerStatistics;
import com.ixvozo.shrinker.util.ImagePathUtil;
import com.ixvozo.shrinker.util.ImageUri;
import com.ixvozo.shrinker.util.ImageUtil;
import com.ixvozo.shrinker.util.PathUtil;
import com.ixvozo.shrinker.util.StreamUtil;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Acts as the click listener for its own list of target apps. The list is placed inside a
 * dialog-style layout with a custom title, built in code in onCreate.
 */
public class SharingActivity extends FragmentActivity implements
        AdapterView.OnItemClickListener {

    public static final String ACTIVITY_NAME = "com.ixvozo.shrinker.android.activity.SharingActivity";

    private static final String TAG = SharingActivity.class.getSimpleName();

    /**
     * Tag of the progress dialog fragment, so show and dismiss look up one instance through the
     * fragment manager instead of keeping a field.
     */
    private static final String PROGRESS_DIALOG_TAG = "progress_dialog";

    /**
     * Keys for the three fields written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_INSTANCE_HAS_SHARED_IMAGE_KEY = "HasSharedImage";
    private static final String SAVED_INSTANCE_SAVED_SIZE_KEY = "SavedSize";
    private static final String SAVED_INSTANCE_APP_TITLE_KEY = "SharingAppTitle";

    private ListView mListView;
    private SharingAdapter mAdapter;
    private ShrinkerTask mShrinkerTask;
    /**
     * Passed to every ShrinkerTask this activity starts, and held while each image is processed,
     * so a task started by a second click waits for the earlier task's current image to finish.
     */
    private Object mMutex = new Object();
    /**
     * Static because ShrinkerTask is a static nested class with no outer instance; it is set in
     * onCreate from a string resource and appended to the base name of each shrunk copy.
     */
    private static String sShrunkFileSuffix;

    /**
     * Null when the intent is neither a single nor a multiple send with a type; onResume and
     * onItemClick then show the unsupported-format error. A single send always gives a one-element
     * array holding whatever the stream extra contained.
     */
    private Uri[] mImageToShareUris;
    
    /**
     * Set right after the target app is started, so the resume that follows the user's return
     * closes this activity.
     */
    private boolean mHasSharedImage;
    
    /**
     * Sum of the positive differences between original copy size and shrunk size, shown in the
     * success toast.
     */
    private long mSavedDataSizeBytes;
    
    /**
     * Title of the target app, inserted into the success toast text.
     */
    private String mSharingAppTitle;
    
    /**
     * Lets onResume skip reloading the adapter on the resume that directly follows onCreate, since
     * the adapter was just built; later resumes, such as after returning from settings, reload the
     * enabled apps.
     */
    private boolean mOnCreateJustCalled;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        sShrunkFileSuffix = getString(R.string.sharing_shrunk_file_suffix);

        handleIntent(getIntent());

        mListView = new ListView(this);
        // A transparent cache color hint keeps the list from drawing an opaque background while
        // scrolling over the custom layout.
        mListView.setCacheColorHint(0);
        // A null array counts as a single share, so the adapter is still built before onResume
        // shows the error.
        boolean isMultipleSharing = mImageToShareUris != null && mImageToShareUris.length > 1;
        mAdapter = new SharingAdapter(this, isMultipleSharing);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Inflate our custom inner dialog view, which is without a title
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_dialog_with_custom_title, null);

        // Inflate our custom title view, and add it to the inner dialog view
        View titleView = inflater.inflate(R.layout.sharing_title, null);

        // Set the title text and its icon
        TextView titleTextView = (TextView) titleView.findViewById(android.R.id.title);
        titleTextView.setText(R.string.app_name);
        Drawable icon = getResources().getDrawable(R.drawable.dialog_share_icon);
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        // The title goes into titleContainer and the list into the content frame of the same
        // inflated layout.
        FrameLayout titleLayout = (FrameLayout)view.findViewById(R.id.titleContainer);
        titleLayout.addView(titleView);
        FrameLayout frame = (FrameLayout) view.findViewById(android.R.id.content);
        frame.addView(mListView);
        setContentView(view);

        // Restored after recreation, for example a configuration change while the target app was
        // in front, so onResume still knows the share happened and how much it saved.
        mHasSharedImage = (savedInstanceState == null) ? false : savedInstanceState.getBoolean(SAVED_INSTANCE_HAS_SHARED_IMAGE_KEY);
        mSavedDataSizeBytes = (savedInstanceState == null) ? 0 : savedInstanceState.getLong(SAVED_INSTANCE_SAVED_SIZE_KEY);
        mSharingAppTitle = (savedInstanceState == null) ? null : savedInstanceState.getString(SAVED_INSTANCE_APP_TITLE_KEY);
        mOnCreateJustCalled = true;
        
        SharedPreferences genPrefs = getSharedPreferences(Constants.GENERAL_PREFERENCES_FILENAME, MODE_PRIVATE);
        
        // The screen is fully built before this check. When the app is not activated, the
        // activation screen is opened on top of it with INTENT_PARAMS_GOTOHOME set to false, and
        // onActivityResult decides whether this activity stays.
        boolean isAppActivated = genPrefs.getBoolean(Constants.ACTIVATION_PREFERENCE_KEY, false);
        if (!isAppActivated){
        	Intent goToActivationScreen = new Intent(this, ActivationActivity.class);
        	goToActivationScreen.putExtra(ActivationActivity.INTENT_PARAMS_GOTOHOME, false);
        	// The request code must match the case handled in onActivityResult.
        	startActivityForResult(goToActivationScreen, ActivationActivity.REQUEST_CODE_ACTIVATION);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only the activation request is expected; any other code throws, so another
    	// startActivityForResult call here needs its own case.
    	switch(requestCode) {
	    	case ActivationActivity.REQUEST_CODE_ACTIVATION: // came from activation activity, activate current activity or leave with result CANCELED
		    	// Any result other than OK, including the user backing out, closes the share flow.
		    	if(resultCode != RESULT_OK) {
		    		finish();
		    	}
	    		break;
	    	default: // shouldn't happen, we got a weird request
	    		throw new RuntimeException("Got result from unknown request: " + requestCode);
    	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVED_INSTANCE_HAS_SHARED_IMAGE_KEY, mHasSharedImage);
        outState.putLong(SAVED_INSTANCE_SAVED_SIZE_KEY, mSavedDataSizeBytes);        
        outState.putString(SAVED_INSTANCE_APP_TITLE_KEY, mSharingAppTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reached when the user comes back from the target app; since mHasSharedImage was set
        // right after startActivity, this path shows the toast and finishes.
        if (mHasSharedImage) {
            showSuccessToast();
            finish();
        } else {
            if(!mOnCreateJustCalled) {
                mAdapter.reloadEnabledApps(this);
                mAdapter.notifyDataSetChanged();
            }
            mOnCreateJustCalled = false;
            // Passing true makes the dialog's OK button finish the activity, because there is
            // nothing to share.
            if (mImageToShareUris == null) {
                showErrorDialog(R.string.sharing_unsupported_format, true);
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // cancel the task to avoid memory leaks
        if(mShrinkerTask != null) {
            // Clearing the reference lets the background loop and onPostExecute see that the
            // activity is gone. Their results are then dropped instead of touching a destroyed
            // activity. The loop may be in the middle of a long copy, so this does not wait for
            // its lock.
            mShrinkerTask.mParentActivity = null;
        	// cancel(true) also makes the task loop's isCancelled checks return early, and
        	// AsyncTask then runs onCancelled rather than onPostExecute.
        	mShrinkerTask.cancel(true);
            dismissProgressDialog();
        }
    }
    
    @Override
	protected void onStart() {
		super.onStart();
        // send analytics ping.
        GoogleAnalyticsWrapper.trackPageView(this, AnalyticsConstants.VIEW_SHARING_CONTEXTUAL);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

    /**
     * Takes a View so it can act as a click handler. After returning from preferences, onResume
     * reloads the enabled apps, because mOnCreateJustCalled is false by then.
     */
    public void onSettingsClicked(View v) {
        Intent goToSettings = new Intent(this, AppPreferencesActivity.class);
        startActivity(goToSettings);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Unlike the check in onResume, this error leaves the activity open.
        if (mImageToShareUris == null) {
            showErrorDialog(R.string.sharing_unsupported_format);
        } else {
            File tmpFolder;
            try {
                // A FileNotFoundException here means the external cache folder could not be
                // provided, so the user is told external storage is required.
                tmpFolder = PathUtil.getExternalCacheDir(this, Constants.TMP_FOLDER);
            } catch (FileNotFoundException e) {
                showErrorDialog(R.string.sharing_external_storage_required);
                return;
            }

            // Delete files in temp directory
            File[] fileList = tmpFolder.listFiles();
            // Removes copies left by earlier shares before this run writes new ones.
            for (File file : fileList) {
                file.delete();
            }

            // The clicked entry supplies both the target component and the width and height to
            // shrink to.
            ApplicationInfo sharingAppInfo = (ApplicationInfo)mAdapter.getItem(position);
            // All shared URIs go to one task as varargs; the task holds the activity mutex and
            // writes into the folder just cleared.
            mShrinkerTask = new ShrinkerTask(this, mMutex, tmpFolder, sharingAppInfo);
            mShrinkerTask.execute(mImageToShareUris);

            // For example a target with width 800 and height 600 gives "800x600" as the share-size
            // custom dimension.
            String sizeStr = sharingAppInfo.getShrinkWidth() + "x" + sharingAppInfo.getShrinkHeight();

            TreeMap<Integer, String> dimensions = new TreeMap<Integer, String>();

            //set the size of the shrinking.
            dimensions.put(AnalyticsConstants.CUSTOM_DIMENSION_SHARE_SIZE, sizeStr);

            // set the event name
            String eventName = sharingAppInfo.getTitle() + " " + AnalyticsConstants.EVENT_SHARING_CLICK_SHARE;

            // send analytics ping.
            GoogleAnalyticsWrapper.trackEvent(this, AnalyticsConstants.CATEGORY_SHRINK_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, eventName , null,dimensions, null);
        }

    }
    
    /**
     * A task that copies image to cache dir, shrinks it, and sends to the target app
     */
    private static class ShrinkerTask extends AsyncTask<Uri, Void, File[]> {

        /**
         * Read once per image by the task loop, which then works with its own reference, and
         * cleared by onDestroy. It is null once the activity is destroyed.
         */
        private volatile SharingActivity mParentActivity;
        /**
         * Folder that receives the copies; the name check in doInBackground compares canonical
         * paths against it.
         */
        private final File mTmpFolder;
        private Object mMutex;
        /**
         * Size of each copy before shrinking, indexed like the input URIs; filled in
         * doInBackground and read in onPostExecute to compute savings.
         */
        private long[] mPrevImgLengths;
        private ApplicationInfo mSharingAppInfo;
        /**
         * An Integer so that null means no message: a cancel or a destroyed activity returns null
         * without setting it, and onPostExecute then shows nothing.
         */
        private Integer mErrorMsgId;
        /**
         * Counts GIFs for which shrinkImage returned false; any nonzero count makes onPostExecute
         * ask before sharing.
         */
        private int mNumGifs;

        public ShrinkerTask(SharingActivity parentActivity, Object mutex, File tmpFolder,
                            ApplicationInfo sharingAppInfo) {
            mParentActivity = parentActivity;
            mMutex = mutex;
            mTmpFolder = tmpFolder;
            mSharingAppInfo = sharingAppInfo;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread right after execute in onItemClick, while the parent reference
            // is still set.
            mParentActivity.showProgressDialog();
        }

        @Override
        protected File[] doInBackground(Uri... imageUris) {
            // Any failure returns null for the whole batch, so one bad image stops sharing of all
            // images.
            int numUris = imageUris.length;
            File[] shrinkedImages = new File[numUris];
            mPrevImgLengths = new long[numUris];
            for (int i = 0; i < numUris; ++i) {
                Uri uri = imageUris[i];
                InputStream streamToShare = null;
                FileOutputStream tmpFileStream = null;
                try {
                    // Copy the image to a temp file and shrink the copy
                    synchronized(mMutex) {
                        // the activity clears mParentActivity when it is destroyed
                        SharingActivity parentActivity = mParentActivity;
                        if(parentActivity == null) {
                            return null;
                        }
                        ImageUri imageUri = new ImageUri(parentActivity, uri);
                        // The on-disk path is preferred; the display name with extension is the
                        // fallback, and if both are null the image is rejected.
                        String fileNameFull = imageUri.getImageDiskPath();
                        if(fileNameFull == null) {
                            fileNameFull = imageUri.getImageDisplayNameWithExtension();
                        }
                        boolean isGif = false;
                        if(fileNameFull == null) {
                            mErrorMsgId = R.string.sharing_unsupported_format;
                            Log.e(TAG, "Error: could not get file name for the image");
                            return null;
                        }
                        String fileName = PathUtil.getFilenameWithoutExtension(fileNameFull);
                        String fileExt = PathUtil.getFileExtensionFromPath(fileNameFull);
						if (fileExt == "") {
							// When the name has no extension, the MIME type supplies one; failure
							// of either lookup is reported as an unsupported format.
							String mimeType = imageUri.getImageMimeType();
							if (mimeType == null) {
								mErrorMsgId = R.string.sharing_unsupported_format;
								Log.e(TAG,
										"Error: could not get image mime type");
								return null;
							}
							fileExt = ImagePathUtil
									.getExtensionFromMimeType(mimeType);
							if (fileExt == null) {
								mErrorMsgId = R.string.sharing_unsupported_format;
								Log.e(TAG,
										"Error: could not get extension for image");
								return null;
							}
						}
						// Locale.US keeps lowercasing independent of the device locale, so "GIF"
						// always becomes "gif" for the check below.
						fileExt = fileExt.toLowerCase(Locale.US);
                        if(fileExt.equals("gif")) isGif = true;
                        // getName keeps only the last path segment of the built name, and the
                        // canonical-parent check below rejects any name that would still resolve
                        // outside mTmpFolder.
                        File shrunkImage = new File(mTmpFolder,
                                new File(fileName + sShrunkFileSuffix + "." + fileExt).getName());
                        File shrunkImageParent = shrunkImage.getCanonicalFile().getParentFile();
                        if (shrunkImageParent == null
                                || !shrunkImageParent.equals(mTmpFolder.getCanonicalFile())) {
                            mErrorMsgId = R.string.sharing_unsupported_format;
                            Log.e(TAG, "Error: invalid file name for the image");
                            return null;
                        }
                        // The source stream is opened only after the target name has passed the
                        // checks.
                        streamToShare = imageUri.getImageStream();
                        if(streamToShare == null) {
                        	mErrorMsgId = R.string.sharing_error_processing_image;
                            Log.e(TAG, "Error: image stream was null!");
                            return null;
                        }
                        // Checked before and after the copy, since a large copy can take long and
                        // the activity may be destroyed meanwhile.
                        if(isCancelled()) {
                            return null;
                        }
                        tmpFileStream = new FileOutputStream(shrunkImage);
                        BufferedOutputStream bufTmpFileStream = new BufferedOutputStream(tmpFileStream);
                        StreamUtil.copy(streamToShare, bufTmpFileStream);
                        if(isCancelled()) {
                            return null;
                        }
                        // Flushing makes length() see every copied byte, so mPrevImgLengths
                        // records the full size before shrinking.
                        bufTmpFileStream.flush();
                        mPrevImgLengths[i] = shrunkImage.length();
                    
                        // shrink the copy to temp dir
                        int reqWidth = mSharingAppInfo.getShrinkWidth();
                        int reqHeight = mSharingAppInfo.getShrinkHeight();
                        try {
                        	// The copy is shrunk in place, with the same file as source and
                        	// destination. A false return leaves it as is and counts it if it is a
                        	// GIF; when shrinking succeeds on a BMP, the shared file becomes the
                        	// same path with a png extension.
                        	if(!ImageUtil.shrinkImage(parentActivity, shrunkImage, shrunkImage, reqWidth, reqHeight, true, true)){
                        		if(isGif){
                        			mNumGifs++;
                        		}
                        	}                             
                        	else if(ImagePathUtil.getFileImageType(shrunkImage.getPath()) == ImagePathUtil.ImageType.TYPE_BMP) {
                        		shrunkImage = new File(PathUtil.changeFileExtension(shrunkImage.getPath(), "png"));
                        	}
                        } catch (ImageUtil.UnsupportedImageException e) {
                            mErrorMsgId = R.string.sharing_error_processing_image;
                            return null;
                        }
                        // The assignment is inside the synchronized block, so the whole per-image
                        // sequence holds the lock.
                        shrinkedImages[i] = shrunkImage;
                    }
                } catch (IOException e) {
                    mErrorMsgId = R.string.sharing_error_processing_image;
                    return null;
                } finally {
                    // Both streams are closed whether the image succeeded or not; close errors are
                    // ignored because the result is already decided.
                    if (streamToShare != null) {
                        try {
                            streamToShare.close();
                        } catch (IOException e) {}
                    }
                    if (tmpFileStream != null) {
                        try {
                            tmpFileStream.close();
                        } catch (IOException e) {}
                    }
                }
            }
            // Reached only when every image succeeded, so no element is null.
            return shrinkedImages;
        }

        @Override
        protected void onPostExecute(File[] shrinkedImgs) {
            // A null parent means the activity was destroyed, and nothing is shown.
            if(mParentActivity != null) {
                mParentActivity.dismissProgressDialog();

                // Null without a message comes from a cancel or a destroyed activity and is
                // dropped silently.
                if (shrinkedImgs == null) {
                    if (mErrorMsgId != null) {
                    	mParentActivity.showErrorDialog(mErrorMsgId.intValue());
                    }
                } else {
                    // Update statistics: how much data saved by shrinking everything
                    int numImgs = shrinkedImgs.length;
                    ShrinkerStatistics stats = new ShrinkerStatistics(mParentActivity);
                    for (int i = 0; i < numImgs; ++i) {
                        // For example an original of 2,000,000 bytes shrunk to 500,000 adds
                        // 1,500,000 both to the activity total and to the persistent statistics;
                        // zero or negative differences are skipped.
                        long savedSize = mPrevImgLengths[i] - shrinkedImgs[i].length();
                        if (savedSize > 0) {
                            mParentActivity.mSavedDataSizeBytes += savedSize;
                            stats.incrementSavedDataInternet(savedSize);
                        }
                    }

                    // Get the MIME type of the selected file
                    String mimeType;
                    if (numImgs == 1) {
                        String imgPath = shrinkedImgs[0].getAbsolutePath();
                        mimeType = ImagePathUtil.getMimeTypeFromImage(imgPath);
                    } else {
                        mimeType = "image/*";
                    }

                    final Uri[] imageUris = new Uri[numImgs];
                    for (int i = 0; i < numImgs; ++i) {
                        imageUris[i] = Uri.fromFile(shrinkedImgs[i]);
                    }
                    
                    // Final copy so the anonymous listener below can use it.
                    final String mimeTypeForShare = mimeType;
                    
                    // prompt user on GIF sharing
                    if(mNumGifs > 0) {
                    	// Quantity 1 picks the singular text only when the one shared image is the
                    	// GIF; one GIF among three images still uses the plural text.
                    	int pluralPos = 2;
                    	if(mNumGifs == 1 && imageUris.length == 1) {
                    		pluralPos = 1;
                    	}
                    	String message = mParentActivity.getResources().getQuantityString(R.plurals.sharing_unsupported_gif_format, pluralPos);

                        AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
                        builder.setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // Yes shares every image, including the unshrunk GIFs; No
                                        // dismisses without sharing and leaves the activity open.
                                        mParentActivity.shareImagesToSelectedApp(imageUris, mimeTypeForShare, mSharingAppInfo);
                                    }
                                })
                                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
						//no gifs to take care of, share the images already!
						mParentActivity.shareImagesToSelectedApp(imageUris, mimeType, mSharingAppInfo);
					}
                }
            }
        }
    }
    
    /**
     * Only send actions that carry a type fill the array; any other intent leaves it null, which
     * onResume reports as an unsupported format.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            mImageToShareUris = new Uri[1];
            mImageToShareUris[0] = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            mImageToShareUris = list.toArray(new Uri[list.size()]);
        }
    }

    private void showErrorDialog(int msgStringId) {
        showErrorDialog(msgStringId, false);
    }
    
    /**
     * Not cancelable, so only OK closes it, and when finishActivity is true that button also
     * closes the activity.
     */
    private void showErrorDialog(int msgStringId, final boolean finishActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msgStringId)
               .setCancelable(false)
               .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                       if (finishActivity) {
                           SharingActivity.this.finish();
                       }
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void shareImagesToSelectedApp(Uri[] imgsToShare,
                                          String mimeType,
                                          ApplicationInfo sharingAppInfo) {
        // Kept for the success toast shown on return.
        mSharingAppTitle = sharingAppInfo.getTitle();
        // Start the activity for selected app
        ComponentName component = new ComponentName(sharingAppInfo.getPackageName(), sharingAppInfo.getName());
        Intent sendIntent = new Intent();
        sendIntent.setComponent(component);
        // Several URIs need the multiple-send action with a list extra; a single one uses a plain
        // send with one stream extra.
        if (imgsToShare.length > 1) {
            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uriList = new ArrayList<Uri>(Arrays.asList(imgsToShare));
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        } else {
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, imgsToShare[0]);
        }

        SharedPreferences genPrefs = getSharedPreferences(
                Constants.GENERAL_PREFERENCES_FILENAME, MODE_PRIVATE);
        // The footer text is added unless the user turned the preference off; it defaults to on
        // when unset.
        boolean isSharingFooterEnabled = genPrefs.getBoolean(
                Constants.GENERAL_PREFERENCES_SHOW_SHARE_FOOTER, true);
        if (isSharingFooterEnabled) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_attached_message));
        }
        sendIntent.setType(mimeType);

        startActivity(sendIntent);

        // Set after startActivity so the resume on the user's return shows the toast and finishes.
        mHasSharedImage = true;
    }

    private void showProgressDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // An existing dialog is reused so repeated calls never stack two.
        SimpleProgressDialog dialog = (SimpleProgressDialog)fm.findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (dialog == null) {
            SimpleProgressDialog progressDialog =
                SimpleProgressDialog.newInstance(getResources().getString(R.string.sharing_progress));
            // Not cancelable, so the user cannot dismiss it while the task is still working.
            progressDialog.setCancelable(false);
            progressDialog.show(fm, PROGRESS_DIALOG_TAG);
        }
    }

    private void dismissProgressDialog() {
        SimpleProgressDialog dialog = (SimpleProgressDialog)
                getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showSuccessToast() {
        // No toast when nothing was saved. The image name is looked up only for a single image; if
        // it stays null, the format without a name takes just the app title and the formatted
        // size, such as "1.4 MB".
        if (mSavedDataSizeBytes > 0) {
            String imgName = null;
            if (mImageToShareUris.length == 1) {
                imgName = ImageUri.resolveImageNameThroughMediaStore(this, mImageToShareUris[0]);
            }
            String savedDataSize = StringFormatUtils.formatShortFileSize(this, mSavedDataSizeBytes);
            String formattedStr;
            if (imgName == null) {
                String successStr = getResources().getString(R.string.sharing_successful_no_image_name);
                formattedStr = String.format(successStr, mSharingAppTitle,
                                             savedDataSize);
            } else {
                String successStr = getResources().getString(R.string.sharing_successful);
                formattedStr = String.format(successStr, imgName, mSharingAppTitle,
                                            savedDataSize);
            }
            Context context = getApplicationContext();
            Toast toast = Toast.makeText(context, formattedStr, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
