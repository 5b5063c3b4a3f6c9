/*
 * Shows a small untitled dialog for one image with two actions: details and delete. newInstance
 * puts the folder's enum ordinal and the Serializable ImageData into the fragment arguments.
 * onCreateView reads them back into fields before it builds the view, so both click handlers
 * depend on onCreateView having run first. Details dismisses this dialog and opens
 * ImageDetailsDialogFragment with the same folder and data. Delete asks for confirmation, then
 * records an analytics event, deletes the image through ImagePathUtil, clears the list fragment's
 * checked items and tells the hosting ImagesListActivity that the images changed.
 */
package com.ixvozo.shrinker.android.activity.imageslist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvozo.shrinker.AnalyticsConstants;
import com.ixvozo.shrinker.R;
import com.ixvozo.shrinker.android.activity.imageslist.ImagesListFragment.EImageFolder;
import com.ixvozo.shrinker.data.ImageData;
import com.ixvozo.shrinker.util.ImagePathUtil;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

public class ImageContextualChoice extends DialogFragment {

    private static final String TAG = "ImageContextualChoice"; 

    private ImagesListFragment.EImageFolder mImageFolder;
    private ImageData mImageData;

    private static final String ARGUMENT_IMAGEFOLDER_KEY = "ImageFolder";
    private static final String ARGUMENT_IMAGEDATA_KEY = "ImageData";

    /**
     * A null imageData throws IllegalArgumentException. imageFolder is not checked, and a null one
     * fails with NullPointerException at ordinal().
     */
    public static ImageContextualChoice newInstance(EImageFolder imageFolder, ImageData imageData){
        if (imageData == null) {
            throw new IllegalArgumentException("imageData cannot be null"); 
        }
        ImageContextualChoice frag = new ImageContextualChoice();
        Bundle args = new Bundle();
        // The enum is stored as its ordinal, and onCreateView maps it back through values(), so
        // the stored number must still be a valid index into EImageFolder.values().
        args.putInt(ARGUMENT_IMAGEFOLDER_KEY, imageFolder.ordinal());
        args.putSerializable(ARGUMENT_IMAGEDATA_KEY, imageData);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is in onCreate.
        // STYLE_NO_TITLE removes the platform title because the inflated layout has its own title
        // view.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Styled_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // get arguments from bundle
        Bundle args = getArguments();
        // For example, a stored ordinal of 1 selects EImageFolder.values()[1].
        mImageFolder = EImageFolder.values()[args.getInt(ARGUMENT_IMAGEFOLDER_KEY)];
        mImageData = (ImageData) args.getSerializable(ARGUMENT_IMAGEDATA_KEY);
        
        View view = inflater.inflate(R.layout.custom_dialog_with_title, container);

        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setText(R.string.detail);
        titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_image_details_icon, 0, 0, 0);

        // This is inflated with no parent because it is added to the content frame by hand just
        // below. With a null parent, the root layout params from its XML are not applied.
        ViewGroup imageContextChoice = (ViewGroup) inflater.inflate(R.layout.image_contextual_choice, null);

        FrameLayout frame = (FrameLayout) view.findViewById(android.R.id.content);
        frame.addView(imageContextChoice);

        // The details and delete views are looked up on the outer view. They are found only
        // because the choice layout was added to the frame one step earlier.
        view.findViewById(R.id.details).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onDetailsClicked(v);
            }
        });

        view.findViewById(R.id.delete).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onDeleteClicked(v);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the image data goes into the state bundle, under a key different from the arguments
        // key. onCreateView reads its values from the arguments, not from this bundle.
        outState.putSerializable("imageData", mImageData);
    }

    private void onDetailsClicked(View v){
        this.dismiss();

        // The same folder and image data are passed on, so the details dialog shows the same image
        // this menu was opened for.
        ImageDetailsDialogFragment imageInfoDialog = ImageDetailsDialogFragment.newInstance(mImageFolder, mImageData);

        imageInfoDialog.show(this.getActivity().getSupportFragmentManager(), "image-info");
    }

    private void onDeleteClicked(View v){

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        // Cancel has a null listener, so it only closes the alert. Only OK goes on to the
        // deletion.
        builder.setMessage(R.string.image_list_context_dialog_delete_confirmation)
            .setNegativeButton(R.string.button_cancel, null)
            .setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                       ImageContextualChoice.this.dismiss();
                       ImageContextualChoice.this.deleteImage();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void deleteImage(){
        // The analytics event is sent before the image is deleted.
        GoogleAnalyticsWrapper.trackEvent(getActivity(), AnalyticsConstants.CATEGORY_IMAGES_ACTION, AnalyticsConstants.ACTION_BUTTON_CLICK, AnalyticsConstants.EVENT_IMAGES_CLICK_DELETE, null);

        ImagePathUtil.deleteImage(this.getActivity(), mImageData);
        

        // This cast assumes the fragment in android.R.id.content is an ImagesListFragment, and the
        // next statement assumes the host is an ImagesListActivity. Any other host throws
        // ClassCastException. The list's checked selections are cleared because its contents have
        // just changed.
        ImagesListFragment prevFrag = (ImagesListFragment) this.getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content);
        prevFrag.resetCheckedItems();

        ((ImagesListActivity) this.getActivity()).newImageSavedOrRemoved();

        this.dismiss();
    }
}
