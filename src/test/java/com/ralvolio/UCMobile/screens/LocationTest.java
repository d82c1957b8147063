package com.ralvolio.UCMobile.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralvolio.UCMobile.AppHarness;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ucserver.Directory.Mailbox;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LocationTest
{
	private AppHarness h;

	@Before
	public void setUp() throws Exception
	{
		h = AppHarness.start();
	}

	@After
	public void tearDown()
	{
		h.stop();
	}

	/** The location screen's row with this text (null when none). */
	private View row(String text)
	{
		ListView list = h.views(ListView.class).get(0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (AppHarness.textsUnder(row).stream().anyMatch(t -> t.startsWith(text)))
				return row;
		}
		return null;
	}

	private boolean checked(String text)
	{
		return row(text).findViewById(R.id.checked).getVisibility() == View.VISIBLE;
	}

	/** Taps the row and waits for the LOCATIONCHANGED sentences it brings (the push, the read-back). */
	private void set(String text, int changes)
	{
		int age = h.rt.currentLocationAge;
		h.clickItem(text);
		assertTrue(h.pump(() -> h.rt.currentLocationAge == age + changes, 3000));
		h.pump(() -> true, 0);
	}

	private int icon(int id)
	{
		return shadowOf(((ImageView) h.activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Location, extension, availability, an interval and following the calendar, set from the
	 * screen; the screen and status icon follow LOCATIONCHANGED; a refused change leaves them.
	 */
	@Test
	public void setLocationExtensionAvailabilitySchedule() throws Exception
	{
		h.signInAs200();
		h.section("location");
		h.await(ScrNwLocationMain.class, 2000);
		Mailbox me = h.server.directory().mailbox("200");
		assertTrue(checked("In the office"));

		set("Lab", 1);
		assertTrue(h.pump(() -> checked("Lab") && row("Lab phone") != null, 3000));
		assertEquals(17, me.locationId);
		assertEquals(Rt.newImageIdForLocationType(10), icon(R.id.main_image_location));
		assertTrue(checked("Desk") && !checked("Lab phone"));
		set("Lab phone", 2);
		assertTrue(checked("Lab phone"));
		assertEquals("2290", me.ext);

		set("Unavailable", 2);
		assertTrue(checked("Unavailable"));
		assertFalse(me.available);
		assertEquals(R.drawable.nw_locations_unavailable16, icon(R.id.main_image_availability));

		h.clickItem("Until a set time");
		h.await(ScrNwLocationInterval.class, 1000);
		set("Next hour", 2);
		h.await(ScrNwLocationMain.class, 1000);
		assertEquals(2, me.till);
		assertTrue(checked("Until a set time ("));

		set("Follow calendar", 2);
		assertTrue(checked("Follow calendar"));
		assertTrue(me.followCalendar);
		assertEquals(17, me.locationId);

		// changes barred on the server: it refuses, the error shows and the screen stays with the server's state
		me.changeStatus = false;
		set("Unavailable", 2);
		assertTrue(h.server.sent().contains("<CMD>SETCURRENTLOCATIONFAILED</CMD>"));
		assertTrue(h.pump(() -> org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts().stream()
				.anyMatch(t -> com.ralvolio.UCMobile.AppHarness.textsUnder(t.getView()).contains(h.rt.rc.str(197))), 3000));
		assertTrue(me.available && checked("Available"));
	}
}
