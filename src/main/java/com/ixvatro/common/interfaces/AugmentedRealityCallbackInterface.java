/*
 * Callback asking its implementer to show the page with the given id.
 */
package com.ixvatro.common.interfaces;

public interface AugmentedRealityCallbackInterface
{
	public void showPage(String pageId);
}
