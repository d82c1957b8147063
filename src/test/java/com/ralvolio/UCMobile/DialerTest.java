/*
 * Signs in as mailbox 200 before each test and checks the CALL and VOICEMAIL commands that dialing
 * sends. It covers a call-back to a typed own phone, which opens ActivityBanner until the server
 * ends the call. It also covers the call-back settings that pick the phone without showing the
 * dialog, or show the dialog when the registered phone does not exist.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvolio.UCMobile.screens.ScrNwCalls;
import com.ralvolio.UCMobile.screens.ScrNwDialog;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import ucserver.UcServerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DialerTest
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

	/** Waits for the n-th command cmd the stand-in receives (1-based) and returns it. */
	private String received(String cmd, int n)
	{
		h.pump(() -> h.server.received(cmd).size() >= n, 5000);
		List<String> r = h.server.received(cmd);
		assertEquals(r.toString(), n, r.size());
		return r.get(n - 1);
	}

	@Test
	public void callBackToTheOwnPhoneShowsTheBannerUntilHangUp() throws Exception
	{
		h.section("call");
		h.await(ScrNwCalls.class, 5000);
		h.pump(() -> !h.views(EditText.class).isEmpty(), 2000);
		// Typing "Carla" into the search field filters the list until "Carla Diaz" shows up.
		h.views(EditText.class).get(0).setText("Carla");
		h.pump(() -> h.texts().contains("Carla Diaz"), 5000);
		h.row("Carla Diaz");
		h.await(ScrNwDialog.class, 2000);
		h.click("My phone number");
		List<EditText> edits = h.views(EditText.class);
		// The own-phone number goes into the last field after "My phone number" is chosen.
		edits.get(edits.size() - 1).setText("+15550100200");
		h.click("Dial");

		String call = received("CALL", 1);
		// The typed "+15550100200" is sent as EXT 0015550100200 with EXTTYPE 2, and the
		// destination is mailbox 202.
		assertTrue(call, call.contains("<EXT>0015550100200</EXT><EXTTYPE>2</EXTTYPE>") && call.contains("<NUM>202</NUM><DESTEXTTYPE>8</DESTEXTTYPE>"));
		UcServerStandIn.Call ringing = h.server.calls("200").get(0);
		assertEquals("0015550100200", ringing.ext);
		assertEquals("Carla Diaz", ringing.remoteName);
		assertEquals("+15550100200", h.rt.cfg.ownPhone);

		// Android starts the banner activity the service asked for
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityBanner banner = Robolectric.buildActivity(ActivityBanner.class, started).setup().get();
		assertSame(banner, h.rt.callbackBanner);
		// Ending the call on the server finishes the banner and clears rt.callbackBanner.
		h.server.endCall(ringing.callId);
		h.pump(banner::isFinishing, 5000);
		assertTrue(banner.isFinishing());
		assertNull(h.rt.callbackBanner);

		h.await(ScrNwCalls.class, 1000);
		// The dial goes into recent dials as "202:", the first entry, and the calls screen then
		// lists it under Recent.
		assertEquals("202:", h.rt.cfg.recentDials.items.get(0).data);
		assertTrue(h.texts().toString(), h.texts().contains("Recent") && h.texts().contains("Carla Diaz"));
	}

	@Test
	public void theCallBackKindPicksThePhoneWithoutAsking() throws Exception
	{
		Cfg cfg = h.rt.cfg;
		// With this off, showDialFrom dials at once whenever the chosen call-back phone can be
		// found.
		cfg.callBackShowEachTime = false;
		// the groups' contacts come after the people screen
		h.pump(() -> h.rt.getMailboxByNumber("202") != null, 5000);
		UCContactRuntime carla = h.rt.getMailboxByNumber("202");
		cfg.callBackKind = 0;
		cfg.callBackRegistered = 103;
		// callBackKind 0 with registered phone 103 sends EXT 2290, EXTTYPE 1 and PBXNODEID 1.
		h.rt.dialer(h.activity).showDialFrom(carla);
		assertTrue(received("CALL", 1).contains("<EXT>2290</EXT><EXTTYPE>1</EXTTYPE><PBXNODEID>1</PBXNODEID>"));
		cfg.callBackKind = 1;
		cfg.callBackSpecified = "+1 555 0104444";
		// Kind 1 takes the specified number: "+1 555 0104444" is sent as EXT 0015550104444 with
		// EXTTYPE 2.
		h.rt.dialer(h.activity).showDialFrom(carla);
		assertTrue(received("CALL", 2).contains("<EXT>0015550104444</EXT><EXTTYPE>2</EXTTYPE>"));
		cfg.callBackKind = 4;
		// Kind 4 sends the user's own extension, 2200, with EXTTYPE 1.
		h.rt.dialer(h.activity).showDialFrom(carla);
		assertTrue(received("CALL", 3).contains("<EXT>2200</EXT><EXTTYPE>1</EXTTYPE>"));
		// a registered phone that is gone: the dialog asks
		cfg.callBackKind = 0;
		cfg.callBackRegistered = 999;
		// Registered phone 999 does not exist, so no call is placed; the dialog opens instead and
		// is closed with back.
		h.rt.dialer(h.activity).showDialFrom(carla);
		h.await(ScrNwDialog.class, 2000);
		h.rt.uiStackBackPressed();

		// voice mail from the mail section goes to the call-back phone too
		cfg.callBackRegistered = 103;
		h.section("mail");
		h.pump(() -> true, 200);
		ListView list = h.topViews(ListView.class).get(0);
		// Clicks the first row of the mail section's list to start a voice-mail dial.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		h.await(ScrNwDialog.class, 2000);
		h.click("Dial");
		assertTrue(received("VOICEMAIL", 1).contains("<EXT>2290</EXT><EXTTYPE>1</EXTTYPE>"));
		// The voice-mail dial sends VOICEMAIL, not CALL, so the CALL count stays at the three sent
		// above.
		assertEquals(3, h.server.received("CALL").size());
	}
}
