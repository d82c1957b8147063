/*
 * Robolectric tests for the call-back settings screen. Each test signs in as mailbox 200, opens
 * the call section and enters ScrSettingsDial from the first list item, then changes choices and
 * leaves with a back press. Afterwards a fresh Cfg is loaded to check what was stored. The first
 * test also follows the new choice to the calls screen and into the CALL command the server
 * receives; the second sets EditText text directly, as an on-screen keyboard does.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.ralvolio.UCMobile.screens.ScrNwCalls;
import com.ralvolio.UCMobile.ui.UniListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScrSettingsDialTest
{
	private AppHarness h;

	@Before
	public void setUp() throws Exception
	{
		// Order matters here: ScrNwCalls must be on top before a test clicks its first
		// UniListItem.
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

	@Test
	public void theChosenCallBackPhoneIsSavedAndUsedByTheNextDial() throws Exception
	{
		assertTrue(h.texts().contains("2200"));
		h.views(UniListItem.class).get(0).performClick();
		h.await(ScrSettingsDial.class, 2000);
		h.click("Show each time");
		h.click("Registered extension");
		h.views(Spinner.class).get(0).setSelection(2);
		// Pumping between the spinner selection and the back press gives the selection up to 100
		// ms to take effect before the screen is left and saved.
		h.pump(() -> true, 100);
		h.rt.uiStackBackPressed();
		h.await(ScrNwCalls.class, 2000);

		// A new Cfg loaded from storage, rather than the running copy, makes these checks fail if
		// leaving the screen did not store the choices.
		Cfg saved = new Cfg(h.rt);
		saved.load();
		assertEquals(0, saved.callBackKind);
		assertEquals(103, saved.callBackRegistered);
		assertFalse(saved.callBackShowEachTime);
		// The calls screen showed 2200 at the start and is expected to show 2290 once the new
		// call-back choice applies.
		h.pump(() -> h.texts().contains("2290"), 2000);
		assertTrue(h.texts().toString(), h.texts().contains("2290"));

		h.pump(() -> !h.views(EditText.class).isEmpty(), 2000);
		h.views(EditText.class).get(0).setText("Carla");
		h.pump(() -> h.texts().contains("Carla Diaz"), 5000);
		h.row("Carla Diaz");
		// Typing "Carla" and choosing the matching row starts a call, and the CALL request must
		// carry 2290 in its EXT element.
		h.pump(() -> !h.server.received("CALL").isEmpty(), 5000);
		assertTrue(h.server.received("CALL").toString(), h.server.received("CALL").get(0).contains("<EXT>2290</EXT>"));
		assertTrue(h.top() instanceof ScrNwCalls);
	}

	@Test
	public void numbersTypedWithoutKeyEventsAreSaved() throws Exception
	{
		h.views(UniListItem.class).get(0).performClick();
		h.await(ScrSettingsDial.class, 2000);
		// an on-screen keyboard changes the text without key events
		h.click("Enter a number");
		h.topViews(EditText.class).get(0).setText("+15550104444");
		h.click("My phone number");
		h.topViews(EditText.class).get(0).setText("+15550100200");
		h.rt.uiStackBackPressed();
		h.await(ScrNwCalls.class, 2000);

		// Typing into the "Enter a number" field is expected to store kind 2 with the typed
		// number, and the own phone keeps its text although another option was clicked after it.
		Cfg saved = new Cfg(h.rt);
		saved.load();
		assertEquals(2, saved.callBackKind);
		assertEquals("+15550104444", saved.callBackSpecified);
		assertEquals("+15550100200", saved.ownPhone);
	}
}
