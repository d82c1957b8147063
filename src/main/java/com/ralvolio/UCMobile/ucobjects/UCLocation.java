/*
 * Describes one selectable presence location parsed from a map's LOCATION value, and maps the
 * built-in LOCT_ types to localised names through the resource table.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.UCMobileRC;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.UCMobileRCBase;

public class UCLocation
{
	// Components
	public static final int LOCT_ALL = -1;
	public static final int LOCT_INOFFICE = 0;
	public static final int LOCT_LUNCH = 1;
	public static final int LOCT_HOME = 2;
	public static final int LOCT_MEETING = 3;
	public static final int LOCT_AWAYONBUSINESS = 4;
	public static final int LOCT_VACATION = 5;
	public static final int LOCT_EXTABSENCE = 6;
	public static final int LOCT_TEMPORARY = 7;
	public static final int LOCT_MOBILE = 8;
	public static final int LOCT_REMOTEOFFICE = 9;
	public static final int LOCT_USERDEFINED = 10;
	
	// Members
	public long LocationId;
	public int LocationType;
	public String LocationName;
	public boolean AvailableByDefault;
	
	// Constructor
	public UCLocation(Map map)
	{
		String content = map.Get("LOCATION");
		// Drops the first and last characters before splitting on ';'. For example, (5;2;Home;0)
		// gives id 5, type 2, name Home, and available by default, because the last token is 0.
		String[] tokens = StringExt.Split(content.substring(1,content.length()-1),';');
		LocationId = Long.parseLong(tokens[0]);
		LocationType = Integer.parseInt(tokens[1]);
		LocationName = tokens[2];
		AvailableByDefault = Integer.parseInt(tokens[3]) == 0;
	}
	/**
	 * Types LOCT_INOFFICE through LOCT_REMOTEOFFICE ignore the passed name and use the resource
	 * string; rc is read only for those types.
	 */
	public static String TranslateLocation(int LocationType, String LocationName, UCMobileRC rc)
	{
		switch (LocationType )
		{
			case UCLocation.LOCT_INOFFICE :
				LocationName= rc.str(UCMobileRCBase.IDS_LOCT_INOFFICE);
				break;
			case UCLocation.LOCT_LUNCH :
				LocationName= rc.str(UCMobileRCBase.IDS_LOCT_LUNCH);
				break;
			case UCLocation.LOCT_HOME :
				LocationName= rc.str(UCMobileRCBase.IDS_LOCT_HOME);
				break;
			case UCLocation.LOCT_MEETING :
				LocationName=rc.str(UCMobileRCBase.IDS_LOCT_MEETING);
				break;
			case UCLocation.LOCT_AWAYONBUSINESS :
				LocationName=rc.str(UCMobileRCBase.IDS_LOCT_AWAYONBUSINESS);
				break;
			case UCLocation.LOCT_VACATION :
				LocationName=rc.str(UCMobileRCBase.IDS_LOCT_VACATION);
				break;
			case UCLocation.LOCT_EXTABSENCE :
				LocationName=rc.str(UCMobileRCBase.IDS_LOCT_EXTABSENCE);
				break;
			case UCLocation.LOCT_TEMPORARY :
				LocationName=rc.str(UCMobileRCBase.IDS_LOCT_TEMPORARY);
				break;
			case UCLocation.LOCT_MOBILE:
				LocationName= rc.str(UCMobileRCBase.IDS_LOCT_MOBILE);
				break;
			case UCLocation.LOCT_REMOTEOFFICE:
				LocationName= rc.str(UCMobileRCBase.IDS_LOCT_REMOTE);
				break;				
				
			// Other (user defined) types keep the given name
			}
			return LocationName;
	}
}
