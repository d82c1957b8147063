package com.ralvolio.UCMobile;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvolio.UCMobile.screens.ScrNwPeople;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** Steps of the user that several tests take: signing in on ScrStart, an options-menu item. */
final class Steps
{
	static void signIn(AppHarness h, String mailbox, String password)
	{
		h.await(ScrStart.class, 5000);
		List<EditText> edits = h.views(EditText.class);
		edits.get(0).setText(mailbox);
		edits.get(1).setText(password);
		h.click("Log in");
		h.pump(() -> h.rt.initialized && h.top() instanceof ScrNwPeople, 15000);
		h.await(ScrNwPeople.class, 1000);
	}

	/** Opens the activity's options menu as Android would and taps the item with the title. */
	static void menu(AppHarness h, String title)
	{
		RoboMenu menu = new RoboMenu(h.activity);
		h.activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle())) {
				((RoboMenuItem) item).click();
				h.pump(() -> true, 0);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Taps the item of a shown list whose view holds the text, as ListView does for a touch. */
	static void item(AppHarness h, String text)
	{
		for (ListView list : h.views(ListView.class)) {
			ListAdapter a = list.getAdapter();
			for (int p = 0; a != null && p < a.getCount(); p++) {
				View v = a.getView(p, null, list);
				if (holds(v, text)) {
					list.performItemClick(v, p, a.getItemId(p));
					h.pump(() -> true, 0);
					return;
				}
			}
		}
		throw new AssertionError("no list item " + text + " in " + h.texts());
	}

	/** True when a text view under v shows the text. */
	static boolean holds(View v, String text)
	{
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (holds(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}
}
