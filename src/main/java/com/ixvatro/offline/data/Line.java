package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class Line implements IJPDataSerializable {

	/**
	 * The line ID used for footpaths.
	 */
	public static short LINE_ID_FOOTPATH = -99;

	/**
	 * unique line ID
	 */
	public short id;

	/**
	 * line name
	 */
	public String name;

	/**
	 * motType
	 */
	public byte motType = 1;

	/**
	 * vehicle motType
	 */
	public byte vmIndex = -1;

	/**
	 * service restriction id to be consulted for determining day bit mask for
	 * all journeys with the same journey pattern id.
	 */
	public short overallServiceRestrictionID;

	/**
	 * Creates Line objects and inserts them into given hashtable.
	 * 
	 * @param linesHash Hashtable to insert Line objects.
	 * @param data data Raw data from which Line objects will be created.
	 * @throws MobileOfflineJPException
	 */
	public static void loadLines(Hashtable linesHash, byte[] data) throws MobileOfflineJPException {
		int ix = 0;
		while (ix < data.length) {
			Line line = new Line();
			ix = line.deserialize(data, ix);
			linesHash.put(new Short(line.id), line);
		}
	}

	public Line() { }

	public Line(short lineID, String name) {
		this.id = lineID;
		this.name = name;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixvatro.offline.data.IJPDataSerializable#deserialize(byte[], int)
	 */
	@Override
	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {
		int ix = index;
		try {
			// Layout: id (2), name length (1), name bytes, motType (1), vmIndex (1), overall
			// service restriction (2).
			this.id = (short)DataConverter.getInstance().getWORD(b, ix);
			ix += 2;

			int length = DataConverter.getInstance().getUnsignedByte(b[ix]);
			ix++;
			// The name length is one unsigned byte, so names are limited to 255 encoded bytes.
			this.name = new String(b, ix, length, DataManager.DATA_ENCODING);
			ix += length;

			this.motType = (byte)DataConverter.getInstance().getUnsignedByte(b[ix]);
			ix++;
			this.vmIndex = (byte)DataConverter.getInstance().getUnsignedByte(b[ix]);
			ix++;
			this.overallServiceRestrictionID = (short)DataConverter.getInstance().getWORD(b, ix);
		} catch (Exception e) {
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
		// The final 2 bytes hold the service restriction ID read just above.
		return ix + 2;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixvatro.offline.data.IJPDataSerializable#getKey()
	 */
	@Override
	public Object getKey() {
		return new Short(this.id);
	}

	/**
	 * @return Index of line's means of transport
	 */
	public byte getMot() {
		// Returns vmIndex, not motType.
		return this.vmIndex;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixvatro.offline.data.IJPDataSerializable#getRequiredBytes()
	 */
	@Override
	public int getRequiredBytes() {
		// The name's encoded byte length is added on top of the fixed fields, because the encoding
		// can use more than one byte per character.
		int length = 2 + 1 + 1 + 1 + 2;
		try {
			length += this.name.getBytes(DataManager.DATA_ENCODING).length;
		} catch (UnsupportedEncodingException e) { 
			e.printStackTrace();
		}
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

		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.id), b, ix);
		ix += 2;


		try {
			b[ix] = (byte) this.name.getBytes(DataManager.DATA_ENCODING).length;
			ix++;
			DataConverter.getInstance().insertIntoArray(this.name.getBytes(DataManager.DATA_ENCODING), b, ix);
			// This is the absolute offset: 2 id bytes, 1 length byte, then the name bytes.
			ix = this.name.getBytes(DataManager.DATA_ENCODING).length + 3;
		} catch (UnsupportedEncodingException e) { 
			e.printStackTrace();
		}

		b[ix] = this.motType;
		ix++;

		b[ix] = this.vmIndex;
		ix++;

		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.overallServiceRestrictionID), b, ix);
		ix += 2;

		return b;
	}
}
