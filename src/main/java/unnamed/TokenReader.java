package unnamed;

/**
 * Reads the fields of a stored ticket string front to back: fixed-width numbers, one-character
 * flags and strings with a two-digit length in front (see GlobalUtils.lengthPrefixed).
 */
public class TokenReader {

	private String text;
	private int pos = 0;

	public TokenReader(String text) {
		this.text = text == null ? "" : text;
	}

	/**
	 * The next count characters; throws IndexOutOfBoundsException past the end.
	 */
	public String readString(int count) {
		// pos advances only when the substring succeeds.
		String s = text.substring(pos, pos + count);
		pos += count;
		return s;
	}

	/**
	 * A string written with a two-digit length in front, e.g. "03abc" gives "abc".
	 */
	public String readString() {
		// The two-digit length limits a string to 99 characters.
		return readString(readInt(2));
	}

	public String nextToken() {
		return readString();
	}

	/**
	 * A number written with the given number of digits, e.g. readInt(2) of "07" gives 7.
	 */
	public int readInt(int width) {
		return Integer.parseInt(readString(width).trim());
	}

	/**
	 * Like readInt(width), but gives defaultValue when fewer than width characters are left or
	 * they are no number.
	 */
	public int readInt(int width, int defaultValue) {
		// Only a short tail leaves pos unchanged. A non-numeric field has already been consumed by
		// the time the default is returned.
		if (pos + width > text.length()) {
			return defaultValue;
		}
		try {
			return readInt(width);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * One character: '1' is true, anything else false.
	 */
	public boolean readFlag() {
		// Throws at the end of the text, like readString.
		return readString(1).charAt(0) == '1';
	}
}
