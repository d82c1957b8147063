package com.ralvolio.UCMobile.screens;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.AppHarness;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.UCScreen;

import org.junit.After;
import org.junit.Before;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ucserver.Directory;

/** Sign-in and the user's acts on the people screens (rows, menu items, dialogs, back) for their tests. */
abstract class PeopleScreens
{
	protected AppHarness h;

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

	protected void signIn(String mailbox)
	{
		h.signIn(mailbox, "1234");
		h.await(ScrNwPeople.class, 20000);
		h.pump(() -> false, 500);
	}

	// Robolectric has no Play services; the map rows show only where ActivityMain's check passed.
	protected void playServices() throws Exception
	{
		Field f = ActivityMain.class.getDeclaredField("canGooglePlay");
		f.setAccessible(true);
		f.set(h.activity, true);
	}

	private ListView list(UCScreen screen)
	{
		return (ListView) screen.getView(h.activity).asView().findViewById(R.id.list);
	}

	/** The screen's list rows, each as its texts joined by "/". */
	protected List<String> rows(UCScreen screen)
	{
		ListView l = list(screen);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			List<String> t = new ArrayList<>();
			texts(l.getAdapter().getView(i, null, l), t);
			out.add(String.join("/", t));
		}
		return out;
	}

	protected List<String> rows()
	{
		return rows(h.top());
	}

	private static void texts(View v, List<String> out)
	{
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getVisibility() == View.VISIBLE)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	private int index(String text)
	{
		List<String> r = rows();
		for (int i = 0; i < r.size(); i++)
			if (r.get(i).startsWith(text))
				return i;
		throw new AssertionError("no row " + text + " in " + r);
	}

	/** Taps the top screen's first row starting with the text. */
	protected void row(String text)
	{
		ListView l = list(h.top());
		int i = index(text);
		l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getAdapter().getItemId(i));
		h.pump(() -> false, 300);
	}

	/** Whether the row shows its check mark. */
	protected boolean checked(String text)
	{
		ListView l = list(h.top());
		return l.getAdapter().getView(index(text), null, l).findViewById(R.id.checked).getVisibility() == View.VISIBLE;
	}

	/** Opens the options menu through ActivityMain and taps the item. */
	protected void menu(String title)
	{
		RoboMenu m = new RoboMenu(h.activity);
		h.activity.onCreateOptionsMenu(m);
		for (int i = 0; i < m.size(); i++)
			if (title.equals(m.getItem(i).getTitle().toString())) {
				((RoboMenuItem) m.getItem(i)).click();
				h.pump(() -> false, 300);
				return;
			}
		fail("no menu item " + title);
	}

	protected void button(String text)
	{
		for (Button b : h.views(Button.class))
			if (b.isShown() && text.equals(b.getText().toString())) {
				b.performClick();
				h.pump(() -> false, 300);
				return;
			}
		fail("no button " + text + " in " + h.texts());
	}

	/** Types the name into the open name dialog (ScrNwGroups' or a ScrNwDialog screen) and taps its button. */
	protected void nameDialog(String name, String button)
	{
		View root = h.top() instanceof ScrNwDialog ? h.top().getView(h.activity).asView()
				: ShadowDialog.getLatestDialog().getWindow().getDecorView();
		find(root, EditText.class).setText(name);
		for (Button b : views(root, Button.class))
			if (button.equals(b.getText().toString()))
				b.performClick();
		h.pump(() -> false, 300);
	}

	private static <T extends View> T find(View v, Class<T> c)
	{
		List<T> all = views(v, c);
		return all.isEmpty() ? null : all.get(0);
	}

	static <T extends View> List<T> views(View v, Class<T> c)
	{
		List<T> out = new ArrayList<>();
		if (c.isInstance(v))
			out.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(views(((ViewGroup) v).getChildAt(i), c));
		return out;
	}

	/** Back to the screen, as the back key would. */
	protected void back(UCScreen to)
	{
		while (h.top() != to && h.rt.uiStackBackPressed())
			h.pump(() -> false, 100);
		assertSame(to, h.top());
	}

	/** The stand-in's group of the owner with the name, or null. */
	protected Directory.Group group(long ownerId, String name)
	{
		synchronized (h.server) {
			for (Directory.Group g : h.server.directory().groups)
				if (g.ownerId == ownerId && g.name.equals(name))
					return g;
		}
		return null;
	}
}
