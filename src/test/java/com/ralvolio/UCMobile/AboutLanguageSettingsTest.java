/*
 * Robolectric tests that drive the whole app through AppHarness: they click options menus, wait
 * for screens, change views and then check two things. They check what Cfg persisted, by reloading
 * it from the application, and which sentences the harness's server received or sent. Each test
 * starts a fresh harness in setUp and stops it in tearDown, so no state carries between tests.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.ralvolio.UCMobile.screens.ScrNwPeople;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Settings (job 5), language (job 6) and about (job 7) through the options menus. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AboutLanguageSettingsTest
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

	/**
	 * Finds the check box whose label equals text exactly (contentEquals compares against the
	 * CharSequence). If none is shown, it fails with the list of visible texts, which makes a
	 * renamed label easy to spot.
	 */
	private CheckBox box(String text)
	{
		for (CheckBox c : h.views(CheckBox.class))
			if (text.contentEquals(c.getText()))
				return c;
		throw new AssertionError("no check box " + text + " in " + h.texts());
	}

	@Test
	public void startScreenSettingsAreSavedAndOwnNumberIsSentAtSignIn() throws Exception
	{
		h.await(ScrStart.class, 5000);
		h.clickMenu("Settings");
		h.await(ScrSettings.class, 1000);
		box("Start when the device starts").setChecked(true);
		box("Control outgoing calls").setChecked(false);
		EditText number = h.views(EditText.class).get(0);
		number.setText("+15550100999");
		number.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_9));
		h.rt.uiStackBackPressed();
		h.await(ScrStart.class, 1000);

		// A separate Cfg loaded from the application's storage proves the values were saved, not
		// only held by the running app's Cfg.
		Cfg saved = new Cfg(RuntimeEnvironment.getApplication());
		saved.load();
		assertTrue(saved.startOnBoot);
		assertEquals(false, saved.callOutboundControl);
		assertEquals("+15550100999", saved.ownPhone);
		h.signInAs200();
		assertTrue(h.server.received("LOGIN").get(0).contains("<PHONE>+15550100999</PHONE>"));
	}

	@Test
	public void protocolFeaturesChangedInSettingsAreSentToTheServer() throws Exception
	{
		h.signInAs200();
		// The first MOBILEEXTENSIONS comes from sign-in. Waiting for it and then clearing the log
		// means the later await sees only the sentence sent when Settings closes.
		h.server.awaitReceived("MOBILEEXTENSIONS", 5000);
		h.server.clearReceived();
		h.clickMenu("Settings");
		h.await(ScrSettings.class, 1000);
		box("Track location").setChecked(false);
		box("New calls").setChecked(false);
		h.rt.uiStackBackPressed();
		h.await(ScrNwPeople.class, 1000);
		String sent = h.server.awaitReceived("MOBILEEXTENSIONS", 5000);
		// Unchecking "Track location" gives NTFLOCATION 0, while NTFONLINE stays 1. "New calls"
		// shows up only in cfg.ntfNewCall.
		assertTrue(sent, sent.contains("<NTFLOCATION>0</NTFLOCATION>") && sent.contains("<NTFONLINE>1</NTFONLINE>"));
		assertEquals(false, h.rt.cfg.ntfNewCall);

		// Unchanged features send nothing.
		h.server.clearReceived();
		h.clickMenu("Settings");
		h.rt.uiStackBackPressed();
		// The condition never holds, so pump runs for the full 500 ms, giving the app time to send
		// a sentence if it were going to.
		h.pump(() -> false, 500);
		assertTrue(h.server.received("MOBILEEXTENSIONS").isEmpty());
	}

	@Test
	public void aboutShowsVersionOemAndSessionId() throws Exception
	{
		h.signInAs200();
		String loggedIn = h.server.sent().stream().filter(s -> s.contains("<CMD>LOGGEDIN</CMD>")).findFirst().get();
		// The regex keeps only the SERVERTIME value of the LOGGEDIN sentence; About must show that
		// value as the support session ID.
		String session = loggedIn.replaceAll(".*<SERVERTIME>([^<]*)</SERVERTIME>.*", "$1");
		h.clickMenu("About");
		h.await(ScrAbout.class, 1000);
		assertTrue(h.texts().toString(), h.texts().contains(h.rt.appName() + " 1.0"));
		assertTrue(h.texts().toString(), h.texts().contains("2009-2019 \u00a9 Ralvolio Systems"));
		assertTrue(h.texts().toString(), h.texts().contains("Support session ID: " + session));
	}

	@Test
	public void languageChosenOnStartScreenIsStoredAndShowsTheAppInIt()
	{
		h.await(ScrStart.class, 5000);
		h.clickMenu("Language");
		h.await(ScrLanguage.class, 1000);
		h.click(" Español ");
		h.await(ScrStart.class, 1000);
		assertTrue(h.texts().toString(), h.texts().containsAll(java.util.List.of("Iniciar sesión con", "Buzón", "Contraseña", "Iniciar sesión")));
		Cfg saved = new Cfg(RuntimeEnvironment.getApplication());
		saved.load();
		assertEquals(1, saved.langCurrent);

		// The system's language on resume does not undo the choice.
		h.controller.pause().resume();
		h.pump(() -> true, 0);
		// After pause and resume, string 236 still comes back in Spanish, so the stored
		// langCurrent of 1 outranks the system language.
		assertEquals("Ajustes", h.rt.rc.str(236));
		h.signIn("200", "1234");
		assertEquals("Personas", h.await(ScrNwPeople.class, 15000).title());
	}
}
