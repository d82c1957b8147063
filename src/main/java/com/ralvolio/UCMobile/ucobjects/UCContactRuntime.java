/*
 * Holds the runtime state of one directory contact as public fields and derives display names and
 * phone status from them. The names default to empty strings, so the name getters can test their
 * length directly. LoadFromLSCh overwrites login state and names from a login-status change. Apply
 * copies every field except Company and the smart-call endpoint list and revision from this
 * instance onto the one passed in.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.smartcalls.SmartCalls;

import java.util.Vector;

public class UCContactRuntime
{
	// ATTRIBUTES & MEMBERS	
	public long Company = 0;
	public long MailboxID;
	public String Mailbox = "";
	public String FirstName = "";
	public String LastName = "";
	public long LocationID;
	public String LocationName = "";
	public int LocationType;
	public boolean Availability;
	public int PhoneStatus;
	public boolean SMS;
	public boolean LoggedIn;
	public int DeskTopAccess;
	public boolean AllowLantalk;
	public boolean HideOnSendList;
	
	public Vector<SmartCalls.UcSmartCallEndpoint> smartCallEndpoints = null;
	public long smartCallEndpointsRevision = 0;
	
	// METHODS
	public boolean OnThePhone()
	{
		// PhoneStatus values 2 and 3 both count as on the phone; every other value does not.
		return PhoneStatus== 2 || PhoneStatus==3;
	}
	/**
	 * True only when some endpoint has the OpenTok audio capability key; a null endpoint list
	 * means false.
	 */
	public boolean canSmartCall() {
		if (smartCallEndpoints == null) return false;
		for (int i = 0; i < smartCallEndpoints.size(); i++)
			if (smartCallEndpoints.get(i).capabilities.containsKey(
					SmartCalls.SMARTPOINT_CAP_OPENTOK_AUDIO))
				return true;
		return false;
	}
	
	public boolean CanLanTalk()
	{
		return LoggedIn || SMS;
	}
	
	/**
	 * Gives "?" only when both names are empty; with a last name but no first name it returns an
	 * empty string.
	 */
	public String getFirstName()
	{
		if(FirstName.length() > 0)
			return FirstName;
		else
		{
			if(LastName.length()>0)
				return "";
			else
				return "?";
		}
	}
	
	/**
	 * Tries first plus last, then first alone, then last alone, then Mailbox; for example, first
	 * name Ann with an empty last name gives Ann.
	 */
	public String getFullName()
	{
		String fullName = "";
		
		fullName = (FirstName.length()> 0 && LastName.length()>0 ? FirstName+ " " + LastName : "");
		if(fullName.length() == 0)
				fullName = (FirstName.length()> 0 ? FirstName : "");
		if(fullName.length() == 0)
			fullName = (LastName.length()> 0 ? LastName : "");
		if(fullName.length() == 0)
			fullName = Mailbox;
		
		return fullName;
	}

	public String getLastName()
	{
		if(LastName.length() > 0)
			return LastName;
		else
		{
			if(FirstName.length()>0)
				return "";
			else
				return "?";
		}
	}
	
	/**
	 * Uses the same fallback order as getFullName but never joins the two names.
	 */
	public String getFriendlyName()
	{
		String friendlyName = "";
		friendlyName = (FirstName.length() > 0) ? FirstName : "";
		if(friendlyName.length() == 0)
			friendlyName = (LastName.length() > 0) ? LastName : "";
		if(friendlyName.length() == 0)
			friendlyName = Mailbox;
		
		return friendlyName;
	}
	
	public String toString() {
		return getFullName();
	}

	void LoadFromLSCh(UCLoginStatusChange lsc)
	{
		LoggedIn = lsc.loggedIn;
		LastName = lsc.lastName;
		FirstName = lsc.firstName;
	}

	
	public void Apply(UCContactRuntime contact)
	{
		contact.MailboxID = MailboxID;
		contact.Mailbox = Mailbox;
		contact.FirstName = FirstName;	
		contact.LastName = LastName;
		contact.LocationID = LocationID;
		contact.LocationName = LocationName;
		contact.LocationType = LocationType;
		contact.Availability = Availability;
		contact.PhoneStatus = PhoneStatus;
		contact.SMS = SMS;
		contact.LoggedIn = LoggedIn;
		contact.DeskTopAccess = DeskTopAccess;
		contact.AllowLantalk = AllowLantalk;
		contact.HideOnSendList = HideOnSendList;
	}

}
