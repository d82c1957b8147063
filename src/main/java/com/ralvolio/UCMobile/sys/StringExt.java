package com.ralvolio.UCMobile.sys;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * String helpers for protocol values: ';'-separated lists and the server's date form
 * yyyyMMddHHmmss.
 */
public class StringExt
{
	public static boolean empty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean notEmpty(String s)
	{
		return s != null && s.length() > 0;
	}

	/**
	 * Splits at every separator, keeping empty tokens: "a;;b;" gives "a", "", "b", "".
	 * null gives an empty array.
	 */
	public static String[] Split(String s, char separator)
	{
		if(s == null) return new String[0];
		ArrayList<String> tokens = new ArrayList<String>();
		int start = 0;
		for(;;)
		{
			int end = s.indexOf(separator, start);
			if(end < 0) break;
			tokens.add(s.substring(start, end));
			start = end + 1;
		}
		tokens.add(s.substring(start));
		return tokens.toArray(new String[tokens.size()]);
	}

	/** Decimal long, or def when s is null or not a number. */
	public static long getLong(String s, long def)
	{
		try
		{
			return Long.parseLong(s);
		}
		catch(Exception e)
		{
			return def;
		}
	}

	/** value in decimal, left-padded with zeros to at least digits characters: (7, 2) gives "07". */
	public static String IntToString(int value, int digits)
	{
		StringBuilder sb = new StringBuilder(String.valueOf(value));
		while(sb.length() < digits) sb.insert(0, '0');
		return sb.toString();
	}

	/** The current local time as "HH:mm:ss", for log lines. */
	public static StringBuilder timeString()
	{
		Calendar c = Calendar.getInstance();
		return new StringBuilder().append(IntToString(c.get(Calendar.HOUR_OF_DAY), 2)).append(':')
			.append(IntToString(c.get(Calendar.MINUTE), 2)).append(':').append(IntToString(c.get(Calendar.SECOND), 2));
	}

	private static SimpleDateFormat format(boolean dateOnly, TimeZone tz)
	{
		SimpleDateFormat f = new SimpleDateFormat(dateOnly ? "yyyyMMdd" : "yyyyMMddHHmmss", Locale.US);
		f.setTimeZone(tz);
		f.setLenient(false);
		return f;
	}

	/** Server date text (local time zone) to a Date; see the TimeZone variant. */
	public static Date UCDateToDate(String s, boolean dateOnly)
	{
		return UCDateToDate(s, dateOnly, TimeZone.getDefault());
	}

	/**
	 * Parses yyyyMMddHHmmss (yyyyMMdd when dateOnly) in the given zone.
	 * @throws IllegalArgumentException when s is null or not such a date
	 */
	public static Date UCDateToDate(String s, boolean dateOnly, TimeZone tz)
	{
		if(s == null) throw new IllegalArgumentException("No date");
		ParsePosition pos = new ParsePosition(0);
		Date d = format(dateOnly, tz).parse(s, pos);
		if(d == null || pos.getIndex() != s.length()) throw new IllegalArgumentException("Bad date: " + s);
		return d;
	}

	/** Formats d as yyyyMMddHHmmss (yyyyMMdd when dateOnly) in the local time zone. */
	public static String DateToUCDate(Date d, boolean dateOnly)
	{
		return format(dateOnly, TimeZone.getDefault()).format(d);
	}
}
