package com.ralvolio.UCMobile.umst;

import com.ralvolio.UCMobile.Cfg;
import com.ralvolio.UCMobile.ThreadSocket;
import com.ralvolio.UCMobile.UCMobileRC;
import com.ralvolio.UCMobile.smartcalls.SmartCalls;
import com.ralvolio.UCMobile.ucobjects.Map;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The client side of the server protocol: builds each request sentence and writes it through the
 * ThreadSocket, keeps the session's identity and the server clock offset, and matches replies
 * that carry no request id (mailbox lookups, searches, phone formatting) to their requests.
 *
 * <p>Requests, one sentence each, NUL-terminated (see ThreadSocket). Booleans are 1/0, dates
 * yyyyMMddHHmmss; values are not escaped. The server answers in request order and never
 * interleaves multi-sentence replies.
 * <pre>
 * Method                          Request: CMD and tags                          Reply
 * UCGetInstallPath()              GETINSTALLPATH                                 INSTALLPATH
 * UCRequestSend(raw, log)         raw as given (STARTTLS; CallMan commands)      STARTTLSOK, ...
 * UCLogin(platform, build, phone) LOGIN MBX CPY PASSWORD (cfg.userMailbox,       LOGGEDIN
 *                                 userCompany, userPassword) or, with cfg.useSso,
 *                                 TOKEN (cfg.tmpUcTokenNonPersistent) instead;
 *                                 then PLATFORM VERSION(=build) PHONE
 *                                 INSTALLATIONID (cfg.installationId)
 * UCChangePassword(old, new, b)   CHANGEPASSWORD [MBX CPY when b (not logged in)] PASSWORDCHANGEOK /
 *                                 PASSWORD(=old) NEWPASSWORD                     PASSWORDCHANGECANCEL
 * LogoutCmd()                     LOGOUT (sent by the socket before it closes)   LOGGEDOUT
 * UCGetMailbox(mbx[, h, cookie])  GETMBX MBX                                     GETMBXOK / GETMBXFAILED
 * UCSearchMailbox(text, sort,     SCHMBX TEXT SORTBY ASC PAGE CHUNK MBXFROM      SCHMBXOK(TOTALSIZE),
 *   asc, page, chunk, mbxFrom,    MBXTO FNAME LNAME PREFIX                       SCHMBXITEM..., SCHMBXFINISHED
 *   mbxTo, fname, lname, prefix   (TEXT: free text, "" = none; mailbox range     / SCHMBXFAILED
 *   [, h, cookie])                MBXFROM..MBXTO, "" = open; PREFIX 1: names
 *                                 start with FNAME/LNAME, 0: contain them)
 * UCGetAllPhones()                GETALLPHONES                                   ALLPHONES...
 * UCGetAllLocations()             GETLOCATIONS                                   LOCATIONSSTARTED, LOCATION...,
 *                                                                                LOCATIONSFINISHED
 * UCGetGroups()                   GETGROUPS                                      GROUPSSTARTED, GROUPS, GROUPSFINISHED
 * UCGetServices()                 GETSERVICES                                    free-form SERVICES sentence
 * UCGetContactsInGroup(gid, sort, GETCONTACTS GROUPID SORTBY ASC PAGE CHUNK      CONTACTSSTARTED, CONTACTS...,
 *   asc, page, chunk)                                                            CONTACTSFINISHED
 * UCGetCurrentLocation()          GETCURRENTLOCATION                             LOCATIONCHANGED (own CONTACTID)
 * UCSetLocation(loc)              SETCURRENTLOCATION AVAILABLE(0 = available)    SETCURRENTLOCATIONOK /
 *                                 LOCATIONID LOCATIONTYPE EXTID EXT EXTTYPE      SETCURRENTLOCATIONFAILED
 *                                 APPEARUNAVAIL FILTERS PBXNODEID
 *                                 LOCFOLLOWCURRENT(0 = follow) TILL TIME
 * UCGetLocationPhones(locId)      GETLOCATIONPHONES LOCATIONID                   LOCATIONPHONESSTARTED,
 *                                                                                LOCATIONPHONE..., ...FINISHED
 * UCReportOnThePhone(inCall,      ONTHEPHONE INCALL INSTALLATIONID PHONE         none
 *   installationId, phone)
 * UCReportLocation(lat, lon, acc, REPORTPOSITION POSITION INFO                   none
 *   timeMs, info)                 (POSITION = mbxId;lat;lon;acc;UTC time)
 * PhoneFormat(cb, number, title,  FORMATPHONENUMBER NUMBER                       FORMATEDPHONENUMBER NUMBER
 *   tag)                                                                         FORMATEDNUMBER SUCCESS(1/0)
 * UCCall(ext, type, pbx, destExt, CALL MBXID EXT EXTTYPE PBXNODEID NUM           call events; HANGUP ends it
 *   destType, destPbx, record)    DESTEXTTYPE DESTPBXNODEID STARTRECORD
 * UCVoiceMail(ext, type, pbx,     VOICEMAIL MBXID EXT EXTTYPE PBXNODEID          HANGUP ends it
 *   autoLogin)                    AUTOLOGIN
 * UCListCalls(chunk, page, mask)  LISTCALLS CHUNK PAGE MASK (1 answered,         LISTCALLSTARTED(TOTALSIZE),
 *                                 2 missed, 4 outgoing)                          LISTCALLITEM..., LISTCALLFINISHED
 * UCDeleteCall(incoming, callId)  DELETECALL INCOMING CALLID (-1 = all)          none
 * UCAddContact(gid, mbxId)        ADDCONTACT GROUPID CONTACTID                   ADDCONTACTOK / ADDCONTACTCANCEL
 * UCDelContact(gid, mbxId)        DELCONTACT GROUPID CONTACTID                   DELCONTACTOK / DELCONTACTCANCEL
 * UCGroupAdd(number, name, ntf)   ADDGROUP GROUPNUMBER GROUPNAME NOTIFICATION    ADDGROUPOK / ADDGROUPCANCEL
 * UCGroupChangeName(gid, name)    RENAMEGROUP GROUPID GROUPNAME                  RENAMEGROUPOK / RENAMEGROUPCANCEL
 * UCGroupDelete(gid)              DELGROUP GROUPID                               DELGROUPOK
 * UCSendLanTalk(to, text, sms,    SENDLANMSG MBXTO MSGTEXT SMS ECHO [UTF8=1]     LANMSGINVALID to the sender on
 *   echo, utf8)                   (ECHO 1: echo to this session too; UTF8=1:     failure; LANMSGECHO to the
 *                                 MSGTEXT holds UTF-8 bytes as Latin-1 chars)    sender's other sessions (and
 *                                                                                this one when ECHO=1)
 * UCJoinConference(type, id)      JOINCONFERENCE TYPE(0 mailbox, 1 group) ID     none
 * UCGetGeoMailbox(mbxId)          GETMAILBOXPOSITION MBXID                       MAILBOXPOSITION
 * UCGetGeoGroup(gid)              GETPOSITIONSINGROUP GROUPID                    POSITIONSINGROUPSTARTED,
 *                                                                                POSITIONSINGROUP..., ...FINISHED
 * UCSmartCall{AskCaps, SendCaps,  VOIPX FROM TO OP [CALLID] [CAPS]; OP ASKCAPS,  VOIPX
 *   Answer, Hangup, Processing}   CAPS, ANSWERING, HANGUP, PROCESSING;
 *                                 TO = mbxId;session, CAPS = cap,cap
 * </pre>
 */
