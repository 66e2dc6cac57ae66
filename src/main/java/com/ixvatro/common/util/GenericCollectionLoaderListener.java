package com.ixvatro.common.util;

import java.util.Collection;

/**
 * Every callback has an empty default, so subclasses override only what they need.
 */
public abstract class GenericCollectionLoaderListener {

	/**
	 * Called before loading(/downloading) has started.
	 */
	public void onCollectionLoadingStarted() {}

	/**
	 * Called after loading(/downloading) and parsing has finished.
	 * @param c The loaded collection.
	 */
	public void onCollectionLoadingFinished(Collection<?> c) {}
	
	/**
	 * Called after loading(/downloading) or parsing has failed.
	 * @param e An exception thrown while loading/parsing (if any).
	 * @param errorMessage An error message to show to the user.
	 * @param errorDaetailCode An additional error code if several error types exist.
	 */
	public void onCollectionLoadingFailed(Exception e, String errorMessage, int errorDaetailCode) {}
	
}
