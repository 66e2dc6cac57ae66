/*
 * Computes the MD5 digest of a string. The constructor feeds the input bytes through update, which
 * buffers partial 64-byte blocks in an Md5State and runs transformBlock on each full block.
 * finalizeDigest appends the padding from buffer and the 8-byte bit length, then writes out the
 * four state words in little-endian order. getHexDigest turns that into 32 lowercase hex digits
 * and caches them.
 */
package unnamed;

public class Md5Hasher {

	/**
	 * Padding source: one 0x80 byte followed by 63 zero bytes, of which finalizeDigest uses only
	 * the first padLen.
	 */
	private byte[] buffer;
	/**
	 * Filled by the first getHexDigest call, so later calls return it without finalizing again.
	 */
	private String hexCache = null;
	private Md5State state;

	public Md5Hasher(String input) {
		buffer = new byte[64];
		buffer[0] = (byte) 0x80;
		state = new Md5State();
		byte[] data = new byte[input.length()];
		// getBytes() uses the platform default charset, so non-ASCII input is hashed in that
		// encoding.
		data = input.getBytes();
		this.update(state, data, 0, data.length);
	}

	/**
	 * Example: rotateLeft(0x80000001, 1) gives 0x00000003, the top bit wrapping round to bit 0.
	 */
	private int rotateLeft(int n, int bits) {
		// rotate n to the left by the given number of bits
		return n << bits | n >>> 32 - bits;
	}

	// Addition of two unsigned 32-bit integers
	private int addUnsigned(int a, int b) {
		// Widens both values to masked longs, adds them and keeps the low 32 bits, which matches
		// int addition with wrap-around; for example, 0xFFFFFFFF + 1 gives 0.
		return (int) ((a & 0xFFFFFFFFL) + (b & 0xFFFFFFFFL) & 0xFFFFFFFFL);
	};

	// The 4 digesting rounds
	private int addThree(int a, int b, int c) {
		return addUnsigned(addUnsigned(a, b), c);
	}

	private int addFour(int a, int b, int c, int d) {
		return addUnsigned(addThree(a, b, c), d);
	}

	/**
	 * Each step computes b + rotateLeft(a + f + x + ac, s), where f is the round's bit function;
	 * here f takes c where b is set and d elsewhere.
	 */
	private int roundOne(int a, int b, int c, int d, int x, int s, int ac) {
		int f = b & c | ~b & d;
		return addUnsigned(rotateLeft(addFour(a, f, x, ac), s), b);
	}

	/**
	 * This round's function takes b where d is set and c elsewhere.
	 */
	private int roundTwo(int a, int b, int c, int d, int x, int s, int ac) {
		int g = b & d | c & ~d;
		return addUnsigned(rotateLeft(addFour(a, g, x, ac), s), b);
	}

	/**
	 * This round's function is the XOR of b, c and d.
	 */
	private int roundThree(int a, int b, int c, int d, int x, int s, int ac) {
		int h = b ^ c ^ d;
		return addUnsigned(rotateLeft(addFour(a, h, x, ac), s), b);
	}

	/**
	 * This round's function is c XOR (b OR NOT d).
	 */
	private int roundFour(int a, int b, int c, int d, int x, int s, int ac) {
		int h = c ^ (b | ~d);
		return addUnsigned(rotateLeft(addFour(a, h, x, ac), s), b);
	}

