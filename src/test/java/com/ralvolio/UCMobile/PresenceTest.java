/*
 * Checks that presence changes of a followed mailbox show as toasts while the app is in front, and
 * as a notification once the activity is paused and stopped. After signing in as 200, the test
 * turns on notifications on Ben Cole's card. It then changes locations through the server and
 * opens its own socket as mailbox 201 to log in and place a call. The final "Logged out"
 * notification is awaited after that socket has closed.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ralvolio.UCMobile.screens.ScrNwMailbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PresenceTest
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

	private List<String> toasts()
	{
		// Each shown toast becomes its view's texts joined by "|". In the expected values, title
		// and status sit in one text separated by a newline.
		List<String> r = new ArrayList<>();
		for (android.widget.Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			r.add(String.join("|", AppHarness.textsUnder(t.getView())));
		return r;
	}

	private static void send(OutputStream out, String sentence) throws Exception
	{
		// Each sentence is written as UTF-8 bytes followed by a zero byte, which ends the sentence
		// on this connection.
		out.write(sentence.getBytes(StandardCharsets.UTF_8));
		out.write(0);
		out.flush();
	}

	/** Location, login and phone changes of a followed mailbox show as toasts, in the background as notifications; others' stay silent. */
	@Test
	public void followedMailboxNotifies() throws Exception
	{
		h.signInAs200();
		h.clickItem("Ben Cole");
		h.await(ScrNwMailbox.class, 2000);
		h.clickItem("Notifications");
		assertTrue(h.rt.cfg.mailboxShouldNotify(1002));

		// Carla's change (202) must stay silent. The first toast expected is Ben's move to
		// location 22, shown as "At home".
		h.server.setLocation("202", 31, true);
		h.server.setLocation("201", 22, true);
		try (Socket ben = new Socket("localhost", h.server.port())) {
			send(ben.getOutputStream(), "<CMD>LOGIN</CMD><MBX>201</MBX><PASSWORD>1234</PASSWORD>");
			// This waits for two toasts, the location change and the login.
			h.pump(() -> toasts().size() >= 2, 3000);
			send(ben.getOutputStream(), "<CMD>CALL</CMD><EXT>2201</EXT><NUM>2202</NUM>");
			h.pump(() -> toasts().size() >= 3, 3000);
			assertEquals(List.of("Ben Cole\nAt home", "Ben Cole\nLogged in", "On the phone\nBen Cole"), toasts());
			// The activity is stopped while the socket is still open. Leaving the try then closes
			// the socket, so Ben's logout happens with the app in the background.
			h.controller.pause().stop();
		}
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(h.pump(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications())
				if ("Ben Cole".equals(n.extras.getString(Notification.EXTRA_TITLE)) && "Logged out".equals(n.extras.getString(Notification.EXTRA_TEXT)))
					return true;
			return false;
		}, 3000));
	}
}
