package com.ralvolio.UCMobile.screens;

import com.ralvolio.UCMobile.AppHarness;
import com.ralvolio.UCMobile.CallUiSatellite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScrNwCallTest
{
	private AppHarness h;

	@Before
	public void setUp() throws Exception
	{
		h = AppHarness.start();
		h.signIn("200", "1234");
	}

	@After
	public void tearDown()
	{
		h.stop();
	}

	private void step(String what, String expect)
	{
		boolean ok = h.pump(() -> h.texts().toString().contains(expect), 3000);
		System.out.println("STEP " + what + " ok=" + ok + " " + h.texts() + " DLG " + h.dialogTexts());
	}

	private void more()
	{
		h.pump(() -> true, 100);
		ScrNwCall s = (ScrNwCall) h.top();
		for (android.view.View v : h.views(android.widget.ImageButton.class))
			;
	}

	@Test
	public void explore() throws Exception
	{
		String id = h.server.offerCall("200", "2201", "Ben Cole");
		h.pump(() -> h.top() instanceof ScrNwCall, 5000);
		step("offered", "Calling");
		java.util.List<com.ralvolio.UCMobile.UcImageButton> b = h.views(com.ralvolio.UCMobile.UcImageButton.class);
		System.out.println("BUTTONS " + b.size());
		b.get(0).performClick(); h.pump(() -> true, 100);
		System.out.println("DLG " + h.dialogTexts());
		h.dialogClick("2200");
		step("answered", "Connected");
		System.out.println("RECV " + h.server.received("TAKECALL"));
		String[] acts = {"Hold", "Resume", "Start recording", "Pause recording", "Continue recording", "Stop recording", "Hold"};
		for (String a : acts) {
			b = h.views(com.ralvolio.UCMobile.UcImageButton.class);
			b.get(1).performClick(); h.pump(() -> true, 100);
			System.out.println("MORE " + h.dialogTexts());
			if (!h.dialogTexts().contains(a)) { System.out.println("MISSING " + a); continue; }
			h.dialogClick(a);
			if (a.equals("Resume")) { System.out.println("DLG " + h.dialogTexts()); h.dialogClick("2200"); }
			h.pump(() -> false, 800);
			step(a, "");
		}
		System.out.println("SENT " + h.server.sent());
	}
}
