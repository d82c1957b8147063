package com.ralvolio.UCMobile;

import android.content.ContentResolver;

// Access to the device's address book: a list of contacts (queryContacts) and, for the contact
// at the current position, a list of its phones (switchToPhonesView). Positions and counts refer
// to whichever list is in view.
public abstract class ClsContactAccess {
	protected ContentResolver contentResolver;

	public ClsContactAccess(ContentResolver cr) {
		contentResolver = cr;
	}

	public abstract void queryContacts(String likeParam);
	public abstract boolean moveToPosition(int index);
	public abstract int getCount();
	public abstract String contactGetName();
	public abstract boolean inPhonesView();
	public abstract void switchToPhonesView();
	public abstract void switchToContactsView();
	public abstract String getPhoneNumber();
	public abstract void phoneRefreshType();
	public abstract boolean phoneIsFaxNumber();
	public abstract boolean phoneIsHomeNumber();
	public abstract boolean phoneIsMobileNumber();
	public abstract boolean phoneIsWorkNumber();
}
