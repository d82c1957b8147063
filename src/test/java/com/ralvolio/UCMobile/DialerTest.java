package com.ralvolio.UCMobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvolio.UCMobile.screens.ScrNwCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DialerTest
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
	public void explore() throws Exception
	{
		h.pump(() -> h.views(EditText.class).size() > 0, 2000);
		h.views(EditText.class).get(0).setText("Carla");
		h.pump(() -> h.texts().contains("Carla Diaz"), 5000);
		ListView list = h.views(ListView.class).get(0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof com.ralvolio.UCMobile.ucobjects.UCContactRuntime)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		h.pump(() -> false, 500);
		System.out.println("TOP " + h.top() + " TEXTS " + h.texts());
		h.click("My phone number");
		h.pump(() -> false, 300);
		System.out.println("TEXTS " + h.texts());
		for (EditText e : h.views(EditText.class)) System.out.println("EDIT " + e.getText());
		h.views(EditText.class).get(h.views(EditText.class).size() - 1).setText("+15550100200");
		h.click("Dial");
		h.pump(() -> false, 2000);
		System.out.println("TOP " + h.top() + " TEXTS " + h.texts());
		System.out.println("RECV " + h.server.received("CALL"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("STARTED " + started);
		System.out.println("CALLS " + h.rt.callman.callsGetCount());
	}
}
