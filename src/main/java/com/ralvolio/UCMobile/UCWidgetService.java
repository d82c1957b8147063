package com.ralvolio.UCMobile;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.umst.Umst;

// Base of the widget services: each run loads the settings from storage and, unless it reuses
// the running session, opens a short session of its own.
public abstract class UCWidgetService extends UCBaseService
{
	protected volatile boolean stopped = false;		// the service is stopping
	protected volatile boolean workDone = false;	// the outcome is reported
	protected volatile boolean authorized = false;	// logged in on this service's socket
	protected volatile boolean instanceUsed = false;	// a command is being handled
	protected volatile Thread thread = null;		// the worker of the current command

	public static Cfg getCfg(Context context)
	{
		Cfg cfg = new Cfg(context);
		cfg.load();
		return cfg;
	}

	public static UCMobileRC getRc(Cfg cfg)
	{
		UCMobileRC rc = UCMobileRC.instance;
		rc.langCurrent = cfg.langCurrent;
		return rc;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void ThreadSocketLog(ThreadSocket ts, String text)
	{
		UcLog.d(toString(), text);
	}

	@Override
	public boolean ThreadSocketCustomHeartbeat(ThreadSocket ts)
	{
		Umst u = umst;
		if (u == null)
			return false;
		u.UCGetInstallPath();
		return true;
	}

	@Override
	public String ThreadSocketBeforeDisconnect(ThreadSocket ts)
	{
		Umst u = umst;
		return (authorized && u != null) ? u.LogoutCmd() : null;
	}

	@Override
	public void umstLog(boolean isError, String msg)
	{
		if (isError)
			UcLog.e(toString(), "UMST: " + msg);
		else
			UcLog.i(toString(), "UMST: " + msg);
	}
}