	private void transformBlock(Md5State state, byte[] block, int offset) {
		int x[];
		int a, b, c, d;

		// a, b, c and d start from the chaining state. Each step rotates their roles and uses one
		// message word, one shift and one constant.
		a = state.digestWords[0];
		b = state.digestWords[1];
		c = state.digestWords[2];
		d = state.digestWords[3];

		// The 64 bytes at offset become the 16 little-endian words that all four rounds read.
		x = bytesToWords(block, 64, offset);

		// Round 1
		a = roundOne(a, b, c, d, x[0], 7, 0xd76aa478); // 1
		d = roundOne(d, a, b, c, x[1], 12, 0xe8c7b756); // 2
		c = roundOne(c, d, a, b, x[2], 17, 0x242070db); // 3
		b = roundOne(b, c, d, a, x[3], 22, 0xc1bdceee); // 4
		a = roundOne(a, b, c, d, x[4], 7, 0xf57c0faf); // 5
		d = roundOne(d, a, b, c, x[5], 12, 0x4787c62a); // 6
		c = roundOne(c, d, a, b, x[6], 17, 0xa8304613); // 7
		b = roundOne(b, c, d, a, x[7], 22, 0xfd469501); // 8
		a = roundOne(a, b, c, d, x[8], 7, 0x698098d8); // 9
		d = roundOne(d, a, b, c, x[9], 12, 0x8b44f7af); // 10
		c = roundOne(c, d, a, b, x[10], 17, 0xffff5bb1); // 11
		b = roundOne(b, c, d, a, x[11], 22, 0x895cd7be); // 12
		a = roundOne(a, b, c, d, x[12], 7, 0x6b901122); // 13
		d = roundOne(d, a, b, c, x[13], 12, 0xfd987193); // 14
		c = roundOne(c, d, a, b, x[14], 17, 0xa679438e); // 15
		b = roundOne(b, c, d, a, x[15], 22, 0x49b40821); // 16

		// Round 2
		a = roundTwo(a, b, c, d, x[1], 5, 0xf61e2562); // 17
		d = roundTwo(d, a, b, c, x[6], 9, 0xc040b340); // 18
		c = roundTwo(c, d, a, b, x[11], 14, 0x265e5a51); // 19
		b = roundTwo(b, c, d, a, x[0], 20, 0xe9b6c7aa); // 20
		a = roundTwo(a, b, c, d, x[5], 5, 0xd62f105d); // 21
		d = roundTwo(d, a, b, c, x[10], 9, 0x02441453); // 22
		c = roundTwo(c, d, a, b, x[15], 14, 0xd8a1e681); // 23
		b = roundTwo(b, c, d, a, x[4], 20, 0xe7d3fbc8); // 24
		a = roundTwo(a, b, c, d, x[9], 5, 0x21e1cde6); // 25
		d = roundTwo(d, a, b, c, x[14], 9, 0xc33707d6); // 26
		c = roundTwo(c, d, a, b, x[3], 14, 0xf4d50d87); // 27
		b = roundTwo(b, c, d, a, x[8], 20, 0x455a14ed); // 28
		a = roundTwo(a, b, c, d, x[13], 5, 0xa9e3e905); // 29
		d = roundTwo(d, a, b, c, x[2], 9, 0xfcefa3f8); // 30
		c = roundTwo(c, d, a, b, x[7], 14, 0x676f02d9); // 31
		b = roundTwo(b, c, d, a, x[12], 20, 0x8d2a4c8a); // 32

		// Round 3
		a = roundThree(a, b, c, d, x[5], 4, 0xfffa3942); // 33
		d = roundThree(d, a, b, c, x[8], 11, 0x8771f681); // 34
		c = roundThree(c, d, a, b, x[11], 16, 0x6d9d6122); // 35
		b = roundThree(b, c, d, a, x[14], 23, 0xfde5380c); // 36
		a = roundThree(a, b, c, d, x[1], 4, 0xa4beea44); // 37
		d = roundThree(d, a, b, c, x[4], 11, 0x4bdecfa9); // 38
		c = roundThree(c, d, a, b, x[7], 16, 0xf6bb4b60); // 39
		b = roundThree(b, c, d, a, x[10], 23, 0xbebfbc70); // 40
		a = roundThree(a, b, c, d, x[13], 4, 0x289b7ec6); // 41
		d = roundThree(d, a, b, c, x[0], 11, 0xeaa127fa); // 42
		c = roundThree(c, d, a, b, x[3], 16, 0xd4ef3085); // 43
		b = roundThree(b, c, d, a, x[6], 23, 0x04881d05); // 44
		a = roundThree(a, b, c, d, x[9], 4, 0xd9d4d039); // 45
		d = roundThree(d, a, b, c, x[12], 11, 0xe6db99e5); // 46
		c = roundThree(c, d, a, b, x[15], 16, 0x1fa27cf8); // 47
		b = roundThree(b, c, d, a, x[2], 23, 0xc4ac5665); // 48

		// Round 4
		a = roundFour(a, b, c, d, x[0], 6, 0xf4292244); // 49
		d = roundFour(d, a, b, c, x[7], 10, 0x432aff97); // 50
		c = roundFour(c, d, a, b, x[14], 15, 0xab9423a7); // 51
		b = roundFour(b, c, d, a, x[5], 21, 0xfc93a039); // 52
		a = roundFour(a, b, c, d, x[12], 6, 0x655b59c3); // 53
		d = roundFour(d, a, b, c, x[3], 10, 0x8f0ccc92); // 54
		c = roundFour(c, d, a, b, x[10], 15, 0xffeff47d); // 55
		b = roundFour(b, c, d, a, x[1], 21, 0x85845dd1); // 56
		a = roundFour(a, b, c, d, x[8], 6, 0x6fa87e4f); // 57
		d = roundFour(d, a, b, c, x[15], 10, 0xfe2ce6e0); // 58
		c = roundFour(c, d, a, b, x[6], 15, 0xa3014314); // 59
		b = roundFour(b, c, d, a, x[13], 21, 0x4e0811a1); // 60
		a = roundFour(a, b, c, d, x[4], 6, 0xf7537e82); // 61
		d = roundFour(d, a, b, c, x[11], 10, 0xbd3af235); // 62
		c = roundFour(c, d, a, b, x[2], 15, 0x2ad7d2bb); // 63
		b = roundFour(b, c, d, a, x[9], 21, 0xeb86d391); // 64

		// Adding the block result back into the chaining state, with int wrap-around, links each
		// block to the blocks before it.
		state.digestWords[0] += a;
		state.digestWords[1] += b;
		state.digestWords[2] += c;
		state.digestWords[3] += d;
	}

