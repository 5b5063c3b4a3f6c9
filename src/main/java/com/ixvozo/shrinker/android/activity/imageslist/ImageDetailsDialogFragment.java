/*
 * Shows one image's details (a preview, path, date taken, size, resolution and MIME type) with a
 * cancel button and an action button. The action button shrinks images from the ORIGINAL folder
 * and shares images from any other folder. Arguments hold the folder's ordinal and the
 * Serializable ImageData. The instance is retained across configuration changes. AsyncImageLoader
 * loads the preview once, after the image view has a measured size. When the view is torn down, a
 * finished preview's drawable is kept and reused by the next view, while an unfinished load is
 * cancelled and started again later. onDestroy releases the loader and the kept drawable. Tapping
 * the preview opens ImageViewerActivity with the image path.
 */
package com.ixvozo.shrinker.android.activity.imageslist;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvozo.commons.utils.StringFormatUtils;
import com.ixvozo.shrinker.AnalyticsConstants;
import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.android.activity.SharingActivity;
import com.ixvozo.shrinker.android.activity.imageslist.ImagesListFragment.EImageFolder;
import com.ixvozo.shrinker.android.loader.AsyncImageLoader;
import com.ixvozo.shrinker.data.ImageData;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class ImageDetailsDialogFragment extends DialogFragment {

    private boolean mWasImageLoaded;
    private AsyncImageLoader mImageLoader;
    private Drawable mImageRetained;

    private EImageFolder mImageFolder;
    private ImageData mImageData;

    private static final String ARGUMENT_IMAGEFOLDER_KEY = "ImageFolder";
    private static final String ARGUMENT_IMAGEDATA_KEY = "ImageData";
    /**
     * A null imageData throws IllegalArgumentException. imageFolder must also be non-null, because
     * its ordinal() is stored.
     */
    public static ImageDetailsDialogFragment newInstance(EImageFolder imageFolder, ImageData imageData){
        if (imageData == null) {
            throw new IllegalArgumentException("imageData cannot be null"); 
        }
        ImageDetailsDialogFragment frag = new ImageDetailsDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_IMAGEFOLDER_KEY, imageFolder.ordinal());
        args.putSerializable(ARGUMENT_IMAGEDATA_KEY, imageData);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to be called before the dialog is created. STYLE_NO_TITLE is used because
        // the layout has its own title view.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Styled_Dialog);

        // keep the fields across configuration changes
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // get arguments from bundle
        Bundle args = getArguments();
        // The arguments are read again every time a view is created, so a retained instance gets
        // the same folder and image each time.
        mImageFolder = EImageFolder.values()[args.getInt(ARGUMENT_IMAGEFOLDER_KEY)];
        mImageData = (ImageData) args.getSerializable(ARGUMENT_IMAGEDATA_KEY);

        View view = inflater.inflate(R.layout.custom_dialog_with_title, container);

        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setText(R.string.detail);
        titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_image_details_icon, 0, 0, 0);

        ViewGroup imageDataInfoLyt = (ViewGroup) inflater.inflate(R.layout.image_data_info_layout, null);

        // The labels and the preview setup are filled in before the info layout is added to the
        // dialog's content frame.
        updateImageData(imageDataInfoLyt);

        FrameLayout frame = (FrameLayout) view.findViewById(android.R.id.content);
        frame.addView(imageDataInfoLyt);

        Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onCancelButtonClicked(v);
            }
        });

        Button okBtn = (Button) view.findViewById(R.id.ok_btn);
        // Only SHRUNK changes the button's label to share; other folders keep the layout's default
        // label. The click handler below shrinks only for ORIGINAL and shares for every other
        // folder.
        if(mImageFolder == EImageFolder.SHRUNK){
            okBtn.setText(R.string.image_details_share_button);
        }
        okBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mImageFolder == EImageFolder.ORIGINAL) {
                    onShrinkButtonClicked(v);
                }
                else {
                    onShareButtonClicked(v);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // clear the dismiss message so the retained dialog is not dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        
        // The drawable is kept so the next view can show it without reloading; updateImageData
        // checks mImageRetained. A load still running would only reach this view, so it stops and
        // the next view loads the image again.
        if(mImageLoader != null){
            // The image view is taken from the loader first. Only a finished load leaves a
            // drawable worth keeping, and a load still running is cancelled instead.
            ImageView iv = mImageLoader.getImageView();
            if (mImageLoader.getStatus() != AsyncTask.Status.FINISHED) {
                mImageLoader.cancel(true);
                // Resetting the flag lets the layout listener of the next view start a new load.
                mWasImageLoaded = false;
            } else if(iv != null){
                // The kept drawable makes updateImageData show the preview directly on the next
                // view, without a layout listener or a new load. If the loader has no image view,
                // nothing is kept.
                mImageRetained = iv.getDrawable();
            }
        }
        
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader exists only if a load was started, and mImageRetained is set only when a
        // loader exists. So clearing both here releases every reference this fragment holds to the
        // preview.
        if(mImageLoader != null){
            mImageLoader.cancel(true);
            mImageLoader.destroyImage();
            mImageLoader = null;
            mImageRetained = null;
            // A garbage collection is requested after the preview references have been dropped.
            System.gc();
        }
    }

    private void updateImageData(ViewGroup imageDataInfoLyt){
        if(imageDataInfoLyt != null){
            final String path = mImageData.getPath();
            
            //load image
            final ImageView image = (ImageView) imageDataInfoLyt.findViewById(R.id.thumbnail_img);
            // The minimum width is the image's pixel width plus 50. For example, an image 800
            // pixels wide gives a minimum of 850.
            image.setMinimumWidth(mImageData.getWidth()+50);

            // With no kept drawable, the load waits for layout, because AsyncImageLoader needs the
            // view's measured size.
            if(mImageRetained == null){
                ViewTreeObserver imageObs = image.getViewTreeObserver();
                imageObs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The global layout listener runs on every layout pass and is never
                        // removed, so mWasImageLoaded allows only one load. Passes that measure 0
                        // in either dimension are skipped. For example, a first pass at 0x0 does
                        // nothing, and a later pass at 300x200 starts a load sized 300x200.
                        if (!mWasImageLoaded) {
                            int imW = image.getMeasuredWidth();
                            int imH = image.getMeasuredHeight();
                            if(imW != 0 && imH != 0){
                                mImageLoader = new AsyncImageLoader(imW, imH, image);
                                // load image
                                mImageLoader.execute(path);
                                mWasImageLoaded = true;
                            }
                        }
                    }
                });
                
            } else {
                image.setImageDrawable(mImageRetained);
            }
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click opens the full viewer with the same path captured for this image.
                    Intent goToViewer = new Intent(getActivity(), ImageViewerActivity.class);
                    goToViewer.putExtra(ImageViewerActivity.PARAMETER_IMAGEPATH_KEY, path);
                    startActivity(goToViewer);
                }
            });

            long dateTakenMS = mImageData.getDateTakenMillis();
            String date = null;
            // A date of 0 or less is treated as unknown. date then stays null, and the date rows
            // are hidden below.
            if(dateTakenMS > 0){
                // android.text.format.DateFormat.getDateFormat returns the date format from the
                // user's system settings, so the date shown follows that format.
                DateFormat format = android.text.format.DateFormat.getDateFormat(getActivity());
                date = format.format(new Date(dateTakenMS));
            }

            String size = StringFormatUtils.formatShortFileSize(this.getActivity(), mImageData.getSize());

            String resolution = mImageData.getResolution();

            String type = mImageData.getMimeType();

            ((TextView) imageDataInfoLyt.findViewById(R.id.path_lbl)).setText(path);

            // The date header and the date value are shown or hidden together.
            if(date != null && !date.equals("")){
                imageDataInfoLyt.findViewById(R.id.date_header_lbl).setVisibility(View.VISIBLE);
                imageDataInfoLyt.findViewById(R.id.date_lbl).setVisibility(View.VISIBLE);
                ((TextView) imageDataInfoLyt.findViewById(R.id.date_lbl)).setText(date);
            } else {
                imageDataInfoLyt.findViewById(R.id.date_header_lbl).setVisibility(View.GONE);
                imageDataInfoLyt.findViewById(R.id.date_lbl).setVisibility(View.GONE);
            }

            ((TextView) imageDataInfoLyt.findViewById(R.id.size_lbl)).setText(size);

            ((TextView) imageDataInfoLyt.findViewById(R.id.resolution_lbl)).setText(resolution);

            ((TextView) imageDataInfoLyt.findViewById(R.id.type_lbl)).setText(type);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the image data is written to the state bundle. onCreateView takes its values from
        // the arguments.
        outState.putSerializable("imageData", mImageData);
    }

    private void onCancelButtonClicked(View v){
        this.dismiss();
    }

    private void onShrinkButtonClicked(View v){

        GoogleAnalyticsWrapper.trackEvent(getActivity(), AnalyticsConstants.CATEGORY_IMAGES_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_IMAGES_CLICK_SHRINK, null);

        // The shrink dialog is added as a new fragment tagged "ShrinkDialog" through this
        // fragment's manager, and the details dialog stays open. The shrink dialog gets a
        // one-element path array with this image's width and height.
        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        String[] checkedItemsArray = new String[]{this.mImageData.getPath()};
        int imgWidth = this.mImageData.getWidth();
        int imgHeight = this.mImageData.getHeight();
        ImagesListShrinkDialogFragment fragment = ImagesListShrinkDialogFragment.newInstance(checkedItemsArray, imgWidth,  imgHeight);

        transaction.add(fragment, "ShrinkDialog");
        transaction.commit();
    }

    private void onShareButtonClicked(View v){

        GoogleAnalyticsWrapper.trackEvent(getActivity(), AnalyticsConstants.CATEGORY_IMAGES_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_IMAGES_CLICK_SHARE, null);

        Intent goToSharingActivity = new Intent(getActivity(), SharingActivity.class);
        goToSharingActivity.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImageData.getPath())));
        goToSharingActivity.setAction(Intent.ACTION_SEND);
        goToSharingActivity.setType("image/*");
        this.getActivity().startActivity(goToSharingActivity);
    }
}
