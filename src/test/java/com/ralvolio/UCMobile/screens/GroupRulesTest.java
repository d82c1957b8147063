package com.ralvolio.UCMobile.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.ralvolio.UCMobile.UCScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The rules the people jobs rest on: the pinned group, group names, member changes. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GroupRulesTest extends PeopleScreens
{
	// 202 (Carla Diaz, id 1003) has no pinned group: pinning creates "###", then adds the contact.
	@Test
	public void pinningCreatesThePinnedGroupAndUnpins()
	{
		signIn("202");
		UCScreen people = h.top();
		row("Anna Berg");
		row("Pin to top");
		assertTrue(h.pump(() -> checked("Pin to top"), 5000));
		assertEquals(Arrays.asList(1001L), group(1003, "###").members);
		assertTrue(rows(people).contains("Pinned/1 members"));

		row("Pin to top");
		assertTrue(h.pump(() -> !checked("Pin to top"), 5000));
		assertTrue(group(1003, "###").members.isEmpty());
		assertTrue(rows(people).contains("Pinned/0 members"));

		back(people);
		row("Pinned");
		assertEquals(Arrays.asList("Chat", "Conference", "Timeline"), rows());
	}

	// An empty name closes the dialogs and sends nothing; a name the server refuses is reported and
	// the session goes on, with a contact card below.
	@Test
	public void emptyAndRefusedGroupNames()
	{
		signIn("200");
		UCScreen people = h.top();
		row("Eva Fox");
		row("Group membership");
		menu("Add group");
		nameDialog("  ", "Create");
		menu("Add group");
		nameDialog("a;b", "Create");
		assertTrue(h.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cannot add the group.", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(1, h.server.received("ADDGROUP").size());
		h.pump(() -> false, 500);
		assertTrue(h.top() instanceof ScrNwGroups);
		assertEquals(Arrays.asList("Pinned", "Sales", "Team"), rows());

		back(people);
		row("Sales");
		row("Rename");
		nameDialog("", "Save");
		assertTrue(h.top() instanceof ScrNwGroup);
		assertTrue(h.server.received("RENAMEGROUP").isEmpty());
		row("Rename");
		nameDialog("<b>", "Save");
		assertTrue(h.pump(() -> ShadowToast.getLatestToast() != null, 5000));
		assertTrue(views(ShadowToast.getLatestToast().getView(), TextView.class).get(0).getText().toString().equals("Cannot rename the group."));
		assertEquals("Sales", group(1001, "Sales").name);
		assertTrue(h.texts().contains("Sales"));
	}

	// Up to two members join a group's conference at once; three or more are asked first.
	@Test
	public void conferenceAsksFromThreeMembers()
	{
		signIn("200");
		UCScreen people = h.top();
		row("Sales");
		row("Conference");
		assertTrue(h.pump(() -> h.server.conferences().contains("200|1|603"), 5000));
		back(people);
		row("Team");
		row("Conference");
		button("Cancel");
		assertTrue(h.top() instanceof ScrNwGroup);
		h.pump(() -> false, 500);
		assertEquals(1, h.server.conferences().size());
	}

	// ADDCONTACTOK and DELCONTACTOK update the people list and the membership check marks.
	@Test
	public void membersFollowTheServersReplies()
	{
		signIn("200");
		UCScreen people = h.top();
		row("Carla Diaz");
		row("Group membership");
		row("Sales");
		assertTrue(h.pump(() -> checked("Sales"), 5000));
		assertTrue(rows(people).containsAll(Arrays.asList("Sales/2 members", "Carla Diaz/In a meeting")));
		row("Sales");
		assertTrue(h.pump(() -> !checked("Sales"), 5000));
		assertEquals("Sales/1 members", rows(people).get(2));
		assertEquals(Arrays.asList(1005L), group(1001, "Sales").members);
	}
}
