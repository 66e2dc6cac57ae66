package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Represents a note displayed in connection with a certain departure.
 * 
 */
public class Note implements IJPDataSerializable {
	
	/**
	 * generic note id
	 */
	public static final int TYPE_GENERIC = 0;
	
	/**
	 * note containing a train name
	 */
	public static final int TYPE_TRAIN_NAME = 1;
	
	/**
	 * note containing a phone number
	 */
	public static final int TYPE_PHONE_NUMBER_AST = 2;
	
	/**
	 * note about bicycle regulation
	 */
	public static final int TYPE_BICYCLE_REGULATION = 3;
	
	/**
	 * note about track usage
	 */
	public static final int TYPE_TRACK_USAGE = 4;
	
	/**
	 * identifier
	 */
	public short id;
	
	/**
	 * type info
	 * @see TYPE_PHONE_NUMBER_AST
	 * @see TYPE_BICYCLE_REGULATION
	 * @see TYPE_GENERIC
	 */	
	public byte contentType = 0;
	
	/**
	 * note's text
	 */
	public String text;
	
	/**
	 * Creates Note objects and inserts them into given hashtable. If
	 * selectNoteId is given, the Note with that ID is returned instead.
	 * 
	 * @param noteHash Hashtable to insert Note objects.
	 * @param data Raw data from which Note objects will be created.
	 * @param selectNoteId Optional note ID of note which is supposed to be extracted 
	 * @return A Note object if it was selected, null otherwise
	 * @throws MobileOfflineJPException
	 */
	public static Note loadNotes(Hashtable noteHash, byte[] data, Short selectNoteId) throws MobileOfflineJPException {
		// With a selected ID the matching note is returned and the table is left unchanged; with
		// null, every note is added and null is returned.
		int ix = 0;
		while (ix < data.length) {
			Note note = new Note();
			ix = note.deserialize(data, ix);
			if (selectNoteId == null || selectNoteId.shortValue() == note.id) {
				if (selectNoteId == null) {
					noteHash.put(new Short(note.id), note);					
				} else {
					return note;
				}				
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixvatro.offline.data.IJPDataSerializable#deserialize(byte[], int)
	 */
	@Override
	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {
		int ix = index;
		try {
			// Layout: id (2), content type (1), text length (1), then the text bytes in
			// DataManager.DATA_ENCODING.
			this.id = (short)DataConverter.getInstance().getWORD(b, ix);
			ix += 2;

			this.contentType = (byte)DataConverter.getInstance().getUnsignedByte(b[ix]);
			ix++;

			int len = DataConverter.getInstance().getUnsignedByte(b[ix]);
			ix++;
			this.text = new String(DataConverter.getInstance().getSubArray(b, ix, len), DataManager.DATA_ENCODING);
			// The returned offset skips the text bytes so the next record can be read from there.
			return ix + len;
		} catch (Exception e) {
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixvatro.offline.data.IJPDataSerializable#getKey()
	 */
	@Override
	public Object getKey() {
		return new Short(this.id);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixvatro.offline.data.IJPDataSerializable#getRequiredBytes()
	 */
	@Override
	public int getRequiredBytes() {
		int length = 2 + 1 + 1;
		try {
			// Uses the encoded byte count, not the character count, to match the length byte
			// written by serialize.
			length += this.text.getBytes(DataManager.DATA_ENCODING).length;
		} catch (UnsupportedEncodingException ex) { 
			ex.printStackTrace();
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

		b[ix] = this.contentType;
		ix++;

		try {
			// The length is stored in one byte, so text longer than 255 encoded bytes cannot be
			// round-tripped.
			b[ix] = (byte) this.text.getBytes(DataManager.DATA_ENCODING).length;
			ix++;
			DataConverter.getInstance().insertIntoArray(this.text.getBytes(DataManager.DATA_ENCODING), b, ix);
		} catch (UnsupportedEncodingException e) { 
			e.printStackTrace();
		}
		return b;
	}
}
