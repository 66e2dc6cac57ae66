/*
 * Serializable Runnable base whose run does nothing until a subclass overrides it.
 */
package com.ixvatro.common.util;

import java.io.Serializable;

public abstract class SerializableRunnable implements Runnable, Serializable {

	private static final long serialVersionUID = -4549805939730073259L;

	@Override
	public void run() {
		// override this

	}

}