	private void update(Md5State state, byte[] data, int offset, int length) {
		if (length - offset > data.length)
			length = data.length - offset;
		byte[] block = state.block;
		// The number of bytes already waiting in state.block. bitCount[0] counts bits, >>> 3 turns
		// that into bytes, and & 0x3f keeps the value below 64.
		int index = state.bitCount[0] >>> 3 & 0x3f;
		// bitCount holds a 64-bit bit length split into low and high words. If the low word wraps,
		// it ends up smaller than the amount added, so one is carried into the high word.
		if ((state.bitCount[0] += length << 3) < length << 3)
			state.bitCount[1]++;
		// length << 3 loses the top three bits of length, so they are added to the high word here.
		state.bitCount[1] += length >>> 29;

		// Bytes still needed to fill the pending block. Example: index 10 and length 100 give
		// partLen 54; 54 bytes complete the block, no further full block fits, and the last 46
		// bytes are buffered at block[0..45].
		int partLen = 64 - index;
		int i = 0;
		if (length >= partLen) {
			for (i = 0; i < partLen; i++)
				block[i + index] = data[i + offset];
			transformBlock(state, block, 0);
			// Processes any further whole 64-byte blocks straight from data, without copying them.
			for (i = partLen; i + 63 < length; i += 64)
				transformBlock(state, data, i);
			index = 0;
		}
		// Leftover bytes wait in state.block, after any bytes already there, until a later call
		// completes the block.
		if (i < length) {
			for (int start = i; i < length; i++) {
				block[index + i - start] = data[i + offset];
			}
		}
	}

	/**
	 * Little-endian: the low byte of each word comes first. length must be a multiple of 4.
	 */
	private byte[] wordsToBytes(int x[], int length) {
		byte buffer[] = new byte[length];
		for (int i = 0, j = 0; i < length; i += 4, j++) {
			buffer[i] = (byte) (x[j] & 0xff);
			buffer[i + 1] = (byte) (x[j] >>> 8 & 0xff);
			buffer[i + 2] = (byte) (x[j] >>> 16 & 0xff);
			buffer[i + 3] = (byte) (x[j] >>> 24 & 0xff);
		}
		return buffer;
	}

	/**
	 * Always fills 16 words. Example: the bytes 01 02 03 04 become 0x04030201.
	 */
	private int[] bytesToWords(byte buffer[], int length, int offset) {
		int[] output = new int[16];
		for (int i = 0, j = 0; i < length; i += 4, j++) {
			output[j] = buffer[i + offset] & 0xff | (buffer[i + 1 + offset] & 0xff) << 8 | (buffer[i + 2 + offset] & 0xff) << 16
					| (buffer[i + 3 + offset] & 0xff) << 24;
		}
		return output;
	}

	private byte[] finalizeDigest() {
		// The bit count is captured before padding, because the padding update calls advance it.
		byte bits[] = this.wordsToBytes(this.state.bitCount, 8);
		int index = this.state.bitCount[0] >>> 3 & 0x3f;
		// Pads the buffered length up to 56 bytes modulo 64, leaving room for the 8 length bytes.
		// For "abc", index 3 gives padLen 53, so 3 + 53 + 8 = 64 bytes, which is one block; index
		// 60 gives padLen 60, which fills two blocks.
		int padLen = index < 56 ? 56 - index : 120 - index;

		this.update(state, buffer, 0, padLen);
		this.update(state, bits, 0, 8);

		return this.wordsToBytes(this.state.digestWords, 16);
	}

	private String toHexString() {
		byte digest[] = this.finalizeDigest();
		StringBuffer digestString = new StringBuffer(digest.length * 2);
		for (int i = 0; i < digest.length; i++) {
			// Adds a leading zero so every byte takes two digits; for example, 0x0a becomes "0a".
			if ((digest[i] & 0xff) < 0x10)
				digestString.append("0");
			digestString.append(Long.toString(digest[i] & 0xff, 16));
		}
		return digestString.toString();
	}

	public byte[] getDigest() {
		return this.finalizeDigest();
	}

	public String getHexDigest() {
		if (this.hexCache == null)
			this.hexCache = this.toHexString();
		return this.hexCache;
	}

}
