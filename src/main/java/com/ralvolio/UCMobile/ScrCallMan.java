/*
 * Lists the calls held by rt.callman on a screen with a toolbar and a list that uses its own Ui as
 * the adapter. The toolbar holds an optional dial button plus three CallUiSatellite buttons; the
 * satellite is bound to the call and shown only while exactly one call exists. Tapping a row does
 * one of three things: a detailed call view handles the click itself, a plain row opens its call
 * in ScrCallManItem, and any other row opens the dialer. Call updates are applied on the UI thread
 * by setting the adapter again and refreshing the toolbar.
 */
package com.ralvolio.UCMobile;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageCallManUiLookup;
import com.ralvolio.UCMobile.messages.MessageCallUpdate;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.ui.ImageTextView;

public class ScrCallMan extends UCScreen
{
    /**
     * When true the dial action becomes a list row instead of a toolbar button: the constructor
     * skips the button, getCount adds one row and getItem shifts positions down by one.
     */
    public static boolean dialAsItem = false;
    /**
     * Selects the per-call rows: CallRepresentation views when true, otherwise a plain
     * ImageTextView tagged with its call, which onItemClick then opens in ScrCallManItem.
     */
    public static boolean detailedCalls = true;
    public ScrCallMan(Rt rt)
    {
	super(rt);
    }

    protected IView createView(ActivityMain activity)
    {
	return new Ui(activity);
    }

    public String title()
    {
	return rt.rc.str(UCMobileRCBase.IDS_CALLMAN_TITLE);
    }

    class Ui extends ScrLinearLayout implements AdapterView.OnItemClickListener, ListAdapter {
	UcToolBar toolbar;
	UcListView list;
	ButtonExt btnDial;
	CallUiSatellite satellite;
	
	public Ui(ActivityMain activity)
	{
	    super(activity);
	    this.addView(this.toolbar = new UcToolBar(activity));
	    this.addView(this.list = new UcListView(activity));
	    this.list.setOnItemClickListener(this);
	    this.list.setPadding(10,10,0,0);
	    
	    if(dialAsItem == false){
		this.btnDial = new ButtonExt(activity);
		btnDial.setCompoundDrawablesWithIntrinsicBounds(this.getContext().getResources().getDrawable(R.drawable.mobilephone2_50), null, null, null);
		btnDial.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){ rt.dialer(activity).showDial();
			};
		    });
	    }
	    this.satellite = new CallUiSatellite(activity, null);
	    if(dialAsItem == false)
		this.toolbar.addView(this.btnDial);
	    this.toolbar.addView(this.satellite.buttonDefault);
	    this.toolbar.addView(this.satellite.buttonMore);
	    this.toolbar.addView(this.satellite.buttonRemove);
	    // Binds the satellite to the call when exactly one exists, before the list is filled.
	    updateUi();
	    this.list.setAdapter(this);
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    this.list.rememberPressed(view);
	    // Detailed rows handle their own click and plain rows carry their call as the view tag;
	    // anything else, such as the dial row, opens the dialer.
	    if(view instanceof CallRepresentation)
		((CallRepresentation)view).click();
	    else if (view.getTag() instanceof CallMan.Call){
		CallMan.Call call = (CallMan.Call)view.getTag();
		rt.uiStackPush(new ScrCallManItem(rt, call), true);
	    }
	    else
		rt.dialer(activity).showDial();
	}
	private void updateUi() {
	    boolean singleCall = false;
	    // A failure reading the call list leaves singleCall false, so the satellite is hidden and
	    // the dial button keeps its label; with one call the button text is empty and only its
	    // icon remains.
	    try {
		singleCall = rt.callman.callsGetCount() == 1;
		if(singleCall)
		    this.satellite.setCall(rt.callman.callsGetAt(0));
	    }catch(Exception ex){}
	    if(this.btnDial != null)
		this.btnDial.setText(singleCall ? "" : (" " + rt.rc.str(UCMobileRCBase.IDS_SCR_DIALNO) + " "));
	    this.satellite.hidden = singleCall == false;
	    this.satellite.updateUi();
	}
	public void onMessage(Message _msg){
	    if(_msg instanceof MessageScreenShown)
		list.unpress();
	    else if (_msg instanceof MessageCallUpdate){
		final MessageCallUpdate msgCallUpdate = (MessageCallUpdate) _msg;
		// Runs on the UI thread because it replaces the adapter and touches views; setting the
		// adapter again is what refreshes the list, since register/unregisterDataSetObserver do
		// nothing.
		this.activity.runOnUiThread(new Runnable(){ public void run() {
		    
		    System.out.println("MessageCallUpdate: message " + msgCallUpdate.toString() + " " +
			msgCallUpdate.getClass().toString() + ", call " + msgCallUpdate.call.id);

		    list.setAdapter(Ui.this);
		    updateUi();
		}});
	    }
	    
	    super.onMessage(_msg);
	}
	public int getCount() {
	    // If callman throws, only the dial row is counted (when dialAsItem is set); for example, 2
	    // calls with dialAsItem give 3 rows.
	    int dialRows = ScrCallMan.dialAsItem ? 1 : 0;
	    try{
		return rt.callman.callsGetCount() + dialRows;
	    } catch(Exception ex){ return dialRows; }
	}
	public Object getItem(int position) {
	    // With dialAsItem, position 0 becomes -1 and yields null for the dial row, and position 1
	    // maps to call 0.
	    if(ScrCallMan.dialAsItem)
		position--;
	    if(position >= 0){
		try{
		    return rt.callman.callsGetAt(position);
		} catch(Exception ex){ return null; }
	    }
	    return null;
	}
	public boolean areAllItemsEnabled() { return true; }
	public boolean isEnabled(int position) { return true; }
	public View getViewDial(){
	    ImageTextView view = new ImageTextView(this.activity);
	    view.image.setImageResource(R.drawable.mobilephone2_50);
	    view.text.setText(rt.rc.str(UCMobileRCBase.IDS_SCR_DIALNO));
	    return view;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
	    try {
		// Positions at or past the call count, and any callman failure, fall through to the dial
		// row view.
		if(position < rt.callman.callsGetCount()){
		    CallMan.Call call = rt.callman.callsGetAt(position);
		    if(ScrCallMan.detailedCalls)
			return new CallRepresentation(this.activity, call);
		    else{
			ImageTextView view = new ImageTextView(this.getContext());
			view.setTag(call);
			view.image.setImageResource(ScrCallManItem.getCallImageId(call));
			view.text.setText(ScrCallManItem.getCallDescription(call));
			return view;
		    }
		}
	    }catch(Exception ex){}
	    return getViewDial();
	}
	public boolean hasStableIds() { return false; }
	public long getItemId(int position) { return position; }
	public int getViewTypeCount() { return 1; }
	public int getItemViewType(int position) { return 0; }
	public boolean isEmpty() { return getCount() == 0; }
	public void registerDataSetObserver(DataSetObserver observer) {}
	public void unregisterDataSetObserver(DataSetObserver observer) {}
	
    }
    
    public void onMessage(Message msg)
    {
	// Answers a lookup by writing this screen into the message before passing it on.
	if (msg instanceof MessageCallManUiLookup)
	    ((MessageCallManUiLookup) msg).screen = this;

	super.onMessage(msg);
    }
}
