/*
 * Unit checks of StringExt without Android. Split keeps empty fields and gives an empty array for
 * null, getLong falls back to its default, IntToString pads to a minimum width, and the 14-digit
 * server dates convert both ways.
 */
package com.ralvolio.UCMobile.sys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Protocol value helpers: list splitting, padding, server dates.
 */
public class StringExtTest
{
	@Test
	public void splitKeepsEmptyTokens()
	{
		assertArrayEquals(new String[] { "1", "10", "", "0" }, StringExt.Split("1;10;;0", ';'));
		assertArrayEquals(new String[] { "x" }, StringExt.Split("x", '='));
		// A trailing separator yields a final empty token, unlike String.split, which drops
		// trailing empty strings.
		assertArrayEquals(new String[] { "a", "" }, StringExt.Split("a;", ';'));
		assertEquals(0, StringExt.Split(null, ';').length);
		assertEquals(7L, StringExt.getLong("7", 0));
		assertEquals(0L, StringExt.getLong("x", 0));
		assertEquals("07", StringExt.IntToString(7, 2));
		// The width is only a minimum: 123 keeps its three digits.
		assertEquals("123", StringExt.IntToString(123, 2));
	}

	@Test
	public void serverDates()
	{
		// With the UTC zone passed, the digits are read as UTC, so a UTC calendar gives back the
		// same fields.
		Date d = StringExt.UCDateToDate("20240131235958", false, TimeZone.getTimeZone("UTC"));
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(d);
		assertEquals(2024, c.get(Calendar.YEAR));
		assertEquals(Calendar.JANUARY, c.get(Calendar.MONTH));
		assertEquals(31, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(23, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(58, c.get(Calendar.SECOND));
		// local time both ways
		assertEquals("20240131235958", StringExt.DateToUCDate(StringExt.UCDateToDate("20240131235958", false), false));
	}

	@Test(expected = IllegalArgumentException.class)
	public void badServerDateThrows()
	{
		// A date containing dashes is not the digits-only server form and must throw
		// IllegalArgumentException.
		StringExt.UCDateToDate("2024-01-31", false);
	}
}
