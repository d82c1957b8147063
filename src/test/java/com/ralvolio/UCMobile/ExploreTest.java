package com.ralvolio.UCMobile;

import android.widget.ListView;
import android.widget.Spinner;

import com.ralvolio.UCMobile.screens.ScrNwCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExploreTest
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
	public void explore2() throws Exception
	{
		org.robolectric.Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
		h.menu("Address book");
		h.pump(() -> true, 200);
		System.out.println("A1 " + h.top() + h.texts());
		ListView l = h.views(ListView.class).get(h.views(ListView.class).size() - 1);
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		h.pump(() -> false, 1500);
		System.out.println("A2 " + h.top() + h.texts());
		System.out.println("RECV " + h.server.received("FORMATPHONENUMBER"));
		h.click("Registered extension");
		h.click("Dial");
		h.pump(() -> false, 1500);
		System.out.println("RECV " + h.server.received("CALL"));
		h.menu("Call history");
		h.pump(() -> h.texts().size() > 3, 3000);
		l = h.views(ListView.class).get(h.views(ListView.class).size() - 1);
		System.out.println("H1 " + h.top() + h.texts());
		l.performItemClick(l.getAdapter().getView(1, null, l), 1, 1);
		h.pump(() -> true, 300);
		System.out.println("C1 " + h.top() + h.texts());
		h.click("Remove from history");
		System.out.println("DLG " + h.dialogTexts());
		h.pump(() -> true, 300);
		h.dialogClick("Delete");
		h.pump(() -> false, 1500);
		System.out.println("H2 " + h.top() + h.texts());
		System.out.println("RECV " + h.server.received("DELETECALL"));
	}

	@Test
	public void explore() throws Exception
	{
		System.out.println("T0 " + h.texts());
		h.views(com.ralvolio.UCMobile.ui.UniListItem.class).get(0).performClick();
		h.pump(() -> true, 200);
		System.out.println("T1 " + h.top() + h.texts());
		h.click("Registered extension");
		Spinner sp = h.views(Spinner.class).get(0);
		sp.setSelection(2);
		h.pump(() -> true, 200);
		h.click("Show each time");
		System.out.println("T2 " + h.texts() + " kind " + h.rt.cfg.callBackKind + " reg " + h.rt.cfg.callBackRegistered + " show " + h.rt.cfg.callBackShowEachTime);
		h.rt.uiStackBackPressed();
		h.pump(() -> true, 200);
		System.out.println("T3 " + h.top() + h.texts());
		Cfg c = new Cfg(h.rt); c.load();
		System.out.println("SAVED kind " + c.callBackKind + " reg " + c.callBackRegistered + " show " + c.callBackShowEachTime);
		h.menu("Call history");
		h.pump(() -> h.texts().size() > 3, 3000);
		System.out.println("H1 " + h.top() + h.texts() + " title " + h.activity.getTitle());
		h.menu("Missed calls");
		h.pump(() -> false, 1000);
		System.out.println("H2 " + h.texts() + " title " + h.activity.getTitle() + " mask " + h.rt.cfg.callHistoryMask);
		System.out.println("RECV " + h.server.received("LISTCALLS"));
	}
}
