/*
 * Receives each matched Odv, or an error code, with the filter text that produced it.
 */
package com.ixvatro.offline.odvSuggest;

import com.ixvatro.efa.basic.Odv;

public interface OdvSuggestListener
{
    public void onOdvSuggestNewMatch(String filterText, Odv newSuggest);
    public void onOdvSuggestError(String filterText, String errorCode);
}
