package com.ralvolio.UCMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import ucserver.UcServerStandIn;

/**
 * The host's part for tests and the launcher: starts the server stand-in, creates the Rt service
 * as Android would for ActivityMain's bind and start calls, runs ActivityMain in Robolectric and
 * turns the main looper while the socket threads work.
 */
public class AppHarness
{
	public UcServerStandIn server;
	public ActivityController<ActivityMain> controller;
	public ActivityMain activity;
	public Rt rt;
	private ServiceController<Rt> service;
	private FileLock portsLock;

	public static AppHarness start() throws Exception
	{
		org.robolectric.shadows.ShadowLog.stream = System.out;
		AppHarness h = new AppHarness();
		// The stand-in's web side takes ports 443 and 80 (the app's URLs carry no port): one run at a time.
		h.portsLock = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "ucmobile-standin.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
		h.server = UcServerStandIn.start(0, Path.of("stubs/directory.txt"));
		SSLContext ssl = h.server.clientSslContext();
		SSLContext.setDefault(ssl);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		Application app = RuntimeEnvironment.getApplication();
		h.service = Robolectric.buildService(Rt.class).create();
		h.rt = h.service.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Rt.class), h.rt.onBind(new Intent(app, Rt.class)));
		h.rt.cfg.umstServer = "localhost";
		h.rt.cfg.umstPort = h.server.port();
		h.rt.cfg.save();
		h.controller = Robolectric.buildActivity(ActivityMain.class).setup();
		h.activity = h.controller.get();
		h.pump(() -> h.activity.rt != null, 5000);
		return h;
	}

	public void stop()
	{
		if (rt != null && rt.threadSocket != null)
			rt.threadSocket.ForceDisconnect("test end");
		pump(() -> false, 200);
		controller.pause().stop().destroy();
		service.destroy();
		server.stop();
		try { portsLock.channel().close(); } catch (Exception ex) { }
	}

	/** Turns the main looper (and hands started-service intents to Rt) until cond holds. */
	public boolean pump(BooleanSupplier cond, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		Application app = RuntimeEnvironment.getApplication();
		while (true) {
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null)
				if (Rt.class.getName().equals(started.getComponent().getClassName()))
					rt.onStartCommand(started, 0, 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try { Thread.sleep(10); } catch (InterruptedException ex) { return false; }
		}
	}

	public UCScreen top()
	{
		return rt.uiStackIsEmpty() ? null : rt.uiStackPeek();
	}

	/** Pumps until the screen on top is of the class, then returns it. */
	public <T extends UCScreen> T await(Class<T> c, long timeoutMs)
	{
		pump(() -> c.isInstance(top()), timeoutMs);
		if (!c.isInstance(top()))
			throw new AssertionError("expected " + c.getSimpleName() + " on top, found " + top());
		return c.cast(top());
	}

	/** The texts shown under the activity's window, in order. */
	public List<String> texts()
	{
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Views of a type under the activity's window, in order. */
	public <T extends View> List<T> views(Class<T> c)
	{
		List<T> out = new ArrayList<>();
		find(activity.getWindow().getDecorView(), c, out);
		return out;
	}

	private static <T extends View> void find(View v, Class<T> c, List<T> out)
	{
		if (c.isInstance(v))
			out.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), c, out);
	}

	/** Clicks the visible view whose text is the given one. */
	public void click(String text)
	{
		for (TextView v : views(TextView.class))
			if (v.isShown() && text.equals(v.getText().toString())) {
				v.performClick();
				pump(() -> true, 0);
				return;
			}
		throw new AssertionError("no view with text " + text + " in " + texts());
	}

	/** Fills ScrStart's mailbox and password fields and presses its Log in button. */
	public void signIn(String mailbox, String password)
	{
		await(ScrStart.class, 5000);
		List<android.widget.EditText> edits = views(android.widget.EditText.class);
		edits.get(0).setText(mailbox);
		edits.get(1).setText(password);
		click(rt.rc.str(79));
	}

	/** Signs in as mailbox 200 (Anna Berg, password 1234) and waits for the people screen. */
	public void signInAs200()
	{
		signIn("200", "1234");
		await(com.ralvolio.UCMobile.screens.ScrNwPeople.class, 15000);
	}

	/** Opens the activity's options menu as Android builds it and clicks the item with this title. */
	public void clickMenu(String title)
	{
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				((org.robolectric.fakes.RoboMenuItem) menu.getItem(i)).click();
				pump(() -> true, 0);
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	/** Clicks the row of a shown list whose view holds the given text, as ListView.performItemClick. */
	public void clickItem(String text)
	{
		// rows that come with later replies (a group's contacts) get a moment to arrive
		if (!pump(() -> clickRow(text), 3000))
			throw new AssertionError("no list row with text " + text + " in " + texts());
		pump(() -> true, 0);
	}

	private boolean clickRow(String text)
	{
		for (android.widget.ListView l : views(android.widget.ListView.class))
			for (int i = 0; l.isShown() && i < l.getCount(); i++) {
				View row = l.getAdapter().getView(i, null, l);
				List<String> rowTexts = new ArrayList<>();
				collect(row, rowTexts);
				if (rowTexts.contains(text)) {
					l.performItemClick(row, i, l.getItemIdAtPosition(i));
					return true;
				}
			}
		return false;
	}

	/** Taps the main field's section button (its tag "button;act=NAME"). */
	public void section(String act)
	{
		for (View v : views(View.class))
			if (v.isShown() && ("button;act=" + act).equals(v.getTag())) {
				v.performClick();
				pump(() -> true, 0);
				return;
			}
		throw new AssertionError("no section button " + act);
	}

	/** The texts of the latest Android dialog shown (none: empty). */
	public List<String> dialogTexts()
	{
		List<String> out = new ArrayList<>();
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			collect(d.getWindow().getDecorView(), out);
		return out;
	}

	/** Clicks the view with this text in the latest Android dialog shown. */
	public void dialogClick(String text)
	{
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		List<TextView> found = new ArrayList<>();
		if (d != null && d.isShowing())
			find(d.getWindow().getDecorView(), TextView.class, found);
		for (TextView v : found)
			if (text.equals(v.getText().toString())) {
				v.performClick();
				pump(() -> true, 0);
				return;
			}
		throw new AssertionError("no dialog view with text " + text + " in " + dialogTexts());
	}

	/** Views of a type in the view of the screen on top, in order. */
	public <T extends View> List<T> topViews(Class<T> c)
	{
		List<T> out = new ArrayList<>();
		find(top().getView(activity).asView(), c, out);
		return out;
	}

	/** Clicks the row of the top screen's list that shows a text starting with text. */
	public void row(String text)
	{
		android.widget.ListView l = topViews(android.widget.ListView.class).get(0);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			List<String> t = new ArrayList<>();
			collect(v, t);
			if (t.stream().anyMatch(s -> s.startsWith(text))) {
				l.performItemClick(v, i, l.getAdapter().getItemId(i));
				pump(() -> true, 0);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Views of a type under a view (a dialog's window), in order. */
	public static <T extends View> List<T> viewsUnder(View v, Class<T> c)
	{
		List<T> out = new ArrayList<>();
		find(v, c, out);
		return out;
	}

	/** The texts shown under a view (a list row, a toast's view), in order. */
	public static List<String> textsUnder(View v)
	{
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}
}
