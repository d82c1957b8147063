package com.ralvolio.UCMobile;
import android.util.Base64;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.messages.MessageLocationChanged;
import com.ralvolio.UCMobile.messages.MessageSmartCall;
import com.ralvolio.UCMobile.screens.ScrNwPeople;
import com.ralvolio.UCMobile.screens.ScrNwSmartCall;
import com.ralvolio.UCMobile.smartcalls.SmartCalls;
import com.ralvolio.UCMobile.smartcalls.SmartCalls.UcSmartCall;
import com.ralvolio.UCMobile.smartcalls.SmartCalls.UcSmartCallEndpoint;
import com.ralvolio.UCMobile.smartcalls.SmartCalls.eSmartCallStatus;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.ucobjects.Map;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;
import com.ralvolio.UCMobile.ui.UniListItem;
import com.ralvolio.UCMobile.umst.PhoneFormatter;
import com.ralvolio.UCMobile.umst.Umst;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Main Rt-Object, which provides access to all other components of application */
public class Rt extends UCBaseService implements
	TelephonySubsystem.ICallListener, IEventSubscriber, PhoneFormatter, UcLog.PreparePeportCallback, Timeline.IUpdateListener {
	
	/** Timeline object */
	private Timeline timeline = null;
	
	/** Current active activity of application, or null */
	private volatile ActivityMain currentActivity = null;
	
	public volatile String sessionId = "";
	
	private boolean suppressSpatialTrackingNotification = false;
	
	/** Is WeLink service enabled? */
	public volatile boolean svcWeLink = false;
	
	/** Has application finished initialization?
	 * After initialization, main screen is displayed */
	public volatile boolean initialized = false;
	
	/** Task, which checks that all necessary components have been initialized, and raises initialization process */
	private TimerTask taskCheckInitialized = null;
	
	/** Vector of phones which the mailbox owner have */
	public Vector<UCLocationPhone> phones = null;
	
	/** Vector of mailbox phones for current location.
	 * Queried from server after login, and because of this, may not exist until logged in.
	 * If location is the same as personal location, contains reference to <i>phones</i> */
	public Vector<UCLocationPhone> phonesLocation = null;
	
	/** Vector of geo-locations which the mailbox owner have */
	public Vector<UCLocation> locations = null;
	
	/** Current location of mailbox; queried from server. May be <b>null</b>, if not retrieved yet.
	 */
	public volatile UCCurrentLocation currentLocation = null;
	
	/** Increments each time currentLocation is being assigned.
	 * Used for revision control */
	public volatile int currentLocationAge = 0;
	
	/** Smart calls object */
	public SmartCalls smartCalls = null;
	
	/**
	 * This feeds one fixed CONNECTED sentence to ThreadSocketSentence as if it came from
	 * threadSocket.
	 */
	protected void test_PreinitCallCrash()
	{
		ThreadSocketSentence(threadSocket, "<CMD>CONNECTED</CMD><MBXID>22</MBXID><CALLID>68454</CALLID><EXT>1234</EXT><EXTTYPE>1</EXTTYPE><PBXNODEID>1</PBXNODEID><OTHERPARTYEXTENSION>1234567890</OTHERPARTYEXTENSION><OTHERPARTYPBXNODEID>1</OTHERPARTYPBXNODEID><OTHERPARTYNAME>Som Tester</OTHERPARTYNAME><CALLDIRECTION>INCOMING</CALLDIRECTION><RETRIEVED>FALSE</RETRIEVED><TRANSFERINGEXT>4610</TRANSFERINGEXT><TRANSFERINGNODEID>2148364</TRANSFERINGNODEID><RECORDABLE>0</RECORDABLE><VSID>2147361</VSID><TIMESTAMP>20140528141957</TIMESTAMP>");
	}
	
	/** Raises initialized flag (once) and displays main screen. */
	private void finishInitialization()
	{
		// Later calls do nothing, so everything below runs once.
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
		// When suppressSpatialTrackingNotification is set, the spatial tracking notice is skipped.
		if(!suppressSpatialTrackingNotification)
			showSpatialTrackingNotice(false);
		doPositioning();
		// The config is saved only on the first transition to logged in.
		if(!cfg.loggedIn) {
			cfg.loggedIn=true;
			cfg.save();
		}
		
		checkExternalActions();
	}
	
	private void handleLocationChange(Map ucMap)
	{
		UcLog.d("UC.Rt","Location changed");

		UCCurrentLocation curLoc = new UCCurrentLocation(ucMap,rc,currentLocation);
		
		// This has to be computed before currentLocation is overwritten below. The previous value
		// is also handed to the constructor.
		boolean locationChanged = currentLocation==null || currentLocation.LocationId!=curLoc.LocationId;
		
		currentLocation = curLoc;
		// The age grows on every update, even when the location id is unchanged.
		currentLocationAge++;
		
		if(currentActivity!=null)
			currentActivity.setLocation();
		
		updateAppIcon(true);
		
        UCContactRuntime mbx = getMailboxById(umst.mailboxId);

        boolean availabilityChanged = false;
        
        if(mbx!=null) {
        	// A missing mailbox, or any change in availability, location id or login, adds a
        	// timeline entry.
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
        	if(curLoc.LocationType == 7)
        		phonesLocation = phones; // set as personal phones as location background
        	else {
        		// This stays null until the server answers the request below.
        		phonesLocation = null; // wait
        		umst.UCGetLocationPhones(curLoc.LocationId);
        	}
        }
        
        // A failure in geo handling is logged and does not stop the UI updates below.
        try {
        	if (locations!=null)
        		applyGeoLocation();
        } catch (Exception e) {
        	UcLog.e("UC.Rt","Geo location exception: "+e.getMessage());
        	UcLog.ex(e);
        }
        
        // Widgets and screens are updated only after initialization has finished.
        if(initialized) {
        	
        	if(locationChanged) {
        		
        		updateWidgets();
        	}
        	
            uiStackSendMessage(new MessageLocationChanged());
        }
	}
	
	private void handleFreeFormSentence(String freeForm, Map dash)
	{
		String services = dash.TryGet("SERVICES","");
		// Once set, svcWeLink is never cleared here.
		int posWeLink = services.indexOf("<NAME>SRV-WeLink</NAME>");
		if(posWeLink>0)
			svcWeLink = true;
	}
	
	private void closeSmartCall(SmartCalls.UcSmartCall smartCall)
	{
		UcLog.i("UC.Rt","smartCall["+smartCall.callIdentity+"] closing");
		smartCall.disconnect();
		smartCalls.removeObject(smartCall);
	}
	
	public void answerSmartCall(SmartCalls.UcSmartCall smartCall)
	{
		UcLog.i("UC.Rt","smartCall["+smartCall.callIdentity+"] answering");
		smartCall.status = eSmartCallStatus.Connected;
		smartCall.timeConnected = System.currentTimeMillis();
		uiStackSendMessage(MessageSmartCall.create(3).setCall(smartCall));
		umst.UCSmartCallAnswer(smartCalls, smartCall.optMailbox.MailboxID, null, smartCall.callId, new String[]{SmartCalls.SMARTPOINT_CAP_OPENTOK_AUDIO});
		// If the call was for another mailbox, the answer is also sent for this client's own
		// mailbox, without capabilities.
		if(smartCall.optMailbox.MailboxID != umst.mailboxId)
			umst.UCSmartCallAnswer(smartCalls, umst.mailboxId, null, smartCall.callId, null);
		smartCalls.smartCallCreateSession(smartCall);
	}
	
	public void hangupSmartCall(SmartCalls.UcSmartCall smartCall)
	{
		UcLog.i("UC.Rt","smartCall["+smartCall.callIdentity+"] hangup");
		// An unanswered Calling call becomes Rejected if incoming and NotAnswered if outgoing. Any
		// other call becomes Finished.
		smartCall.status = smartCall.status==eSmartCallStatus.Calling?(smartCall.incoming?eSmartCallStatus.Rejected:eSmartCallStatus.NotAnswered):eSmartCallStatus.Finished;
		// The call is closed and removed first, so the UI message carries its final status.
		closeSmartCall(smartCall);
		uiStackSendMessage(MessageSmartCall.create(3).setCall(smartCall));
		umst.UCSmartCallHangup(smartCalls, smartCall.optMailbox.MailboxID, null, smartCall.callId);
	}
	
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
		// optMbx is dereferenced here and below, so it must not be null.
		smartCall.displayName = optMbx.toString();
		smartCall.timeCreated = System.currentTimeMillis();
		smartCall.specificParams = specificParams;
		
		smartCalls.addObject(smartCall);
		
	    uiStackSendMessage(MessageSmartCall.create(2).setCall(smartCall));
		// Outgoing calls open their session at once. Incoming ones wait for answerSmartCall.
		if(!smartCall.incoming)
			smartCalls.smartCallCreateSession(smartCall);
		
		if(!incoming) {
			// Only outgoing calls are saved to recent dials, keyed by Mailbox plus ':'.
			cfg.recentDials.updateRecentItem(optMbx.Mailbox+":", optMbx.toString(), optMbx.MailboxID);
			cfg.save();
		}
		
		UcLog.i("UC.Rt","smartCall["+smartCall.callIdentity+"] created");

    	return smartCall;
	}
	
    public void showSmartCall(UCContactRuntime mbx)
    {
    	UcLog.i("UC.Rt","showSmartCall()");

    	for(int i=0;i<smartCalls.count();++i) {
    		SmartCalls.UcSmartCall smartCall = smartCalls.get(i);
    		// Calls are matched by reference, so mbx must be the same cached object.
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
    
    private String smartCallsSignString(String s, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(s.getBytes());
            // HMAC-SHA1 yields 20 bytes, which become 40 lowercase hex digits. Bytes below 0x10
            // get a leading '0', so 0x0a becomes "0a", not "a".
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
    
    private String smartCallCreateToken(String sessionId) {
    	UcLog.i("UC.Rt","SmartCall: Creating token for session: "+sessionId);
    	try {
	    	String token;
	    	long createTime = System.currentTimeMillis() / 1000;
	    	// The token expires 600 seconds after creation, so a create_time of 1000 gives an
	    	// expire_time of 1600. The nonce lies in 0..9999999.
	    	String dataString = "session_id="+sessionId+"&create_time="+createTime+"&nonce="+new SecureRandom().nextInt(10000000)+"&role=publisher&expire_time="+(createTime+60*10);
	    	String signature = smartCallsSignString(dataString, cfg.smartCallsHash);
	    	// The signed data follows the ':' after the signature. NO_WRAP and URL_SAFE keep the
	    	// token on one line without '+' or '/'. On any failure the caller gets "" instead.
	    	token = "T1=="+Base64.encodeToString(("partner_id="+cfg.smartCallsKey+"&sig="+signature+":"+dataString).getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
	    	UcLog.i("UC.Rt","SmartCall: Token created");
	    	return token;
    	} catch (Exception e) {
    		UcLog.ex(e);
    		return "";
    	}
    }
    
    public void refreshSmartCallEndpoints(UCContactRuntime owner)
    {
    	if(owner.MailboxID == 0)
    		return;
    	if(!canVoip())
    		return;
    	if(owner.smartCallEndpointsRevision != 0) {
	    	long now = System.currentTimeMillis();
	    	// The revision is a millisecond timestamp. A request 15000 ms after it gives diff 15,
	    	// which is under 20, so owner is not asked again within 20 seconds.
	    	long diff = (now - owner.smartCallEndpointsRevision)/1000;
	    	if(diff<20)
	    		return;
    	}
    	// Old endpoints are dropped before asking, so the list is rebuilt only from the CAPS
    	// replies that follow.
    	if(owner.smartCallEndpoints!=null)
    		owner.smartCallEndpoints.clear();
    	umst.UCSmartCallAskCaps(smartCalls, owner.MailboxID, null);
    }
    
    private boolean onVoIPXCommand(final Map m)
    {
    	// A return of true means the message was consumed or ignored, and false means it was
    	// malformed. With VoIP unavailable, every message counts as consumed.
    	if(!canVoip())
    		return true;
    	
    	String from = m.TryGet("FROM", null);
    	if(from==null)
    		return false;
    	if(from.length()==0)
    		return false;
    	// Messages from this client's own origin are ignored.
    	if(from.equals(smartCalls.VoIPXOrigin))
    		return true;
    	
    	String to = m.TryGet("TO", null);
    	if(to==null)
    		return false;
    	if(to.length()==0)
    		return false;
    	if(to.equals(";") || to.equals(smartCalls.VoIPXDestMyMailbox) || to.equals(smartCalls.VoIPXDestMyMailboxSession)) {
	    	// FROM is "company;mailbox;mailboxId;session"
	    	String[] route = from.split(";");
	    	// Fields beyond the fourth are ignored.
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
	    	// An unknown sender is cached as a placeholder right away, so the operation below has
	    	// a mailbox to work with. Its full record is looked up by URI, and capabilities are
	    	// asked once it arrives.
	    	if(mbx==null) {
	    		mbx = new UCContactRuntime();
	    		mbx.Company = company;
	    		mbx.MailboxID = fromMailboxId;
	    		mbx.Mailbox = fromMailboxUri;
	    		mbx.LoggedIn = true;
	    		mbx.LocationType = 7;
	    		mbx = cacheMailbox(mbx);
	    		
	    		umst.UCGetMailbox(fromMailboxUri, new Umst.IUCSearchMailbox() {
					public void onSearchMailbox(Vector<UCContactRuntime> contacts, Object askerCookie) {
						for(int iMbx=0; iMbx<contacts.size(); ++iMbx) {
							final UCContactRuntime t = contacts.get(iMbx);
							UCContactRuntime t2 = cacheMailbox(t);
							// The cookie is the placeholder passed below, so only the matching
							// mailbox is asked, using the sender's session.
							if(((UCContactRuntime)askerCookie).MailboxID == t2.MailboxID) {
								String sessionId = originSession;
						    	umst.UCSmartCallAskCaps(smartCalls, t2.MailboxID, sessionId);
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
	    	if(capsS!=null) {
	    		caps = new Hashtable();
	    		String capsA[] = StringExt.Split(capsS, ',');
	    		for(int icap=0; icap<capsA.length; ++icap) {
	    			String cap[] = StringExt.Split(capsA[icap], '=');
	    			// A CAPS item without '=' maps to an empty string and "a=b" maps a to b, so
	    			// "x,y=1" gives {x:"", y:"1"}. An item with two '=' rejects the whole message.
	    			if(cap.length==1)
	    				caps.put(cap[0], "");
	    			else if(cap.length==2)
	    				caps.put(cap[0], cap[1]);
	    			else
	    				return false;
	    		}
	    	}
	    	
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
	    			// There is no break here, so every endpoint with this session gets the new
	    			// capabilities.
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
	    		// A call that arrives while busy is only logged, and the message still counts as
	    		// handled.
	    		if(smartCalls.isBusy()) {
	    			UcLog.w("UC.Rt","Cannot receive smart call: already in a call");
	    		}
	    		else {
	    			Hashtable specificParams = new Hashtable();
	    			specificParams.put(SmartCalls.OPENTOK_PARAM_APIKEY, apiKey);
	    			specificParams.put(SmartCalls.OPENTOK_PARAM_SESSIONID, sessionId);
	    			specificParams.put(SmartCalls.OPENTOK_PARAM_TOKEN, token);
	    			UcSmartCallEndpoint ep = SmartCalls.UcSmartCallEndpoint.createForMailbox(mbx, originSession, caps);
	    			// PROCESSING is sent back before the call object is created.
	    			umst.UCSmartCallProcessing(smartCalls, ep.mailboxId, ep.sessionId, callId);
	    			Vector<UcSmartCallEndpoint> v = new Vector<UcSmartCallEndpoint>();
	    			v.add(ep);
	    			UcSmartCall sc = createSmartCallObjectWithId(callId, mbx, v, true, caps, specificParams);
	    			// signal of incoming call
	    			if(cfg.ntfNewCall) {
	    				// The toast appears only in the background, but the sound plays whenever
	    				// ntfNewCall is set.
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
	    				// For an incoming call, ANSWERING from another session means another
	    				// instance took it. The call is removed from the list without
	    				// disconnect().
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
	    					// For an outgoing call, only the answering endpoint is kept, and the
	    					// call becomes Connected.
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
	    						endpoint = SmartCalls.UcSmartCallEndpoint.createForMailbox(sc.optMailbox, sessionId, caps);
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
	    				for(int j=0; j<sc.smartCallEndpoints.size(); ++j) {
	    					// Only the endpoint whose session sent HANGUP is removed. The call
	    					// closes only once no endpoint is left.
	    					if(sc.smartCallEndpoints.get(j).sessionId.equals(originSession)) {
	    						sc.smartCallEndpoints.remove(j);
	    						if(sc.smartCallEndpoints.size()==0) {
	    							switch(sc.status) {
	    							// A call that is already Finished is left as is, and no UI
	    							// message is sent.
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
	
}
