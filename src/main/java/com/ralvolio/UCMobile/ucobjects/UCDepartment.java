package com.ralvolio.UCMobile.ucobjects;

/**
 * One department of a DEPARTMENTS reply, filed under its parent department.
 * Tag (ours): PARENTID, the parent department's id.
 */
public class UCDepartment
{
	public long ParentId;

	public UCDepartment(Map map)
	{
		ParentId = Long.parseLong(map.Get("PARENTID"));
	}
}
