/*
 * Shows one call as a vertical stack of icon-and-text rows: status, remote name, number, direction
 * and recording state. It hands control actions to a CallUiSatellite that it creates with no
 * screen to pop. refresh builds each row lazily and reuses it on later calls. It adds rows whose
 * data is present and removes rows whose data is empty, so it can run again whenever the call
 * changes. click opens the complete action dialog through that satellite.
 */
package com.ralvolio.UCMobile;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvolio.UCMobile.ui.ImageTextView;

/**
 * UI representation of Call object
 */
class CallRepresentation extends LinearLayout
{
    ActivityMain    activity;
    CallMan.Call   	call;
    CallUiSatellite satellite;

    /**
     * The satellite gets a null screen-to-pop, so removing the call through it leaves the current
     * screen in place.
     */
    public CallRepresentation(ActivityMain activity_, CallMan.Call call_)
    {
        super(activity_);
        activity = activity_;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        //satellite means "satellite ui" - ui for control operations for call object
        call = call_;
        satellite = new CallUiSatellite(activity_, null);
        satellite.setCall(call);
        // call and satellite must be assigned before this, since refresh reads call for every row.
        refresh();
    }

    //call record status
    ImageTextView vRecStatus = null;
    //contact information
    //contact name
    ImageTextView vName = null;
    //contact number
    ImageTextView vNumber = null;
    //call duration
    ImageTextView vDuration = null;
    //call direction: incoming or outgoing
    ImageTextView vDirection = null;
    //call status
    ImageTextView vStatus = null;
    /**
     * Passing false lists every enabled action, including both answer variants and remove.
     */
    public void click()
    {
        satellite.showActions(false);
    }
    public void refresh()
    {
        // The status row is the only row that is never removed, so once added it stays the first
        // child.
        if (vStatus==null)
            vStatus = new ImageTextView(getContext());
        vStatus.image.setImageResource(ScrCallManItem.getCallImageId(call));
        vStatus.text.setText(ScrCallManItem.getCallStatusText(activity.rt.rc, call));
        // addViewSafe appends at the end, so a row removed and later re-added is placed below the
        // rows that stayed. For example, a name that disappears and returns ends up under the
        // number.
        addViewSafe(vStatus);

        // An empty remote name removes the row, and the row is re-added when a name arrives.
        if (call.remoteName.length() > 0)
        {
            if (vName==null)
            {
                vName = new ImageTextView(getContext(), 32);
                vName.image.setImageResource(R.drawable.dude3_50);
            }
            vName.text.setText(call.remoteName);
            addViewSafe(vName);
        }
        else
            removeViewSafe(vName);

        // The number row follows ext alone, the extension string of the remote phone.
        if (call.remotePhone.ext.length() > 0)
        {
            if (vNumber==null)
            {
                vNumber = new ImageTextView(getContext(), 32);
                vNumber.image.setImageResource(R.drawable.address_book2_50);
            }
            vNumber.text.setText(call.remotePhone.ext);
            addViewSafe(vNumber);
        }
        else
            removeViewSafe(vNumber);

        // The direction row is shown only for outgoing calls and is removed otherwise.
        if (call.outgoing)
        {
            if (vDirection==null)
                vDirection = new ImageTextView(getContext(), 32);
            vDirection.text.setText(activity.rt.rc.str(call.outgoing ? UCMobileRCBase.IDS_OUTGOING : UCMobileRCBase.IDS_ANSWERED));
            vDirection.image.setImageResource(call.outgoing ? R.drawable.dialed_50 : R.drawable.answered_50);
            addViewSafe(vDirection);
        }
        else
            removeViewSafe(vDirection);

        // Any record state other than RECSTATE_IDLE shows the recording row with its
        // state-specific icon and text.
        if (call.recordStateGet() != CallMan.Call.RECSTATE_IDLE)
        {
            if (vRecStatus==null)
                vRecStatus = new ImageTextView(getContext(), 32);
            vRecStatus.image.setImageResource(ScrCallManItem.getCallRecordingImageId(call));
            vRecStatus.text.setText(ScrCallManItem.getCallRecordStatus(activity.rt.rc, call));
            addViewSafe(vRecStatus);
        }
        else
            removeViewSafe(vRecStatus);
    }
    /**
     * Rows that were never created are still null, and the guard skips them.
     */
    private void removeViewSafe(View v)
    {
        if (v!=null)
            removeView(v);
    }
    /**
     * A view already in this layout is not added again; Android rejects adding a child that
     * already has a parent.
     */
    private void addViewSafe(View v)
    {
        if (indexOfChild(v)<0)
            addView(v);
    }
    public CallMan.Call getCall()
    {
        return call;
    }
}
