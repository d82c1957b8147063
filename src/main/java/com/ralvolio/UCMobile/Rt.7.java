package com.ralvolio.UCMobile;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.auth.sso.ActivityAuthSso;
import com.ralvolio.UCMobile.base.DataUtil;
import com.ralvolio.UCMobile.messages.MessageBannerCheck;
import com.ralvolio.UCMobile.messages.MessageCallAdded;
import com.ralvolio.UCMobile.messages.MessageCallRemoved;
import com.ralvolio.UCMobile.messages.MessageCallUpdate;
import com.ralvolio.UCMobile.messages.MessageTimelineUpdate;
import com.ralvolio.UCMobile.screens.ScrNwCall;
import com.ralvolio.UCMobile.screens.ScrNwCalls;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;
import com.ralvolio.UCMobile.ucobjects.UCPhoneBase;
import com.ralvolio.UCMobile.umst.PhoneFormatter;
import com.ralvolio.UCMobile.umst.Umst;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Rt extends UCBaseService
    implements TelephonySubsystem.ICallListener, IEventSubscriber, PhoneFormatter, UcLog.PreparePeportCallback, Timeline.IUpdateListener {

	
	
	/**
	 * Binder handed to clients; on first use it starts the service and binds it to itself.
	 */
	public class LocalBinder extends Binder {
	    /**
	     * The flag is set before the start and bind calls, so only the first getService() starts
	     * the service and binds it to itself; later calls just return the instance.
	     */
	    Rt getService() {
			if (!serviceStarted) {
				l("getService()() Starting service on bound");
				serviceStarted = true;

		        serviceStartInt(Rt.this, null, null);
		        serviceBindInt(Rt.this, selfBound);
			}
	        return Rt.this;
	    }
	}

	@Override
	public String ThreadSocketBeforeDisconnect(ThreadSocket threadSocket) {
		UcLog.d("UC.Rt", "ThreadSocketBeforeDisconnect");
		
		return umst.LogoutCmd();
	}

	private Timeline timeline = null;
	protected boolean bannerCheck = false;
	private volatile boolean serviceStarted = false;
	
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

	public TelephonySubsystem tel = null;
	public volatile boolean initialized = false;
	public Timer timerShared = new Timer();
	private HashMap<CallMan.Call, TimerTask> callmanTimersByCall = new HashMap<CallMan.Call, TimerTask>();
	private HashMap<TimerTask, CallMan.Call> callmanCallsByTimer = new HashMap<TimerTask, CallMan.Call>();
	
	private void stopCallManTimer(CallMan.Call call) {
        TimerTask runner = null;
        
        // The two maps mirror each other and change together under the callman lock. Cancelling
        // happens outside the lock, and its exceptions are ignored.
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
	
	private void setTimerCallMan(CallMan.Call call, int timerS) {
        synchronized(callman) {
            // Any earlier timer for the call is dropped first, so a call has at most one pending
            // timer. A timerS of zero or less only cancels.
            stopCallManTimer(call);

            if (timerS > 0) {
            	try {
                    TimerTask runner = new TimerTask() {
                        @Override
                        public void run() {
                    		UncaughtExHandler.set(Rt.this);

                    		CallMan.Call call = null;
                    		// The task removes its own entries before calling onTimer(). If the
                    		// timer was stopped or replaced first, the lookup returns null and
                    		// onTimer() is skipped.
                    		synchronized (callman) {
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

                    // Seconds are widened to long before multiplying, so large values cannot
                    // overflow int; for example, 90 s becomes 90000 ms.
                    timerShared.schedule(runner, timerS * 1000L);

                    // Both maps are filled while still holding the callman lock. A task that fires
                    // at once blocks on that lock until its entries exist.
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
    		// Sound and vibration are suppressed while a call is already active.
    		if (tel.isInCall()) {
    			UcLog.d("UC.Rt", "We are in call so no vibro/sound");
    		}
    		else {
	    		ntf().soundVibro(ringer, true, "call");
	    	}
    	}
	}

    private boolean canShowWorkScreen() {
    	// The call screen is pushed only after initialization and when the bottom screen has a
    	// bound button.
    	if (initialized) {
    		UCScreen bottom = uiStackBottom();
    		return (bottom != null) && (bottom.boundButton() != null);
    	}
    	return false;
    }

	@Override
	public void onEvent(Object sender, String eventClass, Object eventData) {
		if (eventClass.equals("LOG"))
        	UcLog.d("UC.Rt", "CallMan: " + (String)eventData);
        else if (eventClass.equals("STATE_FAX"))
        	onCallEventSoundVibro(R.raw.fax_call);
        else if (eventData instanceof CallMan.Call) {
            CallMan.Call call = (CallMan.Call)eventData;

	        // Outgoing calls are only reported when outbound call control is configured.
	        if ((!call.outgoing) || cfg.callOutboundControl) {
	            if (eventClass.equals("CALL_ADDED")) {
	            	// A ringer of 0 means the notification plays no sound or vibration.
	            	int ringer = 0;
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
	    			String callerComment = rc.str(734);
	    			String callerInfo    = callerName;
	    			
	            	// Passing the previous ntfId back keeps one notification slot, which each new
	            	// call replaces.
	            	ntfId = ntf().showNotification(ntfId, ScrNwCalls.getCallImageId(call), null, callerName, callerComment, callerInfo, true, false, null, "call", (ringer != 0), ringer);

	            	this.timeline.addCall(!call.outgoing, call.remotePhone.ext, call.remotePhone.extType, call.remotePhone.pbxId, call.remoteName, null);
	            } else if (eventClass.equals("CALL_REMOVED")) {
					uiStackSendMessage(new MessageCallRemoved(call));
	            	// Any pending timer for the removed call is cancelled, so onTimer() never
	            	// fires for it.
	            	stopCallManTimer(call);
	            } else if (eventClass.equals("CALL_UPDATE"))
					uiStackSendMessage(new MessageCallUpdate(call));
	        }
        } else if (eventClass.equals("SET_TIMER")) {
            // SET_TIMER carries an Object[] holding the call and then its timeout in seconds as an
            // Integer.
            Object[] params = (Object[])eventData;

            setTimerCallMan((CallMan.Call)params[0], (Integer)params[1]);
        } else if (eventClass.equals("UMST_COMMAND")) {
        	String cmd = (String)eventData;
        	
        	umst.UCRequestSend(cmd, false);
        }
	}

	public Vector<UCContactRuntime> mailboxes = null;
	public Vector<UCLocationPhone> phones = null;

	public CallMan callman = null;
	public String ownPhoneNumberFormatted = "";

	@Override
	public void PhoneFormatResult(String originalPhoneNumber, String digits, String resultPhoneNumber, boolean succeeded, Object tag) {
		UcLog.d("UC.Rt", "PhoneFormatResult() New phone formatting: " + resultPhoneNumber);
		// The result is stored even when formatting did not succeed.
		ownPhoneNumberFormatted = resultPhoneNumber;
	}
	
	public int ntfId = 0;
	
	public static class SearchRequest implements Umst.IUCSearchMailbox {
		public SearchFlags		flags;
		
		public String			userInput;
		public Object			tagI;
		public Object			tagII;
		public ISearcher		searcher;

		public HashMap<Long, UCContactRuntime> mailboxes = new HashMap<Long, UCContactRuntime>();
		/**
		 * Pending async work for this request. Each source increments it before starting and calls
		 * onTaskDone() when finished. The searcher sees isFinished only when the count reaches 0.
		 */
		public volatile int tasks = 0;
		public SearchResults results = new SearchResults();
		
		public void addFoundMailboxes(Vector<UCContactRuntime> foundMailboxes) {
			boolean found = false;
			synchronized (this) {
				for (int i = 0; i < foundMailboxes.size(); i++) {
					UCContactRuntime mailbox = foundMailboxes.get(i);
					// Mailboxes are deduplicated by MailboxID, so the same entry found by several
					// token pairs or sources is kept once.
					if (!this.mailboxes.containsKey(mailbox.MailboxID)) {
						mailboxes.put(mailbox.MailboxID, mailbox);
						found = true;
					}
				}
			}
			if (found) {
				Vector<UCContactRuntime> users = new Vector<UCContactRuntime>(mailboxes.values());
				// Results are sorted by mailbox length, then lexically. For example, "9", "10",
				// "100" stay in that order instead of "10", "100", "9".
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
			// This runs even when nothing new was found, so every finished source still counts
			// down and notifies the searcher.
			onTaskDone(true);
		}
		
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
	
	Vector<SearchRequest> searchRequestQueue = new Vector<SearchRequest>();

	private Vector<String> searchRequestUserTags(String userInput) {
		// Splitting on single spaces leaves empty tokens for repeated spaces, and these are
		// dropped. For example, "  ann  lee " gives ["ann", "lee"].
		String[] tokens = userInput.trim().split(" ");
		Vector<String> words = new Vector<String>();
		for (String w : tokens) {
			if (w.length() != 0) {
				words.add(w);
			}
		}
		return words;
	}
	
	private boolean searchMailboxMatch(String firstName, String lastName, String token1, String token2, boolean isFlipHash) {
		if (searchMailboxMatchInt(firstName, lastName, token1, token2)) {
			return true;
		}
		// With flipping, the tokens are also tried in reverse order, so "smith john" still matches
		// first name john and last name smith.
		if (isFlipHash) {
			if (searchMailboxMatchInt(firstName, lastName, token2, token1)) {
				return true;
			}
		}
		return false;
	}

	private boolean searchMailboxMatchInt(String firstName, String lastName, String token1, String token2) {
		// A one-character token must be a prefix; a longer one may appear anywhere. For example,
		// "j" matches "john" but not "ajax", while "oh" matches "john".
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
		// An empty token is ignored, but if both tokens are empty the mailbox does not match.
		if ((0 >= token1.length()) && (0 >= token2.length())) {
			return false;
		}
		return true;
	}

	// Starts search asynchronously
	//
	public void search(String userInput, SearchFlags flags, ISearcher callerImp, Object callerTagI, Object callerTagII) {
		Umst umst = this.umst;
		Vector<String> userTags = searchRequestUserTags(userInput);
		
		SearchRequest request = new SearchRequest();
		// The request starts with one task of its own, released by the last onTaskDone() call.
		// This stops the count from reaching zero before every source has been issued.
		request.tasks++;
		request.userInput = userInput;
		request.flags = flags;
		request.searcher = callerImp;
		request.tagI = callerTagI;
		request.tagII = callerTagII;
		
		// Without a Umst instance the request is neither queued nor reported, and the searcher
		// gets no callback.
		if (null == umst)
			return;
		
		synchronized (this.searchRequestQueue) {
			this.searchRequestQueue.add(request);
		}

		// ---------------------------------------------
		// Phone numbers
		if (request.flags.phones && DataUtil.limitedWith(userInput, "1234567890()+-. ")) {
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
		if ((request.flags.serverMailboxes || request.flags.localMailboxes)) {
			for (int i = 0; i < userTags.size(); i++) {
				String tag = userTags.get(i);
				// Tokens of one character are not used for mailbox search.
				if (tag.length() > 1) {
					mailboxTasksI.add(tag);
				}
			}
			// A lone token is paired with "" so the pair loops below still run once, matching it
			// against the first name or the last name.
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
			// A trailing colon is stripped only for the exact mailbox lookup. The token list keeps
			// the colon.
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
				// This task is released by the onTaskDone() inside addFoundMailboxes(), which this
				// branch calls before returning.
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
				
				// Every pair of tokens with i < j is tried, in both orders through the flip flag.
				// The same mailbox can be collected more than once here; duplicates are removed by
				// MailboxID.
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
					// There are n(n-1)/2 pairs and two requests per pair, one for each token
					// order, giving n(n-1) tasks. For example, 3 tokens make 6 requests, and a
					// single token plus "" makes 2.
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
	
	public void showCallBackBanner() {
        try {
            Intent intent = new Intent();
            intent.setClass(this, ActivityBanner.class);
            // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        } catch (Exception ex) {
        	Log.e("UC.Rt", "showCallBackBanner() " + ex.toString());
        }
    }
	
	// Report UcLog.PreparePeportCallback implementation
	@Override
	public void onPrepareReportResults(Uri fileUri, String errorString) {
		// A null or empty error string means the report was prepared. The two known error strings
		// are replaced with localized text.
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

	protected void sendReport(Uri fileUri) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("vnd.android.cursor.dir/email");
		String to[] = {"support@vendor.example"};
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		
		// This grants the receiving mail app read access to the attached file URI.
		emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1. Fields are not zero-padded, so month 3, day
		// 5 gives "-3-5".
		String subject = rc.str(1041) + " " + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " +cal.get(Calendar.HOUR_OF_DAY) + "-" +cal.get(Calendar.MINUTE) + "-" +cal.get(Calendar.SECOND);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		Intent chooser = Intent.createChooser(emailIntent, rc.str(1040));
		chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		startActivity(chooser);
	}

	public boolean disconnectionRequested = false;

	public void disconnect() {
		try {
			if (cfg.useSso)
				ActivityAuthSso.signOut(cfg.tmpUcTokenNonPersistent, this);

			// The flag is set before ForceDisconnect(), so it already reads true while the
			// disconnect runs. Exceptions from sign-out or disconnect are ignored.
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

	public static int imageIdForPhoneStatusSimple(int callStatus) {
		// Only statuses 2 and 3 show as connected; every other value shows as finished.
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

	public static int newImageIdForLocationType(int type) {
		switch (type)
		{
		case 0:
			return R.drawable.nw_liof24;
	
		case 1:
			return R.drawable.nw_llun24;
	
		case 2:
			return R.drawable.nw_lath24;
	
		case 3:
			return R.drawable.nw_linm24;
	
		case 4:
			return R.drawable.nw_laob24;
	
		case 5:
			return R.drawable.nw_lvac24;
	
		case 6:
			return R.drawable.nw_lext24;
	
		case 7:
			return R.drawable.nw_ltmp24;
	
		case 8:
			return R.drawable.nw_lmob24;
	
		case 9:
			return R.drawable.nw_lrem24;
		}
	
		// Types outside 0 to 9 fall back to the unknown icon.
		return R.drawable.nw_lunk24;
	}

	
	
	public boolean canVoip() {
		return false;
	}

	

	public interface ISearcher {
		public void rtOnSearchResults(boolean isFinished, SearchResults results, Object callerT, Object callerTagII);
	}
	
	public static class SearchFlags {
		public static SearchFlags mailboxes    = new SearchFlags(true, true, false, false, false, false);
		public static SearchFlags phoneNumbers = new SearchFlags(false, false, false, false, true, false);
		public static SearchFlags dumbPhoneNumbers = new SearchFlags(false, false, false, false, false, true);
		
		public static SearchFlags all          = new SearchFlags(true, true, true, true, true, false);

		public static SearchFlags and(SearchFlags t, SearchFlags other) {
			// A source is enabled in the result if either input enables it.
			SearchFlags result = new SearchFlags(
					t.serverMailboxes || other.serverMailboxes,
					t.localMailboxes || other.localMailboxes,
					t.serverContacts || other.serverContacts,
					t.localContacts || other.localContacts,
					t.phones || other.phones,
					t.dumbPhones || other.dumbPhones
					);
			return result;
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
		// Language ids outside 0 to 6 fall back to the unknown flag.
		return R.drawable.unknown_50;
	}

	public void requestBannerCheck(boolean requestBannerCheck) {
		UcLog.i(this.toString(), "requestBannerCheck() "+ requestBannerCheck);
		this.bannerCheck = requestBannerCheck;
	}

	@Override
	protected boolean preConnectUmstServer() {
		// A requested banner check is cleared here, so it runs once. Returning false holds the
		// connection until afterBannerCheck() completes it.
		if (this.bannerCheck) {
			this.bannerCheck = false;
			String bannerUrl = "https://" + cfg.umstServer + "/uc/banner.html";
			uiStackSendMessage(new MessageBannerCheck(bannerUrl));
			return false;
		}
		return true;
	}
	
	public void afterBannerCheck(boolean success) {
		UcLog.i(this.toString(), "afterBannerCheck() canContinue = " + success);
		// The connection is completed whether or not the banner check succeeded.
		this.completeConnectUmstServer();
	}

	@Override
	public void onTimelineUpdate(Timeline timeline) {
		uiStackSendMessage(MessageTimelineUpdate.message);
	}
}
