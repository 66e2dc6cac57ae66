/*
 * Callback contract for the resolver: a resolved point, or the aborted request.
 */
package com.ixvatro.efa.http.request.wrappers;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.basic.Odv;

public interface ICurrentPositionNameResolverListener {

    public void onResult(Odv result);
    public void onAborted(HttpRequest runner);
}
