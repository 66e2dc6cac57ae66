/*
 * Contract for objects that can create fresh instances and be reset.
 */
package com.ixvatro.offline.util;

public interface Reusable {
    public Reusable newInstance();
    public void reset();
}
