/*
 * Holds one contact group parsed from an id;number;name;notification string, plus pinned and
 * expanded display flags.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.sys.StringExt;

public class UCGroup
{
	// Members
	public long Id;
	public boolean Pinned = false;
	
	public boolean Expanded = true;
		
	public UCGroup()
	{
		
	}
	
	public UCGroup(String group)
	{
		String[]	tokens = StringExt.Split(group,';');
		Id = Long.parseLong(tokens[0]);
		Number = tokens[1];
		Name = tokens[2];
		Notification = (tokens[3].compareTo("0") != 0);
	}
	
	public String Number;
	
	private long NumberAsLng = 0;
	/**
	 * Parses Number lazily and caches the result, with 0 meaning not yet parsed. A zero or
	 * unparsable number is therefore parsed again on each call and returns 0.
	 */
	public long getNumber() {
		if (NumberAsLng == 0 && 
				Number != null && Number.length() > 0) 
			try {
				NumberAsLng = Long.parseLong(Number);
			} catch (Exception e) {
				// Nothing to do
			}
		return NumberAsLng;
	}
	
	public String Name;
	public boolean Notification;
	public String groupName() {
		return Number + ":" + Name;
	}
}
