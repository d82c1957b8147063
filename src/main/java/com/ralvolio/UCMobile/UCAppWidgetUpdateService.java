/*
 * Refreshes the app's home-screen widgets by gathering a title, the user's current location and a
 * filtered, sorted list of mailboxes, then pushing them to every widget instance of the three
 * provider classes. start checks connectivity and launches the service with an identity extra, and
 * handleCommand lets one command per instance run handleCommandInt on a worker thread. That method
 * either copies data already held by Rt.rt or opens a ThreadSocket and logs in, after which
 * ThreadSocketSentence handles LOGGEDIN, GROUPS, GROUPSFINISHED, CONTACTS and LOCATIONCHANGED
 * replies in turn. success and err each set workDone, repaint the widgets and end in doStop. The
 * flags stopped, workDone and instanceUsed, the static running reference and two static time
 * deadlines keep runs from repeating or overlapping.
 */
package com.ralvolio.UCMobile;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.auth.sso.ActivityAuthSso;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;
import com.ralvolio.UCMobile.sys.VersionVerification;
import com.ralvolio.UCMobile.ucobjects.Map;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ucobjects.UCResponse_MBXITEM;

import java.util.Comparator;
import java.util.Date;
import java.util.TreeSet;
import java.util.Vector;

public class UCAppWidgetUpdateService extends UCWidgetService
{
	public static final String PARCEL_ARRAY_WIDGET_INFO = "WIDGETIDS2UPDATE";
	
	/**
	 * Static counter for generated identities, post-incremented, so the first plain start call
	 * gets the identity "start1" and the next gets "start2"; handleCommand also draws from it when
	 * the identity extra is missing.
	 */
	private static int startNo = 1;
	private String identity = "?";
	
	/**
	 * Latest instance that passed the heavy-update throttle; a newer run stops it before taking
	 * its place, and doStop clears it only while it still points at the stopping instance.
	 */
	private static UCAppWidgetUpdateService running;

	private String title = "";
	private UCCurrentLocation currentLocation = null;
	private Vector<UCGroup> groups = new Vector<UCGroup>();

	/**
	 * Holds the MailboxID of each contact already added, because the sorted set below compares
	 * contacts only by their Mailbox text.
	 */
	private Vector<Long> mailboxeIds = new Vector<Long>();
	
	/**
	 * Orders shorter Mailbox strings first and breaks equal lengths with compareTo, so digit-only
	 * mailboxes sort numerically: comparing "12" with "105" gives l1=2 < l2=3 and returns -1; the
	 * set keeps only one of two items that compare as 0.
	 */
	private TreeSet<UCContactRuntime> mailboxes = new TreeSet<UCContactRuntime>(new Comparator<UCContactRuntime>() 
	{
		public int compare(UCContactRuntime item1, UCContactRuntime item2) 
		{
			if (item1 == null || item2 == null || item1.Mailbox == null || item2.Mailbox == null) return 0;
			
			int l1 = item1.Mailbox.length();
			int l2 = item2.Mailbox.length();
			
			if (l1 == l2) return item1.Mailbox.compareTo(item2.Mailbox); else return (l1 > l2) ? 1 : -1;
		}
	});

	private static final String strIdentity = "UC.WidgetUpdateSvc";

	private AppWidgetManager appWidgetManager;

