/*
 * Robolectric tests of how incoming and outgoing chat messages are sorted into Conversation
 * objects after signing in as mailbox 200. Messages are pushed from the test server, or from a
 * second raw socket session, and the tests wait until the conversation counts reach the expected
 * values. They then open the chats screen to check row order, unread counts in parentheses and the
 * message order inside a chat. Further cases cover a group chat surviving a dropped session and
 * the SMS switch marking the next message as SMS.
 */
package com.ralvolio.UCMobile.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ralvolio.UCMobile.AppHarness;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.screens.ScrNwChat;
import com.ralvolio.UCMobile.screens.ScrNwChats;
import com.ralvolio.UCMobile.screens.ScrNwGroup;
import com.ralvolio.UCMobile.screens.ScrNwPeople;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ucserver.Directory;
import ucserver.UcServerStandIn.LanMessage;

/** Where chat messages land, in which order, and how unread counts rise and clear. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ConversationRulesTest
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

	private void openChats()
	{
		// Taps the chat section button of the main activity and waits until ScrNwChats is on top.
		h.activity.findViewById(R.id.main_section_chat).performClick();
		h.await(ScrNwChats.class, 2000);
	}

	/**
	 * Returns the size of the conversation whose toString equals the title, or -1 when none does,
	 * so a wait can tell a missing conversation from an empty one.
	 */
	private int messagesIn(String title)
	{
		for (Conversation c : h.rt.conversations)
			if (c.toString().equals(title))
				return c.messages.size();
		return -1;
	}

	@Test
	public void messagesLandInTheirSendersConversationInArrivalOrder() throws Exception
	{
		h.clickItem("Team");
		h.await(ScrNwGroup.class, 2000);
		h.clickItem("Chat");
		h.await(ScrNwChat.class, 2000);
		h.views(EditText.class).get(0).setText("Team news");
		h.click("Send");
		h.server.sendLanMessage("201", "200", "Re news");
		// The user's other device writes to Carla: its echo lands in Carla's conversation.
		try (Socket phone = new Socket("localhost", h.server.port())) {
			OutputStream out = phone.getOutputStream();
			out.write(("<CMD>LOGIN</CMD><MBX>200</MBX><PASSWORD>1234</PASSWORD>\0<CMD>SENDLANMSG</CMD><MBXTO>202</MBXTO><MSGTEXT>From the phone</MSGTEXT>\0").getBytes(StandardCharsets.UTF_8));
			assertTrue(h.pump(() -> messagesIn("Carla Diaz") == 1, 3000));
		}
		// A mailbox the app has not loaded: a conversation under the sender's name.
		Directory.Mailbox zoe = new Directory.Mailbox();
		// Mailbox 205 is added only on the server, so the app has not loaded it and the
		// conversation must still appear under the sender's name, Zoe Young.
		zoe.number = "205"; zoe.id = 1006; zoe.first = "Zoe"; zoe.last = "Young";
		synchronized (h.server) {
			h.server.directory().mailboxes.add(zoe);
		}
		h.server.sendLanMessage("205", "200", "Hello from Zoe");
		h.server.sendLanMessage("201", "200", "And more");
		assertTrue(h.pump(() -> messagesIn("Ben Cole") == 2 && messagesIn("Zoe Young") == 1, 3000));
		assertEquals(1, messagesIn("Team"));
		openChats();
		List<String> texts = h.texts();
		// Expected chats order is Broadcast, Team, Ben Cole (2), Carla Diaz, Zoe Young (1), with
		// Ben's last message two texts after his row.
		int team = texts.indexOf("Team"), ben = texts.indexOf("Ben Cole (2)"), carla = texts.indexOf("Carla Diaz"), zoeRow = texts.indexOf("Zoe Young (1)");
		assertTrue(texts.toString(), texts.indexOf("Broadcast") < team && team < ben && ben < carla && carla < zoeRow);
		assertEquals("And more", texts.get(ben + 2));
		h.clickItem("Ben Cole (2)");
		h.await(ScrNwChat.class, 2000);
		texts = h.texts();
		// Inside Ben's chat the two messages appear in arrival order, each ending with ": " and
		// its text.
		assertTrue(texts.toString(), texts.get(0).endsWith(": Re news") && texts.get(1).endsWith(": And more"));
		h.rt.uiStackBackPressed();
		h.clickItem("Carla Diaz");
		assertTrue(h.texts().get(0).startsWith("Me ") && h.texts().get(0).endsWith(": From the phone"));
	}

	@Test
	public void unreadCountsRiseOffScreenAndClearWhenTheChatShows()
	{
		// Putting Ben in the recent mailboxes gives the chats screen a Ben Cole row to open before
		// any message exists.
		h.rt.cfg.recentMailboxes.updateRecentItem("201", "Ben Cole", 1002);
		openChats();
		h.clickItem("Ben Cole");
		h.await(ScrNwChat.class, 2000);
		// Ben's message arrives while his chat is shown, so only Carla's two count as unread;
		// opening her chat clears hasUnread and drops her "(2)".
		h.server.sendLanMessage("201", "200", "Seen at once");
		h.server.sendLanMessage("202", "200", "One");
		h.server.sendLanMessage("202", "200", "Two");
		assertTrue(h.pump(() -> messagesIn("Carla Diaz") == 2, 3000));
		assertTrue(ConversationFactory.hasUnread(h.rt));
		h.rt.uiStackBackPressed();
		h.await(ScrNwChats.class, 2000);
		assertTrue(h.texts().toString(), h.texts().contains("Ben Cole") && h.texts().contains("Carla Diaz (2)"));
		h.clickItem("Carla Diaz (2)");
		h.await(ScrNwChat.class, 2000);
		assertFalse(ConversationFactory.hasUnread(h.rt));
		h.rt.uiStackBackPressed();
		h.await(ScrNwChats.class, 2000);
		assertTrue(h.texts().contains("Carla Diaz"));
	}

	@Test
	public void groupChatKeptOverAReconnectSendsToTheMembers()
	{
		h.clickItem("Team");
		h.await(ScrNwGroup.class, 2000);
		h.clickItem("Chat");
		h.await(ScrNwChat.class, 2000);
		// After the session drop and a new login, the Team conversation is still listed, and one
		// send reaches each of its three members as separate LAN messages.
		h.server.dropSessions("200");
		h.pump(() -> h.texts().contains("Log in"), 10000);
		h.click("Log in");
		h.await(ScrNwPeople.class, 15000);
		openChats();
		h.clickItem("Team");
		h.await(ScrNwChat.class, 2000);
		h.views(EditText.class).get(0).setText("After");
		h.click("Send");
		assertTrue(h.pump(() -> h.server.lanMessages().size() == 3, 3000));
	}

	@Test
	public void smsSwitchSendsTheNextMessagesAsSms()
	{
		h.rt.cfg.recentMailboxes.updateRecentItem("204", "Eva Fox", 1005);
		openChats();
		h.clickItem("Eva Fox");
		h.await(ScrNwChat.class, 2000);
		// Building the options menu into a RoboMenu lets the test click the SMS item; the one
		// message sent is then expected with its SMS flag set.
		RoboMenu menu = new RoboMenu(h.activity);
		h.activity.onCreateOptionsMenu(menu);
		menu.findMenuItem("SMS").click();
		h.views(EditText.class).get(0).setText("By SMS");
		h.click("Send");
		assertTrue(h.pump(() -> !h.server.lanMessages().isEmpty(), 3000));
		assertEquals(List.of(new LanMessage("200", "204", "By SMS", true)), h.server.lanMessages());
	}
}
