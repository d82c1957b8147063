/*
 * Builds UCCurrentLocation values for the location screen's schedule choices, turns each into a
 * sentence with Umst.UCSetLocation and parses it back with Map to check TILL, TIME,
 * LOCFOLLOWCURRENT and AVAILABLE. The class is its own IUmstLink with a no-op log, so a Umst can
 * be created without a socket. Choices tied to a time read the server clock set through
 * timeServerSet.
 */
package com.ralvolio.UCMobile.ucobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.umst.IUmstLink;
import com.ralvolio.UCMobile.umst.Umst;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

/** The schedule choices of the location screen as UCSetLocation sends them. */
public class ScheduleTest implements IUmstLink
{
	/**
	 * Only the sentence building and the server clock of this Umst are used, so no socket is
	 * attached.
	 */
	private final Umst umst = new Umst(this, null, null);

	@Override
	public void umstLog(boolean isError, String msg)
	{
	}

	private Map sent(UCCurrentLocation l)
	{
		return new Map(umst.UCSetLocation(l));
	}

	@Test
	public void followCalendarUntilChangeUntilNextSchedule()
	{
		Map follow = sent(new UCCurrentLocation());
		assertEquals("0", follow.Get("LOCFOLLOWCURRENT"));
		assertEquals("0", follow.Get("AVAILABLE"));

		UCCurrentLocation l = new UCCurrentLocation();
		l.Till = UCCurrentLocation.LPT_EXT_NEXT_4_HOUR;
		// prepareManual turns the four-hour choice into LPT_UNTIL_CHANGE, which is then sent with
		// LOCFOLLOWCURRENT 1.
		l.prepareManual();
		assertEquals(UCCurrentLocation.LPT_UNTIL_CHANGE, l.Till);
		assertEquals("1", sent(l).Get("LOCFOLLOWCURRENT"));
		assertEquals("1", sent(UCCurrentLocation.createScheduled(UCCurrentLocation.LPT_UNTIL_SCHEDULED, umst, l)).Get("TILL"));
		// createScheduled gives null for LPT_FOLLOW and LPT_UNTIL_DATE.
		assertNull(UCCurrentLocation.createScheduled(UCCurrentLocation.LPT_FOLLOW, umst, l));
		assertNull(UCCurrentLocation.createScheduled(UCCurrentLocation.LPT_UNTIL_DATE, umst, l));
	}

	@Test
	public void intervalEndsAtServerTime()
	{
		long now = System.currentTimeMillis(), hour = 3600000L;
		// Worked case with the server clock two hours ahead: the 30-minute choice must send TIME
		// near now + 2 h + 30 min + 30 s, within 3 s. So the end time is measured on the server's
		// clock, not the device's.
		umst.timeServerSet(new Date(now + 2 * hour));
		Map m = sent(UCCurrentLocation.createScheduled(UCCurrentLocation.LPT_EXT_NEXT_30_MIN, umst));
		assertEquals("2", m.Get("TILL"));
		assertEquals("1", m.Get("LOCFOLLOWCURRENT"));
		long end = StringExt.UCDateToDate(m.Get("TIME"), false).getTime();
		assertTrue(m.Get("TIME"), Math.abs(end - (now + 2 * hour + hour / 2 + 30000)) < 3000);

		umst.timeServerSet(new Date());
		// With the server clock at the device time, "till tomorrow" must end at 00:00:30 of the
		// next local day.
		Calendar midnight = Calendar.getInstance();
		midnight.add(Calendar.DATE, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 30);
		assertEquals(StringExt.DateToUCDate(midnight.getTime(), false),
				UCCurrentLocation.createScheduled(UCCurrentLocation.LPT_EXT_TILL_TOMORROW, umst).Time);
	}
}