public class Umst
{
	/** Result of UCGetMailbox / UCSearchMailbox made with a handler; the list is empty on failure. */
	public interface IUCSearchMailbox
	{
		void onSearchMailbox(Vector<UCContactRuntime> list, Object cookie);
	}

	public long mailboxId;
	public boolean changeStatusAllowed = true;

	private final IUmstLink link;
	private final Cfg cfg;
	private ThreadSocket threadSocket;
	private String cpy = "", mbx = "", fullName = "";
	private long serverOffsetMs = 0;

	// Pending requests whose replies carry no id, oldest first. A request made without a handler
	// keeps its slot (handler null) so later replies still match.
	private static class Pending
	{
		final IUCSearchMailbox handler;
		final Object cookie;
		final Vector<UCContactRuntime> found = new Vector<UCContactRuntime>();

		Pending(IUCSearchMailbox handler, Object cookie)
		{
			this.handler = handler;
			this.cookie = cookie;
		}
	}

	private static class PendingFormat
	{
		final PhoneFormatter cb;
		final String number, title;
		final Object tag;

		PendingFormat(PhoneFormatter cb, String number, String title, Object tag)
		{
			this.cb = cb;
			this.number = number;
			this.title = title;
			this.tag = tag;
		}
	}

	private final LinkedList<Pending> getMailboxQueue = new LinkedList<Pending>();
	private final LinkedList<Pending> searchMailboxQueue = new LinkedList<Pending>();
	private final LinkedList<PendingFormat> formatQueue = new LinkedList<PendingFormat>();

