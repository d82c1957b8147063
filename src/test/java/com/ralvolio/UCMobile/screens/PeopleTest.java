/*
 * Walks the people section as mailbox 200 through the helpers of PeopleScreens. rows() reads each
 * list row as its visible texts joined by "/", row() taps the first row starting with a text, and
 * back() presses back until a given screen is on top. The tests check both the screens and the
 * server's directory, reading groups through group(ownerId, name) and pumping until the server's
 * reply has come back. The people screen is kept so that rows(people) can still read it while
 * another screen is on top.
 */
package com.ralvolio.UCMobile.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralvolio.UCMobile.AppHarness;
import com.ralvolio.UCMobile.Cfg;
import com.ralvolio.UCMobile.ScrMailbox;
import com.ralvolio.UCMobile.UCScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The people section's jobs, signed in as 200 (Anna Berg, id 1001) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PeopleTest extends PeopleScreens
{
	@Test
	public void peopleListsGroupsAndOpensThem()
	{
		signIn("200");
		// Each group row is followed by its members' rows, in this exact order, so a contact in
		// two groups appears twice. The pinned group shows as Pinned.
		assertEquals(Arrays.asList("Pinned/1 members", "Ben Cole/In the office", "Sales/1 members", "Eva Fox/In the office",
				"Team/3 members", "Ben Cole/In the office", "Carla Diaz/In a meeting", "Dan Evans/In the office"), rows());
		UCScreen people = h.top();
		row("Team");
		assertEquals("Team", ((ScrNwGroup) h.top()).getGroup().Name);
		assertTrue(h.texts().containsAll(Arrays.asList("Team", "3 members")));
		back(people);
		row("Carla Diaz");
		assertEquals("202", ((ScrNwMailbox) h.top()).getMbx().Mailbox);
		assertTrue(h.texts().containsAll(Arrays.asList("Carla Diaz", "In a meeting")));
	}

	@Test
	public void groupsAreCreatedRenamedAndDeleted()
	{
		signIn("200");
		UCScreen people = h.top();
		menu("Manage groups");
		menu("Add group");
		nameDialog("Projects", "Create");
		// Waits for the server-confirmed row on the groups screen; the people list then shows the
		// new group with 0 members.
		assertTrue(h.pump(() -> rows().contains("Projects"), 5000));
		assertNotNull(group(1001, "Projects"));
		assertTrue(rows(people).contains("Projects/0 members"));

		row("Projects");
		row("Rename");
		nameDialog("Plans", "Save");
		// The rename is waited for on screen, then checked in the server's directory under the new
		// name.
		assertTrue(h.pump(() -> h.texts().contains("Plans"), 5000));
		assertNotNull(group(1001, "Plans"));
		assertTrue(rows(people).contains("Plans/0 members"));

		row("Delete");
		// Delete asks for confirmation first. After it, the name is gone from both lists straight
		// away, while the server's copy is awaited separately.
		button("Delete");
		assertTrue(h.top() instanceof ScrNwGroups);
		assertFalse(rows().contains("Plans") || rows(people).contains("Plans/0 members"));
		assertTrue(h.pump(() -> group(1001, "Plans") == null, 5000));
	}

	@Test
	public void contactCardActsOnTheContact() throws Exception
	{
		signIn("200");
		// Without this, the contact card has no Show on map row for the test to tap.
		playServices();
		synchronized (h.server) {
			// Gives mailbox 204 a position in the server's directory, set under the server's lock,
			// so the map has something to show.
			h.server.directory().mailbox("204").position = "59.3293;18.0686;15;20250305120000";
		}
		row("Eva Fox");
		UCScreen card = h.top();
		row("Call");
		button("Dial");
		assertTrue(h.pump(() -> h.server.calls("200").size() == 1, 5000));
		assertEquals("204", h.server.calls("200").get(0).remote);
		back(card);
		row("Chat");
		assertTrue(h.top() instanceof ScrNwChat);
		back(card);
		row("Conference");
		assertTrue(h.pump(() -> h.server.conferences().contains("200|0|1005"), 5000));

		row("Group membership");
		assertFalse(checked("Team"));
		row("Team");
		assertTrue(h.pump(() -> checked("Team"), 5000));
		assertTrue(group(1001, "Team").members.contains(1005L));
		back(card);
		row("Pin to top");
		assertTrue(h.pump(() -> checked("Pin to top"), 5000));
		// Pinning adds contact 1005 to the owner's "###" group, which shows as Pinned.
		assertTrue(group(1001, "###").members.contains(1005L));

		row("Timeline");
		assertTrue(((ScrNwTimeline) h.top()).sameMailbox(1005, "204"));
		back(card);
		row("Show on map");
		assertTrue(h.pump(() -> h.top() instanceof ScrNwMap, 5000));
		// The map shows the stored position to five decimals, with the third field as the ± metres
		// figure.
		assertTrue(h.texts().containsAll(Arrays.asList("Eva Fox", "59.32930, 18.06860 \u00b115 m")));
		back(card);

		row("Notifications");
		row("Show on widget");
		assertTrue(checked("Notifications") && checked("Show on widget"));
		Cfg saved = new Cfg(h.activity);
		// A new Cfg loaded from storage proves the two switches were saved, not only drawn.
		saved.load();
		assertTrue(saved.mailboxShouldNotify(1005) && saved.mailboxCanWorkWithWidget(1005));
	}

	@Test
	public void mailboxDetailsWithoutAGroupOfferNoRemoveFromGroup()
	{
		signIn("200");
		// The screen pushed below needs the mailbox, so the test waits until the runtime knows id
		// 1005.
		assertTrue(h.pump(() -> h.rt.getMailboxById(1005) != null, 5000));
		h.rt.cfg.mailboxSwitchNotifications(1005);
		// Passes null where a group would go, so the details screen is built with no group, and no
		// "Remove from group" row may appear.
		h.rt.uiStackPush(new ScrMailbox(h.rt, h.rt.getMailboxById(1005), null), true);
		h.pump(() -> false, 300);
		android.widget.ListView l = h.topViews(android.widget.ListView.class).get(0);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			r.addAll(AppHarness.textsUnder(l.getAdapter().getView(i, null, l)));
		assertTrue(r.toString(), r.contains("Notify me") && !r.contains("Remove from group"));
	}

	@Test
	public void groupRowsActOnTheGroup() throws Exception
	{
		signIn("200");
		playServices();
		row("Team");
		UCScreen group = h.top();
		row("Chat");
		assertTrue(h.top() instanceof ScrNwChat);
		back(group);
		row("Conference");
		// Team has three members, so the conference is asked about before it starts.
		assertTrue(h.texts().contains("Start a conference with 3 members?"));
		button("Conference");
		// Confirming starts the conference for group 602, and the group screen stays on top.
		assertTrue(h.pump(() -> h.server.conferences().contains("200|1|602"), 5000));
		assertSame(group, h.top());
		row("Timeline");
		assertTrue(((ScrNwTimeline) h.top()).sameGroup(602));
		back(group);
		row("Show on map");
		assertTrue(h.pump(() -> h.top() instanceof ScrNwMap, 5000));
		// The map lists two rows for Team: the first ends with its position at ±25 m, and the
		// second belongs to the next contact.
		assertEquals(2, rows().size());
		assertTrue(rows().get(0).startsWith("Ben Cole/") && rows().get(0).endsWith("/52.52000, 13.40500 \u00b125 m"));
		assertTrue(rows().get(1).startsWith("Carla Diaz/"));
	}
}
