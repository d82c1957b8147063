/*
 * Drives the call screen ScrNwCall through AppHarness, with h.server offering calls to "200" and
 * recording the commands it receives. Each test taps the screen's buttons and dialog entries,
 * waits for status texts and checks the server's commands. The helpers build on each other: offer
 * waits until ScrNwCall is on top showing the caller and "Calling @ 2200", action opens the
 * more-actions list with button 1 and picks an entry by its text, and shows waits for a text and
 * then asserts it.
 */
package com.ralvolio.UCMobile.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ralvolio.UCMobile.AppHarness;
import com.ralvolio.UCMobile.ContactsStandIn;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.UcImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Call control of the calls the stand-in offers, through ScrNwCall's buttons and dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScrNwCallTest
{
	private AppHarness h;

	@Before
	public void setUp() throws Exception
	{
		h = AppHarness.start();
		// Every test starts signed in, which offer needs because it always offers calls to "200".
		h.signInAs200();
	}

	@After
	public void tearDown()
	{
		h.stop();
	}

	private void shows(String text)
	{
		h.pump(() -> h.texts().contains(text), 5000);
		// Asserting after the wait makes a timeout report the texts that were on screen instead of
		// failing silently.
		assertTrue(text + " in " + h.texts(), h.texts().contains(text));
	}

	/** ScrNwCall's buttons: 0 answer or hang up, 1 more actions. */
	private void button(int i)
	{
		List<UcImageButton> b = h.topViews(UcImageButton.class);
		b.get(i).performClick();
		// The short pump after the click lets its effects settle before the caller looks for the
		// next dialog or text.
		h.pump(() -> true, 100);
	}

	private void action(String name)
	{
		button(1);
		h.dialogClick(name);
	}

	private String offer(String callerId, String name)
	{
		// The returned call id lets a test end the call from the server side, as
		// takeMessageAndTransfers does while a message is being taken.
		String id = h.server.offerCall("200", callerId, name);
		h.pump(() -> h.top() instanceof ScrNwCall && h.texts().contains(name) && h.texts().contains("Calling @ 2200"), 5000);
		assertTrue(h.texts().toString(), h.texts().contains(name) && h.texts().contains("Calling @ 2200"));
		return id;
	}

	@Test
	public void answerHoldRecordHandOverHangUp() throws Exception
	{
		offer("2201", "Ben Cole");
		List<Notification> n = shadowOf((NotificationManager) h.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Ringing must post a notification whose sound URI ends with the id of R.raw.incall.
		assertTrue(n.stream().anyMatch(x -> x.sound != null && x.sound.toString().endsWith("/" + R.raw.incall)));

		button(0);
		// Answering asks for a phone, and choosing 2200 must send TAKECALL carrying that
		// extension.
		h.dialogClick("2200");
		shows("Connected @ 2200");
		assertTrue(h.server.received("TAKECALL").get(0).contains("<EXT>2200</EXT>"));
		action("Hold");
		shows("On hold");
		action("Resume");
		// Resume asks for a phone again before the call is connected once more.
		h.dialogClick("2200");
		shows("Connected @ 2200");
		action("Start recording");
		shows("Recording");
		action("Pause recording");
		shows("Recording paused");
		action("Continue recording");
		shows("Recording");
		action("Stop recording");
		h.pump(() -> !h.texts().contains("Recording"), 5000);
		// after the recording ends, hold and transfer are offered again
		button(1);
		assertTrue(h.dialogTexts().toString(), h.dialogTexts().contains("Hold"));
		// Hand over picks a target phone, and the server's first call for 200 must then be on
		// extension 2290.
		h.dialogClick("Hand over");
		h.dialogClick("2290");
		shows("Connected @ 2290");
		assertEquals("2290", h.server.calls("200").get(0).ext);
		// Once connected, button 0 hangs up, and afterwards the server lists no call for 200.
		button(0);
		shows("Finished");
		assertTrue(h.server.calls("200").isEmpty());
	}

	@Test
	public void takeMessageAndTransfers() throws Exception
	{
		// The contacts provider is registered and READ_CONTACTS is granted up front, so the
		// Address book choice later in this test can read a contact.
		Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
		String id = offer("2201", "Ben Cole");
		action("Take a message");
		shows("Leaving a message");
		h.server.endCall(id);
		shows("Finished");

		// a connected call to a number: held, then taken off hold to the number
		offer("2203", "Dan Evans");
		button(0);
		h.dialogClick("2200");
		shows("Connected @ 2200");
		action("Transfer");
		h.dialogClick("Enter a number");
		EditText number = h.topViews(EditText.class).get(0);
		// The typed "+15550107777" must reach the server as "0015550107777", with the leading +
		// sent as 00. The IME search action submits it.
		number.setText("+15550107777");
		number.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shows("Finished");
		assertTrue(h.server.received("STOPHOLD").get(0).contains("<TRANSFERTO>0015550107777</TRANSFERTO>"));

		// a ringing call to a mailbox: the stand-in offers it there
		offer("2204", "Eva Fox");
		action("Transfer");
		h.dialogClick("Enter a number");
		number = h.topViews(EditText.class).get(0);
		number.setText("202");
		number.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// For a ringing call, typing 202 lists a matching entry. Tapping that entry sends TRANSFER
		// with type 8, and the server then holds exactly one call for 202.
		h.pump(() -> h.texts().contains("Carla Diaz"), 5000);
		h.row("Carla Diaz");
		shows("Finished");
		assertTrue(h.server.received("TRANSFER").get(0).contains("<TRANSFERTO>202</TRANSFERTO><TRANSFERTYPE>8</TRANSFERTYPE>"));
		assertEquals(1, h.server.calls("202").size());

		// a ringing call to a phone of the address book
		offer("2201", "Ben Cole");
		action("Transfer");
		h.dialogClick("Address book");
		h.row("Max Muster");
		// The second TRANSFER carries the contact's number as "1(555)0107777", and 200 no longer
		// has a call from 2201.
		h.pump(() -> h.server.received("TRANSFER").size() == 2, 5000);
		assertTrue(h.server.received("TRANSFER").get(1).contains("<TRANSFERTO>1(555)0107777</TRANSFERTO>"));
		assertFalse(h.server.calls("200").stream().anyMatch(c -> c.remote.equals("2201")));
	}

	@Test
	public void answerAndRecordFromTheActionsRecords() throws Exception
	{
		offer("2201", "Ben Cole");
		// Answer and record must start the call with RECORDCONV on the chosen extension and send
		// no TAKECALL at all.
		action("Answer and record");
		h.dialogClick("2200");
		shows("Recording");
		assertTrue(h.server.received("RECORDCONV").get(0).contains("<EXT>2200</EXT>"));
		assertTrue(h.server.received("TAKECALL").isEmpty());
	}

	@Test
	public void theListAnActionOpensClosesWhenTheAppStops() throws Exception
	{
		offer("2201", "Ben Cole");
		action("Transfer");
		Dialog phones = ShadowDialog.getLatestDialog();
		assertTrue(h.dialogTexts().toString(), phones.isShowing() && h.dialogTexts().contains("Enter a number"));
		// The phone list opened by Transfer must be dismissed when the activity is paused and
		// stopped.
		h.controller.pause().stop();
		assertFalse(phones.isShowing());
	}
}
