package com.ralvolio.UCMobile;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.view.View;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.base.UCCallback;
import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.screens.ScrNwCalls;
import com.ralvolio.UCMobile.screens.ScrNwChats;
import com.ralvolio.UCMobile.screens.ScrNwLocationMain;
import com.ralvolio.UCMobile.screens.ScrNwMailbox;
import com.ralvolio.UCMobile.screens.ScrNwPeople;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;
import com.ralvolio.UCMobile.umst.PhoneFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Stack;
import java.util.Vector;

/**
 * Background service that owns the runtime state: login flags, the screen stack, locations and
 * phones, pending external actions, GPS match state and a 100-entry GPS log.
 */
public class Rt extends UCBaseService implements TelephonySubsystem.ICallListener, IEventSubscriber, PhoneFormatter, UcLog.PreparePeportCallback, Timeline.IUpdateListener {
	private volatile boolean serviceStarted = false;

	/**
	 * Set by doStart() from the start intent, then read and reset to these defaults by
	 * checkExternalActions().
	 */
	public volatile String externalAction = null;
	public volatile long externalActionParamLong = 0;
	public volatile int externalActionParamInt = 0;
	public volatile String externalActionParamString = null;
	public volatile boolean externalActionParamAutoremove = true;

	private volatile ActivityMain currentActivity = null;

	public volatile boolean reconnectionPossible = false;
	public volatile boolean startOnBoot = false;
	private NtfEngine _ntf = null;

	public volatile boolean loggedIn = false;
	public volatile boolean initialized = false;

	public String title = "";
	public Vector<UCLocationPhone> phones = null;
	public Vector<UCLocation> locations = null;
	public volatile UCCurrentLocation currentLocation = null;
	public String ownPhoneNumberFormatted = "";
	
	private AppWidgetManager appWidgetManager = null;
	/**
	 * The top of the stack is the screen that is attached to the current activity.
	 */
	private Stack<UCScreen> stack = new Stack<UCScreen>();

	public PositioningServices positioningServices = null;
	private Location positioningLastProcessedFix = null;
	private volatile LocationMatchInfo locationMatchInfo = null;
	
	private Object gpsLogsLock = new Object();
	private int gpsLogsPosition = 0;
	/**
	 * Ring buffer of at most 100 entries, guarded by gpsLogsLock; once full, gpsLogsPosition is
	 * the next slot to overwrite, which is also the oldest entry.
	 */
	private volatile ArrayList<String> gpsLogs = new ArrayList<String>(100);

	/**
	 * Bumped on every gpsLog() call so readers can see that the log changed without copying it.
	 */
	private volatile long gpsLogsState = 0;

	@Override
	public void onDestroy() {
		UcLog.l("UC.Rt", "onDestroy");
		super.onDestroy();
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent arg0) {
		UcLog.d("UC.Rt", "onBind");
		return binder;
	}

