/*
 * Shows the details of one CallMan.Call as a list of icon-and-text rows, with the call's action
 * buttons above them. Static helpers turn a call's state, fax progress and recording state into
 * icons and localized text. The screen holds the call. Its Ui rebuilds the rows from that call on
 * each update for the same call. The screen pops itself when the call is removed or when items are
 * dropped, clearing the call first. The static helpers return "?" or the unknown icon for a null
 * call, and ScrCallMan also uses them to draw plain call rows.
 */
package com.ralvolio.UCMobile;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageCallManUiDropItems;
import com.ralvolio.UCMobile.messages.MessageCallRemoved;
import com.ralvolio.UCMobile.messages.MessageCallUpdate;
import com.ralvolio.UCMobile.ui.ImageTextView;

import java.util.Vector;

public class ScrCallManItem extends UCScreen
{
    /**
     * Set to null once the call is removed or items are dropped; the deferred rebuild in Ui checks
     * for null before using it.
     */
    CallMan.Call call;

    public ScrCallManItem(Rt rt, CallMan.Call call){
	super(rt);
	this.call = call;
    }

    public String title() {
	return rt.rc.str(UCMobileRCBase.IDS_CALLMAN_TITLE);
    }

    protected UCScreen.IView createView(ActivityMain activity)
    {
	return new Ui(activity);
    }
    public void onMessage(Message _msg)
    {
	super.onMessage(_msg);
	// super runs first, then the call is cleared and the screen is removed from the UI stack.
	if(_msg instanceof MessageCallManUiDropItems){
	    this.call = null;
	    this.rt.uiStackPop(this);
	}
    }
		
    /**
     * Acts as its own adapter over a prebuilt list of row views; getView hands back the stored
     * views and ignores convertView.
     */
    class Ui extends ScrLinearLayout implements ListAdapter {
	ImageTextView vName = null;
	ImageTextView vNumber = null;
	ImageTextView vDirection = null;
	ImageTextView vStatus = null;
	ImageTextView vRecStatus = null;
	ImageTextView vDuration = null;
	
	UcToolBar toolbar;
	UcListView list;
	CallUiSatellite satellite;
	Vector<View> items = new Vector<View>();
	
	public Ui(ActivityMain activity)
	{
	    super(activity);
	    this.addView(this.toolbar = new UcToolBar(activity));
	    this.addView(this.list = new UcListView(activity));
	    this.list.setPadding(20,20,20,20);
	    // The satellite receives this screen and is bound to the call once, at construction.
	    this.satellite = new CallUiSatellite(activity, ScrCallManItem.this);
	    this.satellite.setCall(call);
	    this.toolbar.addView(this.satellite.buttonDefault);
	    this.toolbar.addView(this.satellite.buttonMore);
	    this.toolbar.addView(this.satellite.buttonRemove);
	    updateUi();
	}
	/**
	 * The name and number rows appear only for non-empty strings, the direction row only for
	 * outgoing calls, the status row always, and the recording row only when recording is not
	 * idle. For example, an incoming call with a number but no name that is not being recorded
	 * gives two rows: number and status.
	 */
	private void updateUi() {
	    // The adapter is detached while items is rebuilt and set again at the end; setting it
	    // again is also what makes the list show the new rows, since observer registration is
	    // ignored.
	    this.list.setAdapter(null);
	    this.satellite.updateUi();
	    this.items.clear();
	    if(ScrCallManItem.this.call.remoteName.length() > 0){
		this.items.add(this.vName = new ImageTextView(this.getContext()));
		this.vName.image.setImageResource(R.drawable.dude3_50);
		this.vName.text.setText(ScrCallManItem.this.call.remoteName);
	    }
	    if(ScrCallManItem.this.call.remotePhone.ext.length() > 0){
		this.items.add(this.vNumber = new ImageTextView(this.getContext()));
		this.vNumber.image.setImageResource(R.drawable.address_book2_50);
		this.vNumber.text.setText(ScrCallManItem.this.call.remotePhone.ext);
	    }
	    if(ScrCallManItem.this.call.outgoing){
		this.items.add(this.vDirection = new ImageTextView(this.getContext()));
		this.vDirection.image.setImageResource(ScrCallManItem.this.call.outgoing ? R.drawable.dialed_50 : R.drawable.answered_50);
		this.vDirection.text.setText(ScrCallManItem.this.rt.rc.str(ScrCallManItem.this.call.outgoing ? UCMobileRCBase.IDS_OUTGOING : UCMobileRCBase.IDS_ANSWERED));
	    }else
		this.vDirection = null;
	    this.items.add(this.vStatus = new ImageTextView(this.getContext()));
	    this.vStatus.image.setImageResource(ScrCallManItem.getCallImageId(ScrCallManItem.this.call));
	    // The status text includes the " @ " number suffix that getCallStatusText adds.
	    this.vStatus.text.setText(ScrCallManItem.getCallStatusText(ScrCallManItem.this.rt.rc, ScrCallManItem.this.call));
	    if(ScrCallManItem.this.call.recordStateGet() != CallMan.Call.RECSTATE_IDLE){
		this.items.add(this.vRecStatus = new ImageTextView(this.getContext()));
		this.vRecStatus.image.setImageResource(ScrCallManItem.getCallRecordingImageId(ScrCallManItem.this.call));
		this.vRecStatus.text.setText(ScrCallManItem.getCallRecordStatus(ScrCallManItem.this.rt.rc, ScrCallManItem.this.call));
	    }
	    this.list.setAdapter(this);
	}
	/**
	 * The row count follows the views built by the last updateUi; getItem has no model object and
	 * returns null.
	 */
	public int getCount() { return items.size(); }
	public Object getItem(int position) { return null; }
	public boolean areAllItemsEnabled() { return true; }
	public boolean isEnabled(int position) { return true; }
	public View getView(int position, View convertView, ViewGroup parent) {
	    return this.items.get(position);
	}
	public boolean hasStableIds() { return true; }
	public long getItemId(int position) { return position; }
	public int getViewTypeCount() { return 1; }
	public int getItemViewType(int position) { return 0; }
	public boolean isEmpty() { return this.getCount() == 0; }
	public void registerDataSetObserver(DataSetObserver observer) {}
	public void unregisterDataSetObserver(DataSetObserver observer) {}
	public void onMessage(Message _msg)
	{
	    super.onMessage(_msg);
	    if(_msg instanceof MessageCallRemoved){
		MessageCallRemoved msgCallRemoved = (MessageCallRemoved) _msg;
		// The removed call is matched by reference, so removing any other call leaves this screen
		// open.
		if(ScrCallManItem.this.call == msgCallRemoved.call){
		    ScrCallManItem.this.call = null;
		    ScrCallManItem.this.rt.uiStackPop(ScrCallManItem.this);
		}
	    } else if (_msg instanceof MessageCallUpdate){
		final MessageCallUpdate msgCallUpdate = (MessageCallUpdate) _msg;
		// Updates for other calls are ignored. The rebuild runs on the UI thread because it
		// replaces views and the adapter, and is skipped if the call was cleared meanwhile.
		if(msgCallUpdate.call == ScrCallManItem.this.call)
		    this.activity.runOnUiThread(new Runnable(){ public void run() { if(ScrCallManItem.this.call != null) updateUi(); }});
	    }
	}
    }

