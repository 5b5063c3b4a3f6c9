package com.ixvozo.shrinker.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvozo.shrinker.android.service.ImageShrinkerService;

/**
 * Receives intents when image shrinking starts and at the end.
 */
public class ImageShrinkerReceiver extends BroadcastReceiver {
    private final ImageShrinkerReceiverListener mListener;

    /**
     * Public constructor
     * 
     * @param listener Listener that will be called when shrinker jobs are
     *            started and finished.
     */
    public ImageShrinkerReceiver(ImageShrinkerReceiverListener listener) {
        mListener = listener;
    }

    /**
     * Only the two exact SHRINK_STARTED and SHRINK_FINISHED action strings trigger a callback; any
     * other action is ignored. The intent is expected to carry an action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener turns this receiver into a no-op, so the action is never read.
        if (mListener != null) {
            if (intent.getAction().equals(ImageShrinkerService.BROADCAST_SHRINK_STARTED)) {
                mListener.onImageShrinkingStarted();
            } else if (intent.getAction()
                    .equals(ImageShrinkerService.BROADCAST_SHRINK_FINISHED)) {
                mListener.onImageShrinkingFinished();
            }
        }
    }

    /**
     * A listener interface that can be passed to a
     * {@link ImageShrinkerReceiver} in order to get callbacks when shrinker
     * jobs are started or finished.
     */
    public interface ImageShrinkerReceiverListener {
        /**
         * When shrinking jobs are started.
         */
        void onImageShrinkingStarted();
        
        /**
         * When shrinking jobs are done.
         */
        void onImageShrinkingFinished();
    }
}
