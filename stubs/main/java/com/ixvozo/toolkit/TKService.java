/*
 * Queues a 1000/1001 handshake at creation, then each bundle sent through Do, as messages to a
 * TKSvcHandler on its own worker thread; the callbacks only log.
 */
package com.ixvozo.toolkit;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.ixvozo.toolkit.logging.Logger;

/**
 * Stand-in for the maker's toolkit service, whose remote side is not rebuilt here. It runs the
 * project's TKSvcHandler on a worker thread: the 1000/1001 start handshake first, then each bundle
 * handed to Do as a message. What each call does is only logged.
 */
public class TKService extends Service implements ITKSvc {

	static final String EXTRA_MESSAGE = "com.ixvozo.toolkit.MESSAGE";

	private HandlerThread mThread;
	private TKSvcHandler mHandler;

	/**
	 * Sends the message code and its argument, with the extras, to the running service.
	 */
	public static void Do(Context context, int code, int argument, Bundle extras) {
		Intent intent = new Intent(context, TKService.class);
		intent.putExtra(EXTRA_MESSAGE, message(code, argument, extras));
		context.startService(intent);
	}

	/** The bundle TKSvcHandler reads: the code under "__SAC", its argument under "__SAC2". */
	private static Bundle message(int code, int argument, Bundle extras) {
		Bundle data = extras == null ? new Bundle() : new Bundle(extras);
		data.putInt("__SAC", code);
		data.putInt("__SAC2", argument);
		return data;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mThread = new HandlerThread("TKService");
		mThread.start();
		mHandler = new TKSvcHandler(this, mThread.getLooper());
		send(message(1000, 1001, null));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle data = intent == null ? null : intent.getBundleExtra(EXTRA_MESSAGE);
		if (data != null) {
			send(data);
		}
		return START_STICKY;
	}

	private void send(Bundle data) {
		Message message = mHandler.obtainMessage();
		message.obj = data;
		mHandler.sendMessage(message);
	}

	@Override
	public void onDestroy() {
		mThread.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreateThreaded() {
		Logger.log("onCreateThreaded");
	}

	@Override
	public void onMessage(Bundle data) {
		Logger.log("onMessage " + data.getInt("__SAC2", -1));
	}

	@Override
	public void onFeaturesMesssage(Bundle data, int featureId) {
		Logger.log("onFeaturesMesssage " + featureId);
	}
}