    /**
     * Maps the recording state to a tape icon; a null call or any other state gives the unknown
     * icon.
     */
    public static int getCallRecordingImageId(CallMan.Call call){
	if(call != null){
	    switch(call.recordStateGet()){
	    case CallMan.Call.RECSTATE_IDLE: return R.drawable.tape_stop_50;
	    case CallMan.Call.RECSTATE_RECORDING: return R.drawable.tape_run_50;
	    case CallMan.Call.RECSTATE_PAUSED: return R.drawable.tape_pause_50;
	    }
	}
	return R.drawable.unknown_50;
    }
    /**
     * Any state outside the listed ones, and a null call, yield the unknown icon.
     */
    public static int getCallImageId(CallMan.Call call) {
	if(call != null){
	    final int callState = call.callStateGet();
	    if(callState == CallMan.Call.STATE_ANSWERED)
		return R.drawable.answered_50;
	    else switch(callState){
	    case CallMan.Call.STATE_CALLING: return R.drawable.bell_50;
	    case CallMan.Call.STATE_DIALING: return R.drawable.mobilephone2_50;
	    case CallMan.Call.STATE_CONNECTED: return R.drawable.receiver2_50;
	    case CallMan.Call.STATE_ONHOLD: return R.drawable.phone_hold_50;
	    case CallMan.Call.STATE_PLAYINGPROMPT: return R.drawable.loudspeaker_50;
	    case CallMan.Call.STATE_RECEIVINGFAX: return R.drawable.fax_50;
	    case CallMan.Call.STATE_LEAVINGMESSAGE: return R.drawable.message_50;
	    case CallMan.Call.STATE_FINISHED: return R.drawable.phone_hang_up_50;
	    case CallMan.Call.STATE_MISSED: return R.drawable.missed_50;
	    case CallMan.Call.STATE_DIALED: return R.drawable.dialed_50;
	    }
	}
	return R.drawable.unknown_50;
    }
    /**
     * Joins name and extension with a comma when both are set, so name N and extension 12 give "N,
     * 12"; with no name it returns the extension, which may be empty.
     */
    public static String getCallDescription(CallMan.Call call){
	if(call == null)
	    return "?";
	if(call.remoteName.length() > 0)
	    return call.remotePhone.ext.length() > 0 ? call.remoteName + ", " + call.remotePhone.ext : call.remoteName;
	return call.remotePhone.ext;
    }
    /**
     * Appends the recording text after a comma only while recording is not idle; an idle call gets
     * the plain status text.
     */
    public static String getCallComplexStatus(UCMobileRC rc, CallMan.Call call){
	if(call == null)
	    return "?";
	return call.recordStateGet() == CallMan.Call.RECSTATE_IDLE ?
	    getCallStatusText(rc, call) :
	    (getCallStatusText(rc, call) + ", " + getCallRecordStatus(rc, call));
    }
    public static String getCallRecordStatus(UCMobileRC rc, CallMan.Call call){
	if(call == null)
	    return "?";
	switch(call.recordStateGet()){
	case CallMan.Call.RECSTATE_IDLE:
	    return rc.str(UCMobileRCBase.IDS_CALLMAN_RECSTATE_IDLE);
	case CallMan.Call.RECSTATE_RECORDING:
	    return rc.str(UCMobileRCBase.IDS_CALLMAN_RECSTATE_RECORDING);
	case CallMan.Call.RECSTATE_PAUSED:
	    return rc.str(UCMobileRCBase.IDS_CALLMAN_RECSTATE_PAUSED);
	}
	return rc.str(UCMobileRCBase.IDS_CALLMAN_RECSTATE_UNKNOWN);
    }
    /**
     * Adds " @ " and a number to the base text. While calling, it uses the ringing phone's
     * extension, falling back to the local phone's when that is missing or empty. The listed
     * answered-to-dialed states add nothing, and all other states, such as dialing or connected,
     * use the local phone's extension. For example, a connected call with local extension 201
     * gives the connected text plus " @ 201". A null call returns "?" from the base text.
     */
    public static String getCallStatusText(UCMobileRC rc, CallMan.Call call){
	String res = getCallStatusTextBase(rc, call);
	if(call != null){
	    String e164 = null;
	    switch(call.callStateGet()){
	    case CallMan.Call.STATE_CALLING: e164 = call.ringingPhone != null ? call.ringingPhone.ext : null;
		if((e164 == null || e164.length() == 0) && call.localPhone != null)
		    e164 = call.localPhone.ext;
		break;
	    case CallMan.Call.STATE_ANSWERED:
	    case CallMan.Call.STATE_ONHOLD:
	    case CallMan.Call.STATE_PLAYINGPROMPT:
	    case CallMan.Call.STATE_RECEIVINGFAX:
	    case CallMan.Call.STATE_LEAVINGMESSAGE:
	    case CallMan.Call.STATE_FINISHED:
	    case CallMan.Call.STATE_MISSED:
	    case CallMan.Call.STATE_DIALED:
		break;
	    default: e164 = call.localPhone != null ? call.localPhone.ext : null; break;
	    }
	    if(e164 != null && e164.length() > 0)
		res += " @ " + e164;
	}
	return res;

    }
    /**
     * Maps the call state to a localized text. While a fax is being received and at least one page
     * is counted, the page number replaces %i in the text. A finished call reports fax success
     * (with the page count when it is above zero), fax failure, or the plain finished text for any
     * other fax result.
     */
    public static String getCallStatusTextBase(UCMobileRC rc, CallMan.Call call){
	if(call == null)
	    return "?";
	switch(call.callStateGet()){
	case CallMan.Call.STATE_CALLING: return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_CALLING);
	case CallMan.Call.STATE_DIALING: return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_DIALING);
	case CallMan.Call.STATE_CONNECTED: return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_CONNECTED);
	case CallMan.Call.STATE_ONHOLD: return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_ONHOLD);
	case CallMan.Call.STATE_PLAYINGPROMPT: return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_PLAYINGPROMPT);
	case CallMan.Call.STATE_LEAVINGMESSAGE: return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_LEAVINGMESSAGE);
	case CallMan.Call.STATE_RECEIVINGFAX: return call.faxPage > 0 ? rc.str(864).replace("%i", Integer.toString(call.faxPage)) : rc.str(863);
	case CallMan.Call.STATE_FINISHED: 
	    switch(call.faxResult){
	    case CallMan.Call.FAXRESULT_SUCCESS: return call.faxPage > 0 ? rc.str(865).replace("%i", Integer.toString(call.faxPage)) : rc.str(862);
	    case CallMan.Call.FAXRESULT_FAILURE: return rc.str(861);
	    default: return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_FINISHED);
	    }
	case CallMan.Call.STATE_ANSWERED: return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_ANSWERED);
	case CallMan.Call.STATE_MISSED: return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_MISSED);
	case CallMan.Call.STATE_DIALED: return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_DIALED);
	}
	return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_UNKNOWN);
    }
}
