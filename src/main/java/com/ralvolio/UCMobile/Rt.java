/*
 * Runs the app as one long-lived Android service that owns the server session, the cached
 * directory data and the screen stack that activities only display. Start intents enter through
 * doStart, and checkExternalActions replays them once login initialization finishes. Each server
 * line arrives at ThreadSocketSentence, which routes it by its CMD field into the caches, the
 * timeline, notifications and messages sent to every stacked screen. A one-minute shared timer
 * drives positioning, which can change the user's server-side location. Smart-call signalling,
 * mailbox search and the date and icon helpers used by screens live here too.
 */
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
import android.app.Application;
import android.app.Service;
import android.view.View;
import com.ralvolio.UCMobile.base.UCCallback;
import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.screens.ScrNwCalls;
import com.ralvolio.UCMobile.screens.ScrNwChats;
import com.ralvolio.UCMobile.screens.ScrNwLocationMain;
import com.ralvolio.UCMobile.screens.ScrNwMailbox;
import com.ralvolio.UCMobile.screens.ScrNwPeople;
import com.ralvolio.UCMobile.sys.StringExt;
import java.util.Calendar;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageContextMenuItem;
import com.ralvolio.UCMobile.messages.MessageGpsMatch;
import com.ralvolio.UCMobile.messages.MessageOptionMenuItem;
import android.app.PendingIntent;
import android.view.ContextMenu;
import android.view.Menu;
import com.ralvolio.UCMobile.messages.MessageContextMenu;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenHidden;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.ucobjects.UCCallHistory;
import com.ralvolio.UCMobile.ucobjects.UMDesktop;
import com.ralvolio.UCMobile.ui.Ui;
import java.util.List;
import android.util.Base64;
import com.ralvolio.UCMobile.messages.MessageLocationChanged;
import com.ralvolio.UCMobile.messages.MessageSmartCall;
import com.ralvolio.UCMobile.screens.ScrNwSmartCall;
import com.ralvolio.UCMobile.smartcalls.SmartCalls.UcSmartCall;
import com.ralvolio.UCMobile.smartcalls.SmartCalls.UcSmartCallEndpoint;
import com.ralvolio.UCMobile.smartcalls.SmartCalls.eSmartCallStatus;
import com.ralvolio.UCMobile.ucobjects.Map;
import com.ralvolio.UCMobile.ui.UniListItem;
import com.ralvolio.UCMobile.umst.Umst;
import java.security.SecureRandom;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import com.ralvolio.UCMobile.auth.sso.ActivityAuthSso;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.chats.ConversationFactory;
import com.ralvolio.UCMobile.chats.ConversationMessageLantalkIncoming;
import com.ralvolio.UCMobile.chats.ConversationMessageLantalkOutgoing;
import com.ralvolio.UCMobile.chats.ConversationMessageLantalkSendError;
import com.ralvolio.UCMobile.messages.MessageConversationUpdated;
import com.ralvolio.UCMobile.messages.MessageDepartmentsFinished;
import com.ralvolio.UCMobile.messages.MessageGeoMailbox;
import com.ralvolio.UCMobile.messages.MessageGroupContactsPumped;
import com.ralvolio.UCMobile.messages.MessageGroupCreation;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxAdded;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRenamed;
import com.ralvolio.UCMobile.messages.MessageLocationPhones;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.messages.MessageMbxListFinished;
import com.ralvolio.UCMobile.messages.MessageMbxListItem;
import com.ralvolio.UCMobile.messages.MessageMbxListStarted;
import com.ralvolio.UCMobile.messages.MessageMessageCountersChanged;
import com.ralvolio.UCMobile.messages.MessageMwiChanged;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxCount;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxFinished;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxItem;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCLanMsgTypingNotification;
import com.ralvolio.UCMobile.ucobjects.UCLocationNotification;
import com.ralvolio.UCMobile.ucobjects.UCLoginStatusChange;
import com.ralvolio.UCMobile.ucobjects.UCNotification;
import com.ralvolio.UCMobile.ucobjects.UCResponse_LISTCALLITEM;
import com.ralvolio.UCMobile.ucobjects.UCResponse_MBXITEM;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;
import android.net.Uri;
import android.util.Log;
import com.ralvolio.UCMobile.base.DataUtil;
import com.ralvolio.UCMobile.messages.MessageBannerCheck;
import com.ralvolio.UCMobile.messages.MessageCallAdded;
import com.ralvolio.UCMobile.messages.MessageCallRemoved;
import com.ralvolio.UCMobile.messages.MessageCallUpdate;
import com.ralvolio.UCMobile.messages.MessageTimelineUpdate;
import com.ralvolio.UCMobile.screens.ScrNwCall;
import com.ralvolio.UCMobile.ucobjects.UCPhoneBase;

/**
 * The single running instance is published in the static rt field. Through the interfaces it
 * implements, it receives telephony call-state callbacks, call-manager events, phone-format
 * results, log-report results and timeline updates. The base service drives the socket and the
 * connection stages that call back into the overrides below.
 */
public class Rt extends UCBaseService implements TelephonySubsystem.ICallListener, IEventSubscriber, PhoneFormatter, UcLog.PreparePeportCallback, Timeline.IUpdateListener {
	
	/**
	 * Every custom action and extra name below is built on this prefix. doStart and
	 * checkExternalActions match incoming actions with startsWith against the same strings, so the
	 * prefix and the names must stay in step.
	 */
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

    /**
     * onCreate replaces it. A different non-null previous instance is stopped first, and onCreate
     * throws if the same instance is created twice.
     */
    public static volatile Rt rt = null;  // Must be set on each start of service
    
	private static final boolean debugGps = false;
	private static final int gpsLogsSize = 100;

	private static final String strIdentity = "UC.Rt";
	private static final String strIdentityNet = "UC.Rt:Net";
    
	/**
	 * These are the ARGB colours returned by colorForMailbox. Light grey is used when a mailbox
	 * counts as available or location display is turned off; light red is used otherwise.
	 */
	public static final int ColorAvailable 	 = 0xFFCCCCCC,
    						ColorUnavailable = 0xFFFF7777;

	/**
	 * Both are captured in prepareToOperate on the thread that runs onCreate. doPositioning
	 * compares the current thread with mainThread, and runOnMainThread posts through mainHandler,
	 * so neither may be used before the service is created.
	 */
	private volatile Handler mainHandler;
	private volatile Thread mainThread;
	
	/** Timeline object */
	private Timeline timeline = null;
    
	protected boolean bannerCheck = false;
	
	/**
	 * Guards prepareToOperate, so its one-time setup runs once per service instance: config load,
	 * telephony, call manager and receiver registration.
	 */
	private volatile boolean readyToOperate = false;	// Controls state of service
	/**
	 * Set once the service has been started rather than only bound. getService and onCreate check
	 * it so the service does not start and self-bind twice.
	 */
	private volatile boolean serviceStarted = false;
	
	/**
	 * Holds one pending external request. doStart fills these fields from the start intent, and
	 * checkExternalActions reads and clears them together once initialized, so a request survives
	 * the login it may have triggered. Autoremove returns to true after each use.
	 */
	public volatile String	externalAction = null,
							externalActionParamString = null;
	public volatile long	externalActionParamLong = 0;
	public volatile int		externalActionParamInt = 0;
	public volatile boolean	externalActionParamAutoremove = true;
	
	private volatile BroadcastReceiver broadcastReceiver = null;

	public Vector<Dialer.DialDest> delayedDial = new Vector<Dialer.DialDest>();

	/**
	 * One instance is reused on every positioning pass instead of allocating a new message each
	 * minute.
	 */
	private MessageGpsNewFix messageGpsNewFix_Cached = new MessageGpsNewFix();
	
	private final IBinder binder = new LocalBinder();

	
	
	/**
	 * Binder handed to clients; on first use it starts the service and binds it to itself.
	 */
	public class LocalBinder extends Binder {
	    Rt getService() {
			if (!serviceStarted) {
				l("getService()() Starting service on bound");
				serviceStarted = true;

		        // Starting the service as well as binding it keeps the service alive after the
		        // binding client unbinds. Binding to itself through selfBound with
		        // BIND_AUTO_CREATE holds it further. serviceStarted is set first, so this branch
		        // runs only once.
		        serviceStartInt(Rt.this, null, null);
		        serviceBindInt(Rt.this, selfBound);
			}
	        return Rt.this;
	    }
	}

	/**
	 * The public entry points announce startup first. This opens the ten-second window in which a
	 * freshly created instance starts itself from onCreate. The internal variants do not move that
	 * window.
	 */
	public static void serviceStart(Context context, String action){
		serviceStart(context, action, null);
	}
	public static void serviceStart(Context context, String action, Bundle parameters){
		announceServiceStartup(); // waive startup policy check
		serviceStartInt(context, action, parameters);
	}
	
	/**
	 * A null or empty action leaves the intent without one, and doStart then reads it as an empty
	 * action. An empty bundle is not attached.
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
	public static void serviceBind(Context context, ServiceConnection callback){
		announceServiceStartup(); // waive startup policy check
		serviceBindInt(context, callback);
	}
	
	private ServiceConnection selfBound = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			UcLog.d("UC.Rt", "selfBound [+] connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			UcLog.d("UC.Rt", "selfBound [-] diconnected");
		}
	
	};
	
	// Opens a short period during which a newly created service starts itself (see isStartupPermitted())
	private static long _startAllowedTill = 0;
	/**
	 * Sets an absolute wall-clock deadline: a call at time T permits startup until T plus 10000
	 * ms. Each call moves the deadline forward, and nothing in this class resets it to zero.
	 */
	private static void announceServiceStartup(){
		final int delaySecs = 10;
		_startAllowedTill = System.currentTimeMillis() + (delaySecs*1000); 
		UcLog.d(strIdentity, "Service can be started till " + new Date(_startAllowedTill));
	}
	/**
	 * Only onCreate checks this. Example: after an announcement at T, onCreate at T+9000 starts
	 * itself, while onCreate at T+11000 does not. A value of zero means no public start or bind
	 * call has been made in this process.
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

	/**
	 * May be null until the first successful login, where the LOGGEDIN handling assigns it.
	 */
	public Timeline getTimeline() {
		return timeline;
	}

	// ================================================= FIELDS: CONFIGURATION
	private NtfEngine _ntf = null;
	
	//telephony
	public	TelephonySubsystem				tel=null;
	/**
	 * The number read from the device during preparation. Every in-call report to the server also
	 * sends it.
	 */
	private String currentPhoneNo = null;

    /**
     * disconnect sets disconnectionRequested just before forcing the socket closed. The disconnect
     * handler then treats the close as a user logout and shows the start screen instead of an
     * error banner.
     */
    public boolean disconnectionRequested = false,
    			   reconnectionRequested = false;
	
	//misc UC state
	public	boolean							spatialTracking=false;
	/**
	 * Set when a login arrives while reconnection is already possible. finishInitialization then
	 * does not repeat the spatial-tracking toast after an automatic reconnect.
	 */
	private boolean							suppressSpatialTrackingNotification=false;
    /**
     * The last fix sent to the server. The next fix is sent only after the device moves at least
     * 500 metres from it.
     */
    private Location spatialTrackingLastLocation = null;

    /**
     * loggedIn becomes true on a successful LOGGEDIN and false through setLoggedOut. svcWeLink is
     * reset at login and set when a free-form services line lists that service.
     */
    public volatile boolean loggedIn  = false, 	//  Indicates whether user is logged in
    						svcWeLink = false;
	public 	volatile long					loggedInTime=0;
	
	/** Has application finished initialization?
	 * After initialization, main screen is displayed */
	public volatile boolean initialized = false;
	/**
	 * Makes INSTALLPATH set the server clock only once per login. LOGGEDIN clears it.
	 */
	public  volatile boolean				callHistorySent=false;
	
	/** Task, which checks that all necessary components have been initialized, and raises initialization process */
	private TimerTask taskCheckInitialized = null;
	
	public	boolean							passwordChangeRequired=false;
	public	String							userNameReported=null;
	
	//mwi
	public 	boolean							mwi=false;
    /**
     * Counters reported by the server. The per-type counts use -1 to mean not reported yet.
     * LOGGEDIN and new-message lines replace them, and newMessages then becomes their sum.
     */
    public int      newMessages = 0,
    				newVoice = -1,
    				newText = -1, 
    				newFax = -1;
	
	//user (cache)
	public	String							title="";
	/**
	 * Lets only the first GETMBXOK after a login set the user's own name on the connector.
	 * LOGGEDIN requests the own mailbox before any other.
	 */
	private boolean							gotMbx=false;
	public	boolean							allowLantalk=false;
    /**
     * Caches every known mailbox, one instance per number. Each login recreates it holding only
     * the user's own entry, and resets set it to null. getMailboxBy* and cacheMailbox read a local
     * copy and treat null as an empty cache.
     */
    public Vector<UCContactRuntime> mailboxes = null;
	public	long							dateConnected=0;
	public	String							companyName="";
	
	/**
	 * Chat histories. They are kept across reconnects of the same mailbox id and replaced by an
	 * empty list when a different mailbox logs in (see conversationsForId).
	 */
	public Vector<Conversation>	conversations = new Vector<Conversation>();
	private long							conversationsForId=0;
	
	//groups (cache)
	public	Vector<UCGroup>					groups=null;
	public Vector<UCLocationPhone> phones = null,
								   phonesLocation = null;
	
	/** Vector of geo-locations which the mailbox owner have */
	public Vector<UCLocation> locations = null;
	/**
	 * Group members keyed by the group object. CONTACTSSTARTED creates each list, and the CONTACTS
	 * lines fill it after GROUPSFINISHED requests every group's members.
	 */
	public Hashtable<UCGroup, Vector<UCContactRuntime>>	mailboxesInGroups = null;
	/**
	 * Department lists keyed by parent id. The DEPARTMENTS handler appends to the list already
	 * stored for the parent, so that list must exist before the server sends departments for it.
	 */
	public Hashtable<Long, Vector<UCDepartment>>		departments = null;
	
	/** Current location of mailbox; queried from server. May be <b>null</b>, if not retrieved yet.
	 */
	public volatile UCCurrentLocation currentLocation = null;
	
	/** Increments each time currentLocation is being assigned.
	 * Used for revision control */
	public volatile int currentLocationAge = 0;
	/**
	 * Mailboxes offered for adding to a group. The add reply looks here when the mailbox is not
	 * cached yet.
	 */
	public 	Vector<UCContactRuntime> 		mailboxesToAdd=new Vector<UCContactRuntime>();
	
	//call man
	public 	CallMan					 		callman=null;
	
	/** Smart calls object */
	public SmartCalls smartCalls = null;
	private String smartCallSession = null;
	private String smartCallToken = null;
	
	public String ownPhoneNumberFormatted = "";
	
	/** Current active activity of application, or null */
	private volatile ActivityMain currentActivity = null;
	public volatile ActivityBanner callbackBanner = null;
	public boolean          protoMobileExtensionsSetup = false;

	public volatile boolean startOnBoot = false;
	
	/**
	 * Held between connectChangePassword and the login stage. A non-null new password makes
	 * doUmstLogin request a password change instead of a login. PASSWORDCHANGEOK then saves and
	 * clears these fields.
	 */
	private String newPasswordToSet = null,
				   oldPasswordToSet = null,
				   newUsernameToSet = null;
	public	volatile String					sessionId="";
	/**
	 * True from a successful login until a user disconnect or a rejected login. While it is true,
	 * attaching an activity does not start a fresh connect, and the status-bar icon stays shown.
	 */
	public	volatile boolean				reconnectionPossible=false;
    
    private AppWidgetManager appWidgetManager = null;

    /**
     * Notification ids returned by the notification engine. Passing an earlier id back updates
     * that notification instead of posting another.
     */
    public int ntfId = 0,
    		   ntfIdDisconnect = 0,
    		   ntfIdTyping = 0,
    		   ntfIdSpatial = 0;
	/**
	 * One timer thread is shared by the positioning task, the login timeout and the call-manager
	 * timers. Their run methods execute one after another, so a slow run delays the others.
	 */
	public Timer							timerShared=new Timer();
    
	/**
	 * Two mirrored maps between a call and its pending timer. Both change only while the call
	 * manager's lock is held, so a firing timer and a cancel cannot both act on the same call.
	 */
	private HashMap<CallMan.Call, TimerTask> callmanTimersByCall = new HashMap<CallMan.Call, TimerTask>();
    private HashMap<TimerTask, CallMan.Call> callmanCallsByTimer = new HashMap<TimerTask, CallMan.Call>();
	/**
	 * The screen stack: the top screen is the one shown in the current activity, and the bottom is
	 * the root screen. Only the uiStack methods change it.
	 */
	private Stack<UCScreen> stack = new Stack<UCScreen>();
    /**
     * Dialogs currently open. uiDialogsDismiss cancels all of them when an activity goes away.
     */
    private Stack<DialogInterface>	stackDialogs = new Stack<DialogInterface>();

	// === POSITIONING
	public PositioningServices positioningServices = null;

    /**
     * The repeating positioning task. doPositioningSchedule creates it once.
     */
    private TimerTask           taskPositioning = null;
    /**
     * The last fix considered by geo matching. Only whether it is present matters: a change
     * between having a fix and not having one triggers a report.
     */
    private Location            positioningLastProcessedFix = null;
    /**
     * The geo location currently matched, or null. Its locDefApplied flag stops applyGeoLocation
     * from sending the same change again.
     */
    private volatile LocationMatchInfo   locationMatchInfo = null;
	
	private Object                              gpsLogsLock = new Object();
	private int                                 gpsLogsPosition = 0;
	/**
	 * A ring buffer of at most gpsLogsSize time-stamped lines. It grows by add until full, then
	 * overwrites at gpsLogsPosition, which always points at the oldest entry. All access goes
	 * through gpsLogsLock.
	 */
	private volatile ArrayList<String> gpsLogs = new ArrayList<String>(gpsLogsSize);

	/**
	 * Counts every line ever logged. A viewer can compare it with the value it last saw to decide
	 * whether to dump again.
	 */
	private volatile long gpsLogsState = 0;

	/**
	 * The most recent fix from the positioning service, and the wall-clock time it was read.
	 */
	public volatile Location    locLastAccured = null;
	public volatile long        locLastAccuredTime = 0;

    /**
     * setHours24 recomputes this whenever the language changes.
     */
    public boolean hours24 = true;

    /**
     * Created at login when a rebuild is due. While it is null, searches and mailbox replies do
     * not update it.
     */
    private volatile SearchCache searchCache = null;

	private UmPictureLoader _pictureLoader = null;
	private MessageGeoGroup					messageGeoGroup=null;

	/**
	 * The display density, read from resources on first use and cached.
	 */
	private Float _density = null;

	/**
	 * _inCall holds the latest telephony state, and _inCallReported records whether the server has
	 * been told. It starts true, so nothing is sent until a call state arrives or login forces a
	 * report.
	 */
	private boolean _inCall = false
		, _inCallReported = true;
	/**
	 * Ensures the package version data is read only once.
	 */
	private boolean _loaded = false;
	private String _appVersion = null, _appBuild = null;

	// Cached message, reused on every back press
	private MessageBackPressed _messageBackPressedCached = new MessageBackPressed();

	/**
	 * search adds each started request here.
	 */
	Vector<SearchRequest> searchRequestQueue = new Vector<SearchRequest>();
    
    /**
     * Stops and drops the loader, so the next pictureLoader call builds a new one for the server
     * configured at that time.
     */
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

	/**
	 * A single runnable is reused for every hop from the timer thread to the main thread.
	 */
	private Runnable runnableDoPositioningCached = new Runnable() {
	 	@Override
	 	public void run() {
	 		doPositioning();
 		}
 	};
 	
