/*
 * Drives CallMan directly with server event names and their tagged bodies, and records what it
 * publishes: command strings go to commands, timer requests set timer, and every other event class
 * goes to events. Before each test, setUp logs in and rings one call (CALLID 7 on channel CH7), so
 * every test starts from that single call at index 0. Each test fires the call's actions, feeds
 * back replies built from the last command through sent(), and then checks the call state and
 * which actions are enabled.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** CallMan's state changes on the server's call events, as the stand-in sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CallManTest
{
	private final CallMan cm = new CallMan();
	/**
	 * commands keeps the sent command strings in order, and sent() reads only the last one; events
	 * keeps only the event class names.
	 */
	private final List<String> commands = new ArrayList<>(), events = new ArrayList<>();
	/**
	 * -1 means no timer request was seen. The subscriber stores element 1 of the Object[] payload,
	 * which tests compare with 180 and 10.
	 */
	private int timer = -1;
	private CallMan.Call call;

	@Before
	public void setUp()
	{
		// One subscriber handles all three outputs: an event class other than a command or a timer
		// request lands in events, which is how the call's removal is checked.
		cm.subscription().subscribe((sender, cls, data) -> {
			if (cls.equals(CallMan.Call.EVENT_UMST_COMMAND))
				commands.add((String) data);
			else if (cls.equals(CallMan.EVENT_SET_TIMER))
				timer = (Integer) ((Object[]) data)[1];
			else
				events.add(cls);
		});
		// A successful login with CTIHOLD and CTITRANSFER set to 1 and extension 2200 comes before
		// the call, as CallMan receives it from the server.
		cm.handle("LOGGEDIN", "<LOGGEDSTATUS>PASSWORDOK</LOGGEDSTATUS><MBXID>1001</MBXID><DESKTOP>2</DESKTOP><CTIHOLD>1</CTIHOLD>"
				+ "<CTITRANSFER>1</CTITRANSFER><CALLPICKUP>0</CALLPICKUP><EXT>2200</EXT><EXTTYPE>1</EXTTYPE>");
		// A NEWCALL with no CONNECTED after it, so the call is still ringing when the tests start.
		cm.handle("NEWCALL", "<CALLID>7</CALLID><CHAN>CH7</CHAN><CALLERID>2201</CALLERID><RINGEXT>2200</RINGEXT>");
		// The call is fetched once here; the tests check this same object as its state changes.
		call = cm.callsGetAt(0);
	}

	private void connect()
	{
		cm.handle("CONNECTED", "<CALLID>7</CALLID><CHAN>CH7</CHAN><OTHERPARTYEXTENSION>2201</OTHERPARTYEXTENSION><EXT>2200</EXT><EXTTYPE>1</EXTTYPE>");
	}

	/** The last command sent, which must be cmd; returns the value of tag in it. */
	private String sent(String cmd, String tag)
	{
		String c = commands.get(commands.size() - 1);
		assertTrue(c, c.startsWith("<CMD>" + cmd + "</CMD>"));
		// Returns the text between the first opening and closing tag. For "<SECS>180</SECS>", the
		// start is indexOf("<SECS>") + 4 + 2, which gives "180".
		return c.substring(c.indexOf("<" + tag + ">") + tag.length() + 2, c.indexOf("</" + tag + ">"));
	}

	/** The stand-in's answer to PLSHOLD: HOLDSTARTED with the hold session and seconds asked. */
	private void holdStarted()
	{
		// Echoes the hold session and seconds of the last PLSHOLD, so the last command sent must
		// be a PLSHOLD, or the assertion inside sent() fails.
		cm.handle("HOLDSTARTED", "<CALLID>7</CALLID><CHAN>CH7</CHAN><HOLDSESSIONID>" + sent("PLSHOLD", "HOLDSESSIONID")
				+ "</HOLDSESSIONID><SECS>" + sent("PLSHOLD", "SECS") + "</SECS>");
	}

	@Test
	public void aHeldRingingCallEndsWhenItsHoldRunsOut()
	{
		call.actionHold.fire();
		// Holding a call that is still ringing asks for 180 seconds, and transfer is switched off
		// as soon as the hold is requested.
		assertEquals("180", sent("PLSHOLD", "SECS"));
		assertFalse(call.actionTransfer.enabled);
		holdStarted();
		assertEquals(CallMan.Call.STATE_ONHOLD, call.callStateGet());
		assertTrue(call.actionStopHold.enabled);
		assertFalse(call.actionHold.enabled || call.actionTransfer.enabled);
		assertEquals(180, timer);
		// The 180-second timer running out ends the held ringing call instead of resuming it.
		call.onTimer();
		assertEquals(CallMan.Call.STATE_FINISHED, call.callStateGet());
	}

	@Test
	public void aFailedTransferLeavesTheCallOnHold()
	{
		connect();
		// holdStarted() passes only if the transfer's first command is a PLSHOLD. The STOPHOLD
		// that follows carries the target "+15550107777" as "1(555)0107777".
		call.actionTransfer.fire(new CallMan.Phone("+15550107777"));
		holdStarted();
		assertEquals("1(555)0107777", sent("STOPHOLD", "TRANSFERTO"));
		assertFalse(call.actionStopHold.enabled);
		// NOSTOPHOLD refuses the stop, so the call stays on hold and stop-hold can be pressed
		// again.
		cm.handle("NOSTOPHOLD", "<CALLID>7</CALLID><CHAN>CH7</CHAN><HOLDSESSIONID>" + sent("STOPHOLD", "HOLDSESSIONID") + "</HOLDSESSIONID>");
		assertEquals(CallMan.Call.STATE_ONHOLD, call.callStateGet());
		assertTrue(call.actionStopHold.enabled);
	}

	@Test
	public void aCallThatEndsOnHoldFinishesAndIsRemovedLater()
	{
		connect();
		call.actionHold.fire();
		holdStarted();
		// On a connected call the hold asks for -1 seconds, not the 180 used while ringing.
		assertEquals("-1", sent("PLSHOLD", "SECS"));
		assertFalse(call.actionHangup.enabled);
		cm.handle("CALLENDED", "<CALLID>7</CALLID><CHAN>CH7</CHAN>");
		assertEquals(CallMan.Call.STATE_FINISHED, call.callStateGet());
		assertTrue(call.actionCallback.enabled);
		assertFalse(call.actionStopHold.enabled);
		// A finished call asks for a 10-second timer, and the call stays listed until that timer
		// fires.
		assertEquals(10, timer);
		assertEquals(1, cm.callsGetCount());
		call.onTimer();
		assertEquals(0, cm.callsGetCount());
		assertTrue(events.contains(CallMan.EVENT_CALL_REMOVED));
	}

	@Test
	public void aHeldCallWhoseOtherLegDropsStaysOnHoldUntilItsChannelEnds()
	{
		connect();
		call.actionHold.fire();
		holdStarted();
		// A CALLENDED that carries only CALLID clears callId but keeps the hold. Only a CALLENDED
		// for channel CH7 finishes the call.
		cm.handle("CALLENDED", "<CALLID>7</CALLID>");
		assertEquals(CallMan.Call.STATE_ONHOLD, call.callStateGet());
		assertEquals("", call.callId);
		cm.handle("CALLENDED", "<CHAN>CH7</CHAN>");
		assertEquals(CallMan.Call.STATE_FINISHED, call.callStateGet());
	}
}
