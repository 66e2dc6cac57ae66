package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Hashtable;

/**
 * A LineConnection holds all interchanges from a source line to other lines.
 * 
 */
public class LineConnection implements IJPDataSerializable {

	/**
	 * All interchanges from the source line
	 */
	public Interchange[] interchanges;

	/**
	 *  line id of source line
	 */
	public short sourceLineID;

	/**
	 * Inner class to store data about interchanges to a line
	 * 
	 */
	public class Interchange {

		public Interchange() { }

		/**
		 * target line ID
		 */
		public short targetLineID;

		/**
		 * stop id at the sourceLine from which footpath starts
		 */
		public int fromStopID;

		/**
		 * stop id on the targetLine at which footpath ends
		 */
		public int toStopID;

		/**
		 * time needed to change between these stops
		 */
		public byte interchangeTime = 1;

		/**
		 * service restriction ID
		 */
		public short serviceRestrictionID = -1;
	}

	/**
	 * Creates LineConnection objects and inserts them into given hashtable.
	 * If selectLineId is given, only the LineConnection with the ID will be inserted.
	 * 
	 * @param lineConnectionsHash Hashtable to insert LineConnection objects
	 * @param data Raw data from which LineConnection objects shall be created
	 * @param selectLineId Optional line ID of line connections which are supposed to be extracted 
	 * @throws MobileOfflineJPException
	 */
	public static void loadLineConnections(Hashtable lineConnectionsHash, byte[] data, Short selectLineId) throws MobileOfflineJPException {
		int ix = 0;
		while (ix < data.length) {
			LineConnection lc = new LineConnection();
			ix = lc.deserialize(data, ix);
			if (selectLineId == null || selectLineId.shortValue() == lc.sourceLineID) {
				lineConnectionsHash.put(new Short(lc.sourceLineID), lc);
				if (selectLineId != null) {
					break;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixvatro.offline.data.IJPDataSerializable#deserialize(byte[], int)
	 */
	@Override
	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {
		try {
			int ix = index;
			// Layout: source line (2), count (2), then 13 bytes per interchange: target line (2),
			// from stop (4), to stop (4), time (1), service restriction (2).
			this.sourceLineID = (short)DataConverter.getInstance().getWORD(b, ix);
			ix += 2;
			// The count is cast to a signed short, so values of 32768 and above become negative
			// and make the array allocation throw, which is reported as a format error.
			int numPathElements = (short) DataConverter.getInstance().getWORD(b, ix);
			ix += 2;
			this.interchanges = new Interchange[numPathElements];
			for (int i = 0; i < numPathElements; i++) {
				this.interchanges[i] = new Interchange();
				this.interchanges[i].targetLineID = (short)DataConverter.getInstance().getWORD(b, ix);
				ix += 2;

				this.interchanges[i].fromStopID = (int)DataConverter.getInstance().getDWORD(b, ix);
				ix += 4;

				this.interchanges[i].toStopID = (int)DataConverter.getInstance().getDWORD(b, ix);
				ix += 4;

				// The interchange time is taken as a raw signed byte, unlike other single-byte
				// fields that are read as unsigned.
				this.interchanges[i].interchangeTime = b[ix];
				ix++;

				this.interchanges[i].serviceRestrictionID = (short)DataConverter.getInstance().getWORD(b, ix);
				ix += 2;
			}
			return ix;
		} catch (Exception e) {
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
	}

	/**
	 * @see com.ixvatro.offline.data.IJPDataSerializable#getKey()
	 */
	@Override
	public Object getKey() {
		return new Short(this.sourceLineID);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixvatro.offline.data.IJPDataSerializable#getRequiredBytes()
	 */
	@Override
	public int getRequiredBytes() {
		int length = 2 + 2; 
		// 13 bytes per interchange, matching the per-entry order in serialize and deserialize.
		length += this.interchanges.length * (2 + 4 + 4 + 1 + 2);
		return length;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixvatro.offline.data.IJPDataSerializable#serialize()
	 */
	@Override
	public byte[] serialize() {
		byte[] b = new byte[this.getRequiredBytes()];
		int ix = 0;

		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.sourceLineID), b, ix);
		ix += 2;

		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.interchanges.length), b, ix);
		ix += 2;

		for (int i = 0; i < this.interchanges.length; i++) {
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.interchanges[i].targetLineID), b, ix);
			ix += 2;

			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(this.interchanges[i].fromStopID), b, ix);
			ix += 4;

			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(this.interchanges[i].toStopID), b, ix);
			ix += 4;

			b[ix] = this.interchanges[i].interchangeTime;
			ix++;

			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.interchanges[i].serviceRestrictionID), b, ix);
			ix += 2;
		}
		return b;
	}


}
