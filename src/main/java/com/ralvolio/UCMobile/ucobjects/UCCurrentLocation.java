/*
 * Describes the user's current presence location, its extension and how long it stays in effect:
 * Till holds the expiry kind, and Time holds the end for LPT_UNTIL_DATE. Instances come from
 * defaults, from a key/value map whose integer flags are decoded, or from a copy of another
 * instance. createScheduled turns an LPT_ expiry choice into Till and, for relative choices, a
 * formatted end time. Its two-argument form first calls prepareManual on fresh defaults.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.UCMobileRC;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.umst.Umst;

import java.util.Calendar;

public class UCCurrentLocation
{

	public boolean Available;
	public long LocationId;
	public int LocationType;
	public String LocationName;
	public long ExtId;
	public String Ext;
	public int ExtType;
	public boolean AppearUnavail;
	public boolean Filters;
	public long PbxNodeId;
	public boolean LocFollowCurrent;
	public int Till;
	public String Time;
	public boolean getLocation;

		public UCCurrentLocation() {
			Available = true;
			LocationType = -1;
			LocationName = "";
			ExtId = 0;
			Ext = "";
			ExtType = 1;
			AppearUnavail = false;
			Filters = false;
			PbxNodeId = 0;
			LocFollowCurrent = true;
			Till = LPT_UNTIL_CHANGE;
			Time = "";
			getLocation = false;
			LocationId = 0;
		}
		
		/**
		 * Each numeric key is parsed directly, so a non-numeric value throws
		 * NumberFormatException. AVAILABLE and LOCFOLLOWCURRENT mean true when 0, while
		 * APPEARUNAVAIL and FILTERS mean true when non-zero.
		 */
		public UCCurrentLocation(Map map, UCMobileRC rc, UCCurrentLocation cur)
		{
			Available = Integer.parseInt(map.Get("AVAILABLE"))==0;
			LocationId = Long.parseLong(map.Get("LOCATIONID"));
			LocationType = Integer.parseInt(map.Get("LOCATIONTYPE"));
			LocationName = UCLocation.TranslateLocation(LocationType, map.Get("LOCATIONNAME"),rc);
			ExtId = Long.parseLong(map.Get("EXTID"));
			Ext = map.Get("EXT");
			ExtType = Integer.parseInt(map.Get("EXTTYPE"));
			// An empty EXT takes the extension id, number and type from cur, so the known
			// extension is kept when the map carries none.
			if ((Ext.length() == 0) && (cur != null)) {
				ExtId = cur.ExtId;
				Ext = cur.Ext;
				ExtType = cur.ExtType;				
			}
			AppearUnavail = Integer.parseInt(map.Get("APPEARUNAVAIL"))!=0;
			Filters = Integer.parseInt(map.Get("FILTERS"))!=0;
			PbxNodeId = Long.parseLong(map.Get("PBXNODEID"));
			LocFollowCurrent = Integer.parseInt(map.Get("LOCFOLLOWCURRENT"))==0;
			Till = Integer.parseInt(map.Get("TILL"));
			Time = map.Get("TIME");
		}
		
		/**
		 * getLocation is not copied and stays false in the copy.
		 */
		public UCCurrentLocation(UCCurrentLocation rhs)
		{
			Available = rhs.Available;
			LocationId = rhs.LocationId;
			LocationType = rhs.LocationType;
			LocationName = rhs.LocationName;
			ExtId = rhs.ExtId;
			Ext = rhs.Ext;
			ExtType = rhs.ExtType;
			AppearUnavail = rhs.AppearUnavail;
			Filters = rhs.Filters;
			PbxNodeId = rhs.PbxNodeId;
			LocFollowCurrent = rhs.LocFollowCurrent;
			Till = rhs.Till;
			Time = rhs.Time;	
		}
		
		

		/**
		 * Values 3 to 10 are relative expiry offsets that createScheduled turns into
		 * LPT_UNTIL_DATE with a computed Time.
		 */
		public static final int	LPT_FOLLOW = -1;
		public static final int	LPT_UNTIL_CHANGE = 0;
		public static final int	LPT_UNTIL_SCHEDULED = 1;
		public static final int	LPT_UNTIL_DATE = 2;
		public static final int	LPT_EXT_NEXT_05_MIN = 3;
		public static final int	LPT_EXT_NEXT_10_MIN = 4;
		public static final int	LPT_EXT_NEXT_15_MIN = 5;
		public static final int	LPT_EXT_NEXT_30_MIN = 6;
		public static final int	LPT_EXT_NEXT_1_HOUR = 7;
		public static final int	LPT_EXT_NEXT_2_HOUR = 8;
		public static final int	LPT_EXT_NEXT_4_HOUR = 9;
		public static final int	LPT_EXT_TILL_TOMORROW = 10;
		
		public static UCCurrentLocation createScheduled(int expiresBy, Umst umst)
		{		
			UCCurrentLocation retVal = new UCCurrentLocation();
			retVal.prepareManual();
			return createScheduled(expiresBy, umst, retVal);
		}
		
		/**
		 * Fills in and returns loc itself. LPT_FOLLOW, LPT_UNTIL_DATE and unknown values return
		 * null and leave loc as it was.
		 */
		public static UCCurrentLocation createScheduled(int expiresBy, Umst umst,  UCCurrentLocation loc)
		{		
										
					switch(expiresBy) {
					case LPT_UNTIL_CHANGE:
						loc.Till = LPT_UNTIL_CHANGE;
						break;
					case LPT_UNTIL_SCHEDULED:
						loc.Till = LPT_UNTIL_SCHEDULED;
						break;
					case LPT_EXT_NEXT_05_MIN:
					case LPT_EXT_NEXT_10_MIN:
					case LPT_EXT_NEXT_15_MIN:
					case LPT_EXT_NEXT_30_MIN:
					case LPT_EXT_NEXT_1_HOUR:
					case LPT_EXT_NEXT_2_HOUR:
					case LPT_EXT_NEXT_4_HOUR:
					case LPT_EXT_TILL_TOMORROW:
						Calendar cal = Calendar.getInstance();
						switch(expiresBy) {
						case LPT_EXT_NEXT_05_MIN:
							cal.add(Calendar.MINUTE, 5);
							break;
						case LPT_EXT_NEXT_10_MIN:
							cal.add(Calendar.MINUTE, 10);						
							break;
						case LPT_EXT_NEXT_15_MIN:
							cal.add(Calendar.MINUTE, 15);						
							break;
						case LPT_EXT_NEXT_30_MIN:
							cal.add(Calendar.MINUTE, 30);						
							break;							
						case LPT_EXT_NEXT_1_HOUR:
							cal.add(Calendar.HOUR_OF_DAY, 1);						
							break;
						case LPT_EXT_NEXT_2_HOUR:
							cal.add(Calendar.HOUR_OF_DAY, 2);						
							break;
						case LPT_EXT_NEXT_4_HOUR:
							cal.add(Calendar.HOUR_OF_DAY, 4);						
							break;
						// Clears seconds, minutes and hour to reach today's 00:00, then adds 24
						// hours to reach the coming midnight.
						case LPT_EXT_TILL_TOMORROW:
							cal.set(Calendar.SECOND, 0);
							cal.set(Calendar.MINUTE, 0);
							cal.set(Calendar.HOUR_OF_DAY, 0);
							cal.add(Calendar.HOUR_OF_DAY, 24);
							break;
						default:
							return null;
						};
						// Every computed end gets 30 extra seconds. For example,
						// LPT_EXT_NEXT_10_MIN at 09:00:00 becomes 09:10:30 before the milliseconds
						// are passed through umst.timeServer and formatted.
						cal.add(Calendar.SECOND, 30);
						loc.Time = StringExt.DateToUCDate(umst.timeServer(cal.getTime().getTime()), false);
						loc.Till=LPT_UNTIL_DATE;
						break;
						
					default:
						return null;
					};
					
					return loc;
		}
		
		/**
		 * Acts only while following is on: it turns following off and resets Till to
		 * LPT_UNTIL_CHANGE unless Till is already one of the three fixed kinds. For example,
		 * LPT_EXT_NEXT_1_HOUR becomes LPT_UNTIL_CHANGE, and a second call does nothing.
		 */
		public void prepareManual()
		{
			if (LocFollowCurrent==true) {
				LocFollowCurrent=false;
				switch (Till) {
				case LPT_UNTIL_CHANGE:
				case LPT_UNTIL_SCHEDULED:
				case LPT_UNTIL_DATE:
					break;
				default:
					Till = LPT_UNTIL_CHANGE;
				}
			}
		}
	}
