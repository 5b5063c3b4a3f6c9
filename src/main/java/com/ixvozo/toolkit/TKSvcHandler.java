/*
 * Dispatches Bundle messages, on the given looper, to a weakly held ITKSvc, choosing the target by
 * the int stored under "__SAC". The first handled message always triggers onCreateThreaded once; a
 * 1000 carrying "__SAC2" 1001 is consumed by that step, while any other first message is still
 * dispatched afterwards.
 */
package com.ixvozo.toolkit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixvozo.toolkit.logging.Logger;

import java.lang.ref.WeakReference;

public class TKSvcHandler extends Handler {

	/**
	 * Weak, so queued messages do not keep the service reachable; once it is collected, messages
	 * are ignored.
	 */
	WeakReference<ITKSvc> serviceRef;
	boolean handshakeDone = false;

	public TKSvcHandler(ITKSvc service, Looper looper) {
		super(looper);
		serviceRef = new WeakReference<ITKSvc>(service);
	}

	@Override
	public void handleMessage(Message message) {
		ITKSvc service = serviceRef.get();
		if (service != null) {
			Bundle data = null;
			// Stays -2 for a null message or a failed cast, which then reaches the default branch
			// with null data.
			int messageId = -2;
			if (message != null) {
				try {
					data = (Bundle) message.obj;
					if (data == null)
						return;
					messageId = data.getInt("__SAC", -1);
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
			// the first expected message is the 1000/1001 start handshake
			if (!handshakeDone) {
				// data is only read when messageId is 1000, and that value comes only from a non-null
				// bundle.
				if (messageId == 1000 && data.getInt("__SAC2", -1) == 1001) {
					service.onCreateThreaded();
					handshakeDone = true;
					return;
				} else {
					Logger.log("wrong order");
					service.onCreateThreaded();
					handshakeDone = true;
				}
			}
			switch (messageId) {
			case 1000:
				service.onMessage(data);
				break;
			case -1:
				Logger.log("bad message: "
						+ ((message != null) ? message.toString() : "null"));
				break;
			default:
				service.onFeaturesMesssage(data, messageId);
			}
		}
	}
}
