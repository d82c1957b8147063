/*
 * Keeps the client's view of telephone calls in step with a server that speaks in tag-delimited
 * text. handle() parses each notification with parseParams, matches it to a Call in the calls list
 * through one of several lookup helpers, updates that call and reports it through the
 * EventSubscription as added or updated. The login notification fills the shared configuration
 * fields and the current phone, and until it reports a UC or CTI desktop every other notification
 * is ignored. Commands travel the other way: each Call owns Action objects whose fire() reaches
 * onAction, which calls a cmd* method that builds command text and emits it as
 * Call.EVENT_UMST_COMMAND. Each Call carries a state and a pending operation; changing either
 * recomputes which actions are enabled and requests a timer through EVENT_SET_TIMER, and onTimer
 * later resolves operations the server never confirmed, finishing calls and then removing them.
 */
package com.ralvolio.UCMobile;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * UCMobile Call manager class
 */
public final class CallMan
{
    /**
     * Shared sequence: each new Call's id initializer pre-increments it and holdSessionIdGenerate
     * does too, so the first Call gets id "1" and a hold session generated afterwards takes the
     * next number, leaving a gap in call ids. reset() does not touch it, so ids keep growing
     * across resets.
     */
    private int _callIdSeed = 0;
    /**
     * Read and written only through isEnabled and setEnabled here; handle() does not consult it,
     * so notifications are processed whatever its value.
     */
    private boolean _enabled = true;

    /**
     * Tri-state flag values for configuration and per-call server reports. BOOL_UNKNOWN marks a
     * value the server did not send; most cfg* getters treat it as false, cfgCtiHold(boolean) and
     * cfgCtiTransfer(boolean) substitute a caller-supplied default, and setActions tests several
     * flags for UNKNOWN so that they override its rules only when reported.
     */
    public static final int BOOL_FALSE = 0
                    ,  BOOL_TRUE = 1
                    ,  BOOL_UNKNOWN = -1;

    /**
     * Calls in insertion order. Every lookup helper returns the first matching element, so when
     * two calls would match, the older one wins.
     */
    private Vector calls; // of Call objects
    /**
     * Entries identify broadcast legs by call id and channel; NEWCALL and CALLENDED carrying a
     * broadcast sister channel are dropped while a matching entry is still within its validUntil.
     * Expired entries are pruned lazily by callBroadcastCleanup, and reset() clears them all.
     */
    private Vector callBroadcastDeadCalls; // of CallBroadcastDeadCall objects

    /**
     * Compared by hasEnoughtCapability: only MCAP_UC or MCAP_CTI let handle() process call
     * notifications, so with the MCAP_STANDARD default everything except LOGGEDIN is ignored until
     * a successful login reports one of those.
     */
    private int _cfgDesktop; // Type of desktop client (MCAP_*)
    /**
     * _mbxId goes into the MBXID tag of every command a Call builds, and _mbx becomes the local
     * extension of a newly created broadcast call. All three are "" after reset and "?" after a
     * successful login that omits them.
     */
    private String _mbx // mailbox number
, _mbxId, _cpy // Company name
;
    /**
     * phoneCurrent is refreshed by LOGGEDIN and LOCATIONCHANGED. It is the fallback phone for
     * answering, holding, taking messages and call-back, and its fields are copied into calls
     * created from FAXRECEIVE or HOLDSTARTED. phoneDefault is only filled at login in this class.
     */
    private Phone phoneCurrent // Currently logged-in phone
, phoneDefault;

    /**
     * Each holds BOOL_TRUE, BOOL_FALSE or BOOL_UNKNOWN as returned by paramsGetBool; setActions
     * reads them to decide whether recording and answer-and-record are offered.
     */
    private int _cfgBargeIn // Whether barge-in is supported or not
, _cfgRecConvAllowed // Whether record conversation is allowed or not
, _cfgRecConvSupported // Whether record conversation is supported or not
, _cfgRecAllIncoming // RECORDALL
;

    /**
     * _cfgPopupDuration is the delay in seconds of the default-action timer armed when a call
     * starts ringing; reset() and a login without SCREENPOPDURATION set it to 10. Call pick-up
     * changes how transfer and hold work, and call monitoring decides whether a recall waits for a
     * result.
     */
    private int _cfgCallPickupSupported // CALLPICKUP
, _cfgCallMonitoring // CALLMONITORING
, _cfgPopupDuration // SCREENPOPDURATION
;

    /**
     * The CTIRING* flags matter only for direct calls (empty channel) that are ringing: when
     * known, they override setActions' own rules for answer, hold and transfer. _cfgCtiHold and
     * _cfgCtiTransfer govern the connected state through cfgCtiHold(boolean) and
     * cfgCtiTransfer(boolean).
     */
    private int _cfgCtiOnly // Whether CTI is enabled only
, _cfgCtiRingHold // Hold configuration in ringing state
, _cfgCtiRingAnswer // Answer configuration in ringing state
, _cfgCtiRingTransfer // Transfer in ringing
, _cfgCtiTransfer // Transfer configuration (not ringing state)
, _cfgCtiHold // Hold configuration (not ringing state)
;
    /**
     * True only when the login reported CTIONLY as a true value; BOOL_UNKNOWN counts as false.
     */
    private boolean cfgCtiOnly(){ return _cfgCtiOnly == BOOL_TRUE; };

    private int _cfgHandover // HANDOVER system capability
, _cfgDialSupported // DIALSUPPORTED capability
;

    /**
     * Single outlet for everything the manager reports: log lines, added, removed and updated
     * calls, command text, timer requests and per-call events. It is created during field
     * initialization, before the constructor body runs, so reset() in the constructor can already
     * emit through it.
     */
    private EventSubscription _subscription = new EventSubscription(this); public EventSubscription subscription() { return _subscription; }

    /**
     * Builds the empty lists, then lets reset() load the unknown and default configuration; with
     * no calls yet, reset() emits no call events.
     */
    public CallMan()
    {
        calls = new Vector();
        callBroadcastDeadCalls = new Vector();
        _cfgDesktop = MCAP_STANDARD;
        reset();
    }

    /**
     * Desktop types reported by the DESKTOP login parameter; only MCAP_CTI and MCAP_UC enable call
     * handling.
     */
    public static final int MCAP_STANDARD = 0 
						, MCAP_CTI = 1 
						, MCAP_UC = 2 
						, MCAP_IM = 3 
						, MCAP_UM = 4 
		;

    // Callman events (strings)
        public static final String EVENT_CALL_UPDATE = "CALL_UPDATE"
						, EVENT_CALL_ADDED = "CALL_ADDED"
						, EVENT_CALL_REMOVED = "CALL_REMOVED"
						, EVENT_LOG = "LOG"
						, EVENT_OTHER_PARTY_SWITCHED = "OTHER_PARTY_SWITCHED"
						, EVENT_SET_TIMER = "SET_TIMER"
		;

    // Remove call from call stack.
    private void removeCall(Call call)
    {
        // The membership check makes a second removal of the same call a no-op, so its events are
        // emitted once. Listeners get EVENT_CALL_REMOVED before EVENT_CALL_UPDATE for the same
        // call; callers are reset(), the remove action and the dispose timer in Call.onTimer.
        if (calls.contains(call))
        {
            calls.removeElement(call);
            subscription().onEvent(EVENT_CALL_REMOVED, call);
            log("EVENT_CALL_UPDATE on removeCall, call "+ call.id);
            subscription().onEvent(EVENT_CALL_UPDATE, call);
        }
    }

    // On action from call object
    private void onAction(Action action, Object param)
    {
	// Dispatches a fired action to the matching cmd* method on the action's own call. A disabled
	// action is dropped here without any event.
	if(!action.enabled) {
	    return;
	}

	boolean updateNeeded = true;
	Phone phone;
        // ActionNoParams passes null and ActionWithPhone passes its argument, so a null phone
        // falls back to the call's localPhone. As a result, cmdCallback reached through this path
        // receives localPhone, and its own fallback to phoneCurrent is not taken.
        if (param == null) {
            phone = action.call.localPhone;
        } else {
	    phone = (Phone) param;
	}

	// Actions are recognized by identity against the call's action fields, so each Action object
	// maps to one command. Take-message uses message group 0, and the commands that take no phone
	// ignore the resolved one.
	if (action == action.call.actionAnswer) {
	    action.call.cmdAnswer(phone);
        } else if (action == action.call.actionAnswerAndRec) { 
	    action.call.cmdAnswerAndRec(phone);
        } else if (action == action.call.actionCallback) { 
	    action.call.cmdCallback(phone);
        } else if (action == action.call.actionTakeMsg) { 
	    action.call.cmdTakeMessage(0);
        } else if (action == action.call.actionHold) { 
	    action.call.cmdHold();
        } else if (action == action.call.actionStopHold) { 
	    action.call.cmdStopHold(phone);
        } else if (action == action.call.actionRecall) { 
	    action.call.cmdRecall(phone);
        } else if (action == action.call.actionTransfer) { 
	    action.call.cmdTransfer(phone);
        } else if (action == action.call.actionRecordStart) {
        	action.call.cmdRecordStart();
        } else if (action == action.call.actionRecordPause) {
        	action.call.cmdRecordPause();
        } else if (action == action.call.actionRecordContinue) {
        	action.call.cmdRecordContinue();
        } else if (action == action.call.actionRecordStop) {
        	action.call.CmdRecordStop();
        } else if (action == action.call.actionHangup) {
        	action.call.cmdHangup();
        } else if (action == action.call.actionHandover) {
        	action.call.cmdHandover(phone);
        } else if (action == action.call.actionRemove) {
            removeCall(action.call);
	    updateNeeded = false;
        }

        // Every other matched action reports the call as updated, even when the command declined
        // to act, for example cmdHandover returning false or cmdRecall skipped because of a
        // pending operation.
        if (updateNeeded) {
            log("EVENT_CALL_UPDATE on action, call "+ action.call.id);
            subscription().onEvent(EVENT_CALL_UPDATE, action.call);
	}
    }

    public int callsGetCount() { return calls.size(); }
    /**
     * Out-of-range indexes, including negative ones, return null instead of throwing.
     */
    public Call callsGetAt(int index){
	if (index >= 0 && index < calls.size()){
	    return (Call) calls.elementAt(index);
        } else {
	    return null;
	}
    }
    
    /**
     * Returns the live internal Vector, not a copy; changes made through it bypass addCall and
     * removeCall and so emit no events.
     */
    public Vector callsBrunch() { return calls; }

    /**
     * Looks up by the client-side id assigned at construction, not by the server callId, and
     * compares case-insensitively; a null or unknown id gives null.
     */
    public Call callsGet(String callId)
    {
        for (int i = 0; i < calls.size(); i++)
        {
            Call c = (Call) calls.elementAt(i);
            if (c.id.equalsIgnoreCase(callId))
                return c;
        }
        return null;
    }

    public boolean isEnabled() { return _enabled; }

    public void setEnabled(boolean value) { _enabled = value; }

    /**
     * Each call is removed through removeCall, so listeners see EVENT_CALL_REMOVED and
     * EVENT_CALL_UPDATE for each one; the loop reads index 0 every time because a removal shifts
     * the rest down. Configuration then returns to unknown flags, a 10-second popup, empty mailbox
     * data and fresh Phone objects, while _enabled and _callIdSeed keep their values.
     */
    public void reset()
    {
	while (calls.size() > 0){
	    removeCall((Call) calls.elementAt(0));
	}

	callBroadcastDeadCalls.removeAllElements();

	_cfgDesktop = MCAP_STANDARD;
	_mbx = "";
	_mbxId = "";
	_cpy = "";
	phoneCurrent = new Phone();
	phoneDefault = new Phone();

	_cfgBargeIn = BOOL_UNKNOWN;
	_cfgRecConvAllowed = BOOL_UNKNOWN;
	_cfgRecConvSupported = BOOL_UNKNOWN;
	_cfgRecAllIncoming = BOOL_UNKNOWN;
	_cfgCallPickupSupported = BOOL_UNKNOWN;
	_cfgCallMonitoring = BOOL_UNKNOWN;

	// Same default as a login that omits SCREENPOPDURATION.
	_cfgPopupDuration = 10;
	_cfgCtiOnly = BOOL_UNKNOWN;
	_cfgCtiRingHold = BOOL_UNKNOWN;
	_cfgCtiRingAnswer = BOOL_UNKNOWN;
	_cfgCtiRingTransfer = BOOL_UNKNOWN;
	_cfgCtiTransfer = BOOL_UNKNOWN;
	_cfgCtiHold = BOOL_UNKNOWN;

	_cfgHandover = BOOL_UNKNOWN;
	_cfgDialSupported = BOOL_UNKNOWN;
    }

    /**
     * Missing keys and values that Integer.parseInt rejects both yield the default: "12" gives 12,
     * while "abc" or " 12" give defaultValue, because parseInt does not trim.
     */
    private int paramsGetInt(Hashtable parameters, String paramName, int defaultValue)
    {
	int res = defaultValue;
        if (parameters.containsKey(paramName)) {
	    String strVal = (String) parameters.get(paramName);
	    try{
		res = Integer.parseInt(strVal);
	    } catch( Exception e) {
		res = defaultValue;
	    }
	}

	return res;
    }

    /**
     * A present value is returned as is, even when empty; the default applies only when the tag is
     * absent.
     */
    private String paramsGetString(Hashtable parameters, String paramName, String defaultValue)
    {
	String res;
	if (parameters.containsKey(paramName)) {
	    res = (String)parameters.get(paramName);
	} else {
	    res = defaultValue;
	}

	return res;
    }

    // Server reports missing values as "0"
    private String paramsGetStringUmstNulls(Hashtable parameters, String paramName)
    {
	// Only the exact value "0" becomes ""; "00" or " 0" are kept. An absent key also gives "", so
	// callers can test length() or useful() without null checks.
	String res;
	if (parameters.containsKey(paramName)) {
	    res = (String) parameters.get(paramName);
	    if (res.equals("0")) {
		res = "";
	    }
	} else {
	    res = "";
	}

	return res;
    }

    /**
     * Maps text to BOOL_TRUE, BOOL_FALSE or BOOL_UNKNOWN. Words are matched after upper-casing, so
     * "yes", "Y" and "on" count as true. "1" and "-1" are true and "0" is false; any other integer
     * goes to the numeric test, so "5" is true and "00" false. Text that is neither, such as
     * "maybe", makes parseInt throw and yields BOOL_UNKNOWN, as does an absent key.
     */
    private int paramsGetBool(Hashtable parameters, String paramName)
    {
	if (!parameters.containsKey(paramName)) {
	    return BOOL_UNKNOWN;
	}

	int res = BOOL_UNKNOWN;
	try {
	    String sVal = (String)parameters.get(paramName);
	    sVal = sVal.toUpperCase();
	    if (sVal.equals("YES")
		|| sVal.equals("Y")
		|| sVal.equals("TRUE")
		|| sVal.equals("T")
		|| sVal.equals("ON")) {
		res = BOOL_TRUE;
	    } else if (sVal.equals("NO")
			|| sVal.equals("N")
			|| sVal.equals("FALSE")
			|| sVal.equals("F")
			|| sVal.equals("OFF")) {
		res = BOOL_FALSE;
	    } else if (sVal.equals("1")
			|| sVal.equals("-1")) {
		res = BOOL_TRUE;
            } else if (sVal.equals("0")) {
                res = BOOL_FALSE;
            } else {
		// Last guess...
		res = (Integer.parseInt(sVal) != 0) ? BOOL_TRUE : BOOL_FALSE;
            }
	} catch(Exception e) {
	    res = BOOL_UNKNOWN;
	}

	return res;
    }

    // Parses a sequence of <TAG>value</TAG> pairs
    private Hashtable parseParams(String data)
    {
        // Scans left to right, collecting TAG to value pairs. Only newline, carriage return and
        // space may sit between elements; any other character there ends parsing and returns what
        // was collected so far, as does a missing '>' or closing tag. Example:
        // "<CHAN>5</CHAN>\n<CALLID>7</CALLID>" gives CHAN=5 and CALLID=7; a repeated tag keeps its
        // last value, and "<X></X>" stores an empty string.
        Hashtable params = new Hashtable();
	String tagName, paramValue;
	int i, tagNameStart, tagNameEnd, paramValueStart, paramValueEnd;

	for (i = 0; i < data.length();) {
            // Skips the allowed whitespace before the next '<'; reaching the end of the data while
            // skipping returns normally.
            while (data.charAt(i) != '<') {
                if (data.charAt(i) != '\n'
                    && data.charAt(i) != '\r'
                    && data.charAt(i) != ' ') {
                    return params;
		}

                i++;
                if (i >= data.length()) {
                    return params;
		}
	    }

            i++;
	    if (i >= data.length()) {
		return params;
	    }

	    tagNameStart = i;
	    // The tag name is all text between '<' and '>', so anything written inside the brackets
	    // becomes part of the key.
	    while (data.charAt(i) != '>') {
		i++;
		if (i >= data.length()) {
		    return params;
		}
	    }

	    tagNameEnd = i;
	    tagName = data.substring(tagNameStart, tagNameEnd);

            i++;
	    if (i >= data.length()) {
		return params;
	    }

	    paramValueStart = i;
	    String endTagName = "</" + tagName + ">";
	    // The value runs to the first matching closing tag after the opening one, so a nested
	    // element with the same name would cut the value short. indexOf returns -1 when there is
	    // none, which is below paramValueStart and stops parsing.
	    paramValueEnd = data.indexOf(endTagName, paramValueStart);
	    if (paramValueEnd < paramValueStart) {
		return params;
	    } else {
		paramValue = data.substring(paramValueStart, paramValueEnd);
	    }
	    // Resumes scanning just past the closing tag; the sum equals paramValueEnd plus the
	    // closing tag's length.
	    i = paramValueStart + paramValue.length() + endTagName.length();

	    params.put(tagName, paramValue);
        }

	return params;
    }

