/*
 * Walks an Enumeration on whatever thread runs it, handing each element to the listener and then
 * calling onEnumerationFinished. stopEnumeration clears the active flag, which run checks after
 * each item. A stopped walk therefore ends after the current item without the finished callback.
 */
package com.ixvatro.offline.data.enumeration;

import java.util.Enumeration;

public class DataEnumerator implements Runnable {

    private Enumeration enumer = null;
    private boolean isActive = false;
    private IDataEnumerationListener listener = null;

    public DataEnumerator(Enumeration enumer, IDataEnumerationListener listener) {
        this.enumer = enumer;
        this.listener = listener;
    }

    public IDataEnumerationListener getListener() {
        return listener;
    }

    public boolean isActive() {
        return isActive;
    }

    @Override
    public void run() {
        isActive = true;
        while (enumer.hasMoreElements()) {
            Object o = enumer.nextElement();
            listener.onNextEnumerationItem(this, o);
            // Checked after the callback, so the listener can end the walk from inside
            // onNextEnumerationItem.
            if (!isActive) {
                return;
            }
        }
        listener.onEnumerationFinished(this);
        isActive = false;
    }

    protected void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void stopEnumeration() {
        isActive = false;
    }
}
