package com.ixvozo.shrinker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.PriorityQueue;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * The task map, queue, set and counter are touched from the calling thread and from AsyncTask
 * main-thread callbacks. execute() also has to be called on the main thread, so all calls belong
 * there.
 */
public class ThumbnailCache {

	private static final int MAX_NUM_CONCURRENT_LOADING_THUMBNAILS = 4;
	
	private BitmapLruCache mBitmapCache;
	/**
	 * Keeps disk-cache reads, decodes and puts in loader tasks from interleaving with removals in
	 * deleter tasks.
	 */
	private Object mCacheUpdateMutex;
	private HashMap<ThumbnailLoadingListener, TaskNode> mLoadingTasks = new HashMap<ThumbnailCache.ThumbnailLoadingListener, ThumbnailCache.TaskNode>();
	private PriorityQueue<TaskNode> mPendingTasksQueue = new PriorityQueue<TaskNode>();
	/**
	 * Nodes whose AsyncTask has been started and not yet finished. Only these need
	 * AsyncTask.cancel when replaced.
	 */
	private HashSet<TaskNode> mExecutedTasks = new HashSet<TaskNode>();
	private int mNumConcurrentTasks = 0;
	/**
	 * Counts down, so each new request gets a smaller mPriority than the one before.
	 */
	private long mPriorityCurSequenceNumber = Long.MAX_VALUE;

	public interface ThumbnailLoadingListener {
		public void OnThumbnailCreatedOrLoaded(CacheableBitmapDrawable thumbnail);
	}
	
	private static class TaskNode implements Comparable<TaskNode> {
		long mPriority;
		boolean mIsCancelled;
		ThumbnailLoaderTask mTask;

		@Override
		public int compareTo(TaskNode another) {
			// This reverses the numeric order: the larger mPriority compares as smaller, so
			// PriorityQueue.poll returns it first. Example: of 100 and 99, 100 is polled first.
			return (another.mPriority < mPriority) ? -1 : (another.mPriority == mPriority) ? 0 : 1;
		}
	}
	
	public ThumbnailCache(Context context, String saveFolderName) {
		boolean useDiskCache = false;
		File cacheDir = null;
		// FileNotFoundException means the cache subdirectory could not be created; the cache then
		// runs from memory only.
		try {
			cacheDir = PathUtil.getExternalCacheDir(context, saveFolderName);
			useDiskCache = true;
		} catch (FileNotFoundException e) { }
		
		// Create a builder
		BitmapLruCache.Builder builder = new BitmapLruCache.Builder();
		
		// Configure the cache
		builder.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize();
		if (useDiskCache)
			builder.setDiskCacheEnabled(useDiskCache).setDiskCacheLocation(cacheDir);
		
		// Build the cache
        mBitmapCache = builder.build();
        
        mCacheUpdateMutex = new Object();
	}
	
