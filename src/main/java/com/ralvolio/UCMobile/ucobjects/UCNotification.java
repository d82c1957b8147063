package com.ralvolio.UCMobile.ucobjects;

/**
 * A NOTIFICATION push about a watched mailbox: alarm 0 phone free, 1 phone busy, 2 location.
 * Tags (ours): ALARM, MBXID, required; TEXT, the text to show ("" when absent).
 */
public class UCNotification
{
	public int alarm;
	public long mailboxId;
	public String notificationText;

	public UCNotification(Map map)
	{
		alarm = Integer.parseInt(map.Get("ALARM"));
		mailboxId = Long.parseLong(map.Get("MBXID"));
		notificationText = map.TryGet("TEXT", "");
	}
}
