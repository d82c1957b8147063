/*
 * Tests the address book screen opened from the calls section. Choosing a contact and then one of
 * its numbers leads to the dial screen and a CALL. Cursors that navigation and search replace must
 * be closed. A refused contacts permission must close the screen again. setUp registers
 * ContactsStandIn for the contacts authority before the harness starts, and ContactsStandIn.given
 * records each cursor it hands out.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.ralvolio.UCMobile.screens.ScrNwCalls;
import com.ralvolio.UCMobile.screens.ScrNwDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScrAddressBookTest
{
	private AppHarness h;

	@Before
	public void setUp() throws Exception
	{
		// The provider is registered before the harness starts, so the app's queries to the
		// contacts authority reach it.
		Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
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
	public void dialsTheChosenNumberOfAContact() throws Exception
	{
		// The permission is granted inside each test rather than in setUp, because the last test
		// needs it absent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
		h.clickMenu("Address book");
		h.await(ScrAddressBook.class, 2000);
		assertTrue(h.texts().toString(), h.texts().contains("Max Muster") && h.texts().contains("Nora Nolan"));
		h.row("Nora Nolan");
		// The ".." row shows once the contact's phone list is on screen.
		h.pump(() -> h.texts().contains(".."), 2000);
		assertTrue(h.texts().toString(), h.texts().contains("2201") && h.texts().contains("+1 555 0106666"));
		h.row("+1 555 0106666");

		h.await(ScrNwDialog.class, 5000);
		// The chosen number goes to the server in FORMATPHONENUMBER before dialling, and the CALL
		// below carries the formatted form 0015550106666.
		assertTrue(h.server.received("FORMATPHONENUMBER").get(0).contains("<NUMBER>+1 555 0106666</NUMBER>"));
		h.click("Registered extension");
		h.click("Dial");
		h.pump(() -> !h.server.received("CALL").isEmpty(), 5000);
		assertTrue(h.server.received("CALL").get(0).contains("<NUM>0015550106666</NUM><DESTEXTTYPE>2</DESTEXTTYPE>"));
		// Back on the calls screen, the Recent list shows the number dialled.
		h.await(ScrNwCalls.class, 5000);
		h.pump(() -> h.texts().contains("0015550106666"), 2000);
		// The row directly after the "Recent" heading must be the number just dialled.
		assertEquals(h.texts().toString(), "0015550106666", h.texts().get(h.texts().indexOf("Recent") + 1));
	}

	@Test
	public void backFromPhonesAndSearchingCloseTheCursorsTheyReplace() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
		// Clearing the list first means the indexes below count only this test's cursors.
		ContactsStandIn.given.clear();
		h.clickMenu("Address book");
		h.await(ScrAddressBook.class, 2000);
		h.row("Nora Nolan");
		h.pump(() -> h.texts().contains(".."), 2000);
		h.row("..");
		h.topViews(android.widget.EditText.class).get(0).setText("No");
		// This gives the new search text time to run its query.
		h.pump(() -> false, 200);
		assertTrue(h.texts().toString(), h.texts().contains("Nora Nolan") && !h.texts().contains("Max Muster"));
		// contacts, Nora's phones, contacts again, the search: only the search's list stays open
		assertEquals(4, ContactsStandIn.given.size());
		for (int i = 0; i < 3; i++)
			assertTrue("cursor " + i, ContactsStandIn.given.get(i).isClosed());
		assertFalse(ContactsStandIn.given.get(3).isClosed());
	}

	@Test
	public void withoutTheContactsPermissionTheScreenCloses() throws Exception
	{
		h.clickMenu("Address book");
		ShadowActivity.PermissionsRequest asked = shadowOf(h.activity).getLastRequestedPermission();
		assertEquals("android.permission.READ_CONTACTS", asked.requestedPermissions[0]);
		// The denial is fed back by hand as the activity's permission result, using the recorded
		// request code.
		h.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		h.await(ScrNwCalls.class, 2000);
		// No FORMATPHONENUMBER request shows that no number was ever chosen.
		assertTrue(h.server.received("FORMATPHONENUMBER").isEmpty());
	}
}