    /**
     * Falls back to the current activity when none is given and does nothing if neither exists.
     * The change runs on that activity's UI thread.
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
    	return getImage(entityKind, entityId, null, width, force, consumer, param1, param2);
    }

    /**
     * Returns null when logged out, when no connector exists or when no loader can be made.
     * Otherwise the loader answers, keyed by the user's own mailbox id as well as the entity, and
     * it receives the consumer and both parameters.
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
    	return getImageSized(entityKind, entityId, null, width, height, force, consumer, param1, param2);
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
    
    public UmPictureLoader pictureLoader() {
    	if(_pictureLoader == null){
    		// The cache directory and image URL are fixed when the loader is built, so a server
    		// change only takes effect after pictureLoaderShutdown. The loader gets 48 as its base
    		// size, along with the screen density.
    		_pictureLoader = UmPictureLoader.create(this, "ilink_img_cache", "images", "http://" + cfg.umstServer + "/ucwebaccess/image.aspx", 48, getDensity());
    		_pictureLoader.setRenderer(UserpicBuilder.create(this));
    	}
		return _pictureLoader;
	}
	
    private void setHours24(){
    	// Reads string resource 3 of the current language. Only a first character of '2' selects
    	// 24-hour time; an empty string selects 12-hour.
    	final String str = rc.str(3);
    	hours24 = (str.length() > 0) && (str.charAt(0) == '2');
    }

	public static String uptime(){
		return uptime(SystemClock.elapsedRealtime());
	}
	/**
	 * Example: 3723004 ms gives "01h 02m 03s 004ms". 90061001 ms gives "1d 01h 01m 01s 001ms".
	 * Hours always get two digits.
	 */
	public static String uptime(long millis){
		// Peels units off from the smallest: millis modulo 1000, then seconds, minutes and hours
		// modulo 60, 60 and 24. Whatever remains is whole days.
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
		// Days are left out entirely when zero, while hours, minutes and seconds are always
		// printed with zero padding.
		if(days > 0){
			sb.append(days);
			sb.append("d ");
		}
		if(hours < 10){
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
		
		// Milliseconds are padded to three digits: one zero is added below 100 and a second below
		// 10, so 4 becomes 004 and 40 becomes 040.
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
	 * True only when an active network exists and reports connected. Each outcome is logged under
	 * the caller's tag.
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
	 * One-time setup for a new service instance, run from onCreate. Order matters: the config must
	 * be loaded before the installation id, resources and phone number are read, and the call
	 * manager must exist before the start screen and app icon are set up.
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
		
		// Captured here because onCreate runs on the main thread. The Handler binds to this
		// thread's looper.
		mainThread = Thread.currentThread();
		mainHandler = new Handler();


        UncaughtExHandler.set(this);
        
        cfg = new Cfg(this);
        cfg.load();
        
        // The id is built once and saved, so it stays the same across restarts. It joins the time
        // in hex, a random int in hex, the API level in hex (23 gives 17), the platform and the
        // build, in the form A.x.y.z_p_b.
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
	        // The detected number overwrites the user's own number only when it differs from the
	        // last detected one. A number the user typed by hand therefore survives restarts until
	        // the device reports a new number.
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
		
		// The stack starts with the start screen, so an activity attached before login has
		// something to show.
		uiStackInitPush(new ScrStart(Rt.this));
        
		updateAppIcon(true);
		
		// Only the shutdown action changes state: it marks the user logged out in the saved config
		// and flushes the log. Logging is initialised with the receiver's context before each
		// action is examined.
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
		
		// Many actions are registered though only a few are handled. Every received action is at
		// least logged.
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
		// The dream actions are added only on API 17 and later.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
			intentFilter.addAction("android.intent.action.DREAMING_STARTED");
			intentFilter.addAction("android.intent.action.DREAMING_STOPPED");
		}

		registerReceiver(broadcastReceiver, intentFilter);
	}



	/**
	 * Runs only on the transition from logged in to logged out, recording one grey presence entry
	 * on the timeline. The timeline exists because that transition requires an earlier login.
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
	    callman.reset();
		ownPhoneNumberFormatted = "";
	}
	
    /**
     * Returns false when the handler cannot take the post. It needs prepareToOperate to have run,
     * since mainHandler is null before that.
     */
    public boolean runOnMainThread(Runnable runnable) {
		return mainHandler.post(runnable);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        
        UcLog.init(this, APP_NAME);
        
        l("onCreate() v.1");
        
        if(rt == this){
        	l("onCreate() Already started");
        	UcLog.flush();
        	throw new RuntimeException("onCreate() Already started!");
        }
        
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

		// Preparation runs before the start check, so the start request issued below finds config
		// and resources loaded.
		prepareToOperate();
		if(isStartupPermitted()){
			l("onCreate() Automatically starting newly created service");
			serviceStarted = true;
			serviceStartInt(this, null, null);
			serviceBindInt(this, selfBound);
		}
		
		l("onCreate() Finished");
    }

