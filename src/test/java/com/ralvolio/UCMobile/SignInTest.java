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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SignInTest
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

	@Test
	public void signsInWithMailboxAndPassword()
	{
		h.await(ScrStart.class, 5000);
		List<EditText> edits = h.views(EditText.class);
		edits.get(0).setText("200");
		edits.get(1).setText("1234");
		h.click("Log in");
		h.pump(() -> h.top() instanceof ScrNwPeople, 15000);
		System.out.println("TEXTS " + h.texts());
		h.await(ScrNwPeople.class, 1000);
	}
}
