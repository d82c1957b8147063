/*
 * Checks the mail section's counters, the new-message notification and the voicemail dialog
 * against the server, with a fresh AppHarness for each test. newMessageSound scans the posted
 * notifications for one whose sound URI ends in the newmsg raw resource id. The second test sends
 * a touch down and a touch up to the first row, so the tap goes through the list's own touch
 * handling rather than a direct item click.
 */
package com.ralvolio.UCMobile.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ralvolio.UCMobile.AppHarness;
import com.ralvolio.UCMobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MailTest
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

	private boolean newMessageSound()
	{
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Any posted notification with that sound counts; notifications with no sound or a
		// different one are skipped.
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (n.sound != null && n.sound.toString().endsWith("/" + R.raw.newmsg))
				return true;
		return false;
	}

	/** Counters from LOGGEDIN and NEWMESSAGE, MWIOFF / MWION with the newmsg sound, voicemail through its dialog. */
	@Test
	public void countersMessageWaitingAndVoicemail() throws Exception
	{
		h.signInAs200();
		h.section("mail");
		h.await(ScrNwMail.class, 2000);
		List<String> t = h.texts();
		// The counters as they come with LOGGEDIN for mailbox 200. The t.toString() message lists
		// the screen's texts if the check fails.
		assertTrue(t.toString(), t.containsAll(List.of("Unread text messages: 2", "Unread voice messages: 1", "Unread faxes: 0", "You have new messages")));
		// A message of kind 1 counts as voice, so the voice count goes from 1 to 2.
		h.server.newMessage("200", 1, "Hello", "Ben Cole", false);
		assertTrue(h.pump(() -> h.texts().contains("Unread voice messages: 2"), 3000));

		h.server.clearMessages("200");
		assertTrue(h.pump(() -> !h.texts().contains("You have new messages"), 3000));
		// a message that comes while the session runs (not at its start) sounds and shows a toast
		h.pump(() -> System.currentTimeMillis() - h.rt.loggedInTime > 5500, 6000);
		// The toast count and sound state are taken before the message, so only what it adds is
		// checked.
		int toasts = ShadowToast.shownToastCount();
		assertFalse(newMessageSound());
		// After the clear, this kind 0 message brings the text count to 1 and raises the banner
		// again.
		h.server.newMessage("200", 0, "Urgent", "Carla Diaz", true);
		assertTrue(h.pump(() -> h.texts().contains("You have new messages") && h.texts().contains("Unread text messages: 1"), 3000));
		assertTrue(newMessageSound());
		assertTrue(ShadowToast.shownToastCount() > toasts);
		h.clickMenu("Voice mail");
		assertTrue(h.texts().contains("Show this dialog each time"));
		// The first Dial leads to a step showing the current extension; the second one sends the
		// VOICEMAIL request.
		h.click("Dial");
		assertTrue(h.texts().contains("Current extension"));
		h.click("Dial");
		assertNotNull(h.server.awaitReceived("VOICEMAIL", 3000));
		// The first call recorded for mailbox 200 goes to 8000.
		assertEquals("8000", h.server.calls("200").get(0).remote);
	}

	/** A finger's tap on a row of the mail list starts the voicemail request (its dialog comes first). */
	@Test
	public void tappingARowAsksForVoicemail() throws Exception
	{
		h.signInAs200();
		h.section("mail");
		h.await(ScrNwMail.class, 2000);
		ListView l = h.topViews(ListView.class).get(0);
		// Rows exist only once the list has been laid out, so the test waits for children before
		// taking row 0.
		h.pump(() -> l.getChildCount() > 0, 2000);
		View row = l.getChildAt(0);
		// The touch point is the row's centre in the list's coordinates: its left and top plus
		// half its width and height.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// UP follows DOWN 50 ms later at the same point, which makes it a short tap and not a long
		// press.
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(h.texts().toString(), h.pump(() -> h.texts().contains("Show this dialog each time"), 2000));
	}
}
