package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Spinner;

import com.ralvolio.UCMobile.auth.sso.ActivityAuthSso;
import com.ralvolio.UCMobile.screens.ScrNwPeople;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.UnaryOperator;

/** SSO sign-in: ActivityAuthSso, the browser's sign-in page, the refresh and access tokens. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SsoTest
{
	private AppHarness h;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception
	{
		h = AppHarness.start();
		h.server.setBanner(null);
		ActivityAuthSso.signOut(null, app);
	}

	@After
	public void tearDown()
	{
		h.stop();
	}

	/**
	 * Log in with SSO: ActivityAuthSso opens the page; the browser (the host's part) follows it to
	 * the app's redirect, which the edit may change, and hands that to the activity.
	 */
	private ActivityController<ActivityAuthSso> signInThroughBrowser(UnaryOperator<String> edit) throws Exception
	{
		h.await(ScrStart.class, 5000);
		h.views(Spinner.class).get(0).setSelection(1);
		h.pump(() -> true, 0);
		h.click(h.rt.rc.str(79));
		h.pump(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityAuthSso.class.getName(), start.getComponent().getClassName());
		ActivityController<ActivityAuthSso> auth = Robolectric.buildActivity(ActivityAuthSso.class, start).setup();

		// The browser (the host's part): opens the page, follows it to the app's redirect.
		Intent tab = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tab.getAction());
		HttpURLConnection c = (HttpURLConnection) new URL(tab.getDataString()).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(edit.apply(c.getHeaderField("Location")))).addCategory(Intent.CATEGORY_BROWSABLE);
		// Android hands it to the activity its filter names: the running one if singleTask.
		ResolveInfo ri = app.getPackageManager().resolveActivity(redirect, 0);
		assertEquals(ActivityAuthSso.class.getName(), ri.activityInfo.name);
		if (ri.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)
			auth.newIntent(redirect);
		else
			Robolectric.buildActivity(ActivityAuthSso.class, redirect).setup();
		return auth;
	}

	@Test
	public void signsInThroughTheBrowserThenReconnectsWithTheRefreshToken() throws Exception
	{
		ActivityController<ActivityAuthSso> auth = signInThroughBrowser(u -> u);
		h.await(ScrNwPeople.class, 15000);
		assertTrue(h.pump(() -> auth.get().isFinishing(), 3000));
		assertEquals("201", h.rt.umst.getMbx());
		String login = h.server.received("LOGIN").get(0);
		assertTrue(login, login.contains("<TOKEN>") && !login.contains("<PASSWORD>"));

		// Connection lost, reconnect: the stored refresh token gets a new access token, no browser.
		h.server.dropSessions("201");
		h.await(ScrStartErrBanner.class, 10000);
		h.click(h.rt.rc.str(79));
		h.await(ScrNwPeople.class, 15000);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(2, h.server.httpRequests().stream().filter(r -> r.startsWith("GET /ucsso/sso.asmx/RefreshToken")).count());
		assertEquals(2, h.server.received("LOGIN").size());
	}

	@Test
	public void aRedirectWithAnEmptyTokenIsAnErrorNotASignIn() throws Exception
	{
		signInThroughBrowser(u -> u.replaceFirst("([?&]token=)[^&]*", "$1"));
		h.await(ScrStartErrBanner.class, 10000);
		assertTrue(h.texts().toString(), h.texts().contains(ActivityAuthSso.describeError(ActivityAuthSso.ERR_ACQUIRE_TOKEN, null, h.rt.rc)));
		assertTrue(h.server.httpRequests().stream().noneMatch(r -> r.startsWith("GET /ucsso/sso.asmx/RefreshToken")));
		assertTrue(h.server.received("LOGIN").isEmpty());
	}
}
