/*
 * Checks the search field of the call section screen ScrNwCalls. With the field empty, a seeded
 * recent dial shows under "Recent". A name queries the server with GETMBX and SCHMBX and lists
 * "Search results". A number replaces the results with a "Dial" entry, formatted through
 * FORMATPHONENUMBER. Clearing the field brings back the recent list.
 */
package com.ralvolio.UCMobile.screens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ralvolio.UCMobile.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScrNwCallsTest
{
	private AppHarness h;

	@Before
	public void setUp() throws Exception
	{
		h = AppHarness.start();
		h.signInAs200();
	}

	@After
	public void tearDown()
	{
		h.stop();
	}

	@Test
	public void searchListsMailboxesAndTheNumberBesideRecentDials() throws Exception
	{
		// The recent dial is seeded before the section opens, so the empty search already has an
		// entry to show.
		h.rt.cfg.recentDials.updateRecentItem("204:", "Eva Fox", 1005);
		h.section("call");
		h.await(ScrNwCalls.class, 5000);
		// Waiting for an EditText makes the get(0) below find the search field.
		h.pump(() -> !h.views(EditText.class).isEmpty(), 2000);
		assertTrue(h.texts().toString(), h.texts().contains("Recent") && h.texts().contains("Eva Fox"));

		EditText search = h.views(EditText.class).get(0);
		search.setText("Carla");
		h.pump(() -> h.texts().contains("Carla Diaz"), 5000);
		assertTrue(h.texts().toString(), h.texts().contains("Search results") && h.texts().contains("Carla Diaz"));
		// The same text goes out as the mailbox number in GETMBX and as the first name in SCHMBX.
		assertTrue(h.server.received("GETMBX").stream().anyMatch(s -> s.contains("<MBX>Carla</MBX>")));
		assertTrue(h.server.received("SCHMBX").stream().anyMatch(s -> s.contains("<FNAME>Carla</FNAME>")));

		search.setText("2202");
		h.pump(() -> h.texts().contains("Dial 2202"), 5000);
		// A number yields the dial entry only, so the earlier name results must be gone.
		assertTrue(h.texts().toString(), h.texts().contains("Dial 2202") && !h.texts().contains("Carla Diaz"));
		// A number goes to the server for formatting: "+49 30 1234" is offered as the server's 0049301234.
		search.setText("+49 30 1234");
		h.pump(() -> h.texts().contains("Dial 0049301234"), 5000);
		assertTrue(h.texts().toString(), h.texts().contains("Dial 0049301234"));
		assertTrue(h.server.received("FORMATPHONENUMBER").stream().anyMatch(s -> s.contains("+49 30 1234")));
		search.setText("");
		h.pump(() -> true, 200);
		assertFalse(h.texts().contains("Search results"));
		assertTrue(h.texts().contains("Eva Fox"));
	}
}