	@Override
	public void onDestroy() {
		UcLog.l("UC.Rt", "onDestroy");
		if(broadcastReceiver != null){
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		UcLog.d("UC.Rt", "onBind");
		return binder;
	}

	/**
	 * Records the requested action, connects when needed, and brings the main activity forward for
	 * any action other than boot. checkExternalActions handles the action itself later.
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
		// Every non-empty action is kept, including ones from outside the app.
		// checkExternalActions later ignores those it does not know.
		externalAction = (action.length() > 0) ? action : null;
		// startsWith is used instead of equals because notification intents append a mailbox id or
		// number to the action, which keeps their pending intents distinct. Example: ACT_MAILBOX
		// followed by 42 still selects the mailbox branch.
		if(action.startsWith("com.ralvolio.UCMobile.")) {
			if(action.startsWith("com.ralvolio.UCMobile.ACT_MAILBOX")) {
				externalActionParamLong = intent.getLongExtra("com.ralvolio.UCMobile.MBXID", 0);
				externalActionParamAutoremove = intent.getBooleanExtra("com.ralvolio.UCMobile.AUTOREMOVE", true);
			} else if(action.startsWith("com.ralvolio.UCMobile.ACT_CHAT")) {
				externalActionParamString = intent.getStringExtra("com.ralvolio.UCMobile.MBXNO");
			} else if(action.startsWith("com.ralvolio.UCMobile.ACT_DIALER")) {
				externalActionParamString = intent.getStringExtra("com.ralvolio.UCMobile.PHONENO");
				// The dialer and widget actions prepare a toast saying a connection is needed. It
				// is shown only if no automatic connect happens below.
				toast = rc.str(UCMobileRCBase.IDS_DIALER_MSG_NEED_CONNECTION);
			} else if(action.startsWith("com.ralvolio.UCMobile.ACT_WDG_SETLOC_CFG")) {
				toast = rc.str(UCMobileRCBase.IDS_WIDGET_MSG_NEED_CONNECTION);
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
			// No socket while the saved config says logged in means the last session ended without
			// a clean logout. The flag is cleared before deciding whether to reconnect.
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
			// A boot start only marks that reconnection is possible; it does not open the
			// activity.
			if(externalAction.startsWith("com.ralvolio.UCMobile.ACT_START_ON_BOOT")) {
				externalAction = null;
				startOnBoot = true;
				reconnectionPossible = true;
			} else {
				UcLog.l("UC.Rt", "doStart() Pushing ActivityMain foreground");
				Intent i = new Intent(this, ActivityMain.class);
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
		// Sticky mode asks the system to recreate the service after it is killed, with a null
		// intent. doStart treats a null intent as an empty action.
		return Service.START_STICKY;
	}

	/**
	 * Consumes the pending external action at most once, and only after initialization; until then
	 * the action waits in the fields. All parameters are copied and reset before dispatch, so a
	 * new start arriving during handling cannot mix with the old one.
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

		boolean targetParAutoremove = externalActionParamAutoremove;
		externalActionParamAutoremove = true;

		// Now no further processing of this action needed!
		externalAction = null;

		// Prefers a people screen already on the stack, popping every screen above it. A new one
		// is pushed only when none is stacked.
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
			final int widgetId = targetParInt;
			// The location screen calls back with status false and the chosen settings when
			// configuration is done. The widget icon is chosen from those settings and saved under
			// the widget id, then the widget is redrawn.
			s.configurationModeCallback = new UCCallback() {

				@Override
				public void ucCallback(boolean status, Object details) {
					if(!status && (details instanceof Cfg.LocationSetBase)) {
						Cfg.LocationWidget widget = new Cfg.LocationWidget();
						widget.copyFrom((Cfg.LocationSetBase)details);
						int imageId = R.drawable.uccm_32;
						try {
							// Icon choice: id 0 uses the calendar icon. A positive id uses that
							// location's type icon if the location is found. Otherwise a
							// non-negative availability uses the green or red ball, and otherwise
							// a positive extension id uses its phone-type icon. Any failure keeps
							// the default icon.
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
			uiStackPush(s, true);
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
				s.autoremove = targetParAutoremove;
			}
		} else if(targetAction.startsWith("com.ralvolio.UCMobile.ACT_DIALER")) {
			// With no number, the calls screen opens, reusing it when exactly one is stacked. With
			// a number, the dial dialog opens with that number as both title and extension, and
			// extension type 2.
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
	 * Prefixes each line with this instance's hash and the thread id in hex, so log lines from an
	 * old and a new instance can be told apart.
	 */
	private void l(String message) {
		long tid = Thread.currentThread().getId();
		UcLog.l("UC.Rt", Integer.toHexString(hashCode()) + "/" + Long.toHexString(tid) + ' ' + message);
	}

	/**
	 * The widget update service is started only when at least one widget is placed.
	 */
	public void updateWidgets() {
		UcLog.d("UC.Rt", "updateWidgets");
		if(appWidgetManager == null) {
			appWidgetManager = AppWidgetManager.getInstance(this);
		}
		if(UCAppWidgetUpdateService.hasWidgets(this, appWidgetManager)) {
			UCAppWidgetUpdateService.start(this, true);
		}
	}

	/**
	 * False when no activity is attached.
	 */
	public boolean isForeground() {
		if(currentActivity == null) {
			return false;
		}
		return currentActivity.isForeground();
	}

	/**
	 * Attaches a new activity. The previous activity gets a blank view so it releases the screen
	 * views, and the top screen is shown in the new one. A connect starts if there is no socket
	 * and no reconnection is expected.
	 */
	public void currentActivitySet(final ActivityMain activity) {
		// Calling again with the same activity only retries pending external actions.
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
	
	public void currentActivityReset(ActivityMain activity) {
		UcLog.d("UC.Rt", "currentActivityReset " + ((activity == null) ? "null" : String.valueOf(activity.hashCode())));
		if(activity == null) {
			return;
		}
		// Ignores a reset from an activity that is no longer current, which happens when a newer
		// activity attached first.
		if((currentActivity == activity) && (activity != null)) {

			uiDialogsDismiss();
			// Release all not persistent views
			for(int i = 0; i < stack.size(); ++i) {
				// Persistent screens keep their views for reuse; the others drop their views and
				// rebuild them on next show.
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
		// The poll period is stored in minutes; 2 becomes 120000 milliseconds.
		positioningServices.updateGpsPollPeriod(cfg.gpsPollPeriod * 1000l * 60l);
	}

	public long gpsLoggerState() {
		return gpsLogsState;
	}
	
	/**
	 * Null unless a fix has been processed and a location is matched.
	 */
	public Cfg.LocationDefinition gpsLastMatch() {
		if((positioningLastProcessedFix != null) && (locationMatchInfo != null)) {
			return locationMatchInfo.locDef;
		}
		return null;
	}
	
	public ArrayList<String> gpsLoggerDump() {
		if(gpsLogs == null) {
			return new ArrayList<String>();
		}
		synchronized(gpsLogsLock) {
			// Position zero means either the buffer has not filled yet or it has wrapped exactly.
			// In both cases the list order is already oldest first.
			if(gpsLogsPosition == 0) {
				return (ArrayList<String>)gpsLogs.clone();
			}
			// Ring buffer is full: start from the oldest entry
			ArrayList<String> r = new ArrayList<String>(gpsLogsSize); 
			// Example with size 100 and position 37: entries 37 to 99 come first, then entries 0
			// to 36.
			int position = gpsLogsPosition;
			for(int i = 0; i < gpsLogsSize; ++i) {
				r.add(gpsLogs.get(position));
				++position;
				if(position >= gpsLogsSize) {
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
		// The time stamp is built outside the lock; only the buffer update is locked.
		StringBuilder item = StringExt.timeString();
		item.append(' ').append(message);
		String rvalue = item.toString();
		synchronized(gpsLogsLock) {
			++gpsLogsState;
			if(gpsLogs.size() < gpsLogsSize) {
				gpsLogs.add(rvalue);
			} else {
				gpsLogs.set(gpsLogsPosition, rvalue);
				++gpsLogsPosition;
				if(gpsLogsPosition >= gpsLogsSize) {
					gpsLogsPosition = 0;
				}
			}
		}
	}

	/**
	 * Shows the ongoing status-bar notification when it is enabled and the app is in use, and
	 * removes it otherwise. With always false, nothing happens until the notification engine
	 * already exists.
	 */
	public void updateAppIcon(boolean always) {
		try {
			boolean alreadyCreated = (_ntf != null);
			if(!always) {
				if(!alreadyCreated) {
					return;
				}
			}

			// Idle means no socket, no expected reconnection and no attached activity. The icon is
			// removed when idle or when the user turned it off.
			if(!cfg.statusBarIcon || ((threadSocket == null) && !reconnectionPossible && (currentActivity == null))) {
				ntf().appIconRemove();
			} else {
				boolean enabled = loggedIn && initialized;
				int imageId = enabled ? R.drawable.stabar_1_upto22 : R.drawable.stabar_0_upto22;
				String suffix = rc.str(enabled ? UCMobileRCBase.IDS_STA_LOGGEDIN : UCMobileRCBase.IDS_STA_LOGGEDOUT);
				// When logged in and the location is known, the text becomes the location name
				// with its extension, such as Office (1234). A not-available note follows when the
				// location is unavailable.
				if(enabled && (currentLocation != null)) {
					suffix = currentLocation.LocationName + " (" + currentLocation.Ext + ")";
					if(!currentLocation.Available) {
						suffix = suffix + ", " + rc.str(547);
					}
				}
				ntf().appIcon(appName(), suffix, imageId);
			}
		} catch(Exception ignore) { }
	}
	
	/**
	 * Clears the formatted number, then asks the server to format the own number; the answer
	 * arrives in PhoneFormatResult. Nothing is requested when no number is set or the session is
	 * down.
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
	 * Ranks a location type for a time given as HHmm. Meeting and mobile rank just below
	 * in-office, by 10 and 20. In-office from 0800 to 1000, lunch from 1130 to 1430 and home from
	 * 1630 to 2200 get 950; outside those windows fixed weights from 600 down to 100 apply.
	 * Example: at 0900 in-office scores 950, meeting 940 and mobile 930; at 1200 they score 600,
	 * 590 and 580.
	 */
	private int locationsSortWeight(int locationType, int nArgHour) {
		if(locationType == UCLocation.LOCT_MEETING) {
			return locationsSortWeight(UCLocation.LOCT_INOFFICE, nArgHour) - 10;
		} else if(locationType == UCLocation.LOCT_MOBILE) {
			return locationsSortWeight(UCLocation.LOCT_INOFFICE, nArgHour) - 20;
		}
		if((nArgHour >= 800) && (nArgHour <= 1000)) {
			if(locationType == UCLocation.LOCT_INOFFICE) {
				return 950;
			}
		}
		if((nArgHour >= 1130) && (nArgHour <= 1430)) {
			if(locationType == UCLocation.LOCT_LUNCH) {
				return 950;
			}
		}
		if((nArgHour >= 1630) && (nArgHour <= 2200)) {
			if(locationType == UCLocation.LOCT_HOME) {
				return 950;
			}
		}
		if(locationType == UCLocation.LOCT_MEETING) {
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
		if(locationType == UCLocation.LOCT_INOFFICE) {
			return 600;
		} else if(locationType == UCLocation.LOCT_LUNCH) {
			return 550;
		} else if(locationType == UCLocation.LOCT_HOME) {
			return 500;
		} else if(locationType == UCLocation.LOCT_MEETING) {
			return 450;
		} else if(locationType == UCLocation.LOCT_USERDEFINED) {
			return 400;
		} else if(locationType == UCLocation.LOCT_AWAYONBUSINESS) {
			return 350;
		} else if(locationType == UCLocation.LOCT_VACATION) {
			return 300;
		} else if(locationType == UCLocation.LOCT_EXTABSENCE) {
			return 250;
		} else if(locationType == UCLocation.LOCT_TEMPORARY) {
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
	 * Orders locations by weight descending, then by type ascending, then by id ascending. Each
	 * index is compared with every later one; a swap breaks to the next index and forces another
	 * pass, and passes repeat until one makes no swap. Lists of zero or one entry are left as they
	 * are.
	 */
	public void locationsSort() {
		if((locations == null) || (locations.size() <= 1)) {
			return;
		}

		// The hour and minute are read once, so every comparison in one sort uses the same time;
		// 14:35 gives 1435.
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
	 * Turns the current geo match into a server location change, at most once per match. A null
	 * match definition, an id of -1 or a location already in effect only marks the match applied.
	 * A target missing from the loaded list leaves the match unapplied, so a later pass can retry.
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

		// The change starts from a copy of the current location, so currentLocation must already
		// be set.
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
			// For a specific location, a non-temporary type clears the extension and node fields.
			// The end time is cleared and availability follows the location's default.
			changeTo.prepareManual();
			if(target.LocationType != UCLocation.LOCT_TEMPORARY) {
				changeTo.Ext = "";
				changeTo.ExtId = 0;
				changeTo.PbxNodeId = 0;
			}
			changeTo.Till = 0;
			changeTo.LocationId = target.LocationId;
			changeTo.Available = target.AvailableByDefault;
		} else {
			// For the calendar id only the follow flag is set, and nothing is sent if the location
			// already follows the calendar.
			if(currentLocation.LocFollowCurrent) {
				locationMatchInfo.locDefApplied = true;
				UcLog.d("UC.Rt", "applyGeoLocation() Already following calendar");
				return;
			}
			changeTo.LocFollowCurrent = true;
		}
			
		// The toast names the matched definition only for an exact match; a fallback match shows
		// the outside text instead.
		String targetName = locationMatchInfo.reportAsMatched ? locDef.name : rc.str(UCMobileRCBase.IDS_GPS_LOC_OUTSIDE);
		StringBuilder s = new StringBuilder();
		s.append(rc.str(454));
		s.append('\n').append(targetName);
		ntf().showToast(false, s.toString(), Integer.valueOf(R.drawable.nw_map32));

		UcLog.d("UC.Rt", "applyGeoLocation() Sending UMST request");
		// After the change is sent, the current location is requested again, so the cached
		// location is refreshed from the server.
		UcLog.d("UC.Rt", "applyGeoLocation() " + umst.UCSetLocation(changeTo));
		umst.UCGetCurrentLocation();
	}

	public void enableGps() { enableGps(cfg.gps, true); }

	void enableGps(boolean enable, boolean doPositionNow)
	{
		UcLog.d("UC.Rt", "enableGps(" + String.valueOf(enable) +", " + String.valueOf(doPositionNow) + ")");
		if ( enable )
		{
			// Provider bits: 3 enables both, 1 only GPS, 2 only network, and 0 falls back to
			// network.
			boolean gpsUse = false
				, networkUse = false;
			// provider bits: 1 - GPS, 2 - network
			if ( (cfg.gpsProviders & 1) > 0 )
				gpsUse = true;
			if ( (cfg.gpsProviders & 2) > 0 )
				networkUse = true;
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

	/**
	 * Creates the repeating one-minute task once, with its first run after a minute, and also runs
	 * positioning immediately.
	 */
	void doPositioningSchedule()
	{
		if ( positioningServices == null )
			return;
		if ( timerShared != null && taskPositioning == null )
		{
			taskPositioning = new TimerTask()
			{
				// The timer thread installs the app's crash handler before each run.
				@Override public void run() { UncaughtExHandler.set(Rt.this); doPositioning(); }
			};
			timerShared.schedule(taskPositioning, 60 * 1000l, 60 * 1000l);
		}

		doPositioning();
	}

	/**
	 * Hops to the main thread when called from another thread, so positioning state is only
	 * touched there.
	 */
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

		// Sends the fix to the server only when spatial tracking is on and the fix is the first
		// one or lies at least 500 metres from the last one sent.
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

		if ( spatialTrackingLastLocation == null )
			return true;

		// in meters
		final float distanceTriggering = 500;

		float distance = spatialTrackingLastLocation.distanceTo(fix);
		// A NaN distance counts as no movement, so such a fix is not sent.
		if ( Float.isNaN(distance) )
			distance = 0;
		if ( distance < distanceTriggering )
			return false;
		return true;
	}

	/**
	 * Performs one positioning pass. It runs only while an initialized session with a loaded
	 * location list exists and geo matching or spatial tracking is on; otherwise the provider is
	 * switched off. If the provider cannot start, both options are turned off. Otherwise the fix
	 * is recorded, offered to spatial tracking and, with geo matching on, matched against the
	 * configured locations.
	 */
	void doPositioningInt()
	{
		try {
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
			// The first time a fix appears or disappears, it is logged and a report is flagged.
			// Losing the fix also tells the screens the match is gone.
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
					// The last match is kept while the distance to it, less both accuracies,
					// exceeds its radius by at most 50 metres. Example: distance 300, fix accuracy
					// 40 and location accuracy 20 give 240; 240 minus 50 is 190, within a radius
					// of 200, so the match holds.
					if ( cfg.locations.contains(hintLoc) )
					{
						float d = positioningServices.getDistance(hintLoc);
						if ( Float.isNaN(d) )
							return;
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
						// Clearing the match lets the search below pick a new one.
						locationMatchInfo = null;
					}
				}

				{
					// Every other configured location is tested. The first match is kept and each
					// further match is merged with refine; a null from refine is a collision,
					// which ends the pass without any change.
					LocationMatchInfo lmiMatched = null;
					Cfg.LocationDefinition ld;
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
						// With no match, the undefined location is applied as a bound match named
						// Other. While already at Other, the branch above only reports.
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

	/**
	 * Stores the new state and marks it unreported, then reports it if the session allows.
	 */
	@Override public void callState(boolean inCall)
	{
		UcLog.d("UC.Rt", "Call state changed, in call: " + (inCall ? "yes" : "no"));

		_inCall = inCall;
		_inCallReported = false;

		reportInCallState(false);
	}

	/**
	 * Sends the state only when logged in and not yet reported, unless forced, as at login. A
	 * failed precondition leaves the state unreported for a later send.
	 */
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

	/**
	 * Acts only while the callback banner is waiting. It closes the banner, then auto-answers if
	 * that is configured and supported and, when a restriction is set, the caller matches it.
	 */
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
		if ( cfg.callBackAutoanswerFrom.length() > 0 )
		{
			UcLog.d("UC.Rt", "callIncoming() Autoanswer restriction: " + cfg.callBackAutoanswerFrom);
			// The restriction keeps its digits and ? wildcards, and the caller number keeps only
			// digits. They are compared from the last character back until either runs out.
			// Example: restriction 12?? against caller +1 555 1234 compares ? with 4, ? with 3, 2
			// with 2 and 1 with 1, so it matches. If either string is empty, any caller is
			// accepted.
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

	/**
	 * Created lazily. updateAppIcon with always false relies on null meaning not yet created.
	 */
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
		return rc.str(UCMobileRCBase.IDS_APP_NAME_J2ME);
	}
	/**
	 * Reads the version name and code once. On failure both stay null and the getters return empty
	 * strings.
	 */
	private void _appBuildUpdate()
	{
		if ( _loaded )
			return;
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
		// Scans upward from 1, checking each candidate against every group. Example: numbers 1, 2
		// and 4 in use give 3. The groups must be loaded.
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
		// The same calendar day means an equal year and day of year, in the default time zone.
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

	/**
	 * Months map to consecutive string resources 940 to 951; any other value prints as its number.
	 */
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

	/**
	 * Today, yesterday and tomorrow print their word. Other dates print either month name, day and
	 * four-digit year, or two-digit month/day/year. Only those other dates get a comma and the
	 * weekday name when requested.
	 */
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
				sb.append(StringExt.IntToString(c.get(Calendar.MONTH) + 1, 2));
				sb.append('/');
				sb.append(StringExt.IntToString(c.get(Calendar.DAY_OF_MONTH), 2));
				sb.append('/');
				sb.append(StringExt.IntToString(c.get(Calendar.YEAR) % 100, 2));
			}
		}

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
	/**
	 * A relative word replaces the date for yesterday and tomorrow, and for today only when
	 * needTodayOk asks for it; otherwise today shows only the time.
	 */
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

		// The hour of day: 0 becomes 12 am, 12 stays 12 pm, and 13 becomes 1 pm.
		// Without minuteLeadingZero, minutes are dropped entirely, as in "9 pm".
		int cHour = c.get(Calendar.HOUR_OF_DAY);
		int cMin  = c.get(Calendar.MINUTE);
		String amPm;
		if ( cHour < 12 ) amPm = "am"; else amPm = "pm";
		if ( cHour > 12 ) cHour -= 12;
		if ( cHour == 0 ) cHour = 12;
		// With padding, both hour and minute get two digits, as in 09:05 pm.
		if ( minuteLeadingZero )
			date += StringExt.IntToString(cHour, 2)
				+ ":" + StringExt.IntToString(cMin, 2)
				+ " " + amPm;
		else
			date += String.valueOf(cHour)
				+ " " + amPm;
		return date;
	}

	public static Drawable image(Context ctx, int id)
	{
		return ctx.getResources().getDrawable(id);
	}
	/**
	 * Draws the overlay at the bottom right of the base. Example: a 48 by 48 base with a 16 by 16
	 * overlay places it at 32, 32. Any failure, including a missing resource, returns null.
	 */
	public static Bitmap bitmapMerged(Context ctx, int baseID, int overlayID)
	{
		try {
			Resources res = ctx.getResources();
			Bitmap bmpA = BitmapFactory.decodeResource(res, baseID);
			Bitmap bmpB = BitmapFactory.decodeResource(res, overlayID);
			int width = bmpA.getWidth();
			int height = bmpA.getHeight();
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
		// Updates the resources first, so setHours24 reads the new language, then saves the
		// choice.
		rc.langCurrent = id;
		setHours24();

		cfg.langCurrent = id;
		cfg.save();
	}

	/// ----------------------------------------------------------- CFG CALLED
	public void connectChangePassword(String oldPassword, String newPassword
		, String newUsername)
	{
		// Starts a fresh connection: state is reset, a new socket replaces the old one, the
		// password change is stored for the login stage, and the progress screen replaces the
		// stack. With single sign-on, the sign-in runs first; otherwise the connection finishes
		// directly. connect calls this with no password change.
		UcLog.l("UC.Rt", (newPassword == null ? "connect w/o pwd" : "connect with pwd") );
		resetBeforeConnect();

		// The previous socket leaves threadSocket here. Socket callbacks compare against this
		// field, so anything the old socket still reports is ignored.
		threadSocket = new ThreadSocket(this, this, cfg.umstServer, cfg.umstPort, true);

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
		// Registering the same dialog twice keeps a single entry.
		synchronized ( stackDialogs ) {
			if ( !stackDialogs.contains(dlg) )
			{
				stackDialogs.push(dlg);
			}
			return dlg;
		}
	}

	public void uiDialogsDismiss()
	{
		// The list is copied and cleared under the lock, and the dialogs are cancelled outside it,
		// so a dialog that unregisters itself while cancelling does not change the list being
		// walked.
		Stack<DialogInterface> dialogs;
		synchronized ( stackDialogs )
		{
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
		// Delivers the message to every screen from bottom to top, not only the visible one. A
		// screen marking the message consumed does not stop delivery to the others.
		if ( stack == null )
			return;

		for (int i = 0; i < stack.size(); i ++)
		{
			UCScreen scr = stack.get(i);
			scr.onMessage(msg);
		}
	}

	/**
	 * True when any screen marked the item consumed.
	 */
	public boolean uiStackContextMenuItem(MenuItem menuItem)
	{
		MessageContextMenuItem msg = new MessageContextMenuItem(menuItem);

		uiStackSendMessage(msg);

		if ( msg.consumed )
			return true;
		else
			return false;
	}

	public boolean uiStackOptionMenuItem(MenuItem menuItem)
	{
		MessageOptionMenuItem msg = new MessageOptionMenuItem(menuItem);

		uiStackSendMessage(msg);

		if ( msg.consumed )
			return true;
		else
			return false;
	}
	public boolean uiStackOptionMenuCanShow() {
		// The top screen may hide the options menu
		if (stack.isEmpty())
			return true;
		// Only the top screen is asked whether to hide the menu.
		final UCScreen sTop = stack.peek();
		MessageOptionMenu.MessageOptionMenuShow mmenuShow = new MessageOptionMenu.MessageOptionMenuShow();
		sTop.onMessage(mmenuShow);
		return !mmenuShow.hideMenu;
	}
	/**
	 * The top screen fills the menu. With more than one screen, a Back item is added that pops
	 * like the back key. Returns whether the menu holds anything.
	 */
	public boolean uiStackOptionMenu(Menu menu) {
		if (!stack.isEmpty()) {
			stack.peek().onMessage(new MessageOptionMenu(menu));
			if (stack.size() > 1) {
				// Global back item in the options menu
				MenuItem item = menu.add(rc.str(UCMobileRCBase.IDS_MNU_BACK));
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						uiStackBackPressed();
						return true;
					}
				});
			}
			return menu.size() > 0;
		}
		return false;
	}
	public void uiStackContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (!stack.isEmpty())
			stack.peek().onMessage(new MessageContextMenu(menu, v, menuInfo));
	}
	/**
	 * The top screen sees the back press first and may set ignore to keep itself. Otherwise it is
	 * popped unless it is the last screen; the last screen is never popped and gives false. Apart
	 * from that case, the result is true unless the top screen is marked autoremove. An empty
	 * stack gives true.
	 */
	public boolean uiStackBackPressed() {
		if (!uiStackIsEmpty()) {
			UCScreen sTop = uiStackPeek();
			MessageBackPressed mm = _messageBackPressedCached;
			sTop.onMessage(mm.reset());
			boolean handled = !sTop.autoremove;
			if (!mm.ignore) {
				if (stack.size() > 1)
					uiStackPop(sTop);
				else
					handled = false;
			}
			return handled;
		}
		return true;
	}
	public boolean uiStackIsEmpty() {
		return (uiStackSize() == 0);
	}
	public int uiStackIndexOf(UCScreen scr) { return stack.indexOf(scr); }
	public int uiStackSize() { return stack.size(); }
	/**
	 * Finds the lowest autoremove screen above the root and pops it together with everything above
	 * it. Example: for root, A, B marked autoremove, C: B is removed out of order, then C is
	 * popped from the top, so A is shown.
	 */
	public void uiStackCheckAutoremove() {
		if (uiStackIsEmpty())
			return;
		
		int idx = -1;
		for (int i = 1; i < stack.size(); i++) {
			if (stack.get(i).autoremove) {
				idx = i;
				break;
			}
		}
		if (idx != -1) {
			while (stack.size() > idx) 
				uiStackPop(stack.get(idx));
		}
	}
	/**
	 * Empties the stack, giving every screen its pop events, and pushes scr as the new root.
	 */
	public void uiStackInitPush(UCScreen scr) {
		if (!uiStackIsEmpty()) {
			for (int i = 0; i < stack.size(); i++)
				uiReportPop(stack.get(i));
			stack.removeAllElements();
		}
		uiStackPush(scr);
	}
	public UCScreen uiStackSwitchingToScreen(ActivityMain act, int idx) {
		return stack.get(idx);
	}
	public View uiStackSwitchingTo(ActivityMain act, int idx) {
		return uiStackSwitchingToScreen(act, idx).getView(act).asView();
	}
	/**
	 * The first screen goes on the stack without show events. The second is pushed normally, so
	 * the first receives only the hidden message.
	 */
	public void uiStackInitPush(UCScreen scr1, UCScreen scr2) {
		if (!uiStackIsEmpty()) {
			for (int i = 0; i < stack.size(); i++)
				uiReportPop(stack.get(i));
			stack.removeAllElements();		
		}
		stack = new Stack<UCScreen>();
		stack.push(scr1);
		uiStackPush(scr2);
	}
	private void uiReportPop(UCScreen scr) {
		// Send "hide" event to current visible item
		if (stack.size() > 0 && stack.peek() == scr) {
			// Only the screen that is on top gets the hidden message. Every removed screen then
			// gets the pop message and onRemove.
			scr.onMessage(MessageScreenHidden.message);
		}
		// Send "pop" to removed screen
		scr.onMessage(MessageUiStackPop.message);
		scr.onRemove();
	}
	public <T extends UCScreen> void uiStackPop(Class<T> clsItem, UCScreen.ISearchMatch<T> manualMatch) {
		List<T> rx = uiStackEnum(clsItem, manualMatch);
		for (int i = 0; i < rx.size(); i++)
			uiStackPop(rx.get(i));
	}
	public UCScreen uiStackPeek() {
		if (stack.isEmpty())
			return null;
		return stack.peek();
	}
	public UCScreen uiStackBottom() {
		return stack.isEmpty() ? null : stack.get(0);
	}
	public UCScreen uiStackPop() {
		final UCScreen scr = uiStackPeek();
		uiStackPop(scr);
		return scr;
	}
	/**
	 * Screens not on the stack are ignored. A screen below the top is removed without changing the
	 * display. Removing the top screen hides it, then shows and notifies the new top.
	 */
	public void uiStackPop(UCScreen scr) {
		if (!stack.contains(scr))
			return;
		if (scr == null)
			UcLog.d("UC.Rt", "Popping view: null");
		else
			UcLog.d("UC.Rt", "Popping view: " + scr.toString());
		if (stack.peek() != scr) {
			// Out of order pop
			stack.remove(scr);
			uiReportPop(scr);
			return;
		}

		// Send "hide" event to current visible item
		scr.onMessage(MessageScreenHidden.message);
		
		// Remove from stack and send "pop" to removed screen
		stack.pop();
		uiReportPop(scr);
		
		// Get and show the next screen
		final UCScreen scr2 = uiStackPeek();
		if (scr2 == null)
			return;
		if (currentActivity != null) {
			this.setContentView(scr2, scr2.title());
		}
		scr2.onMessage(MessageScreenShown.message);
		scr2.onShow();
	}
	public void uiStackRePushInt() {
		UcLog.d("UC.Rt", "uiStackRePushInt()");
		UCScreen scrTop = stack.peek();
		uiStackPush(scrTop, true);
	}
	/**
	 * Posts to the UI thread and reads the activity again there, since it may have detached in
	 * between. Screens bound to a control go through the activity's bound layout. The back control
	 * is visible only when there is a screen to go back to.
	 */
	private void setContentView(final UCScreen scr, final String appTitle /* may be null */) {
		try {
			
			if (currentActivity == null) {
				return;
			}
			
			currentActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ActivityMain act = currentActivity;
					if (act == null)
						return;
					
					UCScreen.IView view = scr.getView(act);
					if (view instanceof UCScreen.IViewXml) {
						UCScreen.IViewXml viewXml = (UCScreen.IViewXml)view;
						viewXml.setView(act);						
					} else {
						View vv = view.asView();
						final String boundButton = scr.boundButton();
						if (boundButton == null)
							act.setContentView(vv);
						else
							act.setContentViewBound(scr, vv, boundButton);
					}

					if (appTitle != null)
						act.setTitle(appTitle);
					act.supportInvalidateOptionsMenu();
					View barTitle = act.getTitlePart();
					Ui.setVisibilityByTag(barTitle, "backControl", stack.size() > 1 ? View.VISIBLE : View.INVISIBLE);					
				}
			});

		} catch (Exception ex) {
			UcLog.e("UC.Rt", "setContentView() Exception");
			UcLog.ex(ex);
		}
	}
	// Pop every screen above the given one. Return "true" if it was found, or "false" if it was not
	public boolean uiStackFallTo(UCScreen scr) {
		boolean found = false;
		// Once the target is found, each later screen is popped and the index stepped back,
		// because the next screen slides into the same slot. Returns false and pops nothing if the
		// screen is absent.
		for (int i = 0; i < stack.size(); i++) {
			final UCScreen scrCurrent = stack.get(i);
			if (found) {
				uiStackPop(scrCurrent);
				i--;
			} else {
				if (scrCurrent == scr) {
					found = true; 
				} else {
					found = false;					
				}
			}
		}
		return found;
	}
	@SuppressWarnings("unchecked")
	public <T extends UCScreen> T uiStackFallTo(Class<T> clsItem, UCScreen.ISearchMatch<T> manualMatch) {
		// Pop all elements above the first one of the specified type that matches
		UCScreen scrResult = null;
		// The first matching screen from the bottom wins, and everything above it is popped.
		// Returns null and changes nothing when no screen matches.
		for (int i = 0; i < stack.size(); i++) {
			final UCScreen scrCurrent = stack.get(i);
			if (scrResult != null) {
				uiStackPop(scrCurrent);
				i--;				
				continue;
			}
			// Check if the item is of the specified type
			if (!clsItem.isInstance(scrCurrent)) {
				scrResult = null;
				continue;
			}
			if (manualMatch != null && !((UCScreen.ISearchMatch) manualMatch).ucScreenMatch(scrCurrent)) {
				scrResult = null;
				continue;
			}
			scrResult = scrCurrent;
		}
		return (T)scrResult;
	}
	@SuppressWarnings("unchecked")
	public <T extends UCScreen> T uiStackPullSingle(Class<T> clsItem, UCScreen.ISearchMatch<T> manualMatch) {
		// Returns a screen only when exactly one matches; none or several give null.
		List<T> rx = this.<T>uiStackEnum(clsItem, manualMatch);
		if (rx.size() == 1)
			return rx.get(0);
		return null;
	}
	/**
	 * A null control selects screens without a bound button; any other value selects screens bound
	 * to that control.
	 */
	public List<UCScreen> uiStackEnum(String boundControl) {
		Vector<UCScreen> result = new Vector<UCScreen>(stack.size());
		for (int i = 0; i < stack.size(); i++) {
			final UCScreen screen = stack.get(i);
			if (boundControl == null) {
				if (screen.boundButton() == null)
					result.add(screen);
			} else {
				if (boundControl.equals(screen.boundButton()))
					result.add(screen);
			}
		}
		return result;
	}
	@SuppressWarnings("unchecked")
	public <T extends UCScreen> List<T> uiStackEnum(Class<T> clsItem, UCScreen.ISearchMatch<T> manualMatch) {
		Vector<T> result = new Vector<T>(stack.size());
		for (int i = 0; i < stack.size(); i++) {
			final UCScreen scrCurrent = stack.get(i);
			// Check if the item is of the specified type
			if (!clsItem.isInstance(scrCurrent))
				continue;
			if (manualMatch != null && !((UCScreen.ISearchMatch) manualMatch).ucScreenMatch(scrCurrent))
				continue;
			result.add((T)scrCurrent);
		}
		return result;
	}
	public boolean uiStackPush(UCScreen scr) {
		return uiStackPush(scr, false);
	}
	/**
	 * Pushes the specified UCScreen onto the UI stack 
	 * @param scr The screen to push
	 * @param isBackAction If set and the screen is already on top, its content view is refreshed
	 */
	public boolean uiStackPush(UCScreen scr, boolean isBackAction) {
		return uiStackPush(scr, isBackAction, false);
	}
	/**
	 * A screen already on top is not pushed again: it only refreshes its view when isBackAction is
	 * set, and false is returned. A screen lower in the stack is moved to the top. The old top
	 * receives the hidden message before the push, then the new screen is shown and notified.
	 */
	public boolean uiStackPush(UCScreen scr, boolean isBackAction, boolean skipContentView) {
		if (scr == null)
			UcLog.e("UC.Rt", "Stack push - null screen");
		boolean alreadyOnStack = stack.contains(scr);
		if (alreadyOnStack) {
			// Already on stack
			// Refuse to double push duplicates
			if (stack.peek() == scr) {
				// Back action -> refresh content
				// If not back action, then we were probably pushed on top
				if (isBackAction) {
					this.setContentView(scr, null);
				}
				return false;
			}
			// But the general "fall to" behaviour is "pull to top", so remove it from the list.
			// This re-orders the stack.
			stack.remove(scr);
		}

		if (scr == null)
			UcLog.e("UC.Rt", "Pushing view: null");
		else
			UcLog.d("UC.Rt", "Pushing view: " + scr.toString());
		if (stack.size() > 0)
			stack.peek().onMessage(MessageScreenHidden.message);
		stack.push(scr);
		// Screen title, or the app name
		String title = scr.title();
		if (title == null)
			title = appName();

		if (!skipContentView)
			setContentView(scr, title);

		scr.onMessage(MessageScreenShown.message);
		scr.onShow();
		return true;
	}
	/**
	 * Incoming calls use the missed or incoming icon; every outgoing call uses the outgoing icon.
	 */
	public static int imageIdForCall(UCCallHistory callLog) {
		int id;
		if (callLog.Incoming) {
			if (callLog.Missed) {
				id = R.drawable.nw_calls_missed;
			} else {
				id = R.drawable.nw_calls_incoming;
			}
		} else {
			id = R.drawable.nw_calls_outgoing;
		}
		return id;
	}
	public Drawable imageForCurrentLocation() {
		return image(this, imageIdForCurrentLocation());
	}
	/**
	 * The unknown icon is used until the current location is known.
	 */
	public int imageIdForCurrentLocation() {
		if (currentLocation == null)
			return R.drawable.nw_locations_unknown24;
		else
			return imageIdForLocationType(currentLocation.LocationType);
	}
	public int imageIdForCurrentLocationOffline() {
		if (currentLocation == null)
			return R.drawable.nw_locations_unknown24;
		else
			return imageIdForLocationTypeOffline(currentLocation.LocationType);
	}
	/**
	 * Light grey when the mailbox is available, or when respectNtf is set and the server's
	 * extension settings turn location notices off. Light red otherwise.
	 */
	public int colorForMailbox(final UCContactRuntime u, boolean respectNtf) {
		if ((respectNtf && this.protoMobileExtensionsSetup && !cfg.protoMobileExtensions.ntfLocation.value) || u.Availability)
			return ColorAvailable;
		else
			return ColorUnavailable;
	}
	public int imageIdForMailbox(UCContactRuntime u, boolean forGrid) {
		return imageIdForMailbox(u, forGrid, true);
	}
	public int imageIdForMailbox(UCContactRuntime u, boolean forGrid, boolean inv) {
		// Avoid a NPE
		if (u == null)
			return R.drawable.nw_locations_unknown24;

		return imageIdForMailboxState(
				u.PhoneStatus,
				UMDesktop.fromInt(u.DeskTopAccess),
				u.LocationType,
				u.LoggedIn,
				forGrid,
				inv);
	}
	public static int imageIdForPhoneStatus(int ps) {
		return imageIdForPhoneStatus(ps, true);
	}
	public static int imageIdForPhoneStatus(int ps, boolean inv) {
		return imageIdForPhoneStatusSimple(ps);
	}
	public static int imageIdForPhoneStatus32(int ps) {
		return imageIdForPhoneStatusSimple(ps);
	}
	
	public int imageIdForMailboxState(
			int phoneStatus,
			UMDesktop deskTopAccess,
			int locationType,
			boolean loggedIn,
			boolean forGrid) {
		return imageIdForMailboxState(phoneStatus, deskTopAccess, locationType, loggedIn, forGrid, true);
	}
	/**
	 * Picks a mailbox icon in priority order. Phone status 2 or 3 shows the call icon, unless
	 * phone notices are off for grid use. Grid use with location notices off shows the people
	 * icon, as does desktop access other than advanced or unified. Otherwise the location type
	 * icon is used, in its offline variant when the mailbox is logged out, unless online notices
	 * are off for the grid.
	 */
	public int imageIdForMailboxState(
			int phoneStatus,
			UMDesktop deskTopAccess,
			int locationType,
			boolean loggedIn,
			boolean forGrid,
			boolean inv) {
		if (
				(phoneStatus == 2
				|| phoneStatus == 3)
				&&
				(!forGrid
				|| !this.protoMobileExtensionsSetup
				|| cfg.protoMobileExtensions.ntfPhone.value))
			return imageIdForPhoneStatus(phoneStatus, inv);

		if (	forGrid &&
				this.protoMobileExtensionsSetup &&
				!cfg.protoMobileExtensions.ntfLocation.value)
			return R.drawable.nw_people32;

		if (deskTopAccess != UMDesktop.DESKTOP_ADVANCED &&
			deskTopAccess != UMDesktop.DESKTOP_UNIFIED)
			return R.drawable.nw_people32;
		if (loggedIn ||
				(forGrid &&
				this.protoMobileExtensionsSetup &&
				!cfg.protoMobileExtensions.ntfOnline.value))
			return this.imageIdForLocationType(locationType, inv);
		return this.imageIdForLocationTypeOffline(locationType, inv);
	}
	public static int imageIdForLocationTypeOffline(int lt) {
		return imageIdForLocationTypeOffline(lt, true);
	}
	public static int imageIdForLocationTypeOffline(int lt, boolean inv) {
		return newImageIdForLocationType(lt);
	}
	public static int imageIdForLocationType(int lt) {
		return imageIdForLocationType(lt, true);
	}
	public static int imageIdForLocationType(int lt, boolean inv) {
		return newImageIdForLocationType(lt);
	}
	public static int imageIdForLocationType32(int lt) {
		return newImageIdForLocationType(lt);
	}

	public UCGroup getGroupById(long groupId) {
		if (groups == null)
			return null;
		for (int i = 0; i < groups.size(); i++) {
			final UCGroup uc = groups.get(i);
			if (uc.Id == groupId)
				return uc;
		}
		return null;
	}
    /**
     * Removes cached mailboxes that belong to no group, walking backwards so removals do not skip
     * entries. Any exception, such as groups not yet loaded, stops the pruning silently.
     */
    void cacheValidate() {
        if (mailboxes == null)
            return;

        try {
            for (int i = mailboxes.size() - 1; mailboxes != null && i >= 0; i--) {
                final UCContactRuntime rt = mailboxes.get(i);
                boolean found = false;
                for (int k = 0; k < groups.size(); k++) {
                    final UCGroup group = groups.get(k);
                    Vector<UCContactRuntime> vc = this.mailboxesInGroups.get(group);
                    for (int m = 0; m < vc.size(); m++)
                    {
                        if (vc.get(m).Mailbox.equals(rt.Mailbox))
                        {
                            // Good, it's in the table of contents
                            found = true;
                            break;
                        }
                    }
                    if (found)
                        break;
                }

                if (!found) {
                    // It's not used in any group, remove it from the cache
                    mailboxes.remove(rt);
                }
            }
        } catch (Exception e) {
        	
        }
    }
    /**
     * Keeps one instance per mailbox number. If a cached entry exists, the new data is merged
     * through Apply and the cached instance is returned, so callers should keep the returned
     * object. With a null cache, the input is returned uncached.
     */
    public UCContactRuntime cacheMailbox(UCContactRuntime rtNew) {
    	if (rtNew == null)
    		return null;

    	if (mailboxes == null)
    		return rtNew;

        UCContactRuntime rtCurrent = getMailboxByNumber(rtNew.Mailbox);
        if (rtCurrent != null) {
        	if (rtCurrent != rtNew)
        		rtNew.Apply(rtCurrent);
            return rtCurrent;
        }
        // Put it in the cache
        if (mailboxes != null) {
            mailboxes.add(rtNew);
        }
        return rtNew;
    }
    public UCContactRuntime getMailboxByNumber(String msisdn) {
        if (msisdn == null)
            return null;

        if (msisdn.length() == 0)
            return null;

        // Find in memory cache (local copy and null check are for thread safety)
        Vector<UCContactRuntime> mailboxes = this.mailboxes;
        if (mailboxes == null)
            return null;

        // Concurrent changes can throw while the list is walked; the lookup then returns null.
        try {
	        for (int i = 0; i < mailboxes.size(); i++) {
	             final UCContactRuntime m0 = mailboxes.get(i);
	             if (msisdn.equals(m0.Mailbox))
	            	 return m0;
	        }
        } catch (Exception xEnum) {
        	// pass
        }
        return null;
    }
    public UCContactRuntime getMailboxById(long id) {
        if (id == 0)
            return null;
        
        // Find in memory cache (local copy and null check are for thread safety)
        Vector<UCContactRuntime> mailboxes = this.mailboxes;
        if (mailboxes == null)
            return null;

        try {
	        for (int i = 0; i < mailboxes.size(); i++) {
	        	final UCContactRuntime m0 = mailboxes.get(i);
	        	if (m0.MailboxID == id)
	        		return m0;
	        }
        } catch (Exception xEnum) {
        	// pass
        }
        return null;
    }

    // END SECTION -- Mailboxes

    @Override
    public void umstLog(boolean isError, String msg) {
    	if (isError)
    		UcLog.e("UC.Rt", "UMST: " + msg);
    	else
    		UcLog.i("UC.Rt", "UMST: " + msg);
    }

    /**
     * Only the progress screen shows the status text; any other top screen ignores it. The stack
     * must not be empty.
     */
    void setProgress(String status1) {
        UCScreen scr = stack.peek();
        if (scr instanceof ScrProgress)
            ((ScrProgress)scr).setStatus(status1);
    }

    @Override
    protected void onSslStagePassed() {

        // This is SSL, continue the login
        doUmstLogin();
    }
    /**
     * A pending new password turns the login stage into a password change. When that succeeds,
     * PASSWORDCHANGEOK clears it and calls this method again for the normal login.
     */
    private void doUmstLogin() {
        // Logging in...
        
        if (newPasswordToSet != null) {
            UcLog.l("UC.Rt", "doUmstLogin() w/passwd");
        	umst.UCChangePassword(oldPasswordToSet, newPasswordToSet, true);
        	return;
        }
        String lPlat = "Android/" + Integer.valueOf(VersionVerification.apiLevel()).toString() + "/" + VersionVerification.platform(true);
        String lBuild = appVersion() + "/" + appBuild();
        UcLog.l("UC.Rt", "doUmstLogin() as " + lPlat + " * " + lBuild);
        umst.UCLogin(lPlat, lBuild, cfg.ownPhone);    	
    }
    @Override
    public void ThreadSocketConnected(ThreadSocket thSock) {
    	// Callbacks from a socket that has since been replaced are ignored.
    	if (thSock != threadSocket)
    		return;
        UcLog.l("UC.Rt", "ThreadSocketConnected");
        protoMobileExtensionsSetup = false;
        setProgress(rc.str(UCMobileRCBase.IDS_STA_LOGGINGIN));
        // The SSL test runs next; its success reaches onSslStagePassed, which logs in.
        this.doSslTest();        
        
        ntf().hideNotification(ntfIdDisconnect);
    }
    @Override
    public void ThreadSocketDisconnected(ThreadSocket thSock, int errorCode, String errorMsg) {
    	if (thSock != threadSocket)
    		return;

        UcLog.l("UC.Rt", "ThreadSocketDisconnected: [" + String.valueOf(errorCode) + "] " + errorMsg);
        String msg = errorMsg;
        this.setLoggedOut();
        pictureLoaderShutdown();
        if (searchCache != null)
            searchCache.logout();

        // A user-requested disconnect also clears the saved logged-in flag and turns off
        // reconnection.
        if (disconnectionRequested && this.cfg.loggedIn) {
            this.cfg.loggedIn = false;
            cfg.save();
        }

        if (disconnectionRequested)
            reconnectionPossible = false;

        updateAppIcon(false);
        // Fetch the message for error-cases
        if (msg == null || msg.length() == 0) {
            if (errorCode == ThreadSocket.CODE_CANT_CONNECT) {
                msg = rc.str(UCMobileRCBase.IDS_CANT_CONNECT_EXP);
            }
            else if (errorCode == ThreadSocket.CODE_TIMEOUT) {
            	msg = rc.str(UCMobileRCBase.IDS_DISCONNECTED_TIMEOUT);
            }
            else if (errorCode == ThreadSocket.CODE_NETWORK) {
            	msg = rc.str(UCMobileRCBase.IDS_DISCONNECTED_NETWORK_ERROR);
            }
            else if (errorCode == ThreadSocket.CODE_SSL) {
            	msg = rc.str(UCMobileRCBase.IDS_DISCONNECTED_NETWORK_SSL);
            }
            else {
            	msg = rc.str(UCMobileRCBase.IDS_DISCONNECTED_GENERIC);
            }
        }

        resetAfterDisconnect();
        // If the user initiated the disconnection -> init-push Start screen.
        // Otherwise -> init-push "change password" screen, or the error banner
        if (disconnectionRequested) {
            disconnectionRequested = false;
            uiStackInitPush(new ScrStart(this));
        }
        else if (passwordChangeRequired) {
            passwordChangeRequired = false;
            String savedUsername = this.userNameReported;
            userNameReported = null;
            uiStackInitPush(new ScrStartPasswordChange(this, savedUsername));

            // The password-change case also posts a status notification with the reason, under the
            // disconnect notification id that ThreadSocketConnected hides.
            this.ntfIdDisconnect = ntf().showNotification(this.ntfIdDisconnect, R.drawable.nw_delete32, null, msg, msg, msg, false, true, null, "status", false, 0);
        }
        else {
            uiStackInitPush(new ScrStartErrBanner(this, rc.str(UCMobileRCBase.IDS_STA_DISCONNECTED), msg));
        }
    }

    @Override
    public void ThreadSocketLog(ThreadSocket thSock, String loggedMessage) {
    	if (thSock != threadSocket) {
    		UcLog.d("UC.Rt:Net.Old", loggedMessage);
    		return;
    	}
    	UcLog.d("UC.Rt:Net", loggedMessage);
    	
    }
    
    private PendingIntent getPendingIntentForMailboxId(long mailboxId) {
        // The mailbox id in the action keeps each mailbox's pending intent distinct. doStart
        // matches the action prefix and reads the id extra.
        String strIntent = "com.ralvolio.UCMobile.ACT_MAILBOX" + String.valueOf(mailboxId);
        Intent intentMbx = new Intent(strIntent, null, this, Rt.class);
        intentMbx.putExtra("com.ralvolio.UCMobile.MBXID", mailboxId);
        return PendingIntent.getService(this, 0, intentMbx, 0);
    }
    
    /**
     * Shown when tracking is on and the notice is either forced or not suppressed by the user.
     */
    public void showSpatialTrackingNotice(boolean force) {
    	if (this.spatialTracking && (force || !cfg.suppressSpatialTrackingNotice))
    		ntf().showToast(
    				false,
    				this.rc.str(UCMobileRCBase.IDS_SPATIALTRACKING_NOTICE),
    				Integer.valueOf(R.drawable.nw_map32));
    }

	@Override
	public boolean ThreadSocketCustomHeartbeat(ThreadSocket ts) {
		// Each custom heartbeat asks for the install path. INSTALLPATH handling ignores every
		// reply after the first one of a login.
		umst.UCGetInstallPath();
		return true;
	}
	
	/**
	 * Feeds one fixed server line through the normal sentence handler on the current socket.
	 */
	protected void test_PreinitCallCrash()
	{
		ThreadSocketSentence(threadSocket, "<CMD>CONNECTED</CMD><MBXID>22</MBXID><CALLID>68454</CALLID><EXT>1234</EXT><EXTTYPE>1</EXTTYPE><PBXNODEID>1</PBXNODEID><OTHERPARTYEXTENSION>1234567890</OTHERPARTYEXTENSION><OTHERPARTYPBXNODEID>1</OTHERPARTYPBXNODEID><OTHERPARTYNAME>Som Tester</OTHERPARTYNAME><CALLDIRECTION>INCOMING</CALLDIRECTION><RETRIEVED>FALSE</RETRIEVED><TRANSFERINGEXT>4610</TRANSFERINGEXT><TRANSFERINGNODEID>2148364</TRANSFERINGNODEID><RECORDABLE>0</RECORDABLE><VSID>2147361</VSID><TIMESTAMP>20140528141957</TIMESTAMP>");
	}
	
	/** Raises initialized flag (once) and displays main screen. */
	private void finishInitialization()
	{
		// Runs once per login, after GROUPSFINISHED. It unpauses images, makes the people screen
		// the new root, updates widgets, starts positioning, saves the logged-in flag and finally
		// replays any pending external action.
		if(initialized)
			return;
		initialized = true;
		taskCheckInitialized = null;
		UcLog.l("UC.Rt","Logged in + initialized");
		pictureLoader().setPause(false);
		UcLog.flush();
		updateAppIcon(true);
		// Open app main screen
		uiStackInitPush(new ScrNwPeople(this));
		updateWidgets();
		if(!suppressSpatialTrackingNotification)
			showSpatialTrackingNotice(false);
		doPositioning();
		if(!cfg.loggedIn) {
			cfg.loggedIn=true;
			cfg.save();
		}
		
		checkExternalActions();
	}
	
	/**
	 * Rebuilds the cached location from the server fields and increments its age. The result is
	 * pushed to the activity, icon, own mailbox entry, timeline, widgets and screens.
	 */
	private void handleLocationChange(Map ucMap)
	{
		UcLog.d("UC.Rt","Location changed");

		UCCurrentLocation curLoc = new UCCurrentLocation(ucMap,rc,currentLocation);
		
		// Only a change of location id counts here. A change of availability alone does not
		// refetch phones or update widgets.
		boolean locationChanged = currentLocation==null || currentLocation.LocationId!=curLoc.LocationId;
		
		currentLocation = curLoc;
		currentLocationAge++;
		
		if(currentActivity!=null)
			currentActivity.setLocation();
		
		updateAppIcon(true);
		
        UCContactRuntime mbx = getMailboxById(umst.mailboxId);

        boolean availabilityChanged = false;
        
        // A timeline entry is added when the own entry's availability, location or logged-in state
        // differs, or when the own entry is not cached yet.
        if(mbx!=null) {
        	if(mbx.Availability!=curLoc.Available || mbx.LocationID!=curLoc.LocationId || !mbx.LoggedIn)
        		availabilityChanged = true;
        	mbx.Availability = curLoc.Available;
        	mbx.LocationID = curLoc.LocationId;
        	mbx.LocationType = curLoc.LocationType;
        	mbx.LocationName = curLoc.LocationName;
        	mbx.LoggedIn = true;
        }
        else
        	availabilityChanged = true;
        
        if(availabilityChanged)
        	timeline.addLocationChangeSelf(UniListItem.translateMailboxColor(mbx), curLoc.LocationId, curLoc.LocationType, curLoc.LocationName);
        
        UCAppWidgetProviderSetLoc.setupWidgetSetLoc(this, null, 0, cfg, false, currentLocation, null);

        
        if(locationChanged) {
        	// A temporary location reuses the personal phones. Any other location clears the list,
        	// which the LOCATIONPHONE lines from the request then refill.
        	if(curLoc.LocationType == UCLocation.LOCT_TEMPORARY)
        		phonesLocation = phones; // set as personal phones as location background
        	else {
        		phonesLocation = null; // wait
        		umst.UCGetLocationPhones(curLoc.LocationId);
        	}
        }
        
        // Geo matching runs again, so a server-side change can be set back to the matched
        // location. Failures are only logged.
        try {
        	if (locations!=null)
        		applyGeoLocation();
        } catch (Exception e) {
        	UcLog.e("UC.Rt","Geo location exception: "+e.getMessage());
        	UcLog.ex(e);
        }
        
        if(initialized) {
        	
        	if(locationChanged) {
        		
        		updateWidgets();
        	}
        	
            uiStackSendMessage(new MessageLocationChanged());
        }
	}
	
	private void handleFreeFormSentence(String freeForm, Map dash)
	{
		// A free-form line only sets the service flag when its services text contains that
		// service's name tag.
		String services = dash.TryGet("SERVICES","");
		int posWeLink = services.indexOf("<NAME>SRV-WeLink</NAME>");
		if(posWeLink>=0)
			svcWeLink = true;
	}
	
	private void closeSmartCall(SmartCalls.UcSmartCall smartCall)
	{
		UcLog.i("UC.Rt","smartCall["+smartCall.callIdentity+"] closing");
		smartCall.disconnect();
		smartCalls.removeObject(smartCall);
	}
	
	/**
	 * Marks the call connected and announces it. It answers for the called mailbox with audio
	 * capability, answers again for the own mailbox when that differs, then opens the media
	 * session.
	 */
	public void answerSmartCall(SmartCalls.UcSmartCall smartCall)
	{
		UcLog.i("UC.Rt","smartCall["+smartCall.callIdentity+"] answering");
		smartCall.status = eSmartCallStatus.Connected;
		smartCall.timeConnected = System.currentTimeMillis();
		uiStackSendMessage(MessageSmartCall.create(3).setCall(smartCall));
		umst.UCSmartCallAnswer(smartCalls, smartCall.optMailbox.MailboxID, null, smartCall.callId, new String[]{SmartCalls.SMARTPOINT_CAP_OPENTOK_AUDIO});
		if(smartCall.optMailbox.MailboxID != umst.mailboxId)
			umst.UCSmartCallAnswer(smartCalls, umst.mailboxId, null, smartCall.callId, null);
		smartCalls.smartCallCreateSession(smartCall);
	}
	
	public void hangupSmartCall(SmartCalls.UcSmartCall smartCall)
	{
		UcLog.i("UC.Rt","smartCall["+smartCall.callIdentity+"] hangup");
		// Status mapping: a call still ringing becomes Rejected if incoming and NotAnswered if
		// outgoing, and any other state becomes Finished. The call is closed and removed before
		// the screens are told and the server is notified.
		smartCall.status = smartCall.status==eSmartCallStatus.Calling?(smartCall.incoming?eSmartCallStatus.Rejected:eSmartCallStatus.NotAnswered):eSmartCallStatus.Finished;
		closeSmartCall(smartCall);
		uiStackSendMessage(MessageSmartCall.create(3).setCall(smartCall));
		umst.UCSmartCallHangup(smartCalls, smartCall.optMailbox.MailboxID, null, smartCall.callId);
	}
	
	/**
	 * Registers a new call in the Calling state and announces it. Outgoing calls open their
	 * session at once and are saved to recent dials; incoming ones wait for answerSmartCall.
	 * optMbx must not be null.
	 */
	private SmartCalls.UcSmartCall createSmartCallObjectWithId(String callId, UCContactRuntime optMbx, Vector<SmartCalls.UcSmartCallEndpoint> endpoints, boolean incoming, Hashtable capsTheir, Hashtable specificParams)
	{
		UCContactRuntime mbx = getMailboxById(umst.mailboxId);
		String mbxstring = mbx!=null?mbx.toString():"";
    	SmartCalls.UcSmartCall smartCall = smartCalls.createCallObject(mbxstring);
    	smartCall.incoming = incoming;
    	smartCall.optMailbox = optMbx;
		smartCall.status = eSmartCallStatus.Calling;
		smartCall.callId = callId;
		smartCall.smartCallEndpoints = endpoints!=null ? endpoints : new Vector<UcSmartCallEndpoint>();
		smartCall.capabilitiesUsed = capsTheir;
		smartCall.displayName = optMbx.toString();
		smartCall.timeCreated = System.currentTimeMillis();
		smartCall.specificParams = specificParams;
		
		smartCalls.addObject(smartCall);
		
	    uiStackSendMessage(MessageSmartCall.create(2).setCall(smartCall));
		if(!smartCall.incoming)
			smartCalls.smartCallCreateSession(smartCall);
		
		if(!incoming) {
			cfg.recentDials.updateRecentItem(optMbx.Mailbox+":", optMbx.toString(), optMbx.MailboxID);
			cfg.save();
		}
		
		UcLog.i("UC.Rt","smartCall["+smartCall.callIdentity+"] created");

    	return smartCall;
	}
	
    /**
     * Shows the screen of an existing call with that same mailbox object. Otherwise it does
     * nothing, logging when the call list is busy.
     */
    public void showSmartCall(UCContactRuntime mbx)
    {
    	UcLog.i("UC.Rt","showSmartCall()");

    	for(int i=0;i<smartCalls.count();++i) {
    		SmartCalls.UcSmartCall smartCall = smartCalls.get(i);
    		if(smartCall.optMailbox==mbx) {
		    	uiStackPush(new ScrNwSmartCall(this, smartCall));
		    	return;
    		}
    	}
    	
    	if(smartCalls.isBusy()) {
        	UcLog.i("UC.Rt","showSmartCall() Busy, exiting");
        	return;
    	}
    }
    
    /**
     * Returns the HMAC-SHA1 of s as lowercase hex, two characters per byte. Bytes below 0x10 are
     * padded, so 0x0a becomes 0a. Any failure gives an empty string.
     */
    private String smartCallsSignString(String s, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(s.getBytes());
            StringBuilder sb = new StringBuilder(rawHmac.length * 2);
            for (byte b : rawHmac) {
            	int i = b & 0xFF;
            	if (i < 0x10) sb.append('0');
            	sb.append(Integer.toHexString(i));
            }
            return sb.toString();
        } catch (Exception e) {
        	UcLog.ex(e);
        	return "";
        }
    }
    
    /**
     * The token is T1== followed by the URL-safe Base64, without line wrapping, of the partner
     * key, the signature and the signed data. The data carries the session, the creation time in
     * seconds, a random nonce below 10000000, the publisher role and an expiry 600 seconds later.
     * Failures return an empty string.
     */
    private String smartCallCreateToken(String sessionId) {
    	UcLog.i("UC.Rt","SmartCall: Creating token for session: "+sessionId);
    	try {
	    	String token;
	    	long createTime = System.currentTimeMillis() / 1000;
	    	String dataString = "session_id="+sessionId+"&create_time="+createTime+"&nonce="+new SecureRandom().nextInt(10000000)+"&role=publisher&expire_time="+(createTime+60*10);
	    	String signature = smartCallsSignString(dataString, cfg.smartCallsHash);
	    	token = "T1=="+Base64.encodeToString(("partner_id="+cfg.smartCallsKey+"&sig="+signature+":"+dataString).getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
	    	UcLog.i("UC.Rt","SmartCall: Token created");
	    	return token;
    	} catch (Exception e) {
    		UcLog.ex(e);
    		return "";
    	}
    }
    
    /**
     * Asks the server for a mailbox's call capabilities at most once per 20 seconds. A zero id or
     * disabled VoIP does nothing. The endpoint list is cleared before asking, so CAPS replies
     * rebuild it.
     */
    public void refreshSmartCallEndpoints(UCContactRuntime owner)
    {
    	if(owner.MailboxID == 0)
    		return;
    	if(!canVoip())
    		return;
    	if(owner.smartCallEndpointsRevision != 0) {
	    	long now = System.currentTimeMillis();
	    	// The revision is a wall-clock time in milliseconds. A revision 15000 ms old gives 15
	    	// and returns; one 25000 ms old gives 25 and asks again.
	    	long diff = (now - owner.smartCallEndpointsRevision)/1000;
	    	if(diff<20)
	    		return;
    	}
    	if(owner.smartCallEndpoints!=null)
    		owner.smartCallEndpoints.clear();
    	umst.UCSmartCallAskCaps(smartCalls, owner.MailboxID, null);
    }
    
    /**
     * Handles one VoIPX signalling line. Returns false for a malformed line, and true when the
     * line is handled or deliberately ignored. Ignored lines include every line while VoIP is off
     * and echoes of this device's own origin.
     */
    private boolean onVoIPXCommand(final Map m)
    {
    	if(!canVoip())
    		return true;
    	
    	String from = m.TryGet("FROM", null);
    	if(from==null)
    		return false;
    	if(from.length()==0)
    		return false;
    	if(from.equals(smartCalls.VoIPXOrigin))
    		return true;
    	
    	String to = m.TryGet("TO", null);
    	if(to==null)
    		return false;
    	if(to.length()==0)
    		return false;
    	// Only lines addressed to everyone, to this mailbox, or to this mailbox and session are
    	// processed; the rest fall through as ignored.
    	if(to.equals(";") || to.equals(smartCalls.VoIPXDestMyMailbox) || to.equals(smartCalls.VoIPXDestMyMailboxSession)) {
	    	// FROM is "company;mailbox;mailboxId;session"
	    	String[] route = from.split(";");
	    	// Example route: 5;1234;42;s gives company 5, mailbox 1234, id 42 and sender session
	    	// s. A zero or unparsable company or id rejects the line.
	    	if(route.length<4)
	    		return false;
	    	long company = StringExt.getLong(route[0], 0);
	    	if(company==0)
	    		return false;
	    	String fromMailboxUri = route[1];
	    	if(fromMailboxUri.length()==0)
	    		return false;
	    	long fromMailboxId = StringExt.getLong(route[2], 0);
	    	if(fromMailboxId==0)
	    		return false;
	    	final String originSession = route[3]; // session id of sender
	    	
	    	UCContactRuntime mbx = getMailboxById(fromMailboxId);
	    	// An unknown sender is cached at once as a logged-in temporary entry, and its full
	    	// record is fetched. When the record arrives, the capability request goes to the
	    	// sender's session.
	    	if(mbx==null) {
	    		mbx = new UCContactRuntime();
	    		mbx.Company = company;
	    		mbx.MailboxID = fromMailboxId;
	    		mbx.Mailbox = fromMailboxUri;
	    		mbx.LoggedIn = true;
	    		mbx.LocationType = UCLocation.LOCT_TEMPORARY;
	    		mbx = cacheMailbox(mbx);
	    		
	    		umst.UCGetMailbox(fromMailboxUri, new Umst.IUCSearchMailbox() {
					public void onSearchMailbox(Vector<UCContactRuntime> contacts, Object askerCookie) {
						for(int iMbx=0; iMbx<contacts.size(); ++iMbx) {
							final UCContactRuntime t = contacts.get(iMbx);
							UCContactRuntime t2 = cacheMailbox(t);
							if(((UCContactRuntime)askerCookie).MailboxID == t2.MailboxID) {
						    	umst.UCSmartCallAskCaps(smartCalls, t2.MailboxID, originSession);
							}
						}
					}
	    		} , mbx);
	    	}
	    	
	    	String op = m.TryGet("OP",null);
	    	if(op==null)
	    		return false;
	    	if(op.length()==0)
	    		return false;
	    	
	    	String callId = m.TryGet("CALLID", null);
	    	Hashtable caps = null;
	    	String capsS = m.TryGet("CAPS", null);
	    	// Capabilities come as comma-separated name or name=value items, and more than one
	    	// equals sign rejects the line. Example: video,audio=1 gives video with an empty value
	    	// and audio with 1.
	    	if(capsS!=null) {
	    		caps = new Hashtable();
	    		String capsA[] = StringExt.Split(capsS, ',');
	    		for(int icap=0; icap<capsA.length; ++icap) {
	    			String cap[] = StringExt.Split(capsA[icap], '=');
	    			if(cap.length==1)
	    				caps.put(cap[0], "");
	    			else if(cap.length==2)
	    				caps.put(cap[0], cap[1]);
	    			else
	    				return false;
	    		}
	    	}
	    	
	    	// ASKCAPS is answered with video and audio. CAPS updates the sender's endpoint by
	    	// session, or adds one when the session is new.
	    	if(op.equals("ASKCAPS")) {
	    		umst.UCSmartCallSendCaps(smartCalls, fromMailboxId, originSession, new String[]{SmartCalls.SMARTPOINT_CAP_OPENTOK_VIDEO, SmartCalls.SMARTPOINT_CAP_OPENTOK_AUDIO});
	    	}
	    	else if(op.equals("CAPS")) {
	    		if(caps==null)
	    			return false;
	    		if(mbx!=null) {
	    			if(mbx.smartCallEndpoints==null)
	    				mbx.smartCallEndpoints = new Vector<SmartCalls.UcSmartCallEndpoint>(5);
	    			boolean sessionFound = false;
	    			for(int i=0; i<mbx.smartCallEndpoints.size(); ++i)
	    	    		if(mbx.smartCallEndpoints.get(i).sessionId.equals(originSession)) {
	    	    			mbx.smartCallEndpoints.get(i).capabilities = caps;
	    	    			sessionFound = true;
	    	    		}
	    			if(!sessionFound) {
	    				SmartCalls.UcSmartCallEndpoint ep = SmartCalls.UcSmartCallEndpoint.createForMailbox(mbx, originSession, caps);
	    	    		mbx.smartCallEndpoints.add(ep);
	    			}
	    			uiStackSendMessage(MessageSmartCall.create(1).setMailbox(mbx));
	    		}
	    		
	    	}
	    	else if(op.equals("CALL")) {
	    		// An incoming call needs a call id and all three session parameters. When another
	    		// call is already running, the new one is logged and dropped without a reply.
	    		if(callId==null)
	    			return false;
				String apiKey = m.TryGet(smartCalls.SMARTCALL_KIND_OPENTOK+"_"+smartCalls.OPENTOK_PARAM_APIKEY, null);
				if (StringExt.empty(apiKey))
					return false;
				String sessionId = m.TryGet(smartCalls.SMARTCALL_KIND_OPENTOK+"_"+smartCalls.OPENTOK_PARAM_SESSIONID, null);
				if (StringExt.empty(sessionId))
					return false;
				String token = m.TryGet(smartCalls.SMARTCALL_KIND_OPENTOK+"_"+smartCalls.OPENTOK_PARAM_TOKEN, null);
				if (StringExt.empty(token))
					return false;
	    		if(smartCalls.isBusy()) {
	    			UcLog.w("UC.Rt","Cannot receive smart call: already in a call");
	    		}
	    		else {
	    			Hashtable specificParams = new Hashtable();
	    			specificParams.put(SmartCalls.OPENTOK_PARAM_APIKEY, apiKey);
	    			specificParams.put(SmartCalls.OPENTOK_PARAM_SESSIONID, sessionId);
	    			specificParams.put(SmartCalls.OPENTOK_PARAM_TOKEN, token);
	    			UcSmartCallEndpoint ep = SmartCalls.UcSmartCallEndpoint.createForMailbox(mbx, originSession, caps);
	    			umst.UCSmartCallProcessing(smartCalls, ep.mailboxId, ep.sessionId, callId);
	    			Vector<UcSmartCallEndpoint> v = new Vector<UcSmartCallEndpoint>();
	    			v.add(ep);
	    			UcSmartCall sc = createSmartCallObjectWithId(callId, mbx, v, true, caps, specificParams);
	    			// signal of incoming call
	    			if(cfg.ntfNewCall) {
	    				if(!isForeground()) {
	    					String text = rc.str(1034).replace("%s", sc.displayName);
	    					ntf().showToast(false, text, R.drawable.nw_calls_calling);
	    				}
	    				ntf().soundVibro(R.raw.incall, true, "call");
	    			}
	    			uiStackPush(new ScrNwSmartCall(this, sc));
	    		}
	    	}
	    	else if(op.equals("PROCESSING")) {
	    		if(StringExt.empty(callId))
	    			return false;
	    		for(int i=0; i<smartCalls.count(); ++i) {
	    			SmartCalls.UcSmartCall sc = smartCalls.get(i);
	    			if(sc.callId.equals(callId)) {
	    				sc.gotHeartbeat = true;
	    				return true;
	    			}
	    		}
	    	}
	    	else if(op.equals("ANSWERING")) {
	    		if(StringExt.empty(callId))
	    			return false;
	    		for(int i=0; i<smartCalls.count(); ++i) {
	    			UcSmartCall sc = smartCalls.get(i);
	    			if(sc.callId.equals(callId)) {
	    				// For an incoming call, ANSWERING means another device of this user
	    				// answered, so this device ends the call. For an outgoing call, the
	    				// answering session becomes the only endpoint and the call is connected.
	    				if(sc.incoming) {
	    					// another instance has answered the call
	    					UcLog.i("UC.Rt","SmartCalls: Another instance has answered the call: "+sc.callId);
	    					sc.status = eSmartCallStatus.Finished;
	    					uiStackSendMessage(MessageSmartCall.create(3).setCall(sc));
	    					smartCalls.removeObject(sc);
	    					return true;
	    				}
	    				else {
	    					UcLog.i("UC.Rt","SmartCalls: Other party has answered the call: "+sc.callId);
	    					SmartCalls.UcSmartCallEndpoint endpoint = null;
	    					for(int j=0; j<sc.smartCallEndpoints.size(); ++j) {
	    						SmartCalls.UcSmartCallEndpoint ep = sc.smartCallEndpoints.get(j);
	    						if(ep.sessionId.equals(originSession)) { // sessionId here means sender's session (that answers)
	    							endpoint = ep;
	    							UcLog.i("UC.Rt","SmartCalls: Session id: "+ep.sessionId);
	    							break;
	    						}
	    					}
	    					if(endpoint==null)
	    						endpoint = SmartCalls.UcSmartCallEndpoint.createForMailbox(sc.optMailbox, originSession, caps);
	    					if(endpoint!=null) {
	    						sc.smartCallEndpoints.removeAllElements();
	    						sc.smartCallEndpoints.add(endpoint);
	    						sc.status = eSmartCallStatus.Connected;
	    						sc.timeConnected = System.currentTimeMillis();
	    						uiStackSendMessage(MessageSmartCall.create(3).setCall(sc));
	    					}
	    				}
	    				return true;
	    			}
	    		}
	    		return true;
	    	}
	    	else if(op.equals("HANGUP")) {
	    		if(StringExt.empty(callId))
	    			return false;
	    		for(int i=0; i<smartCalls.count(); ++i) {
	    			UcSmartCall sc = smartCalls.get(i);
	    			if(sc.callId.equals(callId)) {
	    				// A hangup removes the sender's endpoint. Only when no endpoints remain
	    				// does the call end: a ringing incoming call becomes NotAnswered and a
	    				// ringing outgoing one Rejected.
	    				for(int j=0; j<sc.smartCallEndpoints.size(); ++j) {
	    					if(sc.smartCallEndpoints.get(j).sessionId.equals(originSession)) {
	    						sc.smartCallEndpoints.remove(j);
	    						if(sc.smartCallEndpoints.size()==0) {
	    							switch(sc.status) {
	    							case Finished:
	    								return true;
	    							case Calling:
	    								sc.status = sc.incoming ? eSmartCallStatus.NotAnswered : eSmartCallStatus.Rejected;
	    								break;
	    							default:
	    								sc.status = eSmartCallStatus.Finished;
	    							}
	    							closeSmartCall(sc);
	    							uiStackSendMessage(MessageSmartCall.create(3).setCall(sc));
	    						}
	    						return true;
	    					}
	    				}
	    				return true;
	    			}
	    		}
	    		return true;
	    	}
	    	else if(op.equals("PING") || op.equals("PONG")) {
	    		// nothing to do
	    	}
	    	else
	    		return false;
	    	
	    	return true;
    	}
    	
    	
    	return true;
    }
	
	//
	// UC-MST sentence processing
	//
	@Override
	public void ThreadSocketSentence(ThreadSocket ths, String sentence) {
		//ignore sentences from stale sockets
		if (ths != threadSocket) return;
		
		//
		String cmd = "?";
		// Only MWION sets this, when it arrives within five seconds of login. Such an MWION marks
		// initial state rather than a new message, and the popup below then stays silent.
		boolean load=false;
		// The order is: parse, handle free-form lines, pass the line to the call manager, filter
		// the SSL test, then dispatch by command. Login results and MWION come before the
		// logged-in check, and every later command is ignored while logged out. Any exception
		// forces a disconnect with a protocol error. Only MWION reaches the notification code
		// after this block, through the labelled break.
		process: try {
			Map se=umst.UCResponseParse(sentence);
			
			//relevant fields
			cmd = se.TryGet("CMD","");
			
			//free-form sentence
			if (cmd.length() == 0) {
				// A line without CMD is treated as free-form.
				handleFreeFormSentence(sentence, se);
				return;
			}
			
			//call man
			if (!protoMobileExtensionsSetup || cfg.protoMobileExtensions.callman.value) callman.handle(cmd, sentence);
			
			//ssl test?
			if (isSslTestCommand(cmd, se)) return;
						
			//process command
			if (cmd.equals("LOGGEDIN")) {
				userNameReported=null;
				// Outgoing text switches to UTF-8 only when the server reports the UTF8 encoding.
				setSendingGlobalUtf8("UTF8".equals(se.TryGet("ENCODING", "")));
				// LOGGEDSTATUS carries the outcome. Only PASSWORDOK continues; every other status
				// ends the session with a localized reason.
				String msg=se.Get("LOGGEDSTATUS");
				UcLog.d("UC.Rt", "Server reports 'logged in': " + msg);
				if (msg.equals("PASSWORDOK")) {
					//connection key
					String connectionKey="#" + se.Get("MBX") + "@" + se.Get("CPY");
					cfg.checkResetConnectionSpecific(connectionKey);

					String changeStatus=se.TryGet("CHANGESTATUS",null);
					// Status changes are allowed unless the server sends CHANGESTATUS 0; a missing
					// field allows them.
					umst.changeStatusAllowed=changeStatus==null || !changeStatus.equals("0");
					umst.setCpy(se.Get("CPY"));
					umst.setMbx(se.Get("MBX"));
					if (cfg.widgetDisabled) {
						cfg.widgetDisabled=false;
						cfg.save();
					}
					
					// Images stay paused until finishInitialization.
					pictureLoader().setPause(true);
					callHistorySent=false;
					
					//invalidate temporary SSO token
					if (cfg.tmpUcTokenNonPersistent != null) {
						try {
							ActivityAuthSso.invalidate(cfg.tmpUcTokenNonPersistent, this);
							cfg.tmpUcTokenNonPersistent=null;
						} catch (Exception ex) { }
					}
					
					//search cache, rebuilt for another connection or after two days
					String currCacheMark = cfg.umstServer + "|" + cfg.umstPort + "|" + umst.getCpy() + "|" + umst.getMbx() + "|1";
					// The search cache is rebuilt when server, port, company or mailbox differ
					// from the stored mark, or when 172800000 ms (48 hours) have passed since the
					// last build. A failed cache login drops the cache, and the stored time and
					// mark change only while a cache exists.
					boolean cacheInvalidated = !currCacheMark.equals(cfg.seachCacheBuiltFor);
					boolean buildRequired = (cacheInvalidated || System.currentTimeMillis() >= cfg.searchCacheLastUpdate + 172800000L);
					if (buildRequired && searchCache == null) searchCache = new SearchCache(this);
					if (searchCache != null) if (!searchCache.login(buildRequired)) searchCache=null;
					if (searchCache != null) cfg.searchCacheLastUpdate = System.currentTimeMillis();
					if (searchCache != null) cfg.seachCacheBuiltFor = currCacheMark;
					
					//status
					dateConnected=System.currentTimeMillis();
					if (se.Exists("COMPANYNAME")) 
						companyName=se.Get("COMPANYNAME");
					else
						companyName=rc.str(UCMobileRCBase.IDS_COMPANY);
					setProgress(rc.str(UCMobileRCBase.IDS_STA_INITIALIZING));
					// Gives initialization 30 seconds. If the session is still logged in but not
					// initialized when the task fires, the socket is closed with a timeout. The
					// task first checks that it is still the current one, so an earlier login's
					// task cannot affect a later login.
					taskCheckInitialized=new TimerTask() {
						@Override
						public void run() {
							UncaughtExHandler.set(Rt.this);
							if (taskCheckInitialized == this) {
								taskCheckInitialized=null;
								if (loggedIn && !initialized && threadSocket != null) {
									//initialization timeout
									try {
										UcLog.d("UC.Rt", "Client-server init is timed out");
										threadSocket.ForceDisconnect(rc.str(UCMobileRCBase.IDS_DISCONNECTED_TIMEOUT));
									} catch (Exception ex) { }
								}
							}
							cancel();
						}
					};
					timerShared.schedule(taskCheckInitialized, 30000);			
					
					//unread message counters
					try { newMessages = Integer.parseInt(se.Get("UNREADMSG")); } catch (Exception ex) { }
					// UNREADBYTYPE lists the text, voice and fax counts separated by semicolons.
					// Negative counts become 0 and the total is recomputed. Example: 3;-1;2 gives
					// text 3, voice 0, fax 2 and a total of 5. A malformed list keeps the
					// UNREADMSG total.
					String ubt=se.Get("UNREADBYTYPE");
					if (ubt != null && ubt.length() > 0) {
						String[] xub=ubt.split(";");
						if (xub.length >= 3) {
							try {
								int xtext  = Integer.parseInt(xub[0]);
								int xvoice = Integer.parseInt(xub[1]);
								int xfax   = Integer.parseInt(xub[2]);
								newText  = xtext  > 0 ? xtext  : 0;
								newVoice = xvoice > 0 ? xvoice : 0;
								newFax   = xfax   > 0 ? xfax   : 0;
								newMessages = newVoice + newFax + newText;
							} catch (Exception ex) { }
						}
					}
					
					//timeline
					umst.mailboxId = Long.parseLong(se.Get("MBXID"));
					// Each combination of company, mailbox and server gets its own timeline,
					// identified by a number mixed from their hashes and the mailbox id. The
					// previous timeline is passed in.
					timeline = Timeline.getTimeline(this, this, Long.reverseBytes(se.Get("CPY").hashCode()) ^ umst.mailboxId ^ cfg.umstServer.hashCode(), timeline);

					//add me to cache
					UCContactRuntime me=new UCContactRuntime();
					me.MailboxID=umst.mailboxId;
					me.Mailbox=umst.getMbx();
					me.LoggedIn=true;
					
					allowLantalk="0".equals(se.TryGet("LANTALK","0")) ? false : true;
					me.AllowLantalk=allowLantalk;
					// Each field is optional, and a missing or unparsable one leaves the default.
					// An AVAILABLE value of 0 marks the own mailbox available.
					try { me.Availability="0".equals(se.Get("AVAILABLE")); } catch (Exception ex) { };
					try { me.LocationID=Long.parseLong(se.Get("LOCATIONID")); } catch (Exception ex) { };
					try { me.LocationType=Integer.parseInt(se.Get("LOCATIONTYPE")); } catch (Exception ex) { };
					try { me.LocationName=se.Get("LOCATIONNAME"); } catch (Exception ex) { };
					me.LocationName=UCLocation.TranslateLocation(me.LocationType, me.LocationName,rc);
					me.PhoneStatus = 1;
					// The cache restarts holding only the user's own mailbox.
					mailboxes=new Vector<UCContactRuntime>();
					me=cacheMailbox(me);
					
					timeline.addPresenseSelf(UniListItem.translateMailboxColor(me), true);
					timeline.save();
					// Chats are kept when the same mailbox logs in again and replaced for a
					// different one.
					if (conversationsForId != umst.mailboxId) { conversationsForId = umst.mailboxId; conversations=new Vector<Conversation>(); }
					
					//status
					svcWeLink=false;
					initialized=false;
					loggedIn=true;
					loggedInTime=System.currentTimeMillis();
					gotMbx=false;
					title=se.Get("MBX") + "@" + se.Get("CPY");	
					// The first login of a run enables reconnection and later shows the tracking
					// notice. Any later login suppresses the notice.
					if (reconnectionPossible) {
						suppressSpatialTrackingNotification=true;
					} else {
						suppressSpatialTrackingNotification=false;
						reconnectionPossible=true;
					}
					sessionId=se.Get("SERVERTIME");
					// The smart-call session is the server time plus the local clock, so each
					// login gets a new one. The origin joins company, mailbox, id and session with
					// semicolons, in the order onVoIPXCommand parses.
					smartCalls.VoIPXSessionId=sessionId + "-" + System.currentTimeMillis();
					smartCalls.VoIPXDestMyMailbox=umst.mailboxId + ";";
					smartCalls.VoIPXDestMyMailboxSession=smartCalls.VoIPXDestMyMailbox + smartCalls.VoIPXSessionId;
					smartCalls.VoIPXOrigin=umst.getCpy() + ";" + umst.getMbx() + ";" + umst.mailboxId + ";" + smartCalls.VoIPXSessionId;
					
					//reformat own phone number
					reformatOwnPhoneNumber();
					reportInCallState(true);
					
					// The own mailbox is fetched first, so the first GETMBXOK names the user. The
					// requests that follow fill phones, locations, groups and services, and
					// GROUPSFINISHED completes initialization.
					umst.UCGetMailbox(umst.getMbx());
					
					//initialization command dispatch
					umst.UCGetInstallPath();
					umst.UCGetAllPhones();
					umst.UCGetAllLocations();
					umst.UCGetGroups();
					umst.UCGetServices();
					
					//spatial tracking
					spatialTracking = !"0".equals(se.TryGet("POSITION", "0"));
					UcLog.d("UC.Rt", "Spatial tracking: " + spatialTracking);
					
					//oem
					String oem = se.TryGet("OEM", "0");
					if (!oem.equals(cfg.oem)) {
						cfg.oem = oem; cfg.save();
						UcLog.i("UC.Rt", "New OEM: " + oem);
					}
					
					//own location
					handleLocationChange(se);
					return;
				}
				else if (msg.equals("WRONGPASSWORD")) {
					msg=rc.str(UCMobileRCBase.IDS_DISCONNECTED_SERVER_CREDENTIALS); //wrong password
					cfg.widgetDisabled=false;
					cfg.save();
				}
				else if (msg.equals("PASSWORDCHANGEREQUIRED")) {
					passwordChangeRequired=true;
					userNameReported=se.TryGet("USERNAME",null);
					msg=rc.str(UCMobileRCBase.IDS_PASSWORD_CHANGE_REQUIRED); //password change required
				}
				else if (msg.equals("PASSWORDCHANGED")) {
					passwordChangeRequired=true;
					msg=rc.str(UCMobileRCBase.IDS_PASSWORD_CHANGE_REQUIRED); //new password required
				}
				else if (msg.equals("MAILBOXNOTEXIST")) {
					msg=rc.str(UCMobileRCBase.IDS_DISCONNECTED_SERVER_CREDENTIALS); //wrong password
				}
				else if (msg.equals("INVALIDVERSION")) {
					msg=rc.str(UCMobileRCBase.IDS_ERR_INVALIDVER); //version does not match
				}
				else if (msg.equals("INVALIDPARAMS")) {
					msg=rc.str(UCMobileRCBase.IDS_DISCONNECTED_SERVER_CREDENTIALS); //wrong password
				}
				else {
					msg=rc.str(UCMobileRCBase.IDS_ERR_WITHSTATUS) + msg; //unknown response from server
				}
				
				//disconnect
				reconnectionPossible=false;
				// Any other status disables reconnection, signs out of single sign-on when it is
				// used, and closes the socket with the reason.
				if (cfg.useSso) ActivityAuthSso.signOut(cfg.tmpUcTokenNonPersistent, rt);
				ths.ForceDisconnect(msg);
				return;
			}
			
			if (cmd.equals("VOIPX")) {
				if (!onVoIPXCommand(se)) { UcLog.d("UC.Rt", "Cannot process VoIPX"); }
				return;
			}
			
			if (cmd.equals("PASSWORDCHANGEOK")) {
				// The new password is saved, along with a new username if one was given, and login
				// is then retried.
				cfg.userPassword=newPasswordToSet;
				if (newUsernameToSet != null && newUsernameToSet.length() > 0) cfg.userMailbox = newUsernameToSet;
				cfg.save();
				newPasswordToSet=null;
				newUsernameToSet=null;
				
				//re-connect
				doUmstLogin();
				return;
			}
			
			if (cmd.equals("PASSWORDCHANGECANCEL")) {
				passwordChangeRequired=true;
				ths.ForceDisconnect(rc.str(UCMobileRCBase.IDS_CANT_CHANGE_PASSWORD)); //admin canceled password change
				return;
			}
			
			if (cmd.equals("LOGGEDOUT")) {
				UcLog.d("UC.Rt", "Server reports 'logged out'");
				setLoggedOut();
				pictureLoaderShutdown();
				if (searchCache != null) searchCache.logout();
				threadSocket.ForceDisconnect("Logged out");
				return;
			}
			
			if (cmd.equals("MWION")) {
				// An MWION within five seconds of login counts as initial state. The first MWION
				// while logged in records the timeline entry and tells the screens, and continues
				// to the popup only when MWI notices are on.
				long sinceLoggedIn = System.currentTimeMillis()-loggedInTime;
				if (sinceLoggedIn > 0 && sinceLoggedIn < 5000) load=true;
				if (!mwi) {
					mwi=true;
					if (loggedIn) {
						UCContactRuntime me=getMailboxById(umst.mailboxId);
						timeline.addMwi(UniListItem.translateMailboxColor(me), mwi);
						uiStackSendMessage(new MessageMwiChanged(mwi));
						//continue with the new message notification below
						if (cfg.ntfMwi) break process;
					}
				}
				return;
			}
			
			if (!loggedIn) {
				UcLog.w("UC.Rt", "Ignored (not logged in): " + cmd);
				return;
			}
				
			if (cmd.equals("LISTCALLSTARTED")) {
				// An empty total counts as 0.
				String sz = se.Get("TOTALSIZE"); long l = sz!= null && sz.length() > 0 ? Long.parseLong(sz)  :  0;
				uiStackSendMessage(ScrCallHistory.MessageTotal.get(l));
				return;
			}
			
			if (cmd.equals("LISTCALLITEM")) {
				uiStackSendMessage(ScrCallHistory.MessageItem.get(new UCResponse_LISTCALLITEM(se,rc)));
				return;
			}
			
			if (cmd.equals("LISTCALLFINISHED")) {
				uiStackSendMessage(ScrCallHistory.MessageFinish.get());
				return;
			}
			
			if (cmd.equals("SCHMBXFAILED")) {
				umst.UCSearchMailboxDone();
				return;
			}
			
			// Search results go to the connector's handler when one is waiting, and to the screens
			// otherwise.
			if (cmd.equals("SCHMBXOK")) {
				if (!umst.UCSearchMailboxHasHandler()) {
					uiStackSendMessage(new MessageSearchMailboxCount(Long.parseLong(se.Get("TOTALSIZE"))));
				}
				return;
			}
			
			if (cmd.equals("SCHMBXITEM")) {
				UCContactRuntime mbx=new UCResponse_MBXITEM(se,rc);
				if (searchCache != null) searchCache.updateSearchCacheWithMailbox(mbx.MailboxID, mbx.toString());
				if (umst.UCSearchMailboxHasHandler()) umst.UCSearchMailboxAdd(mbx); else uiStackSendMessage(new MessageSearchMailboxItem(mbx));
				return;
			}
			
			if (cmd.equals("SCHMBXFINISHED")) {
				if (!umst.UCSearchMailboxHasHandler()) uiStackSendMessage(new MessageSearchMailboxFinished());
				umst.UCSearchMailboxDone();
				return;
			}
			
			// Group positions arrive as a started line, one line per member and a finished line.
			// The message collects them and is sent only when the finished group id matches the
			// started one.
			if (cmd.equals("POSITIONSINGROUPSTARTED")) {
				messageGeoGroup=null;
				String sz; Long grId=null;
				sz = se.TryGet("GROUPID", ""); if (sz.length() > 0) grId=Convert.tryParseLong(sz, null);
				if (grId != null) messageGeoGroup = new MessageGeoGroup(grId);
				return;
			}
			
			if (cmd.equals("POSITIONSINGROUPFINISHED")) {
				String sz; Long grId=null;
				sz = se.TryGet("GROUPID", ""); if (sz.length() > 0) grId=Convert.tryParseLong(sz, null);
				if (grId != null && messageGeoGroup != null && grId.longValue() == messageGeoGroup.groupId) {
					uiStackSendMessage(messageGeoGroup);
					messageGeoGroup = null;
				}
				return;
			}
			
			if (cmd.equals("MAILBOXPOSITION") || cmd.equals("POSITIONSINGROUP")) {
				boolean inGroup = cmd.equals("POSITIONSINGROUP");
				// POSITION holds id;latitude;longitude;accuracy;UTC time. With fewer than five
				// fields only the id is kept; the rest stay empty and accuracy stays 0.
				String pos[] = StringExt.Split(se.Get("POSITION"),';');
				Long id = pos.length > 0 ? Convert.tryParseLong(pos[0], null) : null;
//                    MAILBOXID                       +
//                    LATITUDE                        +
//                    LONGITUDE                       +
//                    HORIZONTALACCURACY              +
//                    UTCDATETIME                     +
				if (id != null) {
					Double  lat  = null;
					Double  lon  = null;
					Float   acc  = 0.0f;
					Date    time = null;
					if (!(pos.length < 5)) {
						lat  = Convert.tryParseDouble(pos[1], null);
						lon  = Convert.tryParseDouble(pos[2], null);
						acc  = Convert.tryParseFloat (pos[3], null);
						time = StringExt.UCDateToDate(pos[4],false,TimeZone.getTimeZone("UTC"));
					}
					if (inGroup) {
						if (messageGeoGroup != null) {
							Long grId=null;
							String sz; sz = se.TryGet("GROUPID", ""); if (sz.length() > 0) grId=Convert.tryParseLong(sz, null);
							if (grId != null && grId.longValue() == messageGeoGroup.groupId) messageGeoGroup.add(id, lat, lon, acc, time);
						}
					} else {
						uiStackSendMessage(new MessageGeoMailbox(id, lat, lon, acc, time));
					}
				}
				return;
			}
						
			if (cmd.equals("GETMBXFAILED")) {
				umst.UCGetMailboxDone(null);
				return;
			}
			
			if (cmd.equals("GETMBXOK")) {
				// Each fetched mailbox updates the search cache, fixes the timeline entries for
				// its number, and is merged into the cache. A waiting handler receives the cached
				// copy instead of the screens.
				UCContactRuntime ctRt=new UCResponse_MBXITEM(se,rc);
				
				if (!gotMbx) {
					gotMbx=true;
					umst.setName(ctRt.FirstName, ctRt.LastName, ctRt.toString());
				}
				if (searchCache != null) searchCache.updateSearchCacheWithMailbox(ctRt.MailboxID, ctRt.toString());
				
				//timeline fix-up name
				timeline.fixMbxByNumber(ctRt.Mailbox, ctRt.MailboxID);

				UCContactRuntime cached=cacheMailbox(ctRt);
				if (!umst.UCGetMailboxHasHandler()) uiStackSendMessage(new MessageMailboxChanged(cached));
				umst.UCGetMailboxDone(cached);
				return;
			}
			
			if (cmd.equals("DELCONTACTCANCEL")) { return; }
			
			if (cmd.equals("DELCONTACTOK")) {
				long grId = Long.parseLong(se.Get("GROUPID"));
				long ctId = Long.parseLong(se.Get("CONTACTID"));
				
				UCGroup gr=getGroupById(grId);
				UCContactRuntime ctRt=getMailboxById(ctId);			
				if (gr != null && ctRt != null) {
					mailboxesInGroups.get(gr).remove(ctRt);
					// Removing a contact also prunes mailboxes left in no group.
					cacheValidate();
					uiStackSendMessage(new MessageGroupMailboxRemoved(gr, ctRt));
				}
				return;
			}
			
			if (cmd.equals("ADDCONTACTOK") || cmd.equals("ADDCONTACTCANCEL")) {
				boolean ok = cmd.equals("ADDCONTACTOK");
				long grId = Long.parseLong(se.Get("GROUPID"));
				long ctId = Long.parseLong(se.Get("CONTACTID"));
				
				UCContactRuntime ctRt=getMailboxById(ctId);
				// A contact not yet cached is looked up among the mailboxes waiting to be added,
				// newest first.
				if (ctRt == null) { for (int i=mailboxesToAdd.size()-1; i>=0; i--) { if (mailboxesToAdd.get(i).MailboxID == ctId) { ctRt=mailboxesToAdd.get(i); break; } } }
				if (!ok || ctRt==null) {
					String txt = rc.str(429) + (ctRt == null ? "" : "\n" + ctRt.toString()); //failed to add mailbox
					ntf().showToast(true, txt, image(this,R.drawable.nw_delete32));
				} else {
					UCGroup gr=getGroupById(grId);
					if (gr != null) {
						UCContactRuntime cached=cacheMailbox(ctRt);
						mailboxesInGroups.get(gr).add(cached);
						uiStackSendMessage(new MessageGroupMailboxAdded(gr, cached));
						umst.UCGetMailbox(cached.Mailbox);
					}
				}
				return;
			}
			
			if (cmd.equals("SETCURRENTLOCATIONFAILED")) {
				ntf().showToast(false, rc.str(UCMobileRC.IDS_ERR_SETLOCATFAILED), R.drawable.error);
				// the screens follow the location the server keeps
				umst.UCGetCurrentLocation();
				return;
			}
			if (cmd.equals("SETCURRENTLOCATIONOK")) {
				// -- nothing to do --
				return;
			}
			
			if (cmd.equals("LOCATIONCHANGED")) {
				long contactId = Long.parseLong(se.Get("CONTACTID"));
				// Only changes to the own mailbox are applied.
				if (contactId == umst.mailboxId) handleLocationChange(se);
				return;
			}
			
			if (cmd.equals("CONTACTSSTARTED")) {
				UCGroup ug=getGroupById(Long.parseLong(se.Get("GROUPID")));
				// Starts or replaces the group's member list. CONTACTS lines then add members, and
				// an error on a single line is skipped.
				mailboxesInGroups.put(ug, new Vector<UCContactRuntime>());
				return;
			}
			
			if (cmd.equals("CONTACTS")) {
				long ugId=Long.parseLong(se.Get("GROUPID"));
				try {
					UCContactRuntime cachedMailbox=cacheMailbox(new UCResponse_MBXITEM(se,rc));
					if (searchCache != null) searchCache.updateSearchCacheWithMailbox(cachedMailbox.MailboxID, cachedMailbox.toString());
					UCGroup g=getGroupById(ugId);
					mailboxesInGroups.get(g).add(cachedMailbox);
				} catch (Exception e) { ; }
				return;
			}
			
			if (cmd.equals("CONTACTSFINISHED")) {
				long ugId=Long.parseLong(se.Get("GROUPID"));
				uiStackSendMessage(new MessageGroupContactsPumped(ugId));
				return;
			}
			
			if (cmd.equals("DELGROUPOK")) {
				cacheValidate();
				return;
			}
			
			if (cmd.equals("LOCATIONPHONESSTARTED")) {
				phonesLocation=new Vector<UCLocationPhone>();				
				return;
			}
			
			if (cmd.equals("LOCATIONPHONE")) {
				UCLocationPhone locPhone=new UCLocationPhone(se);
				phonesLocation.add(locPhone);				
				return;
			}
			
			if (cmd.equals("LOCATIONPHONESFINISHED")) {
				uiStackSendMessage(new MessageLocationPhones());		
				return;
			}
			
			if (cmd.equals("LOCATIONSSTARTED")) {
				locations=new Vector<UCLocation>();
				return;
			}
			
			if (cmd.equals("LOCATION")) {
				UCLocation location=new UCLocation(se);
				location.LocationName=UCLocation.TranslateLocation(location.LocationType, location.LocationName, rc);
				locations.add(location);
				return;
			}
			
			if (cmd.equals("LOCATIONSFINISHED")) {				
				return;
			}
			
			if (cmd.equals("GROUPSSTARTED")) {
				groups=new Vector<UCGroup>();
				mailboxesInGroups=new Hashtable<UCGroup,Vector<UCContactRuntime>>();
				return;
			}
			
			if (cmd.equals("GROUPS")) {
				//groups come as <group><group>...
				String buf="";
				String lst=se.Get("GROUPS");
				// Groups arrive as <...><...>. Each '<' empties the buffer, and each '>' builds a
				// group from what was collected. A group named ### becomes the pinned group with a
				// localized name.
				for (int i=0, xlen=lst.length(); i<xlen; i++) {
					char z=lst.charAt(i);
					if (z == '<') { buf = ""; continue; }
					else if (z == '>') {
						UCGroup g=new UCGroup(buf);
						if ("###".equals(g.Name)) {
							g.Name=rc.str(UCMobileRCBase.IDS_GEN_PINNED);
							g.Pinned=true;
						}
						groups.add(g);
					}
					buf += z;
				}
				return;
			}
			
			if (cmd.equals("GROUPSFINISHED")) {
				// Pinned groups sort first, then by name ignoring case, with a missing name
				// treated as empty.
				Collections.sort(groups, new Comparator<UCGroup>() {
					@Override
					public int compare(UCGroup lhs, UCGroup rhs) {
						if (lhs.Pinned != rhs.Pinned) return lhs.Pinned ? -1 : 1;
						String txt1 = lhs.Name;
						String txt2 = rhs.Name;
						if (txt1 == null) txt1 = "";
						if (txt2 == null) txt2 = "";
						return txt1.compareToIgnoreCase(txt2);
					}});
				for (int i=0; i<groups.size(); i++) {
					UCGroup ug=groups.get(i);
					// Members of every group are requested, up to 2000 each, sorted by mailbox
					// number, before initialization is marked finished. Member lists can therefore
					// still be filling when the main screen appears.
					umst.UCGetContactsInGroup(ug.Id, UCConst.SortBy.MailboxNumber, true, 1, 2000);
				}
				finishInitialization();
				return;
			}
			
			if (cmd.equals("ALLPHONESSTARTED")) {
				phones=new Vector<UCLocationPhone>();				
				return;
			}
			
			if (cmd.equals("ALLPHONES")) {
				UCLocationPhone locPhone=new UCLocationPhone(se);
				phones.add(locPhone);				
				return;
			}
			
			if (cmd.equals("ALLPHONESFINISHED")) {				
				return;
			}
			
			if (cmd.equals("LISTMBXOK")) {
				MessageMbxListStarted m=new MessageMbxListStarted();
				m.company=Integer.parseInt(se.Get("CPY"));
				m.depId=Long.parseLong(se.Get("DEPARTID"));
				m.chunkSiz=Integer.parseInt(se.Get("CHUNKSIZE"));
				m.totalSiz=Integer.parseInt(se.Get("TOTALSIZE"));				
				uiStackSendMessage(m);
				return;
			}
			
			if (cmd.equals("LISTMBXITEM")) {
				UCContactRuntime ctRt=new UCResponse_MBXITEM(se,rc);
				if (searchCache != null) searchCache.updateSearchCacheWithMailbox(ctRt.MailboxID, ctRt.toString());
				uiStackSendMessage(new MessageMbxListItem(ctRt));
				return;
			}
			
			if (cmd.equals("LISTMBXFINISHED")) {
				uiStackSendMessage(new MessageMbxListFinished());
				return;
			}
			
			if (cmd.equals("DEPARTMENTSSTARTED")) {
				return;
			}
			
			if (cmd.equals("DEPARTMENTS")) {
				UCDepartment dep=new UCDepartment(se);
				// Appends to the list already stored for the parent id.
				Long key=new Long(dep.ParentId);
				departments.get(key).add(dep);
				return;
			}
			
			if (cmd.equals("DEPARTMENTSFINISHED")) {					
				uiStackSendMessage(new MessageDepartmentsFinished());
				return;
			}
			
			if (cmd.equals("RENAMEGROUPOK")) {
				long ugId=Long.parseLong(se.Get("GROUPID"));
				String groupName=se.Get("GROUPNAME");
				UCGroup ug=getGroupById(ugId);
				if (ug != null) ug.Name=groupName;
				uiStackSendMessage(new MessageGroupRenamed(ugId,groupName,ug));
				return;
			}
			
			if (cmd.equals("RENAMEGROUPCANCEL")) {
				ntf().showToast(true, rc.str(425), image(this, R.drawable.nw_delete32));
				return;
			}
			
			if (cmd.equals("HANGUP")) {
				try {
					// A hangup closes the callback banner on its own UI thread and shows a toast.
					final ActivityBanner actBanner = callbackBanner; callbackBanner=null;
					if (actBanner != null) actBanner.runOnUiThread(new Runnable() { @Override public void run() { actBanner.doFinish(); } });
				} catch (Exception ex) { }
				ntf().showToast(true, rc.str(424), image(this, R.drawable.nw_calls_finished));
				return; 
			}
			
			if (cmd.equals("INSTALLPATH")) {
				// Only the first reply after login sets the server time.
				if (!callHistorySent) {
					callHistorySent=true;
					Date serverTime=StringExt.UCDateToDate(se.Get("SERVERTIME"),false);
					umst.timeServerSet(serverTime);
				}
				return; 
			}
			
			if (cmd.equals("URGMESSAGE") || cmd.equals("NEWMESSAGE")) {
				boolean urgent=cmd.equals("URGMESSAGE");
				String subject=se.Get("SUBJECT");
				String sender=se.Get("SENDER");
				String msgId=se.Get("MSGID");
				
				//timeline
				UCContactRuntime me=getMailboxById(umst.mailboxId);
				timeline.addEmailMessage(UniListItem.translateMailboxColor(me), msgId, subject, sender, urgent);
				
				//UI
				newVoice=Integer.parseInt(se.Get("NEWVOICE"));
				newFax=Integer.parseInt(se.Get("NEWFAX"));
				newText=Integer.parseInt(se.Get("NEWTEXT"));
				newMessages=newVoice+newFax+newText;
				uiStackSendMessage(new MessageMessageCountersChanged(newVoice,newFax,newText));
				return;
			}
			
			if (cmd.equals("MWIOFF")) {
				if (mwi) {
					mwi=false;
					
					UCContactRuntime me=getMailboxById(umst.mailboxId);
					timeline.addMwi(UniListItem.translateMailboxColor(me), mwi);
					
					uiStackSendMessage(new MessageMwiChanged(mwi));
				}
				return;
			}
			
			if (cmd.equals("ADDGROUPOK")) {
				UCGroup ug=new UCGroup();
				ug.Id=Long.parseLong(se.Get("GROUPID"));
				ug.Number=se.Get("GROUPNUMBER");
				ug.Name=se.Get("GROUPNAME");
				// A nonzero NOTIFICATION value turns on notices for the new group.
				ug.Notification=Long.parseLong(se.Get("NOTIFICATION")) != 0 ? true : false;
				if ("###".equals(ug.Name)) { ug.Name=rc.str(UCMobileRCBase.IDS_GEN_PINNED); ug.Pinned=true; }
				groups.add(ug);
				mailboxesInGroups.put(ug, new Vector<UCContactRuntime>());
				uiStackSendMessage(new MessageGroupCreation(ug));
				return;
			}
			
			if (cmd.equals("ADDGROUPCANCEL")) {
				uiStackSendMessage(new MessageGroupCreation(null));
				return;
			}
									
			if (cmd.equals("LANMSGINVALID")) {
				UCContactRuntime mbx=getMailboxByNumber(se.Get("MBX"));
				ConversationMessageLantalkSendError item=new ConversationMessageLantalkSendError(this);
				item.text=rc.str(621);
				if (mbx != null) {
					Conversation cc=ConversationFactory.get(this, mbx, true);
					cc.messages.add(item);
					uiStackSendMessage(MessageConversationUpdated.create(cc));
					ConversationUiFactory.tryToShow(mbx, this, false, false);
				}
				ntf().showToast(true, rc.str(621), image(this,R.drawable.nw_delete32));
				return;
			}
			
			if (cmd.equals("LANMSGECHO")) {
				ConversationMessageLantalkOutgoing item=new ConversationMessageLantalkOutgoing(this);
				// This is the echo of a message the user sent. Any SMS value other than 0 marks it
				// as sent by SMS, and an unknown recipient is cached bare and then fetched.
				item.smsUsed="0".equals(se.TryGet("SMS","0")) ? false : true;
				String othersNumber=se.Get("MBXTO");
				UCContactRuntime mbx=getMailboxByNumber(othersNumber);
				if (mbx == null) {
					final UCContactRuntime bareMbx=new UCContactRuntime();
					bareMbx.Mailbox=othersNumber;
					bareMbx.LocationType=-1;
					bareMbx.LoggedIn=!item.smsUsed;
					bareMbx.FirstName="";
					bareMbx.LastName="";
					mbx=cacheMailbox(bareMbx);
					umst.UCGetMailbox(mbx.Mailbox);
				}
				item.otherParty=mbx.getFriendlyName();
				item.text=se.Get("MSGTEXT");
				while (item.text.indexOf('\r') != -1) item.text=item.text.replace("\r",""); //strip carriage returns
				item.parseGeoMessage(false);
				timeline.addChatMessage(UniListItem.translateMailboxColor(mbx), mbx.MailboxID, mbx.Mailbox, mbx.getFullName(), false, item.text);
				Conversation cc=ConversationFactory.get(this, mbx, true);	
				cc.messages.add(item);
				uiStackSendMessage(MessageConversationUpdated.create(cc));
				return;
			}
			
			if (cmd.equals("LANMSG")) {
				// Sound and vibration play only when chat notices are on and no phone call is
				// running.
				boolean vibro =false;
				int sound=0;
				if (cfg.ntfLantalk) {
					if (!tel.isInCall()) {
						vibro=true;
						sound=R.raw.lantalk;
					}
					else UcLog.d("UC.Rt", "In call so no vibro and 'lantalk' sound");
				}
				String othersNumber=se.Get("MBXFROM");
				UCContactRuntime mbx=getMailboxByNumber(othersNumber);
				if (mbx == null) {
					final UCContactRuntime bareMbx=new UCContactRuntime();
					bareMbx.Mailbox=othersNumber;
					bareMbx.LocationType=-1;
					bareMbx.LoggedIn=true;
					bareMbx.FirstName=se.Get("FNAME");
					bareMbx.LastName=se.Get("LNAME");
					mbx=cacheMailbox(bareMbx);
					umst.UCGetMailbox(mbx.Mailbox);
				}
				ConversationMessageLantalkIncoming item=new ConversationMessageLantalkIncoming(this);
				item.otherParty=mbx.getFriendlyName();
				item.text=se.Get("MSGTEXT");
				while (item.text.indexOf('\r') != -1) item.text=item.text.replace("\r",""); //strip carriage returns
				item.parseGeoMessage();
				timeline.addChatMessage(UniListItem.translateMailboxColor(mbx), mbx.MailboxID, mbx.Mailbox, mbx.getFullName(), true, item.text);
				Conversation cc=ConversationFactory.get(this, mbx, true);	
				cc.messages.add(item);
				// The unread count grows only when the conversation is not on top.
				boolean isOnTop = ConversationUiFactory.isOnTop(cc, this);
				if (!isOnTop) cc.unread++;
				uiStackSendMessage(MessageConversationUpdated.create(cc));
				Bitmap img = getImage(1, String.valueOf(mbx.MailboxID), 2, false, null, null, null);
				// In the background, a notification opens the chat through an action carrying the
				// mailbox number. In the foreground, a toast is shown unless the chat is already
				// visible.
				if (!isForeground()) {
					Intent ia = new Intent("com.ralvolio.UCMobile.ACT_CHAT" + mbx.Mailbox, null, this, Rt.class);
					ia.putExtra("com.ralvolio.UCMobile.MBXNO", mbx.Mailbox);
					PendingIntent pi=PendingIntent.getService(this, 0, ia, 0);
					ntfId = ntf().showNotification(ntfId, R.drawable.nw_chat32, img, mbx.toString(), mbx.toString(), item.text, true, false, pi, "msg", vibro, sound);
				} else {
					if (!isOnTop) ntf().showToast(true, mbx.toString() + ":\n" + item.text, img == null ? R.drawable.nw_chat32 : img);
				}
				return;
			}
			
			if (cmd.equals("LOCATIONNOTIFICATION")) {
				UCLocationNotification notification=new UCLocationNotification(se,rc);
				// A notice for the own mailbox refetches the current location. For other
				// mailboxes, a timeline entry is added first. Then, unless location notices are
				// off, the change is applied to the cached entry, screens and widgets, with a
				// toast or notification when that mailbox is set to notify.
				boolean own = notification.mailboxId == umst.mailboxId;
				if (own) umst.UCGetCurrentLocation();
				UCContactRuntime mbx=getMailboxById(notification.mailboxId);
				if (mbx != null) {
					//timeline
					if (!own) {
						String translatedLocation = UCLocation.TranslateLocation(notification.locationType, notification.locationName, rc);
						timeline.addLocationChange(UniListItem.translateMailboxColor(mbx), notification.mailboxId, mbx.Mailbox, mbx.getFullName(), notification.locationId, notification.locationType, translatedLocation);
					}
					//global privileges
					if (protoMobileExtensionsSetup) {
						if (!cfg.protoMobileExtensions.ntfLocation.value) return;
					}
					//UI
					notification.apply(mbx);
					uiStackSendMessage(new MessageMailboxChanged(mbx));
					if (cfg.mailboxCanWorkWithWidget(mbx.MailboxID)) updateWidgets();
					if (cfg.mailboxShouldNotify(mbx.MailboxID)) {
						if (notification.mailboxId != umst.mailboxId) {
							Bitmap img = getImage(1, String.valueOf(mbx.MailboxID), 2, false, null, null, null);
							if (isForeground()) {
								ntf().showToast(true, mbx.toString() + "\n" + notification.locationName, img == null ? imageIdForMailbox(mbx,false) : img);
							} else {
								ntfId = ntf().showNotification(ntfId, imageIdForMailbox(mbx,false), img, mbx.toString(), mbx.toString(), notification.locationName, false, false, getPendingIntentForMailboxId(mbx.MailboxID), "status", false, 0);
							}
						}
					}
				}
				return;
			}
			
			if (cmd.equals("LOGINSTATUSCHANGED")) {
				//global privileges
				if (protoMobileExtensionsSetup) {
					// Online-status notices are dropped entirely when turned off. Otherwise, other
					// mailboxes set to notify raise a toast or notification, and a change in the
					// cached state is applied and announced.
					if (!cfg.protoMobileExtensions.ntfOnline.value) return;
				}
				UCLoginStatusChange notification=new UCLoginStatusChange(se);
				UCContactRuntime mbx=getMailboxById(notification.contactId);
				if (cfg.mailboxShouldNotify(notification.contactId)) {
					if (notification.contactId != umst.mailboxId) {
						Bitmap img = getImage(1, String.valueOf(notification.contactId), 2, false, null, null, null);
						if (isForeground()) {
							ntf().showToast(true, notification.getMailboxDisplayString() + "\n" + rc.str(notification.loggedIn ? UCMobileRCBase.IDS_STA_LOGGEDIN : UCMobileRCBase.IDS_STA_LOGGEDOUT), img == null ? imageIdForOnlineStatus(notification.loggedIn) : img);
						} else {
							ntfId = ntf().showNotification(ntfId, imageIdForOnlineStatus(notification.loggedIn), img, notification.getMailboxDisplayString(), notification.getMailboxDisplayString(), rc.str(notification.loggedIn ? UCMobileRCBase.IDS_STA_LOGGEDIN : UCMobileRCBase.IDS_STA_LOGGEDOUT), false, false, getPendingIntentForMailboxId(notification.contactId), "status", false, 0);
						}
					}
				}
				if(mbx!=null && mbx.LoggedIn!=notification.loggedIn) {
					mbx.LoggedIn=notification.loggedIn;
					uiStackSendMessage(new MessageMailboxChanged(mbx));
					if (cfg.mailboxCanWorkWithWidget(mbx.MailboxID)) updateWidgets();
				}
				return;
			}
			
			if (cmd.equals("NOTIFICATION")) {
				UCNotification notification=new UCNotification(se);
				
				//alarm 0: phone free, 1: phone busy, 2: location
				//global privileges
				boolean drop=false;
				// Alarms 0 and 1 are phone free and phone busy, and 2 is a location change. Phone
				// alarms are dropped when phone notices are off, and location alarms when location
				// notices are off. The timeline still records phone alarms for cached mailboxes
				// even when they are dropped.
				switch (notification.alarm) {
					case 1:
						if (protoMobileExtensionsSetup) {
							if (!cfg.protoMobileExtensions.ntfPhone.value) drop=true;
						}
						break;
					case 0:
						if (protoMobileExtensionsSetup) {
							if (!cfg.protoMobileExtensions.ntfPhone.value) drop=true;
						}
						break;
					case 2:
						if (protoMobileExtensionsSetup) {
							if (!cfg.protoMobileExtensions.ntfLocation.value) drop=true;
						}
						break;
				}
								
				UCContactRuntime mbx=getMailboxById(notification.mailboxId);
				
				//UI notification
				if (!drop) {
					if (mbx != null) {				
						//global status update
						switch (notification.alarm) {
							// Phone status 1 is free and 2 is busy; imageIdForMailboxState shows
							// the call icon for 2 and 3.
							case 0: mbx.PhoneStatus = 1; uiStackSendMessage(new MessageMailboxChanged(mbx)); break;
							case 1: mbx.PhoneStatus = 2; uiStackSendMessage(new MessageMailboxChanged(mbx)); break;
						}
					}
					//UI
					if (cfg.mailboxShouldNotify(notification.mailboxId)) {
						if (notification.mailboxId != umst.mailboxId) {
							String text=notification.notificationText;
							String subtitle = null;
							int icon = -1;
							switch (notification.alarm) {
								case 0  : subtitle=rc.str(UCMobileRCBase.IDS_NTF_ONHOOK); icon=R.drawable.nw_calls_finished; break;
								case 1  : subtitle=rc.str(UCMobileRCBase.IDS_NTF_OFFHOOK); icon=R.drawable.nw_calls_connected; break;
								case 2  : subtitle=rc.str(UCMobileRCBase.IDS_NTF_LOCATION); icon=R.drawable.nw_map32; break;
								default : subtitle=rc.str(UCMobileRCBase.IDS_NOTIFICATION); icon=R.drawable.nw_events32; break;
							}
							Bitmap img = getImage(1, String.valueOf(notification.mailboxId), 2, false, null, null, null);
							if (isForeground()) {
								ntf().showToast(true, subtitle + "\n" + text, img == null ? icon : img);
							} else {
								ntfId = ntf().showNotification(ntfId, icon, img, text, subtitle, text, false, false, getPendingIntentForMailboxId(notification.mailboxId), "status", false, 0);
							}
						}
					}
				}
				
				//timeline
				if (mbx != null) {
					switch (notification.alarm) {
						case 0:
						case 1:
							timeline.addPhoneStatus(UniListItem.translateMailboxColor(mbx), notification.mailboxId == umst.mailboxId, notification.mailboxId, mbx.Mailbox, mbx.getFullName(), notification.alarm == 1);
							break;
					}
				}
				return;
			}

			if (cmd.equals("LANMSGTYPESTARTED") || cmd.equals("LANMSGTYPESTOPPED")) {
				boolean dropTypingNotification=false;
				if (protoMobileExtensionsSetup) {
					if (!cfg.protoMobileExtensions.ntfTyping.value) dropTypingNotification=true;
				}
				if (dropTypingNotification) return;
				UCLanMsgTypingNotification notification=new UCLanMsgTypingNotification(se);
				// Only a typing start in the foreground produces a toast; typing stops are
				// ignored.
				if (notification.isTyping) {
					UCContactRuntime mbx=getMailboxByNumber(notification.mailbox);
					Bitmap img = mbx == null || mbx.MailboxID == 0 ? null : getImage(1, String.valueOf(mbx.MailboxID), 2, false, null, null, null);
					if (isForeground()) {
						ntf().showToast(true, rc.str(423).replace("%s", notification.getMailboxName()), img == null ? R.drawable.nw_chat32 : img);
					}
				}
				return;
			}

			if (cmd.equals("FORMATEDPHONENUMBER")) {
				// When an activity exists, the formatted number is handed over on its UI thread.
				if (currentActivity != null) {
					currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							umst.formattedNumber(se);
						}
					});
				} else {
					umst.formattedNumber(se);
				}
				return;
			}
			
			if (cmd.equals("PROTO")) {
				// The server supports the extension settings, so the current settings request is
				// sent. Until this line arrives, every extension check is skipped and all notices
				// are shown.
				protoMobileExtensionsSetup=true;
				umst.UCRequestSend(cfg.protoMobileExtensions.umstGetCmd(), false);	
				return;
			}
			
			//unknown command
			System.out.println("Unknown command: " + cmd);
			return;
		} catch (Exception ex) {
			UcLog.e("UC.Rt", "Error while processing command: " + cmd);
			UcLog.e("UC.Rt", "Error : " + ex.toString());
			UcLog.ex(ex);
			ths.ForceDisconnect(rc.str(UCMobileRCBase.IDS_DISCONNECTED_PROTO));
			return;
		}
		
		//new message notification (reached from MWION only)
		try {
			long time = System.currentTimeMillis();
			// A popup is allowed once 5000 ms have passed since dateConnected. For example, with
			// dateConnected=1000, a time of 5999 does not pass and 6000 does. When the clock is
			// earlier than dateConnected, nothing is shown.
			if (dateConnected != 0 && time>=dateConnected && (dateConnected+5000)<=time ) { /* popup notification period */
				// Sound is skipped during a phone call and for initial MWI state; the toast is
				// skipped only for initial MWI state.
				if (!protoMobileExtensionsSetup || cfg.protoMobileExtensions.mwi.value) {
					if (tel.isInCall()) UcLog.d("UC.Rt", "In call so no vibro and 'newmsg' sound");
					else if(!load) ntf().soundVibro(R.raw.newmsg, true,"msg");

					if (!load) ntf().showToast(true, rc.str(421), image(this, R.drawable.nw_events32));
				}
			}
		} catch (Exception ex) { }
	}

	@Override
	public String ThreadSocketBeforeDisconnect(ThreadSocket threadSocket) {
		UcLog.d("UC.Rt", "ThreadSocketBeforeDisconnect");
		
		// Returns the connector's logout command, for the socket to send before closing.
		return umst.LogoutCmd();
	}
	
	/**
	 * Removes the call's timer from both maps under the call manager's lock and cancels it outside
	 * that lock. A call without a timer is ignored.
	 */
	private void stopCallManTimer(CallMan.Call call) {
        TimerTask runner = null;
        
        synchronized (callman) {
        	runner = callmanTimersByCall.remove(call);
        	if (runner != null)
        		callmanCallsByTimer.remove(runner);
        }

        if (runner != null) {
            try {
                runner.cancel();
            } catch (Exception e) {
            }
        }
	}
	
	/**
	 * Replaces any timer for the call. A positive number of seconds schedules a new one on the
	 * shared timer, while zero or less only cancels. The nested stop takes the same lock again,
	 * which Java allows on the same thread.
	 */
	private void setTimerCallMan(CallMan.Call call, int timerS) {
        synchronized(callman) {
            stopCallManTimer(call);

            if (timerS > 0) {
            	try {
                    TimerTask runner = new TimerTask() {
                        @Override
                        public void run() {
                    		UncaughtExHandler.set(Rt.this);

                    		CallMan.Call call = null;
                    		synchronized (callman) {
                    			// The task takes itself out of both maps before running the call.
                    			// A timer that was just replaced or stopped finds nothing and does
                    			// nothing.
                    			call = callmanCallsByTimer.remove(this);
                    			if (call != null) {
                            		callmanTimersByCall.remove(call);
                        		}
							}
                    		
                        	if (call != null) {
                                call.onTimer();
                        	}
                        }                	
                    };

                    timerShared.schedule(runner, timerS * 1000L);

                    callmanTimersByCall.put(call, runner);
                	callmanCallsByTimer.put(runner, call);
                } catch (Exception e) {
                	UcLog.e("UC.Rt", "setTimerCallMan() exception");
                	UcLog.ex(e);
                }
            }
        }
    }
	
	private void onCallEventSoundVibro(int ringer) {
    	if (cfg.ntfNewCall) {
    		if (tel.isInCall()) {
    			UcLog.d("UC.Rt", "We are in call so no vibro/sound");
    		}
    		else {
	    		ntf().soundVibro(ringer, true, "call");
	    	}
    	}
	}

    /**
     * Calls get their own screen only after initialization, and only when the root screen is bound
     * to a control.
     */
    private boolean canShowWorkScreen() {
    	if (initialized) {
    		UCScreen bottom = uiStackBottom();
    		return (bottom != null) && (bottom.boundButton() != null);
    	}
    	return false;
    }

	@Override
	public void onEvent(Object sender, String eventClass, Object eventData) {
		// Handles call-manager events: log lines, fax sounds, call add, remove and update, timers
		// and raw server commands. Outgoing calls are handled only when outbound control is on.
		if (eventClass.equals("LOG"))
        	UcLog.d("UC.Rt", "CallMan: " + eventData);
        else if (eventClass.equals("STATE_FAX"))
        	onCallEventSoundVibro(R.raw.fax_call);
        else if (eventData instanceof CallMan.Call) {
            CallMan.Call call = (CallMan.Call)eventData;

	        if ((!call.outgoing) || cfg.callOutboundControl) {
	            if (eventClass.equals("CALL_ADDED")) {
	            	int ringer = 0;
	            	// Ringing applies only to incoming non-fax calls, and only when call notices
	            	// are on.
	            	if (cfg.ntfNewCall) {
		            	if (call.outgoing) {
			            	UcLog.d("UC.Rt", "Outgoing call so no vibro/sound");
		            	}
		            	else if (!call.isFax()) {
		            		ringer = R.raw.incall;
		            	}
		            	else
	                		UcLog.d("UC.Rt", "Fax call so no vibro/sound");
	            	}
	            	
					uiStackSendMessage(new MessageCallAdded(call));
	            	
	            	if (canShowWorkScreen())
	                	uiStackPush(new ScrNwCall(this, call), true);

	            	String callerName    = ScrNwCalls.getCallDescription(call); 
	    			String callerComment = rc.str(UCMobileRCBase.IDS_CALLMAN_NEW_CALL);
	    			
	            	ntfId = ntf().showNotification(ntfId, ScrNwCalls.getCallImageId(call), null, callerName, callerComment, callerName, true, false, null, "call", (ringer != 0), ringer);

	            	this.timeline.addCall(!call.outgoing, call.remotePhone.ext, call.remotePhone.extType, call.remotePhone.pbxId, call.remoteName, null);
	            } else if (eventClass.equals("CALL_REMOVED")) {
					uiStackSendMessage(new MessageCallRemoved(call));
	            	stopCallManTimer(call);
	            } else if (eventClass.equals("CALL_UPDATE"))
					uiStackSendMessage(new MessageCallUpdate(call));
	        }
        } else if (eventClass.equals("SET_TIMER")) {
            Object[] params = (Object[])eventData;

            setTimerCallMan((CallMan.Call)params[0], (Integer)params[1]);
        } else if (eventClass.equals("UMST_COMMAND")) {
        	String cmd = (String)eventData;
        	
        	umst.UCRequestSend(cmd, false);
        }
	}

	@Override
	public void PhoneFormatResult(String originalPhoneNumber, String digits, String resultPhoneNumber, boolean succeeded, Object tag) {
		UcLog.d("UC.Rt", "PhoneFormatResult() New phone formatting: " + resultPhoneNumber);
		ownPhoneNumberFormatted = resultPhoneNumber;
	}
	
	/**
	 * Tracks one search in progress. tasks counts the outstanding sources; each source calls
	 * onTaskDone when it finishes, and the searcher hears finished when the count reaches zero.
	 * Found mailboxes are kept once per id, and results holds them sorted.
	 */
	public static class SearchRequest implements Umst.IUCSearchMailbox {
		public SearchFlags		flags;
		
		public String			userInput;
		public Object			tagI;
		public Object			tagII;
		public ISearcher		searcher;

		public HashMap<Long, UCContactRuntime> mailboxes = new HashMap<Long, UCContactRuntime>();
		public volatile int tasks = 0;
		public SearchResults results = new SearchResults();
		
		/**
		 * Only new ids are added. When any were added, the list is rebuilt sorted by number length
		 * and then by text, so 99 comes before 100. Every call counts as one completed task, even
		 * when nothing new was found.
		 */
		public void addFoundMailboxes(Vector<UCContactRuntime> foundMailboxes) {
			boolean found = false;
			synchronized (this) {
				for (int i = 0; i < foundMailboxes.size(); i++) {
					UCContactRuntime mailbox = foundMailboxes.get(i);
					if (!this.mailboxes.containsKey(mailbox.MailboxID)) {
						mailboxes.put(mailbox.MailboxID, mailbox);
						found = true;
					}
				}
			}
			// Copied, sorted and stored under the lock, as other sources add to the map concurrently.
			if (found) synchronized (this) {
				Vector<UCContactRuntime> users = new Vector<UCContactRuntime>(mailboxes.values());
				Collections.sort(users, new Comparator<UCContactRuntime>() {
					@Override
					public int compare(UCContactRuntime lhs,
							UCContactRuntime rhs) {
						if (lhs.Mailbox.length() != rhs.Mailbox.length()) {
							return lhs.Mailbox.length() < rhs.Mailbox.length() ? -1 : 1;
						}
						return lhs.Mailbox.compareTo(rhs.Mailbox);
					}
				});
				this.results.mailboxes = users;
			}
			onTaskDone(true);
		}
		
		/**
		 * The callback fires for every completion, with finished true only for the completion that
		 * brings the count to zero.
		 */
		public void onTaskDone(boolean raiseCallback) {
			boolean finish = false;
			synchronized (this) {
				tasks--;
				if (tasks == 0) {
					finish = true;
				}
			}
			if ((null != this.searcher) && raiseCallback) {
				this.searcher.rtOnSearchResults(finish, this.results, this.tagI, this.tagII);
			}
		}
		
		@Override
		public void onSearchMailbox(Vector<UCContactRuntime> mailboxes, Object tag) {
			addFoundMailboxes(mailboxes);
		}
	}

	/**
	 * Splits on single spaces and drops the empty pieces that repeated spaces leave.
	 */
	private Vector<String> searchRequestUserTags(String userInput) {
		String[] tokens = userInput.trim().split(" ");
		Vector<String> words = new Vector<String>();
		for (String w : tokens) {
			if (w.length() != 0) {
				words.add(w);
			}
		}
		return words;
	}
	
	/**
	 * With isFlipHash, the tokens are also tried the other way round, so either order of first and
	 * last name matches.
	 */
	private boolean searchMailboxMatch(String firstName, String lastName, String token1, String token2, boolean isFlipHash) {
		if (searchMailboxMatchInt(firstName, lastName, token1, token2)) {
			return true;
		}
		if (isFlipHash) {
			if (searchMailboxMatchInt(firstName, lastName, token2, token1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A one-character token must begin the name, and a longer token must appear anywhere in it. An
	 * empty token matches anything, but two empty tokens match nothing. Example: j and smi match
	 * first name john and last name smith.
	 */
	private boolean searchMailboxMatchInt(String firstName, String lastName, String token1, String token2) {
		if (0 < token1.length()) {
			if (1 == token1.length()) {
				if (!firstName.startsWith(token1)) {
					return false;
				}
			} else {
				if (!firstName.contains(token1)) {
					return false;
				}
			}
		}
		if (0 < token2.length()) {
			if (1 == token2.length()) {
				if (!lastName.startsWith(token2)) {
					return false;
				}
			} else {
				if (!lastName.contains(token2)) {
					return false;
				}
			}
		}
		if ((0 >= token1.length()) && (0 >= token2.length())) {
			return false;
		}
		return true;
	}

	// Starts search asynchronously
	//
	public void search(String userInput, SearchFlags flags, ISearcher callerImp, Object callerTagI, Object callerTagII) {
		// The request starts with one task held by this method and released by the final
		// onTaskDone, so sources that finish early cannot bring the count to zero before all are
		// started. Without a connector the request is dropped, and the searcher never hears back.
		Umst umst = this.umst;
		Vector<String> userTags = searchRequestUserTags(userInput);
		
		SearchRequest request = new SearchRequest();
		request.tasks++;
		request.userInput = userInput;
		request.flags = flags;
		request.searcher = callerImp;
		request.tagI = callerTagI;
		request.tagII = callerTagII;
		
		if (null == umst)
			return;
		
		synchronized (this.searchRequestQueue) {
			this.searchRequestQueue.add(request);
		}

		// ---------------------------------------------
		// Phone numbers
		if (request.flags.dumbPhones && DataUtil.limitedWith(userInput, "1234567890()+-. ")) {
			// With dumbPhones set, digit-like input becomes a plain phone result at once.
			// Otherwise, with phones set, the server formats it, giving type 1 on success and 2 on
			// failure.
			UCPhoneBase phone = new UCPhoneBase();
			phone.ExtType = 0;
			phone.Extension = userInput;
			phone.PBXNodeID = "";
			synchronized (request) {
				request.results.phones.add(phone);
			}
		} else if (request.flags.phones && DataUtil.limitedWith(userInput, "1234567890()+-. ")) {
			synchronized (request) {
				request.tasks++;
			}
			final SearchRequest req = request;
			umst.PhoneFormat(new PhoneFormatter() {
				
				@Override
				public void PhoneFormatResult(String original, String digits, String formatted, boolean succeeded, Object tag) {
					UCPhoneBase phone = new UCPhoneBase();
					phone.ExtType = succeeded ? 1 : 2; 
					phone.Extension = formatted;
					phone.PBXNodeID = "";
					synchronized (req) {
						req.results.phones.add(phone);
					}
					req.onTaskDone(true);
				}
			}, userInput, userInput, null);
		}

		// ---------------------------------------------
		// Mailbox
		Vector<String> mailboxTasksI = (request.flags.serverMailboxes || request.flags.localMailboxes) ? new Vector<String>(userTags.size() + 1) : null;
		
		// Single token
		String singleToken = null;
		// Only tokens longer than one character become mailbox tasks. A single token gets an empty
		// partner so it still forms one pair, and it is also looked up directly as a mailbox
		// number after a trailing colon is dropped. Example: john smith gives the tasks john and
		// smith.
		if ((request.flags.serverMailboxes || request.flags.localMailboxes)) {
			for (int i = 0; i < userTags.size(); i++) {
				String tag = userTags.get(i);
				if (tag.length() > 1) {
					mailboxTasksI.add(tag);
				}
			}
			if (1 == mailboxTasksI.size()) {
				singleToken = mailboxTasksI.elementAt(0);
				mailboxTasksI.add("");
			}
			if (0 == mailboxTasksI.size()) {
				mailboxTasksI = null;
			}
		}
		final Vector<String> mailboxTasks = mailboxTasksI;
		
		if (null != singleToken) {
			if (singleToken.endsWith(":")) {
				singleToken = singleToken.substring(0, singleToken.length() - 1);
			}
			synchronized (request) {
				request.tasks++;
			}
			umst.UCGetMailbox(singleToken, request, null);
		}
		
		if ((null != mailboxTasks)) {
			Vector<UCContactRuntime> mailboxes = this.mailboxes;
			if (request.flags.localMailboxes && (null != mailboxes)) {
				synchronized (request) {
					request.tasks++;
				}
			
				Vector<String> mailboxTasksLocalized = new Vector<String>(mailboxTasks.size());
				for (int i = 0; i < mailboxTasks.size(); i++) {
					mailboxTasksLocalized.add(mailboxTasks.get(i).toLowerCase());
				}
				
				Vector<UCContactRuntime> foundMailboxes = new Vector<UCContactRuntime>();
				
				// Single token value
				if (null != singleToken) {
					for (int j = 0; j < mailboxes.size(); j++) {
						final UCContactRuntime mailbox = mailboxes.get(j);
						if (singleToken.equals(mailbox.Mailbox)) {
							foundMailboxes.add(mailbox);
						}
					}
				}
				
				// Each pair of tasks is tested against every cached mailbox in both orders. A
				// mailbox can be added several times here; addFoundMailboxes keeps one per id.
				for (int i = 0; i < mailboxTasksLocalized.size() - 1; i++) {
					String iT = mailboxTasksLocalized.get(i);
					for (int j = i + 1; j < mailboxTasksLocalized.size(); j++) {
						String jT = mailboxTasksLocalized.get(j);
						for (int k = 0; k < mailboxes.size(); k++) {
							final UCContactRuntime mailbox = mailboxes.get(k);
							if (searchMailboxMatch(mailbox.FirstName.trim().toLowerCase(), mailbox.LastName.trim().toLowerCase(), iT, jT, true)) {
								foundMailboxes.add(mailbox);
							} 
						}
					}
				}
				request.addFoundMailboxes(foundMailboxes);
			}
			if (request.flags.serverMailboxes) {
				synchronized (request) {
					// Each pair gets two server searches, one per order, so n tasks give n times n
					// minus 1 searches. Example: john and smith give two searches, john as first
					// name with smith as last name, and the reverse. A single token paired with
					// empty also gives two.
					request.tasks += mailboxTasks.size() * (mailboxTasks.size() - 1);
				}
				for (int i = 0; i < mailboxTasks.size() - 1; i++) {
					for (int j = i + 1; j < mailboxTasks.size(); j++) {
						umst.UCSearchMailbox("", UCConst.SortBy.MailboxNumber, true, 1, 500, "", "", mailboxTasks.get(i), mailboxTasks.get(j), false, request, null);
						umst.UCSearchMailbox("", UCConst.SortBy.MailboxNumber, true, 1, 500, "", "", mailboxTasks.get(j), mailboxTasks.get(i), false, request, null);
					}
				}
			}
		}
		// ------------------------------------------
		
		request.onTaskDone(true);
	}
	
	/**
	 * Started in a new task, since the service has no activity of its own.
	 */
	public void showCallBackBanner() {
        try {
            Intent intent = new Intent();
            intent.setClass(this, ActivityBanner.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        } catch (Exception ex) {
        	Log.e("UC.Rt", "showCallBackBanner() " + ex.toString());
        }
    }
	
	// Report UcLog.PreparePeportCallback implementation
	@Override
	public void onPrepareReportResults(Uri fileUri, String errorString) {
		// A null or empty error means the log is ready, so it is mailed. Known errors are replaced
		// by localized texts before the toast.
		if ((null == errorString) || (0 >= errorString.length())) {
			sendReport(fileUri);
		} else {
			// Empty string if succeeded, non-null if failed
			if ("Cannot compress".equals(errorString)) {
				errorString = rc.str(1046);
			} else if ("No logs".equals(errorString)) {
				errorString = rc.str(1045);
			}
	    	String messageText = rc.str(1042) + "\n" + errorString;
	    	ntf().showToast(false, messageText, Integer.valueOf(R.drawable.nw_ajax32_ani));
		}
	}

	/**
	 * Builds a send intent with the log attached and read permission granted, and a subject ending
	 * with the local date and time. A chooser for it is shown in a new task.
	 */
	protected void sendReport(Uri fileUri) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("vnd.android.cursor.dir/email");
		String to[] = {"support@vendor.example"};
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		
		emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		Calendar cal = Calendar.getInstance();
		String subject = rc.str(1041) + " " + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " +cal.get(Calendar.HOUR_OF_DAY) + "-" +cal.get(Calendar.MINUTE) + "-" +cal.get(Calendar.SECOND);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		Intent chooser = Intent.createChooser(emailIntent, rc.str(1040));
		chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		startActivity(chooser);
	}

	/**
	 * Signs out of single sign-on when it is used, marks the disconnect as requested and closes
	 * the socket. With no socket, the exception is swallowed and nothing else happens.
	 */
	public void disconnect() {
		try {
			if (cfg.useSso)
				ActivityAuthSso.signOut(cfg.tmpUcTokenNonPersistent, this);

			disconnectionRequested = true;
			threadSocket.ForceDisconnect("");
		} catch (Exception ex) {
		}
	}
	
		

	public static int imageIdForAvailability(boolean available) { 
		return (available) ? R.drawable.bullet_ball_glass_green_50 : R.drawable.bullet_ball_glass_red_50;
	}

	public static int imageIdForAvailability32(boolean available) { 
		return (available) ? R.drawable.bullet_ball_glass_green : R.drawable.bullet_ball_glass_red;
	}

	public static int imageIdForExtensionType(int phoneType) {
		return (2 == phoneType) ? R.drawable.nw_call32 : R.drawable.nw_locations_office32;
	}

	public static int imageIdForOnlineStatus(boolean online) {
		return online ? R.drawable.nw_people32 : R.drawable.nw_delete32;
	}

	public static int imageIdForOnlineStatus32(boolean online) {
		return online ? R.drawable.nw_people32 : R.drawable.nw_delete32;
	}

	/**
	 * Phone statuses 2 and 3 show the connected icon; every other status shows the finished icon.
	 */
	public static int imageIdForPhoneStatusSimple(int callStatus) {
		switch (callStatus) {
		case 2:
		case 3:
			return R.drawable.nw_calls_connected;
		}
		return R.drawable.nw_calls_finished;
	}
	
	public static int imageIdForSchedule(UCCurrentLocation current) {
		return R.drawable.nw_calendar32;
	}

	public static int imageIdForScheduleFollow() {
		return R.drawable.nw_calendar32;
	}

	/**
	 * Location types not listed here, including user-defined ones, get the unknown icon.
	 */
	public static int newImageIdForLocationType(int type) {
		switch (type)
		{
		case UCLocation.LOCT_INOFFICE:
			return R.drawable.nw_liof24;
	
		case UCLocation.LOCT_LUNCH:
			return R.drawable.nw_llun24;
	
		case UCLocation.LOCT_HOME:
			return R.drawable.nw_lath24;
	
		case UCLocation.LOCT_MEETING:
			return R.drawable.nw_linm24;
	
		case UCLocation.LOCT_AWAYONBUSINESS:
			return R.drawable.nw_laob24;
	
		case UCLocation.LOCT_VACATION:
			return R.drawable.nw_lvac24;
	
		case UCLocation.LOCT_EXTABSENCE:
			return R.drawable.nw_lext24;
	
		case UCLocation.LOCT_TEMPORARY:
			return R.drawable.nw_ltmp24;
	
		case UCLocation.LOCT_MOBILE:
			return R.drawable.nw_lmob24;
	
		case UCLocation.LOCT_REMOTEOFFICE:
			return R.drawable.nw_lrem24;
		}
	
		return R.drawable.nw_lunk24;
	}

	
	
	public boolean canVoip() {
		return false;
	}

	

	public interface ISearcher {
		public void rtOnSearchResults(boolean isFinished, SearchResults results, Object callerTagI, Object callerTagII);
	}
	
	public static class SearchFlags {
		public static SearchFlags mailboxes    = new SearchFlags(true, true, false, false, false, false);
		public static SearchFlags phoneNumbers = new SearchFlags(false, false, false, false, true, false);
		public static SearchFlags dumbPhoneNumbers = new SearchFlags(false, false, false, false, false, true);
		
		public static SearchFlags all          = new SearchFlags(true, true, true, true, true, false);

		/**
		 * The result sets every flag that either argument sets.
		 */
		public static SearchFlags and(SearchFlags t, SearchFlags other) {
			return new SearchFlags(
					t.serverMailboxes || other.serverMailboxes,
					t.localMailboxes || other.localMailboxes,
					t.serverContacts || other.serverContacts,
					t.localContacts || other.localContacts,
					t.phones || other.phones,
					t.dumbPhones || other.dumbPhones
					);
		}
		
		public SearchFlags(boolean serverMailboxes, boolean localMailboxes,
				boolean serverContacts, boolean localContacts,
				boolean phones, 
				boolean dumbPhones) {
			super();
			this.serverMailboxes = serverMailboxes;
			this.localMailboxes = localMailboxes;
			this.serverContacts = serverContacts;
			this.localContacts = localContacts;
			this.phones = phones;
			this.dumbPhones = dumbPhones;
		}
		
		public boolean serverMailboxes;
		public boolean localMailboxes;
		public boolean serverContacts;
		public boolean localContacts;
		public boolean phones;
		public boolean dumbPhones;
	}
	
	public static class SearchResults {
		public List<UCPhoneBase> phones = new Vector<UCPhoneBase>();
		public List<UCContactRuntime> mailboxes = new Vector<UCContactRuntime>();
		public List<Object> contacts = new Vector<Object>();
	}

	/**
	 * Language ids 0 to 6 map to flag images; any other id gives the unknown image.
	 */
	public int langGetResId(int langId)
	{
		switch (langId) {
		case 0:
			return R.drawable.flag_usa_50;
		case 1:
			return R.drawable.flag_spain_50;
		case 2:
			return R.drawable.flag_germany_50;
		case 3:
			return R.drawable.flag_italy_50;
		case 4:
			return R.drawable.flag_netherlands_50;
		case 5:
			return R.drawable.flag_france_50;
		case 6:
			return R.drawable.flag_russia_50;
		}
		return R.drawable.unknown_50;
	}

	public void requestBannerCheck(boolean requestBannerCheck) {
		UcLog.i(this.toString(), "requestBannerCheck() "+ requestBannerCheck);
		this.bannerCheck = requestBannerCheck;
	}

	@Override
	protected boolean preConnectUmstServer() {
		// A requested banner check runs once before the next connect: the flag is cleared and the
		// screens are told the banner address. Returning false pauses the connection until
		// afterBannerCheck continues it.
		if (this.bannerCheck) {
			this.bannerCheck = false;
			String bannerUrl = "https://" + cfg.umstServer + "/uc/banner.html";
			uiStackSendMessage(new MessageBannerCheck(bannerUrl));
			return false;
		}
		return true;
	}
	
	/**
	 * The connection continues whether or not the check succeeded; the result is only logged.
	 */
	public void afterBannerCheck(boolean success) {
		UcLog.i(this.toString(), "afterBannerCheck() canContinue = " + success);
		this.completeConnectUmstServer();
	}

	/**
	 * Every timeline change is broadcast to all screens with one shared message.
	 */
	@Override
	public void onTimelineUpdate(Timeline timeline) {
		uiStackSendMessage(MessageTimelineUpdate.message);
	}
}
