/*
 * Map splits a sentence of <TAG>value</TAG> pairs into keys. A value runs to the first matching
 * closing tag, so nested tags stay as raw text and are not keys. A repeated tag keeps its last
 * value, an empty element still exists, and an absent tag gives null from Get or the default from
 * TryGet. UCLocationPhone reads its fields from such a Map.
 */
package com.ralvolio.UCMobile.ucobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Parsing of server sentences into Map, and a reply object built from one.
 */
public class MapTest
{
	@Test
	public void nestedValueRunsToFirstClosingTag()
	{
		Map m = new Map("<CMD>GROUPS</CMD>\r\n <GROUPS><1;10;Team;0><2;20;###;1></GROUPS>");
		assertEquals("GROUPS", m.Get("CMD"));
		// The GROUPS value keeps its inner <…> items unparsed, "###" included.
		assertEquals("<1;10;Team;0><2;20;###;1>", m.Get("GROUPS"));
		Map s = new Map("<SERVICES><SERVICE><NAME>SRV-WeLink</NAME></SERVICE></SERVICES>");
		assertEquals("<SERVICE><NAME>SRV-WeLink</NAME></SERVICE>", s.Get("SERVICES"));
		// NAME appears only inside the SERVICES value, so it is not a key of the outer map.
		assertFalse(s.Exists("NAME"));
	}

	@Test
	public void repeatedTagLastWins()
	{
		Map m = new Map("<CMD>X</CMD><A>1</A><A>2</A><B></B>");
		assertEquals("2", m.Get("A"));
		assertEquals("", m.Get("B"));
		assertTrue(m.Exists("B"));
	}

	@Test
	public void missingTag()
	{
		Map m = new Map("<CMD>LOCATIONPHONE</CMD><PhoneAddrID>5</PhoneAddrID>junk<Extension>200</Extension>");
		// Extension comes after the stray text "junk", and the map does not hold it, so Get gives
		// null.
		assertNull(m.Get("Extension"));
		assertFalse(m.Exists("Extension"));
		assertEquals("none", m.TryGet("Extension", "none"));
		assertEquals("5", m.TryGet("PhoneAddrID", "none"));
		try {
			// A tag the constructor needs is absent here, so it must throw NumberFormatException.
			new UCLocationPhone(m);
			throw new AssertionError("a missing required tag must throw");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void locationPhoneFromSentence()
	{
		UCLocationPhone p = new UCLocationPhone(new Map("<CMD>LOCATIONPHONE</CMD><PhoneAddrID>42</PhoneAddrID>"
				+ "<Extension>201</Extension><ExtType>1</ExtType><PBXNodeID>3</PBXNodeID><MailboxID>7</MailboxID>"));
		assertEquals(42, p.PhoneAddrID);
		assertEquals("201", p.Extension);
		assertEquals(1, p.ExtType);
		assertEquals("3", p.PBXNodeID);
		// getTitle gives the Extension value for this sentence.
		assertEquals("201", p.getTitle());
	}
}
