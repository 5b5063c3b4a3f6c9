package com.ixvozo.shrinker.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvozo.shrinker.Constants;

/**
 * Receives intents when image scanning starts, stops, new images are found, or statistics are updated.
 */
public class ImageScannerReceiver extends BroadcastReceiver {
    private final ImageScannerReceiverListener listener;

    /**
     * Public constructor.
     * @param imageScannerReceiverListener A {@link ImageScannerReceiverListener} that will be used for callbacks.
     */
    public ImageScannerReceiver(ImageScannerReceiverListener imageScannerReceiverListener) {
        this.listener = imageScannerReceiverListener;
    }

    /**
     * A missing status extra defaults to 1 and is reported as scan complete. Unknown codes are
     * ignored. With a null listener every intent is dropped.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // status codes: 0 = scan started, 1 = scan complete, 2 = image saved or removed, 3 = stats updated
        int status = intent.getIntExtra(Constants.BROADCAST_SERVICE_DATA_STATUS, Constants.BROADCAST_IMAGESCANNER_EVENT_COMPLETED);
        // These codes must match the values ImageScannerService passes to BroadcastNotifier.
        if (status == Constants.BROADCAST_IMAGESCANNER_EVENT_STARTED) {
            if (listener != null) {
                listener.scannerStarted(true);
            }
        } else if (status == Constants.BROADCAST_IMAGESCANNER_EVENT_COMPLETED) {
            if (listener != null) {
                listener.scannerStarted(false);
            }
        } else if (status == Constants.BROADCAST_IMAGESCANNER_EVENT_NEW_IMAGE_FOUND) {
            if (listener != null) {
                listener.newImageSavedOrRemoved();
            }
        } else if (status == Constants.BROADCAST_IMAGESCANNER_EVENT_STATS_UPDATED) {
            if (listener != null) {
                listener.statsUpdated();
            }
        }
    }

    /**
     * An interface to receive callbacks from a {@link ImageScannerReceiver}.
     */
    public interface ImageScannerReceiverListener {
        /**
         * When scanner started or completed.
         * @param started whether scanner started or finished.
         */
        void scannerStarted(boolean started);

        /**
         * When new images found.
         */
        void newImageSavedOrRemoved();

        /**
         * When statistics/progress update.
         */
        void statsUpdated(); 
    }
}
