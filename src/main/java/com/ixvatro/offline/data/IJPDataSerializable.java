/*
 * Shared shape of the binary record classes: a lookup key, an encoded size, encoding to bytes, and
 * decoding at an offset that loaders use as the next offset.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;

public interface IJPDataSerializable {

	public abstract Object getKey();

	public abstract int getRequiredBytes();

	public abstract byte[] serialize();

	public abstract int deserialize(byte[] b, int index) throws MobileOfflineJPException;
}