    // Handles login and location notifications; returns true if the notification was consumed
    private boolean perlustrate(String notificationName, String binaryData)
    {
            // LOGGEDIN is consumed whatever its status, but only LOGGEDSTATUS equal to PASSWORDOK
            // changes configuration; an absent status compares "?" and leaves everything
            // untouched.
            if (notificationName.equals("LOGGEDIN"))
            {
                Hashtable parameters = parseParams(binaryData);

                if (paramsGetString(parameters, "LOGGEDSTATUS", "?").equals("PASSWORDOK"))
                {
                    _cfgDesktop = paramsGetInt(parameters, "DESKTOP", MCAP_STANDARD);

                    _cfgPopupDuration = paramsGetInt(parameters, "SCREENPOPDURATION", 10);
                    
                    _mbx = paramsGetString(parameters, "MBX", "?");
                    _mbxId = paramsGetString(parameters, "MBXID", "?");
                    _cpy = paramsGetString(parameters, "CPY", "?");
                    // Each flag is overwritten on every successful login, so a flag omitted by a
                    // later login falls back to BOOL_UNKNOWN rather than keeping its earlier
                    // value.
                    _cfgHandover = paramsGetBool(parameters, "HANDOVER");
                    _cfgBargeIn = paramsGetBool(parameters, "BARGEIN");
                    _cfgRecAllIncoming = paramsGetBool(parameters, "RECORDALL");
                    _cfgRecConvAllowed = paramsGetBool(parameters, "RECORDCON");
                    _cfgRecConvSupported = paramsGetBool(parameters, "RECORDCONVSUPPORTED");
                    _cfgDialSupported = paramsGetBool(parameters, "DIALSUPPORTED");
                    _cfgCtiOnly = paramsGetBool(parameters, "CTIONLY");
                    _cfgCtiRingHold = paramsGetBool(parameters, "CTIRINGHOLD");
                    _cfgCtiRingAnswer = paramsGetBool(parameters, "CTIRINGANSWER");
                    _cfgCtiRingTransfer = paramsGetBool(parameters, "CTIRINGTRANSFER");
                    _cfgCtiHold = paramsGetBool(parameters, "CTIHOLD");
                    _cfgCtiTransfer = paramsGetBool(parameters, "CTITRANSFER");

                    _cfgCallMonitoring = paramsGetBool(parameters, "CALLMONITORING");
                    _cfgCallPickupSupported = paramsGetBool(parameters, "CALLPICKUP");

                    // The existing phoneCurrent and phoneDefault objects are modified in place,
                    // not replaced.
                    phoneCurrent.ext = paramsGetString(parameters, "EXT", "?");
                    phoneCurrent.extType = paramsGetInt(parameters, "EXTTYPE", Phone.EXTTYPE_NONE);
                    phoneCurrent.pbxId = paramsGetString(parameters, "PBXNODEID", "");
                    phoneDefault.ext = paramsGetString(parameters, "DEFEXT", "?");
                    phoneDefault.extType = paramsGetInt(parameters, "DEFEXTTYPE", Phone.EXTTYPE_NONE);
                    phoneDefault.pbxId = paramsGetString(parameters, "DEFEXTPBXNODEID", "");
                }

                return true;
            }

            // Non-login notifications fall through with false when the desktop type lacks
            // capability; handle() then repeats the check and stops.
            if (!hasEnoughtCapability()){
                return false;
	    }

            // Only phoneCurrent changes here; no existing call is updated.
            if (notificationName.equals("LOCATIONCHANGED"))
            {
                Hashtable parameters = parseParams(binaryData);

                phoneCurrent.ext = paramsGetString(parameters, "EXT", "?");
                phoneCurrent.extType = paramsGetInt(parameters, "EXTTYPE", Phone.EXTTYPE_NONE);
                phoneCurrent.pbxId = paramsGetString(parameters, "PBXNODEID", "");

                return true;
            }

        return false;
    }

        /**
         * True for MCAP_UC or MCAP_CTI; any other desktop value, including unknown numbers,
         * disables call handling.
         */
        public boolean hasEnoughtCapability()
        {
            return ((_cfgDesktop == MCAP_UC) || (_cfgDesktop == MCAP_CTI));
        }

        /**
         * Expired entries are gathered first and removed in a second pass, because removing while
         * indexing forward would skip the element after each removal. An entry whose validUntil
         * equals the current millisecond is kept, and the extra Vector is allocated only when
         * something has expired.
         */
        private void callBroadcastCleanup()
        {
            Date dtNow = new Date();
            Vector toBeRemoved = null;
            int i;
            CallBroadcastDeadCall ctlBCDCall;

            for (i = 0; i < callBroadcastDeadCalls.size(); i++) {
		ctlBCDCall = (CallBroadcastDeadCall) callBroadcastDeadCalls.elementAt(i);
                if (ctlBCDCall.validUntil.getTime() < dtNow.getTime()) {
		    if (toBeRemoved == null){
			toBeRemoved = new Vector();
		    }
                    toBeRemoved.addElement(ctlBCDCall);
		}
	    }

            if (toBeRemoved == null) {
		return;
	    }

            for (i = 0; i < toBeRemoved.size(); i++) {
                callBroadcastDeadCalls.removeElement(toBeRemoved.elementAt(i));
	    }
	}

