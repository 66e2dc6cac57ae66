package unnamed;

/**
 * Brings phone numbers into the national form the server expects, e.g. "+49 151/123-45" gives
 * "015112345".
 */
public class IntParser {

	/**
	 * Drops every character but digits; a leading +49 or 0049 becomes 0, any other leading + or
	 * international prefix is kept as 00.
	 */
	public static String normalizeNumber(String number) {
		if (number == null) {
			return "";
		}
		String s = number.trim();
		// The plus must be noted before the strip below removes it. Otherwise "+49…" could not be
		// told apart from a national "49…".
		boolean plus = s.startsWith("+");
		s = s.replaceAll("[^0-9]", "");
		if (plus) {
			s = "00" + s;
		}
		if (s.startsWith("0049")) {
			s = "0" + s.substring(4);
		}
		return s;
	}
}
