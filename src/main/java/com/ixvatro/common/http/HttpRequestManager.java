/*
 * Runs HTTP requests on a shared thread pool ordered by request priority and lets callers cancel
 * those still waiting. enqeue wraps each request in a WorkerRunnable, queues it and records it by
 * request id. The worker runs the request and then removes its id. cancelRequest uses the id to
 * pull a waiting worker out of the queue.
 */
package com.ixvatro.common.http;

import android.util.Log;

import com.ixvatro.common.util.MDVLogger;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpRequestManager {

	private static class ComparePriority<T extends PriorityRunnable>
	implements Comparator<T> {
		@Override
		public int compare(T lhs, T rhs) {
			// Orders by the natural order of the priorities, so the smallest priority is taken
			// from the queue first.
			return lhs.getPriority().compareTo(rhs.getPriority());
		}
	}
	
	private class WorkerRunnable extends PriorityRunnable {

		HttpRequest httpRequest = null;
		
		public WorkerRunnable(HttpRequest request) {
			httpRequest = request;
			// Copied so the queue can order the wrapper by the wrapped request's priority.
			priority = httpRequest.getPriority();
		}
		
		@Override
		public void run(){
			try{
				httpRequest.run();
				
				synchronized(runnablesMap) {
					runnablesMap.remove(httpRequest.getRequestID());
				}
				MDVLogger.v(LOG_TAG, "execution done: " + httpRequest.getRequestID() + " " + httpRequest.getClass());
			}catch(Exception e){
				MDVLogger.e(LOG_TAG, e.getLocalizedMessage() + " id: " + httpRequest.getRequestID());
			}
		}
	}
	
	// Lazily initialized singleton holder
	private static class Holder {
		private static final HttpRequestManager INSTANCE = new HttpRequestManager();
	}
	
	private static final String LOG_TAG = "HttpRequestManager";

	public static HttpRequestManager getInstance() {
		return Holder.INSTANCE;
	}	
	
	ThreadPoolExecutor threadPool = null;
	final PriorityBlockingQueue workQueue = new PriorityBlockingQueue<Runnable>(1000, new ComparePriority());
	
	Map<Long, Runnable> runnablesMap = Collections.synchronizedMap(new HashMap<Long, Runnable>());


	private HttpRequestManager(){
		// With the unbounded PriorityBlockingQueue, the pool never grows past its two core
		// threads; 1000 is only the initial capacity. The keep-alive of 2 × 30000 = 60000 seconds
		// applies only to threads beyond the core.
		threadPool = new ThreadPoolExecutor(2, 4, 2 * HttpRequest.CONNECTION_TIMEOUT, TimeUnit.SECONDS, workQueue);
		threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler(){
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				String msg = "execution rejected. #queue" + workQueue.size() + " #threads " + threadPool.getActiveCount() +
						" #completed " + threadPool.getCompletedTaskCount();
				new IllegalStateException(msg);
				MDVLogger.e(LOG_TAG, msg);
			}});
	}
	
	/**
	 * Only a request still waiting in the queue is removed; one already running keeps running and
	 * still calls its listener. An unknown id removes nothing.
	 */
	public void cancelRequest(final long requestID) {
		synchronized(runnablesMap) {
			final Runnable workerRunnable = runnablesMap.get(requestID);
			runnablesMap.remove(requestID);
			boolean removed = threadPool.remove(workerRunnable);
			threadPool.purge();
			Log.v(LOG_TAG, "Cancel request: " + requestID+ " removed: " + removed);
		}
	}

	public void enqeue(HttpRequest request) {
		MDVLogger.v(LOG_TAG, "enqeueing request: " + request.getRequestID() + " priority: " + request.getPriority() + " " + request.getClass());
		MDVLogger.v(LOG_TAG, "ThreadPool active tasks: " + workQueue.size() + " threads: " + threadPool.getActiveCount() +
				" completed tasks " + threadPool.getCompletedTaskCount() + " runnable size: " + runnablesMap.size());
		WorkerRunnable wr = new WorkerRunnable(request);
		// Registering the id lets cancelRequest find this worker while it waits.
		threadPool.execute(wr);
		synchronized(runnablesMap) {
			runnablesMap.put(request.getRequestID(), wr);
		}
	}
	
}
