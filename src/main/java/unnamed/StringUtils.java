package unnamed;

import java.text.Normalizer;

/**
 * Small string helpers used throughout the ticket library.
 */
public class StringUtils {

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	/**
	 * True when the string holds at least one character that is not white space.
	 */
	public static boolean hasText(String s) {
		// trim drops only characters up to U+0020, so a string holding just a no-break space still
		// counts as text.
		return s != null && s.trim().length() > 0;
	}

	/**
	 * Escapes the characters that HTML gives a meaning to, so a value can be put into a page.
	 */
	public static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				b.append("&amp;");
				break;
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '"':
				b.append("&quot;");
				break;
			case '\'':
				// The apostrophe gets the numeric form &#39;.
				b.append("&#39;");
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Plain ASCII form of a text: German umlauts become ae/oe/ue, sharp s becomes ss and other
	 * accents are dropped, e.g. "Straßenbahn Köln" gives "Strassenbahn Koeln".
	 */
	public static String normalize(String s) {
		if (s == null) {
			return "";
		}
		// Umlauts and sharp s must be replaced before NFD. Once decomposed, ä would become a plus
		// a dropped mark and give "a" instead of "ae".
		String r = s.replace("\u00e4", "ae").replace("\u00f6", "oe").replace("\u00fc", "ue")
				.replace("\u00c4", "Ae").replace("\u00d6", "Oe").replace("\u00dc", "Ue")
				.replace("\u00df", "ss");
		r = Normalizer.normalize(r, Normalizer.Form.NFD);
		// Removes the marks NFD split off and every other non-ASCII character. So "é" gives "e",
		// and a sign with no ASCII base disappears.
		return r.replaceAll("[^\\p{ASCII}]", "");
	}

	/**
	 * Splits "major.minor.patch" into three parts; missing parts are "0".
	 */
	public static String[] splitVersion(String version) {
		String[] result = { "0", "0", "0" };
		if (version != null) {
			// Parts past the third are ignored and empty parts stay "0", e.g. "1..4.9" gives {"1",
			// "0", "4"}.
			String[] parts = version.trim().split("\\.");
			for (int i = 0; i < parts.length && i < 3; i++) {
				if (parts[i].length() > 0) {
					result[i] = parts[i];
				}
			}
		}
		return result;
	}

	/**
	 * "3.12.1" gives {3, 12, 1}; missing or non-numeric parts count as 0.
	 */
	public static int[] parseVersion(String version) {
		String[] parts = splitVersion(version);
		int[] result = new int[3];
		for (int i = 0; i < 3; i++) {
			try {
				// A part too large for int also throws NumberFormatException and counts as 0.
				result[i] = Integer.parseInt(parts[i].trim());
			} catch (NumberFormatException e) {
				result[i] = 0;
			}
		}
		return result;
	}
}
