/*
 * Unit tests for Convert. The tryParse methods and tryCast return the given default when input
 * fails to parse or has another type. toLong puts its first int in the high 32 bits.
 */
package com.ralvolio.UCMobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Lenient parsing and the id composition used by list adapters.
 */
public class ConvertTest
{
	@Test
	public void parsingFallsBackToDefault()
	{
		assertEquals(Long.valueOf(42), Convert.tryParseLong("42", null));
		assertNull(Convert.tryParseLong("4x", null));
		assertEquals(0L, (long)Convert.tryParseLong(null, 0L));
		assertEquals(Integer.valueOf(5), Convert.tryParseInt("5", null));
		assertNull(Convert.tryParseInt("cpy", null));
		assertEquals(51.5, Convert.tryParseDouble("51.5", null), 0);
		assertNull(Convert.tryParseFloat("", null));
		assertNull(Convert.tryCast("s", Integer.class));
		assertEquals("s", Convert.tryCast("s", String.class));
	}

	@Test
	public void toLongKeepsKindInHighBits()
	{
		// 0x6 << 28 is 0x60000000 and fills the high word; -1 lands as 0xFFFFFFFF in the low word
		// rather than sign-extending.
		assertEquals(0x60000000FFFFFFFFL, Convert.toLong(0x6 << 28, -1));
		assertEquals(5L, Convert.toLong(0, 5));
	}
}
