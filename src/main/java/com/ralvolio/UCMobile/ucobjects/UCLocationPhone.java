package com.ralvolio.UCMobile.ucobjects;

/**
 * One phone of a LOCATIONPHONE or ALLPHONES reply.
 * Tags: PhoneAddrID, Extension, ExtType (required); PBXNodeID, Title (optional).
 */
public class UCLocationPhone extends UCPhone
{
	public UCLocationPhone(Map map)
	{
		PhoneAddrID = Long.parseLong(map.Get("PhoneAddrID"));
		Extension = map.Get("Extension");
		ExtType = Integer.parseInt(map.Get("ExtType"));
		PBXNodeID = map.TryGet("PBXNodeID", "");
		Title = map.Get("Title");
	}
}
