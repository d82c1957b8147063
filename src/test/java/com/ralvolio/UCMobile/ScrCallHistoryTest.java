/*
 * Tests the call history screen: filtering by call type, pages of 25 rows, removing one call,
 * clearing the history, and a history update that arrives during a load. setUp signs in as 200 and
 * opens the calls section. page waits until both the adapter's row count and the title's page
 * suffix match, then asserts them, so a timeout reports the actual values. thirtyMissedCalls adds
 * records straight into the server's directory.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.ralvolio.UCMobile.messages.MessageCallHistoryUpdate;
import com.ralvolio.UCMobile.screens.ScrNwCalls;
import com.ralvolio.UCMobile.screens.ScrNwDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ucserver.Directory;


@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScrCallHistoryTest
{
	private AppHarness h;

	@Before
	public void setUp() throws Exception
	{
		h = AppHarness.start();
		h.signInAs200();
		h.section("call");
		h.await(ScrNwCalls.class, 5000);
	}

	@After
	public void tearDown()
	{
		h.stop();
	}

	private ListView list()
	{
		return h.topViews(ListView.class).get(0);
	}

	private int rows()
	{
		ListAdapter a = list().getAdapter();
		// rows returns -1 before any adapter is set, so a wanted count of 0 cannot match too
		// early.
		return a == null ? -1 : a.getCount();
	}

	/** Waits for the history page to load with this many rows and the title ending in page. */
	private void page(int n, String page)
	{
		h.pump(() -> rows() == n && h.activity.getTitle().toString().endsWith(page), 5000);
		assertEquals(n, rows());
		assertEquals("Call history: " + page, h.activity.getTitle().toString());
	}

	@Test
	public void historyFiltersCallsBackRemovesAndClears() throws Exception
	{
		h.clickMenu("Call history");
		// With no filter, all four calls of mailbox 200 are listed.
		page(4, "1/1");
		h.clickMenu("Missed calls");
		page(3, "1/1");
		// The second LISTCALLS, sent after choosing Missed calls, asks with mask 5.
		assertTrue(h.server.received("LISTCALLS").get(1).contains("<MASK>5</MASK>"));
		assertFalse(h.texts().toString().contains("+15550109999"));

		h.row("Carla Diaz");
		h.await(ScrCall.class, 2000);
		assertTrue(h.texts().contains("Outgoing"));
		h.row("Call again");
		h.await(ScrNwDialog.class, 2000);
		h.click("Registered extension");
		h.click("Dial");
		h.pump(() -> !h.server.received("CALL").isEmpty(), 5000);
		assertTrue(h.server.received("CALL").get(0).contains("<NUM>2202</NUM>"));

		h.await(ScrCall.class, 2000);
		h.row("Remove from history");
		h.dialogClick("Delete");
		h.await(ScrCallHistory.class, 2000);
		page(2, "1/1");
		// Carla's record is outgoing, so INCOMING is 0 and CALLID is 9003.
		assertTrue(h.server.received("DELETECALL").get(0).contains("<INCOMING>0</INCOMING><CALLID>9003</CALLID>"));
		assertFalse(h.texts().toString().contains("Carla Diaz"));

		h.clickMenu("Clear history");
		h.dialogClick("Both");
		page(0, "1/1");
		// Clearing "Both" sends two more DELETECALL requests, making three in all.
		assertEquals(3, h.server.received("DELETECALL").size());
		assertTrue(h.server.directory().mailbox("200").calls.isEmpty());
	}

	private void thirtyMissedCalls()
	{
		// Under the server object's lock, the loop adds 30 missed incoming calls from 2201 with
		// ids 9100 to 9129 and dates ending in seconds 00 to 29.
		synchronized (h.server) {
			for (int i = 0; i < 30; i++) {
				Directory.CallRecord c = new Directory.CallRecord();
				c.callId = 9100 + i;
				c.number = "2201";
				c.callerId = "Ben Cole";
				c.incoming = c.missed = true;
				c.date = String.format("202401011200%02d", i);
				h.server.directory().mailbox("200").calls.add(c);
			}
		}
	}

	@Test
	public void pagesOfTwentyFiveAndNoTypeChosenMeansAll() throws Exception
	{
		thirtyMissedCalls();
		h.clickMenu("Call history");
		// The 4 existing calls plus 30 new ones give 34 rows, so page 1 has 25 and page 2 has 9.
		page(25, "1/2");
		// The third toolbar image button moves to the next page, and its request asks for PAGE 2.
		h.topViews(UcImageButton.class).get(2).performClick();
		page(9, "2/2");
		assertTrue(h.server.received("LISTCALLS").get(1).contains("<PAGE>2</PAGE>"));

		h.clickMenu("Answered calls");
		page(25, "1/2");
		h.clickMenu("Dialed calls");
		page(25, "1/2");
		assertTrue(h.server.received("LISTCALLS").get(3).contains("<MASK>2</MASK>"));
		assertTrue(h.texts().toString().contains("+15550109999") && !h.texts().toString().contains("+15550108888"));
		h.clickMenu("Missed calls");
		page(25, "1/2");
		// After these choices the config's mask is 0, meaning no type chosen. The request then
		// asks with mask 7, which brings the +15550108888 call back.
		assertEquals(0, h.rt.cfg.callHistoryMask);
		assertTrue(h.server.received("LISTCALLS").get(4).contains("<MASK>7</MASK>"));
		assertTrue(h.texts().toString().contains("+15550108888"));
	}

	@Test
	public void updateDuringALoadThenRefreshAndPagePicker() throws Exception
	{
		thirtyMissedCalls();
		// a history update comes while the first page is still asked for: the later load is shown
		synchronized (h.server) {
			h.clickMenu("Call history");
			h.rt.uiStackSendMessage(new MessageCallHistoryUpdate());
		}
		// Two LISTCALLFINISHED answers mean both loads finished, and the extra 500 ms pump lets
		// the last one render.
		h.pump(() -> h.server.sent().stream().filter(s -> s.contains("LISTCALLFINISHED")).count() == 2, 5000);
		h.pump(() -> false, 500);
		page(25, "1/2");
		// the filter items come with a finished load
		h.clickMenu("Answered calls");
		page(25, "1/2");
		// Choosing Answered calls a second time in a row must still leave a 25-row first page.
		h.clickMenu("Answered calls");
		page(25, "1/2");

		// the toolbar's refresh and page picker follow its four page buttons
		int asked = h.server.received("LISTCALLS").size();
		// The refresh button at index 4 must send exactly one new LISTCALLS.
		h.topViews(UcImageButton.class).get(4).performClick();
		page(25, "1/2");
		assertEquals(asked + 1, h.server.received("LISTCALLS").size());
		h.topViews(UcImageButton.class).get(5).performClick();
		h.pump(() -> true, 0);
		// The page picker's dialog holds a NumberPicker, which is set to page 2 before OK.
		AppHarness.viewsUnder(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).get(0).setValue(2);
		h.dialogClick("OK");
		page(9, "2/2");
	}
}
