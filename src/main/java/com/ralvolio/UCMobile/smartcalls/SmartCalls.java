package com.ralvolio.UCMobile.smartcalls;

import android.content.Context;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The list of smart (app-to-app) calls and the session ids they are routed by. It only holds
 * state: this build has no media engine, so no session is ever opened (Rt.canVoip() is false).
 */
public class SmartCalls
{
	private static final String TAG = "SmartCalls";

	public static final String SMARTCALL_KIND_OPENTOK = "OPENTOK";
	public static final String OPENTOK_PARAM_APIKEY = "APIKEY";
	public static final String OPENTOK_PARAM_SESSIONID = "SESSIONID";
	public static final String OPENTOK_PARAM_TOKEN = "TOKEN";
	public static final String SMARTPOINT_CAP_OPENTOK_AUDIO = "OPENTOK_AUDIO";
	public static final String SMARTPOINT_CAP_OPENTOK_VIDEO = "OPENTOK_VIDEO";

	public enum eSmartCallStatus
	{
		Calling, Connected, Finished, NotAnswered, Rejected
	}

	/**
	 * One running instance (session) of a mailbox's client and the capabilities it announced.
	 */
	public static class UcSmartCallEndpoint
	{
		public long mailboxId;
		public String sessionId;
		public Hashtable capabilities;

		public static UcSmartCallEndpoint createForMailbox(UCContactRuntime mbx, String sessionId, Hashtable capabilities)
		{
			UcSmartCallEndpoint ep = new UcSmartCallEndpoint();
			ep.mailboxId = mbx.MailboxID;
			ep.sessionId = sessionId;
			ep.capabilities = capabilities;
			return ep;
		}
	}

	public static class UcSmartCall
	{
		/** Name for log lines. */
		public String callIdentity;
		public String callId;
		public boolean incoming;
		public eSmartCallStatus status;
		public UCContactRuntime optMailbox;
		public String displayName;
		public Vector<UcSmartCallEndpoint> smartCallEndpoints;
		public Hashtable capabilitiesUsed;
		public Hashtable specificParams;
		public long timeCreated;
		public long timeConnected;
		/** Set when the other side reported PROCESSING. */
		public boolean gotHeartbeat;

		/** Closes the media session; there is none in this build. */
		public void disconnect()
		{
			UcLog.i(TAG, "[" + callIdentity + "] disconnect");
		}
	}

	/** The session ids, set at each login: see Rt's LOGGEDIN handling. */
	public String VoIPXSessionId;
	public String VoIPXDestMyMailbox;
	public String VoIPXDestMyMailboxSession;
	public String VoIPXOrigin;

	private final Vector<UcSmartCall> calls = new Vector<UcSmartCall>();
	private int callSeed;

	/** The context would serve a media engine; none is built in. */
	public SmartCalls(Context context)
	{
	}

	/**
	 * A new call object, not yet in the list (see addObject).
	 * @param ownName this user's name, for the call's log identity
	 */
	public UcSmartCall createCallObject(String ownName)
	{
		UcSmartCall call = new UcSmartCall();
		call.callIdentity = ownName + "#" + (++callSeed);
		return call;
	}

	public void addObject(UcSmartCall call)
	{
		calls.add(call);
	}

	public void removeObject(UcSmartCall call)
	{
		calls.remove(call);
	}

	public int count()
	{
		return calls.size();
	}

	public UcSmartCall get(int index)
	{
		return calls.get(index);
	}

	/** True while a listed call is ringing or connected. */
	public boolean isBusy()
	{
		synchronized(calls)
		{
			for(UcSmartCall call : calls)
			{
				if(call.status == eSmartCallStatus.Calling || call.status == eSmartCallStatus.Connected) return true;
			}
		}
		return false;
	}

	/** Would open the call's media session; this build has no media engine. */
	public void smartCallCreateSession(UcSmartCall call)
	{
		UcLog.w(TAG, "[" + call.callIdentity + "] no media engine, session not opened");
	}
}
