/*
 * Runs each start intent through onHandleIntent on one background HandlerThread made in onCreate,
 * so intents are handled one at a time in arrival order. onStart wraps the intent and its startId
 * in a message, and handleMessage calls stopSelf with that id after handling it. clear removes
 * every queued message of that kind, and onDestroy quits the looper, which ends the worker thread.
 */
package com.ixvozo.shrinker.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * An IntentService whose queued intents can be dropped with {@link #clear()}. Intents are handled
 * one at a time on a worker thread named by the subclass; the service stops itself once the last
 * intent it was started with has been handled.
 */
public abstract class ClearableIntentService extends Service {

	private static final int MSG_INTENT = 1;

	private final String mName;
	/**
	 * Volatile so the values written in onCreate are seen by whichever thread later reads them in
	 * onStart, clear or onDestroy.
	 */
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			onHandleIntent((Intent) msg.obj);
			stopSelf(msg.arg1);
		}
	}

	public ClearableIntentService(String name) {
		super();
		mName = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The subclass's name labels the worker thread.
		HandlerThread thread = new HandlerThread("ClearableIntentService[" + mName + "]");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Message msg = mServiceHandler.obtainMessage(MSG_INTENT, startId, 0, intent);
		mServiceHandler.sendMessage(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// With NOT_STICKY the system does not restart a killed service just to hand it a null
		// intent.
		return START_NOT_STICKY;
	}

	/**
	 * Drops every intent that is queued and not yet being handled.
	 */
	public void clear() {
		mServiceHandler.removeMessages(MSG_INTENT);
	}

	@Override
	public void onDestroy() {
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract void onHandleIntent(Intent intent);
}
