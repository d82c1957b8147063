/*
 * Describes a phone by extension, type and PBX node, with a display title that falls back to the
 * extension.
 */
package com.ralvolio.UCMobile.ucobjects;

public class UCPhoneBase
{
	// ATTRIBUTES & MEMBERS
	public String Extension;
	public int ExtType;
	public String PBXNodeID = "";
	public String Title = null;
	public final int syntheticId = ++identitySeed;
	private static volatile int identitySeed = 0;
	
	public String getTitle()
	{
		return Title == null || Title.length() == 0 ? Extension : Title;
	}
	public String toString()
	{
		return getTitle();
	}
}
