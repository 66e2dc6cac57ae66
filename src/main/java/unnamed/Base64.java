/*
 * Encodes bytes to standard Base64 text with '=' padding and decodes such text back to bytes.
 * encodeBytes takes the input three bytes at a time and turns each group into four alphabet
 * characters through encode3to4. decode collects four usable characters at a time and turns each
 * group back into up to three bytes through decode4to3. ALPHABET maps a six-bit value to a
 * character, and DECODABET maps a character code to a value or a negative class code. No state is
 * kept between calls.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Base64 encoder/decoder
 */
public class Base64
{

    /**
     * Sixty-four characters indexed by a six-bit value from 0 to 63.
     */
    private final static byte[] ALPHABET = {(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F',
            (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N',
            (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V',
            (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd',
            (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l',
            (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't',
            (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1',
            (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
            (byte) '+', (byte) '/'};

    /**
     * Indexed by a seven-bit character code: 0 to 63 are six-bit digits, -1 marks a character that
     * decode keeps, -5 one that it skips, and -9 one that makes decode fail.
     */
    private final static byte[] DECODABET = {-9, -9, -9, -9, -9, -9, -9, -9, -9,
            -5, -5,
            -9, -9,
            -5,
            -9, -9, -9, -9, -9, -9, -9, -9, -9,
            -9, -9, -9, -9, -9, -9, -9, -9, -9,
            -5,
            -9, -9, -9, -9, -9, -9, -9, -9, -9, -9,
            62,
            -9, -9, -9,
            63,
            52, 53, 54, 55, 56, 57, 58, 59, 60, 61,
            -9, -9, -9,
            -1,
            -9, -9, -9,
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
            13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
            -9, -9, -9, -9, -9, -9,
            26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
            39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51,
            -9, -9, -9, -9};

    /**
     * Each character's six-bit value goes to bit 18, 12, 6 or 0 of a 24-bit int, and the bytes are
     * read back from bits 16, 8 and 0. An '=' in third place gives one byte, in fourth place two,
     * otherwise three. For example, "TQ==" gives 19 and 16, so outBuff is 0x4D0000 and the single
     * byte is 0x4D. The return value is the number of bytes written.
     */
    private static int decode4to3(byte[] source, int offset, byte[] destination, int destOffset)
    {

        int outBuff = ((DECODABET[source[offset]] & 0xFF) << 18) | ((DECODABET[source[offset + 1]] & 0xFF) << 12);

        if(source[offset + 2] == '=')
        {
            outBuff |= (DECODABET[source[offset]] & 0xff) << 18 | (DECODABET[source[offset + 1]] & 0xff) << 12;
            destination[destOffset] = (byte) (outBuff >>> 16);
            return 1;
        }
        else if(source[offset + 3] == '=')
        {
            outBuff |= (DECODABET[source[offset]] & 0xff) << 18 | (DECODABET[source[offset + 1]] & 0xff) << 12 |
                    (DECODABET[source[offset + 2]] & 0xff) << 6;
            destination[destOffset] = (byte) (outBuff >>> 16);
            destination[destOffset + 1] = (byte) (outBuff >>> 8);
            return 2;
        }
        else
        {
            outBuff |= (DECODABET[source[offset]] & 0xff) << 18 | (DECODABET[source[offset + 1]] & 0xff) << 12 |
                    (DECODABET[source[offset + 2]] & 0xff) << 6 | (DECODABET[source[offset + 3]] & 0xff);
            destination[destOffset] = (byte) (outBuff >> 16);
            destination[destOffset + 1] = (byte) (outBuff >> 8);
            destination[destOffset + 2] = (byte) outBuff;
            return 3;
        }
    }

    /**
     * A null array throws NullPointerException on source.length.
     */
    public static String encodeToString(byte[] source)
    {
        return encodeBytes(source, 0, source.length);
    }

    /**
     * The text becomes bytes through the platform default charset before it is decoded.
     */
    public static byte[] decode(String encoded)
    {
        byte[] s = encoded.getBytes();
        return decode(s, 0, s.length);
    }

    /**
     * Characters whose class is below -5 stop the decode, print a message to System.err and return
     * null. Skipped characters don't count toward a group. Fewer than four kept characters left at
     * the end are dropped, and decoding stops after a group that ends in '='.
     */
    public static byte[] decode(byte[] encoded, int offset, int len)
    {
        // An upper bound of three bytes per four characters, so 8 characters give 6. Skipped
        // characters and padding only shorten the real output, which is trimmed at the end.
        int len34 = len * 3 / 4;
        byte[] outBuff = new byte[len34];
        int outBuffPosn = 0;

        byte[] b4 = new byte[4];
        int b4Posn = 0;
        byte sbiCrop = 0;
        byte sbiDecode = 0;
        for(int i = offset; i < offset + len; i++)
        {
            // The mask keeps the index non-negative even for bytes with the high bit set, which
            // Java holds as negative values.
            sbiCrop = (byte) (encoded[i] & 0x7f); // Only the low seven bits
            sbiDecode = DECODABET[sbiCrop];

            // Only the raw character is stored, because decode4to3 looks up its value again.
            // Classes from -5 to -2 pass without effect.
            if(sbiDecode >= -5)
            {
                if(sbiDecode >= -1)
                {
                    b4[b4Posn++] = sbiCrop;
                    if(b4Posn > 3)
                    {
                        outBuffPosn += decode4to3(b4, 0, outBuff, outBuffPosn);

                        // Only the fourth character of a completed group is checked, so "TQ=="
                        // ends the loop and any text after it is ignored.
                        if(sbiCrop == '=')
                            break;

                        b4Posn = 0;
                    }
                }
            }
            else
            {
                System.err.println("Bad Base64 input character at " + i + ": " + encoded[i] + "(decimal)");
                return null;
            }
        }

        byte[] out = new byte[outBuffPosn];
        System.arraycopy(outBuff, 0, out, 0, outBuffPosn);
        return out;
    }

    /**
     * Shifting left by 24 and then unsigned right drops the sign extension of negative bytes, so
     * 0xFF becomes 0xFF0000. For "Man", inBuff is 0x4D616E, and the six-bit groups 19, 22, 5 and
     * 46 give "TWFu". Each missing byte becomes '=', and a numSigBytes outside 1 to 3 writes
     * nothing.
     */
    private static byte[] encode3to4(byte[] source, int srcOffset, int numSigBytes, byte[] dest, int destOffset)
    {
        int inBuff = (numSigBytes > 0 ? ((source[srcOffset] << 24) >>> 8) : 0)
                | (numSigBytes > 1 ? ((source[srcOffset + 1] << 24) >>> 16) : 0)
                | (numSigBytes > 2 ? ((source[srcOffset + 2] << 24) >>> 24) : 0);

        switch(numSigBytes)
        {
            case 3:
                dest[destOffset] = ALPHABET[inBuff >>> 18];
                dest[destOffset + 1] = ALPHABET[(inBuff >>> 12) & 0x3f];
                dest[destOffset + 2] = ALPHABET[(inBuff >>> 6) & 0x3f];
                dest[destOffset + 3] = ALPHABET[inBuff & 0x3f];
                break;

            case 2:
                dest[destOffset] = ALPHABET[inBuff >>> 18];
                dest[destOffset + 1] = ALPHABET[(inBuff >>> 12) & 0x3f];
                dest[destOffset + 2] = ALPHABET[(inBuff >>> 6) & 0x3f];
                dest[destOffset + 3] = '=';
                break;

            case 1:
                dest[destOffset] = ALPHABET[inBuff >>> 18];
                dest[destOffset + 1] = ALPHABET[(inBuff >>> 12) & 0x3f];
                dest[destOffset + 2] = '=';
                dest[destOffset + 3] = '=';
                break;
        }

        return dest;
    }

    /**
     * Whole groups of three are encoded first, then one padded group for a remainder of one or two
     * bytes. For len 5, the buffer is 5*4/3 = 6 plus 4 = 10 bytes. The loop writes 4 characters
     * for bytes 0 to 2, the tail writes 4 more for bytes 3 and 4, and e ends at 8, so only 8
     * characters become the string.
     */
    public static String encodeBytes(byte[] source, int offset, int len)
    {
        int off3 = len * 4 / 3;
        byte[] outBuff = new byte[off3 + (len % 3 > 0 ? 4 : 0)];

        int d = 0;
        int e = 0;
        // The loop runs while at least three bytes remain: with len 3, d=0 passes and d=3 stops.
        int len2 = len - 2;
        int lineLength = 0;

        for(; d < len2; d += 3, e += 4)
        {
            encode3to4(source, d + offset, 3, outBuff, e);
            lineLength += 4;
        }

        if(d < len)
        {
            encode3to4(source, d + offset, len - d, outBuff, e);
            e += 4;
        }

        String encodedData;
        try
        {
            encodedData = new String(outBuff, 0, e, "UTF-8");
        }
        catch(UnsupportedEncodingException uee)
        {
            encodedData = new String(outBuff, 0, e);
        }

        return encodedData;
    }
}
