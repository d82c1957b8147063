package com.ralvolio.UCMobile;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.chats.Conversation;
import com.ralvolio.UCMobile.messages.MessageBackPressed;
import com.ralvolio.UCMobile.messages.MessageGeoGroup;
import com.ralvolio.UCMobile.messages.MessageGpsNewFix;
import com.ralvolio.UCMobile.pict.UmPictureLoader;
import com.ralvolio.UCMobile.smartcalls.SmartCalls;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;
import com.ralvolio.UCMobile.sys.VersionVerification;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCDepartment;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ucobjects.UCLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;
import com.ralvolio.UCMobile.ui.UserpicBuilder;
import com.ralvolio.UCMobile.umst.PhoneFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Rt extends UCBaseService implements TelephonySubsystem.ICallListener, IEventSubscriber, PhoneFormatter, UcLog.PreparePeportCallback, Timeline.IUpdateListener {
	
	private static final String ACT_PREFIX	= "com.ralvolio.UCMobile.";

	public static final String APP_NAME		= "iLinkPro",
							   ACT_DEVICEBOOT	= ACT_PREFIX + "ACT_START_ON_BOOT",
							   ACT_CHAT			= ACT_PREFIX + "ACT_CHAT",
							   ACT_RESTART 		= ACT_PREFIX + "ACT_RESTART",
							   ACT_MAILBOX 		= ACT_PREFIX + "ACT_MAILBOX",
							   ACT_GROUPS  		= ACT_PREFIX + "ACT_GROUPS",
							   ACT_LANTALK		= ACT_PREFIX + "ACT_LANTALK",
							   ACT_LOCATION		= ACT_PREFIX + "ACT_LOCATION",
							   ACT_SHOWDIALER	= ACT_PREFIX + "ACT_DIALER",
							   
							   ACT_WIDGET_SET_LOC_CFG = ACT_PREFIX + "ACT_WDG_SETLOC_CFG",
							   ACT_WIDGET_SET_LOC_RUN = ACT_PREFIX + "ACT_WDG_SETLOC_RUN",
							   
							   PARCEL_MAILBOXID_LONG = ACT_PREFIX + "MBXID",
							   PARCEL_MAILBOXNO_STRING = ACT_PREFIX + "MBXNO",
							   PARCEL_PHONENO_STRING = ACT_PREFIX + "PHONENO",
							   PARCEL_AUTOREMOVE_BOOL = ACT_PREFIX + "AUTOREMOVE",
							   PARCEL_WIDGETID_INT = ACT_PREFIX + "WDGID";

    public static volatile Rt rt = null;  // Must be set on each start of service
    
	private static final boolean debugGps = false;
	private static final int gpsLogsSize = 100;

	private static final String strIdentity = "UC.Rt";
	private static final String strIdentityNet = "UC.Rt:Net";
    
	public static final int ColorAvailable 	 = 0xFFCCCCCC,
    						ColorUnavailable = 0xFFFF7777;

	private volatile Handler mainHandler;
	private volatile Thread mainThread;

    private Timeline	timeline = null;
    
	protected boolean bannerCheck = false;
	
	private volatile boolean readyToOperate = false;	// Controls state of service
	private volatile boolean serviceStarted = false;
	
	public volatile String	externalAction = null,
							externalActionParamString = null;
	public volatile long	externalActionParamLong = 0;
	public volatile int		externalActionParamInt = 0;
	public volatile boolean	externalActionParamAutoremove = true;
	
	private volatile BroadcastReceiver broadcastReceiver = null;

	public Vector<Dialer.DialDest> delayedDial = new Vector<Dialer.DialDest>();

	private MessageGpsNewFix messageGpsNewFix_Cached = new MessageGpsNewFix();
	
	private final IBinder binder = new LocalBinder();
	/**
	 * Binding alone would let the service die when the last client unbinds. The first getService()
	 * call therefore also starts the service and binds it to itself, so it keeps running on its
	 * own. The serviceStarted flag makes this happen once.
	 */
	public class LocalBinder extends Binder {
		Rt getService() {
			if(serviceStarted == false){
				l("getService()() Starting service on bound");
				serviceStarted = true;
				serviceStartInt(Rt.this, null, null);
				serviceBindInt(Rt.this, selfBound);
			}
			return Rt.this;
	      }
	  }

	/**
	 * Public entry points open the startup window first. A service created by this call will then
	 * start and self-bind in onCreate().
	 */
	public static void serviceStart(Context context, String action){
		serviceStart(context, action, null);
	}
	public static void serviceStart(Context context, String action, Bundle parameters){
		annonceServiceStartup(); // waive startup policy check
		serviceStartInt(context, action, parameters);
	}
	
	/**
	 * An empty action or an empty bundle is left off the intent, not set as a blank value.
	 */
	private static void serviceStartInt(Context context, String action, Bundle parameters){
		Intent service = new Intent(context, Rt.class);
		if((action != null) && (action.length() > 0)){
			service.setAction(action);
		}
		if((parameters != null) && (parameters.size() > 0)){
			service.putExtras(parameters);
		}
		context.startService(service);
	}
	
	private static void serviceBindInt(Context context, ServiceConnection callback){
		context.bindService(new Intent(context, Rt.class), callback, Context.BIND_AUTO_CREATE);
	}
	/**
	 * Opens the startup window before binding. The service created by BIND_AUTO_CREATE then also
	 * starts itself instead of living only while bound.
	 */
	public static void serviceBind(Context context, ServiceConnection callback){
		annonceServiceStartup(); // waive startup policy check
		serviceBindInt(context, callback);
	}
    private ServiceConnection selfBound = new ServiceConnection(){
		public void onServiceConnected(ComponentName name, IBinder service) {
			UcLog.d(strIdentity, "selfBound [+] connected");
		}
		public void onServiceDisconnected(ComponentName name) {
			UcLog.d(strIdentity, "selfBound [-] diconnected");
		}
    };
	
	// Opens a short period during which a newly created service starts itself (see isStartupPermitted())
	private static long _startAllowedTill = 0;
	/**
	 * A call at time T permits startup until T + 10000 ms. A later call moves the deadline forward
	 * rather than adding to it.
	 */
	private static void annonceServiceStartup(){
		final int delaySecs = 10;
		_startAllowedTill = System.currentTimeMillis() + (delaySecs*1000); 
		UcLog.d(strIdentity, "Service can be started till " + new Date(_startAllowedTill));
	}
	/**
	 * 0 means no public start or bind has happened in this process, so a service created another
	 * way does not start itself.
	 */
	private static boolean isStartupPermitted(){
		if(_startAllowedTill == 0){
			return false; // no startup scheduled
		}
		final long current = System.currentTimeMillis();
		UcLog.d(strIdentity, "Service startup check at " + new Date(current));
		if(current > _startAllowedTill){
			return false; // too late
		}
		return true;
	}

	public Timeline getTimeline() {
		return timeline;
	}
	
	private NtfEngine _ntf = null;
    
	public TelephonySubsystem tel = null;
	private String currentPhoneNo = null;

    public boolean disconnectionRequested = false,
    			   reconnectionRequested = false;
    public boolean spatialTracking = false;
    private boolean suppressSpatialTrackingNotification = false;
    private Location spatialTrackingLastLocation = null;

    public volatile boolean loggedIn  = false, 	//  Indicates whether user is logged in
    						svcWeLink = false;
    public volatile long 	loggedInTime = 0;
    public volatile boolean	initialized = false;
    public volatile boolean callHistorySent = false;
    		
    private TimerTask taskCheckInitialized = null;
    
    public boolean passwordChangeRequired = false;
    
    public String userNameReported = null;
    public boolean mwi = false;
    public int      newMessages = 0,
    				newVoice = -1,
    				newText = -1, 
    				newFax = -1;
    public String title = "";
	private boolean gotMbx = false;
	public boolean allowLantalk = false;
    public Vector<UCContactRuntime> mailboxes = null;
	
	public long dateConnected = 0;
	public String companyName = "";
	
	public Vector<Conversation>	conversations = new Vector<Conversation>();
	private long conversationsForId = 0;
	
	public Vector<UCGroup>	groups = null;
	public Vector<UCLocationPhone> phones = null,
								   phonesLocation = null;
	public Vector<UCLocation>	locations = null;
	public Hashtable<UCGroup, Vector<UCContactRuntime>>	mailboxesInGroups = null;
	public Hashtable<Long, Vector<UCDepartment>>		departments = null;
	public volatile UCCurrentLocation currentLocation = null;
	public volatile int currentLocationAge = 0;
	public Vector<UCContactRuntime> mailboxesToAdd = new Vector<UCContactRuntime>();
	public CallMan callman = null;
	public SmartCalls smartCalls = null;
	private String smartCallSession = null;
	private String smartCallToken = null;
	
	public String ownPhoneNumberFormatted = "";
	
	private volatile ActivityMain currentActivity = null;
	public volatile ActivityBanner callbackBanner = null;
	public boolean          protoMobileExtensionsSetup = false;

	public volatile boolean startOnBoot = false;
	
	private String newPasswordToSet = null,
				   oldPasswordToSet = null,
				   newUsernameToSet = null;
	
    public volatile String  sessionId = "";
    public volatile boolean reconnectionPossible = false;
    
    private AppWidgetManager appWidgetManager = null;

    public int ntfId = 0,
    		   ntfIdDisconnect = 0,
    		   ntfIdTyping = 0,
    		   ntfIdSpatial = 0;
	public Timer timerShared = new Timer();
    
	private HashMap<CallMan.Call, TimerTask> callmanTimersByCall = new HashMap<CallMan.Call, TimerTask>();
    private HashMap<TimerTask, CallMan.Call> callmanCallsByTimer = new HashMap<TimerTask, CallMan.Call>();
    private Stack<UCScreen>		stack = new Stack<UCScreen>();
    private Stack<DialogInterface>	stackDialogs = new Stack<DialogInterface>();

    public PositioningServices  positioningServices = null;

    private TimerTask           taskPositioning = null;
    private Location            positioningLastProcessedFix = null;
    private volatile LocationMatchInfo   locationMatchInfo = null;
	
	private Object                              gpsLogsLock = new Object();
	private int                                 gpsLogsPosition = 0;
	private volatile ArrayList <String>         gpsLogs = new ArrayList <String> (gpsLogsSize);
	private volatile long                       gpsLogsState = 0;

	public volatile Location    locLastAccured = null;
	public volatile long        locLastAccuredTime = 0;

    public boolean hours24 = true;

    private volatile SearchCache searchCache = null;

	private UmPictureLoader _pictureLoader = null;

    private MessageGeoGroup messageGeoGroup = null;

	private Float _density = null;

	private boolean _inCall = false;
	private boolean _inCallReported = true;
	private boolean _loaded = false;
	private String _appVersion = null;
	private String _appBuild = null;
	private MessageBackPressed _messageBackPressedCached = new MessageBackPressed();

	Vector<SearchRequest> searchRequestQueue = new Vector<SearchRequest>();
    
    private void pictureLoaderShutdown(){
		if(_pictureLoader != null){
			_pictureLoader.stop();
			_pictureLoader = null;
		}
    }
    
    public float getDensity() {
    	if(_density == null){
    		_density = getResources().getDisplayMetrics().density;
    	}
		return _density;
	}

	private Runnable runnableDoPositioningCached = new Runnable() {
	 	@Override
	 	public void run() {
	 		doPositioning();
 		}
 	};
 	
    /**
     * A null activity falls back to the current one. With neither, nothing is shown. The UI call
     * is always posted to that activity's UI thread.
     */
    public void showBusy(final boolean show, ActivityMain actMain){
    	if(actMain == null){
    		actMain = currentActivity;
    	}
    	final ActivityMain act;
    	if(actMain != null){
    		act = actMain;
    		actMain.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					act.showBusy(show);
				}
			});
    	}
    }
    
    public Bitmap getImage(int entityKind, String entityId, final int width, final boolean force, UmPictureLoader.IUmPicureConsumer consumer, Object param1, Object param2) {
    	return getImage(entityKind, entityId, (String)null, width, force, consumer, param1, param2);
    }

    /**
     * Returns null instead of loading when logged out, with no umst, or with no loader. The
     * mailbox id is passed as a string to scope the image lookup.
     */
    public Bitmap getImage(int entityKind, String entityId, String entityId2, final int width, final boolean force, UmPictureLoader.IUmPicureConsumer consumer, Object param1, Object param2) {
    	if(loggedIn == false){
    		return null;
    	}
    	if(umst == null){
    		return null;
    	}
    	UmPictureLoader pictureLoader = pictureLoader();
		if(pictureLoader == null){
			return null;
		}
		return pictureLoader.getImage(String.valueOf(umst.mailboxId), entityKind, entityId, entityId2, width, force, consumer, param1, param2);
    }
    
    public Bitmap getImageSized(int entityKind, String entityId, final int width, final int height, final boolean force, UmPictureLoader.IUmPicureConsumer consumer, Object param1, Object param2) {
    	return getImageSized(entityKind, entityId, (String)null, width, height, force, consumer, param1, param2);
    }

    public Bitmap getImageSized(int entityKind, String entityId, String entityId2, final int width, final int height,final boolean force, UmPictureLoader.IUmPicureConsumer consumer, Object param1, Object param2) {
    	if(loggedIn == false){
    		return null;
    	}
    	if(umst == null){
    		return null;
    	}
    	UmPictureLoader pictureLoader = pictureLoader();
		if(pictureLoader == null){
			return null;
		}
		return pictureLoader.getImageSized(String.valueOf(umst.mailboxId), entityKind, entityId, entityId2, width, height, force, consumer, param1, param2);
    }
    
    /**
     * Created lazily from the current cfg.umstServer. After pictureLoaderShutdown() clears it, the
     * next call builds a fresh loader for whatever server is then configured.
     */
    public UmPictureLoader pictureLoader() {
    	if(_pictureLoader == null){
    		_pictureLoader = UmPictureLoader.create(this, "ilink_img_cache", "images", "http://" + cfg.umstServer + "/ucwebaccess/image.aspx", 48, getDensity());
    		_pictureLoader.setRenderer(UserpicBuilder.create(this));
    	}
		return _pictureLoader;
	}
	
    /**
     * An empty string gives false, so the 12-hour format is the default when the resource is
     * blank.
     */
    private void setHours24(){
    	final String str = rc.str(3);
    	hours24 = (str.length() > 0) && (str.charAt(0) == '2');
    }

	public static String uptime(){
		return uptime(SystemClock.elapsedRealtime());
	}
	/**
	 * Example: 3723004 ms gives "01h 02m 03s 004ms". 90061001 ms gives "1d 01h 01m 01s 001ms".
	 * Hours always get a leading '0' once days are shown.
	 */
	public static String uptime(long millis){
		long msec = millis%1000;
		millis /= 1000;
		long sec = millis%60;
		millis /= 60;
		long min = millis%60;
		millis /= 60;
		long hours = millis%24;
		millis /= 24;
		long days = millis;
		
		StringBuilder sb = new StringBuilder(24);
		if(days > 0){
			sb.append(days);
			sb.append("d ");
		}
		if((hours < 10) || (days > 0)){
			sb.append('0');
		}
		sb.append(hours);
		sb.append("h ");
		
		if(min < 10){
			sb.append('0');
		}
		sb.append(min);
		sb.append("m ");

		if(sec < 10){
			sb.append('0');
		}
		sb.append(sec);
		sb.append("s ");
		
		if(msec < 10){
			sb.append('0');
		}
		if(msec < 100){
			sb.append('0');
		}
		sb.append(msec);
		sb.append("ms");
		
		return sb.toString();
	}
	
	/**
	 * A null active network counts as offline, as does a network that exists but is not connected.
	 */
	public static boolean checkConnectivity(Context context, String logId){
        
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
        if(activeInfo == null){
        	UcLog.l(logId, "Offline: No default network");
        	return false;
        }else if(activeInfo.isConnected()){
        	UcLog.l(logId, "Online");
        	return true;
        }else{
        	UcLog.l(logId, "Offline: Default network is not connected");
        	return false;
        }
	}
	
	/**
	 * readyToOperate is set before any setup work, so a second call returns at once even while the
	 * first is still running.
	 */
	private void prepareToOperate() {
		if(readyToOperate){
			return;
		}

		UcLog.l(strIdentity, "prepareToOperate()");
		UcLog.l(strIdentity, "Uptime: " + uptime());
		UcLog.l(strIdentity, "Platform: " + VersionVerification.platform(false));
		
		readyToOperate = true;

		smartCalls = new SmartCalls(this);
		
		// Handler() binds to the Looper of the calling thread. onCreate() runs on the service's
		// main thread, so mainHandler posts there. runOnMainThread() fails until this has run.
		mainThread = Thread.currentThread();
		mainHandler = new Handler();


        UncaughtExHandler.set(this);
        
        cfg = new Cfg(this);
        cfg.load();
        
        // Generated only when missing, then saved, so the id stays the same across restarts.
        // Layout: "A." + hex time + "." + hex random + "." + hex API level + "_" + platform + "_"
        // + build.
        if(cfg.installationId == null || cfg.installationId.length() == 0){
			UcLog.l(strIdentity, "Creating installationId");
        	String
        		s1 = Long.toHexString(System.currentTimeMillis()),
        		s2 = Integer.toHexString(new Random().nextInt()),
        		s3 = Integer.toHexString(VersionVerification.apiLevel()),
        		s4 = VersionVerification.platform(true),
        		s5 = appBuild();

        	cfg.installationId = "A." + s1 + "." + s2 + "." + s3 + "_" + s4 + "_" + s5;
        	cfg.save();
        }

        rc = UCMobileRC.instance;
        rc.langCurrent = cfg.langCurrent;
        setHours24();

        tel = new TelephonySubsystem(this, this);
		
		if(tel != null){
	        currentPhoneNo = tel.getDevicePhoneNumber();
	        UcLog.d(strIdentity, "Phone number: " + currentPhoneNo);
	        // cfg.ownPhone is overwritten only when the detected number changes. A value the user
	        // set is kept until the device reports a different number. Null fields become "" first
	        // so equals() can be called on them.
	        if(currentPhoneNo != null && currentPhoneNo.length() > 0){
	        	if(cfg.ownPhone == null){
	        		cfg.ownPhone = "";
	        	}
	
	        	if(cfg.ownPhoneDetected == null){
	        		cfg.ownPhoneDetected = "";
	        	}

        		if(cfg.ownPhoneDetected.equals(currentPhoneNo) == false){
            		cfg.ownPhoneDetected = currentPhoneNo;
	        		cfg.ownPhone = currentPhoneNo;
	        		UcLog.d(strIdentity, "Phone number has been updated");
	        	}
	        }
		}

		callman = new CallMan();
		callman.subscription().subscribe(this);
		
		uiStackInitPush(new ScrStart(Rt.this));
        
		updateAppIcon(true);
		
		// Runs outside the normal service flow, so logging is initialised again and every
		// exception is logged instead of thrown.
		broadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				UcLog.init(context, Rt.APP_NAME);
				try{
					final String action = intent.getAction();
					if(action == null){
						return;
					}
					
					UcLog.d(strIdentity, "Broadcast action: " + action);
					
					// Persists logged-out state and flushes logs, since the process may not get
					// another chance before power-off.
					if(action.equals(Intent.ACTION_SHUTDOWN)){
						if(cfg != null){
							cfg.loggedIn = false;
							cfg.save();
						}
						UcLog.flush();
					}else if(action.equals(Intent.ACTION_BATTERY_LOW)){
					}else if(action.equals(Intent.ACTION_BATTERY_OKAY)){
					}else if(action.equals(Intent.ACTION_POWER_CONNECTED)){
					}else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)){
					}
				}catch(Exception e){
					UcLog.ex(e);
				}
            }
		};
		
		// Most of these actions only reach the debug log line in onReceive.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
		intentFilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
		intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
		intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		intentFilter.addAction(Intent.ACTION_SHUTDOWN);
		intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		// The dreaming broadcasts are registered only on API 17 and later.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
			intentFilter.addAction("android.intent.action.DREAMING_STARTED");
			intentFilter.addAction("android.intent.action.DREAMING_STOPPED");
		}

		registerReceiver(broadcastReceiver, intentFilter);
	}



	/**
	 * The early return means the gray self-presence entry is added to the timeline only once per
	 * logout.
	 */
	private void setLoggedOut() {
		if(loggedIn == false){
			return;
		}
		loggedIn = false;
		
        timeline.addPresenseSelf(Color.GRAY, false);
        timeline.save();
		
		showBusy(false, null);
	}

	/**
	 * Unlike resetAfterDisconnect(), this leaves departments as an empty table rather than null,
	 * and creates positioning services.
	 */
	@Override
	protected void resetBeforeConnect() {
		UcLog.l(strIdentity, "resetBeforeConnect");
		
		super.resetBeforeConnect();
		protoMobileExtensionsSetup = false;
		
		umst = null;
		threadSocket = null;
		
		sessionId = "";
		disconnectionRequested = false;
		setLoggedOut();

		pictureLoaderShutdown();
		if(searchCache != null){
			searchCache.logout();
		}
		
		initialized = false;
		mwi = false;
		newMessages = 0;
		newVoice = -1;
	    newText = -1;
	    newFax = -1;
		title = "";
		mailboxes = null;
		dateConnected = 0;
	    companyName = "";
	    
	    groups = null;
	    phones = null;
	    phonesLocation = null;
	    locations = null;
	    mailboxesInGroups = null;
	    departments = new Hashtable<Long, Vector<UCDepartment>>();
	    currentLocation = null;
	    mailboxesToAdd = new Vector<UCContactRuntime>();

		ownPhoneNumberFormatted = "";
		
        // Positioning is created only the first time. Later reconnects keep the existing instance,
        // so gpsPollPeriod or gpsAccuracy changes made afterwards are not applied here. The poll
        // period is in minutes: 5 gives 300000 ms.
        if(positioningServices == null){
        	positioningServices = new PositioningServices(Rt.this, Rt.this, false, 60 * 1000L * cfg.gpsPollPeriod);
        	positioningServices.setMaxAccuracy(cfg.gpsAccuracy);
            doPositioningSchedule();
        }
	}

	@Override
	protected void resetAfterDisconnect() {
		UcLog.l(strIdentity, "resetAfterDisconnect");
		
		super.resetAfterDisconnect();

		umst = null;
		threadSocket = null;
		
		setLoggedOut();

		pictureLoaderShutdown();
		if(searchCache != null){
			searchCache.logout();
		}
		
		initialized = false;
		mwi = false;
		newMessages = 0;
		newVoice = -1;
	    newText = -1;
	    newFax = -1;
		title = "";
		mailboxes = null;
		dateConnected = 0;
	    companyName = "";
	    
	    groups = null;
	    phones = null;
	    phonesLocation = null;
	    locations = null;
	    mailboxesInGroups = null;
	    departments = null;
	    currentLocation = null;
	    mailboxesToAdd = new Vector<UCContactRuntime>();
	    // callman is created in prepareToOperate(), so this reset assumes that has already run.
	    callman.reset();
		ownPhoneNumberFormatted = "";
	}
	
    public boolean runOnMainThread(Runnable runnable) {
		return mainHandler.post(runnable);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        
        UcLog.init(this, APP_NAME);
        
        l("onCreate() v.1");
        
        // Re-entering onCreate() for the same instance is treated as fatal. Logs are flushed first
        // so the reason is kept.
        if(rt == this){
        	l("onCreate() Already started");
        	UcLog.flush();
        	throw new RuntimeException("onCreate() Already started!");
        }
        
    	// Only one instance is kept in the static rt. An older one is asked to stop before this
    	// one takes over, and a failure there is logged but does not stop the new instance.
    	if(rt != null){
    		try{
    			l("onCreate() Stopping prev instance");
    			rt.stopSelf();
    			l("onCreate() Prev instance stopped");
    		}catch(Exception ex){
    			l("onCreate() Can not stop prev instance gracefully: " + ex.toString());
    		}
    	}

		rt = this;

		prepareToOperate();
		// Starts and self-binds only within the window opened by a public start or bind. A service
		// created by any other means stays bound-only.
		if(isStartupPermitted()){
			l("onCreate() Automatically starting newly created service");
			serviceStarted = true;
			serviceStartInt(this, null, null);
			serviceBindInt(this, selfBound);
		}
		
		l("onCreate() Finished");
    }
}
