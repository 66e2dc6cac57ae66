/*
 * Looks up a place name for a position by asking a StopFinderRequest for one match at the
 * position's coordinates and passing that match to the listener. resolveName skips calls that come
 * too soon after the last one, aborts any request still running, then starts a new one and records
 * when it started. The inner Listener passes aborts on to the listener. It delivers the first
 * match, or a point named with the "UnknownPoint" text when there is none. stop aborts the running
 * request.
 */
package com.ixvatro.efa.http.request.wrappers;

import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;

public class CurrentPositionNameResolver {

    StopFinderRequest runningRequest = null;
    String mapName = null;

    private long updateInterval;
    /**
     * Starting at -1 makes the first elapsed time larger than the current epoch milliseconds, so
     * the first call passes any ordinary interval.
     */
    private long lastRequestTimestamp = -1;
    ICurrentPositionNameResolverListener listener;

    public CurrentPositionNameResolver(long updateInterval, ICurrentPositionNameResolverListener listener ) {
        this.setUpdateInterval(updateInterval);
        this.mapName = AppConfig.getInstance().Map_Name;
        this.listener = listener;
    }

    public CurrentPositionNameResolver(ICurrentPositionNameResolverListener listener) {
        // An interval of 0 lets every call through, since the elapsed time is never below zero
        // unless the clock goes back.
        this(0, listener);
    }

    public long getUpdateInterval() {
        return updateInterval;
    }

    public void resolveName(Odv odv)
    {
        // Calls within updateInterval ms of the last start are dropped and the listener is not
        // told; e.g. interval 5000, last start 10000, call at 13000 gives 3000 < 5000, so the call
        // returns.
        if (System.currentTimeMillis() - lastRequestTimestamp < getUpdateInterval()) {
            return;
        }
        // Only one request runs at a time, so an older lookup is aborted before the new one
        // replaces it.
        if (runningRequest != null) {
            runningRequest.abort();
            runningRequest = null;
        }

        Log.d("CurrentPositionNameResolver", "Resolving name for " + odv.toString());
        runningRequest = new StopFinderRequest(odv.getCoordX(), odv.getCoordY(), mapName, true, new Listener());
        // Only the first match is ever used, so one result is enough.
        runningRequest.setMaxNumberOfResults(1);
        runningRequest.start();
        // The timestamp is taken after start, so the interval counts from when the request went
        // out.
        lastRequestTimestamp = System.currentTimeMillis();
    }

    public void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
    }

    public void stop() {
        if (runningRequest != null) {
            runningRequest.abort();
            runningRequest = null;
        }
    }

    class Listener implements IHttpListener
    {
        @Override
        public void onAborted(HttpRequest runner) {
            listener.onAborted(runner);

        }

        @Override
        public void onContentUpdate(HttpRequest runner) {
            // not implemented
        }

        @Override
        public void onResponseReceived(HttpRequest runner) {
            // This default is used when the lookup returns no matches or a null list.
            Odv result = new Odv();
            result.setName(I18n.get("UnknownPoint"));

            StopFinderRequest sf = (StopFinderRequest)runner;
            if (sf.getPossibleMatches() != null && sf.getPossibleMatches().size() > 0)
                result = sf.getPossibleMatches().get(0);
            listener.onResult(result);

        }
    }
}