	public Umst(IUmstLink link, UCMobileRC rc, Cfg cfg)
	{
		this.link = link;
		this.cfg = cfg;
	}

	public void setThreadSocket(ThreadSocket threadSocket)
	{
		this.threadSocket = threadSocket;
	}

	public boolean TransformToSecured()
	{
		return threadSocket.startTls();
	}

	public Map UCResponseParse(String sentence)
	{
		return new Map(sentence);
	}

	// ------------------------------------------------------------------ identity and clock
	public void setCpy(String cpy) { this.cpy = cpy; }
	public String getCpy() { return cpy; }
	public void setMbx(String mbx) { this.mbx = mbx; }
	public String getMbx() { return mbx; }

	public void setName(String first, String last, String full)
	{
		fullName = full;
	}

	public String getFullName() { return fullName; }

	/** Takes the server's current time; later conversions use the offset to the local clock. */
	public void timeServerSet(Date serverNow)
	{
		serverOffsetMs = serverNow.getTime() - System.currentTimeMillis();
	}

	public Date timeLocal(Date serverTime)
	{
		return new Date(serverTime.getTime() - serverOffsetMs);
	}

	public Date timeServer(long localMs)
	{
		return new Date(localMs + serverOffsetMs);
	}

	// ------------------------------------------------------------------ sending
	private static String t(String tag, Object value)
	{
		return "<" + tag + ">" + (value == null ? "" : value) + "</" + tag + ">";
	}

	private static String b(boolean v)
	{
		return v ? "1" : "0";
	}

	private static String cmd(String name)
	{
		return t("CMD", name);
	}

	private synchronized String send(String sentence)
	{
		if (threadSocket == null)
			link.umstLog(true, "No connection for " + sentence.substring(0, Math.min(sentence.length(), 40)));
		else
			threadSocket.send(sentence);
		return sentence;
	}

	public void UCRequestSend(String sentence, boolean log)
	{
		if (log)
			link.umstLog(false, "Sending " + sentence);
		send(sentence);
	}

	public String LogoutCmd()
	{
		return cmd("LOGOUT");
	}

	public void UCGetInstallPath() { send(cmd("GETINSTALLPATH")); }

	public void UCLogin(String platform, String build, String ownPhone)
	{
		String who = cfg.useSso
				? t("TOKEN", cfg.tmpUcTokenNonPersistent)
				: t("MBX", cfg.userMailbox) + t("CPY", cfg.userCompany) + t("PASSWORD", cfg.userPassword);
		send(cmd("LOGIN") + who + t("PLATFORM", platform) + t("VERSION", build) + t("PHONE", ownPhone)
				+ t("INSTALLATIONID", cfg.installationId));
	}