	/**
	 * The intent can be null when the system restarts the sticky service, so a missing action
	 * becomes "". Actions outside the app prefix stop here unless cfg.loggedIn is set.
	 */
	private void doStart(Intent intent, int startId) {
		l("doStart(), device uptime: " + uptime());
		serviceStarted = true;
		String action = (intent == null) ? null : intent.getAction();
		UcLog.l("UC.Rt", "doStart() Action: " + action);
		if(action == null) {
			action = "";
		}

		String toast = null;
		
		ActivityMain.dumpIntent("UC.Rt", intent);
		// An empty action leaves no pending external action.
		externalAction = (action.length() > 0) ? action : null;
		if(action.startsWith("com.ralvolio.UCMobile.")) {
			if(action.startsWith("com.ralvolio.UCMobile.ACT_MAILBOX")) {
				externalActionParamLong = intent.getLongExtra("com.ralvolio.UCMobile.MBXID", 0);
				externalActionParamAutoremove = intent.getBooleanExtra("com.ralvolio.UCMobile.AUTOREMOVE", true);
			} else if(action.startsWith("com.ralvolio.UCMobile.ACT_CHAT")) {
				externalActionParamString = intent.getStringExtra("com.ralvolio.UCMobile.MBXNO");
			} else if(action.startsWith("com.ralvolio.UCMobile.ACT_DIALER")) {
				externalActionParamString = intent.getStringExtra("com.ralvolio.UCMobile.PHONENO");
				toast = rc.str(831);
			} else if(action.startsWith("com.ralvolio.UCMobile.ACT_WDG_SETLOC_CFG")) {
				toast = rc.str(924);
				externalActionParamInt = intent.getIntExtra("com.ralvolio.UCMobile.WDGID", 0);
			}
		} else {
			// Actions from outside the app are ignored unless the user is logged in
			if(!cfg.loggedIn) {
				UcLog.w("UC.Rt", "doStart() Login is not permitted, exiting");
				return;
			}
		}

		// Login if necessary
		if(threadSocket == null) {
			l("doStart() Need login");
			if(cfg.loggedIn) {
				l("doStart() Improper shutdown");
				cfg.loggedIn = false;
				cfg.save();
			}
			boolean autoconnect = canAutoconnect();
			l("doStart() canAutoconnect " + String.valueOf(autoconnect));
			if(autoconnect) {
				connect();
			} else if(toast != null) {
				ntf().showToast(false, toast, Integer.valueOf(R.drawable.nw_events32));
			}
		}

		// Pushing ActivityMain if necessary
		if(externalAction != null) {
			// A boot start is consumed here and opens no activity; it only marks that reconnection
			// may follow.
			if(externalAction.startsWith("com.ralvolio.UCMobile.ACT_START_ON_BOOT")) {
				externalAction = null;
				startOnBoot = true;
				reconnectionPossible = true;
			} else {
				UcLog.l("UC.Rt", "doStart() Pushing ActivityMain foreground");
				Intent i = new Intent(this, ActivityMain.class);
				// Starting an activity from a Service context needs a new task.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		UcLog.d("UC.Rt", "onStart, startId = " + String.valueOf(startId));
		try {
			doStart(intent, startId);
		} catch(Exception ex) {
			UcLog.e("UC.Rt", "onStart() Ex: " + ex.toString());
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		UcLog.d("UC.Rt", "onStartCommand, startId = " + String.valueOf(startId) + ", flags " + String.valueOf(flags));
		doStart(intent, startId);
		UcLog.d("UC.Rt", "onStartCommand completed");
		// Sticky restarts deliver a null intent, which doStart() handles.
		return Service.START_STICKY;
	}

	/**
	 * Runs only after initialization. The fields are copied to locals and reset before dispatch,
	 * so each action is handled at most once even if a handler triggers another check.
	 */
	protected void checkExternalActions() {
		if(!initialized) {
			return;
		}

		String targetAction = externalAction;	// keeping local
		if(targetAction == null) {
			return;
		}

		// Consuming parameters
		long targetParLong = externalActionParamLong;
		externalActionParamLong = 0;
		int targetParInt = externalActionParamInt;
		externalActionParamInt = 0;
		String targetParString = externalActionParamString;
		externalActionParamString = null;

		boolean eap_autoremove = externalActionParamAutoremove;
		externalActionParamAutoremove = true;

		// Now no further processing of this action needed!
		externalAction = null;

		// GROUPS, WDG_SETLOC_CFG, LANTALK and LOCATION need an exact match; CHAT, MAILBOX and
		// DIALER match by prefix.
		if("com.ralvolio.UCMobile.ACT_GROUPS".equals(targetAction)) {
			ScrNwPeople s = uiStackFallTo(ScrNwPeople.class, null);
			if(s != null) {
				// that's okay, there is no need for the new screen but we're Ok with the current
			} else {
				ScrNwPeople sGroups = new ScrNwPeople(this);
				uiStackPush(sGroups, false);
			}
		} else if("com.ralvolio.UCMobile.ACT_WDG_SETLOC_CFG".equals(targetAction)) {
			final Rt rt = this;
			final ScrLocation s = new ScrLocation(rt);
			uiStackPush(s, true);
			final int widgetId = targetParInt;
			s.configurationModeCallback = new UCCallback() {

				@Override
				public void ucCallback(boolean status, Object details) {
					// The widget is stored only when status is false and details carry a location
					// set.
					if(!status && (details instanceof Cfg.LocationSetBase)) {
						Cfg.LocationWidget widget = new Cfg.LocationWidget();
						widget.copyFrom((Cfg.LocationSetBase)details);
						// Icon choice: locationId 0 gives the calendar icon; a positive id uses
						// the matching location's type; a negative id uses availability when it is
						// >= 0, else the extension type. With no match or an exception, the
						// default icon stays.
						int imageId = R.drawable.uccm_32;
						try {
							if(widget.locationId == 0l) {
								imageId = R.drawable.nw_calendar32;
							} else {
								if(widget.locationId > 0l) {
									for(int i = 0; (locations != null) && (i < locations.size()); ++i) {
										UCLocation l = locations.get(i);
										if(l.LocationId == widget.locationId) {
											imageId = imageIdForLocationType(l.LocationType);
											break;
										}
									}
								} else if(widget.availability >= 0) {
									imageId = imageIdForAvailability(widget.availability > 0);
								} else if(widget.extensionId > 0) {
									for(int i = 0; i < phones.size(); ++i) {
										UCLocationPhone p = phones.get(i);
										if(p.PhoneAddrID == widget.extensionId) {
											imageId = imageIdForExtensionType(p.ExtType);
											break;
										}
									}
								}
							}
						} catch(Exception ignore) { }
						widget.imageId = imageId;
						widget.configured = true;
						cfg.setWidgetLocation(widgetId, widget);
						cfg.save();
						UCAppWidgetProviderSetLoc.setupWidgetSetLoc(rt, null, widgetId, cfg, false, currentLocation, null);
					}
				}
			};
			s.autoremove = true;
		} else if("com.ralvolio.UCMobile.ACT_LANTALK".equals(targetAction)) {
			doLantalk(true);
		} else if("com.ralvolio.UCMobile.ACT_LOCATION".equals(targetAction) && (umst != null) && umst.changeStatusAllowed) {
			ScrNwLocationMain s = new ScrNwLocationMain(this);
			uiStackPush(s, true);
			s.autoremove = true;
		} else if(targetAction.startsWith("com.ralvolio.UCMobile.ACT_CHAT")) {
			UCContactRuntime box = getMailboxByNumber(targetParString);
			if(box != null) {
				ConversationUiFactory.tryToShow(box, this, false, false);
			}
		} else if(targetAction.startsWith("com.ralvolio.UCMobile.ACT_MAILBOX")) {
			UCContactRuntime box = getMailboxById(targetParLong);
			if(box != null) {
				ScrNwMailbox s = new ScrNwMailbox(this, box);
				uiStackPush(s, true);
				s.autoremove = eap_autoremove;
			}
		} else if(targetAction.startsWith("com.ralvolio.UCMobile.ACT_DIALER")) {
			// With no number, an existing calls screen is pulled from the stack or a new one is
			// created. Otherwise the dialer opens with the number as both title and extension.
			if((targetParString == null) || (targetParString.length() <= 0)) {
				ScrNwCalls sCalls = uiStackPullSingle(ScrNwCalls.class, null);
				if(sCalls == null) {
					sCalls = new ScrNwCalls(this);
				}
				uiStackPush(sCalls);
			} else {
				Dialer.DialDest d = new Dialer.DialDest();
				d.title = targetParString;
				d.ext = targetParString;
				d.extType = 2;
				dialer(null).showDialFromWithDestFormat(d);
			}
		} else {
			UcLog.i("UC.Rt", "External action ignored: " + targetAction);
		}
	}

	private void doLantalk(boolean allowAutoconnect) {
		uiStackPush(new ScrNwChats(this), true);
	}

	/**
	 * Log lines carry the service hash and thread id in hex, to tell instances and threads apart.
	 */
	private void l(String message) {
		long tid = Thread.currentThread().getId();
		UcLog.l("UC.Rt", Integer.toHexString(hashCode()) + "/" + Long.toHexString(tid) + ' ' + message);
	}

	public void updateWidgets() {
		UcLog.d("UC.Rt", "updateWidgets");
		if(appWidgetManager == null) {
			appWidgetManager = AppWidgetManager.getInstance(this);
		}
		if(UCAppWidgetUpdateService.hasWidgets(this, appWidgetManager)) {
			UCAppWidgetUpdateService.start(this, true);
		}
	}

	public boolean isForeground() {
		if(currentActivity == null) {
			return false;
		}
		return currentActivity.isForeground();
	}

	/**
	 * The same activity only re-checks actions, and null is ignored. The old activity gets a blank
	 * View first, so screen views are detached before the new activity attaches them, since an
	 * Android view can have only one parent.
	 */
	public void currentActivitySet(final ActivityMain activity) {
		if(currentActivity == activity) {
			UcLog.d("UC.Rt", "currentActivitySet Same activity!");
			checkExternalActions();
			return;
		}
		UcLog.d("UC.Rt", "currentActivitySet " + ((activity == null) ? "null" : String.valueOf(activity.hashCode())));
		if(activity == null) {
			return;
		}

		// Detach the content from the previous activity instance
		if(currentActivity != null) {
			try {
				// No ui stack handlers, animation etc - just raw layout view ..
				currentActivity.setContentView(new View(currentActivity));
				currentActivity = null;
			} catch(Exception ex) {
			}
		}

		currentActivity = activity;
		if(!stack.isEmpty()) {
			UCScreen s = stack.peek();
			String title = s.title();
			if(title == null) {
				title = appName();
			}
			setContentView(s, title);
		}
		// Autoconnect only when there is no socket and no pending reconnection.
		if((threadSocket == null) && !reconnectionPossible) {
			boolean canAutoconnect = canAutoconnect();
			l("currentActivitySet() canAutoconnect " + String.valueOf(canAutoconnect));
			if(canAutoconnect) {
				connect();
			}
		}

		updateAppIcon(true);

		// IMPORTANT: do it always last !
		checkExternalActions();
	}
	
	/**
	 * Acts only when the given activity is the current one. Non-persistent screen views are
	 * released, and the blank content is set on the UI thread.
	 */
	public void currentActivityReset(ActivityMain activity) {
		UcLog.d("UC.Rt", "currentActivityReset " + ((activity == null) ? "null" : String.valueOf(activity.hashCode())));
		if(activity == null) {
			return;
		}
		if((currentActivity == activity) && (activity != null)) {

			uiDialogsDismiss();
			// Release all not persistent views
			for(int i = 0; i < stack.size(); ++i) {
				UCScreen s = stack.get(i);
				if(!s.persistentView()) {
					s.releaseView();
				}
			}

			final ActivityMain a = activity; 
			a.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// No ui stack handlers, animation etc - just raw layout view ..
						a.setContentView(new View(a));
					} catch(Exception ex) {
					}
				}
			});

			currentActivity = null;

			updateAppIcon(true);
		}
	}

	public Application app() {
		return getApplication();
	}

	public Context context() {
		return getApplicationContext();
	}

	public ActivityMain currentActivityGet() {
		return currentActivity;
	}

	public void updateGpsPollPeriod() {
		// Minutes to milliseconds: 5 becomes 300000.
		positioningServices.updateGpsPollPeriod(((long)cfg.gpsPollPeriod) * 1000l * 60l);
	}

	public long gpsLoggerState() {
		return gpsLogsState;
	}
	
	public Cfg.LocationDefinition gpsLastMatch() {
		// A match is reported only after a fix has been processed.
		if((positioningLastProcessedFix != null) && (locationMatchInfo != null)) {
			return locationMatchInfo.locDef;
		}
		return null;
	}
	
	/**
	 * Returns entries oldest first. A position of 0 means either the buffer is still filling or it
	 * has just wrapped, and in both cases list order is already oldest first.
	 */
	public ArrayList<String> gpsLoggerDump() {
		if(gpsLogs == null) {
			return new ArrayList<String>();
		}
		synchronized(gpsLogsLock) {
			if(gpsLogsPosition == 0) {
				return (ArrayList<String>)gpsLogs.clone();
			}
			// Ring buffer is full: start from the oldest entry
			ArrayList<String> r = new ArrayList<String>(100); 
			int position = gpsLogsPosition;
			// Example: after 103 entries the position is 3, so slots 3..99 are read, then 0..2.
			for(int i = 0; i < 100; ++i) {
				r.add(gpsLogs.get(position));
				++position;
				if(position >= 100) {
					position = 0;
				}
			}
			return r;
		}
	}

	public void gpsLog(String message) {
		if(gpsLogs == null) {
			return;
		}
		StringBuilder item = StringExt.timeString();
		item.append(' ').append(message);
		String rvalue = item.toString();
		synchronized(gpsLogsLock) {
			++gpsLogsState;
			if(gpsLogs.size() < 100) {
				gpsLogs.add(rvalue);
			} else {
				gpsLogs.set(gpsLogsPosition, rvalue);
				++gpsLogsPosition;
				if(gpsLogsPosition >= 100) {
					gpsLogsPosition = 0;
				}
			}
		}
	}

	/**
	 * With always false, the icon is refreshed only if the notification engine already exists.
	 */
	public void updateAppIcon(boolean always) {
		try {
			boolean alreadyCreated = (_ntf != null);
			if(!always) {
				if(!alreadyCreated) {
					return;
				}
			}

			// The icon is removed when disabled in cfg, or when there is no socket, no pending
			// reconnection and no activity.
			if(!cfg.statusBarIcon || ((threadSocket == null) && !reconnectionPossible && (currentActivity == null))) {
				ntf().appIconRemove();
			} else {
				boolean enabled = loggedIn && initialized;
				int imageId = enabled ? R.drawable.stabar_1_upto22 : R.drawable.stabar_0_upto22;
				String suffix = rc.str(enabled ? 105 : 106);
				if(enabled && (currentLocation != null)) {
					suffix = currentLocation.LocationName + " (" + currentLocation.Ext + ")";
					if(!currentLocation.Available) {
						final String phrase = ", " + rc.str(547);
						suffix = suffix + phrase;
					}
				}
				ntf().appIcon(appName(), suffix, imageId);
			}
		} catch(Exception ignore) { }
	}
	
	/**
	 * Clears the cached value first. Formatting needs an own number, a login and a socket. This
	 * service is passed as the PhoneFormatter, so no value is set here.
	 */
	public void reformatOwnPhoneNumber() {
		ownPhoneNumberFormatted = "";
		if((cfg.ownPhone == null) || (cfg.ownPhone.length() == 0)) return;
		if(!loggedIn) return;
		if(threadSocket == null) return;
		umst.PhoneFormat(this, cfg.ownPhone, null, null);
	}
	
	private int locationsSortWeight(UCLocation l, int n) {
		return locationsSortWeight(l.LocationType, n);
	}
	
	/**
	 * nArgHour is the time as HHmm. Types 3 and 8 weigh as type 0 minus 10 and 20. During a time
	 * window, type 0 (08:00-10:00), type 1 (11:30-14:30) or type 2 (16:30-22:00) gets 950. Example
	 * at 0900: type 0 = 950, type 3 = 940, type 8 = 930. At 1200: type 0 = 600, type 3 = 590.
	 * Unlisted types get 100.
	 */
	private int locationsSortWeight(int locationType, int nArgHour) {
		if(locationType == 3) {
			return locationsSortWeight(0, nArgHour) - 10;
		} else if(locationType == 8) {
			return locationsSortWeight(0, nArgHour) - 20;
		}
		if((nArgHour >= 800) && (nArgHour <= 1000)) {
			if(locationType == 0) {
				return 950;
			}
		}
		if((nArgHour >= 1130) && (nArgHour <= 1430)) {
			if(locationType == 1) {
				return 950;
			}
		}
		if((nArgHour >= 1630) && (nArgHour <= 2200)) {
			if(locationType == 2) {
				return 950;
			}
		}
		if(locationType == 3) {
			if((nArgHour >= 800) && (nArgHour <= 1000)) {
				return 900;
			}
			if((nArgHour >= 1130) && (nArgHour <= 1430)) {
				return 900;
			}
			if((nArgHour >= 1630) && (nArgHour <= 2200)) {
				return 900;
			}
		}
		if(locationType == 0) {
			return 600;
		} else if(locationType == 1) {
			return 550;
		} else if(locationType == 2) {
			return 500;
		} else if(locationType == 3) {
			return 450;
		} else if(locationType == 10) {
			return 400;
		} else if(locationType == 4) {
			return 350;
		} else if(locationType == 5) {
			return 300;
		} else if(locationType == 6) {
			return 250;
		} else if(locationType == 7) {
			return 200;
		} else {
			return 100;
		}
	}
	
	public boolean isSendingGlobalUtf8() {
		return (threadSocket != null) && threadSocket.sendAsUtf8;
	}
	
	private void setSendingGlobalUtf8(boolean v) {
		try {
			UcLog.d("UC.Rt", "Switching UTF-8: " + String.valueOf(v));
			threadSocket.sendAsUtf8 = v;
		} catch(Exception ex) {
			UcLog.ex(ex);
		}
	}
	
	/**
	 * Higher weight goes first. On equal weight, the same type orders by lower LocationId,
	 * otherwise by lower LocationType. Each swap restarts the inner scan, and passes repeat until
	 * one makes no swap. Lists of 0 or 1 entries are left as they are.
	 */
	public void locationsSort() {
		if((locations == null) || (locations.size() <= 1)) {
			return;
		}

		Calendar cal = Calendar.getInstance();
		// Current time as HHmm
		int nNowHHmm = (cal.get(Calendar.HOUR_OF_DAY) * 100) + cal.get(Calendar.MINUTE);
		boolean swapped = true;

		UCLocation lc;
		UCLocation lt;
		while(swapped) {
			swapped = false;
			for(int i = 0; i < locations.size() - 1; ++i) {
				lc = locations.elementAt(i);
				int nc = locationsSortWeight(lc, nNowHHmm);
				for(int j = i + 1; j < locations.size(); ++j) {
					lt = locations.elementAt(j);
					int nt = locationsSortWeight(lt, nNowHHmm);
					boolean swap = false;
					if(nc < nt) {
						swap = true;
					} else if(nc == nt) {
						if(lc.LocationType == lt.LocationType) {
							if(lc.LocationId > lt.LocationId) {
								swap = true;
							}
						} else {
							if(lc.LocationType > lt.LocationType) {
								swap = true;
							}
						}
					}
					if(swap) {
						locations.setElementAt(lt, i);
						locations.setElementAt(lc, j);
						swapped = true;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Applies the matched geo location definition once. A null definition or locationId -1 marks
	 * it applied. A target missing from the loaded list returns without marking, so a later call
	 * can retry.
	 */
	void applyGeoLocation() {
		if(locationMatchInfo == null) {
			UcLog.w("UC.Rt", "applyGeoLocation() locationMatchInfo is null");
			return;
		}
		if(locationMatchInfo.locDefApplied) {
			StringBuilder s = new StringBuilder("applyGeoLocation() Already applied ");
			if((locationMatchInfo.locDef != null) && (locationMatchInfo.locDef.name != null)) {
				s.append('\"').append(locationMatchInfo.locDef.name).append('\"');
			}
			UcLog.d("UC.Rt", s.toString());
			return;
		}
		
		{ // logging block ..
			StringBuilder s = new StringBuilder("applyGeoLocation()");
			if(locationMatchInfo.reportAsMatched) {
				s.append(" (exact match)");
			}
			UcLog.d("UC.Rt", s.toString());
			if((locationMatchInfo.description != null) && (locationMatchInfo.description.length() > 0)) {
				UcLog.d("UC.Rt", "applyGeoLocation() Desc: " + locationMatchInfo.description);
			}
		}

		if(locationMatchInfo.locDef != null) {
			UcLog.d("UC.Rt", "applyGeoLocation() Loc.def: " + locationMatchInfo.locDef.toString());
		}
		
		Cfg.LocationDefinition locDef = locationMatchInfo.locDef;
		if(locDef == null) {
			UcLog.w("UC.Rt", "applyGeoLocation() Location definition is null");
			locationMatchInfo.locDefApplied = true;	// Suppress further lookups
			return;
		}
		
		if(locDef.locationId == -1) {
			UcLog.d("UC.Rt", "applyGeoLocation() No location to set");
			locationMatchInfo.locDefApplied = true;	// Suppress further lookups
			return;
		}

		// Requires currentLocation to be non-null.
		UCCurrentLocation changeTo = new UCCurrentLocation(currentLocation);

		if(locDef.locationId != 0) {	// 0 means 'calendar'
			if(locDef.locationId == currentLocation.LocationId) {
				UcLog.d("UC.Rt", "applyGeoLocation() Already matched with target location ID");
				locationMatchInfo.locDefApplied = true;
				return;
			}
			UCLocation target = null;
			for(int i = 0; (locations != null) && (i < locations.size()); ++i) {
				UCLocation it = locations.get(i);
				if(it.LocationId == locDef.locationId) {
					target = it;
					break;
				}
			}
			if(target == null) {
				UcLog.w("UC.Rt", "applyGeoLocation() Location list: no user requested location (not yet loaded?)");
				return;
			}
			changeTo.prepareManual();
			// Only type 7 keeps the current extension fields.
			if(target.LocationType != 7) {
				changeTo.Ext = "";
				changeTo.ExtId = 0;
				changeTo.PbxNodeId = 0;
			}
			changeTo.Till = 0;
			changeTo.LocationId = target.LocationId;
			changeTo.Available = target.AvailableByDefault;
		} else {
			if(currentLocation.LocFollowCurrent) {
				locationMatchInfo.locDefApplied = true;
				UcLog.d("UC.Rt", "applyGeoLocation() Already following calendar");
				return;
			}
			changeTo.LocFollowCurrent = true;
		}
			
		// The definition name is shown only for an exact match.
		String targetName = locationMatchInfo.reportAsMatched ? locDef.name : rc.str(833);
		StringBuilder s = new StringBuilder();
		s.append(rc.str(454));
		s.append('\n').append(targetName);
		ntf().showToast(false, s.toString(), Integer.valueOf(R.drawable.nw_map32));

		UcLog.d("UC.Rt", "applyGeoLocation() Sending UMST request");
		// locDefApplied is not set on this path. The set request is followed by a request for the
		// current location.
		UcLog.d("UC.Rt", "applyGeoLocation() " + umst.UCSetLocation(changeTo));
		umst.UCGetCurrentLocation();
	}

}
