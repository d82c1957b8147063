/*
 * Checks that UCCallHistory.toString shows the hour and minutes of its yyyyMMddHHmmss Date, and
 * that UMDesktop.fromInt returns each enum value from its getInt.
 */
package com.ralvolio.UCMobile.ucobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvolio.UCMobile.UCMobileRC;

import org.junit.Test;

/** How call-log entries and desktop types read back from the server's values. */
public class UcObjectsTest
{
	@Test
	public void aCallLogEntryShowsItsHourAndMinutes()
	{
		UCCallHistory c = new UCCallHistory(UCMobileRC.instance);
		c.Number = "2201";
		c.CallerId = "Ben Cole";
		c.Incoming = true;
		c.Date = "20250303091500";
		c.Duration = 65;
		String s = c.toString();
		// A Date whose time part is 091500 must show as " 09:15, ".
		assertTrue(s, s.contains(" 09:15, "));
	}

	@Test
	public void everyDesktopTypeComesBackFromItsValue()
	{
		for (UMDesktop d : UMDesktop.values())
			assertEquals(d, UMDesktop.fromInt(d.getInt()));
	}
}
