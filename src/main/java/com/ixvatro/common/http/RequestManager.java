/*
 * Queues tile requests and runs each on its own new thread, with at most MAX_PARALLEL running at
 * once. Each checkQueue call first drops active requests that report inactive. It then starts the
 * head of the queue if a slot is free. It runs on every enqueue, every finished request and every
 * MainLoop heartbeat. The pending queue and the active list are shared state, and the shown code
 * changes them only inside synchronized methods.
 */
package com.ixvatro.common.http;

import android.util.Log;

import com.ixvatro.common.map.tiles.TileRequest;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RequestManager implements MainLoop.HeartbeatListener {

	/**
	 * With two requests active, a third one waits. Since checkQueue starts one request per call,
	 * filling both slots takes two calls.
	 */
	public static final int MAX_PARALLEL = 2;

	private final List<TileRequest> queue;

	private static RequestManager instance = null;

	private ArrayList<TileRequest> activeTileRequests;

	public RequestManager() {

		activeTileRequests = new ArrayList<TileRequest>();

		queue = Collections.synchronizedList(new ArrayList<TileRequest>());

	}

	/**
	 * Lazily creates the shared instance and registers it for heartbeats; an instance built with
	 * the constructor directly gets no heartbeats.
	 */
	public static RequestManager getInstance() {

		if (instance == null) {
			instance = new RequestManager();

			MainLoop.getInstance().addListener(instance);
		}

		return instance;

	}

	/**
	 * Searches only the pending queue, so a request already started by checkQueue is not found;
	 * returns false in every case.
	 */
	public synchronized boolean abortRequest(long requestID) {

		Iterator<TileRequest> iter = queue.iterator();

		while (iter.hasNext()) {
			TileRequest tr = iter.next();

			if (tr.getRequestID() == requestID) {

				Log.v("TileReq", " abort: " + requestID);

				activeTileRequests.remove(tr);
				tr.abort();

				iter.remove();
				break;
			}

		}

		return false;
	}

	public synchronized void checkQueue() {

		String openStr = "";
		// Walks backwards so remove(i) never shifts an index not yet visited.
		for (int i = activeTileRequests.size() - 1; i >= 0; i--) {
			TileRequest tileReq = activeTileRequests.get(i);
			if (!tileReq.isActive()) {
				activeTileRequests.remove(i);
			} else {
				openStr += tileReq.getKey() + ", ";
			}
		}

		if (queue.size() > 0) {
			TileRequest tr = queue.get(0);

			boolean queueBusy = activeTileRequests.size() >= MAX_PARALLEL;

			MDVLogger.v("RequestManager", "Queue too busy for tile " + tr.getKey() + "? " + queueBusy + " with " + openStr);

			if (!queueBusy) {

				Log.v("RequestManager", "TileReq: starting " + tr.getKey());

				Thread th = new Thread(tr);

				queue.remove(tr);

				activeTileRequests.add(tr);

				th.start();

				MDVLogger.v("RequestManager", "Queue size: " + queue.size() + " TileReq: started " + tr.getKey() + " id: " + tr.getRequestID());
			}

		}

	}

	/**
	 * Active requests are dropped from tracking without abort() being called, so new ones can
	 * start while they run.
	 */
	public synchronized void clearQueue() {

		queue.clear();

		String s = "Clearing RequestQueue.activeRequests: ";
		for (TileRequest tr : activeTileRequests) {
			s += tr.getKey() + ", ";
		}
		MDVLogger.v("TileReq", s);

		activeTileRequests.clear();

	}

	public synchronized void clearTileDownloads(Set<String> keys) {

		Iterator<TileRequest> iter = queue.iterator();
		while (iter.hasNext()) {
			Runnable runnable = iter.next();
			if (runnable instanceof TileRequest) {
				TileRequest tr = (TileRequest) runnable;
				// Only queued tile requests whose key is in keys are removed, and those
				// which are active get aborted.
				if (keys.contains(tr.getKey())) {
					if (tr.isActive()) {
						tr.abort();
					}
					iter.remove();
				}
			}
		}

	}

	public synchronized void enqueue(TileRequest tr, boolean prioritized) {

		// Priority only matters with a non-empty queue; on an empty one both branches give the
		// same single entry.
		if ((queue.size() > 0) && prioritized) {
			queue.add(0, tr);
		} else {
			queue.add(tr);
		}

		Log.v("TileReq", "TileReq: enqueued " + tr.getKey() + ", now having " + queue.size() + " queued.");
		checkQueue();

	}

	public synchronized void onRunnableFinished(TileRequest tr) {

		Log.v("TileReq", "TileReq: finished " + tr.getKey());
		activeTileRequests.remove(tr);
		checkQueue();

	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		checkQueue();

	}

}