    /**
     * Prunes expired entries before searching, so a stale entry cannot suppress a notification.
     * Both call id and channel must match exactly, with case sensitivity.
     */
    private boolean callBroadcastIsDeadCall(String callId, String channel){
	int i;
	CallBroadcastDeadCall ctlBCDCall;

	callBroadcastCleanup();

	for (i = 0; i < callBroadcastDeadCalls.size(); i++) {
	    ctlBCDCall = (CallBroadcastDeadCall) callBroadcastDeadCalls.elementAt(i);
	    if (ctlBCDCall.callId.equals(callId) && ctlBCDCall.channel.equals(channel)) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Matches on the ids captured when the broadcast call was created, not on callId and channel,
     * which NEWCALL and CONNECTED later overwrite; this keeps every leg of one broadcast attached
     * to the same Call. Regular calls are skipped through isBroadcast().
     */
    private Call getBroadcastCall(String initialCallId, String initialChannel)
    {
        for (int i = 0; i < calls.size(); i++) {
	    Call c = (Call)calls.elementAt(i);
	    if (c.isBroadcast() && c.broadcastInitialCallId.equals(initialCallId)
		&& c.broadcastInitialChannel.equals(initialChannel)){
		return c;
	    }
	}

	return null;
    }

   /**
    * Appends without checking for duplicates and emits EVENT_CALL_ADDED. The handlers call it only
    * for objects they have just created and filled, and handle()'s finally block then adds
    * EVENT_CALL_UPDATE.
    */
   private void addCall(Call call)
   {
        calls.addElement(call);
        subscription().onEvent(EVENT_CALL_ADDED, call);
    }

    /**
     * Considers fax calls only. For each key, channel and fax channel, the values are compared
     * only when both the request and the call carry a useful one; a mismatch on such a pair skips
     * the call, and a call is returned only if at least one pair matched. Example: request CHAN
     * "12" with FAXCHAN absent ("") against a fax call on channel "12" skips the fax comparison,
     * matches the channel and returns that call.
     */
    private Call getCallFax(String channel, String faxChannel)
    {
        if (channel == null) channel = "";
        if (faxChannel == null) faxChannel = "";

        for (int i = 0; i < calls.size(); i++)
        {
	    Call c = (Call) calls.elementAt(i);
            if (c.isFax()) {
		boolean found = false;
	        if (useful(faxChannel) && useful(c.faxChannel)) {
			if (faxChannel.equals(c.faxChannel)) {
			    found = true;
			} else {
			    continue;	// go on searching next call
			}
		}

                if (useful(channel) && useful(c.channel)) {
                        if (channel.equals(c.channel)) {
			    found = true;
			} else {
			    continue;	// go on searching next call
			}
		}

		if(found) {
		    return c;
		}
	    }
	}

	return null; //Call not found
    }

    /**
     * Two passes over non-fax calls. The first needs both ids to equal the call's; the second
     * accepts a call whose non-blank fields agree with every id supplied and match at least one.
     * Example: request callId "B", channel "9" against a call with callId "" and channel "9": the
     * pair pass fails, but in the second pass the blank callId is not compared and the channel
     * matches, so the call is returned.
     */
    private Call getCall(String callId, String chan){
	if (callId == null) callId = "";
	if (chan == null) chan = "";

	boolean isValidChan = (chan.length()>0);
	boolean isValidCallId = (callId.length()>0);

	// Empty chan and callId returns here
	if (!isValidChan && !isValidCallId){
	    // null was already turned into "", so this covers both absent and empty ids.
	    return null;
	}

	// Find by pair call id and channel	
	if (isValidChan && isValidCallId){
	    for (int i=0; i< calls.size(); i++){
		Call call = (Call)calls.elementAt(i);
		if (!call.isFax() && (call.callId.equals(callId)) && (call.channel.equals(chan))) {
		    return call;
		}
	    }
	}

	// Find by channel and/or call id, rejecting any mismatch
	for (int i=0; i< calls.size(); i++){
	    Call call = (Call)calls.elementAt(i);
	    boolean anyMismatch = false; // Set on a mismatch
	    boolean anyMatch = false; // Set on a match

	    // Not a FAX call and stored chan not blank.
	    if (!call.isFax()){
		// A blank stored channel or callId is treated as unknown and neither matches nor rejects.
		if (isValidChan && (call.channel.length()>0)){
		    if (call.channel.equals(chan)){
			anyMatch = true;			
		    } else {
			anyMismatch =  true;
		    }		
	    
		}

		if (isValidCallId && (call.callId.length() > 0)) {			
		    if (call.callId.equals(callId)) {
			anyMatch = true;
		    } else {
			anyMismatch = true;
		    }
		}

		if (anyMatch && !anyMismatch) {
		    return call;
		}
	    }
	}

	//Call not found
	return null;
    }

    // Non-empty and not "0"
    private boolean useful(String chanOrCallId){
	// Treats null, "" and the single character "0" as carrying no information; "00" or "10" count
	// as useful.
	if (chanOrCallId == null){
	    return false;
	} else if (chanOrCallId.length() == 0){
	    return false;
	} else if ((chanOrCallId.length() == 1) && ("0".equals(chanOrCallId.substring(0, 1)))){
            return false;
	}

	return true;
    }

    /**
     * An empty channel returns null without scanning, so a notification without CHAN does not
     * match a direct call whose channel is also empty. Callers in handle() pass results of
     * paramsGetStringUmstNulls, which are not null.
     */
    private Call getCallByChannel(String channel)
    {
        if (channel.length() > 0) {
                for (int i = 0; i < calls.size(); i++){
		    Call call = (Call) calls.elementAt(i);
		    if (!call.isFax() && call.channel.equals(channel)){
			return call;
	    	    }
        	}
	}

        return null;
    }

    /**
     * Same shape as getCallByChannel, but on the server callId; used by UPDATECALLID and
     * REFRESHCALLERNAME.
     */
    private Call getCallByCallId(String callId)
    {
        if (callId.length() > 0) {
                for (int i = 0; i < calls.size(); i++){
		    Call call = (Call) calls.elementAt(i);
		    if (!call.isFax() && call.callId.equals(callId)){
			return call;
	    	    }
        	}
	}

        return null;
    }

    // Returns the only call which has pending record conversation operation
    // If there are more than one call waiting for start of recording, then null is returned
    private Call getCallRecordConversationRequested()
    {
        // Returns the single non-fax call waiting for a record operation; a second candidate makes
        // it give up with null, so INMSGSTART does not pick an arbitrary one of several waiting
        // calls.
        Call result = null;
        for (int i = 0; i < calls.size(); i++)
        {
	    Call call = (Call)calls.elementAt(i);
            if (!call.isFax() && (call.pendingOperationGet() == Call.PENDINGOP_RECORD))
            {
                    if (result != null)
                        return null;
                    result = call;
            }
	}

        return result;
    }

    /**
     * Tries identification strategies from most to least specific and returns at the first hit:
     * hold session id, then callId with channel, then callId alone, then the other party's
     * extension or channel, then our own extension. Each stage runs only when its key from the
     * notification is useful, fax calls are excluded in every stage, and every miss is logged.
     */
    private Call getCallUniversal(String callID, String channel
                                            , String ext, String extPBXNodeID
                                            , String otherExt, String otherExtPBXNodeID
                                            , String holdSessionID)
    {
        Call call;

        // Search by hold session id
        if (useful(holdSessionID))
        {
            for (int i = 0; i < calls.size(); i++)
            {
	    	    call = (Call)calls.elementAt(i);
                    if (!call.isFax() && useful(call.holdSessionId) && holdSessionID.equals(call.holdSessionId))
                    {
                            log("GetCallUniversal() Match: hold session ID");
                            return call;
                    }
	    }
            log("GetCallUniversal() Not found by hold session ID");
        }

        // Search by pair "callid-chan" 
        if (useful(callID) && useful(channel))
        {
            for (int i = 0; i < calls.size(); i++)
            {
            	call = (Call)calls.elementAt(i);
                    if (!call.isFax() && useful(call.callId) && useful(call.channel)
			&& call.callId.equals(callID) && call.channel.equals(channel))
                    {
                            log("GetCallUniversal() Match: Channel and call ID");
                            return call;
                    }
            }
            log("GetCallUniversal() Not found by channel+callid pair");
        }

        // Search by call Id
        if (useful(callID))
        {
            for (int i = 0; i < calls.size(); i++)
            {
        	call = (Call)calls.elementAt(i);
                if (!call.isFax() && useful(call.callId) && call.callId.equals(callID))
                {
                        log("GetCallUniversal() Match: Call ID");
                        return call;
                }
            }
            log("GetCallUniversal() Not found by call id");
        }

        // Search by other party extension or channel.
        // First pass skips finished calls, the second one covers only finished calls.
        for (int b = 0; b < 2; b++)
        {
            // breakOutNotDone is true on the first pass, where the comparison selects calls not
            // yet FINISHED, and false on the second, which selects only FINISHED calls; a live
            // call is thus preferred over a finished one with the same details.
            boolean breakOutNotDone = (b == 0);

            for (int i = 0; i < calls.size(); i++)
            {
	    	    call = (Call) calls.elementAt(i);
                    if (!call.isFax() && ((call.callStateGet() != Call.STATE_FINISHED) == breakOutNotDone))
                    {
                        // When both sides have a useful other-party extension, it decides alone:
                        // the channel is not consulted for that call even on an extension
                        // mismatch. The PBX node is compared only when both sides have one, so
                        // otherExt "201" with no node matches any call whose remote extension is
                        // "201".
                        if (useful(otherExt) && useful(call.remotePhone.ext))
                        {
                            if (otherExt.equals(call.remotePhone.ext))
                            {
                                if (!useful(otherExtPBXNodeID) || !useful(call.remotePhone.pbxId)
                                    || otherExtPBXNodeID.equals(call.remotePhone.pbxId))
                                {
                                    log("GetCallUniversal() Match: other party extension");
                                    return call;
                                }
                            }
                        }
                        else if (useful(channel) && useful(call.channel))
                        {
                            if (channel.equals(call.channel))
                            {
                                    log("GetCallUniversal() Match: channel");
                                    return call;
                            }
                        }
                    }
                }
            }

        // Search by our own extension, not finished calls first
	if (useful(ext))
            for (int b = 0; b < 2; b++)
            {
                // Own-extension stage, again live calls first. A call must share our extension
                // (and PBX node, when both are known) and have a compatible callId. It is then
                // rejected for a conflicting channel, and accepted if the other party also agrees
                // or cannot be compared.
                boolean breakOutNotDone = (b == 0);

                for (int i = 0; i < calls.size(); i++)
                {
		    call = (Call) calls.elementAt(i);
                    if (!call.isFax() && ((call.callStateGet() != Call.STATE_FINISHED) == breakOutNotDone))
                    {
                        // Ext
                        if (useful(call.localPhone.ext) && ext.equals(call.localPhone.ext)
                            && (!useful(extPBXNodeID) || !useful(call.localPhone.pbxId) || extPBXNodeID.equals(call.localPhone.pbxId)))
                        {
                            // CallID
                            if (!useful(callID) || !useful(call.callId) || callID.equals(call.callId))
                            {
                                // Provided channel does not match - ignore
                                if (useful(channel) && useful(call.channel))
                                {
                                    // continue moves on to the next call of the same pass; a
                                    // mismatching channel does not end the search.
                                    if (!channel.equals(call.channel))
                                    {
                                            log("GetCallUniversal() Ignoring own extension match because of channel mismatch");
                                            continue;
                                    }
                                }

                                // Ensure ID on second leg matches
                                if (useful(otherExt) && useful(call.remotePhone.ext))
                                {
                                    if (otherExt.equals(call.remotePhone.ext)
                                        && (!useful(otherExtPBXNodeID) || !useful(call.remotePhone.pbxId)
                                            || otherExtPBXNodeID.equals(call.remotePhone.pbxId)))
                                    {
                                            log("GetCallUniversal() Match: our extension");
                                            return call;
                                    }
                                    else
                                            log("GetCallUniversal() Ignoring own extension match because of caller ID mismatch");
                                }
                                else
                                {
                                        log("GetCallUniversal() Match: our extension");
                                        return call;
                                }
                        }
                        else
                                log("GetCallUniversal() Ignoring own extension match because of call ID mismatch");
                    }
		}
            }
        }

        log("GetCallUniversal() No call found");
        return null;
    }

    // Handle suitable notification(s) from the server
    public void handle(String notificationName, String binaryData)
    {
        // Entry point for server notifications. Login and location are handled first and return;
        // everything else needs a capable desktop. Each case leaves the affected call in 'call',
        // and the finally block reports it with EVENT_CALL_UPDATE, also when a case breaks early
        // after finding a call it then ignores, or when an exception escapes. Notification names
        // without a case leave call null and emit nothing.
        if (perlustrate(notificationName, binaryData)){
            return;
	}

        if (!hasEnoughtCapability()){
            return;
	}

        // Core processing; the call found is reported as updated in any case
        Call call = null;
	try {
            switch (notificationName)
            {
		// Handle fax receive result
		case "FAXRECEIVESUCCEED":
		case "FAXRECEIVEFAIL":
		    // Both outcomes finish the call. Because faxResult is then non-zero, isFax() stays
		    // true after the state leaves RECEIVINGFAX, and FINISHED moves the call to
		    // PENDINGOP_DISPOSE for removal when its timer fires.
		    boolean success = notificationName.equals("FAXRECEIVESUCCEED");
		    Hashtable parameters = parseParams(binaryData);
		    String faxCall_Chan = paramsGetStringUmstNulls(parameters, "CHAN");
		    String faxCall_FaxChan = paramsGetStringUmstNulls(parameters, "FAXCHAN");

		    call = getCallFax(faxCall_Chan, faxCall_FaxChan);
		    if (call == null){
			log("UMNtfFaxReceiveResult: fax call not found");
			break;
		    }

		    log("UMNtfFaxReceiveResult: finishing fax call");
		    call.faxResult = success	? Call.FAXRESULT_SUCCESS
						: Call.FAXRESULT_FAILURE;
		    call.callStateSet(Call.STATE_FINISHED);

		    break;
		// Fax is being received
		case "FAXRECEIVE":
		    Hashtable faxReceiveParams = parseParams(binaryData);
		    String faxReceive_Chan = paramsGetStringUmstNulls(faxReceiveParams, "CHAN");
		    String faxReceive_FaxChan = paramsGetStringUmstNulls(faxReceiveParams, "FAXCHAN");
		    String faxReceive_CallerId = paramsGetString(faxReceiveParams, "CALLERID", "");
		    String faxReceive_CallerIdName = paramsGetString(faxReceiveParams, "CALLERIDNAME", "");
		    int faxReceive_Page = paramsGetInt(faxReceiveParams, "PAGE", 0);
		    boolean faxReceive_NewlyCreated = false;

		    // Looks first among fax calls, then among regular calls by channel and caller id, so
		    // an existing voice call is reused for fax reception. A call is created, with the
		    // current phone's fields as local phone, only when both lookups fail.
		    call = getCallFax(faxReceive_Chan, faxReceive_FaxChan);
		    if (call == null) {
			log("UMNtfReceivingFax: not found as a fax call");
			call = getCallUniversal(null, faxReceive_Chan, null, null, faxReceive_CallerId, "", null);
			if (call == null) {
			    log("UMNtfReceivingFax: not found as a regular call");
			}
		    }

		    if (call == null) {
			log("UMNtfReceivingFax: creating a fax call object");
			call = new Call();
			call.localPhone.ext = phoneCurrent.ext;
			call.localPhone.extType = phoneCurrent.extType;
			call.localPhone.pbxId = phoneCurrent.pbxId;
			faxReceive_NewlyCreated = true;
		    }

		    // Setting RECEIVINGFAX makes isFax() true, so later lookups find this call only
		    // through getCallFax, and callStateSet also emits Call.EVENT_STATE_FAX for this state.
		    // Recording is set idle and not recordable, which leaves the record actions disabled.
		    call.recordStateSet(Call.RECSTATE_IDLE);
		    call.recordableReportedByServerSet(BOOL_FALSE);
		    call.channel = faxReceive_Chan;
		    call.faxChannel = faxReceive_FaxChan;
		    call.faxPage = faxReceive_Page;
		    call.remoteName = faxReceive_CallerIdName;
		    call.remotePhone.ext = faxReceive_CallerId;
		    call.remotePhone.extTypeDetect();
		    call.callStateSet(Call.STATE_RECEIVINGFAX);
		    // The call is added only after all fields are set, so EVENT_CALL_ADDED listeners see a
		    // complete call.
		    if (faxReceive_NewlyCreated) {
			addCall(call);
		    }
		    break;
            // Handover
            case "HANDOVERFAILED":
            case "HANDOVERINPROGRESS":
            case "HANDOVEROK":
		Hashtable handoverParams = parseParams(binaryData);
		String handovCall_Chan = paramsGetStringUmstNulls(handoverParams, "CHAN");
		String handovCall_CallId = paramsGetStringUmstNulls(handoverParams, "CALLID");
		String handovCall_Ext = paramsGetString(handoverParams, "EXT", "");
		String handovCall_PBXNodeId = paramsGetStringUmstNulls(handoverParams, "PBXNODEID");
		String handovCall_DestExt = paramsGetString(handoverParams, "DESTEXT", "");
		int handovCall_DestExtType = paramsGetInt(handoverParams, "DESTEXTTYPE", Phone.EXTTYPE_NONE);
		String handovCall_DestPBXNodeId = paramsGetStringUmstNulls(handoverParams, "DESTPBXNODEID");
                // Handover notifications are matched by callId, channel and our own extension; no
                // other-party or hold session key is used.
                call = getCallUniversal(handovCall_CallId, handovCall_Chan, handovCall_Ext, handovCall_PBXNodeId, null, null, null);
            	if (call == null){
			break;
		}

                // A failure clears the pending operation only when it is the handover, so an
                // unrelated pending operation survives.
                if (notificationName.equals("HANDOVERFAILED")){
                    if (call.pendingOperationGet() == Call.PENDINGOP_HANDOVER){
                        call.pendingOperationSet(Call.PENDINGOP_NONE);
		    }
                } else if (notificationName.equals("HANDOVERINPROGRESS")){
                    // In progress records the destination, when given, and marks the handover
                    // pending, which disables hangup and blocks the guarded actions. Success
                    // commits, so the destination becomes the call's local phone.
                    if (handovCall_DestExt.length() > 0){
	                call.handoverPhone = new Phone(handovCall_DestExt, handovCall_DestExtType
					, handovCall_DestPBXNodeId);
		    }
	            call.pendingOperationSet(Call.PENDINGOP_HANDOVER);
		} else {
                    if (handovCall_DestExt.length() > 0){
	                call.handoverPhone = new Phone(handovCall_DestExt, handovCall_DestExtType
    	        	                                        , handovCall_DestPBXNodeId);
		    }
                    call.commitHandover();
		}

		break;
            // Conversation recording resumed OK
            case "RECORDCONVCONTINUE":
		        // Recording continue and pause confirmations are matched by channel only; they
		        // clear a pending record operation and set the record state, which refreshes
		        // actions and emits Call.EVENT_RECORD_STATE_CHANGED.
		        call = getCallByChannel(paramsGetStringUmstNulls(parseParams(binaryData), "CHAN"));
            	if (call == null){
			break;
		}

		if (call.pendingOperationGet() == Call.PENDINGOP_RECORD){
                	call.pendingOperationSet(Call.PENDINGOP_NONE);
		}

                call.recordStateSet(Call.RECSTATE_RECORDING);
		break;
		    // conversation recording paused OK
            case "RECORDCONVPAUSED":
		        call = getCallByChannel(paramsGetStringUmstNulls(parseParams(binaryData), "CHAN"));
            	if (call == null){
			break;
		}

            	if (call.pendingOperationGet() == Call.PENDINGOP_RECORD){
	                call.pendingOperationSet(Call.PENDINGOP_NONE);
		}

                call.recordStateSet(Call.RECSTATE_PAUSED);
		break;
	    // Conversation recording start, pause or continue error
	    case "NOCONTINUERECORDCONV":
	    case "NOPAUSERECORDCONV":
	    case "NORECORDCONV":
		        // Any of these errors clears whatever operation is pending on the channel's call,
		        // not only PENDINGOP_RECORD; the record state is left unchanged.
		        call = getCallByChannel(paramsGetStringUmstNulls(parseParams(binaryData), "CHAN"));
            	if (call == null){
			break;
		}

	        call.pendingOperationSet(Call.PENDINGOP_NONE);
		break;
	    // RECORDCONVPAUSETIMEOUT
	    case "RECORDCONVPAUSETIMEOUT":
		// A pause time-out likewise clears the pending operation without changing the record
		// state.
		call = getCallByChannel(paramsGetStringUmstNulls(parseParams(binaryData), "CHAN"));
           	if (call == null){
		    break;
		}

                call.pendingOperationSet(Call.PENDINGOP_NONE);
                break;
		    // NoRecall
            case "NORECALL":
		        Hashtable noRecallParams = parseParams(binaryData);
		        String noRecallCall_CallId = paramsGetStringUmstNulls(noRecallParams, "CALLID");
		        String noRecallCall_chan = paramsGetStringUmstNulls(noRecallParams, "CHAN");
		        // NORECALL uses getCall, so a notification carrying only one of the two ids can
		        // still find the call.
		        call = getCall(noRecallCall_CallId, noRecallCall_chan);
                if (call == null) {
			log("No calls found for NoRecall");
			break;
		}

                if (call.pendingOperationGet() == Call.PENDINGOP_RECALL)
                {
                    call.pendingOperationSet(Call.PENDINGOP_NONE);
		    log("Recall waiting stopped");
		} else {
		    log("The call we found is not waiting for recall");
		}
		break;
		    // Stop Hold failed
            case "NOSTOPHOLD":
		        Hashtable noStopHoldParams = parseParams(binaryData);
		        String noStopHoldCall_CallId = paramsGetStringUmstNulls(noStopHoldParams, "CALLID");
		        String noStopHoldCall_chan = paramsGetStringUmstNulls(noStopHoldParams, "CHAN");
		        String noStopHoldCall_HoldSessionId = paramsGetString(noStopHoldParams, "HOLDSESSIONID", "");
		        // The hold session id is the first key getCallUniversal tries, so it identifies
		        // the hold started by cmdHold even if callId or channel changed in between.
		        call = getCallUniversal(noStopHoldCall_CallId, noStopHoldCall_chan, null, null, null, null, noStopHoldCall_HoldSessionId);
                if (call == null) {
			log("Call is not found");
			break;
		}

                log("Found one");
                if (call.pendingOperationGet() == Call.PENDINGOP_STOPHOLD) {
                    call.pendingOperationSet(Call.PENDINGOP_NONE);
		}
                break;
		    // New ringing call
            case "NEWCALL":
		        // ONECHANTRANSFER defaults to null, so an absent tag leaves the call's existing
		        // value, whereas an empty tag sets it to "".
		        Hashtable parameters_NC = parseParams(binaryData);
		        String newCall_CallIDForReferenceToBroadcastCall = paramsGetStringUmstNulls(parameters_NC, "CALLID");
		        String newCall_ChanForm = paramsGetStringUmstNulls(parameters_NC, "CHAN");
		        String newCall_CallerPbxNodeForm = paramsGetStringUmstNulls(parameters_NC, "CALLERPBXNODEID");
		        String newCall_CallerIdForm = paramsGetString(parameters_NC, "CALLERID", "");
		        String newCall_CallerIdNameForm = paramsGetString(parameters_NC, "CALLERIDNAME", "");
		        String newCall_CB_DetectedExtForm = paramsGetString(parameters_NC, "ONECHANTRANSFER", null);
		        String newCall_RingExtForm = paramsGetString(parameters_NC, "RINGEXT", "");
		        String newCall_RingExtPbxNodeForm = paramsGetStringUmstNulls(parameters_NC, "RINGEXTPBXNODEID");
		        int newCall_DisableButtons = paramsGetBool(parameters_NC, "DISABLEBUTTONS");
		        int newCall_AnswerAndRecord = paramsGetBool(parameters_NC, "ANSWERANDREC");
		        String newCall_BCastSisChan = paramsGetStringUmstNulls(parameters_NC, "BROADCASTSISCHAN");
                boolean createdNew = false;

                // A BROADCASTSISCHAN marks one leg of a broadcast: legs are grouped into one Call
                // keyed by the initial call id and channel, and the first leg creates it with our
                // mailbox as local phone. Each leg's ringing extension is appended without
                // de-duplication, so two NEWCALLs with sister channels "a" and "b" give one call
                // with two extensions. A leg for a call that has left the ringing state is
                // ignored, though the call is still reported as updated.
                if (newCall_BCastSisChan.length() > 0)
                {
                    if (callBroadcastIsDeadCall(newCall_CallIDForReferenceToBroadcastCall, newCall_ChanForm))
                    {
                        log("NewCall ignored (dead broadcast call)");
                        break;
                    }

                    call = getBroadcastCall(newCall_CallIDForReferenceToBroadcastCall, newCall_ChanForm);
                    if (call == null)
                    {
                        call = new Call();
                        call.broadcastExtensions = new Vector();
                        call.broadcastInitialCallId = newCall_CallIDForReferenceToBroadcastCall;
                        call.broadcastInitialChannel = newCall_ChanForm;
                        call.localPhone.ext = _mbx;
                        call.localPhone.extType = Phone.EXTTYPE_MAILBOX;
                        createdNew = true;
                    }
                    else
                    {
                        if (call.callStateGet() != Call.STATE_CALLING)
                        {
                            log("NewCall ignored (broadcast call is not in ringing state)");
                            break;
                        }
                    }

                    call.broadcastExtensions.addElement(
		    		new CallBroadcastCall(newCall_RingExtForm, Phone.EXTTYPE_INTERNAL
						, newCall_RingExtPbxNodeForm, newCall_BCastSisChan)
			);
                }
                else
                {
                    // A regular call that is waiting for handover keeps its state: the
                    // notification is ignored, although finally still reports the call as updated.
                    call = getCall(newCall_CallIDForReferenceToBroadcastCall, newCall_ChanForm);
                    if (call != null)
                        if (call.pendingOperationGet() == Call.PENDINGOP_HANDOVER)
                        {
                                log("NewCall ignored because of pending handover for the call found");
                                break;
                        }
                }

                if (call == null)
                {
                    call = new Call();
                    createdNew = true;
                }

                // Ids are overwritten for found calls too, broadcast ones included. Moving to
                // CALLING arms the default-action timer through PENDINGOP_DEFAULTACTION, but
                // callStateSet returns early for a call that is already ringing, so a repeated
                // NEWCALL does not restart that timer.
                call.callId = newCall_CallIDForReferenceToBroadcastCall;
                call.channel = newCall_ChanForm;
                if (newCall_CB_DetectedExtForm != null)
                    call.oneChanTransfer = newCall_CB_DetectedExtForm;
                call.callStateSet(Call.STATE_CALLING);
		// Set after the state, so the setActions run inside callStateSet uses the previous report;
		// a changed value then recomputes the actions again.
		call.answerAndRecordReportedByServerSet(newCall_AnswerAndRecord);

                // Loading the other leg details
                if (newCall_CallerIdForm.length() > 0)
                {
                    if (newCall_CallerIdNameForm.length() > 0)
                        call.remoteName = newCall_CallerIdNameForm;
                    // A caller name is replaced only when a new one is sent, but extension, node
                    // and type follow any non-empty caller id; extTypeDetect classifies numbers
                    // shorter than six characters as internal.
                    call.remotePhone.ext = newCall_CallerIdForm;
                    call.remotePhone.pbxId = newCall_CallerPbxNodeForm;
                    call.remotePhone.extTypeDetect();
                }

                call.disableButtons = newCall_DisableButtons;

                // Ringing phone
                if (!call.isBroadcast())
                {
                    // Broadcast calls keep the mailbox as local phone; for regular calls the
                    // ringing extension also becomes our extension.
                    call.ringingPhone.ext = newCall_RingExtForm;
                    call.ringingPhone.pbxId = newCall_RingExtPbxNodeForm;
                    call.localPhone.ext = call.ringingPhone.ext;
                    call.localPhone.pbxId = call.ringingPhone.pbxId;
                }

                if (createdNew)
                    addCall(call);
		break;

            // Transfer in progress while ringing
            case "TEMPCONNECTED":
            	// A transfer in progress on a ringing call becomes PENDINGOP_TRANSFERCOMPLETION,
            	// which blocks answer, hold, transfer and the other guarded actions until the
            	// state changes.
            	String transInProg_ChanForm = paramsGetStringUmstNulls(parseParams(binaryData), "CHAN");
            	
            	log("Call transfer in progress");
                call = getCallByChannel(transInProg_ChanForm);

                if (call == null)
                {
                    log("No calls found by chanel");
                    break;
                }

                if (call.callStateGet() == Call.STATE_CALLING)
                    call.pendingOperationSet(Call.PENDINGOP_TRANSFERCOMPLETION);
                else
                    log("The call is not in ringing state, ignoring...");
		break;
            // Only the server callId changes; an absent or "0" UPDATEDCALLID leaves the call with
            // an empty callId.
            case "UPDATECALLID":
        	Hashtable parameters_UCId = parseParams(binaryData);
		String UCId_CallIDForm = paramsGetStringUmstNulls(parameters_UCId, "CALLID");
		String UCId_UpdatedCallIDForm = paramsGetStringUmstNulls(parameters_UCId, "UPDATEDCALLID");

		call = getCallByCallId(UCId_CallIDForm);
            	if (call != null){
			call.callId= UCId_UpdatedCallIDForm;
		}
                break;
		    // Caller name and id are overwritten even when absent, in which case they become empty
		    // strings.
		    case "REFRESHCALLERNAME":
		        Hashtable parameters_RCName = parseParams(binaryData);
		        String RCName_CallIDForm = paramsGetStringUmstNulls(parameters_RCName, "CALLID");
		        String RCName_CallerIDNameForm = paramsGetString(parameters_RCName, "CALLERNAME", "");
		        String RCName_CallerIDForm = paramsGetString(parameters_RCName, "CALLERID", "");

            	call = getCallByCallId(RCName_CallIDForm);
                if (call == null){
			break;
		}
                call.remoteName = RCName_CallerIDNameForm;
                call.remotePhone.ext = RCName_CallerIDForm;
                call.remotePhone.extTypeDetect();
                break;
		    // Ends a call or one leg of it. Broadcast legs are handled first; if the broadcast
		    // call is missing, the notification is retried as a regular one with CE_isBroadcast
		    // set. Regular calls are found by getCall, falling back to the only call when neither
		    // id was sent, and have their reported ids released before being finished.
		    case "CALLENDED":
			Hashtable parameters_CE = parseParams(binaryData);
        	        String CE_CallID = paramsGetStringUmstNulls(parameters_CE, "CALLID");
		        String CE_chan = paramsGetStringUmstNulls(parameters_CE, "CHAN");
		        String CE_BroadcastSisChan = paramsGetStringUmstNulls(parameters_CE, "BROADCASTSISCHAN");

		        // Set when a broadcast notification is processed as a regular one
		        boolean CE_isBroadcast = false;

                // paramsGetStringUmstNulls returns "" rather than null, so the length test alone
                // decides.
                if ((CE_BroadcastSisChan != null) && (CE_BroadcastSisChan.length() > 0))
                {
                    if (callBroadcastIsDeadCall(CE_CallID, CE_chan)) {
                        log("CallEnded ignored (dead broadcast call)");
                        break;
                    }

                    call = getBroadcastCall(CE_CallID, CE_chan);

                    if (call == null) {
                        log("CallEnded: Broadcast call is not found, trying to process as a regular call");
			CE_isBroadcast = true;
                    } else {
                        log("CallEnded: Broadcast call found");
                        // Removes the first extension with the reporting sister channel; the inner
                        // break leaves only this loop.
                        for(int i = 0; i < call.broadcastExtensions.size(); i++) {
			    CallBroadcastCall ext = ((CallBroadcastCall)call.broadcastExtensions.elementAt(i));
                            if (ext.broadcastSisChan.equals(CE_BroadcastSisChan))
                            {
                                log("CallEnded: Extension removed: "+ ext.ext);
                                call.broadcastExtensions.removeElement(ext);
				break;
                            }
			}

                        if (call.callStateGet() != Call.STATE_FINISHED)
                        {
                            // The last remaining extension hanging up finishes the whole broadcast
                            // call.
                            if (call.broadcastExtensions.size() == 0)
                            {
                                log("CallEnded: No more extensions");
                                call.callStateSet(Call.STATE_FINISHED);
                            }
                            else
                            {
                                // The line which was talking has hung up
                                if ((call.callStateGet() != Call.STATE_CALLING)
                                    && (call.broadcastActiveExtension != null)
                                    && CE_BroadcastSisChan.equals(call.broadcastActiveExtension.broadcastSisChan))
                                {
                                    // While other extensions remain, only the active extension of
                                    // a call that is no longer ringing can finish it; a ringing
                                    // broadcast just loses the reporting extension.
                                    log("CallEnded: Active line has reported hangup");
                                    // The call is not finished while a hold is pending, nor within
                                    // 3000 ms after holdStarted; for example, a report 1200 ms
                                    // after the hold began is only logged.
                                    if (call.pendingOperationGet() == Call.PENDINGOP_HOLD)
                                        log("Hold requested for the call, ignoring CALLENDED...");
                                    else
                                    {
                                        // Ignore the event right after the call was put on hold
                                        if ((call.callStateGet() == Call.STATE_ONHOLD)
                                             && ((new Date()).getTime() - call.holdStarted.getTime() < 3000L))
                                            log("Too close to on-hold event, exiting...");
                                        else
                                            call.callStateSet(Call.STATE_FINISHED);
                                    }
                                }
                            }
                        }

	                // Leaves the switch; the code below runs for notifications without a sister
	                // channel or whose broadcast call was not found.
	                break;
		    }
		}

		log("Trying to find a call by call id and/or channel...");
		call = getCall(CE_CallID, CE_chan);

		// With neither id in the notification and exactly one call in the list, that call is taken
		// as the one ending.
		if (call == null && calls.size() == 1 &&
			(CE_CallID == null || CE_CallID.length()==0) &&
			(CE_chan == null || CE_chan.length()==0)) {
			log("Not enought information in this event, but only one call in pool - using it...");
			call = (Call)calls.elementAt(0);
		}

		if (call == null) {
			log("Call not found");
			break;
		}

		log("Found one");
		// A broadcast leg whose call has already become a prompt or message session, which dropped
		// its broadcast state, is left alone.
		if (CE_isBroadcast && ((call.callStateGet() == Call.STATE_PLAYINGPROMPT)
				|| (call.callStateGet() == Call.STATE_LEAVINGMESSAGE))) {
			log("Remembering this is a broadcast CALLENDED, but found instance is not a broadcast call [already]. Ignoring.");
			break;
		}

		// For a held call, a notification with only a callId is treated as a dropped leg: the
		// callId is cleared and the call stays on hold. Anything else falls through and finishes
		// it; the 3000 ms check here only logs.
		if (call.callStateGet() == Call.STATE_ONHOLD) {
			if ((new Date().getTime()) - call.holdStarted.getTime() < 3000L)
				log("NB! It is too close to on-hold event");
			if (useful(CE_CallID) && !useful(CE_chan)) {
				log("Treat as a leg drop, exiting.");
				call.callId = "";
				break;
			}
		} else {
	                // A pending hold does not protect a call that is not yet on hold; both
	                // messages are informational, and the call is finished below.
	                if (call.pendingOperationGet() == Call.PENDINGOP_HOLD){
        	            if (useful(CE_CallID) && !useful(CE_chan)) {
	                	log("Direct call ended");
                            }
                            log("NB! Hold requested for the call");
	                }
		}

                // Releasing call ID and channel reported as ended
                if ((CE_CallID.length() > 0) && CE_CallID.equals(call.callId))
                    call.callId = "";
                if ((CE_chan.length() > 0) && CE_chan.equals(call.channel))
                    call.channel = "";

                // A prompt or message session that received both ids survives this notification,
                // with any matching ids already cleared; with only one id it finishes.
                if ((call.callStateGet() == Call.STATE_PLAYINGPROMPT) || (call.callStateGet() == Call.STATE_LEAVINGMESSAGE))
                {
                    if ((CE_CallID.length() > 0) && (CE_chan.length() > 0))
                    {
                        log("Call ID has been freed as described in work item 2526.");
                        break;
		    }
		}

		// FINISHED computes the duration and sets PENDINGOP_DISPOSE, whose 10-second timer later
		// removes the call from the list.
		call.callStateSet(Call.STATE_FINISHED);
		break;
		    case "PLAYPROMPT":
			Hashtable parameters_PP = parseParams(binaryData);
		        String PP_Chan = paramsGetStringUmstNulls(parameters_PP, "CHAN");
		        String PP_CallerIdName = paramsGetString(parameters_PP, "CALLERIDNAME", "");
		        String PP_CallerId = paramsGetString(parameters_PP, "CALLERID", "");

            	        // Matched by channel and caller id only. A broadcast call found this way
            	        // is converted to a regular one by dropping its extension list, which
            	        // makes isBroadcast() false.
            	        call = getCallUniversal(null, PP_Chan, null, null, PP_CallerId, null, null);
                
                        boolean playPrompt_NewlyCreated = false;
	                if (call == null)
	                {
				log("Play prompt: no call found, creating new call...");
	                        call = new Call();
        	                playPrompt_NewlyCreated = true;
	                }
        	        else
                        {
	                    if (call.isBroadcast())
        	            {
                	        log("Play prompt: converting call: broadcast to regular");
                        	call.broadcastExtensions = null;
	                    }
        	        } 

                	// Caller details are replaced only when at least one of id and name is sent;
                	// then both are written, the node is cleared and the type redetected.
                	if (PP_CallerId.length() + PP_CallerIdName.length() > 0)
                	{
                            call.remoteName = PP_CallerIdName;
                            call.remotePhone.ext = PP_CallerId;
                            call.remotePhone.pbxId = "";
                            call.remotePhone.extTypeDetect();
        	        }

                        call.callStateSet(Call.STATE_PLAYINGPROMPT);
                        // The channel is updated only when sent, so a call matched by caller id
                        // otherwise keeps its old channel.
                        if (PP_Chan.length() > 0)
        	            call.channel = PP_Chan;
	                if (playPrompt_NewlyCreated)
                	{
        	            addCall(call);
	                }
                        break;
                    case "INMSGSTART":
                        Hashtable parameters_ETR = parseParams(binaryData);
                        String etr_Chan = paramsGetStringUmstNulls(parameters_ETR, "CHAN");
                        String etr_Calleridname = paramsGetString(parameters_ETR, "CALLERIDNAME", "");
                        String etr_Callerid = paramsGetString(parameters_ETR, "CALLERID", "");
                        // Any present ISRECORDCONV value other than "0" counts as true, for
                        // example "1"; an absent tag means false.
                        boolean etr_IsRecordConv = !paramsGetString(parameters_ETR, "ISRECORDCONV", "0").equals("0");
                        String etr_ExtForm = paramsGetString(parameters_ETR, "EXT", "");

                        int etr_ExtTypeForm = paramsGetInt(parameters_ETR, "EXTTYPE", Phone.EXTTYPE_NONE);
                        // The marker default tells a missing PBXNODEID from a present one
                        String etr_PBXNodeIdForm = paramsGetString(parameters_ETR, "PBXNODEID", "!@#$%^&*()_-=+");
                        boolean etr_PBXNodeFormFound = !("!@#$%^&*()_-=+".equals(etr_PBXNodeIdForm));
                        if (!etr_PBXNodeFormFound){
                            etr_PBXNodeIdForm = "";
			}

                        // Matched by channel, our extension and caller id. When nothing matches
                        // and this is a conversation recording, the sole call awaiting a record
                        // operation is used, which links a recording started by cmdRecordStart
                        // (sent without a channel) to its call.
                        call = getCallUniversal(null, etr_Chan, etr_ExtForm, null, etr_Callerid, null, null);
                        int etr_NewlyCreated = 0;

			if(call == null && etr_IsRecordConv) {
			    call = getCallRecordConversationRequested();
			    if (call != null) {
				log("UMNtfInMsgStart Call found as a record conversation requested");
			    }
			}

                        if (call == null)
                        {
                            call = new Call();
				log("UMNtfInMsgStart New call has been created");
                            etr_NewlyCreated = 1;
	                }
                        else
                        {
	                    // A broadcast call stays broadcast only when the recording is of the
	                    // conversation; a message session makes it regular.
	                    if (call.isBroadcast() && !etr_IsRecordConv)
        	                {
                	            log("UMNtfInMsgStart (not a conversation): converting call: broadcast to regular");
                        	    call.broadcastExtensions = null;
	                        }
	                }
        	        
                	if (etr_Callerid.length() + etr_Calleridname.length() > 0)
                	{
	                    call.remoteName = etr_Calleridname;
        	            call.remotePhone.ext = etr_Callerid;
                	    call.remotePhone.pbxId = "";
	                    call.remotePhone.extTypeDetect();
        	        }

			if (etr_Chan.length() > 0) {
				call.channel = etr_Chan;
			}

                        // Ends the record wait set by cmdRecordStart before the record state
                        // changes, so the recording actions are computed with no pending
                        // operation.
                        if (call.pendingOperationGet() == Call.PENDINGOP_RECORD) {
                            call.pendingOperationSet(Call.PENDINGOP_NONE);
			}

                        call.recordStateSet(Call.RECSTATE_RECORDING);

			// Our extension is taken from EXT when sent; the node is applied whenever the
			// PBXNODEID tag was present, even if empty, and left alone when it was absent.
			if (etr_ExtForm.length() > 0)
			{
			    call.localPhone.ext = etr_ExtForm;
			    call.localPhone.extType = etr_ExtTypeForm;
			    if (etr_PBXNodeFormFound) {
				call.localPhone.pbxId = etr_PBXNodeIdForm;
			    }
			}

			// A conversation recording leaves the call connected; otherwise the caller is leaving
			// a message. Because the record state was set first, setActions sees
			// RECSTATE_RECORDING in the new state.
			call.callStateSet(etr_IsRecordConv ? Call.STATE_CONNECTED : Call.STATE_LEAVINGMESSAGE);
			if (etr_NewlyCreated != 0) {
			    addCall(call);
			}
                        break;
                    case "INMSGEND":
                        Hashtable parameters_ETRF = parseParams(binaryData);
                        String etrf_Chan = paramsGetStringUmstNulls(parameters_ETRF, "CHAN");
                        String etrf_Callerid = paramsGetString(parameters_ETRF, "CALLERID", "");
                        int etrf_IsRecordConv = paramsGetBool(parameters_ETRF, "ISRECORDCONV");

                        // Matched by channel and caller id; an unmatched end is dropped without
                        // creating a call.
                        call = getCallUniversal(null, etrf_Chan, null, null, etrf_Callerid, null, null);
                    
			if (call == null){
		            break;
			}

                        // The end of a recording answers STOPRECORDCONV, as INMSGSTART answers RECORDCONV.
                        if (call.pendingOperationGet() == Call.PENDINGOP_RECORD) {
                            call.pendingOperationSet(Call.PENDINGOP_NONE);
			}

                        call.recordStateSet(Call.RECSTATE_IDLE);

			// A recorded conversation goes on; otherwise the call is over
			boolean etrf_Conversation;
			// An explicit ISRECORDCONV decides; otherwise the current state does, so a
			// LEAVINGMESSAGE or PLAYINGPROMPT call finishes and a connected one stays CONNECTED
			// (callStateSet then does nothing).
			if (etrf_IsRecordConv != BOOL_UNKNOWN) {
			    etrf_Conversation = (etrf_IsRecordConv == BOOL_TRUE);
			} else {
			    etrf_Conversation = !((call.callStateGet() == Call.STATE_PLAYINGPROMPT)
						|| (call.callStateGet() == Call.STATE_LEAVINGMESSAGE));
			}
			call.callStateSet(etrf_Conversation ? Call.STATE_CONNECTED : Call.STATE_FINISHED);
			break;
		    case "HOLDSTARTED":
		        Hashtable parameters_HS = parseParams(binaryData);
		        String holdStarted_CallID = paramsGetStringUmstNulls(parameters_HS, "CALLID")
		        , holdStarted_ChanForm = paramsGetStringUmstNulls(parameters_HS, "CHAN")
		        , holdStarted_HoldSessionID = paramsGetString(parameters_HS, "HOLDSESSIONID", "")
		        , holdStarted_ExtensionForm = paramsGetString(parameters_HS, "CALLERID", "")
		        , holdStarted_NameForm = paramsGetString(parameters_HS, "CALLERIDNAME", "")
		        , holdStarted_PBXNodeIdForm = paramsGetStringUmstNulls(parameters_HS, "CALLERPBXNODEID")
		        ;
        		int holdStarted_DurationForm = paramsGetInt(parameters_HS, "SECS", 0);

                log("Hold started for a call. Hold session Id " + holdStarted_HoldSessionID);

                // Our extension is passed as "", which skips the own-extension stage; the hold
                // session id is tried first, so a hold the client requested is matched through the
                // id cmdHold generated.
                call = getCallUniversal(holdStarted_CallID, holdStarted_ChanForm, "", "", holdStarted_ExtensionForm, holdStarted_PBXNodeIdForm, holdStarted_HoldSessionID);

        		int holdStarted_NewlyCreated = 0;

                // A hold for an unknown call is adopted as a new call only when the caller id is
                // known; the new call takes the current phone's fields as local phone.
                if (call == null && (holdStarted_ExtensionForm.length() > 0))
                {
                    log("Call is not found, creating one...");
                    call = new Call();
                    call.localPhone.ext = phoneCurrent.ext;
                    call.localPhone.extType = phoneCurrent.extType;
                    call.localPhone.pbxId = phoneCurrent.pbxId;
                    call.callId = holdStarted_CallID;
                    call.remoteName = holdStarted_NameForm;
                    call.remotePhone.ext = holdStarted_ExtensionForm;
                    call.remotePhone.pbxId = holdStarted_PBXNodeIdForm;
                    call.remotePhone.extTypeDetect();
                    holdStarted_NewlyCreated = 1;
                }

                if (call == null)
                {
                    log("Call is not found");
                    break;
		}

                // Channel and callId are taken only when useful, so "0" or empty values from the
                // server do not wipe existing ones. An existing hold session id is kept,
                // preserving the one cmdHold sent.
                if (useful(holdStarted_ChanForm))
                    call.channel = holdStarted_ChanForm;
		
		if (useful(holdStarted_CallID)) {
			call.callId = holdStarted_CallID;
		}
                if (!useful(call.holdSessionId) && useful(holdStarted_HoldSessionID))
                {
                    log("Setting hold session id: " + holdStarted_HoldSessionID);
                    call.holdSessionId = holdStarted_HoldSessionID;
                }

                // SECS absent or unparsable gives 0, which setOnHold treats as an infinite hold.
                call.setOnHold(holdStarted_DurationForm);

                if (holdStarted_NewlyCreated == 1)
                    addCall(call);
                break;
		    case "CALLFAILED":
  	    		String callFailed_ChanForm = paramsGetStringUmstNulls(parseParams(binaryData), "CHAN");
        		// A failed call is finished only if its channel is known; otherwise the
        		// notification is dropped.
        		call = getCallByChannel(callFailed_ChanForm);
        		if (call == null){
				break;
			} else {
		        	call.callStateSet(Call.STATE_FINISHED);
			}
		    	break;
		    case "CONNECTED":
        		Hashtable parameters_CNT = parseParams(binaryData);
			String cnt_CallID = paramsGetStringUmstNulls(parameters_CNT, "CALLID");
        		String cnt_ChanForm = paramsGetStringUmstNulls(parameters_CNT, "CHAN");
        		String cnt_OtherPartyForm = paramsGetString(parameters_CNT, "OTHERPARTYEXTENSION", "");
        		String cnt_OtherPartyNameForm = paramsGetString(parameters_CNT, "OTHERPARTYNAME", "");
        		String cnt_OtherPartyExtPBXNodeIdForm = paramsGetStringUmstNulls(parameters_CNT, "OTHERPARTYPBXNODEID");
        		String cnt_CallDirectionForm = paramsGetString(parameters_CNT, "CALLDIRECTION", "");
        		// Any CALLDIRECTION other than "OUTGOING", including an absent one, marks the call
        		// as incoming.
        		boolean cnt_IsCallOutgoing = cnt_CallDirectionForm.equals("OUTGOING");
        		int cnt_HandoverEnabled = paramsGetBool(parameters_CNT, "HANDOVER");
        		String cnt_PhoneForm = paramsGetString(parameters_CNT, "EXT", "");
        		int cnt_PhoneTypeForm = paramsGetInt(parameters_CNT, "EXTTYPE", Phone.EXTTYPE_NONE);
        		String cnt_PhonePBXNodeIdForm = paramsGetStringUmstNulls(parameters_CNT, "PBXNODEID");

        		String cnt_broadcastSisChanForm = paramsGetStringUmstNulls(parameters_CNT, "BROADCASTSISCHAN");
                            // A useful sister channel marks a broadcast leg; "0" or an empty value
                            // does not.
                            boolean cnt_isBroadcast = useful(cnt_broadcastSisChanForm);
                            int cnt_recordable = paramsGetBool(parameters_CNT, "RECORDABLE");
                            boolean NewlyCreated = false;
                            
                        log("Call connected");

                        if (cnt_isBroadcast)
                        {
                            log("This is a broadcast call notification");
                            // Broadcast legs are grouped by initial ids. An existing broadcast
                            // call accepts the connection only while ringing or on hold; otherwise
                            // the notification is ignored, though the call is still reported as
                            // updated.
                            call = getBroadcastCall(cnt_CallID, cnt_ChanForm);

                            if (call == null)
                            {
                                log("Broadcast call is not found,  creating one...");
                                call = new Call();
                                call.broadcastExtensions = new Vector();
                                call.broadcastInitialCallId = cnt_CallID;
                                call.broadcastInitialChannel = cnt_ChanForm;
                                NewlyCreated = true;
                            }
                            else
                            {
                                if ((call.callStateGet() != Call.STATE_CALLING)
                                    && (call.callStateGet() != Call.STATE_ONHOLD))
                                {
                                    log("The broadcast call is not in a right state, ignoring...");
                                    break;
                                }
                            }

                            // Find the reporting extension, add it if it is not known yet
                            CallBroadcastCall cnt_ActiveExtension = null;
                            // The reporting extension is looked up by sister channel and added if
                            // unknown, then becomes the active extension that CALLENDED later
                            // compares against.
                            for (int i = 0; i < call.broadcastExtensions.size(); i++) {
				CallBroadcastCall ext = ((CallBroadcastCall)call.broadcastExtensions.elementAt(i));
                                if (ext.broadcastSisChan.equals(cnt_broadcastSisChanForm))
                                {
                                    cnt_ActiveExtension = ext;
                                    break;
				}
                            }

                            if (cnt_ActiveExtension == null)
                            {
                                cnt_ActiveExtension = new CallBroadcastCall(cnt_PhoneForm, cnt_PhoneTypeForm, cnt_PhonePBXNodeIdForm, cnt_broadcastSisChanForm);
                                call.broadcastExtensions.addElement(cnt_ActiveExtension);
                            }

                            call.broadcastActiveExtension = cnt_ActiveExtension;
                        }
		// Not a broadcast
                        else
                        {
                            // Regular connections use every key the notification offers, and a
                            // miss creates a new call.
                            call = getCallUniversal(cnt_CallID, cnt_ChanForm, cnt_PhoneForm, cnt_PhonePBXNodeIdForm, cnt_OtherPartyForm, cnt_OtherPartyExtPBXNodeIdForm, null);

		    	    if (call == null){
		            	call = new Call();
		                NewlyCreated = true;
		    	    } else {
				log("Call connected, already exists");
    		            }
                        }

		            // EXT, when sent, replaces localPhone with a new object rather than editing
		            // the old one.
		            if (cnt_PhoneForm.length() > 0){
		    		call.localPhone = new Phone(cnt_PhoneForm, cnt_PhoneTypeForm, cnt_PhonePBXNodeIdForm);
		    	    }

		            if (cnt_CallID.length() > 0)
				call.callId = cnt_CallID;

		            // The channel is overwritten even with "", which makes the call a direct call
		            // for isDirectCall().
		            call.channel = cnt_ChanForm;
		            call.outgoing = cnt_IsCallOutgoing;

			// remotePhoneChanged is true only when a new other-party extension differs from the
			// stored one, for example "201" replaced by "305"; the node is updated only when sent.
			boolean remotePhoneChanged = false;
		            if (cnt_OtherPartyForm.length() > 0)
		            {
				remotePhoneChanged = !call.remotePhone.ext.equals(cnt_OtherPartyForm);
				call.remotePhone.ext = cnt_OtherPartyForm;
                            if (cnt_OtherPartyExtPBXNodeIdForm.length() > 0)
				call.remotePhone.pbxId = cnt_OtherPartyExtPBXNodeIdForm;
				call.remotePhone.extTypeDetect();
                            }

                            if (cnt_OtherPartyNameForm.length() > 0)
		                call.remoteName = cnt_OtherPartyNameForm;
                            // These fields are set before callStateSet, so the setActions run
                            // triggered by a state change already sees them.
                            call.handoverEnabled = cnt_HandoverEnabled;
                            call.recordableReportedByServerSet(cnt_recordable);
                            call.callStateSet(Call.STATE_CONNECTED);

                            // A new call is announced with EVENT_CALL_ADDED; an existing call
                            // whose other party changed gets EVENT_OTHER_PARTY_SWITCHED. Both are
                            // followed by the finally block's EVENT_CALL_UPDATE.
                            if (NewlyCreated)
		            {
                	        addCall(call);
        		    }
				else if (remotePhoneChanged) {
					subscription().onEvent(EVENT_OTHER_PARTY_SWITCHED, call);
				}
                        log("Call connected, modifications applied");
                        break;
	    }
	} finally {
	        // Runs on every exit from the switch, including breaks and exceptions.
	        if (call != null)
		{
			log("EVENT_CALL_UPDATE on "+ notificationName + ", call "+ call.id);		
			subscription().onEvent(EVENT_CALL_UPDATE, call);
		}
	}
    }


    /**
     * Log lines travel through the same subscription as events, as EVENT_LOG with the message
     * string.
     */
    private void log(String message)
    {
        subscription().onEvent(EVENT_LOG, message);
    }

    /**
     * Each configuration getter returns true only for BOOL_TRUE, so an unreported flag reads as
     * false.
     */
    private int cfgPopupDuration(){ return _cfgPopupDuration; }
    private boolean cfgDialSupported(){ return _cfgDialSupported == BOOL_TRUE; }
    private boolean cfgHandover(){ return _cfgHandover == BOOL_TRUE; }
    private boolean cfgCtiTransfer(){ return _cfgCtiTransfer == BOOL_TRUE; }
    private boolean cfgCtiHold(){ return _cfgCtiHold == BOOL_TRUE; }

    /**
     * Unknown falls back to the caller's default; setActions passes false, so an unreported
     * CTIHOLD disables hold on connected calls.
     */
    private boolean cfgCtiHold(boolean isDirectCall){
	return (_cfgCtiHold == BOOL_UNKNOWN)
				? isDirectCall
				: (_cfgCtiHold == BOOL_TRUE);
    }

    /**
     * Same rule for CTITRANSFER; with the false passed by setActions, an unreported value disables
     * transfer on connected calls.
     */
    private boolean cfgCtiTransfer(boolean isDirectCall){
	return (_cfgCtiTransfer == BOOL_UNKNOWN)
				? isDirectCall
				: (_cfgCtiTransfer == BOOL_TRUE);
    }
        
    private boolean cfgBargeIn(){ return _cfgBargeIn == BOOL_TRUE; }

    private boolean cfgRecordAllowed(){ return _cfgRecConvAllowed == BOOL_TRUE; }
    private boolean cfgRecordSupported(){ return _cfgRecConvSupported == BOOL_TRUE; }
    private boolean cfgRecordAllIncoming(){ return _cfgRecAllIncoming == BOOL_TRUE; }

    private boolean cfgCallPickup(){ return _cfgCallPickupSupported == BOOL_TRUE; }
    private boolean cfgCallMonitoring(){ return _cfgCallMonitoring == BOOL_TRUE; }

    // Formats extension number according to a rule.
    public String phoneFormat(String ext, int extType){
	// Only external numbers are reformatted; other types are returned unchanged.
	if (extType != Phone.EXTTYPE_EXTERNAL) {
	    return ext;
	}

	return phoneFormat(ext);
    }

    /**
     * Same rule as the string overload, taking type and number from the Phone.
     */
    public String phoneFormat(Phone phone){
	if (phone.extType != Phone.EXTTYPE_EXTERNAL) {
	    return phone.ext;
	}

	return phoneFormat(phone.ext);
    }

    /**
     * Keeps only the digits and reshapes 10- or 11-digit numbers; otherwise it returns the input
     * untouched, not the stripped digits. Example: "555-123-4567" gives digits "5551234567" and
     * returns "(555)1234567"; "1 555 123 4567" returns "1(555)1234567"; "12345" is returned as
     * given.
     */
    public String phoneFormat(String ext){
	StringBuffer sb = new StringBuffer();
	int i = 0;
	char c;
	while (i < ext.length())
	{
            c = ext.charAt(i);
            if ((c >= '0') && (c <= '9')){
                sb.append(c);
	    }
            i++;
	}
	String digits = sb.toString();

	if (digits.length() == 10)
            return "(" + digits.substring(0, 3) + ")" + digits.substring(3);
        if (digits.length() == 11)
            return digits.substring(0, 1) + "(" + digits.substring(1, 4) + ")" + digits.substring(4);
        return ext;
    }

    /**
     * Builds a Phone whose type is guessed from the number's length.
     */
    public Phone createPhone(String ext){
	Phone phone = new Phone();
	phone.ext = ext;
	phone.extTypeDetect();
	return phone;
    }

    // CallBroadcastDeadCall is used to suppress events about finished broadcast calls
    public class CallBroadcastDeadCall
    {
        /**
         * Both ids are compared exactly by callBroadcastIsDeadCall; validUntil bounds how long the
         * entry suppresses notifications.
         */
        public String callId, channel;
        public Date validUntil;
    }

    public class CallBroadcastCall extends Phone
    {
        /**
         * Sister channel identifying this extension's leg of a broadcast; NEWCALL, CONNECTED and
         * CALLENDED match legs by it.
         */
        public String broadcastSisChan;
        public CallBroadcastCall(String ext, int extType, String pbxNodeId, String broadcastSisChan){
            this.ext = ext;
            this.extType = extType;
            this.pbxId = pbxNodeId;
            this.broadcastSisChan = broadcastSisChan;
        }
    }

    /**
     * Plain holder for an extension, its type and PBX node. The fields are public and mutable, so
     * code that shares an instance also shares later changes.
     */
    public static class Phone
    {
        /**
         * Type codes sent as EXTTYPE, DESTEXTTYPE and TRANSFERTYPE in commands.
         */
        public static final int EXTTYPE_NONE = 0;
	public static final int EXTTYPE_INTERNAL = 1;
	public static final int EXTTYPE_EXTERNAL = 2;
	public static final int EXTTYPE_LOCATIONID = 7;
	public static final int EXTTYPE_MAILBOX = 8;
	public static final int EXTTYPE_MAILBOXID = 9;

        public int extType = EXTTYPE_NONE;
	public String ext = ""
		, pbxId = ""; // PBXNodeID

	public Phone(){
	}

	/**
	 * Copies the three fields; String values are immutable, so the copy is independent of the
	 * source.
	 */
	public Phone(Phone objPhone){
	    ext = objPhone.ext;
	    extType = objPhone.extType;
	    pbxId = objPhone.pbxId;
	}

	public Phone(String ext){
	    this.ext = ext;
	    extTypeDetect();
	}

	public Phone(String ext, int extType, String pbxId){
	    this.ext = ext;
	    this.extType = extType;
	    this.pbxId = pbxId;
	}

	// Short numbers are internal extensions
	public void extTypeDetect(){
	    // Classifies by length alone: "1234" and "" become internal, "555123" external.
	    extType = (ext.length() < 6) ? EXTTYPE_INTERNAL : EXTTYPE_EXTERNAL;
	}

	@Override
	public String toString(){
	    return ext;
	}
    }

        /**
         * Base of the commands offered on a call: enabled is recomputed by setActions, and fire()
         * on a subclass routes the command through onAction.
         */
        public abstract class Action
        {
                public String id;
                /**
                 * Starts true, so a new Call's actions are all enabled until its first state,
                 * pending-operation or record change runs setActions.
                 */
                public boolean enabled = true;
                public Call call;
                public Action actionNext = null;

                protected Action(Call call, String id)
                {
                    this.call = call;
                    this.id = id;
                }
	}

        public class ActionNoParams extends Action
        {
                public ActionNoParams(Call call, String id){ super(call, id); }

                /**
                 * Ignores the call when disabled; otherwise hands over to onAction with no phone,
                 * which then uses the call's local phone.
                 */
                public void fire()
                {
                        if (!enabled)
                                return;

                        onAction(this, null);
                }
        }

        public class ActionWithPhone extends Action
        {

                public ActionWithPhone(Call call, String id){ super(call, id); }

                public void fire(Phone phone)
                {
                        if (!enabled)
                                return;

                        // A null phone is passed on as null, which onAction replaces with the
                        // call's localPhone.
                        onAction(this, (phone != null) ? phone : null);
		}
	}

        /**
         * One tracked call: its ids, parties, state, record state and pending operation, plus the
         * Action objects offered to the user. As an inner class it uses the manager's
         * configuration, phones, mailbox id, counter and subscription directly.
         */
        public class Call
        {
            /**
             * ANSWERED, MISSED and DIALED are treated like FINISHED by the online checks, by the
             * call-back rule and by cmdTransfer's refusal.
             */
            public static final int STATE_UNKNOWN = 0
            , STATE_CALLING = 1 // on ringing event
            , STATE_DIALING = 2
            , STATE_CONNECTED = 3
            , STATE_ONHOLD = 4
            , STATE_PLAYINGPROMPT = 5
            , STATE_RECEIVINGFAX = 6 // Receiving fax
            , STATE_LEAVINGMESSAGE = 7
            , STATE_FINISHED = 8
            , STATE_ANSWERED = 113
            , STATE_MISSED = 115
            , STATE_DIALED = 116
            ;

            public static final int RECSTATE_IDLE = 0 // Conversation NOT being recorded
            , RECSTATE_RECORDING = 1 // Conversation being recorded
            , RECSTATE_PAUSED = 2;   // Conversation being recorded, but now it's paused

            /**
             * Choice executed by onTimer when the default-action timer expires after ringing.
             */
            public static final int DEFAULTACTION_NONE = 0, DEFAULTACTION_TAKECALL = 1, DEFAULTACTION_TAKEMESSAGE = 2, DEFAULTACTION_TRANSFER = 3;

            public static final int FAXRESULT_NONE = 0; // Not a fax call
            public static final int FAXRESULT_FAILURE = -1; // Fax receival failed
            public static final int FAXRESULT_SUCCESS = 1;  // Fax receival succeeded

            public static final String EVENT_ATTENTION = "ATTENTION"				// Data: Call
						, EVENT_DEFAULT_ACTION_TIME = "DEFAULT_ACTION_TIME"		// Data: Call
						, EVENT_UMST_COMMAND = "UMST_COMMAND"	// Data: command text
						, EVENT_RECORD_STATE_CHANGED = "RECORD_STATE_CHANGED"		// Data: Call
						, EVENT_ACTIONS_CHANGED = "ACTIONS_CHANGED"
						, EVENT_STATE_CHANGED = "STATE_CHANGED"			// Data: Call
						, EVENT_STATE_FAX = "STATE_FAX"					// Data: Call
						;

            // Broadcast call related
            public CallBroadcastCall broadcastActiveExtension;
            /**
             * A non-null list marks the call as a broadcast; handlers set it to null to convert
             * the call into a regular one.
             */
            public Vector broadcastExtensions;
            public String broadcastInitialCallId;
            public String broadcastInitialChannel;

            // Date / time of the call creation
            public Date created = new Date();
            // Who is calling (true = outgoing)
            public boolean outgoing = false;
            // Internal call ID
            public String id = Integer.toString(++CallMan.this._callIdSeed);
            // Date hold started, or null if it isn't on hold
            public Date holdStarted = null;
            // Seconds on hold, -1 for no time-out 
            public int holdDuration = -1;
            // Hold Session ID
            private String holdSessionId = "";
            // Remote name
            public String remoteName = "";
            // Call's remote phone
            public Phone remotePhone = new Phone();
            // or null if not set up for this call
            public Phone defaultActionPhone = null;

            // UMST call ID (if available)
            public String callId = "";
            // Channel (if available)
            public String channel = "";
            /**
             * Fax channel, matched together with channel by getCallFax.
             */
            public String faxChannel = "";

            public int faxResult = FAXRESULT_NONE; // FAXRESULT_*
            public int faxPage = -1;	// Fax page number, as provided across UMST notifications

            // Sent back with every command when set
            public String oneChanTransfer = null;

            /**
             * Our side of the call. It is replaced as a whole by CONNECTED, commitHandover and
             * cmdHold, so references taken earlier do not see those changes.
             */
            public Phone localPhone = new Phone();
            public Phone ringingPhone = new Phone();

            /**
             * Deferred transfer target: cmdTransfer stores it when the call must first go on hold,
             * and setOnHold consumes and clears it.
             */
            public Phone transferTo = null;

            public int disableButtons = CallMan.BOOL_UNKNOWN;

            public Phone handoverPhone = null;
            public int handoverEnabled = CallMan.BOOL_UNKNOWN;
            /**
             * Last result code of canHandover; it starts at -1 so the first check is logged.
             */
            private int _HandoverCheckResult = -1;

            // Call actions
            private Vector _actions = new Vector(); public Vector actionBunch(){ return _actions; }
            public ActionWithPhone actionAnswer, actionAnswerAndRec;
            public ActionNoParams actionCallback, actionTakeMsg, actionHold;
            public ActionWithPhone actionStopHold, actionRecall, actionTransfer, actionHandover;
            public ActionNoParams actionRecordStart, actionRecordPause, actionRecordContinue, actionRecordStop, actionHangup;
            public ActionNoParams actionRemove;

        /**
         * Pending operations record what the client is waiting for; pendingOperationSet requests a
         * matching timer, and onTimer resolves the operation when the server has not.
         */
        public static final int PENDINGOP_NONE = 0
                        , PENDINGOP_DEFAULTACTION = 1
                        , PENDINGOP_ANSWER = 2
                        , PENDINGOP_HOLD = 3
                        , PENDINGOP_STOPHOLD = 4
                        , PENDINGOP_HOLDEND = 5
                        , PENDINGOP_HOLDINFINITE = 6
                        , PENDINGOP_RECALL = 7
                        , PENDINGOP_RECORD = 8
                        , PENDINGOP_HANGUP = 9
                        , PENDINGOP_HANDOVER = 10
                        , PENDINGOP_TRANSFERCOMPLETION = 11
                        , PENDINGOP_DISPOSE = 12;
            
            /**
             * defaultAction starts at DEFAULTACTION_NONE; _duration holds the final duration once
             * FINISHED.
             */
            private int _callState = STATE_UNKNOWN
                        , _recordState = RECSTATE_IDLE
                        , _pendingOperation = PENDINGOP_NONE 
                        , defaultAction = DEFAULTACTION_NONE
                        , _duration = 0

                        , _answerAndRecordReportedByServer = CallMan.BOOL_UNKNOWN
                        , _recordableReportedByServer = CallMan.BOOL_UNKNOWN
                        ;

            /**
             * Set by doTransferRollback while a hold is still pending; setOnHold then transfers
             * the call back instead of holding it.
             */
            private boolean holdRollback = false;

            /**
             * A broadcast call's first arrival on hold is assumed infinite once; cmdHold clears
             * the flag when holding a call that is not ringing.
             */
            public boolean broadcastInfiniteHold = true;

            /**
             * Creates one Action per command and keeps them in _actions in this order; the field
             * initializers, including the id taken from the shared counter, have already run.
             */
            public Call()
            {
                _actions.addElement(actionAnswer = new ActionWithPhone(this, "answer"));
                _actions.addElement(actionAnswerAndRec = new ActionWithPhone(this, "answernrec"));
                _actions.addElement(actionCallback = new ActionNoParams(this, "callback"));
                _actions.addElement(actionTakeMsg = new ActionNoParams(this, "msg.take"));
                _actions.addElement(actionHold = new ActionNoParams(this, "hold.start"));
                _actions.addElement(actionStopHold = new ActionWithPhone(this, "hold.stop"));
                _actions.addElement(actionRecall = new ActionWithPhone(this, "recall"));
                _actions.addElement(actionTransfer = new ActionWithPhone(this, "transfer"));
                _actions.addElement(actionHandover = new ActionWithPhone(this, "handover"));
                _actions.addElement(actionRecordStart = new ActionNoParams(this, "rec.start"));
                _actions.addElement(actionRecordPause = new ActionNoParams(this, "rec.pause"));
                _actions.addElement(actionRecordContinue = new ActionNoParams(this, "rec.continue"));
                _actions.addElement(actionRecordStop = new ActionNoParams(this, "rec.stop"));
                _actions.addElement(actionHangup = new ActionNoParams(this, "hangup"));
                _actions.addElement(actionRemove = new ActionNoParams(this, "remove"));
            }

            // Expose to get duration of the call
            public int getDuration()
            {
                    // While both sides are online, which covers CALLING, CONNECTED and ONHOLD, the
                    // duration is measured live from creation, so ringing time counts. Otherwise
                    // the value stored on FINISHED is returned, which is 0 before that.
                    if (areBothOnline()) {
                            return (int) (((new Date()).getTime() - created.getTime()) / 1000L);
                    }

                    return _duration;
            }

            public int callStateGet(){ return _callState; }

            /**
             * Both server-report setters recompute actions only on an actual change.
             */
            private void recordableReportedByServerSet(int nval)
            {
                    if (_recordableReportedByServer == nval)
                            return;
                    
                    _recordableReportedByServer = nval;
                    setActions();
            }
            
            private void answerAndRecordReportedByServerSet(int nval)
            {
                if (_answerAndRecordReportedByServer == nval)
                    return;
                
                _answerAndRecordReportedByServer = nval;
                setActions();
            }
                    
            private void reportCallFax(){
		subscription().onEvent(EVENT_STATE_FAX, this);
            }

            private void reportCallStateChanged(){
		subscription().onEvent(EVENT_STATE_CHANGED, this);
	    }

            public int recordStateGet(){ return _recordState; }

            /**
             * A call stays a fax call after reception ends, because faxResult is then non-zero.
             */
            public boolean isFax(){
		return (callStateGet() == STATE_RECEIVINGFAX)
			|| (faxResult != FAXRESULT_NONE);
	    }

            /**
             * The other party counts as online in every state except unknown, dialing and the
             * finished-type states.
             */
            public boolean isOtherPartyOnline()
            {
                int curState = callStateGet();
                return !((curState == STATE_UNKNOWN) || (curState == STATE_DIALING)
                    || (curState == STATE_FINISHED) || (curState == STATE_ANSWERED)
                    || (curState == STATE_MISSED) || (curState == STATE_DIALED));
            }

            public boolean areWeOnline()
            {
                // We count as online unless the state is unknown, a prompt, fax or message
                // session, or finished-type; combined with the check above, only CALLING,
                // CONNECTED and ONHOLD count as both online.
                int curState = callStateGet();
                return !((curState == STATE_UNKNOWN) || (curState == STATE_PLAYINGPROMPT)
                    || (curState == STATE_RECEIVINGFAX) || (curState == STATE_LEAVINGMESSAGE)
                    || (curState == STATE_FINISHED) || (curState == STATE_ANSWERED)
                    || (curState == STATE_MISSED) || (curState == STATE_DIALED));
            }

            public boolean areBothOnline() { return isOtherPartyOnline() && areWeOnline(); }

        /**
         * Holds a ringing call for 600 seconds when call pick-up is supported; it returns true in
         * every case.
         */
        public boolean doTransferPrepare(){
            log("DoTransferPrepare. Start.");
            if (callStateGet() == STATE_CALLING)
            {
                log("DoTransferPrepare. Calling...");
                if (cfgCallPickup())
                {
                    log("DoTransferPrepare. Call pick-up supported");
                    cmdHold(600);
                }
            }
            log("DoTransferPrepare. Stop.");
            return true;
        }

        /**
         * A call already on hold is transferred back to our extension; if the hold is still
         * pending, the rollback is deferred to setOnHold through holdRollback.
         */
        public void doTransferRollback()
        {
            log("DoTransferRollback. Start.");
            if (callStateGet() == STATE_ONHOLD)
            {
                log("DoTransferRollback. Transferring back...");
                cmdTransfer(localPhone);
            }
            else
                if (pendingOperationGet() == PENDINGOP_HOLD)
                {
                    log("DoTransferRollback. Setting HoldRollback flag...");
                    holdRollback = true;
                }
                else
                    log("DoTransferRollback. Nothing to do.");
            log("DoTransferRollback. Stop.");
        }

        /**
         * Every command passes through here: a stored ONECHANTRANSFER value is appended as a tag,
         * and the text is emitted as EVENT_UMST_COMMAND.
         */
        private void cmd(String cmdData) // Sending command to server
        {
                if (oneChanTransfer != null)
                        cmdData = cmdData + "<ONECHANTRANSFER>" + oneChanTransfer + "</ONECHANTRANSFER>";

                subscription().onEvent(EVENT_UMST_COMMAND, cmdData);
        }

        /**
         * For a broadcast call still owned by the mailbox, both the answering and the ringing
         * extension become the first broadcast extension, or the current phone if none is left. A
         * direct call (no channel) waits in PENDINGOP_ANSWER, whose 30-second timer finishes the
         * call if no connection arrives first.
         */
        private void cmdAnswer(Phone phone)
        {
		log("CmdAnswer() Start.");
		String ringExt = ringingPhone.ext;
            	String ringExtPBXNodeId = ringingPhone.pbxId;

		if (isBroadcast() && (localPhone.extType == Phone.EXTTYPE_MAILBOX))
		{
			if (broadcastExtensions.size() > 0)
			{
				// We will use the first extension by default
				log("CmdAnswer() Using first available extension as default one");
				phone = (Phone)broadcastExtensions.elementAt(0);
			}
			else {
				log("CmdAnswer() Using current extension as default one");
				phone = phoneCurrent;
			}

			ringExt = phone.ext;
			ringExtPBXNodeId = phone.pbxId;
		}

       	        String answerCallCmd = "<CMD>TAKECALL</CMD><MBXID>"+ _mbxId
       	                                + "</MBXID><CALLID>"+ callId
       	                                + "</CALLID><CHAN>"+ channel
		                        + "</CHAN><EXT>"+ phone.ext
       	                                + "</EXT><EXTTYPE>"+ Integer.toString(phone.extType)
       	                                + "</EXTTYPE><PBXNODEID>"+ phone.pbxId
       	                                + "</PBXNODEID><RINGEXT>"+ ringExt
		                        + "</RINGEXT><RINGEXTPBXNODEID>"+ ringExtPBXNodeId + "</RINGEXTPBXNODEID>"
       	                                + callerInfoTags();

       	        if (channel.length() == 0)
       	                pendingOperationSet(PENDINGOP_ANSWER);

       	        cmd(answerCallCmd);
		log("CmdAnswer() Stop.");
	}

        private void cmdAnswerAndRec(Phone phone)
        {
		log("CmdAnswerAndRec() Start.");
                String ringExt = ringingPhone.ext;
                String ringExtPBXNodeId = ringingPhone.pbxId;

		// The mailbox substitution here depends on the phone passed in; through onAction that is
		// localPhone unless a phone was supplied. Unlike cmdAnswer, no answer wait is set.
		if (isBroadcast() && (phone.extType == Phone.EXTTYPE_MAILBOX))
		{
			if (broadcastExtensions.size() > 0)
			{
				// We will use the first extension by default
				log("CmdAnswerAndRec() Using first available extension as default one");
				phone = (Phone)broadcastExtensions.elementAt(0);
			}
			else {
				log("CmdAnswerAndRec() Using current extension as default one");
				phone = phoneCurrent;
			}

			ringExt = phone.ext;
			ringExtPBXNodeId = phone.pbxId;
		}

		String answerAndRecordCallCmd = "<CMD>RECORDCONV</CMD><MBXID>"+ _mbxId
       	                                + "</MBXID><CALLID>"+ callId
       	                                + "</CALLID><CHAN>"+ channel
		                        + "</CHAN><EXT>"+ phone.ext
       	                                + "</EXT><EXTTYPE>"+ Integer.toString(phone.extType)
       	                                + "</EXTTYPE><PBXNODEID>"+ phone.pbxId
		                        + "</PBXNODEID><RINGEXT>"+ ringExt
       	                                + "</RINGEXT><RINGEXTPBXNODEID>"+ ringExtPBXNodeId + "</RINGEXTPBXNODEID>"
		                        + callerInfoTags()
		;

		cmd(answerAndRecordCallCmd);
		log("CmdAnswerAndRec() Stop.");
	}

        /**
         * Places a new call from the given or current phone to the remote party; external numbers
         * are formatted and STARTRECORD is sent as 0.
         */
        protected void cmdCallback(Phone phone)
        {
                log("CmdCallback() Start.");
                if (phone == null)
                        phone = phoneCurrent;

                String remoteExt = remotePhone.ext;
                if (remotePhone.extType == Phone.EXTTYPE_EXTERNAL)
                    remoteExt = phoneFormat(remoteExt);

                String callBackCallCmd="<CMD>CALL</CMD><MBXID>"+ _mbxId
                                + "</MBXID><EXT>"+ phone.ext
                                + "</EXT><EXTTYPE>"+ Integer.toString(phone.extType)
           	                + "</EXTTYPE><PBXNODEID>"+ phone.pbxId
                                + "</PBXNODEID><NUM>"+ remoteExt
                                + "</NUM><DESTEXTTYPE>"+ Integer.toString(remotePhone.extType)
                                + "</DESTEXTTYPE><DESTPBXNODEID>"+ remotePhone.pbxId
                                + "</DESTPBXNODEID><STARTRECORD>0</STARTRECORD>";

            cmd(callBackCallCmd);
                log("CmdCallback() Stop.");
        }

        /**
         * Refuses when canHandover fails. An external destination has its ext formatted in place
         * on the Phone passed in, so the caller's object changes; a copy is kept in handoverPhone
         * for commitHandover, and the pending handover is set after the command is sent.
         */
        private boolean cmdHandover(Phone phone)
        {
		log("CmdHandover() Start.");
		boolean result = true;
		String ourExt = localPhone.ext,
			   ourExtPbxNodeId = localPhone.pbxId;
		int ourExtType = localPhone.extType;

		if (isBroadcast() && (phone.extType == Phone.EXTTYPE_MAILBOX))
		{
			if (broadcastExtensions.size() > 0)
			{
				// We will use the first extension by default
				log("CmdHandover() Using first available broadcast extension as default one");
				ourExt = ((Phone)broadcastExtensions.elementAt(0)).ext;
				ourExtPbxNodeId = ((Phone)broadcastExtensions.elementAt(0)).pbxId;
				ourExtType = ((Phone)broadcastExtensions.elementAt(0)).extType;
			}
			else
			{
				log("CmdHandover() Using current extension as default one");
				ourExt = phoneCurrent.ext;
				ourExtPbxNodeId = phoneCurrent.pbxId;
				ourExtType = phoneCurrent.extType;
			}
		}

		if (!canHandover())
		{
			result = false;
			log("CmdHandover() Can't handover");
		}
		else
		{
		    if (phone.extType == Phone.EXTTYPE_EXTERNAL) {
			phone.ext = phoneFormat(phone.ext);
		    }

		    String cmdText = "<CMD>HANDOVER</CMD><MBXID>"+ _mbxId
					+ "</MBXID><CALLID>"+ callId
					+ "</CALLID><CHAN>"+ channel
					+ "</CHAN><EXT>"+ ourExt
					+ "</EXT><EXTTYPE>"+ Integer.toString(ourExtType)
					+ "</EXTTYPE><PBXNODEID>"+ ourExtPbxNodeId
					+ "</PBXNODEID><DESTEXT>"+ phone.ext
					+ "</DESTEXT><DESTEXTTYPE>"+ Integer.toString(phone.extType)
					+ "</DESTEXTTYPE><DESTPBXNODEID>"+ phone.pbxId
					+ "</DESTPBXNODEID>";

		    handoverPhone = new Phone(phone);
		    cmd(cmdText);
		    pendingOperationSet(PENDINGOP_HANDOVER);
		}

		log("CmdHandover() Stop: "+ result);
		return result;
	}

        /**
         * PENDINGOP_HANGUP is set first so its 10-second timer finishes the call if the server
         * does not confirm. A broadcast call sends one HANGUP per extension, iterating a copy of
         * the list, which is emptied beforehand.
         */
        private void cmdHangup()
        {
		log("CmdHangup() Start.");
		pendingOperationSet(PENDINGOP_HANGUP);

		// A broadcast call is hung up on every extension
		if (isBroadcast() && broadcastExtensions.size() > 0) {
			Vector extensions = new Vector(broadcastExtensions);
			broadcastExtensions.removeAllElements();

		    	for (int i = 0; i < extensions.size(); i++) {
				String hangupCallForm = "<CMD>HANGUP</CMD><MBXID>"+ _mbxId
											+ "</MBXID><CALLID>"+ callId
											+ "</CALLID><CHAN>"+ channel
											+ "</CHAN><EXT>"+ ((Phone)extensions.elementAt(i)).ext
											+ "</EXT><EXTTYPE>"+ Integer.toString(((Phone)extensions.elementAt(i)).extType)
											+ "</EXTTYPE><PBXNODEID>"+ ((Phone)extensions.elementAt(i)).pbxId
											+ "</PBXNODEID>";
				cmd(hangupCallForm);
			}
			return;
		} else {
	       	        String hangupCallForm = "<CMD>HANGUP</CMD><MBXID>"+ _mbxId
	       	                               + "</MBXID><CALLID>"+ callId
       	               	                + "</CALLID><CHAN>"+ channel
       	               	                + "</CHAN><EXT>"+ localPhone.ext
	       	                        + "</EXT><EXTTYPE>"+ Integer.toString(localPhone.extType)
       	               	                + "</EXTTYPE><PBXNODEID>"+ localPhone.pbxId
	       	                        + "</PBXNODEID>";
       	               		cmd(hangupCallForm);
		}
		log("CmdHangup() Stop.");
	}

        /**
         * A ringing call is held for 180 seconds by default, any other for -1, meaning no
         * time-out.
         */
        private void cmdHold()
        {
		log("CmdHold() Start.");
                int defaultHoldTime = -1;	// Infinite
                
            if(callStateGet() == STATE_CALLING)
            {
                defaultHoldTime = 3 * 60;
                log("CmdHold() No listeners for ReqHoldDuration, using default value: "+ Integer.toString(defaultHoldTime));
            }

                cmdHold(defaultHoldTime);
		log("CmdHold() Stop.");
        }

        /**
         * Each hold gets a fresh hold session id, which is sent with the command and later matches
         * HOLDSTARTED and NOSTOPHOLD. A broadcast call still owned by the mailbox first takes a
         * copy of the current phone as local phone and a broadcast extension as ringing extension.
         */
        private void cmdHold(int holdDuration)
        {
		log("CmdHold("+ holdDuration +") Start.");

		String ringExt = ringingPhone.ext;
		String ringExtPBXNodeId = ringingPhone.pbxId;

        	this.holdDuration = holdDuration;

        	holdSessionIdGenerate();
        	if (isBroadcast()) {
			if(callStateGet() != STATE_CALLING) { broadcastInfiniteHold = false; log("CmdHold() BroadcastInfiniteHold has been set to false because the call is not in ringing state"); }

			if (localPhone.extType == Phone.EXTTYPE_MAILBOX)
			{
				log("CmdHold() Our extension has been set to default");
				localPhone = new Phone(phoneCurrent);

				if (broadcastExtensions.size() > 0)
				{
					log("CmdHold() Using first available broadcast extension as a ringing extension");

					ringExt = ((Phone)broadcastExtensions.elementAt(0)).ext;
					ringExtPBXNodeId = ((Phone)broadcastExtensions.elementAt(0)).pbxId;
				}
				else
				{
					log("CmdHold() Using current extension as a ringing extension");
					ringExt = phoneCurrent.ext;
					ringExtPBXNodeId = phoneCurrent.pbxId;
				}
			}
        	}

       		String holdCallCmd = "<CMD>PLSHOLD</CMD><MBXID>"+ _mbxId
        					+ "</MBXID><CALLID>"+ callId
        					+ "</CALLID><CHAN>"+ channel
	        				+ "</CHAN><SECS>"+ Integer.toString(this.holdDuration)
        		        		+ "</SECS><EXT>"+ localPhone.ext
                				+ "</EXT><EXTTYPE>"+ Integer.toString(localPhone.extType)
		                		+ "</EXTTYPE><PBXNODEID>"+ localPhone.pbxId
        		        		+ "</PBXNODEID><RINGEXT>"+ ringExt
       		         			+ "</RINGEXT><RINGEXTPBXNODEID>"+ ringExtPBXNodeId
                                + "</RINGEXTPBXNODEID><HOLDSESSIONID>"+ holdSessionId
                                    + "</HOLDSESSIONID><CALLERID>"+ remotePhone.ext
                                    + "</CALLERID><CALLERIDNAME>"+ remoteName
                                    + "</CALLERIDNAME><CALLERPBXNODEID>"+ remotePhone.pbxId
                                    + "</CALLERPBXNODEID>"
			;
        	// The pending hold is set before sending; its 40-second timer finishes the call if no
        	// hold confirmation resolves it first.
        	pendingOperationSet(PENDINGOP_HOLD);
		cmd(holdCallCmd);

		log("CmdHold("+ Integer.toString(holdDuration) +") Stop.");
        }

        /**
         * Skipped while a blocking operation is pending. With call monitoring, the result is
         * awaited as PENDINGOP_RECALL; without it, the call is finished at once.
         */
        private void cmdRecall(Phone phone)
        {
		log("CmdRecall() Start.");
			if (phone == null) {
		    		phone = localPhone;
		}

		if (pendingOperationInProgress()) {
		    		// Recall is not sent while another operation is pending
		    		log("CmdRecall() An operation is peding, exiting");
        		} else {
				String recallCallCmd = "<CMD>RECALL</CMD><MBXID>"+ _mbxId
						+ "</MBXID><CALLID>"+ callId
						+ "</CALLID><CHAN>"+ channel
						+ "</CHAN><EXT>"+ phoneFormat(phone)
						+ "</EXT><EXTTYPE>"+ Integer.toString(phone.extType)
						+ "</EXTTYPE><PBXNODEID>"+ phone.pbxId
						+ "</PBXNODEID>";

				cmd(recallCallCmd);
				if (cfgCallMonitoring()) {
			    		pendingOperationSet(PENDINGOP_RECALL);
				} else {
					log("cmdRecall() No call monitoring, initiating self-destruction...");
					callStateSet(STATE_FINISHED);
		    		}		
	        	}

		log("CmdRecall() Stop.");
	}

        /**
         * Continue and pause mark a record wait before sending; RECORDCONVCONTINUE,
         * RECORDCONVPAUSED or an error notification clears it.
         */
        private void cmdRecordContinue()
        {
		log("CmdRecordContinue() Start.");
        	pendingOperationSet(PENDINGOP_RECORD);
        	String rcmd = "<CMD>CONTINUERECORDCONV</CMD><MBXID>"+ _mbxId
        				    + "</MBXID><CHAN>"+ channel
        				    + "</CHAN>";
        	cmd(rcmd);
		log("CmdRecordContinue() Stop.");
	}

        private void cmdRecordPause()
        {
		log("CmdRecordPause() Start.");
        	pendingOperationSet(PENDINGOP_RECORD);
        	String rcmd = "<CMD>PAUSERECORDCONV</CMD><MBXID>"+ _mbxId
						+ "</MBXID><CHAN>"+ channel
						+ "</CHAN>";

        	cmd(rcmd);
		log("CmdRecordPause() Stop.");
	}

	/**
	 * Caller id and node are added only when a remote extension is known, and the name only when
	 * non-empty, so a call with no remote data adds nothing.
	 */
	private String callerInfoTags(){
		String callerInfoTags = "";

		if((remotePhone != null) && (remotePhone.ext != null) && (remotePhone.ext.length() > 0)) {
			String remotePhonePbxId = "";
			if(remotePhone.pbxId != null) { remotePhonePbxId = remotePhone.pbxId; }

			String  callerExtForm = "<CALLERID>"+ remotePhone.ext
		        			+ "</CALLERID><CALLERPBXNODEID>"+ remotePhonePbxId
			 			+ "</CALLERPBXNODEID>";

			callerInfoTags += callerExtForm;
		}

		if((remoteName != null) && (remoteName.length() > 0)) {
			String callerNameForm = "<CALLERIDNAME>"+ remoteName + "</CALLERIDNAME>";
				
			callerInfoTags += callerNameForm;
		}

		return callerInfoTags;
	}

        /**
         * Sent with empty CHAN and RINGEXT; the pending record wait lets INMSGSTART find this call
         * through getCallRecordConversationRequested when it cannot match the channel.
         */
        private void cmdRecordStart()
        {
		log("CmdRecordStart() Start.");

		String  recordCallCmd = "<CMD>RECORDCONV</CMD><MBXID>"+ _mbxId
									+ "</MBXID><CALLID>"+ callId
									+ "</CALLID><CHAN>"+ ""
									+ "</CHAN><EXT>"+ localPhone.ext
									+ "</EXT><EXTTYPE>"+ Integer.toString(localPhone.extType)
									+ "</EXTTYPE><PBXNODEID>"+ localPhone.pbxId
				                        + "</PBXNODEID><RINGEXT>"+ ""
									+ "</RINGEXT><RINGEXTPBXNODEID>"+ ""
								+ "</RINGEXTPBXNODEID>" + callerInfoTags();

		pendingOperationSet(PENDINGOP_RECORD);

		cmd(recordCallCmd);

		log("CmdRecordStart() Stop.");
	}

        /**
         * Stop also waits as PENDINGOP_RECORD; INMSGEND clears that wait and returns the record
         * state to idle.
         */
        private void CmdRecordStop()
        {
		log("CmdRecordStop() Start.");
        	pendingOperationSet(PENDINGOP_RECORD);

		String  stopRecordCallCmd = "<CMD>STOPRECORDCONV</CMD><MBXID>"+ _mbxId
									+ "</MBXID><CHAN>"+ channel
									+ "</CHAN><EXT>"+ localPhone.ext
									+ "</EXT><EXTTYPE>"+ Integer.toString(localPhone.extType)
									+ "</EXTTYPE><PBXNODEID>"+ localPhone.pbxId
									+ "</PBXNODEID>";

        	cmd(stopRecordCallCmd);
		log("CmdRecordStop() Stop.");
	}

        /**
         * Sends a cancel only while a handover is pending, and leaves the pending operation for a
         * later notification to change.
         */
        private boolean cmdStopHandover()
        {
		log("CmdStopHandover() Start.");
		boolean result;
		if (pendingOperationGet() != PENDINGOP_HANDOVER)
		{
			result = false;
			log("CmdStopHandover() Handover is not pending...");
		}
		else
		{
		    String stopHandoveringCallCmd = "<CMD>HANDOVERCANCEL</CMD><MBXID>"+ _mbxId
						+ "</MBXID><CALLID>"+ callId
						+ "</CALLID><CHAN>"+ channel
						+ "</CHAN><EXT>"+ localPhone.ext
						+ "</EXT><EXTTYPE>"+ Integer.toString(localPhone.extType)
						+ "</EXTTYPE><PBXNODEID>"+ localPhone.pbxId
						+ "</PBXNODEID>";
					
		    cmd(stopHandoveringCallCmd);
		    result = true;
		}

		log("CmdStopHandover() Stop: "+ result);
		return result;
	}

        /**
         * Picks the call up from hold towards the given phone, formatting external numbers, and
         * waits 5 seconds as PENDINGOP_STOPHOLD; without a reply, onTimer finishes the call, while
         * NOSTOPHOLD only clears the wait.
         */
        private void cmdStopHold(Phone phone)
        {
		log("CmdStopHold() Start.");

             String transferTo = phone.ext;
             // External numbers are formatted before the transfer
             if (phone.extType == Phone.EXTTYPE_EXTERNAL) { transferTo = phoneFormat(transferTo); }

             String stopHoldCmd = "<CMD>STOPHOLD</CMD><MBXID>"+ _mbxId + "</MBXID><CALLID>"+ callId + "</CALLID><CHAN>"+ channel
		+ "</CHAN><EXT>"+ localPhone.ext + "</EXT><EXTTYPE>"+ Integer.toString(localPhone.extType)
		+ "</EXTTYPE><PBXNODEID>"+ localPhone.pbxId
		+ "</PBXNODEID><TRANSFERTO>"+ transferTo + "</TRANSFERTO><TRANSFERTYPE>"+ Integer.toString(phone.extType)
		+ "</TRANSFERTYPE><TRANSFERPBXNODEID>"+ phone.pbxId
            	+ "</TRANSFERPBXNODEID><HOLDSESSIONID>"+ holdSessionId
		+ "</HOLDSESSIONID>";

		cmd(stopHoldCmd);
		pendingOperationSet(PENDINGOP_STOPHOLD);

		log("CmdStopHold() Stop.");
	}

        /**
         * The greeting language, type and location fields are sent as 0; a mailbox-owned broadcast
         * call takes its ringing extension from the first broadcast extension or the current
         * phone.
         */
        private void cmdTakeMessage(int messageGroup)
        {
		log("CmdTakeMessage() Start.");

		String ringExt = ringingPhone.ext;
		String ringExtPBXNodeId = ringingPhone.pbxId;

		if (isBroadcast() && (localPhone.extType == Phone.EXTTYPE_MAILBOX))
		{
			if (broadcastExtensions.size() > 0)
			{
				// We will use the first extension by default
				log("CmdTakeMessage() Using first available extension as default one");
				ringExt = ((Phone)broadcastExtensions.elementAt(0)).ext;
				ringExtPBXNodeId = ((Phone)broadcastExtensions.elementAt(0)).pbxId;
			}
			else
			{
				log("CmdTakeMessage() Using current extension as default one");
				ringExt = phoneCurrent.ext;
				ringExtPBXNodeId = phoneCurrent.pbxId;
			}
		}

            	String actMessageGroupCmd = "<CMD>TAKEMSG</CMD><MBXID>"+ _mbxId
            				    + "</MBXID><CALLID>"+ callId
            				    + "</CALLID><CHAN>"+ channel
            				    + "</CHAN><GRT>"+ Integer.toString(messageGroup)
            				    + "</GRT><GRTLANG>0</GRTLANG><GRTTYPE>0</GRTTYPE>"
            				    + "<GRTLOCID>0</GRTLOCID>"
            				    + "<RINGEXT>"+ ringExt
            				    + "</RINGEXT><RINGEXTPBXNODEID>"+ ringExtPBXNodeId
            				    + "</RINGEXTPBXNODEID>" + callerInfoTags();

		cmd(actMessageGroupCmd);

		log("CmdTakeMessage() Stop.");
	}

	// param: phone - transferto
        private boolean cmdTransfer(Phone phone)
        {
		// Works on a copy, so formatting an external number does not change the caller's Phone.
		// There are four outcomes: a ringing call without pick-up is transferred directly and
		// finished locally; a held call is picked up towards the target; ended, prompt, fax and
		// message calls are refused with false; anything else is put on hold with the target saved
		// in transferTo.
		log("CmdTransfer() Start.");
		boolean result = true;
		Phone transferTo2 = new Phone(phone);
            // External numbers are formatted before the transfer
            if (transferTo2.extType == Phone.EXTTYPE_EXTERNAL) {
		transferTo2.ext = phoneFormat(transferTo2.ext);
	    }

            if ((!cfgCallPickup()) && (callStateGet() == STATE_CALLING))
            {
                log("CmdTransfer() Using transfer command");
                String transferCallCmd = "<CMD>TRANSFER</CMD><MBXID>"+ _mbxId
		+ "</MBXID><CALLID>"+ callId
		+ "</CALLID><CHAN>"+ channel
		+ "</CHAN><TRANSFERTO>"+ transferTo2.ext
		+ "</TRANSFERTO><TRANSFERTYPE>"+ Integer.toString(transferTo2.extType)
		+ "</TRANSFERTYPE><PBXNODEID>"+ transferTo2.pbxId
		+ "</PBXNODEID><RINGEXT>"+ ringingPhone.ext
		+ "</RINGEXT><RINGEXTPBXNODEID>"+ ringingPhone.pbxId
		+ "</RINGEXTPBXNODEID>";

				cmd(transferCallCmd);
	           callStateSet(STATE_FINISHED);
	        }
	        else
	            if (callStateGet() == STATE_ONHOLD)
	            {
	                // Picking up the call
	        		log("CmdTransfer() On hold, going to pick the call up");
	        		cmdStopHold(transferTo2);
	        	}
	        	else
	        		if ((callStateGet() == STATE_MISSED) || (callStateGet() == STATE_ANSWERED)
	        		        || (callStateGet() == STATE_DIALED)
	        		        || (callStateGet() == STATE_PLAYINGPROMPT) || (callStateGet() == STATE_RECEIVINGFAX)
	        		        || (callStateGet() == STATE_LEAVINGMESSAGE) || (callStateGet() == STATE_FINISHED))
	        		{
	        			result = false;
	        			log("CmdTransfer() Invalid call state: " + Integer.toString(callStateGet()));
	        		}
	        		else
	        		{
	        			log("CmdTransfer() Call pickup is supported, need to place the call on hold first. Saving the number and going to hold");

	        			if (pendingOperationGet() == PENDINGOP_HOLD)
	        			        log("CmdTransfer() Hold already requested, skipping...");
	        			else
                        {
                            // The transfer is completed once the call is on hold
                            transferTo = transferTo2;
                            // Example: a connected call with pick-up transferred to "301" saves
                            // the target and holds; HOLDSTARTED calls setOnHold, which finds
                            // transferTo and calls cmdTransfer again, now in ONHOLD, so
                            // cmdStopHold sends STOPHOLD to "301".
                            cmdHold();
	        			}
	        		}

		log("CmdTransfer() Stop, "+ (result ? "True" : "False"));
		return result;
	}

        private void attractUserAttentionPolite()
        {
		subscription().onEvent(Call.EVENT_ATTENTION, this);
        }

        /**
         * A second hold report only asks for the user's attention. With holdRollback set, the
         * deferred transfer is dropped and the call is sent back to localPhone without entering
         * ONHOLD. Otherwise the state changes first; then a positive duration requests a timer of
         * that many seconds as PENDINGOP_HOLDEND, and zero or less stays an infinite hold.
         */
        public void setOnHold(int duration)
        {
            if (callStateGet() == STATE_ONHOLD)
            {
                attractUserAttentionPolite();
                return;
            }

            this.holdDuration = duration;

            if (holdRollback)
            {
                log("SetOnHold() HoldRollback flag set, transferring back to default extension");
                holdRollback = false;
                transferTo = null;
                cmdTransfer(localPhone);
                return;
            }

            callStateSet(STATE_ONHOLD);

            if (this.holdDuration > 0){
                    pendingOperationSet(PENDINGOP_HOLDEND);
                    setTimer(duration);
            } else {
	        pendingOperationSet(PENDINGOP_HOLDINFINITE);
	    }

            if (transferTo != null)
            {
                // transferTo is cleared before the transfer is issued, so the deferred target is
                // used once.
                Phone transferPhone = transferTo;
                transferTo = null;
                log("SetOnHold() We have a number to transfer the call to: " + transferPhone.toString());
                cmdTransfer(transferPhone);
            }
	}

	/**
	 * Requests a timer by emitting EVENT_SET_TIMER with a two-element array holding this call and
	 * the delay in seconds; a delay of 0 comes from operations that need no timer.
	 */
	private void setTimer(int seconds){
		Object[] callAndSeconds = {this, new Integer(seconds)};
		subscription().onEvent(EVENT_SET_TIMER, callAndSeconds);
	}

	/**
	 * Handles an expired timer. An infinite hold only asks for attention while the call is still
	 * held and keeps its pending operation. Otherwise the pending operation is cleared first and
	 * the captured value decides the action, so commands issued here start from PENDINGOP_NONE.
	 */
	public void onTimer(){
		int op = pendingOperationGet();
		if (op == PENDINGOP_HOLDINFINITE){
			if (callStateGet() == STATE_ONHOLD)
			{
				attractUserAttentionPolite();
			}
			else {
                		pendingOperationSet(PENDINGOP_NONE);
			}
			return;
		}

		// Clearing before acting matters: callStateSet(STATE_FINISHED) below then moves to
		// PENDINGOP_DISPOSE and requests a new 10-second timer, whose expiry removes the call.
		pendingOperationSet(PENDINGOP_NONE); 

		switch(op){
			case PENDINGOP_DISPOSE:
				// The call is done, removing it from the call list
				removeCall(this);
				break;

			// Default action after the ring popup time: answer with the chosen or current phone,
			// take a message in group 0, or transfer when a target is set.
			case PENDINGOP_DEFAULTACTION:
				switch (defaultAction)
				{
			                case Call.DEFAULTACTION_TAKECALL:
					    log("TimerPendingActionTick() Take call");
			        	    if (defaultActionPhone == null){
			                        cmdAnswer(phoneCurrent);
			        		} else {
			                        cmdAnswer(defaultActionPhone);
			        		}
			        		
			        		break;
			                case Call.DEFAULTACTION_TAKEMESSAGE:
			                    	log("TimerPendingActionTick() Take message");
			                        cmdTakeMessage(0);
			        		break;
			                case Call.DEFAULTACTION_TRANSFER:
						if (defaultActionPhone == null)
			        		{
			                        	log("TimerPendingActionTick() The destination to transfer to is not specified, nothing to do");
			      		}else{
			     				log("TimerPendingActionTick() Transfer");
			                    	        cmdTransfer(defaultActionPhone);
						}
						break;
				    default:
					log("TimerPendingActionTick() Nothing to do");
					break;
				}
			    break;

			case PENDINGOP_HOLD:
				log("TimerPendingActionTick() Hold time is out");
				callStateSet(STATE_FINISHED);
			    break;

			case PENDINGOP_STOPHOLD:
				log("TimerPendingActionTick() StopHold time is out");
				callStateSet(STATE_FINISHED);
			    break;

			case PENDINGOP_HANGUP:
				log("TimerPendingActionTick() Hangup still not confirmed by server, assume the call is finished");
				callStateSet(STATE_FINISHED);
			    break;
	
			case PENDINGOP_HOLDEND: 
				log("TimerPendingActionTick() Hold time is out");
				callStateSet(STATE_FINISHED);
			    break;

			case PENDINGOP_ANSWER:
				log("TimerPendingActionTick() Still not connected, initiating self-destruction...");
				callStateSet(STATE_FINISHED);	
			    break;
		 
	            	// Operations without time-out handling, such as PENDINGOP_RECORD or
	            	// PENDINGOP_NONE, are only logged.
	            	default:
				log("TimerPendingActionTick() Error - pending operation not handled: "+ Integer.toString(op));
			    break;
		}

		// The call is reported as updated after each non-infinite expiry, including disposal after
		// removeCall.
		log("EVENT_CALL_UPDATE on timer, call "+ this.id);
		subscription().onEvent(EVENT_CALL_UPDATE, this);
		return;
	}

        public void callStateSet(int callState)
        {
		// Setting the current state again does nothing: no action recompute, no event and no
		// timer.
		if (callState == _callState)
			return;

		_callState = callState;
		
            switch (_callState)
		{
			// In these states a pending recall is kept; in the others it is reset
                    case STATE_PLAYINGPROMPT:
                    case STATE_RECEIVINGFAX:
                    case STATE_LEAVINGMESSAGE:
                    	break;

                    default:
                	if (pendingOperationGet() == PENDINGOP_RECALL)
                	{
                		log("CallState.set() Pending recall has been reset");
                		pendingOperationSet(PENDINGOP_NONE);
		        }
		
			break;
		}

		// Every state other than CALLING, ONHOLD and FINISHED resets the pending operation to
		// NONE, except a recall kept above. Reaching CONNECTED, for example, ends a pending answer,
		// hold or record wait.
		switch (_callState)
		{
                    // Ringing starts the default-action wait.
                    case STATE_CALLING:
                        pendingOperationSet(PENDINGOP_DEFAULTACTION);
                        break;
                    case STATE_ONHOLD:
                            // holdStarted is the reference for the 3000 ms windows in CALLENDED.
                            holdStarted = (new Date());

                            if (isBroadcast() && broadcastInfiniteHold)
                            {
                                // A broadcast call's first hold is treated as infinite and the
                                // flag is consumed.
                                broadcastInfiniteHold = false;
                                log("CallState.set() Assume infinite hold");
                                pendingOperationSet(PENDINGOP_HOLDINFINITE);
                            }
        		    else
				{
					// Other calls arriving on hold end a pending hold wait, which also stops its
					// 40-second time-out from finishing the call.
					if (pendingOperationGet() == PENDINGOP_HOLD)
        	    	              	  pendingOperationSet(CallMan.Call.PENDINGOP_NONE);
				}
	
                        break;
                    // Duration is whole seconds since creation; for example, created 95500 ms
                    // earlier gives 95.
                    case STATE_FINISHED:
                            _duration = (int) (((new Date()).getTime() - created.getTime()) / 1000);
                            pendingOperationSet(PENDINGOP_DISPOSE);
                        break;
                    default:
                            // A recall kept by the switch above stays pending
                            if (pendingOperationGet() != PENDINGOP_RECALL)
                                pendingOperationSet(PENDINGOP_NONE);
                        break;
		}

            // Actions are recomputed and listeners told after the pending operation is settled, so
            // both reflect the new state.
            setActions();
            reportCallStateChanged();
            if (callState == STATE_RECEIVINGFAX)
                reportCallFax();
            log("CallState.set() Stop.");
        }

        private int pendingOperationGet()
        {
               return _pendingOperation;
	}

        public boolean isBroadcast(){ return broadcastExtensions != null; }

        /**
         * Ignores a repeated value; otherwise stores it and requests a timer for it: popup
         * duration for the default action, 40 s for hold, 30 s for answer and infinite hold, 5 s
         * for stop-hold, 10 s for hangup and dispose, none for HOLDEND (setOnHold requests it) and
         * 0 for the rest. Timer failures are logged, and the actions are recomputed either way.
         */
        private void pendingOperationSet(int pendingOperation)
        {
		if (_pendingOperation == pendingOperation)
			return;

                try{
			_pendingOperation = pendingOperation;
                    switch (_pendingOperation)
		    {
                        case CallMan.Call.PENDINGOP_DEFAULTACTION:
                            try{
  				setTimer(cfgPopupDuration());
		        	log("PendingOperation.set() Requesting for default action");
				subscription().onEvent(CallMan.Call.EVENT_DEFAULT_ACTION_TIME, this);
			    } catch (Exception e)
			    {
                        	log("PendingOperation.set() Can't set timer for default action: " + e.toString());
				// If the default-action timer cannot be requested, no default action is awaited.
				_pendingOperation = PENDINGOP_NONE;
			    }

			    break;

                        case CallMan.Call.PENDINGOP_HOLD:
				setTimer(40);
			    break;
            	    
                    	case CallMan.Call.PENDINGOP_ANSWER:
				setTimer(30);
			    break;
            
                    	case CallMan.Call.PENDINGOP_HOLDEND:
			    break;
            	    
			case CallMan.Call.PENDINGOP_STOPHOLD:
				setTimer(5);
			    break;

	                case CallMan.Call.PENDINGOP_HOLDINFINITE:
				setTimer(30);
			    break;

	                case CallMan.Call.PENDINGOP_HANGUP:
	                case CallMan.Call.PENDINGOP_DISPOSE:
			        setTimer(10);
			    break;

			default:
				setTimer(0);
			    break;

		    }
                }catch (Exception e){
			    log(e.toString());
		}

                setActions();
            	log("PendingOperation.set() Stop.");
	}

        // Test if a pending operation that should block all other call operations is in progress 
        private boolean pendingOperationInProgress()
        {
        	// Blocking operations disable answer, answer-and-record, hold, stop-hold, transfer,
        	// take-message, recall and record start in setActions, and make cmdRecall do nothing.
        	// Answer, hangup, dispose, the default action and the hold-end and infinite-hold waits
        	// do not block.
        	switch (pendingOperationGet())
        	{
        		case CallMan.Call.PENDINGOP_TRANSFERCOMPLETION:
	        	case CallMan.Call.PENDINGOP_RECALL:
	        	case CallMan.Call.PENDINGOP_HOLD:
	        	case CallMan.Call.PENDINGOP_STOPHOLD:
	        	case CallMan.Call.PENDINGOP_HANDOVER:
	        	case CallMan.Call.PENDINGOP_RECORD:
	        		return true;
	        	default:
	        		return false;
        	}
	}

        /**
         * Combines the next value of the shared counter with the current Date's hash code, giving
         * for example "5M" followed by that hash; advancing the counter also advances future call
         * ids.
         */
        public void holdSessionIdGenerate()
        {
            holdSessionId = Integer.toString(++_callIdSeed) + "M" + Integer.toString((new Date()).hashCode());
        }        
        
        // Report if this is a conversation call
        public boolean isConversation()
        {
                // Prompt and message sessions are not conversations; every other state is,
                // including ringing and finished.
                return (callStateGet() != STATE_PLAYINGPROMPT) 
                              && (callStateGet() != STATE_LEAVINGMESSAGE);
        }

        /**
         * A call without a channel is a direct call; several CTI rules in setActions apply only to
         * those.
         */
        private boolean isDirectCall() { return channel.length() == 0; }

            private boolean handoverEnabledGet(){
		return handoverEnabled == BOOL_TRUE;
	    }

            // Check if integrated handover action can for the call be performed
        public boolean canHandover()
        {
            // Checks in order and stops at the first failure, encoding it as a code: 3 when
            // handover is not enabled for the call, 4 when recording, 6 + 20 × pending operation,
            // 7 + 20 × call state, and 0 when allowed. Example: a pending hold (3) gives 66; a
            // ringing call (1) with nothing pending gives 27. The default-action wait does not
            // block.
            String reason;
            int res;
            if (!handoverEnabledGet())
            {
		reason = "Handover disabled on call level";
		res = 3;
	    }
            else if (recordStateGet() != RECSTATE_IDLE)
            {
		reason = "Call record is active";
		res = 4;
	    }
            else
                    if ((pendingOperationGet() != PENDINGOP_NONE)	
				&& (pendingOperationGet() != PENDINGOP_DEFAULTACTION))
                    {
                            reason = "Operation pending: "
                                    + Integer.toString(pendingOperationGet());
                            res = 6 + (pendingOperationGet() * 20);
		    }
                    else
                            if (callStateGet() != STATE_CONNECTED)
                            {
                                    reason = "Inappropriative call state: "
                                            + Integer.toString(callStateGet());
                                    res = 7 + (callStateGet() * 20);
                            }
                            else
			    {
				    res = 0;
                                    reason = "Handover permitted";
			    }

            // Reporting the result to log only when it has been changed
            if (res != _HandoverCheckResult)
            {
                _HandoverCheckResult = res;
                log("CanHandover() Result: " + reason);
            }

            return res == 0;
		}

            // After handover has been committed, the handover phone becomes the local one
        protected void commitHandover()
        {
                // The stored destination becomes localPhone and a pending handover is cleared;
                // HANDOVEROK calls it.
                log("CommitHandover()");
                if (handoverPhone != null){
		    localPhone = handoverPhone;
		    handoverPhone = null;
		}

		if (pendingOperationGet() == PENDINGOP_HANDOVER)
			pendingOperationSet(PENDINGOP_NONE);
		}

        /**
         * Recomputes every action's enabled flag from call state, pending operation, record state,
         * server reports and login configuration. It runs on each state, pending-operation,
         * record-state and server-report change, so callers do not invoke it themselves.
         */
        private void setActions(){
            log("SetActions() Start.");
            int callState = callStateGet();
            boolean enabled;

			// Answer-and-record is offered only while ringing. A per-call server report wins;
			// otherwise recording must be allowed and supported, a direct call also needs
			// barge-in, and after that a known CTIRINGANSWER decides.
			enabled = callState == STATE_CALLING;

            if (enabled)
            {
		    if (_answerAndRecordReportedByServer != BOOL_UNKNOWN)
                    {
			    enabled = (_answerAndRecordReportedByServer == BOOL_TRUE);
                            log("SetActions() Answer & record has been configured by server, enabled: " + (enabled ? "yes" : "no"));
                    }
                    else
			    if (!cfgRecordAllowed())
                            {
                                    enabled = false;
                                    log("SetActions() Answer & record disabled: record not allowed");
                            }
                            else
                                    if (!cfgRecordSupported())
                                    {
                                            enabled = false;
                                            log("SetActions() Answer & record disabled: record not supported");
                                    }
                                    else
                                            if (isDirectCall() && !cfgBargeIn())
                                            {
                                                    enabled = false;
                                                    log("SetActions() Answer & record disabled: direct call with no barge-in");
                                            }
                                            else
                                                    if (isDirectCall() && (_cfgCtiRingAnswer != BOOL_UNKNOWN))
                                                    {
                                                            enabled = (_cfgCtiRingAnswer == BOOL_TRUE);
                                                            log("SetActions() Answer & record has been configured by server (CtiRingAnswer), enabled: " + (enabled ? "yes" : "no"));
                                                    }
            }

            // A blocking operation disables it regardless of the rules above.
            actionAnswerAndRec.enabled = enabled & !pendingOperationInProgress();

            // Plain answer: ringing, with CTIRINGANSWER deciding for direct calls when known.
            enabled = callState == STATE_CALLING;

	    if (enabled) {
		if (isDirectCall() && (_cfgCtiRingAnswer != BOOL_UNKNOWN)) {
			    enabled = (_cfgCtiRingAnswer == BOOL_TRUE);
			    log("SetActions() Answer has been configured by server (CtiRingAnswer), enabled: "+ (enabled ? "yes" : "no"));
			}
		}

	    // When all incoming calls are recorded, answer & record is preferred
	    if (enabled && cfgRecordAllIncoming() && actionAnswerAndRec.enabled)
		    {
			    log("SetActions() Answer disabled: answer-n-record is preferred mode");
			    enabled = false;
		    }
		    
            actionAnswer.enabled = enabled & !pendingOperationInProgress();

            enabled = (callState == STATE_CONNECTED);

            // Hangup is limited to connected calls and is disabled while a handover is pending.
            actionHangup.enabled = enabled && (pendingOperationGet() != PENDINGOP_HANDOVER);

            enabled = (callState == STATE_LEAVINGMESSAGE) || (callState == STATE_PLAYINGPROMPT);
            // Recall applies to prompt and message sessions, stop-hold to held calls; both need no
            // blocking operation.
            actionRecall.enabled = enabled && !pendingOperationInProgress();

            actionStopHold.enabled = (callState == STATE_ONHOLD) && !pendingOperationInProgress();

			// Hold while ringing follows CTIRINGHOLD for direct calls when known, and otherwise
			// needs a channel or call pick-up; while connected it needs CTIHOLD reported true and
			// no recording.
			enabled = callState == STATE_CALLING;
			if (enabled)
			{
				if (isDirectCall() && (_cfgCtiRingHold != BOOL_UNKNOWN))
				{
					enabled = (_cfgCtiRingHold == BOOL_TRUE);
					log("SetActions() Hold has been configured by server (CtiRingHold), enabled: " + (enabled ? "yes" : "no"));
				} else {
					enabled = !isDirectCall() || cfgCallPickup(); // Call pick-up supported
				}
			} else if(callState == STATE_CONNECTED) {
				enabled = cfgCtiHold(false) && (recordStateGet() == Call.RECSTATE_IDLE);
			}

            actionHold.enabled = enabled && !pendingOperationInProgress();

			// Transfer mirrors hold, with CTIRINGTRANSFER while ringing and CTITRANSFER while
			// connected.
			enabled = callState == STATE_CALLING;

			if (enabled)
			{
				if (isDirectCall() && (_cfgCtiRingTransfer != BOOL_UNKNOWN))
				{
					enabled = (_cfgCtiRingTransfer == BOOL_TRUE);
					log("SetActions() Transfer has been configured by server (CtiRingTransfer), enabled: " + (enabled ? "yes" : "no"));
				}
				else
					enabled = !isDirectCall() || cfgCallPickup(); // Call pick-up supported
			}
			else if (callStateGet() == STATE_CONNECTED)
			{
				enabled = cfgCtiTransfer(false) && (recordStateGet() == Call.RECSTATE_IDLE);
            }

            actionTransfer.enabled = enabled && !pendingOperationInProgress();

            // Handover follows canHandover, which logs only when its result changes.
            actionHandover.enabled = canHandover();

            // Call-back is offered once the call is over or in a finished-type state.
            enabled = (callStateGet() == STATE_ANSWERED) || (callStateGet() == STATE_MISSED)
                        || (callStateGet() == STATE_DIALED) || (callStateGet() == STATE_FINISHED);
            actionCallback.enabled = enabled;

            // Take-message needs a ringing call with a channel or call pick-up.
            enabled = callStateGet() == STATE_CALLING && (!isDirectCall() || cfgCallPickup()); // Call pick-up supported
            actionTakeMsg.enabled = enabled && !pendingOperationInProgress();

					// Record start needs a connected call. When the server has not reported
					// RECORDABLE, recording must be supported and allowed and barge-in available;
					// a reported value overrides all three. A blocking operation or an active
					// recording disables it.
					enabled = (callStateGet() == STATE_CONNECTED);
                        if (enabled)
                        {
                            if ((_recordableReportedByServer == CallMan.BOOL_UNKNOWN) 
                                && !cfgRecordSupported()){
                                enabled = false;
                                    log("SetActions() Record disabled: record not supported");
				}

                            if (enabled && (_recordableReportedByServer == CallMan.BOOL_UNKNOWN) 
                                && !cfgRecordAllowed()){
                                enabled = false;
                                log("SetActions() Record disabled: record not allowed");
                            }

                            if (enabled 
				&& ((_recordableReportedByServer == CallMan.BOOL_UNKNOWN) 
				&& !cfgBargeIn())){
	                                            enabled = false;
        	                                    log("SetActions() Record disabled: barge-in not supported");
                	            }
        	                    if (_recordableReportedByServer != CallMan.BOOL_UNKNOWN)
	                            {
                                        enabled = _recordableReportedByServer == BOOL_TRUE;
                                        log("SetActions() Record enabled by server for the call: " + (enabled ? "yes" : "no"));
                                    }
                        }
                        else
                             log("SetActions() Record disabled: call state");

                        // Control pending operation
                            if (enabled && pendingOperationInProgress())
                            {
                                enabled = false;
                                log("SetActions() Record disabled: pending operation");
                            }

                        actionRecordStart.enabled = enabled && (recordStateGet() == Call.RECSTATE_IDLE);

            // Continue only when paused; pause only while recording outside a message session;
            // stop whenever recording or paused outside a message session.
            enabled = (recordStateGet() == CallMan.Call.RECSTATE_PAUSED);
            actionRecordContinue.enabled = enabled;

			enabled = (callStateGet() != STATE_LEAVINGMESSAGE);

            enabled = enabled && (recordStateGet() == CallMan.Call.RECSTATE_RECORDING);
            actionRecordPause.enabled = enabled;

			enabled = (callStateGet() != STATE_LEAVINGMESSAGE);

            enabled = enabled && (recordStateGet() != CallMan.Call.RECSTATE_IDLE);
            actionRecordStop.enabled = enabled;
            
            log("SetActions() Stop.");
        }

        /**
         * Ignores a repeated value; otherwise recomputes actions before emitting
         * EVENT_RECORD_STATE_CHANGED, so listeners see the updated actions.
         */
        private void recordStateSet(int recordState)
        {
            if (recordState == _recordState)
                return;

            _recordState = recordState;
            setActions();
            subscription().onEvent(EVENT_RECORD_STATE_CHANGED, this);
        }
    }
}
