/*
 * Lets the caller browse Android contacts through two cursors: one over visible contacts that have
 * a phone number, optionally filtered by name, and one over the phone rows of the current contact.
 * A non-null phone cursor means the phone view is active, and moveToPosition and getCount act on
 * whichever cursor that view selects. The expected order is queryContacts, then a move to a
 * contact, switchToPhonesView, a move to a phone row, and phoneRefreshType before any phoneIs
 * check.
 */
package com.ralvolio.UCMobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

public class ClsContactAccessLvl5 extends ClsContactAccess {
	
	
	private static String strIdentity = "UCMobileLibLvl5";
	
	
	private static String[] PEOPLE_PROJECTION = new String[] {
		    ContactsContract.Contacts._ID,
		    ContactsContract.Contacts.DISPLAY_NAME};
	
	private static final String[] PHONE_NUMBER_PROJECTION = new String[] {
	    ContactsContract.CommonDataKinds.Phone._ID,
	    ContactsContract.CommonDataKinds.Phone.NUMBER,
	    ContactsContract.CommonDataKinds.Phone.TYPE };
	
	
	/**
	 * Cached type of the current phone row, set only by phoneRefreshType; the phoneIs checks read
	 * this cache, so it is stale until phoneRefreshType runs after each move.
	 */
	private int phoneNoType;
	private Cursor cursorAddressBook;
	/**
	 * Null whenever the contacts view is active.
	 */
	private Cursor cursorPhones = null;


	public ClsContactAccessLvl5(ContentResolver cr) {
		super(cr);
	}
	
	
	@Override
	public void phoneRefreshType() {
							
		if (cursorPhones == null)
			return;
		
		try {
			// Throws if the cursor is not on a valid row; -1 then matches none of the type checks,
			// so every phoneIs method returns false.
			phoneNoType = cursorPhones.getInt(cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
		}
		catch (Exception e) {
			phoneNoType = -1;
			Log.w(strIdentity, e.toString());
		}			
	}
	
	
	
	@Override
	public boolean phoneIsFaxNumber() {
		// For example, a work fax row returns true here, while an ordinary work number does not.
		switch (phoneNoType) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			return true;
		default:
			return false;
		}
	}
	
	
	@Override
	public boolean phoneIsHomeNumber() {
		if (phoneNoType == ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
			return true;
		else
			return false;
	}
	

	@Override
	public boolean phoneIsMobileNumber() {
		if (phoneNoType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
			return true;
		else
			return false;
	}
	

	@Override
	public boolean phoneIsWorkNumber() {
		// A work mobile counts as a work number, not as a mobile one.
		if (phoneNoType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK  ||  phoneNoType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
			return true;
		else
			return false;
	}
	 
	
	
	@Override
	public String contactGetName() {
		int indexName = cursorAddressBook.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		return cursorAddressBook.getString(indexName);
	}



	private long contactGetId() {
		// Column 0 is the contact ID because _ID comes first in PEOPLE_PROJECTION, so reordering
		// that projection breaks this.
		return cursorAddressBook.getLong(0);
	}
	
	
	
	@Override
	public boolean inPhonesView() {
		if (cursorPhones==null)
			return false;
		else
			return true;
	}
	
	
	@Override
	public void switchToContactsView() {

		if (cursorPhones != null)
			cursorPhones.close();
		cursorPhones = null;

	}
	
	
	@Override
	public void switchToPhonesView() {
		
	    // Selects the phone rows of the contact at the current address book position, for example
	    // a CONTACT_ID value of 42.
	    String where =
	        ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
	        "=" +
	        Long.toString(contactGetId());
		
	    cursorPhones =
		      contentResolver.query(
		              ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
		              PHONE_NUMBER_PROJECTION,
		              where, null, null);
		
	}
	
	
	
	@Override
	public void queryContacts(String likeParam) {		

		// Only contacts in a visible group that have at least one phone number are listed.
		StringBuilder where = new StringBuilder();
		
			where.append("(" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1)");
			
			where.append(" AND (" + ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1)");

			String[] likeValues = null;
			boolean optimizationVariant = false;

			// GLOB is case-sensitive, so both the name and the pattern are uppercased: "a" becomes
			// "A*" and "an" becomes "*AN*". A null or empty filter adds no condition and passes
			// null arguments.
			if (likeParam != null  &&  likeParam.length() > 0) {

				where.append(" AND (UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") GLOB ?)");
				// a single character is first matched as a name prefix only
				if (likeParam.length() == 1) {
					optimizationVariant = true;
					likeValues = new String[]{likeParam.toUpperCase() + "*"};
				} else
					likeValues = new String[]{"*" + likeParam.toUpperCase() + "*"};
			}


			// The old result is closed before it is replaced.
			if (cursorAddressBook != null)
				cursorAddressBook.close();
			cursorAddressBook = contentResolver.query(
					ContactsContract.Contacts.CONTENT_URI,
					PEOPLE_PROJECTION,
					where.toString(),
					likeValues,
					ContactsContract.Contacts.DISPLAY_NAME
					);

		// no prefix match: fall back to matching anywhere in the name
		if (cursorAddressBook.getCount()==0  &&  optimizationVariant == true) {

			// Reuses the same selection with the wider pattern; for example, "x" with no name
			// starting with X becomes "*X*".
			String[] likeValuesVar2 = {"*" + likeParam.toUpperCase() + "*"};
			cursorAddressBook.close();
			cursorAddressBook = contentResolver.query(
					ContactsContract.Contacts.CONTENT_URI,
					PEOPLE_PROJECTION,
					where.toString(),
					likeValuesVar2,
					ContactsContract.Contacts.DISPLAY_NAME
			);
		}

		// A new contact list always starts in the contacts view, so that getCount and
		// moveToPosition address it.
		switchToContactsView();

	}
	
	
	
	@Override
	public boolean moveToPosition(int index) {
		
		if (cursorPhones != null)
			return cursorPhones.moveToPosition(index);
		else
			return cursorAddressBook.moveToPosition(index);
		
	}
	
	
	
	@Override
	public String getPhoneNumber() {
		try {
			// Returns "" in the contacts view and "*error*" if reading the number fails.
			if (cursorPhones != null)
				return cursorPhones.getString(cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			else
				return "";
		} catch (Exception e) {
			Log.w(strIdentity, e.toString());
			return "*error*";
		}
	}
	
	
	
	@Override
	public int getCount() {
		if (cursorPhones != null)
			return cursorPhones.getCount();
		else
			return cursorAddressBook.getCount();
	}
	

}