	/**
	 * Returns the memory-cached drawable right away, or null while a task loads it and later
	 * reports to listener. Each listener has at most one live request. A new path for the same
	 * listener cancels the old one. A missing file returns null and the listener is never called.
	 */
	public CacheableBitmapDrawable createOrLoadThumbnail(String imgFilePath, int targetWidth, int targetHeight, ThumbnailLoadingListener listener) {
		if (imgFilePath == null)
			throw new IllegalArgumentException("imgFilePath cannot be null!");
		
		if ( (targetWidth <= 0) || (targetHeight <= 0))
			throw new IllegalArgumentException("targetWidth and targetHeight can't be 0 or negative");
		
		if (listener == null)
			throw new IllegalArgumentException("listener cannot be null!");
		
		//  First, mark the old task running with this listener (if exists) as 'cancelled' - we don't want it's result, 
		//  since we will now create a new task - it's a continuance of the old task, with new parameters (the new request passed in the parameters)  
		TaskNode curTask = mLoadingTasks.get(listener);
		if (curTask != null) {
			if (curTask.mTask.mImgPath.equals(imgFilePath) == false) { // the old task was to load a different request - just cancel it
				curTask.mIsCancelled = true; // mark it as "cancelled" - if it is still pending, it won't be executed

				// Queued nodes need no AsyncTask.cancel; executeNextTask discards them when polled
				// because mIsCancelled is set.
				if (mExecutedTasks.contains(curTask)) // the task was already started to be executed - cancel it
					curTask.mTask.cancel(true);
                // if it's in the pending tasks queue, this task was already marked as "cancelled", so it's AsyncTask shouldn't be started.
			}
			else  { // the old task was for the same request - if not "cancelled" already, keep it running for the supplied listener.
					// If the task was "cancelled" already, a new task is created below for this request.
				if (curTask.mIsCancelled == false) { // the task is still working on this same request - return null to indicate the UI should still wait for this task to finish 
					return null;
				}
			}
		}
		
		//  Try to load the thumbnail from the memory cache
		CacheableBitmapDrawable bitmapDrawable = mBitmapCache.getFromMemoryCache(imgFilePath);
		
		if (bitmapDrawable == null) {	//  could not found the thumbnail in the cache, so just create the new task node, passing the listener. 
			//   (the listener will be called later when the created thumbnail will be ready)
			
			//  Maybe the imgFilePath is invalid (img was moved to a different place, or it was deleted). don't create the thumbnail task in this case
			File imageFile = new File(imgFilePath);
			// A missing file gets no task, so the listener is never called for this request.
			if (imageFile.exists()) {
				ThumbnailLoaderTask loaderTask = new ThumbnailLoaderTask(listener, imgFilePath, targetWidth, targetHeight);

				//  Create a task node
				boolean runTaskImmediately = false;
				// A new task starts immediately only when nothing is running. Otherwise it is
				// queued even below the limit of 4, and executeNextTask fills the free slots when
				// a task ends.
				if (mNumConcurrentTasks == 0) { // no task is running, run this task now 
					runTaskImmediately = true;
				}

				TaskNode taskNode = new TaskNode();
				mPriorityCurSequenceNumber--; // newer requests get a lower sequence number, i.e. a higher priority

				if (mPriorityCurSequenceNumber < 0) // put it "back to +INFINITY"
					mPriorityCurSequenceNumber = Long.MAX_VALUE;

				taskNode.mPriority = mPriorityCurSequenceNumber;
				taskNode.mTask = loaderTask;
				loaderTask.mNode = taskNode;

				//  store the task node in the map tasks (done also in the case that running the task immediately. 
				// if later another thumb creation request arrives with the same listener, we would want to either cancel it/verify if the request is for the same image - and keep letting it load). 
				mLoadingTasks.put(listener, taskNode);

				if (runTaskImmediately) { 
					++mNumConcurrentTasks;
					loaderTask.execute();
					mExecutedTasks.add(taskNode);
				}
				else {
					mPendingTasksQueue.add(taskNode);
				}
			}
		}
		
		return bitmapDrawable;
	}
	
	public void deleteThumbnail(String imgFilePath) {
		if (imgFilePath == null)
			throw new IllegalArgumentException("imgFilePath cannot be null!");
		
		//  Create new delete thumbnail task (removes the cached thumbnail stored for this image path)
		ThumbnailDeleterTask deleterTask = new ThumbnailDeleterTask();
		// Deletion runs in the background, so a load requested right after may still find the
		// thumbnail in memory.
		deleterTask.execute(imgFilePath);

	}

	private class ThumbnailLoaderTask extends AsyncTask<String, Void, CacheableBitmapDrawable> {
	    // pseudo final members (assigned just once in the constructor)
		private ThumbnailLoadingListener mListener;
		private TaskNode mNode;
		private String mImgPath;
		private int mReqWidth;
		private int mReqHeight;
 
	    public ThumbnailLoaderTask(ThumbnailLoadingListener listener, String imgPath, int reqWidth, int reqHeight) {
	    	mListener = listener;
	    	mImgPath = imgPath;
	    	mReqWidth = reqWidth;
	    	mReqHeight = reqHeight;
	    }

