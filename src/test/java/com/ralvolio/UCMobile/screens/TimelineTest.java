package com.ralvolio.UCMobile.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.ralvolio.UCMobile.AppHarness;
import com.ralvolio.UCMobile.Timeline;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TimelineTest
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
		// the kind switches are shared by all timelines (static): chats back on for later tests
		if (!Timeline.Filter.createEmpty().hasAllKinds(Timeline.Event.KIND__MASK_CHATS))
			Timeline.Filter.createEmpty().switchKind(Timeline.Event.KIND__MASK_CHATS);
		h.stop();
	}

	/** Chats, location changes and calls appear as they happen; the filter drops chats; a tap opens the mailbox. */
	@Test
	public void eventsFilterAndTap() throws Exception
	{
		h.signInAs200();
		h.server.sendLanMessage("201", "200", "Lunch at noon?");
		h.server.setLocation("202", 31, true);
		h.server.endCall(h.server.offerCall("200", "+15550107777", ""));
		h.pump(() -> h.rt.getTimeline().getEvents().length >= 5, 3000);
		h.section("timeline");
		h.await(ScrNwTimeline.class, 2000);
		assertTrue(h.texts().toString(), h.texts().containsAll(List.of("Lunch at noon?", "New location: In the office", "Incoming call from ", "+15550107777")));

		h.clickMenu("Settings");
		h.await(ScrNwTimelineFilter.class, 1000);
		h.clickItem("Chats");
		h.rt.uiStackBackPressed();
		h.await(ScrNwTimeline.class, 1000);
		assertFalse(h.texts().contains("Lunch at noon?"));
		assertTrue(h.texts().contains("New location: In the office"));

		h.clickItem("New location: In the office");
		assertEquals("202", h.await(ScrNwMailbox.class, 2000).getMbx().Mailbox);
	}

	/** Two users' timelines share the database: one dropping its oldest events keeps the other's stored ones. */
	@Test
	public void droppingOldEventsKeepsAnotherTimelinesHistory() throws Exception
	{
		Timeline anna = Timeline.getTimeline(h.rt, h.rt, 1L, null), ben = Timeline.getTimeline(h.rt, h.rt, 2L, null);
		anna.addMwi(0, true);
		anna.save();
		Thread.sleep(5);
		for (int i = 0; i <= 100; i++)
			ben.addMwi(0, true);
		ben.save();
		assertEquals(1, Timeline.getTimeline(h.rt, h.rt, 1L, null).getEvents().length);
	}
}
