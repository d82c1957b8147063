/*
 * Signs in as mailbox 203, which the test server requires to change its password. A first submit
 * with an empty password is refused and the form returns; a second submit with s3cret succeeds.
 * The test then checks that the new password reaches CHANGEPASSWORD, the following LOGIN, the
 * app's config and the server's directory.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ralvolio.UCMobile.screens.ScrNwPeople;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A mailbox that must change its password: ScrStartPasswordChange, CHANGEPASSWORD, then login. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PasswordChangeTest
{
	private AppHarness h;

	@Before
	public void setUp() throws Exception
	{
		h = AppHarness.start();
		h.server.setBanner(null);
	}

	@After
	public void tearDown()
	{
		h.stop();
	}

	@Test
	public void changesThePasswordThenSignsIn()
	{
		h.signIn("203", "start");
		h.await(ScrStartPasswordChange.class, 10000);
		assertTrue(h.texts().toString(), h.texts().contains("Your password must be changed."));
		// The server refuses an empty password (PASSWORDCHANGECANCEL): the form comes again.
		UCScreen form = h.top();
		// The button's label is resource string 79 padded with one space on each side.
		h.click(" " + h.rt.rc.str(79) + " ");
		assertTrue(h.pump(() -> h.top() instanceof ScrStartPasswordChange && h.top() != form, 10000));
		assertEquals(1, h.server.received("CHANGEPASSWORD").size());
		h.views(EditText.class).get(0).setText("s3cret");
		h.click(" " + h.rt.rc.str(79) + " ");
		h.await(ScrNwPeople.class, 15000);
		// Index 1 is the second CHANGEPASSWORD, the one with s3cret; index 0 was the refused empty
		// attempt.
		String change = h.server.received("CHANGEPASSWORD").get(1);
		assertTrue(change, change.contains("<PASSWORD>start</PASSWORD>") && change.contains("<NEWPASSWORD>s3cret</NEWPASSWORD>"));
		// LOGIN index 1 is the sign-in that follows the change, and it must already use the new
		// password.
		assertTrue(h.server.received("LOGIN").get(1).contains("<PASSWORD>s3cret</PASSWORD>"));
		assertEquals("s3cret", h.rt.cfg.userPassword);
		assertEquals("s3cret", h.server.directory().mailbox("203").password);
	}
}
