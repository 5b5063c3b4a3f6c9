package com.ixvozo.shrinker.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvozo.shrinker.Constants;

/**
 * Sends local broadcast intents for notifications, such as when
 * scanning progress is updated or a new image is found.
 */
public class BroadcastNotifier {
    private final LocalBroadcastManager mBroadcaster;

    /**
     * Creates a BroadcastNotifier containing a local broadcaster.
     * 
     * @param context
     *            The Context to use to create the broadcaster in
     */
    public BroadcastNotifier(Context context) {
        // LocalBroadcastManager keeps broadcasts inside this app's process, so only receivers
        // registered with the same manager see them.
        mBroadcaster = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Use the LocalBroadcastManager to send an Intent that contains a status
     * message.
     * 
     * @param statusFlag
     *            The status code of the message
     */
    public void broadcastImageScannerIntentWithStatus(int statusFlag) {
        // Sends the status with no extras bundle.
        broadcastImageScannerIntentWithStatus(statusFlag, null);
    }

    /**
     * Use the LocalBroadcastManager to send an Intent that contains a status
     * message.
     * 
     * @param statusFlag
     *            The status code of the message
     * @param extras
     *            A bundle which may contain more information
     */
    public void broadcastImageScannerIntentWithStatus(int statusFlag, Bundle extras) {
        // Receivers must register for this action. The status key must stay in sync with the key
        // ImageScannerReceiver reads.
        Intent localIntent = new Intent();
        // The Intent contains the custom broadcast action for this app
        localIntent.setAction(Constants.BROADCAST_IMAGESCANNER_BROADCAST);
        // Puts the status into the Intent
        localIntent.putExtra(Constants.BROADCAST_SERVICE_DATA_STATUS, statusFlag);
        if (extras != null) {
            // Extras are nested as a Bundle under one key, so receivers read them with
            // getBundleExtra rather than as top-level extras.
            localIntent.putExtra(Constants.BROADCAST_SERVICE_DATA_EXTRAS, extras);
        }
        // Broadcasts the Intent to receivers in this app.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mBroadcaster.sendBroadcast(localIntent);
    }
}
