package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import de.norlalin.htd.android.lib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

@SuppressLint("SimpleDateFormat")
public class DateUtil {

	/*
	 * Takes a value of the form yyyy-MM-dd'T'HH:mm:ss (optionally with zone)
	 * or yyyy-MM-dd and transforms it into a Calendar object
	 */

	public static Calendar parseXmlDate(String s) {

		Calendar cal;
		try {
			Date date;
			// The layout is picked by string length alone, so a 19-character value with 'T' at
			// index 10 uses the zoneless pattern; anything unmatched falls back to the current
			// time instead of failing.
			if (s.length() == 20 && s.charAt(10) == 'T' && s.charAt(19) == 'Z') {
				s = s.substring(0, 19) + "+0000";
			} else if (s.length() == 25 && s.charAt(10) == 'T' && s.charAt(22) == ':') {
				s = s.substring(0, 22) + s.substring(23);
			}
			if (s.length() == 19 && s.charAt(10) == 'T') {
				date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(s);
			} else if (s.length() == 24) {
				// A length of 24 fits a numeric offset such as "2014-05-01T10:00:00+0200"; a colon
				// offset or a trailing Z is rewritten into this form above.
				date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(s);
			} else if (s.length() == 16 || s.length() == 10) {
				// Lengths 16 and 10 are both read as date only; SimpleDateFormat.parse stops after
				// the date, so the rest of a 16-character value is ignored.
				date = new SimpleDateFormat("yyyy-MM-dd").parse(s);
			} else {
				Log.e("DateUtil", "parseXMLDateFormats - neither format found");
				date = new Date();
			}
			cal = Calendar.getInstance();
			cal.setTime(date);
		} catch (Exception e) {
			Log.e("DateUtil", "parseXMLDateFormats(" + s + ") failed");
			cal = null;
		}
		return cal;
	}

	/**
	 * Returns null when the text does not parse or is null; the exception is caught and only
	 * logged.
	 */
	public static Date parseGermanDate(String s) {
		Date date = null;
		try {
			date = new SimpleDateFormat("dd.MM.yyyy").parse(s);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			date = cal.getTime();
		} catch (Exception e) {
			Log.e("DateUtil", "parseDateFormats(" + s + ") failed");
		}
		return date;
	}

	/**
	 * Positive when the second calendar is later; rounds to the nearest minute, so 90 seconds gives
	 * 2 and 29 seconds gives 0.
	 */
	public static long minutesBetween(Calendar start, Calendar end) {
		double dauer = end.getTimeInMillis() - start.getTimeInMillis();
		dauer = Math.round(dauer / 60000);
		return (long) dauer;
	}

	/*
	 * Takes a DateTime object and transforms it into a String of the following
	 * form: yyyy-MM-dd'T'HH:mm:ss
	 */

	public static String formatIsoDateTime(Calendar dateTime) {
		String xmlDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
				.format(dateTime.getTime());

		return xmlDateTime;
	}

	/*
	 * Takes a DateTime object and transforms it into a String of the following
	 * form: dd.MM.yyyy
	 */

	public static String formatGermanDate(Calendar dateTime) {
		String germanDate = new SimpleDateFormat("dd.MM.yyyy").format(dateTime.getTime());

		return germanDate;
	}

	/*
	 * Takes a DateTime object and transforms it into a String of the following
	 * form: dd.MM.yyyy HH:mm
	 */
	public static String formatDateTime(Calendar dateTime) {
		String germanDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm")
				.format(dateTime.getTime());

		return germanDateTime;
	}

	public static String formatDateTimeSeconds(Calendar dateTime) {
		String germanDateTime = new SimpleDateFormat(
				"dd.MM.yyyy HH:mm:ss").format(dateTime.getTime());

		return germanDateTime;
	}

	/*
	 * Takes a Calendar object and transforms it into a String of the following
	 * form: MM/yyyy
	 */
	public static String formatMonthYear(Calendar dateTime) {
		String germanDateTime = new SimpleDateFormat("MM/yyyy").format(dateTime
				.getTime());

		return germanDateTime;
	}

	/*
	 * Takes a Date object and transforms it into a String of the following
	 * form: MM/yyyy
	 */

	public static String formatMonthYear(Date date) {
		String germanDateTime = new SimpleDateFormat("MM/yyyy").format(date);
		return germanDateTime;
	}

