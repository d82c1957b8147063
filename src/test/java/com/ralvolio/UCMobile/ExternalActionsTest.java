/*
 * Starts Rt with the app's action intents, the way a widget or a notification would, and checks
 * which screen is on top after ActivityMain comes back to the front. A second test sends
 * boot-completed broadcasts with start-on-boot first off and then on. With it on, Rt must sign in
 * with the saved mailbox and password and start no activity.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralvolio.UCMobile.screens.ScrNwCalls;
import com.ralvolio.UCMobile.screens.ScrNwChat;
import com.ralvolio.UCMobile.screens.ScrNwChats;
import com.ralvolio.UCMobile.screens.ScrNwLocationMain;
import com.ralvolio.UCMobile.screens.ScrNwMailbox;
import com.ralvolio.UCMobile.screens.ScrNwPeople;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** External actions (Rt.doStart / checkExternalActions) and the start on boot (job 11). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExternalActionsTest
{
	private AppHarness h;
	private final Application app = RuntimeEnvironment.getApplication();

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

	/** Starts Rt with the intent as a widget or notification would; the activity comes to the front. */
	private UCScreen act(String action, String extra, Object value)
	{
		// The action name is the package prefix plus the action. A Long value picks the long
		// putExtra and any other non-null value is cast to String; a null value adds no extra.
		Intent i = new Intent("com.ralvolio.UCMobile." + action, null, app, Rt.class);
		if (value instanceof Long)
			i.putExtra(extra, (Long) value);
		else if (value != null)
			i.putExtra(extra, (String) value);
		// AppHarness.pump passes the started-service intent to rt.onStartCommand, which then asks
		// for ActivityMain.
		app.startService(i);
		h.pump(() -> true, 0);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
		// Pause and resume stand in for the activity coming to the front, and the fixed 300 ms
		// pump lets the screen change.
		h.controller.pause().resume();
		h.pump(() -> false, 300);
		return h.top();
	}

	@Test
	public void eachExternalActionOpensItsScreen() throws Exception
	{
		h.signInAs200();
		assertTrue(act("ACT_LANTALK", null, null) instanceof ScrNwChats);
		assertTrue(act("ACT_LOCATION", null, null) instanceof ScrNwLocationMain);
		assertTrue(act("ACT_GROUPS", null, null) instanceof ScrNwPeople);
		// The mailbox id goes as a Long extra, and the card must show that contact's name.
		UCScreen card = act("ACT_MAILBOX1003", Rt.PARCEL_MAILBOXID_LONG, 1003L);
		assertTrue(card instanceof ScrNwMailbox);
		assertTrue(h.texts().toString(), h.texts().contains("Carla Diaz"));
		// A chat notification's tap: the conversation exists once a message came in.
		h.server.sendLanMessage("202", "200", "Hello");
		h.pump(() -> !h.rt.conversations.isEmpty(), 5000);
		assertTrue(act("ACT_CHAT202", Rt.PARCEL_MAILBOXNO_STRING, "202") instanceof ScrNwChat);
		assertTrue(act("ACT_DIALER", null, null) instanceof ScrNwCalls);
		act("ACT_DIALER", Rt.PARCEL_PHONENO_STRING, "+15550107777");
		// A dialer action with a phone number sends FORMATPHONENUMBER carrying that number.
		assertTrue(h.server.awaitReceived("FORMATPHONENUMBER", 5000).contains("+15550107777"));
	}

	@Test
	public void bootStartsRtAndSignsInWithoutTheActivity() throws Exception
	{
		Cfg cfg = h.rt.cfg;
		cfg.userMailbox = "200";
		cfg.userPassword = "1234";
		cfg.save();
		// The first broadcast goes out with startOnBoot left at its default.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		h.pump(() -> true, 0);
		assertNull("start on boot is off", shadowOf(app).peekNextStartedService());

		cfg.startOnBoot = true;
		cfg.save();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		// With startOnBoot saved, the broadcast brings up Rt, and the test waits up to 15 seconds
		// for it to initialize.
		h.pump(() -> h.rt.initialized, 15000);
		assertTrue(h.rt.initialized && h.rt.startOnBoot);
		assertTrue(h.server.received("LOGIN").get(0).contains("<MBX>200</MBX>"));
		// Signing in on boot must not open the activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
