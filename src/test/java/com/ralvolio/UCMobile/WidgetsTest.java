package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.ralvolio.UCMobile.screens.ScrNwMailbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The contact widgets and the set-location widget with their services (job 10). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WidgetsTest
{
	private AppHarness h;
	private final Application app = RuntimeEnvironment.getApplication();
	private AppWidgetManager awm;
	private static int runs;

	@Before
	public void setUp() throws Exception
	{
		h = AppHarness.start();
		awm = AppWidgetManager.getInstance(app);
		// The update service's throttle windows are static and outlive a test, whose clock starts
		// anew: start each test an hour past the one before.
		ShadowSystemClock.advanceBy(Duration.ofHours(++runs));
	}

	@After
	public void tearDown()
	{
		h.stop();
	}

	/** Runs the widget service the last start asked for until it stops itself; false if none was asked for. */
	private boolean runService()
	{
		Intent i = shadowOf(app).getNextStartedService();
		if (i == null)
			return false;
		Class<? extends Service> c = i.getComponent().getClassName().equals(UCAppWidgetSetLocService.class.getName())
				? UCAppWidgetSetLocService.class : UCAppWidgetUpdateService.class;
		Service s = Robolectric.buildService(c, i).create().startCommand(0, 1).get();
		assertTrue(h.pump(() -> shadowOf(s).isStoppedBySelf(), 20000));
		h.pump(() -> false, 100);
		return true;
	}

	/** The dialogs registered in Rt (closed on disconnect). */
	private java.util.List<?> dialogs() throws Exception
	{
		java.lang.reflect.Field f = Rt.class.getDeclaredField("stackDialogs");
		f.setAccessible(true);
		return (java.util.List<?>) f.get(h.rt);
	}

	private boolean shows(int widgetId, String text)
	{
		return Steps.holds(shadowOf(awm).getViewFor(widgetId), text);
	}

	@Test
	public void contactWidgetShowsTheCardsChosenWithRtsData() throws Exception
	{
		h.signInAs200();
		// the groups' contacts come after the people screen
		h.pump(() -> h.rt.getMailboxById(1003) != null, 5000);
		h.rt.uiStackPush(new ScrNwMailbox(h.rt, h.rt.getMailboxById(1003)), false);
		h.clickItem("Show on widget");
		int id = shadowOf(awm).createWidget(UCAppWidgetProviderLarge.class, R.layout.widget_contacts);
		int logins = h.server.received("LOGIN").size();
		assertTrue(runService());
		assertTrue(shows(id, "200@1"));
		assertTrue(shows(id, "In the office (2200), until changed"));
		assertTrue(shows(id, "Carla Diaz"));
		assertTrue(!shows(id, "Ben Cole"));
		assertEquals("Rt's data, no sign-in of its own", logins, h.server.received("LOGIN").size());
	}

	@Test
	public void contactWidgetSignsInItselfIsThrottledAndStopsAfterAWrongPassword() throws Exception
	{
		Cfg cfg = h.rt.cfg;
		cfg.userMailbox = "200";
		cfg.userPassword = "1234";
		cfg.mailboxSwitchWidget(1002);
		cfg.save();
		int id = shadowOf(awm).createWidget(UCAppWidgetProviderSmall.class, R.layout.widget_contacts_small);
		assertTrue(runService());
		assertTrue(h.server.received("LOGIN").get(0).contains("<PLATFORM>AndroidWidget/"));
		assertTrue(shows(id, "Ben Cole"));

		// Within 4 s nothing runs; within 40 s the last data is drawn again without a sign-in.
		UCAppWidgetUpdateService.start(app, "again", true);
		assertTrue(runService());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		UCAppWidgetUpdateService.start(app, "later", true);
		assertTrue(runService());
		assertEquals(1, h.server.received("LOGIN").size());

		cfg.userPassword = "wrong";
		cfg.save();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
		UCAppWidgetUpdateService.start(app, "after", true);
		assertTrue(runService());
		assertEquals(2, h.server.received("LOGIN").size());
		assertTrue(shows(id, "Wrong password."));
		assertTrue(UCWidgetService.getCfg(app).widgetDisabled);

		// Disabled: no more sign-ins until the app signs in again.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
		UCAppWidgetUpdateService.start(app, "disabled", true);
		assertTrue(runService());
		assertEquals(2, h.server.received("LOGIN").size());
	}

	@Test
	public void setLocationWidgetIsConfiguredInScrLocationAndSetsTheLocationOnTap() throws Exception
	{
		h.signInAs200();
		int id = shadowOf(awm).createWidget(UCAppWidgetProviderSetLoc.class, R.layout.widget_setloc);
		assertTrue(runService());
		assertTrue(shows(id, "Not configured"));

		// A tap on the unconfigured widget configures it in the app.
		shadowOf(awm).getViewFor(id).findViewById(R.id.widget_setloc).performClick();
		h.pump(() -> false, 200);
		h.controller.pause().resume();
		h.await(ScrLocation.class, 2000);
		assertTrue(h.texts().toString(), h.texts().containsAll(java.util.List.of("Choose what this shortcut sets.", "Set available", "Set unavailable")));
		h.clickItem("Set unavailable");
		h.clickItem("until changed");
		android.app.AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialogs().contains(name));
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		h.pump(() -> true, 0);
		assertTrue("the closed name dialog is unregistered", !dialogs().contains(name));
		assertEquals(0, h.rt.cfg.getWidgetLocation(id).availability);
		assertTrue(shows(id, "Set unavailable"));
		assertTrue("the setup changes nothing on the server", h.server.received("SETCURRENTLOCATION").isEmpty());
		assertTrue(h.server.directory().mailbox("200").available);

		// Signed out, a tap on the configured one signs in by itself and sets the location.
		h.clickMenu("Log out");
		h.pump(() -> !h.rt.loggedIn, 5000);
		shadowOf(awm).getViewFor(id).findViewById(R.id.widget_setloc).performClick();
		assertTrue(runService());
		assertTrue(h.server.received("LOGIN").get(1).contains("<PLATFORM>AndroidWidgetSetLoc/"));
		assertTrue(!h.server.directory().mailbox("200").available);
		assertTrue(Steps.holds(ShadowToast.getLatestToast().getView(), "Location set"));
		assertEquals(View.VISIBLE, shadowOf(awm).getViewFor(id).findViewById(R.id.widget_setloc_active).getVisibility());
	}
}
