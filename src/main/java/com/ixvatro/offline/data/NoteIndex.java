package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.Hashtable;

public class NoteIndex implements IJPDataSerializable {

	/**
	 * identifier for note container
	 */
	public short id;

	/**
	 * id of defining departure
	 */
	public int firstDepartureID;

	/**
	 * Sequence number of note within given firstDepartureID.
	 */
	public short sequenceNumber;

	/**
	 * An array of all note ids contained within this index
	 */
	public short[] notes = new short[0];

	/**
	 * Creates all NoteIndex objects within the data array and adds them to given hash table.
	 * 
	 * @param noteIndexHash Hash table to store NoteIndex objects
	 * @param data Raw data from which NoteIndex objects will be created
	 * @throws MobileOfflineJPException
	 */
	public static void loadNoteIndices(Hashtable noteIndexHash, byte[] data) throws MobileOfflineJPException {
		// Records are packed back to back; a later record with the same ID replaces the earlier
		// one in the table.
		int ix = 0;
		while (ix < data.length) {
			NoteIndex hi = new NoteIndex();
			ix = hi.deserialize(data, ix);
			noteIndexHash.put(new Short(hi.id), hi);
		}
	}

	/**
	 * Adds a note to this indexed note sequence.
	 * 
	 * @param noteID ID of note which shall be added to index
	 */
	public void addNote(short noteID) {
		short[] v = new short[this.notes.length + 1];
		for (int i = 0; i < this.notes.length; i++) {
			v[i] = this.notes[i];
		} 
		v[this.notes.length] = noteID;
		this.notes = v;
	}
	

	/*
	 * (non-Javadoc)
	 * @see com.ixvatro.offline.data.IJPDataSerializable#deserialize(byte[], int)
	 */
	@Override
	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {
		try {
			int ix = index;
			// Layout: id (2), first departure (4), sequence number (2), count (1), then 2 bytes
			// per note ID.
			this.id = (short)DataConverter.getInstance().getWORD(b, ix);
			ix += 2;

			this.firstDepartureID = (int)DataConverter.getInstance().getDWORD(b, ix);
			ix += 4;

			this.sequenceNumber = (short)DataConverter.getInstance().getWORD(b, ix);
			ix += 2;

			int arrLength = DataConverter.getInstance().getUnsignedByte(b[ix]);
			ix++;
			this.notes = null;
			this.notes = new short[arrLength];
			for (int i = 0; i < arrLength; i++) {
				short noteID = (short)DataConverter.getInstance().getWORD(b, ix);
				ix += 2;
				this.notes[i] = noteID;
			}
			return ix;
		} catch (Exception e) {
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
	}

	/**
	 * Returns an array list of all Notes referenced within this indexed note sequence. 
	 * 
	 * @return Array list of all Notes referenced within this indexed note sequence
	 */
	public ArrayList getAllNotes() {
		ArrayList listOfNotes = new ArrayList();

		for (int i = 0; i < notes.length; i++) {
			Note note = DataManager.getInstance().getNote(notes[i]);
			// Inserting at position 0 reverses the order, so the list holds the notes in the
			// reverse order of the notes array.
			listOfNotes.add(0, note);
		}
		return listOfNotes;
	}

	@Override
	public Object getKey() {
		return new Short(this.id);
	}

	@Override
	public int getRequiredBytes() {
		// The 9 fixed bytes plus 2 per note ID; this must match serialize.
		return 2 + 4 + 2 + 1 + this.notes.length * 2; 
	}

	@Override
	public byte[] serialize() {
		byte[] b = new byte[this.getRequiredBytes()];
		int ix = 0;

		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.id), b, ix);
		ix += 2;

		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(this.firstDepartureID), b, ix);
		ix += 4;

		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.sequenceNumber), b, ix);
		ix += 2;

		// The count is a single byte, so more than 255 notes would be truncated in the output.
		b[ix] = (byte) this.notes.length;
		ix++;

		for (int i = 0; i < this.notes.length; i++) {
			short noteID = this.notes[i];
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(noteID), b, ix);
			ix += 2;
		}
		return b;
	}
}
