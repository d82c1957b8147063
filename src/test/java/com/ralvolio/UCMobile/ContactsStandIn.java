package com.ralvolio.UCMobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts provider, the host's part in a run here: two contacts, one with one
 * number and one with two. Answers the two queries ClsContactAccessLvl5 makes (contacts by name
 * pattern, phones of a contact) and keeps the cursors it gave.
 */
public class ContactsStandIn extends ContentProvider
{
	static final Object[][] CONTACTS = { { 1L, "Max Muster" }, { 2L, "Nora Nolan" } };
	static final Object[][] PHONES = { { 11L, 1L, "+1 555 0107777", Phone.TYPE_MOBILE }, { 21L, 2L, "2201", Phone.TYPE_WORK },
			{ 22L, 2L, "+1 555 0106666", Phone.TYPE_HOME } };
	static final List<Cursor> given = new ArrayList<>();

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
	{
		if (uri.equals(Contacts.CONTENT_URI)) {
			MatrixCursor c = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME });
			String glob = args == null ? "*" : args[0];
			for (Object[] r : CONTACTS)
				if (((String) r[1]).toUpperCase().matches(glob.replace("*", ".*")))
					c.addRow(r);
			given.add(c);
			return c;
		}
		MatrixCursor c = new MatrixCursor(new String[] { Phone._ID, Phone.NUMBER, Phone.TYPE });
		for (Object[] r : PHONES)
			if (selection.equals(Phone.CONTACT_ID + "=" + r[1]))
				c.addRow(new Object[] { r[0], r[2], r[3] });
		given.add(c);
		return c;
	}

	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
