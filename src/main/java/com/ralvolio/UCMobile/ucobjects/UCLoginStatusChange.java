package com.ralvolio.UCMobile.ucobjects;

/**
 * A LOGINSTATUSCHANGED push: a mailbox logged in or out.
 * Tags (ours): CONTACTID, LOGGEDIN (1/0), required; MBX, FNAME, LNAME ("" when absent).
 */
public class UCLoginStatusChange
{
	public long contactId;
	public boolean loggedIn;
	public String mailbox;
	public String firstName;
	public String lastName;

	public UCLoginStatusChange(Map map)
	{
		contactId = Long.parseLong(map.Get("CONTACTID"));
		loggedIn = Integer.parseInt(map.Get("LOGGEDIN")) != 0;
		mailbox = map.TryGet("MBX", "");
		firstName = map.TryGet("FNAME", "");
		lastName = map.TryGet("LNAME", "");
	}

	/**
	 * "First Last", the one name present, or else the mailbox number.
	 */
	public String getMailboxDisplayString()
	{
		String name = (firstName + " " + lastName).trim();
		return name.length() > 0 ? name : mailbox;
	}
}
