package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.UCMobileRC;

/**
 * A LOCATIONNOTIFICATION push: a mailbox changed its location.
 * Tags (ours): MBXID, LOCATIONID, LOCATIONTYPE, AVAILABLE (0 = available), required;
 * LOCATIONNAME ("" when absent). Built-in location types get their localized name.
 */
public class UCLocationNotification
{
	public long mailboxId;
	public long locationId;
	public int locationType;
	public String locationName;
	public boolean available;

	public UCLocationNotification(Map map, UCMobileRC rc)
	{
		mailboxId = Long.parseLong(map.Get("MBXID"));
		locationId = Long.parseLong(map.Get("LOCATIONID"));
		locationType = Integer.parseInt(map.Get("LOCATIONTYPE"));
		locationName = UCLocation.TranslateLocation(locationType, map.TryGet("LOCATIONNAME", ""), rc);
		available = Integer.parseInt(map.Get("AVAILABLE")) == 0;
	}

	/**
	 * Copies the new location onto the cached contact.
	 */
	public void apply(UCContactRuntime contact)
	{
		contact.LocationID = locationId;
		contact.LocationType = locationType;
		contact.LocationName = locationName;
		contact.Availability = available;
	}
}
