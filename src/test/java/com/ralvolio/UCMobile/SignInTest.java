package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.ListView;

import com.ralvolio.UCMobile.screens.ScrNwPeople;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Sign-in with mailbox and password from ScrStart, the login banner, and the login errors. */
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
	public void signsInWithMailboxAndPasswordWithoutBanner() throws Exception
	{
		h.server.setBanner(null);
		long t0 = SystemClock.uptimeMillis();
		h.signInAs200();
		// No banner (404): the sign-in went on at once, not after ScrProgress's 5 s timeout.
		assertTrue(h.server.httpRequests().contains("GET /uc/banner.html"));
		String login = h.server.received("LOGIN").get(0);
		assertTrue(login, login.contains("<MBX>200</MBX>") && login.contains("<PASSWORD>1234</PASSWORD>"));
		assertTrue(SystemClock.uptimeMillis() - t0 < 5000);
		h.pump(() -> "Anna Berg".equals(h.rt.umst.getFullName()), 3000);
		assertEquals("Anna Berg", h.rt.umst.getFullName());
		// Groups (pinned first, then by name) with their members, as the list shows them.
		ListView list = h.views(ListView.class).get(0);
		h.pump(() -> list.getAdapter().getCount() == 8, 3000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			rows.add(o instanceof UCGroup ? ((UCGroup) o).Name : ((UCContactRuntime) o).getFullName());
		}
		assertEquals(List.of("Pinned", "Ben Cole", "Sales", "Eva Fox", "Team", "Ben Cole", "Carla Diaz", "Dan Evans"), rows);
		assertTrue(h.texts().toString(), h.texts().containsAll(List.of("People", "Pinned", "Ben Cole", "1 members", "Sales")));
	}

	@Test
	public void showsTheLoginBannerThenGoesOn()
	{
		h.signIn("200", "1234");
		h.pump(() -> !h.views(WebView.class).isEmpty(), 5000);
		WebView web = h.views(WebView.class).get(0);
		assertEquals("https://localhost/uc/banner.html", shadowOf(web).getLastLoadedUrl());
		// The host's WebView loads the page; the banner shows once the app's own probe got 200,
		// and stays past ScrProgress's 5 s timeout until Log in is pressed.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		h.pump(() -> web.isShown(), 5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		h.pump(() -> false, 300);
		assertTrue(h.top() instanceof ScrProgress && web.isShown());
		assertTrue(h.server.received("LOGIN").isEmpty());
		h.click(h.rt.rc.str(79));
		h.await(ScrNwPeople.class, 15000);
		assertEquals(1, h.server.received("LOGIN").size());
	}

	@Test
	public void wrongPasswordOrEmptyMailboxShowsTheError()
	{
		h.server.setBanner(null);
		h.signIn("200", "wrong");
		h.await(ScrStartErrBanner.class, 10000);
		assertTrue(h.texts().toString(), h.texts().contains("Wrong mailbox or password."));
		// No reconnection after a refused login: only Close, which returns to the start screen.
		assertFalse(h.texts().contains(h.rt.rc.str(79)));
		h.click(h.rt.rc.str(69));
		// An empty mailbox field is sent as it is; the server knows no such mailbox.
		h.signIn("", "1234");
		h.pump(() -> h.server.received("LOGIN").size() == 2 && h.top() instanceof ScrStartErrBanner, 10000);
		assertTrue(h.server.received("LOGIN").get(1).contains("<MBX></MBX>"));
		assertTrue(h.texts().toString(), h.texts().contains("Wrong mailbox or password."));
		assertFalse(h.rt.loggedIn);
	}
}
