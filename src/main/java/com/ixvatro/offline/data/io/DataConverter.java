/*
 * Singleton helper that packs and unpacks little-endian 16- and 32-bit values in byte arrays and
 * copies array ranges. It also reads whole binary files from Android assets, the class path or the
 * file system. Each reader fills a growing buffer, then copies the filled part into a new array of
 * exactly the bytes read. On error the asset and file readers return an empty array, while the
 * class-path reader returns an empty array for a missing resource and null for other failures.
 */
package com.ixvatro.offline.data.io;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Class with multiple methods for data readin and data
 * conversion.
 */
public class DataConverter {

    private static DataConverter instance = null;

    public static DataConverter getInstance() {
        if (instance == null) {
            instance = new DataConverter();
        }
        return instance;

    }

    private DataConverter() {
    }

    /**
     * Writes the low 32 bits of n, lowest byte first, and drops any higher bits; for example
     * 0x12345678 gives 78 56 34 12.
     */
    public byte[] DWORDToBytes(long n) {
        byte[] b = new byte[4];
        b[0] = (byte)(n & 0xff);
        b[1] = (byte)((n >> 8) & 0xff);
        b[2] = (byte)((n >> 16) & 0xff);
        b[3] = (byte)((n >> 24) & 0xff);

        return b;
    }

    public long getDWORD(byte[] data, int index) {
        // The & 0xFF keeps each byte unsigned, but the shifts run in int. A top byte of 0x80 or
        // more therefore gives a negative int that is sign-extended into the long; for example FF
        // FF FF FF reads as -1.
        long l = (data[index + 3] & 0xFF) << 24 | (data[index + 2] & 0xFF) << 16
                | (data[index + 1] & 0xFF) << 8 | data[index] & 0xFF;
        return l;
    }

    /**
     * Copies bit by bit the byte at index into bits 0-7 and the next byte into bits 8-15. No sign
     * is extended, so the result matches getWORD, from 0 to 65535; for example FF FF gives 65535.
     */
    public int getSignedWORD(byte[] data, int index) {
        int n = 0;
        int mask;
        for (int i = 0; i < 8; i++) {
            mask = 1 << i;
            if ((data[index] & mask) != 0) {
                n |= mask;
            }
        }

        for (int i = 0; i < 8; i++) {
            mask = 1 << i;
            int numberMask = (1 << (i + 8));
            if ((data[index + 1] & mask) != 0) {
                n |= numberMask;
            }
        }

        return n;
    }

    /**
     * Copies length bytes starting at index and throws ArrayIndexOutOfBoundsException if index +
     * length passes the end of b.
     */
    public byte[] getSubArray(byte[] b, int index, int length) {
        byte[] sub = new byte[length];
        int j = 0;

        int lastIndex = index + length;
        for (int i = index; i < lastIndex; i++) {
            sub[j] = b[i];
            j++;
        }

        return sub;
    }

    /**
     * Maps a signed byte value to 0-255; for example -1 becomes 255.
     */
    public int getUnsignedByte(int b) {
        return b & 0xff;
    }

    /**
     * Reads two bytes as an unsigned value, low byte first; for example 34 12 gives 0x1234.
     */
    public int getWORD(byte[] data, int index) {
        return (data[index + 1] & 0xFF) << 8 | data[index] & 0xFF;
    }

    public void insertIntoArray(byte[] sub, byte[] b, int index) {
        System.arraycopy(sub, 0, b, index, sub.length);
    }

    /**
     * Same copy as the three-argument overload, but it takes only length bytes starting at beginIx
     * of source.
     */
    public void insertIntoArray(byte[] source, int beginIx, int length, byte[] dest, int ix) {
        int destIx = ix;
        for (int i = beginIx; i < beginIx + length; i++) {
            dest[destIx] = source[i];
            destIx++;
        }
    }

    /**
     * Reads a binary file from the application assets.
     */
    public byte[] readBinaryFile(Context context, String filename) {
        byte[] b = null;

        b = readBinaryFileAndroid(context, filename);

        return b;
    }