	public void UCChangePassword(String oldPassword, String newPassword, boolean beforeLogin)
	{
		send(cmd("CHANGEPASSWORD") + (beforeLogin ? t("MBX", cfg.userMailbox) + t("CPY", cfg.userCompany) : "")
				+ t("PASSWORD", oldPassword) + t("NEWPASSWORD", newPassword));
	}

	// ------------------------------------------------------------------ mailbox lookups
	public void UCGetMailbox(String mailbox)
	{
		UCGetMailbox(mailbox, null, null);
	}

	public void UCGetMailbox(String mailbox, IUCSearchMailbox handler, Object cookie)
	{
		synchronized (this) {
			getMailboxQueue.add(new Pending(handler, cookie));
			send(cmd("GETMBX") + t("MBX", mailbox));
		}
	}

	/** True when the oldest pending UCGetMailbox was made with a handler. */
	public synchronized boolean UCGetMailboxHasHandler()
	{
		Pending p = getMailboxQueue.peek();
		return p != null && p.handler != null;
	}

	/** Ends the oldest pending UCGetMailbox (GETMBXOK with the mailbox, GETMBXFAILED with null). */
	public void UCGetMailboxDone(UCContactRuntime found)
	{
		Pending p;
		synchronized (this) {
			p = getMailboxQueue.poll();
		}
		if (p == null || p.handler == null)
			return;
		if (found != null)
			p.found.add(found);
		p.handler.onSearchMailbox(p.found, p.cookie);
	}

	public void UCSearchMailbox(String text, UCConst.SortBy sortBy, boolean ascending, int page, int chunk,
			String mbxFrom, String mbxTo, String firstName, String lastName, boolean prefix)
	{
		UCSearchMailbox(text, sortBy, ascending, page, chunk, mbxFrom, mbxTo, firstName, lastName, prefix, null, null);
	}

	public void UCSearchMailbox(String text, UCConst.SortBy sortBy, boolean ascending, int page, int chunk,
			String mbxFrom, String mbxTo, String firstName, String lastName, boolean prefix,
			IUCSearchMailbox handler, Object cookie)
	{
		synchronized (this) {
			searchMailboxQueue.add(new Pending(handler, cookie));
			send(cmd("SCHMBX") + t("TEXT", text) + t("SORTBY", sortBy.name()) + t("ASC", b(ascending))
					+ t("PAGE", page) + t("CHUNK", chunk) + t("MBXFROM", mbxFrom) + t("MBXTO", mbxTo)
					+ t("FNAME", firstName) + t("LNAME", lastName) + t("PREFIX", b(prefix)));
		}
	}

	/** True when the oldest pending UCSearchMailbox was made with a handler. */
	public synchronized boolean UCSearchMailboxHasHandler()
	{
		Pending p = searchMailboxQueue.peek();
		return p != null && p.handler != null;
	}

	public synchronized void UCSearchMailboxAdd(UCContactRuntime found)
	{
		Pending p = searchMailboxQueue.peek();
		if (p != null)
			p.found.add(found);
	}

	/** Ends the oldest pending UCSearchMailbox (SCHMBXFINISHED or SCHMBXFAILED). */
	public void UCSearchMailboxDone()
	{
		Pending p;
		synchronized (this) {
			p = searchMailboxQueue.poll();
		}
		if (p != null && p.handler != null)
			p.handler.onSearchMailbox(p.found, p.cookie);
	}

	// ------------------------------------------------------------------ phone formatting
	public void PhoneFormat(PhoneFormatter cb, String number, String title, Object tag)
	{
		synchronized (this) {
			formatQueue.add(new PendingFormat(cb, number, title, tag));
			send(cmd("FORMATPHONENUMBER") + t("NUMBER", number));
		}
	}

