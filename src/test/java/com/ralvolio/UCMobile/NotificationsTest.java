/*
 * Tests the app's foreground status notification and the notifications posted for a chat message,
 * a followed contact's location change and an incoming call, and where each one leads. posted
 * polls the shadow NotificationManager until a notification with the given text appears. action
 * asserts that a notification's content intent targets Rt and returns that intent's action.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The status icon and the notifications of NtfEngine (job 11). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NotificationsTest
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

	/** Waits for the posted notification whose text is the given one. */
	private Notification posted(String text)
	{
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification[] found = new Notification[1];
		// The scan runs on every pump, and the one-element array lets the lambda record its find.
		// When several notifications match, the last one in the list wins.
		h.pump(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications())
				if (text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT, "")))
					found[0] = n;
			return found[0] != null;
		}, 10000);
		assertTrue("no notification " + text, found[0] != null);
		return found[0];
	}

	private static String action(Notification n)
	{
		// The saved intent is the one the PendingIntent wraps; a content intent aimed at any class
		// other than Rt fails the assert.
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Rt.class.getName(), i.getComponent().getClassName());
		return i.getAction();
	}

	@Test
	public void statusIconAndNotificationsShowTheEventAndLeadBackIntoTheApp() throws Exception
	{
		h.signInAs200();
		// This waits until Rt has a foreground notification. Its text is then expected to read
		// exactly "In the office (2200)".
		h.pump(() -> shadowOf(h.rt).getLastForegroundNotification() != null, 2000);
		Notification icon = shadowOf(h.rt).getLastForegroundNotification();
		assertEquals("In the office (2200)", icon.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ActivityMain.class.getName(), shadowOf(icon.contentIntent).getSavedIntent().getComponent().getClassName());

		// The activity is paused before the events are sent, so they arrive with the app in the
		// background.
		h.controller.pause();
		h.server.sendLanMessage("202", "200", "Lunch?");
		Notification chat = posted("Lunch?");
		assertEquals("android.resource://com.ralvolio.UCMobile/" + R.raw.lantalk, String.valueOf(chat.sound));
		// The action carries the sender's mailbox number, 202.
		assertEquals("com.ralvolio.UCMobile.ACT_CHAT202", action(chat));

		// The contact card's notify toggle on: Carla's location changes show.
		h.rt.cfg.mailboxSwitchNotifications(1003L);
		h.server.setLocation("202", 31, true);
		// This action carries the mailbox id 1003 that was switched on above, not the number 202.
		assertEquals("com.ralvolio.UCMobile.ACT_MAILBOX1003", action(posted("In the office")));

		h.server.offerCall("200", "+15550104444", "Dora Gray");
		Notification call = posted("Dora Gray, +15550104444");
		assertEquals("android.resource://com.ralvolio.UCMobile/" + R.raw.incall, String.valueOf(call.sound));
	}
}
