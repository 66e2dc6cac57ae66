package com.ixvatro.offline.data.dynamicLoading;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A HashTable that keeps insertion order but is restricted to maximal number of elements.
 * If element number exceeds the oldest entry is removed.
 */
public class LastAccessRestrictedHashtable<T, S> extends Hashtable<T, S> {

    /**
     * Defaults to no limit, so the no-argument constructor behaves like a plain Hashtable with key
     * order tracking.
     */
    private int maximalNumberOfElements = Integer.MAX_VALUE;
    /**
     * Keys in insertion order; index 0 is the next to be evicted. A re-put key is moved to the end,
     * so each key appears only once.
     */
    private final ArrayList<T> orderedKeys = new ArrayList<T>();

    public LastAccessRestrictedHashtable() {
    }

    public LastAccessRestrictedHashtable(int maxNumber) {
        // Load factor 100 means the table never rehashes in practice; the extra 10 buckets give
        // headroom above the limit.
        super(maxNumber + 10, 100.0f);
        maximalNumberOfElements = maxNumber;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Hashtable#clear()
     */
    @Override
    public void clear() {
        orderedKeys.clear();
        super.clear();
    }

    public int getMaximalNumberOfElements() {
        return maximalNumberOfElements;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Hashtable#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public S put(T key, S val) {
        // Evicts before inserting so the size stays below the limit once the new key is added;
        // with a limit of 3 and 3 entries, the oldest goes first.
        if (size() >= maximalNumberOfElements) {
            removeExceedingEntries();
        }
        if (containsKey(key)) {
            orderedKeys.remove(key);
        }
        orderedKeys.add(key);
        return super.put(key, val);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Hashtable#remove(java.lang.Object)
     */
    @Override
    public S remove(Object key) {
        // Removes only the first occurrence of the key from the order list.
        orderedKeys.remove(key);
        return super.remove(key);
    }

    protected void removeExceedingEntries() {
        // A limit of zero or less empties the table and then fails on an empty order list.
        while (size() >= maximalNumberOfElements) {
            T oldest = orderedKeys.remove(0);
            super.remove(oldest);
        }
    }

    /**
     * Set the maximal number of elements.
     * Assure the new set size is kept.
     *
     * @param maximalNumberOfElements
     */
    public void setMaximalNumberOfElements(int maximalNumberOfElements) {
        this.maximalNumberOfElements = maximalNumberOfElements;
        // Shrinking the limit evicts oldest entries at once rather than on the next put.
        removeExceedingEntries();
    }
}
