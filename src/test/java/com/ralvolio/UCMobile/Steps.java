package com.ralvolio.UCMobile;

import android.view.MenuItem;
import android.widget.EditText;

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
}
