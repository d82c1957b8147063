/*
 * Fills one Cfg with server, account, location, recent-dial, notification and extension settings,
 * saves it, and then loads a second Cfg on the same application context. The test checks each
 * value that comes back, including a non-persistent token that must not, and defaults that were
 * never set.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Cfg.save() then a fresh Cfg.load() gives back the settings sign-in, dialing, geo-locations
 * and notifications rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CfgTest
{
	@Test
	public void saveThenLoadRoundTrips()
	{
		Context context = RuntimeEnvironment.getApplication();
		Cfg cfg = new Cfg(context);
		cfg.load();
		cfg.umstServer = "uc.example.test";
		cfg.umstPort = 5071;
		cfg.userMailbox = "200";
		cfg.userCompany = "7";
		// The semicolon and comma in the password check that these characters survive the round
		// trip unchanged.
		cfg.userPassword = "pa;ss,word";
		// This token is set but must not be stored: after the load it reads back as null.
		cfg.tmpUcTokenNonPersistent = "token";

		Cfg.LocationDefinition def = new Cfg.LocationDefinition();
		def.name = "Office, 2nd floor";
		def.latitude = 45.123456789;
		def.longitude = -73.987654321;
		def.accuracy = 12.5f;
		def.distance = 800;
		def.locationId = 42;
		cfg.locations.add(def);

		cfg.recentDials.updateRecentItem("5551234", "5551234", 0);
		// This second update is the latest, so it must come back at index 0, ahead of "5551234".
		cfg.recentDials.updateRecentItem("201:", "Bob Smith", 17);
		// Switching notifications on for mailbox 17 reports true. After the load, 17 notifies and
		// 18, never switched, does not.
		assertTrue(cfg.mailboxSwitchNotifications(17));
		// Only ntfTyping is changed here; mwi keeps its default and must still load as true.
		cfg.protoMobileExtensions.ntfTyping.value = false;
		cfg.save();

		Cfg loaded = new Cfg(context);
		loaded.load();
		assertEquals("uc.example.test", loaded.umstServer);
		assertEquals(5071, loaded.umstPort);
		assertEquals("200", loaded.userMailbox);
		assertEquals("7", loaded.userCompany);
		assertEquals("pa;ss,word", loaded.userPassword);
		assertEquals(null, loaded.tmpUcTokenNonPersistent);

		assertEquals(1, loaded.locations.size());
		Cfg.LocationDefinition d = loaded.locations.get(0);
		assertEquals("Office, 2nd floor", d.name);
		// A delta of 0 demands exact equality, so a latitude that loses digits in saving fails
		// here.
		assertEquals(45.123456789, d.latitude, 0);
		assertEquals(-73.987654321, d.longitude, 0);
		assertEquals(12.5f, d.accuracy, 0);
		// The int 800 stored in distance comes back compared as the float 800.
		assertEquals(800f, d.distance, 0);
		assertEquals(42, d.locationId);

		// latest first
		assertEquals(2, loaded.recentDials.items.size());
		Cfg.RecentItem r = loaded.recentDials.items.get(0);
		assertEquals("201:", r.data);
		assertEquals("Bob Smith", r.title);
		assertEquals(17, r.mbxId);
		assertEquals("5551234", loaded.recentDials.items.get(1).data);

		assertTrue(loaded.mailboxShouldNotify(17));
		assertFalse(loaded.mailboxShouldNotify(18));
		assertFalse(loaded.protoMobileExtensions.ntfTyping.value);
		assertTrue(loaded.protoMobileExtensions.mwi.value);
		// The loaded setting also has to show up in the command text that umstGetCmd builds.
		assertTrue(loaded.protoMobileExtensions.umstGetCmd().contains("<NTFTYPING>0</NTFTYPING>"));
	}
}
