/*
 * Unit tests for Timeline.Filter on events whose kind, mailbox id, mailbox number and group id are
 * set by hand. Turning a kind off through one filter hides it in every filter. A mailbox filter
 * matches by number when it has one and by id otherwise. A group filter matches its members'
 * events and chats carrying its own group id.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvolio.UCMobile.Timeline.Event;
import com.ralvolio.UCMobile.Timeline.Filter;

import org.junit.Test;

import java.util.Vector;

/** What a timeline shows: the kind switches, a mailbox's and a group's events. */
public class TimelineFilterTest
{
	private static Event event(int kind, long mailboxId, String mailboxNo, long groupId)
	{
		Event e = new Event(kind, 0);
		e.mailboxId = mailboxId;
		e.mailboxNo = mailboxNo;
		e.groupId = groupId;
		return e;
	}

	@Test
	public void kindSwitchedOffIsHiddenInEveryTimeline()
	{
		Filter mailbox = Filter.createMailbox(1002, "201");
		Event chat = event(Event.KIND_CHATS, 1002, "201", 0), location = event(Event.KIND_LOCATION, 1002, "201", 0);
		// Switching the chats mask on a new empty filter also hides chats from the mailbox filter,
		// so the switch is shared state; the finally block switches it back so later tests still
		// see chats.
		Filter.createEmpty().switchKind(Event.KIND__MASK_CHATS);
		try {
			assertFalse(mailbox.match(chat));
			assertTrue(mailbox.match(location));
			assertFalse(mailbox.hasAllKinds(Event.KIND__MASK_CHATS));
		} finally {
			Filter.createEmpty().switchKind(Event.KIND__MASK_CHATS);
		}
		assertTrue(mailbox.match(chat));
	}

	@Test
	public void mailboxByNumberOrElseById()
	{
		// Number 201 matches although the event's id is 0, and number 202 fails despite the same
		// id 1002. With an empty number the id decides. sameMailbox accepts either a matching id
		// or a matching number.
		assertTrue(Filter.createMailbox(1002, "201").match(event(Event.KIND_CHATS, 0, "201", 0)));
		assertFalse(Filter.createMailbox(1002, "201").match(event(Event.KIND_CHATS, 1002, "202", 0)));
		assertTrue(Filter.createMailbox(1002, "").match(event(Event.KIND_CHATS, 1002, "", 0)));
		assertFalse(Filter.createMailbox(1002, "").match(event(Event.KIND_CHATS, 1003, "", 0)));
		assertTrue(Filter.createMailbox(1002, "201").sameMailbox(1002, "999"));
		assertTrue(Filter.createMailbox(0, "201").sameMailbox(1002, "201"));
	}

	@Test
	public void groupShowsItsMembersAndItsOwnChats()
	{
		Filter team = Filter.createGroupIds(602, new Vector<>(java.util.List.of(1002L, 1003L)));
		assertTrue(team.match(event(Event.KIND_LOCATION, 1003, "202", 0)));
		assertTrue(team.match(event(Event.KIND_CHATS_GEN, 0, "", 602)));
		assertFalse(team.match(event(Event.KIND_LOCATION, 1005, "204", 0)));
		assertFalse(team.match(event(Event.KIND_CHATS_GEN, 0, "", 603)));
		assertTrue(team.sameGroup(602));
		assertFalse(Filter.createEmpty().sameFilter(team));
	}
}