	/**
	 * Asks the Large, Small and Resize providers in that order and returns true at the first with
	 * any ids; a null array from the manager counts as zero widgets.
	 */
	public static boolean hasWidgets(Context context, AppWidgetManager appWidgetManager)
	{
        int[] appWidgetIds;
        int count;
	    
	    appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderLarge.class));
	    count = (appWidgetIds == null) ? 0 : appWidgetIds .length; 
	    if (count > 0) return true;
	    
	    appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderSmall.class));
	    count = (appWidgetIds == null) ? 0 : appWidgetIds .length; 
	    if (count > 0) return true;
        
	    appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderResize.class));
        count = (appWidgetIds == null) ? 0 : appWidgetIds .length; 
        if (count > 0) return true;
        
        return false;	
	}
	
	public static int[] getWidgetIds(Context context)
	{
		return getWidgetIds(context, AppWidgetManager.getInstance(context));
	}
	
	/**
	 * Returns all widget ids as Large, then Small, then Resize, or null when there are none; if
	 * only one provider has ids, its own array is returned without copying. Example: lenL=2,
	 * lenS=0, lenR=1 gives c=3, skips the three early returns, copies L into slots 0..1 and R into
	 * slot 2.
	 */
	public static int[] getWidgetIds(Context context, AppWidgetManager appWidgetManager)
	{
		int i, c = 0;
		
        int[] appWidgetIdsL = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderLarge.class));
        int[] appWidgetIdsS = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderSmall.class));
        int[] appWidgetIdsR = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderResize.class));
        
		int lenL = (appWidgetIdsL == null) ? 0 : appWidgetIdsL .length; // warning: appWidgetIds can be null 
		int lenS = (appWidgetIdsS == null) ? 0 : appWidgetIdsS .length; 
		int lenR = (appWidgetIdsR == null) ? 0 : appWidgetIdsR .length; 
		
		c = lenL + lenS + lenR;
		
		if (c > 0)
		{
			if (lenS == 0 && lenR == 0) return appWidgetIdsL;
			if (lenL == 0 && lenR == 0) return appWidgetIdsS;
			if (lenL == 0 && lenS == 0) return appWidgetIdsR;
			
			int[] all = new int [c];
			i = 0;
			
			if (lenL > 0) { System.arraycopy(appWidgetIdsL, 0, all, i, lenL); i+= lenL; }
			if (lenS > 0) { System.arraycopy(appWidgetIdsS, 0, all, i, lenS); i+= lenS; }
			if (lenR > 0) { System.arraycopy(appWidgetIdsR, 0, all, i, lenR); i+= lenR; }
			
			return all;			
		} else return null;
	}
	
	public static void start(Context context, boolean fatalErrOnFailure)
	{
		start(context, "start" + String.valueOf(startNo++), fatalErrOnFailure);
	}
	
	public static void start(Context context, String identity, boolean fatalErrOnFailure)
	{
		// Without connectivity no service is started; with fatalErrOnFailure every widget shows
		// the widget error with code "09", otherwise the widgets keep what they show.
		if (!Rt.checkConnectivity(context, identity)) 
		{
			UcLog.e(strIdentity, identity + " - No connectivity, not starting service");
			
			if (fatalErrOnFailure)
			{
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				UCMobileRC rc = getRc(getCfg(context));
				String error = rc.str(UCMobileRCBase.IDS_WIDGET_ERROR).replace("%s", "09");
				
				int[] appWidgetIds = getWidgetIds(context, appWidgetManager);					
				if (appWidgetIds != null)
				{
					for (int i = 0; i < appWidgetIds.length; i++)
					{
						try
						{
							BroadcastReceiverWidget.setupWidget(appWidgetIds[i], appWidgetManager, context, rc, error);
						} catch (Exception e) { } // just in case.
					}
				}
			}

			return;
		}
		
		Intent si = new Intent(context, UCAppWidgetUpdateService.class);
		si.putExtra("forced" + "." + "forced", fatalErrOnFailure);
		// The key repeats its name around a dot, and handleCommand reads the identity back with
		// the same key.
		si.putExtra("identity" + "." + "identity", identity); 
		context.startService(si);		
	}
	
	
	/**
	 * Static elapsedRealtime deadlines shared by all instances; 0 means no earlier run. A light
	 * run is refused within 4 s of the last one, a heavy network run within 40 s.
	 */
	private static long delayedTillLightUpdate;
	private static long delayedTillHeavyUpdate;

	@Override
	public void onStart(Intent intent, int startId)
	{
		UcLog.i(strIdentity, "onStart()");
		handleCommand(intent, startId);
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		UcLog.i(strIdentity, "onStartCommand()");
		handleCommand(intent, startId);
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Only the first command on an instance proceeds: instanceUsed is set under the lock so a
	 * second start call returns at once, and doStop resets it. The identity gets the instance hash
	 * in hex so log lines from different instances can be told apart.
	 */
	private void handleCommand(Intent intent, int startId)
	{
		UcLog.init(this, "iLinkPro");
		
		synchronized (this)
		{
			if (instanceUsed) 
			{ 
				UcLog.l(strIdentity, "handleCommand - instance used, returning");
				return; 
			}

			instanceUsed = true;
		}
		
		identity = intent.getExtras().getString("identity" + "." + "identity");
		if (identity == null) identity = "unknown" + String.valueOf(startNo ++);
		
		identity += "." + Integer.toHexString(this.hashCode());
		
		UcLog .l(strIdentity, "handleCommand, startId = " + String.valueOf(startId));
		
        if (appWidgetManager == null) appWidgetManager = AppWidgetManager.getInstance(this);

		// Without any widget the service stops here and no worker thread is created.
		if (!hasWidgets(this, appWidgetManager))
		{
			UcLog .l(strIdentity, "No widgets");
			stopSelf();
		}
		else
		{	
			UcLog .i(strIdentity, "handleCommand(), startId = " + Integer.toString(startId));
				
			thread = new Thread() { public void run()
			{
				UncaughtExHandler.set(UCAppWidgetUpdateService.this);
				handleCommandInt();
				// Cleared when the worker ends so doStop does not interrupt a thread that has
				// already finished.
				thread = null;
			}};

			thread.start();
		}
	}
	
	private void handleCommandInt()
	{
		if (stopped || workDone) { UcLog.l(strIdentity, "Stopped or work done"); return; }
		UcLog.l(strIdentity, "handleCommandInt");
		
		try
		{
			cfg = getCfg(this);
			rc = getRc(cfg);
				
			BroadcastReceiverWidget.ensureScheduler(this);

			// Both early exits go through err with updateInfo false, which shows the message
			// through setupWidgetError.
			if (!canAutoconnect()) 
			{ 
				UcLog.l(strIdentity, "Not configured"); 
				err(rc.str(UCMobileRCBase.IDS_WIDGET_NOT_CONFIGURED), false); 
				return; 
			}

			if (cfg.widgetDisabled) 
			{ 
				UcLog.l(strIdentity, "Widget disabled");
				err(rc.str(UCMobileRCBase.IDS_ERR_WRONGPASSWORD), false);
				return; 
			}
			
			// Example: a run at 10000 ms sets the deadline to 14000; a run at 12000 is refused and
			// stopped, one at 15000 continues. The deadline is set before reuse is tried, so a
			// reused run also counts.
			if (SystemClock.elapsedRealtime() < delayedTillLightUpdate  && delayedTillLightUpdate != 0) { UcLog.l(strIdentity, "Repetitive light update refused"); doStop(); return; }; 
			delayedTillLightUpdate	= SystemClock.elapsedRealtime() + 4000; 

			// successReuse also returns true when this instance is already stopped or done, which
			// ends the run here.
			if (successReuse()) { UcLog.d(strIdentity, "UCCM data reused"); doStop(); return; }
				
			// Before the network fetch, each widget is repainted through the setupWidget overload
			// that takes 0.
			if (BroadcastReceiverWidget.canUseLastUpdate())
			{
				UcLog.d(strIdentity, "Using prev data first");

				if (appWidgetManager == null) appWidgetManager = AppWidgetManager.getInstance(this);
				int[] appWidgetIds = getWidgetIds(this, appWidgetManager);					
				if (appWidgetIds != null)
					for (int i = 0; i < appWidgetIds.length; i++)
						BroadcastReceiverWidget.setupWidget(appWidgetIds[i], appWidgetManager, this, rc, 0);
			}
			
			if (SystemClock.elapsedRealtime() < delayedTillHeavyUpdate && delayedTillHeavyUpdate != 0) { UcLog.l(strIdentity, "Repetitive heavy update refused"); doStop(); return; }; 
			// Set only after reuse has failed, so a reuse run leaves the 40 s heavy deadline
			// untouched.
			delayedTillHeavyUpdate = SystemClock.elapsedRealtime() + 40000;

			
			if (running != null) 
			{
				UcLog.l(strIdentity, "Killing prev service");
				try { running.doStop(); } catch (Exception e) {}
			}
				
			running = this;

			// Non-SSO example: userMailbox "201" and userCompany "acme" give "201@acme"; a null or
			// empty company gives just "201". After login the title is replaced by MBX@CPY from
			// the reply.
			title = cfg.useSso
				? rc.str(909)
				: (cfg.userCompany != null && cfg.userCompany.length() > 0)
					? cfg.userMailbox + "@" + cfg.userCompany
					: cfg.userMailbox;
			
			authorized = false;
			
			// Once connected, ThreadSocketConnected runs the SSL test and onSslStagePassed sends
			// the login; replies then come in through ThreadSocketSentence.
			threadSocket = new ThreadSocket(this, null, cfg.umstServer, cfg.umstPort, true);
			
			UcLog.d(strIdentity, "threadSocket created");
				
			if (cfg.useSso)
				runSso();
			else
				connectChangePasswordFinish();						

		}
		catch (Exception e) 
		{ 
			UcLog.e(strIdentity, "Ex: " + e.toString());
			// Any exception in the setup path shows the widget error with code "01".
			err(rc.str(UCMobileRCBase.IDS_WIDGET_ERROR).replace("%s", "01"), true);
		}		
	}
	

	/**
	 * Copies title, location and widget-enabled mailboxes from Rt.rt and finishes through success,
	 * whose doStop makes the caller's following doStop return at once. If copying throws, both
	 * collections are cleared so the network path starts empty.
	 */
	private boolean successReuse()
	{
		if (stopped || workDone) return true;

		if (Rt.rt == null) return false;
		
		if (!Rt.rt.loggedIn) return false;
		if (!Rt.rt.initialized) return false;
		
		try
		{
			title = Rt.rt.title;
			
			this.currentLocation = Rt.rt.currentLocation;

			for (int i = 0; i < Rt.rt.mailboxes.size(); i++)
			{
				UCContactRuntime b = Rt.rt.mailboxes.elementAt(i);

				if (cfg.mailboxCanWorkWithWidget(b.MailboxID))
				{
					Long id = b.MailboxID;
					if (!mailboxeIds.contains(id)) 
					{
						mailboxeIds.add(id);
						mailboxes.add(b);
					}
				}
			}
		
			success();
			return true;	
		
		} catch (Exception e) 
		{
			UcLog.e("successReuse", e.toString());
			mailboxeIds.clear(); mailboxes.clear();
			return false;
		}		
	}
	
	/**
	 * Builds five parallel arrays in the sorted set's order, so index k in each refers to the same
	 * contact; availability holds the inverse of each contact's Availability.
	 */
	private void success()
	{		
		if (stopped || workDone) return;
		workDone = true;
		
		UcLog.i(strIdentity, "success()");
		
		try
		{
            if (appWidgetManager == null) appWidgetManager = AppWidgetManager.getInstance(this);
            
			String[] mailboxNames = new String[mailboxes.size()];
			long[] mailboxIds = new long[mailboxes.size()];
			int[] iconIdentifiers = new int[mailboxes.size()];
			String[] itemTitles = new String[mailboxes.size()];
			boolean[] availability = new boolean[mailboxes.size()]; // true - unavailable
			
			int index = -1;
			for (UCContactRuntime b: mailboxes)
			{
				++index;
				// Logged-in contacts get the normal icon for their location type, others the
				// offline variant.
				int iid = b.LoggedIn
					? Rt.imageIdForLocationType(b.LocationType, false)
					: Rt.imageIdForLocationTypeOffline(b.LocationType, false)	
					;
				
				mailboxNames[index] = b.Mailbox;
				mailboxIds[index] = b.MailboxID;
				iconIdentifiers[index] = iid;
				itemTitles[index] = b.toString();
				availability[index] = !b.Availability;
			}
			
			// Example: LocationName "Office" and Ext "201" give "Office (201)". A null
			// currentLocation throws here; the outer catch logs it and doStop still runs.
			String locationText = currentLocation.LocationName + " (" + currentLocation.Ext + ")";
			int locationIconId = Rt.imageIdForLocationType(currentLocation.LocationType, false);
			
			// Till: 0 - forever, 1 - till tomorrow, 2 - till the given time
			if (!currentLocation.LocFollowCurrent)
			switch (currentLocation.Till)
			{
				case UCCurrentLocation.LPT_UNTIL_CHANGE: locationText += ", " + rc.str(UCMobileRCBase.IDS_LOC_UNTILCHANGE); break;
				case UCCurrentLocation.LPT_UNTIL_SCHEDULED: locationText += ", " + rc.str(UCMobileRCBase.IDS_LOC_UNTILSCHED); break;
				case UCCurrentLocation.LPT_UNTIL_DATE:
				{
					Date t = StringExt.UCDateToDate(currentLocation.Time, false);
					// Converts the parsed time with this instance's umst, else with Rt.rt.umst; if
					// both are missing or the call throws, the time is formatted unconverted.
					try { if (umst != null) t = umst.timeLocal(t); else if (Rt.rt != null && Rt.rt.umst != null) t = Rt.rt.umst.timeLocal(t); } catch (Exception e) { }
					locationText += ", " + rc.str(UCMobileRCBase.IDS_LOC_TILLTIME) + " " + Rt.formatDate(rc, t);
					break;
				}
			}			
		
			int[] appWidgetIds = getWidgetIds(this, appWidgetManager);					
			if (appWidgetIds != null)
			{
				UcLog.l(strIdentity, "success() updating widgets");
				
				for (int i = 0; i < appWidgetIds.length; i++)
				{
					// Each widget is updated in its own try so one failing widget does not keep
					// the rest from updating.
					try
					{
						BroadcastReceiverWidget.setupWidget(appWidgetIds[i], appWidgetManager, this, rc, locationText, !currentLocation.Available, locationIconId, 0, title, 0, mailboxIds, mailboxNames, iconIdentifiers, itemTitles, availability, null);
					}
					catch (Exception e) 
					{ 
						UcLog.e(strIdentity, "success() widget "  + String.valueOf(i) + " update ex: " + e.toString());
					}
				}
			}
		
		}
		catch (Exception e) { UcLog.e(strIdentity, "success() ex: " + e.toString()); }

		doStop();
	}
	
	/**
	 * First outcome wins: once workDone is set, later errors are logged and ignored. With
	 * updateInfo the message is shown through setupWidget, otherwise through setupWidgetError.
	 */
	private void err(String error, boolean updateInfo)
	{
		UcLog.e(strIdentity, "ERR: " + error);
		if (workDone) { UcLog.i(strIdentity, "Ignored (work done)"); return; }
		
		workDone = true;

        if (appWidgetManager == null) appWidgetManager = AppWidgetManager.getInstance(this);
		
		int[] appWidgetIds = getWidgetIds(this, appWidgetManager);
		
		if (appWidgetIds != null)
		{
			for (int i = 0; i < appWidgetIds.length; i++)
			{
				try
				{
					int wid = appWidgetIds[i];
		
					if (updateInfo)
						BroadcastReceiverWidget.setupWidget(wid, appWidgetManager, this, rc, error);
					else
						BroadcastReceiverWidget.setupWidgetError(wid, appWidgetManager, this, error);					
				}
				catch (Exception e) { UcLog.e(strIdentity, "err() ex: " + e.toString()); }
			}
		}

		doStop();
	}
	
	@Override
	protected void onSslStagePassed()
	{
		try
		{		
		// Client string is "AndroidWidget/<api level>/<platform>" and version is
		// "<versionName>/<versionCode>"; if the package lookup throws, both parts stay empty and
		// the version is sent as "/".
		String apiLevelString = Integer.valueOf(VersionVerification.apiLevel()).toString();
		String platform = VersionVerification.platform(true);
	
		PackageInfo pi; String vname = "", vcode = "";
		try {
		pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		vname = pi.versionName;
		vcode = String.valueOf(pi.versionCode);
		} catch (Exception e) { }
		
		umst.UCLogin("AndroidWidget" + "/" + apiLevelString + "/" + platform, vname + "/" + vcode, cfg.ownPhone);
		}
		catch (Exception e) { err(rc.str(UCMobileRCBase.IDS_WIDGET_ERROR).replace("%s", "02"), true); }
	}
	
	@Override
	public void ThreadSocketConnected(ThreadSocket ts)
	{
		UcLog.i(strIdentity, "ThreadSocketConnected");
		doSslTest();	
	}
	
	@Override
	public void ThreadSocketDisconnected(ThreadSocket ts, int reason, String reasonString)
	{
		if (reasonString == null) reasonString = "/null/";
		
		UcLog.l(strIdentity, "ThreadSocketDisconnected, reason " + String.valueOf(reason) + ": " + reasonString);
		
		// A disconnect after the work is done is expected and ignored; one before it shows code
		// "05".
		if (workDone) return;
		err(rc.str(UCMobileRCBase.IDS_WIDGET_ERROR).replace("%s", "05"), true);
	}
	
	@Override
	public void ThreadSocketSentence(ThreadSocket ts,String sentence)
	{
		if (stopped || workDone)
		{ 
			UcLog.l(strIdentity, "ThreadSocketSentence not connected");
			return; 
		}
				
		try
		{
			Map m = umst.UCResponseParse(sentence);
			String command = m.Get("CMD");
			UcLog.d(strIdentity, "< Cmd: " + command);				

			if (!authorized) 
			{
				// Replies to the SSL test are consumed here before any login reply is checked.
				if (isSslTestCommand(command, m)) return; 

				if (command.equals("LOGGEDIN")) 
				{
					UcLog.d(strIdentity, sentence);
	
					// PASSWORDOK continues with the group request, WRONGPASSWORD disables the
					// widget, and any other status text is placed into the widget error in place
					// of %s.
					String s = m.Get("LOGGEDSTATUS");
					if (s.equals("PASSWORDOK")) 
					{
						UcLog.i(strIdentity, "Logged in");
						authorized = true;
						title = m.Get("MBX") + "@" + m.Get("CPY");

						// The temporary SSO token is invalidated and dropped once a login has
						// succeeded.
						if (cfg.tmpUcTokenNonPersistent != null)
						{
							ActivityAuthSso.invalidate(cfg.tmpUcTokenNonPersistent, this);
							cfg.tmpUcTokenNonPersistent = null;
						}

						try
						{
							Date tServer = StringExt.UCDateToDate(m.Get("SERVERTIME"), false);
							umst.timeServerSet(tServer);
						}
						catch (Exception e) { }
	
						// Stored so that LOCATIONCHANGED replies can be matched to this user's own
						// mailbox.
						umst.mailboxId = Long.parseLong(m.Get("MBXID"));
						umst.setCpy(m.Get("CPY"));
						umst.setMbx(m.Get("MBX"));
						umst.UCGetGroups();
					}
					else if (s.equals("WRONGPASSWORD")) 
					{
						UcLog.l(strIdentity, "Not logged in - wrong password");
						
						// Saved so later runs stop at the widgetDisabled check in handleCommandInt
						// until the setting is cleared elsewhere.
						cfg.widgetDisabled = true;
						cfg.save();

						err(rc.str(UCMobileRCBase.IDS_ERR_WRONGPASSWORD), true);
					}
					
					else 
					{
						UcLog.l(strIdentity, "Not logged in");
						err(rc.str(UCMobileRCBase.IDS_WIDGET_ERROR).replace("%s", s), true);
					}
					
					return;
				}
				
				// Any other reply before login is only logged.
				UcLog.l(strIdentity, "ThreadSocketSentence while not authorized: " + sentence);
				return;
			}
							
			if (command.equals("GROUPS")) 
			{
				// Tokens are enclosed in angle brackets: '<' starts a fresh value and '>' builds a
				// group from the text gathered since. Example: "<a><b>" yields groups from "a" and
				// "b"; the '>' appended afterwards is discarded by the next '<'.
				String sbuff = m.Get("GROUPS");
				
				int len = sbuff.length();
				String val = null;

				for (int i = 0; i < len; i++)
				{
					char c = sbuff.charAt(i);
					
					switch (c)
					{
						case '<': val = ""; continue;
						case '>': UCGroup b = new UCGroup(val); groups.add(b);
					}				
					
					val += c;
				}
				
				return;
			}
			
			if (command.equals("GROUPSFINISHED")) 
			{				
				// One contacts request per group, then a single location request, so the location
				// reply is expected after the contacts.
				for (int i = 0; i < groups.size(); i++)
				{
					UCGroup g = groups.get(i);
					umst.UCGetContactsInGroup(g.Id, UCConst.SortBy.MailboxNumber, true, 1, 3000);
				}
				
				umst.UCGetCurrentLocation();
				
				groups.clear();
				groups = null;
				return;
			}
			
			if (command.equals("CONTACTS")) 
			{
					// Each CONTACTS reply carries one contact; it is kept only if the mailbox may
					// work with the widget and its id is new, and a reply that fails to parse is
					// skipped.
					try
					{
						UCContactRuntime b = new UCResponse_MBXITEM(m, rc);
		
						if (cfg.mailboxCanWorkWithWidget(b.MailboxID))
						{
							Long id = b.MailboxID;
							if (!mailboxeIds.contains(id)) 
							{
								mailboxeIds.add(id);
								mailboxes.add(b);
							}
						}
					}
					
					catch (Exception e) { }
				
				return;
			}
			
			if (command.equals("LOCATIONCHANGED")) 
			{
				
				// Only the first location reply for the user's own mailbox completes the run;
				// contacts arriving after success are dropped by the workDone check at the top.
				Long id = Long.parseLong(m.Get("CONTACTID"));
				if (id == umst.mailboxId)
				if (currentLocation == null)
				{
					currentLocation = new UCCurrentLocation(m, rc, null);
					UcLog .l(strIdentity, "All data fetched");
					success();
				}				
				return;
			}
		} 
		
		catch (Exception e) 
		{ 
			// Any parsing or protocol exception drops the connection and shows code "03".
			UcLog.e(strIdentity, e.toString());
			
			try { threadSocket.ForceDisconnect(null); } catch (Exception ex) { }; 
			
			err(rc.str(UCMobileRCBase.IDS_WIDGET_ERROR).replace("%s", "03"), true);
		}
	}
	
	/**
	 * Runs only once per instance because of the stopped flag. The socket is closed first, then
	 * the worker is interrupted unless doStop runs on that worker itself; running is cleared only
	 * if it still names this instance, and instanceUsed is reset before stopSelf.
	 */
	private void doStop()
	{
		if (stopped) return;
		UcLog.l(strIdentity, "doStop");
		
		stopped = true;

		workDone = true;

		if (threadSocket != null) 
		{ 
			try { threadSocket.ForceDisconnect(null); } catch (Exception e) { } 
			threadSocket = null; 
		}
		 
		if (thread != null) 
		{
			try 
			{
				if (Thread.currentThread().getId() != thread.getId())
					thread.interrupt();
			} 
			catch (Exception e) { }
			thread = null;
		}
		
		if (running == this) running = null;
		
		umst = null;

		instanceUsed = false;
		
		stopSelf(); 
	}
}