	/**
	 * Result is in yyyy-MM-dd form, not German form, despite the local name; e.g. any day in
	 * February 2024 gives "2024-02-29".
	 */
	public static String formatLastDayOfMonth(Date dateTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		cal.set(Calendar.DAY_OF_MONTH,
				cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		String germanDateTime = new SimpleDateFormat("yyyy-MM-dd").format(cal
				.getTime());

		return germanDateTime;
	}

	public static String formatTime(Calendar time) {
		String germanTime = new SimpleDateFormat("HH:mm").format(time.getTime());

		return germanTime;
	}

	/**
	 * A null input returns null, an unknown length returns the current time, and a parse failure
	 * also returns the current time.
	 */
	public static Date parseExpireDate(String s){
		Date date = new Date();
		if (s == null) return null;
		SimpleDateFormat sdf = null;
		if (s.length() == "yyyy-MM-dd".length()){
			sdf = new SimpleDateFormat("yyyy-MM-dd");
		} else if (s.length() == "MM/yyyy".length()){
			sdf = new SimpleDateFormat("MM/yyyy");
		} else if (s.length() == "yyyy-MM-dd+HH:mm".length()){
			// The literal '+' must match exactly, and hh is the 12-hour field, so the time part is
			// parsed as a 1 to 12 hour value.
			sdf = new SimpleDateFormat("yyyy-MM-dd'+'hh:mm");
		} else {
			return date;
		}

		try {
			date = sdf.parse(s);
		} catch (ParseException e) {
			Log.e("DateUtil", "transformExpireDateFromStringToDate(" + s + ") failed", e);
		}
		return date;
	}

	/**
	 * If parsing fails the current month is used, so the result is always the last day of some
	 * month and never null.
	 */
	public static Date parseMonthYearToLastDay(String s){
		SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy");

		Date date = new Date();
		try {
			date = sdf.parse(s);
		} catch (ParseException e) {
			Log.e("DateUtil", "transformExpireDateFromShowToSendDate(" + s + ") failed", e);
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Time of day stays at midnight from the parse, so the result is the start of the last
		// day, not its end.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));

		return cal.getTime();

	}

	/**
	 * Keys are zero-based month numbers as strings, matching Calendar.MONTH, so "0" is January.
	 */
	public static Hashtable getMonthNames(Context con) {
		Hashtable monthNames = new Hashtable();
		monthNames.put("0", con.getString(R.string.lbl_Jan));
		monthNames.put("1", con.getString(R.string.lbl_Feb));
		monthNames.put("2", con.getString(R.string.lbl_Mar));
		monthNames.put("3", con.getString(R.string.lbl_Apr));
		monthNames.put("4", con.getString(R.string.lbl_Mai));
		monthNames.put("5", con.getString(R.string.lbl_Jun));
		monthNames.put("6", con.getString(R.string.lbl_Jul));
		monthNames.put("7", con.getString(R.string.lbl_Aug));
		monthNames.put("8", con.getString(R.string.lbl_Sep));
		monthNames.put("9", con.getString(R.string.lbl_Okt));
		monthNames.put("10", con.getString(R.string.lbl_Nov));
		monthNames.put("11", con.getString(R.string.lbl_Dez));
		return monthNames;
	}

	/**
	 * Builds the same dd.MM.yyyy text as formatGermanDate without a SimpleDateFormat, working
	 * directly on the calendar's fields.
	 */
	public static String formatGermanDate2(Calendar dateTime) {
		StringBuilder sb = new StringBuilder();
		sb.append(GlobalUtils.padNumber(dateTime.get(Calendar.DAY_OF_MONTH), 2));
		sb.append(".");
		// months are 0 based
		sb.append(GlobalUtils.padNumber(dateTime.get(Calendar.MONTH) + 1, 2));
		sb.append(".");
		sb.append(GlobalUtils.padNumber(dateTime.get(Calendar.YEAR), 4));
		return sb.toString();
	}

	public static String formatTime2(Calendar time) {
		StringBuilder sb = new StringBuilder();
		sb.append(GlobalUtils
				.padNumber(time.get(Calendar.HOUR_OF_DAY), 2));
		sb.append(":");
		sb.append(GlobalUtils
				.padNumber(time.get(Calendar.MINUTE), 2));

		return sb.toString();
	}

	public static String formatIsoDate(Calendar dateTime) {
		StringBuilder sb = new StringBuilder();
		sb.append(GlobalUtils.padNumber(dateTime.get(Calendar.YEAR), 4));
		sb.append("-");
		// months are 0 based
		sb.append(GlobalUtils.padNumber(dateTime.get(Calendar.MONTH) + 1, 2));
		sb.append("-");
		sb.append(GlobalUtils.padNumber(
				dateTime.get(Calendar.DAY_OF_MONTH), 2));
		return sb.toString();
	}

}
