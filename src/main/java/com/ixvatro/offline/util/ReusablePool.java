/*
 * Hands out a fixed set of pre-built objects one at a time so callers reuse them instead of
 * allocating. The constructor and setMaxSize fill every slot through newInstance. acquireReusable
 * returns slots in index order, and reset rewinds the counter so the same objects are handed out
 * again; objects are freed only all at once.
 */
package com.ixvatro.offline.util;

import com.ixvatro.offline.lineGraphSearch.PathElement;

public class ReusablePool {

    public class ReusablePoolException extends Exception{

        public ReusablePoolException(String aMessage){
            super(aMessage);
        }
    }

    private int maxSize = -1;
    /**
     * Index of the next slot to hand out, which is also the number of objects handed out since the
     * last reset.
     */
    private int nextFreeIndex = 0;
    private Object[] reusableArray = null;
    private String reusableClass = null;

    /**
     * Fills the caller's array in place and sizes the pool to its length. An unrecognised class
     * name leaves null slots, because newInstance returns null rather than throwing.
     */
    public ReusablePool(Object[] aArray, String aReusableClass) throws ReusablePoolException {
        reusableArray = aArray;
        reusableClass = aReusableClass;
        maxSize = aArray.length;
        for (int i = 0; i < maxSize; i++){
           try{
               reusableArray[i] = newInstance(reusableClass);
           }catch (Exception e) {
                e.printStackTrace();
               throw new ReusablePoolException("Could not create instance of class!");
           }
        }
    }

    public synchronized Object acquireReusable() throws ReusablePoolException {
        // With three slots, successive calls return slots 0, 1 and 2, and the fourth call throws
        // until reset.
        if(nextFreeIndex >= maxSize){
            throw new ReusablePoolException("No more objects available!");
        }
        Object o = reusableArray[nextFreeIndex];
        nextFreeIndex++;
        return o;
    }

    public int getAcquiredSize(){
        return nextFreeIndex;
    }

    public int getFreeSize(){
        return maxSize - nextFreeIndex;
    }

    public int getMaxSize(){
        return maxSize;
    }

    protected Object newInstance(String aClass){
        if(aClass.equals("org.mdv.mobile.offline.lineGraphSearch.PathElement")){
            return new PathElement();
        }else if(aClass.equals("java.lang.String")){
            return new String();
        }
        return null;
    }

    public synchronized void reset(){
        // Only the counter moves, so the pooled objects are reused with whatever state they
        // already hold.
        nextFreeIndex = 0;
    }

    public void setMaxSize(int aNumber) throws ReusablePoolException {
        maxSize = aNumber;
        reusableArray = null;
        // Discards the old objects and builds aNumber new ones, the same way the constructor does.
        reusableArray = new PathElement[aNumber];
        for (int i = 0; i < aNumber; i++) {
           try{
               reusableArray[i] = newInstance(reusableClass);
           }catch (Exception e) {
                e.printStackTrace();
               throw new ReusablePoolException("Could not create instance of class!");
           }
        }
    }

}
