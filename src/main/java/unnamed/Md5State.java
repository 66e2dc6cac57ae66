/*
 * Holds the running MD5 state: the partial input block, the processed length in bits as low and
 * high words, and the four chaining words, which start from the standard MD5 initial values.
 */
package unnamed;

class Md5State {

	byte[] block = new byte[64];
	int[] bitCount = new int[2];
	int[] digestWords = new int[4];

	public Md5State() {
		digestWords[0] = 0x67452301;
		digestWords[1] = 0xefcdab89;
		digestWords[2] = 0x98badcfe;
		digestWords[3] = 0x10325476;
		bitCount[0] = bitCount[1] = 0;
	}
}