    /**
     * Reads a binary file from the application assets.
     * Returns an empty array on error.
     */
    public byte[] readBinaryFileAndroid(Context context, String filename) {
        byte[] b = null;

        try {
            AssetManager assets = context.getAssets();
            InputStream input = assets.open(filename);
            DataInputStream in = new DataInputStream(new BufferedInputStream(input));

            // The buffer starts at 100000 bytes and grows by 100000 each time it fills, so the
            // next read always has room to request.
            b = new byte[100000];
            int ix = 0;

            int bytesRead = 0;
            // read returns -1 at end of stream, which ends the loop; since only positive counts
            // are added, ix stays the true byte count.
            while (bytesRead != -1) {
                try {

                    bytesRead = in.read(b, ix, b.length - ix);
                    if (bytesRead > 0) {
                        ix += bytesRead;
                    }

                    if (ix >= b.length) {
                        byte[] b2Grow = new byte[b.length + 100000];
                        for (int i = 0; i < b.length; i++) {
                            b2Grow[i] = b[i];
                        }
                        b = b2Grow;
                    }
                } catch (EOFException e) {
                    break;
                }

            }

            // Trims the buffer to the ix bytes actually read, so the length of the result is the
            // file size.
            byte[] b2 = new byte[ix];
            for (int i = 0; i < ix; i++) {
                b2[i] = b[i];
            }
            b = b2;

        } catch (Exception e) {
            Log.e("OfflineJP", "Error reading binary file: " + e.toString());
            Log.e("OfflineJP", "Error: Could not read file '" + filename + "'!");
            // Any failure, including an asset that cannot be opened, yields an empty array instead
            // of null.
            b = new byte[0];
        }

        return b;
    }

    /**
     * Reads a binary file as a class path resource.
     * Returns an empty array if the resource is missing and null on error.
     */
    public byte[] readBinaryFileME(String filename) {

        byte[] b = null;

        try {

            // Looks the name up through the Class of String, so it is resolved by that class's
            // resource lookup; a null stream means the resource was not found.
            InputStream in = "".getClass().getResourceAsStream(filename);
            if (in == null) {
                return new byte[0];
            }

            b = new byte[100000];
            int ix = 0;

            int bytesRead = 0;
            while (bytesRead != -1) {
                try {

                    bytesRead = in.read(b, ix, b.length - ix);
                    if (bytesRead > 0) {
                        ix += bytesRead;
                    } else {
                        // A read of 0 bytes skips the growth check and tries again. A read of -1
                        // also lands here and ends the loop through the while condition.
                        continue;
                    }

                    if (ix >= b.length) {
                        // This reader grows its buffer by 50000 bytes per step, not 100000.
                        byte[] b2Grow = new byte[b.length + 50000];
                        for (int i = 0; i < b.length; i++) {
                            b2Grow[i] = b[i];
                        }
                        b = b2Grow;
                    }

                } catch (EOFException e) {
                    break;
                }
            }

            byte[] b2 = new byte[ix];
            for (int i = 0; i < ix; i++) {
                b2[i] = b[i];
            }
            b = b2;

        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the other two readers, a read failure here gives null, so callers must tell
            // null apart from an empty array.
            b = null;
        }

        return b;
    }

    /**
     * Reads a binary file from the file system.
     * Returns an empty array on error.
     */
    public byte[] readBinaryFileSE(String filename) {
        byte[] b = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(
                    filename)));
            // Reads one byte at a time into a buffer that starts at 1024 bytes and grows by 1024.
            // readByte throws EOFException at end of file, which is the normal exit and the place
            // where the buffer is trimmed.
            b = new byte[1024];
            int ix = 0;

            try {
                while (true) {
                    b[ix] = in.readByte();

                    ix++;

                    if (ix >= b.length) {
                        byte[] b2Grow = new byte[b.length + 1024];
                        for (int i = 0; i < b.length; i++) {
                            b2Grow[i] = b[i];
                        }
                        b = b2Grow;
                    }
                }
            } catch (EOFException e) {

                byte[] b2 = new byte[ix];
                for (int i = 0; i < ix; i++) {
                    b2[i] = b[i];
                }
                b = b2;

            }

        } catch (Exception e) {
            System.err.println("Error reading binary file: " + e.toString());
            System.out.println("Error: Could not read file '" + filename + "'!");
            // A missing or unreadable file gives an empty array.
            b = new byte[0];
        }

        return b;
    }

    /**
     * Copies bits 0-7 of n into b[0] and bits 8-15 into b[1], dropping higher bits including the
     * sign. For example -1 gives FF FF, the same bytes as WORDToBytes(-1).
     */
    public byte[] signedWORDToBytes(int n) {
        byte[] b = new byte[2];
        int mask;

        for (int i = 0; i < 8; i++) {
            mask = 1 << i;
            if ((n & mask) != 0) {
                b[0] |= mask;
            }
        }

        for (int i = 0; i < 8; i++) {
            mask = 1 << i;
            int intMask = (1 << (i + 8));
            if ((n & intMask) != 0) {
                b[1] |= mask;
            }
        }

        return b;
    }

    /**
     * Writes the low byte first; for example 0x1234 gives 34 12.
     */
    public byte[] WORDToBytes(int n) {
        byte[] b = new byte[2];

        b[0] = (byte)(n & 0xff);
        b[1] = (byte)((n >> 8) & 0xff);

        return b;
    }

}
