package com.ralvolio.UCMobile.base;

/**
 * Lenient conversions: parsing that falls back to a default instead of throwing, and checked casts.
 */
public class Convert
{
	/** Parses s as a decimal int; null or unparsable text gives def. */
	public static Integer tryParseInt(String s, Integer def)
	{
		try
		{
			return Integer.valueOf(s);
		}
		catch(Exception e)
		{
			return def;
		}
	}

	/** Parses s as a decimal long; null or unparsable text gives def. */
	public static Long tryParseLong(String s, Long def)
	{
		try
		{
			return Long.valueOf(s);
		}
		catch(Exception e)
		{
			return def;
		}
	}

	/** Parses s as a double; null or unparsable text gives def. */
	public static Double tryParseDouble(String s, Double def)
	{
		try
		{
			return Double.valueOf(s);
		}
		catch(Exception e)
		{
			return def;
		}
	}

	/** Parses s as a float; null or unparsable text gives def. */
	public static Float tryParseFloat(String s, Float def)
	{
		try
		{
			return Float.valueOf(s);
		}
		catch(Exception e)
		{
			return def;
		}
	}

	/** o as a T, or null when o is null or of another type. */
	public static <T> T tryCast(Object o, Class<T> cls)
	{
		return cls.isInstance(o) ? cls.cast(o) : null;
	}

	/** Joins two ints into a long: high in the upper 32 bits, low (unsigned) in the lower. */
	public static long toLong(int high, int low)
	{
		return ((long)high << 32) | (low & 0xFFFFFFFFL);
	}
}
