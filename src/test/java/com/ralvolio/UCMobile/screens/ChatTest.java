/*
 * Drives the chat screens of ActivityMain through AppHarness, signed in as mailbox 200, and checks
 * each chat job from both ends. Sending tests type into the first EditText and press Send, then
 * check the server's recorded LanMessage list and what the screen shows. Peer opens a second raw
 * socket session so a delivery can be seen arriving at the receiver. Incoming tests make the
 * server push sentences and read notifications and toasts through Robolectric shadows. All waits
 * go through h.pump or h.await with millisecond limits.
 */
package com.ralvolio.UCMobile.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ucserver.UcServerStandIn.LanMessage;

/** Chat (GUIDE job 5), run from ActivityMain against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatTest
{
	private AppHarness h;

	@Before
	public void setUp() throws Exception
	{
		// Each test starts from a fresh harness, so servers, screens and shown toasts never carry
		// over between tests.
		h = AppHarness.start();
		// Every test runs as mailbox 200, the sender that each LanMessage assertion below expects.
		h.signInAs200();
	}

	@After
	public void tearDown()
	{
		// JUnit runs @After even when a test fails, so the harness is stopped either way.
		h.stop();
	}

	/** A second mailbox signed in over a plain socket; keeps the sentences it receives. */
	static class Peer
	{
		/**
		 * Each sentence the peer receives, without its NUL terminator. It is a
		 * CopyOnWriteArrayList because the reader thread appends while the test thread streams
		 * over it inside pump.
		 */
		final List<String> got = new CopyOnWriteArrayList<>();
		final Socket socket;

		Peer(int port, String mbx) throws Exception
		{
			socket = new Socket("localhost", port);
			OutputStream out = socket.getOutputStream();
			// One login sentence of tags ended by a NUL byte, the same framing the reader loop
			// below splits incoming data on.
			out.write(("<CMD>LOGIN</CMD><MBX>" + mbx + "</MBX><PASSWORD>1234</PASSWORD>\0").getBytes(StandardCharsets.UTF_8));
			out.flush();
			Thread t = new Thread(() -> {
				try (InputStream in = socket.getInputStream()) {
					StringBuilder b = new StringBuilder();
					// Reads one byte at a time until end of stream (-1), casting each byte
					// straight to char, so only ASCII text comes through unchanged. A 0 byte
					// closes the sentence: the bytes 'A','B',0 add "AB" and empty the buffer.
					for (int c; (c = in.read()) >= 0; )
						if (c != 0) b.append((char) c); else { got.add(b.toString()); b.setLength(0); }
				} catch (Exception ex) { }
			});
			// A daemon thread, so a reader still blocked on the socket does not keep the JVM
			// running after the tests.
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Seeds the recent-mailbox list so the contact gets a row in the chat section. It then opens
	 * that section, taps the row by its name and returns the chat screen that comes up.
	 */
	private ScrNwChat openRecentChat(String number, String name, long id)
	{
		h.rt.cfg.recentMailboxes.updateRecentItem(number, name, id);
		h.activity.findViewById(R.id.main_section_chat).performClick();
		h.await(ScrNwChats.class, 2000);
		h.clickItem(name);
		return h.await(ScrNwChat.class, 2000);
	}

	private void send(String text)
	{
		// The first EditText on screen is taken as the chat input. Nothing here waits for the
		// send, so callers pump for its outcome.
		h.views(EditText.class).get(0).setText(text);
		h.click("Send");
	}

	private static String toastText()
	{
		// Reads the toast text from the second child of the first child of the toast's root view,
		// so it depends on that layout. It fails if no toast has been shown yet.
		return ((TextView) ((ViewGroup) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getChildAt(1)).getText().toString();
	}

	@Test
	public void sendsToAContactPickedInTheChatSection() throws Exception
	{
		// The peer logs in as 201 before the chat opens, so its connection is already up when the
		// LANMSG arrives.
		Peer ben = new Peer(h.server.port(), "201");
		openRecentChat("201", "Ben Cole", 1002);
		Button sendButton = h.views(Button.class).get(0);
		// The first Button on the chat screen is treated as Send. The test waits for it to become
		// enabled before typing.
		assertTrue(h.pump(sendButton::isEnabled, 3000));
		send("Hello Ben");
		// Checks the receiving side: some sentence the peer got carries both the LANMSG command
		// and the exact text.
		assertTrue(h.pump(() -> ben.got.stream().anyMatch(s -> s.contains("<CMD>LANMSG</CMD>") && s.contains("<MSGTEXT>Hello Ben</MSGTEXT>")), 3000));
		// Exactly one message, from 200 to 201, with the flag false. A second send of the same
		// text would lengthen the list and fail the equality.
		assertEquals(List.of(new LanMessage("200", "201", "Hello Ben", false)), h.server.lanMessages());
		// The sender's own row starts with "Me " and ends with the text; what sits between is not
		// checked.
		assertTrue(h.texts().stream().anyMatch(t -> t.startsWith("Me ") && t.endsWith(": Hello Ben")));

		// The message shows in the timeline, and in the contact's own.
		h.section("timeline");
		h.await(ScrNwTimeline.class, 2000);
		assertTrue(h.texts().toString(), h.texts().contains("Hello Ben"));
		// Pushes the contact's mailbox screen directly and opens its Timeline row, to check that
		// the per-contact timeline holds the same message.
		h.rt.uiStackPush(new ScrNwMailbox(h.rt, h.rt.getMailboxById(1002)), false);
		h.clickItem("Timeline");
		assertTrue(h.await(ScrNwTimeline.class, 2000).sameMailbox(1002, "201"));
		assertTrue(h.texts().toString(), h.texts().contains("Hello Ben"));
	}

	@Test
	public void incomingMessageNotifiesAndOpensFromTheNotification() throws Exception
	{
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The activity is paused while the message arrives; the notification is looked for in that
		// state.
		h.controller.pause();
		h.server.sendLanMessage("201", "200", "Hi Anna");
		// the chat's notification is the one with a sound (the status icon has none)
		assertTrue(h.pump(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(x -> x.sound != null), 3000));
		Notification n = shadowOf(nm).getAllNotifications().stream().filter(x -> x.sound != null).findFirst().get();
		assertEquals("Hi Anna", shadowOf(n).getContentText());
		// The sound URI ends in the raw resource id of lantalk, so comparing its tail checks which
		// sound was chosen.
		assertTrue(n.sound.toString().endsWith("/" + R.raw.lantalk));
		h.controller.resume();
		h.activity.findViewById(R.id.main_section_chat).performClick();
		h.await(ScrNwChats.class, 2000);
		// The chats list shows the unread count in brackets after the contact's name.
		assertTrue(h.texts().contains("Ben Cole (1)"));
		h.controller.pause();
		// Fires the notification's PendingIntent while paused, pumps 200 ms for delivery, then
		// resumes so the chat it opens comes to the top.
		n.contentIntent.send();
		h.pump(() -> false, 200);
		h.controller.resume();
		h.await(ScrNwChat.class, 2000);
		assertTrue(h.texts().stream().anyMatch(t -> t.startsWith("Ben") && t.endsWith(": Hi Anna")));
		h.rt.uiStackBackPressed();
		h.await(ScrNwChats.class, 2000);
		// An exact match on the bare name shows that the "(1)" count is gone once the chat was
		// opened.
		assertTrue(h.texts().contains("Ben Cole"));
	}

	@Test
	public void groupAndBroadcastChatsSendToEachMember()
	{
		// Team is picked from the screen shown right after sign-in, then its Chat row opens the
		// group chat.
		h.clickItem("Team");
		h.await(ScrNwGroup.class, 2000);
		h.clickItem("Chat");
		h.await(ScrNwChat.class, 2000);
		send("To the team");
		h.activity.findViewById(R.id.main_section_chat).performClick();
		h.await(ScrNwChats.class, 2000);
		h.clickItem("Broadcast");
		h.await(ScrNwChat.class, 2000);
		send("To all");
		// Two sends to three members make six messages. The expected list also fixes the order:
		// every group message before the broadcast ones, each going to 201, 202 and 203 in turn.
		h.pump(() -> h.server.lanMessages().size() >= 6, 3000);
		assertEquals(List.of(new LanMessage("200", "201", "To the team", false), new LanMessage("200", "202", "To the team", false),
				new LanMessage("200", "203", "To the team", false), new LanMessage("200", "201", "To all", false),
				new LanMessage("200", "202", "To all", false), new LanMessage("200", "203", "To all", false)), h.server.lanMessages());
	}

	@Test
	public void sendingToAnUnknownMailboxShowsTheSendError() throws Exception
	{
		ScrNwChat chat = openRecentChat("204", "Eva Fox", 1005);
		// Removes mailbox 204 from the server's directory, under the server's lock, only after the
		// chat is open, so the send targets a mailbox the server no longer knows.
		synchronized (h.server) {
			h.server.directory().mailboxes.removeIf(m -> m.number.equals("204"));
		}
		// A text of spaces is sent first. The single SENDLANMSG counted below shows it never
		// reached the server.
		send("   ");
		send("Are you there?");
		// The delivery error appears as a chat row ending in the error text, and also as a toast.
		assertTrue(h.pump(() -> h.texts().stream().anyMatch(t -> t.endsWith(": The message could not be delivered.")), 3000));
		assertEquals(1, h.server.received("SENDLANMSG").size());
		assertEquals("The message could not be delivered.", toastText());
		// The failure leaves the same chat screen object on top.
		assertTrue(chat == h.top());
	}

	@Test
	public void cancelledLocationShareStopsListeningForAFix() throws Exception
	{
		// The host's part: location allowed, the network provider on, no fix yet.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		openRecentChat("201", "Ben Cole", 1002);
		// The menu title and option are looked up through the app's string resources, not literal
		// text.
		h.clickMenu(h.rt.rc.str(890));
		h.await(ScrNwDialog.class, 2000);
		// Snapshot of the registered location listeners before the share starts.
		List<?> before = shadowOf(lm).getLocationUpdateListeners();
		h.click(h.rt.rc.str(887));
		// Choosing the option registers at least one more listener while no fix has come.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().size() > before.size());
		h.dialogClick(RuntimeEnvironment.getApplication().getString(android.R.string.cancel));
		h.pump(() -> false, 100);
		// After cancelling and a short pump, the listener list must equal the snapshot, so every
		// listener the share added has been removed.
		assertEquals(before, shadowOf(lm).getLocationUpdateListeners());
	}

	@Test
	public void typingNoticeShowsWhileTheOtherTypes()
	{
		// The server reports that 201 is typing to 200; a toast names the contact.
		h.server.typing("201", "200", true);
		assertTrue(h.pump(() -> ShadowToast.shownToastCount() > 0, 3000));
		assertEquals("Ben Cole is typing...", toastText());
		h.server.typing("201", "200", false);
		h.pump(() -> false, 300);
		// The stop-typing sentence adds no toast: 300 ms later the count is still one.
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
