package com.ralvolio.UCMobile.ucobjects;

/**
 * A LANMSGTYPESTARTED / LANMSGTYPESTOPPED push: a chat partner started or stopped typing.
 * Tags (ours): MBXFROM, the typing mailbox number, required; FNAME, LNAME ("" when absent).
 */
public class UCLanMsgTypingNotification
{
	public boolean isTyping;
	public String mailbox;
	public String firstName;
	public String lastName;

	public UCLanMsgTypingNotification(Map map)
	{
		isTyping = "LANMSGTYPESTARTED".equals(map.Get("CMD"));
		mailbox = map.Get("MBXFROM");
		firstName = map.TryGet("FNAME", "");
		lastName = map.TryGet("LNAME", "");
	}

	/**
	 * "First Last", the one name present, or else the mailbox number.
	 */
	public String getMailboxName()
	{
		String name = (firstName + " " + lastName).trim();
		return name.length() > 0 ? name : mailbox;
	}
}