	/** Hands a FORMATEDPHONENUMBER reply to the oldest pending PhoneFormat. */
	public void formattedNumber(Map reply)
	{
		PendingFormat p;
		synchronized (this) {
			p = formatQueue.poll();
		}
		if (p == null)
			return;
		p.cb.PhoneFormatResult(p.number, p.title, reply.TryGet("FORMATEDNUMBER", p.number),
				"1".equals(reply.TryGet("SUCCESS", "0")), p.tag);
	}

	// ------------------------------------------------------------------ directory and groups
	public void UCGetAllPhones() { send(cmd("GETALLPHONES")); }
	public void UCGetAllLocations() { send(cmd("GETLOCATIONS")); }
	public void UCGetGroups() { send(cmd("GETGROUPS")); }
	public void UCGetServices() { send(cmd("GETSERVICES")); }

	public void UCGetContactsInGroup(long groupId, UCConst.SortBy sortBy, boolean ascending, int page, int chunk)
	{
		send(cmd("GETCONTACTS") + t("GROUPID", groupId) + t("SORTBY", sortBy.name()) + t("ASC", b(ascending))
				+ t("PAGE", page) + t("CHUNK", chunk));
	}

	public void UCAddContact(long groupId, long mailboxId)
	{
		send(cmd("ADDCONTACT") + t("GROUPID", groupId) + t("CONTACTID", mailboxId));
	}

	public void UCDelContact(long groupId, long mailboxId)
	{
		send(cmd("DELCONTACT") + t("GROUPID", groupId) + t("CONTACTID", mailboxId));
	}

	public void UCGroupAdd(long number, String name, boolean notify)
	{
		send(cmd("ADDGROUP") + t("GROUPNUMBER", number) + t("GROUPNAME", name) + t("NOTIFICATION", b(notify)));
	}

	public void UCGroupChangeName(long groupId, String name)
	{
		send(cmd("RENAMEGROUP") + t("GROUPID", groupId) + t("GROUPNAME", name));
	}

	public void UCGroupDelete(long groupId)
	{
		send(cmd("DELGROUP") + t("GROUPID", groupId));
	}

	public void UCJoinConference(int type, String id)
	{
		send(cmd("JOINCONFERENCE") + t("TYPE", type) + t("ID", id));
	}

	// ------------------------------------------------------------------ location and presence
	public void UCGetCurrentLocation() { send(cmd("GETCURRENTLOCATION")); }

	/** Returns the sentence sent. */
	public String UCSetLocation(UCCurrentLocation loc)
	{
		return send(cmd("SETCURRENTLOCATION") + t("AVAILABLE", b(!loc.Available)) + t("LOCATIONID", loc.LocationId)
				+ t("LOCATIONTYPE", loc.LocationType) + t("EXTID", loc.ExtId) + t("EXT", loc.Ext)
				+ t("EXTTYPE", loc.ExtType) + t("APPEARUNAVAIL", b(loc.AppearUnavail)) + t("FILTERS", b(loc.Filters))
				+ t("PBXNODEID", loc.PbxNodeId) + t("LOCFOLLOWCURRENT", b(!loc.LocFollowCurrent))
				+ t("TILL", loc.Till) + t("TIME", loc.Time));
	}

	public void UCGetLocationPhones(long locationId)
	{
		send(cmd("GETLOCATIONPHONES") + t("LOCATIONID", locationId));
	}

	public void UCReportOnThePhone(boolean inCall, String installationId, String phone)
	{
		send(cmd("ONTHEPHONE") + t("INCALL", b(inCall)) + t("INSTALLATIONID", installationId) + t("PHONE", phone));
	}

