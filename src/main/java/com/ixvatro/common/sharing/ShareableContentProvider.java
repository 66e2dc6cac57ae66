/*
 * Contract for content that can be shared: it receives a context, performs the share, and gives a
 * label to show.
 */
package com.ixvatro.common.sharing;

import android.content.Context;

public interface ShareableContentProvider {
	
	public void setContext(Context context);

	public boolean share();
	
	public String getLabel();
}
