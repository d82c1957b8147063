package com.ralvolio.UCMobile;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.auth.sso.ActivityAuthSso;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.chats.Conversation;
import com.ralvolio.UCMobile.chats.ConversationFactory;
import com.ralvolio.UCMobile.chats.ConversationMessageLantalkIncoming;
import com.ralvolio.UCMobile.chats.ConversationMessageLantalkOutgoing;
import com.ralvolio.UCMobile.chats.ConversationMessageLantalkSendError;
import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.messages.MessageConversationUpdated;
import com.ralvolio.UCMobile.messages.MessageDepartmentsFinished;
import com.ralvolio.UCMobile.messages.MessageGeoGroup;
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
import com.ralvolio.UCMobile.smartcalls.SmartCalls;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;
import com.ralvolio.UCMobile.ucobjects.Map;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCDepartment;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ucobjects.UCLanMsgTypingNotification;
import com.ralvolio.UCMobile.ucobjects.UCLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocationNotification;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;
import com.ralvolio.UCMobile.ucobjects.UCLoginStatusChange;
import com.ralvolio.UCMobile.ucobjects.UCNotification;
import com.ralvolio.UCMobile.ucobjects.UCResponse_LISTCALLITEM;
import com.ralvolio.UCMobile.ucobjects.UCResponse_MBXITEM;
import com.ralvolio.UCMobile.ui.UniListItem;
import com.ralvolio.UCMobile.umst.PhoneFormatter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

//-------------------------------
//  UCMobile engine running
//  in a background service.
//-------------------------------
public class Rt extends UCBaseService implements TelephonySubsystem.ICallListener,IEventSubscriber,PhoneFormatter,UcLog.PreparePeportCallback,Timeline.IUpdateListener {
	public	static volatile Rt				rt;
	
	//timeline
	private Timeline timeline=null;
	
	//misc
	private volatile ActivityMain currentActivity=null;
	public volatile ActivityBanner callbackBanner=null;
	
	public	boolean							protoMobileExtensionsSetup=false;
	public	volatile boolean				reconnectionPossible=false;
	public	volatile String					sessionId="";
	private String							newPasswordToSet=null;
	private String 							newUsernameToSet=null;
	
	//telephony
	public	TelephonySubsystem				tel=null;
	
	//misc UC state
	public	boolean							spatialTracking=false;
	private boolean							suppressSpatialTrackingNotification=false;
	public	volatile boolean				loggedIn=false;
	public	volatile boolean				svcWeLink=false;
	public 	volatile long					loggedInTime=0;
	public  volatile boolean				initialized=false;
	public  volatile boolean				callHistorySent=false;
	private TimerTask						taskCheckInitialized=null;
	
	public	boolean							passwordChangeRequired=false;
	public	String							userNameReported=null;
	
	//mwi
	public 	boolean							mwi=false;
	public	int								newMessages=0;
	public	int								newVoice=-1;
	public	int								newText=-1;
	public	int								newFax=-1;
	
	//user (cache)
	public	String							title="";
	private boolean							gotMbx=false;
	public	boolean							allowLantalk=false;
	public	Vector<UCContactRuntime>		mailboxes=null;
	public	long							dateConnected=0;
	public	String							companyName="";
	public	Vector<Conversation>			conversations=new Vector<Conversation>();
	private long							conversationsForId=0;
	
	//groups (cache)
	public	Vector<UCGroup>					groups=null;
	public	Vector<UCLocationPhone> 		phones=null;
	public	Vector<UCLocationPhone> 		phonesLocation=null;
	public	Vector<UCLocation> 				locations=null;
	public	Hashtable<UCGroup,Vector<UCContactRuntime>> mailboxesInGroups=null;
	public	Hashtable<Long,Vector<UCDepartment>>	departments=null;
	public 	Vector<UCContactRuntime> 		mailboxesToAdd=new Vector<UCContactRuntime>();
	
	//call man
	public 	CallMan					 		callman=null;
	
	//smartcalls
	public 	SmartCalls 				  		smartCalls=null;
	
	public int								ntfId=0;
	public Timer							timerShared=new Timer();
	private volatile SearchCache			searchCache=null;
	private MessageGeoGroup					messageGeoGroup=null;
	
