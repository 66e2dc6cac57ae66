package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

public class GlobalUtils {

	public final static String[] columnNames = new String[] { "ts", "area",
			"time", "users", "comf", "qual", "vfd", "from", "to", "zone",
			"ident", "route" };
	public static int defaultWidth = 10;
	public static int defaultHeight = 10;
	public static int defaultMargin = 10;
	public static int defaultPadding = 10;

	/**
	 * Floor of log base 2, e.g. 10 gives 3; zero and negatives log an error and return 0.
	 */
	public static int log2(long i) {
		int l = 0; // Logarithmus
		if (i > 0) {
			while (i != 1) {
				i /= 2; // solange einhalbieren, bis 1 erreicht wird
				l++;
			}
			return l;
		} else {
			Log.e("EjcGlobal", "getLog2 mit ung\u00fcltigem 'value' aufgerufen!");
			return 0;
		}
	}

	public static String padNumber(int v, int length) {
		String i = Integer.toString(v);
		return padLeft(i, length);
	}

	/**
	 * Prefixes a two-digit length, e.g. "abc" becomes "03abc"; a length of 100 or more gives three
	 * digits.
	 */
	public static String lengthPrefixed(String v) {
		StringBuilder s = new StringBuilder(GlobalUtils.zeroPad(v.length(), 2));
		s.append(v);
		return s.toString();
	}

	/**
	 * Erzeugt einen aufgefüllten String aus einer Zahl mit vorgegebener
	 * Stellenzahl
	 */
	private static String zeroPad(int v, int length) {
		String n = Integer.toString(v);

		while (n.length() < length)
			n = "0" + n;

		return n;
	}

	/**
	 * Pads with zeros only; longer input is returned unchanged, and a negative number gets zeros
	 * before the sign.
	 */
	public static String padLeft(String s, int length) {
		String n = s;
		while (n.length() < length)
			n = "0" + n;

		return n;
	}

	/**
	 * Attributes are written only when both arrays are present and equal in length; values and
	 * content are plain text and are escaped for XML.
	 */
	public static String buildXmlElement(String tag, String content,
			String[] attKeys, String[] attValues) {
		String xml = "";

		xml = xml + "<" + tag;
		if (attKeys != null && attValues != null
				&& attKeys.length == attValues.length) {
			for (int i = 0; i < attKeys.length; i++) {
				xml = xml + " " + attKeys[i] + "=\"" + XmlUtil.escape(attValues[i]) + "\"";
			}

		}

		xml = xml + ">";

		if (content != null) {
			xml = xml + XmlUtil.escape(content);
		}

		xml = xml + "</" + tag + ">";

		return xml;
	}

	/**
	 * Speichert den gewählten KVP und die aktuelle Tarifversion in den
	 * SharedPreferences
	 */
	public static void saveActiveKvp(Context context, int userKvp) {
		Log.e("EjcGlobal", "setAktivKvp: " + userKvp);
		SharedPreferences.Editor e = getPrefs(context).edit();
		try {
			e.putInt("ACTIVE_KVP", userKvp);
			e.putString("ACTIVE_TM_VERSION", FareConfig.getInstance(context)
					.getConfigVersion());
		} catch (NumberFormatException ex) {
			Log.e("EjcGlobal", "NumberFormatException in storeTarif");
		}
		e.commit();
	}

	/**
	 * Liest aus den Preferences ab, ob das VBA Layout dem Defaultwert 1
	 * entspricht. Schlägt das Lesen fehl, wird der Defaultwert 1 gespeichert
	 **/
	public static boolean isVbaLayoutDefault(FragmentActivity activity) {
		boolean defaultVbaLayout = true;
		try {
			// A value stored under this key with a different type throws, and the catch then
			// overwrites it with 1.
			defaultVbaLayout = GlobalUtils.getPrefs(activity).getInt(
					"_DEFAULT_VBA_LAYOUT", 1)
					== 1 ? true : false;
		} catch (Exception e) {
			SharedPreferences.Editor sP = GlobalUtils.getPrefs(activity).edit();
			sP.putInt("_DEFAULT_VBA_LAYOUT", 1);
			sP.commit();
		}
		return defaultVbaLayout;
	}

	public static int[] getTariffVersion(Context context) {
		String versionString = GlobalUtils.getPrefs(context).getString(
				"TARIF_STRUKTUR_VERSION", "");
		// An empty stored value splits into one empty part, which fails to parse and leaves {1, 0,
		// 0}; more than three parts overflow the array.
		String[] versions = versionString.split("\\.");
		int[] version = { 1, 0, 0 };
		for (int i = 0; i < versions.length; i++) {
			try {
				version[i] = Integer.parseInt(versions[i]);
			} catch (NumberFormatException e) {
				Log.e("EjcGlobal",
						"Illegal TARIF_STRUKTUR_VERSION TARIF_STRUKTUR_VERSION");
			}
		}
		return version;
	}

	public static boolean[] loadBooleanArray(Context context, String KEY,
			String defaultValue) {
		String[] stringValues = GlobalUtils.getPrefs(context)
				.getString(KEY, defaultValue).split(",");
		boolean[] values = new boolean[stringValues.length];
		for (int j = 0; j < values.length; j++) {
			try {
				values[j] = Boolean.parseBoolean(stringValues[j].trim());
			} catch (Exception e) {
				// Boolean.parseBoolean does not throw, so any text other than "true" reads as
				// false.
				values[j] = true;
			}
		}
		return values;
	}

	/**
	 * @return der Index des niedrigsten gesetzten Bits {1,2,4,8}
	 */
	public static int lowestSetBitIndex(long a) {
		if (a >= 1) {
			long i = 1;
			while ((i & a) != i) {
				i = i * 2;
			}
			return log2(i);
		} else {
			return 0;
		}
	}

	/**
	 * Unknown names return 0, the same as "ts"; names from columnNames are accepted as well as
	 * the older names listed here.
	 */
	public static int indexOfColumn(String column) {
		String[] columns = new String[] { "ts", "area", "time", "user", "comf",
				"qual", "vfd", "von", "nach", "in", "ident", "route" };

		for (int i = 0; i < columns.length; i++) {
			if (column.compareTo(columns[i]) == 0
					|| column.compareTo(columnNames[i]) == 0) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * @param str
	 * @return EXAMPLE: isNumeric("-18967") true
	 **/
	public static boolean isNumeric(String str) {
		boolean result = true;
		try {
			Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			result = false;
		}
		return result;
	}

	/**
	 * The number in str, or 0 when str is no number, e.g. parseInt(" 12") gives 12.
	 */
	public static int parseInt(String str) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
	}

}
