package com.ixvatro.offline.pathRanking;

import com.ixvatro.offline.calculation.KernelRoute;

import java.util.ArrayList;

/**
 * A collection of computed routes. The basic operation is, that you add routes to it. Those routes
 *  can then be later selected, based on their search- AND departure-time!
 */
public class ComputedRoutesCollection
{
    /**
     * Items are kept sorted by ascending departure time, with no two items sharing the same
     * departure time.
     */
    final ArrayList theCollection = new ArrayList();

    /**
     * Add a new route to our collection of computed routes
     * @param routeSearchStamp the time the route was searched for
     * @param route the computed route
     */
    public void add(long routeSearchStamp, KernelRoute route)
    {
        CollectionItem newItem = new CollectionItem();
        newItem.departureTime = route.getDepartureStamp();
        newItem.searchTime = routeSearchStamp;
        newItem.route = route;

        for (int i=0; i<theCollection.size(); i++)
        {
            CollectionItem curr = (CollectionItem)theCollection.get(i);
            
            // When the departure time is already present, only the earlier search time is kept,
            // and the route is not replaced.
            if (curr.departureTime == newItem.departureTime)
            {
                //maybe we now know this route solution is already available earlier
                if (newItem.searchTime < curr.searchTime)
                {
                    //now it's clear, we already had this route earlier than we believed ...
                    curr.searchTime = newItem.searchTime;

                }
                
                return; //we already have this solution
            }
            else
            {
                // Inserting before the first later departure keeps the list sorted. For example,
                // inserting departure 90 into 60 and 120 gives 60, 90, 120.
                if (newItem.departureTime < curr.departureTime)
                {
                    //then we have reached our place (we can never be at the same time because this was
                    //  handled before)
                    theCollection.add(i, newItem);
                    return;
                }
            }
        }

        // This departure is later than all stored ones, so it goes at the end.
        theCollection.add(newItem);
    }

    /**
     * Get the route with matching search stamp
     * @param searchTime the search time
     * @return the matching route or null
     */
    public KernelRoute getBySearchTime(long searchTime)
    {
        int idx = this.searchTimeIndex(searchTime);

        return idx!=-1 ? ((CollectionItem)this.theCollection.get(idx)).route : null;
    }

    public KernelRoute getBySearchTime(long searchTime, long maxValidDepartureStamp)
    {
        KernelRoute kernelRoute = getBySearchTime(searchTime);
        // The departure stamp is what gets compared with the limit.
        if ((kernelRoute !=null) && (kernelRoute.getDepartureStamp()<=maxValidDepartureStamp)) {
            return kernelRoute;
        }
        return null;
    }

    protected int searchTimeIndex(long searchTime)
    {
        //and this is now a linear search, which is not nice, i know!
        // We are dealing with few elements here, although this may change, if you integrate real-time
        //  updated information. Then a linear search might not be that good ...
        if (this.theCollection.size() == 0) return -1;

        // find the corresponding entry: entry.searchTime <= searchTime < entry.departureTime
        for (int i=0; i<this.theCollection.size(); i++)
        {
            CollectionItem current = (CollectionItem)this.theCollection.get(i);
            // The search stops at the first item whose search time is after the query, assuming
            // search times rise with departure times. Items further on are never checked.
            if (current.searchTime>searchTime) {
                return -1;
            }

            // This returns the first route that departs after searchTime and was known at that
            // time.
            if (searchTime<current.departureTime) {
                return i;
            }
        }

        return -1;
    }

    private class CollectionItem
    {
        long searchTime;
        long departureTime;
        KernelRoute route;
    }
}
