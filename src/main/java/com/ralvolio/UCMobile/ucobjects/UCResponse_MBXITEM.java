package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.UCMobileRC;

/**
 * One mailbox of a GETMBXOK, SCHMBXITEM, CONTACTS or LISTMBXITEM reply.
 * Tags (ours): MailboxID, Mailbox, LocationID, LocationType, Availability (0 = available, as
 * AVAILABLE), PhoneStatus (1 free, 2/3 busy), SMS, LoggedIn, DeskTopAccess (0/1/2), AllowLantalk,
 * HideOnSendList (booleans 1/0), all required; FirstName, LastName, LocationName ("" when absent).
 * Built-in location types get their localized name.
 */
public class UCResponse_MBXITEM extends UCContactRuntime
{
	public UCResponse_MBXITEM(Map map, UCMobileRC rc)
	{
		MailboxID = Long.parseLong(map.Get("MailboxID"));
		Mailbox = map.Get("Mailbox");
		FirstName = map.TryGet("FirstName", "");
		LastName = map.TryGet("LastName", "");
		LocationID = Long.parseLong(map.Get("LocationID"));
		LocationType = Integer.parseInt(map.Get("LocationType"));
		LocationName = UCLocation.TranslateLocation(LocationType, map.TryGet("LocationName", ""), rc);
		Availability = Integer.parseInt(map.Get("Availability")) == 0;
		PhoneStatus = Integer.parseInt(map.Get("PhoneStatus"));
		SMS = Integer.parseInt(map.Get("SMS")) != 0;
		LoggedIn = Integer.parseInt(map.Get("LoggedIn")) != 0;
		DeskTopAccess = Integer.parseInt(map.Get("DeskTopAccess"));
		AllowLantalk = Integer.parseInt(map.Get("AllowLantalk")) != 0;
		HideOnSendList = Integer.parseInt(map.Get("HideOnSendList")) != 0;
	}
}
