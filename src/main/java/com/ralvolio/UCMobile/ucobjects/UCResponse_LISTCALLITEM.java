package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.UCMobileRC;

/**
 * One call-log entry of a LISTCALLITEM reply.
 * Tags: CallId, Number, Incoming (1/0), Missed (1/0), Date (yyyyMMddHHmmss), Duration (seconds),
 * all required; CallerId (optional, "" when absent).
 */
public class UCResponse_LISTCALLITEM extends UCCallHistory
{
	public UCResponse_LISTCALLITEM(Map map, UCMobileRC rc)
	{
		super(rc);
		CallId = Long.parseLong(map.Get("CallId"));
		Number = map.Get("Number");
		CallerId = map.TryGet("CallerId", "");
		Incoming = Integer.parseInt(map.Get("Incoming")) != 0;
		Missed = Integer.parseInt(map.Get("Missed")) != 0;
		Date = map.Get("Date");
		Duration = Long.parseLong(map.Get("Duration"));
	}
}
