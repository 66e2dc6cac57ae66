/*
 * Converts between millisecond timestamps, packed integers and strings for dates, times and
 * durations, mostly through Calendar and formatters using the default time zone and locale.
 * getDateAsInt and getTimeAsInt produce yyyymmdd and hhmm integers that getStamp reads back into a
 * timestamp. Duration and arrival/departure texts take words and templates from I18n. now()
 * corrects the device clock by a server offset from GlobalDataManager.
 */
package com.ixvatro.common.util;

import com.ixvatro.common.i18n.I18n;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeHelper 
{
	public static final int MS_PER_MIN = 1 * 60 * 1000;
	public static final long MS_PER_HOUR = 60 * MS_PER_MIN; 
	public static final long MS_PER_DAY = 24 * MS_PER_HOUR;
	
	public static String language = "en";

	
	/**
	 * Calendar months start at 0, hence the +1: 5 March 2021 gives 2021*10000 + 3*100 + 5 =
	 * 20210305.
	 */
	public static int getDateAsInt(long date)
	{
		Calendar cal =  Calendar.getInstance();
		cal.setTimeInMillis(date);
		return (cal.get(Calendar.YEAR) * 10 * 1000) + ((cal.get(Calendar.MONTH)+1) * 100) + cal.get(Calendar.DAY_OF_MONTH) ;
	}
	
	/**
	 * Returns null for null or text under 10 characters. An offset must be the last five
	 * characters, as in 2021-03-05T10:15:00+0200; otherwise +0000 is appended so the time is read
	 * as UTC. Non-matching text throws ParseException to the caller.
	 */
	public static Date getDateFromISO8601String(final String dateTime) throws ParseException {
        Date date = null;
        if (dateTime != null && dateTime.length() >= 10) {
            String dateStr;
            if (dateTime.charAt(dateTime.length() - 5) == '+' || dateTime.charAt(dateTime.length() - 5) == '-') {
                dateStr = dateTime;
            } else {
                // Very simple method to assume UTC without offset
                dateStr = dateTime + "+0000";
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            date = formatter.parse(dateStr);
        }
        return date;
    }
	
	/**
	 * The month is printed as given, not shifted: (2021, 3, 5) gives 05.03.2021.
	 */
	public static String getDateString(int year, int month, int day)
	{
		String y = year + "";
		String m = month + "";
		
		if(m.length() < 2)
		{
			m = "0" + m;
		}
		
		String d = day + "";
		
		if(d.length() < 2)
		{
			d = "0" + d;
		}
		
		return d + "." + m + "." + y;
	}
	
	/**
	 * A null format gives the default locale's MEDIUM date, without the time of day.
	 */
	public static String getDateString(long timeStamp, String dateFormat)
	{
		String s = null;
		Calendar cal =  Calendar.getInstance();
		cal.setTimeInMillis(timeStamp);
		if (dateFormat!=null) {
			SimpleDateFormat form = new SimpleDateFormat(dateFormat);
			s = form.format(cal.getTime());
		} else {
			DateFormat form = DateFormat.getDateInstance(DateFormat.MEDIUM);
			s = form.format(cal.getTime());
		}
		return s;
	}
	
	/**
	 * Null or empty formats use the default-style date instance; others go through the pattern
	 * overload.
	 */
	public static String getDateString(long timestamp, String specialFormat, boolean forceSpecialFormat)
	{
		if(specialFormat == null || specialFormat.length() == 0)
		{
			java.text.DateFormat f = java.text.DateFormat.getDateInstance();
			return f.format(new Date(timestamp));
		}
		else
		{
			return getDateString(timestamp, specialFormat);
		}
	}
	
	/**
	 * The date counts as today when year and day of year match now in the default time zone; then
	 * the Today text and a short time follow the title and colon, otherwise a short date and time.
	 */
	public static String getDepartureArrivalDateTime(Date d, boolean isArrival) {
		String retVal = "";

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(d.getTime());
		Calendar today = Calendar.getInstance();
		boolean isToday = (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR));

		if (isArrival) {
			retVal += I18n.get("ArrivalTitle")+":";
		} else {
			retVal += I18n.get("DepartureTitle")+":";
		}
		
		if (isToday) {
			retVal += " "+I18n.get("Today");

			retVal += ", "+DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
		} else {
			retVal += " "+DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(d);
		}
		
		return retVal;
	}

    /**
     * Minutes are truncated and split: 5,700,000 ms is 95 minutes, so h = 1 and m = 35, filled
     * into the <hh> and <mm> slots of the Duration.Format template. Minutes get a leading zero
     * only when hours show, that is when h > 0 or AppConfig's DateTime_AlwaysShowHours is set.
     */
    public static String getDurationString(long duration, boolean forcePatternWithLeadingZeroes) 
    {
    	String template = I18n.get("Duration.Format");
    	
    	long timestamp_min = (duration / 60000L);
        
        long h = (timestamp_min / 60);
        long m = timestamp_min - (h * 60);

        String mm = String.valueOf(m) + "";
        
        if (mm.length() < 2 && (h > 0 || AppConfig.getInstance().DateTime_AlwaysShowHours)) {
        	mm = "0" + mm;
        }
        String hh = String.valueOf(h) + I18n.get("Duration.Hours");
        mm = String.valueOf(mm) + I18n.get("Duration.Minutes");
        
        String time = template.replaceAll("<mm>", mm);
        
        if (forcePatternWithLeadingZeroes) {
        	// hh already carries the hours suffix here, so zeros are added only while that
        	// combined text is under two characters.
        	while (hh.length() < 2) {
        		hh = "0" + hh;
        	}        	
        	time = time.replaceAll("<hh>", hh);
        }
        if (h > 0 || AppConfig.getInstance().DateTime_AlwaysShowHours) {
        	time = time.replaceAll("<hh>", hh);
        }
        
        // Blanks unfilled slots and collapses the double space they leave, so 5 minutes without
        // hours keeps only the minutes part.
        time = time.replaceAll("<hh>", "");
        time = time.replaceAll("<mm>", "");
        time = time.replaceAll("  ", " ");
        
        time = time.trim();
        
        return time;
    }
	
	
	public static String getDurationString(long departure, long arrival, boolean forcePatternWithLeadingZeroes) 
	{
	    final long duration = (arrival - departure);
        return getDurationString(duration, forcePatternWithLeadingZeroes);
	}
	
	/**
	 * 95 minutes gives 01:35; hours are not capped, so 125 hours gives 125:00.
	 */
	public static String getDurationStringJustNumbers(long departure, long arrival) 
	{
	    String retVal = "";
	    long timestamp_min = ((arrival - departure) / 60000L);
	    
	    long h = timestamp_min / 60;
	    retVal += String.format("%02d", h)+":"; 

		long m = timestamp_min % 60;
		retVal += String.format("%02d", m);
	    
        return retVal;
	}
	
	/**
	 * Under one hour m stays the total minutes. With 95 minutes and words the result is in 1 h,
	 * the and text, 35 min; without words it starts with a space. Spans truncating to zero or
	 * fewer minutes, so anything under 60,000 ms, become the Now text.
	 */
	public static String getDurationStringLong(long departure, long arrival, boolean includeWords)
	{
		String retVal = "";
		if (includeWords)
		{
			retVal += "in";
		}
		long timestamp_min = ((arrival - departure) / 60000L);
		
	    long h = timestamp_min / 60;
	    long m = timestamp_min;
	    if (h > 0) {
	        retVal += " "+h+" h";
	        if (includeWords) {
	        	retVal += " "+I18n.get("and");
	        }
	        m = timestamp_min % 60;
	    } 
	    
	    retVal += " "+m+" min";
	    
	    if (timestamp_min <= 0) {
	    	retVal = I18n.get("Now");
	    }
	    
		return retVal;
	}	
	
	/**
	 * Replacements are case-sensitive regexes, so %M (short month of the default locale) and %m
	 * (padded minutes) don't collide. Day and hour are unpadded: 5 March 2021 09:07 with DE and an
	 * English locale gives 5. Mar. 2021 um 9:07 Uhr.
	 */
	public static String getLocalizedDateTime(Date d, String format, boolean withDate)
	{
		String reval = "%d %M. %y at %H:%m";
		if (withDate) {
			if("DE".equalsIgnoreCase(format)) {
				reval = "%d. %M. %y um %H:%m Uhr";
			}
		} else {
			if("DE".equalsIgnoreCase(format)) {
				reval = "%H:%m Uhr";
			} else {
				reval = "%H:%m";
			}
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		String mm = String.valueOf(cal.get(Calendar.MINUTE));
		if (mm.length() < 2) {
			mm = "0" + mm;
		}
		reval = reval.replaceAll("%d", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
		reval = reval.replaceAll("%M",  new DateFormatSymbols().getShortMonths()[cal.get(Calendar.MONTH)]);
		reval = reval.replaceAll("%y", String.valueOf(cal.get(Calendar.YEAR)));
		
		reval = reval.replaceAll("%H", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
		reval = reval.replaceAll("%m", mm);
		
		return reval;
	}
	
	/**
	 * 20210305 and 1405 split into 2021, 3, 5, 14 and 5; any exception gives -1.
	 */
	public static long getStamp(int yyyymmdd, int hhmm) 
    {
        long stamp = 0;
        try 
        {
            int y = yyyymmdd / 10000;
            int m = yyyymmdd % 10000 / 100;
            int d = yyyymmdd % 100;
            int h = hhmm / 100;
            int min = hhmm % 100;

            stamp = DateTimeHelper.getStamp(y, m, d, h, min);
        } 
        catch (Exception e) 
        {
        	System.out.println("Error calculating dateTime: date=" + yyyymmdd + ", time="  + hhmm);
        	e.printStackTrace();
            stamp = -1;
        }
        return stamp;
    }
    
    /**
     * Starts from now and zeroes seconds and milliseconds, so the result is a whole minute. The
     * month is 1-based here. Calendar is lenient by default, so month 13 rolls into January of the
     * next year.
     */
    @SuppressWarnings("static-access")
	public static long getStamp(int year, int month, int day, int hour, int minute)
    {
    	Calendar cal = Calendar.getInstance();
    	cal.set(cal.YEAR, year);
    	cal.set(cal.MONTH, month - 1);
    	cal.set(cal.DAY_OF_MONTH, day);
    	cal.set(cal.HOUR_OF_DAY, hour);
    	cal.set(cal.MINUTE, minute);
    	cal.set(cal.SECOND, 0);
    	cal.set(cal.MILLISECOND, 0);
    	
	  	return cal.getTimeInMillis();
    }

    /**
     * Null or non-numeric text is caught and gives -1.
     */
    public static long getStamp(String yyyymmdd, String hhmm)
    {
    	long stamp = 0;
    	
    	try
    	{
    		int date = Integer.parseInt(yyyymmdd);
    		int time = Integer.parseInt(hhmm);
    		stamp = getStamp(date, time);
    	}
    	catch(Exception e)
    	{
            System.out.println("Error parsing dateTime: date='" + yyyymmdd + "', time='"  + hhmm + "'");
    		stamp = -1;
    	}
    	
    	return stamp;
    }
    
	public static String getTimeAndOptionalDateString(long timestamp) {
		boolean isTodaysEntry = false;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		Calendar today = Calendar.getInstance();
		isTodaysEntry = (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR));
		if (isTodaysEntry) {
			return getTimeString(timestamp, null);
		} else {
			String date = getDateString(timestamp, null, false);
			String time = getTimeString(timestamp, null);
			return date +" "+ time;
		}
	}
	
	/**
	 * 14:05 gives 1405.
	 */
	public static int getTimeAsInt(long timestamp)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		return cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
	}
	
	/**
	 * Adds one zero at most: 9:05 becomes 09:05.
	 */
	public static String getTimeString(long timestamp, boolean addLeadingZero, String timeFormat) {
		String s = getTimeString(timestamp, timeFormat);
		if (addLeadingZero && s.length() < 5) {
			s = "0" + s;
		}
		return s;
	}
	
	/**
	 * Without a pattern, exactly Locale.GERMANY gets HH:mm; others get Android's time format for
	 * GlobalDataManager's context, which follows the device 12/24-hour setting, or the SHORT
	 * instance if that is null.
	 */
	public static String getTimeString(long timestamp, String timeFormat) 
	{
		String s = null;
        if (timeFormat!=null && timeFormat.length() > 0) 
        {
        	SimpleDateFormat form = new SimpleDateFormat(timeFormat);
        	s = form.format(new Date(timestamp));
        } 
        else 
        {
        	Locale loc = Locale.getDefault();
        	if (loc.equals(Locale.GERMANY)) 
        	{
            	SimpleDateFormat form = new SimpleDateFormat("HH:mm");
            	s = form.format(new Date(timestamp));
        	} 
        	else 
        	{
        		DateFormat tf =  android.text.format.DateFormat.getTimeFormat(GlobalDataManager.getInstance().getContext());
        		s = tf != null ? tf.format(new Date(timestamp)) : java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(new Date(timestamp));
        	}
        }
    	
    	return s;
	}
    
    /**
     * Hours stay unpadded: 9:05:03.
     */
    @SuppressWarnings("static-access")
	public static String getTimeStringHHMMSS(long timestamp) 
    {
    	Calendar now = Calendar.getInstance();
    	now.setTimeInMillis(timestamp);
        int h = now.get(Calendar.HOUR_OF_DAY);
        int m = now.get(Calendar.MINUTE);
        String mm = String.valueOf(m) + "";
        if (mm.length() < 2) {
        	mm = "0" + mm;
        }
        int s = now.get(Calendar.SECOND);
        String ss = String.valueOf(s) + "";
        if (ss.length() < 2) {
        	ss = "0" + ss;
        }
        
        return String.valueOf(h) + ":" + mm + ":" + ss;
    }
    
    /**
     * Milliseconds are unpadded, so 7 ms prints as 9:05:03.7.
     */
    @SuppressWarnings("static-access")
	public static String getTimeStringLong(long timestamp) 
    {
    	Calendar now = Calendar.getInstance();
    	now.setTimeInMillis(timestamp);
        int h = now.get(Calendar.HOUR_OF_DAY);
        int m = now.get(Calendar.MINUTE);
        String mm = String.valueOf(m) + "";
        if (mm.length() < 2) {
        	mm = "0" + mm;
        }
        int s = now.get(Calendar.SECOND);
        String ss = String.valueOf(s) + "";
        if (ss.length() < 2) {
        	ss = "0" + ss;
        }
        
        int ms = now.get(Calendar.MILLISECOND);
        
        return String.valueOf(h) + ":" + mm + ":" + ss + "." + String.valueOf(ms);
    }
    
    /**
     * Equal MEDIUM date strings in the default locale and time zone mean the same day.
     */
    public static boolean isSameDay(long date1, long date2) {
    	String s1 = DateTimeHelper.getDateString(date1, null);
    	String s2 = DateTimeHelper.getDateString(date2, null);
    	return s1.equals(s2);
    }

    public static long ms2min(long timestamp) {
    	return timestamp / 60000L;
    }
    
    /**
     * The stored value is read as device time minus server time. If reading or unboxing it throws,
     * the difference stays 0 and plain device time is returned.
     */
    public static long now()
    {
    	long diff = 0;
    	try
    	{
    		diff = (Long)(GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference"));
    	}
    	catch(Exception e)
    	{}
    	
    	return System.currentTimeMillis() - diff;
    }
	
    public static long parseDate(String date)
    {
    	return parseDate(date, "yyyyMMdd-HHmm");
    }

    /**
     * A ParseException is printed and reported as -1.
     */
    public static long parseDate(String dateStr, String format)
    {
    	SimpleDateFormat form = new SimpleDateFormat(format);
    	
		try 
		{
			Date date = form.parse(dateStr);
			return date.getTime();
		} 
		catch (ParseException e) 
		{
			e.printStackTrace(); 
		}
    	
    	return -1;
    }
    
    /**
     * Takes the text between the first ( and first ). With a sign, the last four characters are
     * the offset, in whole hours only since 0530 / 100 = 5; it is added for + and subtracted
     * otherwise: 1000+0200 gives 1000 + 7,200,000 = 7,201,000.
     */
    public static long parseJSONDate(String jsonDateStr)
    {
        int first = jsonDateStr.indexOf("(")+1;
        int last = jsonDateStr.indexOf(")");
        String timestamp = jsonDateStr.substring(first, last);

        if(timestamp.indexOf("+") > -1 || timestamp.indexOf("-") > -1) 
        {
            //+0200
            String timezone = timestamp.substring(timestamp.length() - 4, timestamp.length());
            String time = timestamp.substring(0, timestamp.length() - 5);
            long timeZoneOffset = Integer.parseInt(timezone) / 100 * MS_PER_HOUR;
            long result = Long.parseLong(time);
            if(timestamp.indexOf("+") > -1) 
            {
            	result+= timeZoneOffset;
            } 
            else 
            {
            	result-= timeZoneOffset;
            }

            return result;
        }
        else
        {
        	return Long.parseLong(timestamp);
        }
    }

    /**
     * Appending 000 as text multiplies seconds by 1000: 1614950700 gives /Date(1614950700000)/.
     */
    public static String jsonDate(long date, boolean asSeconds) {
    	if (asSeconds) {
    		return "/Date(" + date + "000)/";
    	} else {
    		return "/Date(" + date + ")/";
    	}
    }
    
}
