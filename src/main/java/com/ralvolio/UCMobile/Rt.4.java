package com.ralvolio.UCMobile;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.messages.MessageBackPressed;
import com.ralvolio.UCMobile.messages.MessageContextMenu;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenHidden;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.sys.VersionVerification;
import com.ralvolio.UCMobile.ucobjects.UCCallHistory;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ucobjects.UMDesktop;
import com.ralvolio.UCMobile.ui.Ui;
import com.ralvolio.UCMobile.umst.PhoneFormatter;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class Rt extends UCBaseService implements
    TelephonySubsystem.ICallListener,
    IEventSubscriber,
    PhoneFormatter,
    UcLog.PreparePeportCallback,
    Timeline.IUpdateListener
{
	private volatile ActivityMain currentActivity = null;

	public boolean protoMobileExtensionsSetup = false;
	public volatile boolean reconnectionPossible = false;

	private String newPasswordToSet = null;
	private String oldPasswordToSet = null;

	public boolean disconnectionRequested = false;
	public boolean spatialTracking = false;
	public boolean passwordChangeRequired = false;
	public String userNameReported = null;

	public Vector<UCContactRuntime> mailboxes = null;
	public Vector<UCGroup> groups = null;
	public Hashtable<UCGroup, Vector<UCContactRuntime>> mailboxesInGroups = null;
	public volatile UCCurrentLocation currentLocation = null;
	public int ntfIdDisconnect = 0;

	/**
	 * Index 0 is the bottom screen; peek is the visible one.
	 */
	private Stack<UCScreen> stack = new Stack<UCScreen>();
	private volatile SearchCache searchCache = null;

	// Cached message, reused on every back press
	private MessageBackPressed _messageBackPressedCached = new MessageBackPressed();
	/**
	 * The top screen answers by setting hideMenu on the message. With no screens the menu may
	 * show.
	 */
	public boolean uiStackOptionMenuCanShow() {
		// The top screen may hide the options menu
		if (stack.isEmpty())
			return true;
		final UCScreen sTop = stack.peek();
		MessageOptionMenu.MessageOptionMenuShow mmenuShow = new MessageOptionMenu.MessageOptionMenuShow();
		sTop.onMessage(mmenuShow);
		return !mmenuShow.hideMenu;
	}
	public boolean uiStackOptionMenu(Menu menu) {
		if (!stack.isEmpty()) {
			stack.peek().onMessage(new MessageOptionMenu(menu));
			// The back item is added only when a screen lies below the top.
			if (stack.size() > 1) {
				// Global back item in the options menu
				MenuItem item = menu.add(rc.str(70));
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						uiStackBackPressed();
						return true;
					}
				});
			}
			// Returning false when no items were added keeps an empty menu from opening.
			return menu.size() > 0;
		}
		return false;
	}
	public void uiStackContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (!stack.isEmpty())
			stack.peek().onMessage(new MessageContextMenu(menu, v, menuInfo));
	}
	/**
	 * Back press goes to the top screen first. An autoremove screen reports unhandled unless it
	 * sets ignore. A popped last screen is never removed; it reports unhandled so the activity can
	 * handle back. An empty stack reports handled.
	 */
	public boolean uiStackBackPressed() {
		if (!uiStackIsEmpty()) {
			UCScreen sTop = uiStackPeek();
			// The single cached message is reset before each use, so it must not be shared across
			// threads.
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
	 * Index 0 is skipped, so the bottom screen is never autoremoved. The first autoremove screen
	 * and every screen above it are popped. Example: [A,B*,C] leaves [A].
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
	public void uiStackInitPush(UCScreen scr) {
		if (!uiStackIsEmpty()) {
			for (int i = 0; i < stack.size(); i++)
				uiReportPop(stack.peek());
			// After clearing, scr becomes both the bottom and the top of the stack.
			stack.removeAllElements();
		}
		uiStackPush(scr);
	}
	public UCScreen uiStackSwitchingToScreen(ActivityMain act, int idx) {
		// idx counts from the bottom of the stack. An index out of range throws.
		return stack.get(idx);
	}
	public View uiStackSwitchingTo(ActivityMain act, int idx) {
		return uiStackSwitchingToScreen(act, idx).getView(act).asView();
	}
	/**
	 * scr1 goes in silently as the bottom screen. Pushing scr2 sends scr1 its hidden message and
	 * makes scr2 the visible screen.
	 */
	public void uiStackInitPush(UCScreen scr1, UCScreen scr2) {
		if (!uiStackIsEmpty()) {
			for (int i = 0; i < stack.size(); i++)
				uiReportPop(stack.peek());
			stack.removeAllElements();		
		}
		stack = new Stack<UCScreen>();
		stack.push(scr1);
		uiStackPush(scr2);
	}
	/**
	 * A screen gets hidden only if it is still on top. Then it always gets the pop message, then
	 * onRemove, in that order.
	 */
	private void uiReportPop(UCScreen scr) {
		// Send "hide" event to current visible item
		if (stack.size() > 0 && stack.peek() == scr) {
			scr.onMessage(MessageScreenHidden.message);
		}
		// Send "pop" to removed screen
		scr.onMessage(MessageUiStackPop.message);
		scr.onRemove();
	}
	public <T extends UCScreen> void uiStackPop(Class<T> clsItem, UCScreen.ISearchMatch<T> manualMatch) {
		// Matches are collected first so that popping does not disturb the scan.
		List<T> rx = uiStackEnum(clsItem, manualMatch);
		for (int i = 0; i < rx.size(); i++)
			uiStackPop(rx.get(i));
	}
	public UCScreen uiStackPeek() {
		if (stack.isEmpty())
			return null;
		return (UCScreen)stack.peek();
	}
	public UCScreen uiStackBottom() {
		return stack.isEmpty() ? null : stack.get(0);
	}
	/**
	 * On an empty stack this returns null and pops nothing, because uiStackPop(null) finds no
	 * match.
	 */
	public UCScreen uiStackPop() {
		final UCScreen scr = uiStackPeek();
		uiStackPop(scr);
		return scr;
	}
	public void uiStackPop(UCScreen scr) {
		if (!stack.contains(scr))
			return;
		if (scr == null)
			UcLog.d("UC.Rt", "Popping view: null");
		else
			UcLog.d("UC.Rt", "Popping view: " + scr.toString());
		// Removing a screen below the top leaves the visible screen unchanged, so no show messages
		// are sent.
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
		// Show messages go to the new top even without an activity; only the content view waits
		// for one.
		if (currentActivity != null) {
			this.setContentView(scr2, scr2.title());
		}
		scr2.onMessage(MessageScreenShown.message);
		scr2.onShow();
	}
	public void uiStackRePushInt() {
		// peek throws on an empty stack. Re-pushing the top as a back action only refreshes its
		// content view.
		UcLog.d("UC.Rt", "uiStackRePushInt()");
		UCScreen scrTop = stack.peek();
		uiStackPush(scrTop, true);
	}
	private void setContentView(final UCScreen scr, final String appTitle /* may be null */) {
		try {
			
			if (currentActivity == null) {
				return;
			}
			
			// The view change must happen on the UI thread. currentActivity is read again inside
			// the runnable because it may have changed or been cleared by then.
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
					// The back control is shown only when there is a screen to go back to. The
					// stack size is read when the runnable runs.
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
		List<T> rx = this.<T>uiStackEnum(clsItem, manualMatch);
		if (rx.size() == 1)
			return rx.get(0);
		return null;
	}
	public List<UCScreen> uiStackEnum(String boundControl) {
		Vector<UCScreen> result = new Vector<UCScreen>(stack.size());
		for (int i = 0; i < stack.size(); i++) {
			final UCScreen screen = stack.get(i);
			// A null boundControl selects the screens that have no bound button.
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
			// The unchecked cast is backed by the isInstance check above. Results keep
			// bottom-to-top order.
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
	 * Pushing the current top again returns false and only refreshes its view on a back action. A
	 * screen lower in the stack is moved to the top. Returns true whenever the screen becomes the
	 * new top.
	 */
	public boolean uiStackPush(UCScreen scr, boolean isBackAction, boolean skipContentView) {
		if (scr == null)
			UcLog.e("UC.Rt", "Stack push - null screen");
		boolean removed = stack.contains(scr);
		if (removed) {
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
		// The old top is told it is hidden before the new screen covers it.
		if (stack.size() > 0)
			stack.peek().onMessage(MessageScreenHidden.message);
		stack.push(scr);
		// Screen title, or the app name
		String title = scr.title();
		if (title == null)
			title = appName();

		// skipContentView leaves the activity view alone, but the screen still gets the shown
		// message and onShow.
		if (!skipContentView)
			setContentView(scr, title);

		scr.onMessage(MessageScreenShown.message);
		scr.onShow();
		return true;
	}
	public static int imageIdForCall(UCCallHistory callLog) {
		int id;
		// Missed is consulted only for incoming calls.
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
	public int colorForMailbox(final UCContactRuntime u, boolean respectNtf) {
		// Opaque light grey for available or location-muted mailboxes, opaque light red otherwise.
		if ((respectNtf && this.protoMobileExtensionsSetup && !cfg.protoMobileExtensions.ntfLocation.value) || u.Availability)
			return 0xffcccccc;
		else
			return 0xffff7777;
	}
	public int imageIdForMailbox(UCContactRuntime u, boolean forGrid) {
		return imageIdForMailbox(u, forGrid, true);
	}
	public int imageIdForMailbox(UCContactRuntime u, boolean forGrid, boolean inv) {
		// Avoid a NPE
		if (u == null)
			return R.drawable.nw_locations_unknown24;

		int imgId = imageIdForMailboxState(
				u.PhoneStatus,
				UMDesktop.fromInt(u.DeskTopAccess),
				u.LocationType,
				u.LoggedIn,
				forGrid,
				inv);
		return imgId;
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
	public int imageIdForMailboxState(
			int phoneStatus,
			UMDesktop deskTopAccess,
			int locationType,
			boolean loggedIn,
			boolean forGrid,
			boolean inv) {
		// Priority order: the phone status icon, then the generic people icon, then the location
		// or offline icon. In the grid, once the extensions are set up, a disabled notification
		// setting skips its icon.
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
    void cacheValidate() {
        if (mailboxes == null)
            return;

        try {
            // Walking backwards lets entries be removed without skipping the next one. An
            // exception ends the pass, and removals already made stay.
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
     * A mailbox already cached is returned in place of rtNew, so callers share one instance per
     * number. When no cache is loaded, rtNew is returned uncached.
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

        // An exception during the scan, such as a concurrent change, is treated as not found.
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
        // Id 0 never matches.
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

    void setProgress(String status1) {
        // Status text reaches only a progress screen on top. peek throws on an empty stack.
        UCScreen scr = stack.peek();
        if (scr instanceof ScrProgress)
            ((ScrProgress)scr).setStatus(status1);
    }

    @Override
    protected void onSslStagePassed() {

        // This is SSL, continue the login
        doUmstLogin();
    }
    private void doUmstLogin() {
        // Logging in...
        
        if (newPasswordToSet != null) {
            UcLog.l("UC.Rt", "doUmstLogin() w/passwd");
        	umst.UCChangePassword(oldPasswordToSet, newPasswordToSet, true);
        	return;
        }
        // Example: API level 19 gives "Android/19/" followed by the platform text.
        String lPlat = "Android/" + Integer.valueOf(VersionVerification.apiLevel()).toString() + "/" + VersionVerification.platform(true);
        String lBuild = appVersion() + "/" + appBuild();
        UcLog.l("UC.Rt", "doUmstLogin() as " + lPlat + " * " + lBuild);
        umst.UCLogin(lPlat, lBuild, cfg.ownPhone);    	
    }
    @Override
    public void ThreadSocketConnected(ThreadSocket thSock) {
    	// Events from a replaced socket are ignored.
    	if (thSock != threadSocket)
    		return;
        UcLog.l("UC.Rt", "ThreadSocketConnected");
        // Cleared for the new connection. The SSL test runs next, and login continues in
        // onSslStagePassed.
        protoMobileExtensionsSetup = false;
        setProgress(rc.str(104));
        this.doSslTest();        
        
        // The disconnect notification from an earlier session is cleared once connected.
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

        // Only a user-requested disconnect clears the saved login and blocks reconnection.
        if (disconnectionRequested && this.cfg.loggedIn) {
            this.cfg.loggedIn = false;
            cfg.save();
        }

        if (disconnectionRequested)
            reconnectionPossible = false;

        updateAppIcon(false);
        // Fetch the message for error-cases
        if (msg == null || msg.length() == 0) {
            if (errorCode == 11) {
                msg = rc.str(739);
            }
            else if (errorCode == 12) {
            	msg = rc.str(740);
            }
            else if (errorCode == 13) {
            	msg = rc.str(741);
            }
            else if (errorCode == 16) {
            	msg = rc.str(1090);
            }
            else {
            	msg = rc.str(742);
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

            // The id is kept so the notification can be hidden on the next connect.
            this.ntfIdDisconnect = ntf().showNotification(this.ntfIdDisconnect, R.drawable.nw_delete32, null, msg, msg, msg, false, true, null, "status", false, 0);
        }
        else {
            uiStackInitPush(new ScrStartErrBanner(this, rc.str(103), msg));
        }
    }

    @Override
    public void ThreadSocketLog(ThreadSocket thSock, String loggedMessage) {
    	if (thSock != threadSocket) {
    		// Lines from a replaced socket are logged under their own tag.
    		UcLog.d("UC.Rt:Net.Old", loggedMessage);
    		return;
    	}
    	UcLog.d("UC.Rt:Net", loggedMessage);
    	
    }
    
    private PendingIntent getPendingIntentForMailboxId(long mailboxId) {
        // The id goes into the action because PendingIntent matching ignores extras. A shared
        // action would make every mailbox reuse one intent.
        String strIntent = "com.ralvolio.UCMobile.ACT_MAILBOX" + String.valueOf(mailboxId);
        Intent intentMbx = new Intent(strIntent, null, this, Rt.class);
        intentMbx.putExtra("com.ralvolio.UCMobile.MBXID", mailboxId);
        PendingIntent retVal = PendingIntent.getService(this, 0, intentMbx, 0);
        return retVal;
    }
    
    public void showSpatialTrackingNotice(boolean force) {
    	// force bypasses the user's suppression setting but still requires spatial tracking.
    	if (this.spatialTracking && (force || !cfg.suppressSpatialTrackingNotice))
    		ntf().showToast(
    				false,
    				this.rc.str(880),
    				Integer.valueOf(R.drawable.nw_map32));
    }

	@Override
	public boolean ThreadSocketCustomHeartbeat(ThreadSocket ts) {
		umst.UCGetInstallPath();
		return true;
	}
}