	//
	// UC-MST sentence processing
	//
	@Override
	public void ThreadSocketSentence(ThreadSocket ths, String sentence) {
		//ignore sentences from stale sockets
		if (ths != threadSocket) return;
		
		//
		String cmd = "?";
		boolean load=false;
		// Labeled block: every branch returns, so the new-message notification after the catch is
		// reached only through "break process" in MWION.
		process: try {
			Map se=umst.UCResponseParse(sentence);
			
			//relevant fields
			cmd = se.TryGet("CMD","");
			
			//free-form sentence
			if (cmd.length() == 0) {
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
				setSendingGlobalUtf8("UTF8".equals(se.TryGet("ENCODING", "")));
				String msg=se.Get("LOGGEDSTATUS");
				UcLog.d("UC.Rt", "Server reports 'logged in': " + msg);
				if (msg.equals("PASSWORDOK")) {
					//connection key
					String connectionKey="#" + se.Get("MBX") + "@" + se.Get("CPY");
					// Key has the form "#<mbx>@<cpy>", e.g. "#200@1".
					cfg.checkResetConnectionSpecific(connectionKey);

					String changeStatus=se.TryGet("CHANGESTATUS",null);
					// Status changes are allowed when CHANGESTATUS is absent or anything other
					// than "0".
					umst.changeStatusAllowed=changeStatus==null || !changeStatus.equals("0");
					umst.setCpy(se.Get("CPY"));
					umst.setMbx(se.Get("MBX"));
					if (cfg.widgetDisabled) {
						cfg.widgetDisabled=false;
						cfg.save();
					}
					
					pictureLoader().setPause(true);
					callHistorySent=false;
					
					//invalidate temporary SSO token
					if (cfg.tmpUcTokenNonPersistent != null) {
						// The token is cleared only when invalidation did not throw; on failure it
						// stays set.
						try {
							ActivityAuthSso.invalidate(cfg.tmpUcTokenNonPersistent, this);
							cfg.tmpUcTokenNonPersistent=null;
						} catch (Exception ex) { }
					}
					
					//search cache, rebuilt for another connection or after two days
					String currCacheMark = cfg.umstServer + "|" + cfg.umstPort + "|" + umst.getCpy() + "|" + umst.getMbx() + "|1";
					// The mark is server, port, company and mailbox joined by '|', e.g.
					// "host|5000|1|200|1". Any change in them forces a rebuild.
					boolean cacheInvalidated = !currCacheMark.equals(cfg.seachCacheBuiltFor);
					// 172800000 ms is 48 hours, so the cache is rebuilt at most every two days for
					// the same connection.
					boolean buildRequired = (cacheInvalidated || System.currentTimeMillis() >= cfg.searchCacheLastUpdate + 172800000L);
					if (buildRequired && searchCache == null) searchCache = new SearchCache(this);
					// If login of the cache fails, the cache is dropped and the mark and timestamp
					// below are left unchanged, so the next login tries again.
					if (searchCache != null) if (!searchCache.login(buildRequired)) searchCache=null;
					if (searchCache != null) cfg.searchCacheLastUpdate = System.currentTimeMillis();
					if (searchCache != null) cfg.seachCacheBuiltFor = currCacheMark;
					
					//status
					dateConnected=System.currentTimeMillis();
					if (se.Exists("COMPANYNAME")) 
						companyName=se.Get("COMPANYNAME");
					else
						companyName=rc.str(317);
					setProgress(rc.str(773));
					// Init watchdog. Only the most recently scheduled task may act, because a
					// newer login replaces taskCheckInitialized and an older task then only
					// cancels itself. It disconnects if initialization has not finished.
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
										threadSocket.ForceDisconnect(rc.str(740));
									} catch (Exception ex) { }
								}
							}
							cancel();
						}
					};
					// 30000 ms is 30 s for the server to complete the initialization sequence
					// started below.
					timerShared.schedule(taskCheckInitialized, 30000);			
					
					//unread message counters
					try { newMessages = Integer.parseInt(se.Get("UNREADMSG")); } catch (Exception ex) { }
					String ubt=se.Get("UNREADBYTYPE");
					// UNREADBYTYPE is "text;voice;fax". For example, "2;1;0" gives newText=2,
					// newVoice=1, newFax=0 and newMessages=3. Negative values become 0.
					if (ubt != null && ubt.length() > 0) {
						String[] xub=ubt.split(";");
						// With fewer than three fields, or any one unparsable, the per-type
						// counters stay as they were and the UNREADMSG total stands.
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
					// The timeline key mixes the byte-reversed company hash, the mailbox id and
					// the server hash. The previous timeline is passed in as well.
					timeline = Timeline.getTimeline(this, this, Long.reverseBytes(se.Get("CPY").hashCode()) ^ umst.mailboxId ^ cfg.umstServer.hashCode(), timeline);

					//add me to cache
					UCContactRuntime me=new UCContactRuntime();
					me.MailboxID=umst.mailboxId;
					me.Mailbox=umst.getMbx();
					me.LoggedIn=true;
					
					// Lantalk is allowed unless LANTALK is absent or "0".
					allowLantalk="0".equals(se.TryGet("LANTALK","0")) ? false : true;
					me.AllowLantalk=allowLantalk;
					try { me.Availability="0".equals(se.Get("AVAILABLE")); } catch (Exception ex) { };
					try { me.LocationID=Long.parseLong(se.Get("LOCATIONID")); } catch (Exception ex) { };
					try { me.LocationType=Integer.parseInt(se.Get("LOCATIONTYPE")); } catch (Exception ex) { };
					try { me.LocationName=se.Get("LOCATIONNAME"); } catch (Exception ex) { };
					me.LocationName=UCLocation.TranslateLocation(me.LocationType, me.LocationName,rc);
					me.PhoneStatus = 1;
					// The mailbox cache is reset on every login, so own mailbox is its first
					// entry.
					mailboxes=new Vector<UCContactRuntime>();
					me=cacheMailbox(me);
					
					timeline.addPresenseSelf(UniListItem.translateMailboxColor(me), true);
					timeline.save();
					// Conversations survive a reconnect to the same mailbox id and are discarded
					// for a different one.
					if (conversationsForId != umst.mailboxId) { conversationsForId = umst.mailboxId; conversations=new Vector<Conversation>(); }
					
					//status
					svcWeLink=false;
					initialized=false;
					loggedIn=true;
					loggedInTime=System.currentTimeMillis();
					gotMbx=false;
					title=se.Get("MBX") + "@" + se.Get("CPY");	
					// The first login of a session shows the spatial tracking notification. Later
					// reconnects suppress it until a failed login clears reconnectionPossible.
					if (reconnectionPossible) {
						suppressSpatialTrackingNotification=true;
					} else {
						suppressSpatialTrackingNotification=false;
						reconnectionPossible=true;
					}
					sessionId=se.Get("SERVERTIME");
					// Session id is SERVERTIME, a dash, then local milliseconds. For example, "S"
					// and 12345 give "S-12345". The origin is "cpy;mbx;id;session".
					smartCalls.VoIPXSessionId=sessionId + "-" + System.currentTimeMillis();
					smartCalls.VoIPXDestMyMailbox=umst.mailboxId + ";";
					smartCalls.VoIPXDestMyMailboxSession=smartCalls.VoIPXDestMyMailbox + smartCalls.VoIPXSessionId;
					smartCalls.VoIPXOrigin=umst.getCpy() + ";" + umst.getMbx() + ";" + umst.mailboxId + ";" + smartCalls.VoIPXSessionId;
					
					//reformat own phone number
					reformatOwnPhoneNumber();
					reportInCallState(true);
					
					// Own mailbox is requested first. The first GETMBXOK after login is therefore
					// taken as own mailbox (see gotMbx).
					umst.UCGetMailbox(umst.getMbx());
					
					//initialization command dispatch
					umst.UCGetInstallPath();
					umst.UCGetAllPhones();
					umst.UCGetAllLocations();
					// The GROUPSFINISHED reply to this request is what triggers
					// finishInitialization.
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
					// A successful login returns here and skips the disconnect shared by the
					// failure branches.
					return;
				}
				else if (msg.equals("WRONGPASSWORD")) {
					msg=rc.str(746); //wrong password
					cfg.widgetDisabled=false;
					cfg.save();
				}
				else if (msg.equals("PASSWORDCHANGEREQUIRED")) {
					passwordChangeRequired=true;
					userNameReported=se.TryGet("USERNAME",null);
					msg=rc.str(747); //password change required
				}
				else if (msg.equals("PASSWORDCHANGED")) {
					passwordChangeRequired=true;
					msg=rc.str(747); //new password required
				}
				else if (msg.equals("MAILBOXNOTEXIST")) {
					msg=rc.str(746); //wrong password
				}
				else if (msg.equals("INVALIDVERSION")) {
					msg=rc.str(201); //version does not match
				}
				else if (msg.equals("INVALIDPARAMS")) {
					msg=rc.str(746); //wrong password
				}
				else {
					msg=rc.str(202) + msg; //unknown response from server
				}
				
				//disconnect
				reconnectionPossible=false;
				if (cfg.useSso) ActivityAuthSso.signOut(cfg.tmpUcTokenNonPersistent, rt);
				ths.ForceDisconnect(msg);
				return;
			}
			
			if (cmd.equals("VOIPX")) {
				if (!onVoIPXCommand(se)) { UcLog.d("UC.Rt", "Cannot process VoIPX"); }
				return;
			}
			
			if (cmd.equals("PASSWORDCHANGEOK")) {
				// Stores the password queued when the change was requested. The username is
				// replaced only when a non-empty one was queued. Both are cleared before logging
				// in again.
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
				ths.ForceDisconnect(rc.str(752)); //admin canceled password change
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
				// MWION is handled before the loggedIn gate so the flag is tracked even before
				// login. The timeline and UI are only touched when logged in.
				long sinceLoggedIn = System.currentTimeMillis()-loggedInTime;
				// An MWION arriving 1 to 4999 ms after login sets load, which suppresses both the
				// sound and the toast below. A difference of 0 or a negative one leaves load
				// false.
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
			
			// Every command below this point needs a completed login; earlier ones are dropped
			// with a warning.
			if (!loggedIn) {
				UcLog.w("UC.Rt", "Ignored (not logged in): " + cmd);
				return;
			}
				
			if (cmd.equals("LISTCALLSTARTED")) {
				// An empty or missing TOTALSIZE counts as 0.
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
			
			if (cmd.equals("SCHMBXOK")) {
				// With a handler registered, results go to it; otherwise they go to the UI stack.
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
			
			if (cmd.equals("POSITIONSINGROUPSTARTED")) {
				// Starts collecting positions for one group. An unparsable GROUPID leaves nothing
				// collecting, so the following items are ignored.
				messageGeoGroup=null;
				String sz; Long grId=null;
				sz = se.TryGet("GROUPID", ""); if (sz.length() > 0) grId=Convert.tryParseLong(sz, null);
				if (grId != null) messageGeoGroup = new MessageGeoGroup(grId);
				return;
			}
			
			if (cmd.equals("POSITIONSINGROUPFINISHED")) {
				String sz; Long grId=null;
				sz = se.TryGet("GROUPID", ""); if (sz.length() > 0) grId=Convert.tryParseLong(sz, null);
				// The collected group is sent only when the finishing GROUPID matches the one
				// being collected.
				if (grId != null && messageGeoGroup != null && grId.longValue() == messageGeoGroup.groupId) {
					uiStackSendMessage(messageGeoGroup);
					messageGeoGroup = null;
				}
				return;
			}
			
			if (cmd.equals("MAILBOXPOSITION") || cmd.equals("POSITIONSINGROUP")) {
				boolean inGroup = cmd.equals("POSITIONSINGROUP");
				// POSITION is "id;lat;lon;accuracy;utcTime". With fewer than five fields only the
				// id is used: lat, lon and time stay null and accuracy stays 0.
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
							// Positions tagged with a different group than the one being collected
							// are dropped.
							if (grId != null && grId.longValue() == messageGeoGroup.groupId) messageGeoGroup.add(id, lat, lon, acc, time);
						}
					} else {
						uiStackSendMessage(new MessageGeoMailbox(id, lat, lon, acc, time));
					}
				}
				return;
			}
						
			if (cmd.equals("GETMBXFAILED")) {
				if (umst.UCGetMailboxHasHandler()) umst.UCGetMailboxDone(null);
				return;
			}
			
			if (cmd.equals("GETMBXOK")) {
				UCContactRuntime ctRt=new UCResponse_MBXITEM(se,rc);
				
				// gotMbx is reset at login, so only the first reply sets the user's own name.
				if (!gotMbx) {
					gotMbx=true;
					umst.setName(ctRt.FirstName, ctRt.LastName, ctRt.toString());
				}
				if (searchCache != null) searchCache.updateSearchCacheWithMailbox(ctRt.MailboxID, ctRt.toString());
				
				//timeline fix-up name
				timeline.fixMbxByNumber(ctRt.Mailbox, ctRt.MailboxID);

				UCContactRuntime cached=cacheMailbox(ctRt);
				// The UI is notified only when no caller is waiting. The waiting handler, if any,
				// is completed with the cached instance.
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
				// A contact not yet cached is looked up among pending additions, newest first.
				if (ctRt == null) { for (int i=mailboxesToAdd.size()-1; i>=0; i--) { if (mailboxesToAdd.get(i).MailboxID == ctId) { ctRt=mailboxesToAdd.get(i); break; } } }
				// The failure toast is also shown on success when the contact could not be found
				// anywhere.
				if (!ok || ctRt==null) {
					String txt = rc.str(429) + (ctRt == null ? "" : "\n" + ctRt.toString()); //failed to add mailbox
					ntf().showToast(true, txt, image(this,R.drawable.nw_delete32));
				} else {
					UCGroup gr=getGroupById(grId);
					if (gr != null) {
						UCContactRuntime cached=cacheMailbox(ctRt);
						mailboxesInGroups.get(gr).add(cached);
						uiStackSendMessage(new MessageGroupMailboxAdded(gr, cached));
						// Re-requests the added mailbox so the cached entry gets full details.
						umst.UCGetMailbox(cached.Mailbox);
					}
				}
				return;
			}
			
			if (cmd.equals("SETCURRENTLOCATIONFAILED") || cmd.equals("SETCURRENTLOCATIONOK")) {
				// -- nothing to do --
				return;
			}
			
			if (cmd.equals("LOCATIONCHANGED")) {
				long contactId = Long.parseLong(se.Get("CONTACTID"));
				if (contactId == umst.mailboxId) handleLocationChange(se);
				return;
			}
			
			if (cmd.equals("CONTACTSSTARTED")) {
				UCGroup ug=getGroupById(Long.parseLong(se.Get("GROUPID")));
				// Each CONTACTSSTARTED replaces the group's member list, so a re-pumped group does
				// not accumulate duplicates.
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
				for (int i=0, xlen=lst.length(); i<xlen; i++) {
					char z=lst.charAt(i);
					if (z == '<') { buf = ""; continue; }
					else if (z == '>') {
						UCGroup g=new UCGroup(buf);
						// The name "###" marks the pinned group, which gets a localized name.
						if ("###".equals(g.Name)) {
							g.Name=rc.str(898);
							g.Pinned=true;
						}
						groups.add(g);
					}
					buf += z;
				}
				return;
			}
			
			if (cmd.equals("GROUPSFINISHED")) {
				// Pinned groups come first, then names case-insensitively, with a null name sorted
				// as empty.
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
					// Requests up to 2000 members per group, sorted by mailbox number.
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
					// The field is cleared before the banner is finished, so a second HANGUP
					// cannot finish it again.
					final ActivityBanner actBanner = callbackBanner; callbackBanner=null;
					if (actBanner != null) actBanner.runOnUiThread(new Runnable() { @Override public void run() { actBanner.doFinish(); } });
				} catch (Exception ex) { }
				ntf().showToast(true, rc.str(424), image(this, R.drawable.nw_calls_finished));
				return; 
			}
			
			if (cmd.equals("INSTALLPATH")) {
				// The server time is taken only from the first INSTALLPATH after each login,
				// because callHistorySent is reset there.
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
				ug.Notification=Long.parseLong(se.Get("NOTIFICATION")) != 0 ? true : false;
				if ("###".equals(ug.Name)) { ug.Name=rc.str(898); ug.Pinned=true; }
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
				// SMS was used unless SMS is absent or "0".
				item.smsUsed="0".equals(se.TryGet("SMS","0")) ? false : true;
				String othersNumber=se.Get("MBXTO");
				UCContactRuntime mbx=getMailboxByNumber(othersNumber);
				// An unknown recipient is cached as a placeholder with LocationType -1, then
				// requested so that its details are filled in later.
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
				boolean vibro =false;
				int sound=0;
				// Vibration and sound only when lantalk notifications are on and no call is in
				// progress.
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
				boolean isOnTop = ConversationUiFactory.isOnTop(cc, this);
				// Unread is counted only when this conversation is not already on screen.
				if (!isOnTop) cc.unread++;
				uiStackSendMessage(MessageConversationUpdated.create(cc));
				Bitmap img = getImage(1, String.valueOf(mbx.MailboxID), 2, false, null, null, null);
				if (!isForeground()) {
					// The mailbox number in the action makes each chat's PendingIntent distinct.
					// With request code 0, intents with the same action would otherwise share one
					// PendingIntent.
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
				// A change of own location triggers a refresh of the current location. Only other
				// users' changes go to the timeline.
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
						// When location notifications are disabled, the timeline entry above is
						// kept but the cached mailbox and the UI are not updated.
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
					// With online notifications disabled, even the cached LoggedIn state is left
					// unchanged.
					if (!cfg.protoMobileExtensions.ntfOnline.value) return;
				}
				UCLoginStatusChange notification=new UCLoginStatusChange(se);
				UCContactRuntime mbx=getMailboxById(notification.contactId);
				if (cfg.mailboxShouldNotify(notification.contactId)) {
					if (notification.contactId != umst.mailboxId) {
						Bitmap img = getImage(1, String.valueOf(notification.contactId), 2, false, null, null, null);
						if (isForeground()) {
							ntf().showToast(true, notification.getMailboxDisplayString() + "\n" + rc.str(notification.loggedIn ? 105 : 106), img == null ? imageIdForOnlineStatus(notification.loggedIn) : img);
						} else {
							ntfId = ntf().showNotification(ntfId, imageIdForOnlineStatus(notification.loggedIn), img, notification.getMailboxDisplayString(), notification.getMailboxDisplayString(), rc.str(notification.loggedIn ? 105 : 106), false, false, getPendingIntentForMailboxId(notification.contactId), "status", false, 0);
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
				// Alarm 0 is phone free, 1 is phone busy and 2 is location. Each type is dropped
				// when its extension flag is off.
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
							// PhoneStatus 1 means free and 2 means busy, matching alarm 0 and 1.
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
								case 0  : subtitle=rc.str(330); icon=R.drawable.nw_calls_finished; break;
								case 1  : subtitle=rc.str(331); icon=R.drawable.nw_calls_connected; break;
								case 2  : subtitle=rc.str(133); icon=R.drawable.nw_map32; break;
								default : subtitle=rc.str(132); icon=R.drawable.nw_events32; break;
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
					// Phone status goes to the timeline even when the UI notification was dropped.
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
				if (notification.isTyping) {
					UCContactRuntime mbx=getMailboxByNumber(notification.mailbox);
					// No picture lookup is made for an unknown mailbox or a placeholder with id 0.
					Bitmap img = mbx == null || mbx.MailboxID == 0 ? null : getImage(1, String.valueOf(mbx.MailboxID), 2, false, null, null, null);
					if (isForeground()) {
						ntf().showToast(true, rc.str(423).replaceFirst("%s", notification.getMailboxName()), img == null ? R.drawable.nw_chat32 : img);
					}
				}
				return;
			}

			if (cmd.equals("FORMATEDPHONENUMBER")) {
				if (currentActivity != null) {
					// Formatting results are delivered on the UI thread when an activity is
					// current, otherwise on this thread.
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
				// From here on, the cfg.protoMobileExtensions flags gate notifications and the
				// call manager. The current settings are requested next.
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
			ths.ForceDisconnect(rc.str(743));
			return;
		}
		
		//new message notification (reached from MWION only)
		try {
			long time = System.currentTimeMillis();
			// A popup is allowed only within 5000 ms of dateConnected. For example, with
			// dateConnected=1000, a time of 5999 passes and 6000 does not. When the clock is
			// earlier than dateConnected, nothing is shown.
			if (dateConnected != 0 && time>=dateConnected && (dateConnected+5000)>time ) { /* popup notification period */
				if (!protoMobileExtensionsSetup || cfg.protoMobileExtensions.mwi.value) {
					if (tel.isInCall()) UcLog.d("UC.Rt", "In call so no vibro and 'newmsg' sound");
					else if(!load) ntf().soundVibro(R.raw.newmsg, true,"msg");

					if (!load) ntf().showToast(true, rc.str(421), image(this, R.drawable.nw_events32));
				}
			}
		} catch (Exception ex) { }
	}
	
}
