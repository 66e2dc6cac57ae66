/*
 * Marker interface that declares no methods.
 */
package com.ixvatro.common.map;

public interface IMapEventListener
{

}