	    @Override
	    protected CacheableBitmapDrawable doInBackground(String... none) {
	       	final String imagePath = mImgPath; 
	       	CacheableBitmapDrawable bitmapDrawable = null; 

	       	// Load the thumbnail, creating a new one
	       	synchronized (mCacheUpdateMutex) {
	       		BitmapFactory.Options bmpOptInfo = new BitmapFactory.Options();
				bitmapDrawable = mBitmapCache.getFromDiskCache(imagePath, bmpOptInfo);
				
				// A cancelled task gets onCancelled instead of onPostExecute, so nothing computed
				// here would reach the listener.
				if (isCancelled()) // don't waste more time with this task if it is already cancelled
					bitmapDrawable = null;
				else {
				
					//  Check if cache previously stored this bitmap on disk
					if (bitmapDrawable != null) {
						return bitmapDrawable; // no need to create a new one
					}
	       			
	       			//  Couldn't find the thumbnail in on disk cache
					else {
		       			// Decode a sampled-down version of the image in the requested size
						Bitmap sampledBitmap = ImageUtil.sampleImage(imagePath, mReqWidth, mReqHeight);
		
						// If sampling fails, null is cached nowhere and null is delivered to the
						// listener.
						if (sampledBitmap != null) {
			       			// Store in the cache (memory + HD)
							bitmapDrawable = mBitmapCache.put(imagePath, sampledBitmap);
						}
					}
				}
	       	}

	       	return bitmapDrawable;
	    }
	    
	    @Override
	    protected void onPostExecute(CacheableBitmapDrawable bitmapDrawable) {
	    	//  Lookup within the tasks map - if the task with the same listener exists, and it is this task, then call the listener
	    	// (if another task is mapped to this listener, this task was replaced by a newer request and its result is dropped)
	    	TaskNode taskNode = mLoadingTasks.get(mListener);
	    	// Only the task still mapped to this listener may report; a replaced task's result is
	    	// dropped.
	    	if ( (taskNode != null) && (taskNode.mTask == this) ) {
	    		// notify the listener
	    		mListener.OnThumbnailCreatedOrLoaded(bitmapDrawable);
	    		// remove the finished task from the loading tasks map (otherwise, on the next "create" it wouldn't do anything)
	        	mLoadingTasks.remove(mListener);
	    	}
			
        	// Runs even when the result was dropped, so the finished task always frees its slot.
        	executeNextTask(mNode); // execute the next relevant pending task - if any is available.

        	
	    }
	    
	    @Override
	    protected void onCancelled() {
        	TaskNode taskNode = mLoadingTasks.get(mListener);
	    	if ( (taskNode != null) && (taskNode.mTask == this) ) {
		    	// remove the canceled task from the loading tasks map 
	    		mLoadingTasks.remove(mListener);
	    	}

	 
        	executeNextTask(mNode); // execute the next relevant pending task - if any is available.
	    }
	    
	    private void executeNextTask(TaskNode curTaskNode) {

	    	// The finishing task's own node, even when a newer request took over its listener.
	    	mExecutedTasks.remove(curTaskNode);
	    	
        	// This frees the finishing task's slot before draining the queue. Cancelled nodes
        	// polled below are dropped without using a slot, so the loop continues until live
        	// nodes fill the slots or the queue is empty.
        	--mNumConcurrentTasks;

        	// check if there are tasks pending (up to a maximum of 4 tasks which can be running in parallel)
        	while ( ! mPendingTasksQueue.isEmpty() && (mNumConcurrentTasks < MAX_NUM_CONCURRENT_LOADING_THUMBNAILS) )  {
        		//  Remove the highest priority node from the SORTED QUEUE (sorted by priority)
        		TaskNode taskNode = mPendingTasksQueue.poll(); 
        		
        		//  Become busy again, and start executing this waiting task
        		if (taskNode.mIsCancelled == false) {
        			++mNumConcurrentTasks; // since we'd spawned a new task to execute - count this new task as "running" (to make sure we don't exceeed the MAX_NUM_TASKS)
        			taskNode.mTask.execute(); 
        			mExecutedTasks.add(taskNode);
        		}
        	}
        	
        	if (mNumConcurrentTasks < 0) // make sure the counter never ends up with an inconsistent negative number of concurrent executed tasks
        		mNumConcurrentTasks = 0;
	    }
	}
	
	private class ThumbnailDeleterTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... args) {
	       	// With no path given, nothing is removed.
	       	if (args.length != 0) {
		       	final String imagePath = args[0];
		       	synchronized (mCacheUpdateMutex) {
			       	// Remove the cached thumbnail for this photo
			       	mBitmapCache.remove(imagePath);
		       	}
	       	}

	       	return null;
		}
	}
}