	public void UCReportLocation(double latitude, double longitude, float accuracy, long timeMs, String info)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		send(cmd("REPORTPOSITION") + t("POSITION", mailboxId + ";" + latitude + ";" + longitude + ";" + accuracy + ";"
				+ f.format(new Date(timeMs))) + t("INFO", info));
	}

	public void UCGetGeoMailbox(long mailboxId)
	{
		send(cmd("GETMAILBOXPOSITION") + t("MBXID", mailboxId));
	}

	public void UCGetGeoGroup(long groupId)
	{
		send(cmd("GETPOSITIONSINGROUP") + t("GROUPID", groupId));
	}

	// ------------------------------------------------------------------ calls and messages
	public void UCCall(String ext, int extType, String pbxNodeId, String destExt, int destExtType, String destPbxNodeId,
			boolean record)
	{
		send(cmd("CALL") + t("MBXID", mailboxId) + t("EXT", ext) + t("EXTTYPE", extType) + t("PBXNODEID", pbxNodeId)
				+ t("NUM", destExt) + t("DESTEXTTYPE", destExtType) + t("DESTPBXNODEID", destPbxNodeId)
				+ t("STARTRECORD", b(record)));
	}

	public void UCVoiceMail(String ext, int extType, String pbxNodeId, boolean autoLogin)
	{
		send(cmd("VOICEMAIL") + t("MBXID", mailboxId) + t("EXT", ext) + t("EXTTYPE", extType)
				+ t("PBXNODEID", pbxNodeId) + t("AUTOLOGIN", b(autoLogin)));
	}

	public void UCListCalls(int chunk, int page, int mask)
	{
		send(cmd("LISTCALLS") + t("CHUNK", chunk) + t("PAGE", page) + t("MASK", mask));
	}

	public void UCDeleteCall(boolean incoming, long callId)
	{
		send(cmd("DELETECALL") + t("INCOMING", b(incoming)) + t("CALLID", callId));
	}

	/** utf8: the text goes as UTF-8 bytes inside the Latin-1 stream, flagged UTF8=1. */
	public void UCSendLanTalk(String toMailbox, String text, boolean sms, boolean echo, boolean utf8)
	{
		if (utf8)
			text = new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
		send(cmd("SENDLANMSG") + t("MBXTO", toMailbox) + t("MSGTEXT", text) + t("SMS", b(sms)) + t("ECHO", b(echo))
				+ (utf8 ? t("UTF8", "1") : ""));
	}

	// ------------------------------------------------------------------ smart calls
	private void voipx(SmartCalls sc, long toMailboxId, String toSession, String op, String callId, String[] caps)
	{
		String capsList = caps == null ? null : String.join(",", caps);
		send(cmd("VOIPX") + t("FROM", sc.VoIPXOrigin) + t("TO", toMailboxId + ";" + (toSession == null ? "" : toSession))
				+ t("OP", op) + (callId == null ? "" : t("CALLID", callId)) + (capsList == null ? "" : t("CAPS", capsList)));
	}

	public void UCSmartCallAskCaps(SmartCalls sc, long toMailboxId, String toSession)
	{
		voipx(sc, toMailboxId, toSession, "ASKCAPS", null, null);
	}

	public void UCSmartCallSendCaps(SmartCalls sc, long toMailboxId, String toSession, String[] caps)
	{
		voipx(sc, toMailboxId, toSession, "CAPS", null, caps);
	}

	public void UCSmartCallAnswer(SmartCalls sc, long toMailboxId, String toSession, String callId, String[] caps)
	{
		voipx(sc, toMailboxId, toSession, "ANSWERING", callId, caps);
	}

	public void UCSmartCallHangup(SmartCalls sc, long toMailboxId, String toSession, String callId)
	{
		voipx(sc, toMailboxId, toSession, "HANGUP", callId, null);
	}

	public void UCSmartCallProcessing(SmartCalls sc, long toMailboxId, String toSession, String callId)
	{
		voipx(sc, toMailboxId, toSession, "PROCESSING", callId, null);
	}
}
