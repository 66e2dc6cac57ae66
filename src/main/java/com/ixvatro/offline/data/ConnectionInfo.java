/*
 * Decodes and encodes fixed 19-byte records describing a connection between two lines at a pair of
 * stops, with times, a service restriction ID and a flag byte. loadConnectionInfo reads the
 * records back to back and groups them in the table by a key built from the source and destination
 * line IDs. Each key therefore holds an ArrayList of every connection for that line pair, in
 * buffer order. The is... methods test single bits of flags against the constants below, and
 * serialize writes the fields in the same order that deserialize reads them.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.Hashtable;

public class ConnectionInfo implements IJPDataSerializable {

    public short sourceLineID;
    public short destinationLineID;
    public int sourceStopID;
    public int destinationStopID;
    public short arrivalTime;
    public short departureTime;
    public short serviceRestricitonID;
    public byte flags;

    /**
     * Each bit constant is paired with a string key; USUALLY_WAITS_KEY has no matching bit here.
     */
    public static int INVISIBLE_VIA = 1;
    public static String INVISIBLE_VIA_KEY = "ConnectionInfo_InvisibleVia";
    public static int CHANGE_OF_MOT = 2;
    public static String CHANGE_OF_MOT_KEY = "ConnectionInfo_ChangeOfMot";
    public static int GUARANTEED_CONNECTION = 4;
    public static String GUARANTEED_CONNECTION_KEY = "ConnectionInfo_GuaranteedConnection";
    public static int INVISIBLE_DESTINATION = 8;
    public static String INVISIBLE_DESTINATION_KEY = "ConnectionInfo_InvisibleDestination";
    public static int THROUGH_COACH = 64;
    public static String THROUGH_COACH_KEY = "ConnectionInfo_ThroughCoach";
    public static int INTERCHANGE_TIME_SUFFICIENT = 32;
    public static String INTERCHANGE_TIME_SUFFICIENT_KEY = "ConnectionInfo_InterchangeTimesufficient";
    public static int KEEP_SITTING = 16;
    public static String KEEP_SITTING_KEY = "ConnectionInfo_KeepSitting";
    public static String USUALLY_WAITS_KEY = "ConnectionInfo_UsuallyWaits";
    
    private final Integer key = null;
    
    public static void loadConnectionInfo(Hashtable table, byte[] b) throws MobileOfflineJPException {

        // iterate over bytes, deserialize and store in the Hashtable
        int ix = 0;
        while (ix < b.length) {

            ConnectionInfo ci = new ConnectionInfo();
            ix = ci.deserialize(b, ix);

            Integer key = (Integer) ci.getKey();
            ArrayList listOfConnectionsInfos;
            // The first record for a line pair creates and registers the list, and later ones
            // append to it, so repeated records are all kept.
            if (table.containsKey(key)) {
                listOfConnectionsInfos = (ArrayList) table.get(key);
            } else {
                listOfConnectionsInfos = new ArrayList();
                table.put(key, listOfConnectionsInfos);
            }
            listOfConnectionsInfos.add(ci);
        }
    }

    public int deserialize(byte[] b, int index) throws MobileOfflineJPException {

        int ix = index;

        try {
            // Every 2-byte field is read with getWORD and narrowed to short, so the field order
            // and widths here must match serialize exactly.
            this.sourceLineID = (short) DataConverter.getInstance().getWORD(b, ix);
            ix += 2;
            this.destinationLineID = (short) DataConverter.getInstance().getWORD(b, ix);
            ix += 2;
            this.sourceStopID = (int) DataConverter.getInstance().getDWORD(b, ix);
            ix += 4;
            this.destinationStopID = (int) DataConverter.getInstance().getDWORD(b, ix);
            ix += 4;
            this.arrivalTime = (short) DataConverter.getInstance().getWORD(b, ix);
            ix += 2;
            this.departureTime = (short) DataConverter.getInstance().getWORD(b, ix);
            ix += 2;
            this.serviceRestricitonID = (short) DataConverter.getInstance().getWORD(b, ix);
            ix += 2;
            this.flags = b[ix];
            ix += 1;
        } catch (Exception e) {

            throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
        }
        return ix;
    }

    public Object getKey() {
        int k = this.sourceLineID << 16;
        k += this.destinationLineID;
        return new Integer(k);
    }

    public int getRequiredBytes() {
        // 2+2+4+4+2+2+2+1 bytes: two line IDs, two stop IDs, arrival, departure, the restriction
        // ID and the flag byte.
        return 19;
    }

    public boolean isEnoughTimeEvenWithoutGuarantee() {

        // The byte is widened to int before masking, and every bit tested here is below 128, so
        // any set bit yields a positive result.
        return (this.flags & INTERCHANGE_TIME_SUFFICIENT) > 0;
    }

    public boolean isGuaranteedConnection() {

        return (this.flags & GUARANTEED_CONNECTION) > 0;
    }

    public boolean isInvisibleInterchangeWithDestination() {

        return (this.flags & INVISIBLE_DESTINATION) > 0;
    }

    public boolean isInvisibleInterchangeWithVia() {

        return (this.flags & INVISIBLE_VIA) > 0;
    }

    public boolean isKeepSitting() {

        return (this.flags & KEEP_SITTING) > 0;
    }

    public byte[] serialize() {

        byte[] b = new byte[getRequiredBytes()];

        int ix = 0;

        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.sourceLineID), b, ix);
        ix += 2;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.destinationLineID), b, ix);
        ix += 2;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(this.sourceStopID), b, ix);
        ix += 4;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(this.destinationStopID), b, ix);
        ix += 4;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.arrivalTime), b, ix);
        ix += 2;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.departureTime), b, ix);
        ix += 2;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.serviceRestricitonID), b, ix);
        ix += 2;

        // The flag byte is copied raw as the final byte, matching the last read in deserialize.
        b[ix] = this.flags;
        ix += 1;

        return b;
    }
}
