/*
 * Converts map features to and from a compact binary record. The record is a format byte (always
 * 1), a type byte, then the ID, the name and a count of attribute pairs, with each string preceded
 * by a two-byte length from DataConverter. readObject reads the two header bytes, picks the
 * subclass from the type byte and lets its fromBytes read the rest. toBytes writes the header
 * itself before the common fields. Subclasses extend both methods to append their own data after
 * the attributes, so reading and writing must keep the same order.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.offline.data.io.DataConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public abstract class GISObject {

    /**
     * Numeric codes written as the type byte; readObject compares the byte it reads against these
     * values.
     */
    public enum GisType {
        GIS_TYPE_GENERIC(0),
        GIS_TYPE_STREET(1),
        GIS_TYPE_AREA(2);

        private int value;

        private GisType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    private String id;
    private String name;
    protected GisType gisType = GisType.GIS_TYPE_GENERIC;

    private final HashMap<String,String> attributes = new HashMap<String,String>();

    /**
     * Returns null when the stream is exhausted, and callers use that to end a read loop. A
     * format-1 record whose type byte matches neither area nor street also yields null, without
     * its body being read.
     */
    public static GISObject readObject(ByteArrayInputStream bytes) throws Exception {
        GISObject object = null;
        int format = bytes.read();
        if (format==-1)
            return null;
        if (format==1) {
            int gisType = bytes.read();
            if (gisType==GisType.GIS_TYPE_AREA.getValue()) {
                object = new Area();
                object.fromBytes(bytes);
            }
            else if (gisType==GisType.GIS_TYPE_STREET.getValue()) {
                object = new Street();
                object.fromBytes(bytes);
            }
        }
        else
            throw new Exception("Unsupported format '"+format+"'!");
        return object;
    }

    @Override
    public boolean equals(Object other) {
        // Equality depends only on the ID, so two objects with the same ID but different names or
        // attributes are equal.
        return other instanceof GISObject ? ( ((GISObject)other).getID().equals(getID()) ) : false;
    }

    /**
     * Expects the stream to be positioned just after the format and type bytes that readObject
     * consumed. Strings are decoded with the platform default charset, which matches getBytes in
     * toBytes.
     */
    public void fromBytes(ByteArrayInputStream bytes) {
        byte[] buffer = new byte[1024];
        DataConverter conv = DataConverter.getInstance();

        bytes.read(buffer,0,2);
        int idLength = conv.getWORD(buffer,0);
        bytes.read(buffer,0,idLength);
        setID(new String(buffer,0,idLength));

        bytes.read(buffer,0,2);
        int nameLength = conv.getWORD(buffer,0);
        bytes.read(buffer,0,nameLength);
        setName(new String(buffer,0,nameLength));

        bytes.read(buffer,0,2);
        int numAttributes = conv.getWORD(buffer,0);
        for (int i=0; i<numAttributes; i++) {
            bytes.read(buffer,0,2);
            int keyLength = conv.getWORD(buffer,0);
            bytes.read(buffer,0,keyLength);
            String key = new String(buffer,0,keyLength);

            bytes.read(buffer,0,2);
            int valueLength = conv.getWORD(buffer,0);
            bytes.read(buffer,0,valueLength);
            String value = new String(buffer,0,valueLength);

            attributes.put(key,value);
        }
    }

    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void toBytes(ByteArrayOutputStream bytes) throws IOException {
        DataConverter conv = DataConverter.getInstance();

        bytes.write(1); // Format #1

        // Write type
        bytes.write(gisType.getValue());

        // Write ID
        byte[] id = getID().getBytes();
        bytes.write(conv.WORDToBytes(id.length));
        bytes.write(id,0,id.length);

        // Write Name
        byte[] name = getName().getBytes();
        bytes.write(conv.WORDToBytes(name.length));
        bytes.write(name,0,name.length);

        // Num attributes
        bytes.write(conv.WORDToBytes(attributes.size()));
        // Pairs are written in HashMap iteration order; fromBytes puts them back into a map, so
        // the order does not matter.
        Iterator<String> keys = attributes.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            byte[] keybytes = key.getBytes();
            bytes.write(conv.WORDToBytes(keybytes.length));
            bytes.write(keybytes,0,keybytes.length);

            String val = attributes.get(key);
            byte[] valbytes = val.getBytes();
            bytes.write(conv.WORDToBytes(valbytes.length));
            bytes.write(valbytes,0,valbytes.length);
        }
    }
}
