package com.ralvolio.UCMobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MenuItem;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageContextMenuItem;
import com.ralvolio.UCMobile.messages.MessageGpsMatch;
import com.ralvolio.UCMobile.messages.MessageGpsNewFix;
import com.ralvolio.UCMobile.messages.MessageOptionMenuItem;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ucobjects.UCLocation;
import com.ralvolio.UCMobile.umst.PhoneFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Rt extends UCBaseService implements TelephonySubsystem.ICallListener, IEventSubscriber, PhoneFormatter, UcLog.PreparePeportCallback, Timeline.IUpdateListener
{
	private volatile Thread mainThread;

	/**
	 * One instance is reused for every fix notification.
	 */
	private MessageGpsNewFix messageGpsNewFix_Cached = new MessageGpsNewFix();
	public volatile ActivityBanner callbackBanner = null;

	// credentials to apply on the next connect
	private String newPasswordToSet = null;
	private String oldPasswordToSet = null;
	private String newUsernameToSet = null;

	// ================================================= FIELDS: CONFIGURATION
	private NtfEngine _ntf = null;
	public TelephonySubsystem tel = null;
	private String currentPhoneNo = null;

	public boolean spatialTracking = false;
	private Location spatialTrackingLastLocation = null;

	// ========================================================= FIELDS: STATE
	public volatile boolean loggedIn = false;
	public volatile boolean initialized = false;
	public Vector<UCGroup> groups = null;
	public Vector<UCLocation> locations = null;
	public Timer timerShared = new Timer();
	private Stack<UCScreen> stack = new Stack<UCScreen>();
	private Stack<DialogInterface> stackDialogs = new Stack<DialogInterface>();

	// === POSITIONING
	public PositioningServices positioningServices = null;
	private TimerTask taskPositioning = null;

	private Location positioningLastProcessedFix = null;
	private volatile LocationMatchInfo locationMatchInfo = null;
	public volatile Location locLastAccured = null;
	public volatile long locLastAccuredTime = 0l;

	public void enableGps() { enableGps(cfg.gps, true); }

	void enableGps(boolean enable, boolean doPositionNow)
	{
		UcLog.d("UC.Rt", "enableGps(" + String.valueOf(enable) +", " + String.valueOf(doPositionNow) + ")");
		if ( enable )
		{
			boolean gpsUse = false
				, networkUse = false;
			// provider bits: 1 - GPS, 2 - network
			if ( (cfg.gpsProviders & 1) > 0 )
				gpsUse = true;
			if ( (cfg.gpsProviders & 2) > 0 )
				networkUse = true;
			// With no provider bits set, the network provider is used.
			if ( !gpsUse && !networkUse )
				networkUse = true; // if none specified - net by default
			gpsLog("Starting/configuring positioning service:" + (gpsUse ? " [GPS]" : "") + (networkUse ? " [network]" : ""));
			positioningServices.enable(gpsUse, networkUse);
			if ( doPositionNow )
				doPositioning();
		}
		else if ( positioningServices != null )
		{
			gpsLog("Stopping positioning service");
			positioningServices.disable();
		}
	}

	void doPositioningSchedule()
	{
		if ( positioningServices == null )
			return;
		// taskPositioning is never cleared here, so repeated calls schedule only one repeating
		// task, every 60 s after a 60 s delay. An immediate run always follows.
		if ( timerShared != null && taskPositioning == null )
		{
			taskPositioning = new TimerTask()
			{
				@Override public void run() { UncaughtExHandler.set(Rt.this); doPositioning(); }
			};
			timerShared.schedule(taskPositioning, 60 * 1000l, 60 * 1000l);
		}

		doPositioning();
	}

	private Runnable runnableDoPositioningCached = new Runnable()
	{
		@Override public void run() { doPositioning(); };
	};

	void doPositioning()
	{
		if ( positioningServices == null )
			return;
		// positioning runs on the main thread only
		if ( Thread.currentThread() != mainThread )
		{
			runOnMainThread(runnableDoPositioningCached);
			return;
		}
		try {
			doPositioningInt();
		} catch (Exception e) {
			UcLog.e("UC.Rt", "doPositioning() ex: " + e.toString());
		}
	}

	void doSpatialTracking(Location fix)
	{
		if ( fix == null )
			return;

		if ( !timeForSpatialTracking(fix) )
			return;

		// send location to UMST
		UcLog.i("UC.Rt", "doSpatialTracking() New location");
		gpsLog("Sending spatial tracking info");
		umst.UCReportLocation(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), fix.getTime(),
				"provider=" + fix.getProvider() + ";");

		spatialTrackingLastLocation = fix;
	}

	boolean timeForSpatialTracking(Location fix)
	{
		if ( fix == null )
			return false;

		if ( !spatialTracking )
			return false;

		// The first fix after tracking starts is always reported.
		if ( spatialTrackingLastLocation == null )
			return true;

		// in meters
		final float distanceTriggering = 500;

		float distance = spatialTrackingLastLocation.distanceTo(fix);
		// An undefined distance counts as no movement, so nothing is sent.
		if ( Float.isNaN(distance) )
			distance = 0;
		if ( distance < distanceTriggering )
			return false;
		return true;
	}

	void doPositioningInt()
	{
		try {
			// When any condition fails, positioning is turned off rather than left running.
			// positioningServices is not null-checked here; doPositioning checks it first.
			boolean positioningRequired = cfg != null && umst != null && loggedIn
				&& threadSocket != null && initialized && locations != null
				&& (cfg.gps || spatialTracking);
			if ( !positioningRequired )
			{
				if ( positioningServices.isEnabled() )
					this.enableGps(false, false);
				return;
			}
			if ( !positioningServices.isEnabled() )
			{
				this.enableGps(true, false);
				// If the provider still will not start, both options are switched off so later
				// timer runs stop retrying.
				if ( !positioningServices.isEnabled() )
				{
					UcLog.w("UC.Rt", "doPositioningInt() Can not enable GPS, switching the option off");
					gpsLog("Can not start, switching the configured option off");
					cfg.gps = false;
					spatialTracking = false;
					return;
				}
			}

			Location fix = positioningServices.refresh();
			if ( fix != null )
			{
				locLastAccured = fix;
				locLastAccuredTime = System.currentTimeMillis();
			}
			doSpatialTracking(fix);

			// if no GPS matching, leave
			if ( !cfg.gps )
				return;

			Cfg.LocationDefinition hintLoc = null;
			if ( locationMatchInfo != null )
				hintLoc = locationMatchInfo.locDef;

			boolean sendReport = false;
			// Compares whether a fix was present at all, not its coordinates. The status is logged
			// and sendReport is set only when a fix appears or disappears, so the "still inside"
			// and "at other" branches below resend their match message once per such change.
			if ( (positioningLastProcessedFix == null) != (fix == null) )
			{
				positioningLastProcessedFix = fix;
				sendReport = true;
				String gpsEnableString = "Position " + (positioningLastProcessedFix != null ? "calculated" : "information lost");
				gpsLog(gpsEnableString);
				UcLog.d("UC.Rt", "[GPS] " + gpsEnableString);
				if ( fix == null )
					this.uiStackSendMessage(new MessageGpsMatch(hintLoc, null));
			}

			this.uiStackSendMessage(messageGpsNewFix_Cached);

			if ( fix != null )
			{
				UcLog.d("UC.Rt", "[GPS] Fix: " + Cfg.LocationDefinition.fixDescription(fix));

				// if inside of the last location, don't do anything
				if ( hintLoc != null && hintLoc != cfg.locationUndefined )
				{
					if ( cfg.locations.contains(hintLoc) )
					{
						float d = positioningServices.getDistance(hintLoc);
						if ( d == Float.NaN )
							return;
						// Slack added to the distance before testing whether the previous location
						// was left. Example: d 300, fix accuracy 40, hintLoc.accuracy 30 gives
						// d_eval 230; minus the 50 m margin gives 180, so the fix is still inside
						// if hintLoc.distance is at least 180.
						float d_eval = d - fix.getAccuracy() - hintLoc.accuracy;
						float d_eval_plus = 50;
						if ( d_eval - d_eval_plus <= hintLoc.distance )
						{
							// old location is not left
							if ( sendReport )
								this.uiStackSendMessage(new MessageGpsMatch(null, hintLoc));
							return;
						}
						String msg = "Fix " + Cfg.LocationDefinition.fixDescription(fix) + "\n   Left (dist "
							+ Long.toString((long) d) + ", max " + Long.toString((long) hintLoc.distance)
							+ ") " + hintLoc.name;
						UcLog.d("UC.Rt", "[GPS] Just left geo location");
						UcLog.d("UC.Rt", msg);
						gpsLog(msg);
						locationMatchInfo = null;
					}
				}

				{
					LocationMatchInfo lmiMatched = null;
					Cfg.LocationDefinition ld;
					// hintLoc is skipped even after it was just left, so a fix never re-matches
					// the location it is leaving within the same pass.
					for (int i = 0; i < cfg.locations.size(); i ++)
					{
						ld = cfg.locations.get(i);
						if ( ld == hintLoc )
							continue;
						LocationMatchInfo lmi = LocationMatchInfo.getMatch(ld, fix, true);
						if ( lmi == null )
							continue;
						else if ( lmiMatched == null )
						{
							UcLog.d("UC.Rt", "[GPS] First match: " + lmi.description);
							lmiMatched = lmi;
						}
						else
						{
							UcLog.d("UC.Rt", "[GPS] Another match: " + lmiMatched.description);
							// A null refine result means the candidates cannot be told apart; the
							// pass ends without changing locationMatchInfo.
							lmiMatched = lmiMatched.refine(lmi);
							if ( lmiMatched == null )
							{
								UcLog.w("UC.Rt", "[GPS] Collision detected, exiting");
								return;
							}
						}
					}
					if ( lmiMatched != null )
					{
						locationMatchInfo = lmiMatched;
						UcLog.d("UC.Rt", "[GPS] Matched winner is " + lmiMatched.locDef.name);
						locationMatchInfo.reportAsMatched = true;
						applyGeoLocation();
						this.uiStackSendMessage(new MessageGpsMatch(hintLoc, lmiMatched.locDef));
						gpsLog("Match: " + lmiMatched.description);
					}
					else if ( locationMatchInfo != null && locationMatchInfo.locDef == cfg.locationUndefined )
					{
						// we are at 'other', nothing to do!
						if ( sendReport )
							this.uiStackSendMessage(new MessageGpsMatch(null, hintLoc));
					}
					else
					{
						gpsLog("Fix " + Cfg.LocationDefinition.fixDescription(fix) + "\n     No match, applying 'other'");
						locationMatchInfo = LocationMatchInfo.getBound(cfg.locationUndefined, fix, "Other");
						UcLog.d("UC.Rt", "[GPS] No matches, applying the outer space");

						applyGeoLocation();
						this.uiStackSendMessage(new MessageGpsMatch(hintLoc, cfg.locationUndefined));
					}
				}
			}
			else
			{
				UcLog.d("UC.Rt", "[GPS] No fix");
			}
		} catch (Exception e) {
			UcLog.e("UC.Rt", e.toString());
		}
	}

	@Override public void callState(boolean inCall)
	{
		UcLog.d("UC.Rt", "Call state changed, in call: " + (inCall ? "yes" : "no"));

		_inCall = inCall;
		// Cleared so the new state is sent. If sending is not possible yet, the flag stays false
		// and a later call can still send it.
		_inCallReported = false;

		reportInCallState(false);
	}

	/**
	 * Starts as reported, so nothing is sent before the first call state change.
	 */
	private boolean _inCall = false
		, _inCallReported = true;

	private void reportInCallState(boolean forceState)
	{
		if ( umst == null )
		{
			UcLog.d("UC.Rt", "reportInCallState() UMST connector is down");
			return;
		}
		if ( !loggedIn )
		{
			UcLog.d("UC.Rt", "reportInCallState() Not logged in");
			return;
		}

		// forceState resends the current state even if it was already sent.
		if ( !forceState && _inCallReported )
		{
			UcLog.d("UC.Rt", "reportInCallState() Already reported");
			return;
		}

		UcLog.d("UC.Rt", "reportInCallState() Reporting...");
		umst.UCReportOnThePhone(_inCall, cfg.installationId, currentPhoneNo);
		_inCallReported = true;
	}

	// keeps digits only; '?' wildcards are kept too when protectStars is set
	public static String onlyDigits(String phoneNo, boolean protectStars)
	{
		StringBuilder sb = new StringBuilder();
		// phoneNo must not be null.
		for (int i = 0, length = phoneNo.length(); i < length; i ++)
		{
			char ch = phoneNo.charAt(i);
			if ( ch >= '0' && ch <= '9' )
				sb.append(ch);
			else if ( ch == '?' && protectStars )
				sb.append(ch);
		}
		return sb.toString();
	}

	@Override public void callIncoming(String number)
	{
		UcLog.d("UC.Rt", "callIncoming()");
		String msg;

		if ( callbackBanner == null )
		{
			UcLog.d("UC.Rt", "callIncoming() Not waiting for a callback");
			return; // not waiting for a callback
		}
		try {
			// close the callback banner
			ActivityBanner ab = callbackBanner;
			// The field is cleared before finishing, so a second incoming call is not treated as
			// the awaited callback. Failures while finishing are ignored.
			callbackBanner = null;
			ab.doFinish();
		} catch (Exception  e) {}

		if ( !cfg.callBackAutoanswer )
		{
			UcLog.d("UC.Rt", "callIncoming() Not configured for autoanswer");
			return; // not configured
		}
		if ( !tel.canAutoAnswer() )
		{
			UcLog.d("UC.Rt", "callIncoming() Not capable with autoanswer");
			return; // not capable
		}
		// The digits are matched from the end, and the loop stops when either side runs out.
		// Restriction "??1234" matches any number ending in 1234. If either side has no digits
		// left after filtering, no restriction applies.
		if ( cfg.callBackAutoanswerFrom.length() > 0 )
		{
			UcLog.d("UC.Rt", "callIncoming() Autoanswer restriction: " + cfg.callBackAutoanswerFrom);
			String leftString = onlyDigits( cfg.callBackAutoanswerFrom, true );
			String rightString = onlyDigits( number, false );
			if ( leftString.length() > 0 && rightString.length() > 0 )
			{
				// compare from the last digit backwards
				int lI = leftString.length() - 1
					, rI = rightString.length() - 1;
				while ( lI >= 0 && rI >= 0 )
				{
					char lC = leftString.charAt(lI --)
						,rC = rightString.charAt(rI --);
					if ( lC == '?' )
						/*can be any*/;
					else if ( lC == rC )
						/*same*/;
					else
					{
						UcLog.d("UC.Rt", "callIncoming() Mismatch");
						return; // mismatch
					}
				}
			}
		}

		boolean status = tel.autoAnswer();
		msg = "Autoanswer: " + ( status ? "success" : "failed" );
		UcLog.d("UC.Rt", "callIncoming() " + msg);
	}

	public NtfEngine ntf()
	{
		if ( _ntf == null )
			_ntf = new NtfEngine(this);
		return _ntf;
	}

	public void ntfHide() { if ( _ntf != null ) _ntf.clearNotifications(); }

	public Dialer dialer(ActivityMain activity) { return new Dialer(this, activity); }

	// === EXEC STATES
	public String appName()
	{
		return rc.str(6);
	}

	private boolean _loaded = false;
	private String _appVersion = null, _appBuild = null;
	private void _appBuildUpdate()
	{
		if ( _loaded )
			return;
		// Set before the lookup, so a failed lookup is never retried and both getters then return
		// "".
		_loaded = true;

		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			_appVersion = pInfo.versionName;
			_appBuild = Integer.toString(pInfo.versionCode);
		} catch ( Exception ex ) {}
	}

	public String appVersion() { _appBuildUpdate(); return _appVersion == null ? "" : _appVersion; }
	public String appBuild() { _appBuildUpdate(); return _appBuild == null ? "" : _appBuild; }

	// lowest group number not taken yet, starting from 1
	public long acquireGroupNumber()
	{
		long i = 1;
		while (true)
		{
			boolean occupied = false;
			for (int ig = 0; ig < groups.size(); ++ig)
				if ( groups.get(ig).getNumber() == i )
				{
					occupied = true;
					break;
				}
			if ( !occupied )
				return i;
			i ++;
		}
	}

	// === UTILS
	public static boolean today(Calendar c)
	{
		Calendar cToday = Calendar.getInstance();
		boolean a = cToday.get(Calendar.YEAR) == c.get(Calendar.YEAR);
		boolean b = cToday.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
		return a && b;
	}

	public static boolean tomorrow(Calendar c)
	{
		Calendar cToday = Calendar.getInstance();
		cToday.add(Calendar.HOUR_OF_DAY, 24);
		boolean a = cToday.get(Calendar.YEAR) == c.get(Calendar.YEAR);
		boolean b = cToday.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
		return a && b;
	}

	public static boolean yesterday(Calendar c)
	{
		Calendar cToday = Calendar.getInstance();
		cToday.add(Calendar.HOUR_OF_DAY, -24);
		boolean a = cToday.get(Calendar.YEAR) == c.get(Calendar.YEAR);
		boolean b = cToday.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
		return a && b;
	}

	public static String formatSimpleDate(UCMobileRC rc, Date d, boolean dayOfWeek)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return formatSimpleDate(rc, c, dayOfWeek);
	}
	public static String formatSimpleDate(UCMobileRC rc, Calendar c, boolean dayOfWeek)
	{
		return formatSimpleDate(rc, c, dayOfWeek, false);
	}

	public static String monthName(UCMobileRC rc, int iMonth)
	{
		switch ( iMonth )
		{
		case Calendar.JANUARY:
			return rc.str(940);
		case Calendar.FEBRUARY:
			return rc.str(941);
		case Calendar.MARCH:
			return rc.str(942);
		case Calendar.APRIL:
			return rc.str(943);
		case Calendar.MAY:
			return rc.str(944);
		case Calendar.JUNE:
			return rc.str(945);
		case Calendar.JULY:
			return rc.str(946);
		case Calendar.AUGUST:
			return rc.str(947);
		case Calendar.SEPTEMBER:
			return rc.str(948);
		case Calendar.OCTOBER:
			return rc.str(949);
		case Calendar.NOVEMBER:
			return rc.str(950);
		case Calendar.DECEMBER:
			return rc.str(951);
		default:
			return String.valueOf(iMonth);
		}
	}

	public static String formatSimpleDate(UCMobileRC rc, Calendar c, boolean dayOfWeek, boolean monthName)
	{
		StringBuilder sb = new StringBuilder();
		boolean dayOfWeekNeeded = false;
		if ( today(c) )
			sb.append(rc.str(925));
		else if ( yesterday(c) )
			sb.append(rc.str(419));
		else if ( tomorrow(c) )
			sb.append(rc.str(418));
		else
		{
			dayOfWeekNeeded = true;
			if ( monthName )
			{
				sb.append(monthName(rc, (c.get(Calendar.MONTH))));
				sb.append(' ');
				sb.append(c.get(Calendar.DAY_OF_MONTH));
				sb.append(", ");
				sb.append(c.get(Calendar.YEAR));
			}
			else
			{
				// MONTH is zero-based, hence the +1. The year is reduced to two digits with % 100.
				sb.append(StringExt.IntToString(c.get(Calendar.MONTH) + 1, 2));
				sb.append('/');
				sb.append(StringExt.IntToString(c.get(Calendar.DAY_OF_MONTH), 2));
				sb.append('/');
				sb.append(StringExt.IntToString(c.get(Calendar.YEAR) % 100, 2));
			}
		}

		// Only dates outside today, yesterday and tomorrow get the weekday appended.
		if ( dayOfWeekNeeded && dayOfWeek )
		{
			String dayAlt = "";
			int scopeDay = c.get(Calendar.DAY_OF_WEEK);
			switch ( scopeDay )
			{
				case Calendar.SUNDAY:
					dayAlt = rc.str(926);
					break;
				case Calendar.MONDAY:
					dayAlt = rc.str(927);
					break;
				case Calendar.TUESDAY:
					dayAlt = rc.str(928);
					break;
				case Calendar.WEDNESDAY:
					dayAlt = rc.str(929);
					break;
				case Calendar.THURSDAY:
					dayAlt = rc.str(930);
					break;
				case Calendar.FRIDAY:
					dayAlt = rc.str(931);
					break;
				case Calendar.SATURDAY:
					dayAlt = rc.str(932);
					break;
			}

			// skip day of week if today, tomorrow, yesterday
			// since they redundantly describe that
			sb.append(", ");
			sb.append(dayAlt);
		}
		return sb.toString();
	}

	public static String formatDate(UCMobileRC rc, Date d) { return formatDate(rc, d, false, true); }
	public static String formatDate(UCMobileRC rc, Date d, boolean needTodayOk, boolean minuteLeadingZero)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return formatDate(rc, c, needTodayOk, minuteLeadingZero);
	}
	public static String formatDate(UCMobileRC rc, Calendar c, boolean needTodayOk, boolean minuteLeadingZero)
	{
		String date = "";
		if ( today(c) )
		{
			if ( needTodayOk )
				date = rc.str(925) + " ";
		}
		else if ( yesterday(c) )
			date = rc.str(419) + " ";
		else if ( tomorrow(c) )
			date = rc.str(418) + " ";
		else
		{
			date = StringExt.IntToString(c.get(Calendar.MONTH) + 1, 2)
				+ "/" + StringExt.IntToString(c.get(Calendar.DAY_OF_MONTH), 2)
				+ "/" + StringExt.IntToString((c.get(Calendar.YEAR) % 100), 2)
				+ " ";
		}

		// cYear holds the hour of day. 0 becomes 12 am, 12 stays 12 pm, and 13 becomes 1 pm.
		// Without minuteLeadingZero, minutes are dropped entirely, as in "9 pm".
		int cYear = c.get(Calendar.HOUR_OF_DAY);
		int cMin  = c.get(Calendar.MINUTE);
		String amPm;
		if ( cYear < 12 ) amPm = "am"; else amPm = "pm";
		if ( cYear > 12 ) cYear -= 12;
		if ( cYear == 0 ) cYear = 12;
		if ( minuteLeadingZero )
			date += StringExt.IntToString(cYear, 2)
				+ ":" + StringExt.IntToString(cMin, 2)
				+ " " + amPm;
		else
			date += String.valueOf(cYear)
				+ " " + amPm;
		return date;
	}

	public static Drawable image(Context ctx, int id)
	{
		return ctx.getResources().getDrawable(id);
	}
	public static Bitmap bitmapMegred(Context ctx, int baseID, int findID)
	{
		try {
			Resources res = ctx.getResources();
			Bitmap bmpA = BitmapFactory.decodeResource(res, baseID);
			Bitmap bmpB = BitmapFactory.decodeResource(res, findID);
			int width = bmpA.getWidth();
			int height = bmpA.getHeight();
			// The result takes the size of the base image. A larger overlay gets negative offsets
			// and is clipped. Any failure, including a resource that does not decode, yields null.
			Bitmap resultBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(resultBmp);
			canvas.drawBitmap(bmpA, 0, 0, null);
			// overlay in the bottom right corner
			canvas.drawBitmap(bmpB, width - bmpB.getWidth(), height - bmpB.getHeight(), null);
			return resultBmp;
		} catch ( Exception ex ) {
			return null;
		}
	}

	// ============================================================= APPLY CFG
	// === ENVIRONMENT
	public void setLang(int id)
	{
		rc.langCurrent = id;
		setHours24();

		cfg.langCurrent = id;
		cfg.save();
	}

	/// ----------------------------------------------------------- CFG CALLED
	public void connectChangePassword(String oldPassword, String newPassword
		, String newUsername)
	{
		UcLog.l("UC.Rt", (newPassword == null ? "connect w/o pwd" : "connect with pwd") );
		resetBeforeConnect();

		threadSocket = new ThreadSocket(this, this, cfg.umstServer, cfg.umstPort, true);

		// The credentials are stored before either the SSO path or the direct finish starts.
		this.oldPasswordToSet = oldPassword;
		this.newPasswordToSet = newPassword;
		this.newUsernameToSet = newUsername;
		this.uiStackInitPush(new ScrProgress(this));

		if ( cfg.useSso )
		{
			runSso();
		}
		else
		{
			connectChangePasswordFinish();
		}
	}
	public void connect() { connectChangePassword(null, null, null); }

	public int currentLangGetResId() { return langGetResId(rc.langCurrent); }

	// ------------------------------------------------------------ UI DIALOGS
	public DialogInterface uiDialogRegister(DialogInterface dlg)
	{
		synchronized ( stackDialogs ) {
			// Registering the same dialog twice keeps a single entry.
			if ( !stackDialogs.contains(dlg) )
			{
				stackDialogs.push(dlg);
			}
			return dlg;
		}
	}

	public void uiDialogsDismiss()
	{
		Stack<DialogInterface> dialogs;
		synchronized ( stackDialogs )
		{
			// The copy is taken under the lock and cancelled outside it. A cancel listener that
			// unregisters its dialog then finds the stack already empty, and the loop does not
			// iterate a stack that is being changed.
			dialogs = (Stack<DialogInterface>)stackDialogs.clone();
			stackDialogs.clear();
		}
		for (DialogInterface di : dialogs)
			try { di.cancel(); } catch (Exception wtf) {}
	}

	public void uiDialogUnregister(DialogInterface dlg)
	{
		synchronized ( stackDialogs )
		{
			if ( !stackDialogs.contains(dlg) )
				return;

			stackDialogs.remove(dlg);
		}
	}


	// ============================================================ UI STACK EX
	public void uiStackSendMessage(Message msg)
	{
		if ( stack == null )
			return;

		// Every screen receives the message, from the bottom of the stack up. Being consumed does
		// not stop delivery to the screens above.
		for (int i = 0; i < stack.size(); i ++)
		{
			UCScreen scr = stack.get(i);
			scr.onMessage(msg);
		}
	}

	public boolean uiStackContextMenuItem(MenuItem menuItem)
	{
		Message msg = new MessageContextMenuItem(menuItem);

		uiStackSendMessage(msg);

		// A screen marks the message as consumed while handling it. The flag is read only after
		// all screens have seen it.
		if ( ((MessageContextMenuItem) msg).consumed )
			return true;
		else
			return false;
	}

	public boolean uiStackOptionMenuItem(MenuItem menuItem)
	{
		Message msg = new MessageOptionMenuItem(menuItem);

		uiStackSendMessage(msg);

		if ( ((MessageOptionMenuItem) msg).consumed )
			return true;
		else
			return false;
	}
}
