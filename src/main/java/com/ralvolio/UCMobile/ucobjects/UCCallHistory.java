/*
 * Holds one call-history entry as public fields and formats it for display, taking resource
 * strings from the UCMobileRC given to the constructor. Date is sliced as a yyyyMMddHHmm digit
 * string with optional seconds, and Duration is treated as seconds.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.UCMobileRC;

import java.util.Calendar;
import com.ralvolio.UCMobile.UCMobileRCBase;

public class UCCallHistory
{
	// Members
	protected UCMobileRC rc;
	public long CallId;
	public String Number;
	public String CallerId;
	public boolean Incoming;
	public boolean Missed;
	public String Date;
	public long Duration;
	
	public UCCallHistory(UCMobileRC rc)
	{
		this.rc=rc;
	}
	
	public boolean IsMissed()
	{
		return Incoming && Missed;
	}
	
	/**
	 * Reorders the date as MM\dd\yyyy HH:mm and adds :ss only when the string is longer than 12
	 * characters; for example, 202403150930 gives 03\15\2024 09:30.
	 */
	public String getDate()
	{
		StringBuffer sb=new StringBuffer();
		sb.append(Date.substring(4,6));
		sb.append('\\');
		sb.append(Date.substring(6,8));
		sb.append('\\');
		sb.append(Date.substring(0,4));
		
		sb.append(' ');
		sb.append(Date.substring(8,10));
		sb.append(':');
		sb.append(Date.substring(10,12));
		if(Date.length() > 12)
		{
			sb.append(':');
			sb.append(Date.substring(12,14));
		}
		return sb.toString();
	}
	
	/**
	 * Example: 3725 seconds gives 5 seconds and 62 minutes, which becomes 1 hour and 2 minutes, so
	 * 1:02:05; 65 seconds gives 1:05 with no hours part.
	 */
	public String getDuration()
	{
		String tt = "";
		
		long seconds = Duration % 60;
		
		long minutes = (Duration - seconds) / 60;

		long hours = (minutes - minutes % 60) / 60;
		
		minutes = minutes % 60;

		tt = String.valueOf(seconds);
		tt = (seconds < 10 ? "0" + tt : tt);
		
		if (hours > 0)
			// Display hours
			tt = String.valueOf(hours) + ":" + (minutes < 10 ? "0" + String.valueOf(minutes) : String.valueOf(minutes)) + ":" + tt;
		else
			// Do not display hours
			tt = String.valueOf(minutes) + ":" + tt;
		return tt;
	}
	
	public String FriendlyDescription()
	{
		if (CallerId.length() > 0) return CallerId;
		return Number;
	}
		
	public String toString()
	{
		Calendar cal=Calendar.getInstance();
		Integer currYear=cal.get(Calendar.YEAR);
		Integer currMonth=cal.get(Calendar.MONTH);

		String dateYear=Date.substring(0,4);
		String dateMonth=Date.substring(4,6);
		String dateDay=Date.substring(6,8);
		String dateHour=Date.substring(8,10);
		String dateMinute=Date.substring(10,12);
		
		boolean withDate=true;		
		int yyyy=Integer.parseInt(dateYear);
		
		// The day is shown only for this year, or for last year when the one-based month is at
		// least the zero-based Calendar.MONTH value. In March, a last-year entry dated "03" keeps
		// its day and one dated "02" gets "<<".
		if (yyyy!=currYear && (yyyy!=currYear-1 || Integer.parseInt(dateMonth)<=currMonth))
		{
			withDate=false;
		}
		
		String res=dateMonth+(withDate?dateDay:"<<")+" "+dateHour+":"+dateMinute+", ";

		if(IsMissed()) {
			res+=rc.str(UCMobileRCBase.IDS_MISSED)+", ";
		} else if (Duration <= 99) // Up to 99 sec show as seconds
		{
			res+=Long.valueOf(Duration).toString()+rc.str(UCMobileRCBase.IDS_SIGN_SECOND)+", ";
		} else // Show as minutes if duration is up to 99 minutes, otherwise as hours
		{		
			// Rounds to the nearest minute, so 150 s gives 3 minutes. Past 99 minutes it rounds
			// again to hours, so 7200 s gives T = 120 and then 2 hours.
			long T = (Duration + 30) / 60;
			if (T<=99)
			 res+=Long.valueOf(T).toString()+rc.str(UCMobileRCBase.IDS_SIGN_MINUTE)+", ";
			else
			 res+=Long.valueOf((T+30)/60).toString()+rc.str(UCMobileRCBase.IDS_SIGN_HOUR)+", ";
		}
		
		if (CallerId.length() > 0)
		{
			res+=CallerId;
		} else
		{
			res+=Number;		
		}
		return res;
		
	}
}
