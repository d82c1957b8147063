package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvolio.UCMobile.screens.ScrNwPeople;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A signed-in session ends: the server drops it (error banner, reconnect) or the user logs out. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ConnectionTest
{
	private AppHarness h;

	@Before
	public void setUp() throws Exception
	{
		h = AppHarness.start();
		h.server.setBanner(null);
	}

	@After
	public void tearDown()
	{
		h.stop();
	}

	@Test
	public void connectionLostShowsErrorBannerAndReconnects()
	{
		h.signInAs200();
		assertEquals(1, h.server.dropSessions("200"));
		h.await(ScrStartErrBanner.class, 10000);
		assertTrue(h.texts().toString(), h.texts().containsAll(java.util.List.of("Disconnected", "Log in", h.rt.rc.str(741))));
		assertFalse(h.texts().toString(), h.texts().toString().contains("Exception"));
		assertFalse(h.rt.loggedIn);
		h.click("Log in");
		h.await(ScrNwPeople.class, 15000);
		assertEquals(2, h.server.received("LOGIN").size());
		assertEquals(1, h.server.sessionCount("200"));
	}

	@Test
	public void portWhereNothingListensShowsCannotConnect() throws Exception
	{
		h.await(ScrStart.class, 5000);
		java.util.List<android.widget.EditText> edits = h.views(android.widget.EditText.class);
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			edits.get(edits.size() - 1).setText(Integer.toString(free.getLocalPort()));
		}
		h.signIn("200", "1234");
		h.await(ScrStartErrBanner.class, 15000);
		assertTrue(h.texts().toString(), h.texts().contains(h.rt.rc.str(739)));
	}

	@Test
	public void logoutFromMenuReturnsToStart() throws Exception
	{
		h.signInAs200();
		h.clickMenu(h.rt.rc.str(80));
		h.await(ScrStart.class, 10000);
		assertTrue(h.server.awaitReceived("LOGOUT", 5000) != null);
		h.pump(() -> h.server.sessionCount("200") == 0, 5000);
		assertEquals(0, h.server.sessionCount("200"));
		assertFalse(h.rt.loggedIn || h.rt.cfg.loggedIn);
	}
}
