/*
 * Callbacks a DataEnumerator makes for each item and at its end.
 */
package com.ixvatro.offline.data.enumeration;

public interface IDataEnumerationListener {
    void onEnumerationFinished(DataEnumerator enumerator);

    void onNextEnumerationItem(DataEnumerator enumerator, Object item);
}
