/*
 * Uses AppHarness to run the whole app against UcServerStandIn and end a signed-in session in
 * three ways: the server drops it, the chosen port has nothing listening, or the user logs out
 * from the menu. The tests check the screen on top, the texts shown, the commands the server
 * received and the session counts. One test also checks that replacing the screen stack, or losing
 * the connection, removes each screen exactly once.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.screens.ScrNwMailbox;
import com.ralvolio.UCMobile.screens.ScrNwPeople;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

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
		// The server's banner is set to null before each test.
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
		// dropSessions returns how many sessions it closed, which is exactly one for mailbox 200
		// here.
		assertEquals(1, h.server.dropSessions("200"));
		h.await(ScrStartErrBanner.class, 10000);
		assertTrue(h.texts().toString(), h.texts().containsAll(java.util.List.of("Disconnected", "Log in", h.rt.rc.str(741))));
		// Checks that no exception text leaks into the error screen.
		assertFalse(h.texts().toString(), h.texts().toString().contains("Exception"));
		assertFalse(h.rt.loggedIn);
		h.click("Log in");
		h.await(ScrNwPeople.class, 15000);
		// Two LOGIN commands in total, the first sign-in and the reconnect, leaving mailbox 200
		// with a single session.
		assertEquals(2, h.server.received("LOGIN").size());
		assertEquals(1, h.server.sessionCount("200"));
	}

	/** A contact's screen that notes its pop message and its removal in log. */
	private UCScreen contactScreen(List<String> log, String name, long mailboxId)
	{
		// An anonymous ScrNwMailbox that logs each pop message and each removal under its own name
		// before calling the base behavior.
		return new ScrNwMailbox(h.rt, h.rt.getMailboxById(mailboxId)) {
			@Override
			protected void onMessage(Message msg)
			{
				if (msg instanceof MessageUiStackPop)
					log.add(name + " pop");
				super.onMessage(msg);
			}

			@Override
			protected void onRemove()
			{
				log.add(name + " removed");
				super.onRemove();
			}
		};
	}

	@Test
	public void stackInitPushRemovesEveryScreenOnce()
	{
		h.signInAs200();
		// The contact screens need mailboxes 1002 and 1003, which may arrive after the people
		// screen.
		assertTrue(h.pump(() -> h.rt.getMailboxById(1002) != null && h.rt.getMailboxById(1003) != null, 5000));
		List<String> log = new ArrayList<>();
		h.rt.uiStackPush(contactScreen(log, "Ben", 1002), false);
		h.rt.uiStackPush(contactScreen(log, "Carla", 1003), false);
		h.rt.uiStackInitPush(contactScreen(log, "Ben 2", 1002), contactScreen(log, "Carla 2", 1003));
		// uiStackInitPush replaced both screens: each old screen got one pop and one removal, in
		// push order, with no repeats.
		assertEquals(List.of("Ben pop", "Ben removed", "Carla pop", "Carla removed"), log);

		// The lost connection clears the stack for the error banner.
		log.clear();
		assertEquals(1, h.server.dropSessions("200"));
		h.await(ScrStartErrBanner.class, 10000);
		assertEquals(List.of("Ben 2 pop", "Ben 2 removed", "Carla 2 pop", "Carla 2 removed"), log);
	}

	@Test
	public void portWhereNothingListensShowsCannotConnect() throws Exception
	{
		h.await(ScrStart.class, 5000);
		java.util.List<android.widget.EditText> edits = h.views(android.widget.EditText.class);
		// Port 0 gets a free port, and the socket closes at the end of the block, so nothing
		// listens on the port typed into the last field.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			edits.get(edits.size() - 1).setText(Integer.toString(free.getLocalPort()));
		}
		// signIn fills the first two fields, and the port set above goes with the login.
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
		// The session may end after ScrStart appears, so the test waits for the count to reach 0.
		h.pump(() -> h.server.sessionCount("200") == 0, 5000);
		assertEquals(0, h.server.sessionCount("200"));
		// Both the runtime flag and the saved flag must be cleared after logout.
		assertFalse(h.rt.loggedIn || h.rt.cfg.loggedIn);
	}
}
