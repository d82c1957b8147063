package com.ralvolio.UCMobile.screens;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ralvolio.UCMobile.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScrNwCallsTest
{
	private AppHarness h;

	@Before
	public void setUp() throws Exception
	{
		h = AppHarness.start();
		h.signIn("200", "1234");
		h.section("call");
		h.await(ScrNwCalls.class, 5000);
	}

	@After
	public void tearDown()
	{
		h.stop();
	}

	@Test
	public void searchListsMailboxesAndTheNumber() throws Exception
	{
		h.pump(() -> h.views(EditText.class).size() > 0, 2000);
		EditText search = h.views(EditText.class).get(0);
		search.setText("Carla");
		h.pump(() -> h.texts().toString().contains("Carla Diaz"), 5000);
		System.out.println("TEXTS " + h.texts());
		System.out.println("RECV " + h.server.received());
		search.setText("2202");
		h.pump(() -> false, 2000);
		System.out.println("TEXTS " + h.texts());
	}
}
