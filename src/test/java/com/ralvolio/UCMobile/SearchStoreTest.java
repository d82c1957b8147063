/*
 * Checks the search-suggestion database filled after sign-in. A SearchDb opened on the application
 * is queried with partial names, and each match is reduced to "name/id" text. Signing in as a
 * different mailbox must rebuild the entries, so a name only the first mailbox could reach stops
 * matching.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;

import com.ralvolio.UCMobile.screens.ScrNwPeople;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The search-suggestion store (SearchDb through SearchCache) after sign-in (job 12). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SearchStoreTest
{
	private AppHarness h;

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

	private String suggestion(SearchDb db, String query)
	{
		// Gives null when match finds nothing; otherwise it joins the suggestion text and
		// intent-data id columns with a slash, for example "Eva Fox/1005", and closes the cursor.
		Cursor c = db.match(query);
		if (c == null)
			return null;
		String label = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + "/"
				+ c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		c.close();
		return label;
	}

	@Test
	public void signInFillsTheStoreAndAnotherMailboxRebuildsIt()
	{
		SearchDb db = new SearchDb(RuntimeEnvironment.getApplication());
		h.signInAs200();
		// The store fills after sign-in rather than during it, so the test waits up to 10 s for a
		// first match before comparing.
		h.pump(() -> suggestion(db, "fo") != null, 10000);
		assertEquals("Eva Fox/1005", suggestion(db, "fo"));
		assertEquals("Carla Diaz/1003", suggestion(db, "carla d"));

		// Another mailbox's sign-in starts the store anew: Eva is in none of Carla's groups.
		h.clickMenu("Log out");
		h.signIn("202", "1234");
		h.await(ScrNwPeople.class, 15000);
		h.pump(() -> suggestion(db, "ann") != null, 10000);
		assertEquals("Anna Berg/1001", suggestion(db, "ann"));
		assertNull(suggestion(db, "fox"));
	}
}
