/*
 * Gives the user control of one call through three buttons (default answer-or-hangup, more,
 * remove) and a chain of dialogs. An action list can lead to a phone-choice dialog, and that
 * dialog can open the dial screen or the address book. Their result comes back through dialTarget
 * into doAction, which fires the chosen action with a destination Phone. dialogTarget and
 * answerRec carry the pending intent across these steps. dialogTitle, dialogItems and iddMenu hand
 * one dialog's content to dialogCreator, which consumes them. setCall and updateUi must run before
 * the buttons show anything useful.
 */
package com.ralvolio.UCMobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;
import com.ralvolio.UCMobile.ucobjects.UCPhone;
import com.ralvolio.UCMobile.umst.PhoneFormatter;

import java.util.Vector;

/**
 * Control UI of Call object
 */
public class CallUiSatellite implements View.OnClickListener, ScrDial.IDialTarget, PhoneFormatter, ScrAddressBook.IAddressBookTarget
{
    private ActivityMain    activity;
    /**
     * Null means detached: the buttons are hidden and every handler returns early.
     */
    private CallMan.Call   	call = null;//a UI satellite is associated only to one call
    /**
     * Screen popped from the UI stack after the remove button fires; null leaves the stack alone.
     */
    private UCScreen popOnCallRemove;
    /**
     * When true, updateUi makes all three buttons invisible even if a call is set.
     */
    public boolean hidden = false;//temporary hidden in the screen
    public UcImageButton buttonDefault, buttonMore, buttonRemove;
    //integer descriptor (IDD) of current dialog
    private int iddMenu = 0;
    //dialog target
    private final static int DIALOGTARGET_ANSWER = 1;
    private final static int DIALOGTARGET_ACTIONS = 2;
    private final static int DIALOGTARGET_TRANSFER = 3;
    private final static int DIALOGTARGET_HANDOVER = 4;
    private final static int DIALOGTARGET_STOPHOLD = 5;
    private final static int DIALOGTARGET_RECALL = 6;
    //labels+buttons for showing a dialog
    private Vector<View> dialogItems = null;
    //dialog title
    private String dialogTitle = null;
    //active dialog
    private Dialog dialog = null;
    //button handling target (action)
    private int dialogTarget = 0;
    //answer with recording was asked for by the open answer dialog
    private boolean answerRec = false;
    /**
     * Called with a dialog id; it builds content only for the id this satellite acquired in
     * showDialog and returns null for any other id.
     */
    ActivityMain.IDialogCreator dialogCreator = new ActivityMain.IDialogCreator()
    {
        @Override
        public Dialog dialogCreatorCreate(int idd)
        {
            if (idd!=iddMenu)
                return null;
            // Clearing iddMenu lets showDialog accept the next request; while it is non-zero,
            // every showDialog call is ignored.
            iddMenu = 0;

            final Rt rt = activity.rt;
            dialog = new Dialog(activity);
            // Registration lasts until dismissal, when the listener below unregisters the dialog
            // again.
            rt.uiDialogRegister(dialog);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface) { rt.uiDialogUnregister(dialogInterface); }
            });
            dialog.setTitle(dialogTitle);
            // Title and items are used once and cleared, so each dialog is built only from what
            // the last showDialog supplied.
            dialogTitle = null;

            LinearLayout ll = new LinearLayout(activity);
            // With a screenWidth of 1080, the minimum width is 972 and each side padding is 54.
            ll.setMinimumWidth(activity.screenWidth * 9 / 10);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setPadding(activity.screenWidth/20, 8, activity.screenWidth/20, 8);
            for (int i = 0; i < dialogItems.size(); i++)
            {
                ll.addView(dialogItems.get(i));
            }
            dialogItems = null;

            ScrollView sv = new ScrollView(activity);
            sv.addView(ll);

            dialog.setContentView(sv);
            return dialog;
        }
    };
    //getting image for call action
    public static int getCallActionImageId(CallMan.Action a)
    {
        // Compares the action's id with the ids of the action's own call's actions, in a fixed
        // order. The first match picks the icon, and an id matching none gets the unknown icon.
        if (a.id.equals(a.call.actionAnswer.id))
            return R.drawable.answer_50;
        else
        if (a.id.equals(a.call.actionAnswerAndRec.id))
            return R.drawable.answernrec_50;
        else
        if (a.id.equals(a.call.actionCallback.id))
            return R.drawable.callback_50;
        else
        if (a.id.equals(a.call.actionHandover.id))
            return R.drawable.handover_50;
        else
        if (a.id.equals(a.call.actionHangup.id))
            return R.drawable.hangup_50;
        else
        if (a.id.equals(a.call.actionHold.id))
            return R.drawable.hold_50;
        else
        if (a.id.equals(a.call.actionRecall.id))
            return R.drawable.recall_50;
        else
        if (a.id.equals(a.call.actionRecordContinue.id))
            return R.drawable.recordcontinue_50;
        else
        if (a.id.equals(a.call.actionRecordPause.id))
            return R.drawable.recordpause_50;
        else
        if (a.id.equals(a.call.actionRecordStart.id))
            return R.drawable.recordstart_50;
        else
        if (a.id.equals(a.call.actionRecordStop.id))
            return R.drawable.recordstop_50;
        else
        if (a.id.equals(a.call.actionRemove.id))
            return R.drawable.remove_50;
        else
        if (a.id.equals(a.call.actionStopHold.id))
            return R.drawable.stophold_50;
        else
        if (a.id.equals(a.call.actionTakeMsg.id))
            return R.drawable.takemsg_50;
        else
        if (a.id.equals(a.call.actionTransfer.id))
            return R.drawable.transfer_50;
        else
            return R.drawable.unknown_50;
    }
    //getting description for call action
    public static String getCallActionDescription(UCMobileRC rc, CallMan.Action a)
    {
        // Same id matching as getCallActionImageId, but returns the localized label, or "?" when
        // no action matches.
        if (a.id.equals(a.call.actionAnswer.id))
            return rc.str(UCMobileRCBase.IDS_CALLMAN_ACT_ANSWER);
        else
        if (a.id.equals(a.call.actionAnswerAndRec.id))
            return rc.str(UCMobileRCBase.IDS_CALLMAN_ACT_ANSWERNREC);
        else
        if (a.id.equals(a.call.actionCallback.id))
            return rc.str(UCMobileRCBase.IDS_CALLMAN_ACT_CALLBACK);
        else
        if (a.id.equals(a.call.actionHandover.id))
            return rc.str(UCMobileRCBase.IDS_CALLMAN_ACT_HANDOVER);
        else
        if (a.id.equals(a.call.actionHangup.id))
            return rc.str(UCMobileRCBase.IDS_CALLMAN_ACT_HANGUP);
        else
        if (a.id.equals(a.call.actionHold.id))
            return rc.str(UCMobileRCBase.IDS_CALLMAN_ACT_HOLD);
        else
        if (a.id.equals(a.call.actionRecall.id))
            return rc.str(UCMobileRCBase.IDS_CALLMAN_ACT_RECALL);
        else
        if (a.id.equals(a.call.actionRecordContinue.id))
            return rc.str(UCMobileRCBase.IDS_CALLMAN_ACT_RECCONTINUE);
        else
        if (a.id.equals(a.call.actionRecordPause.id))
            return rc.str(UCMobileRCBase.IDS_CALLMAN_ACT_RECPAUSE);
        else
        if (a.id.equals(a.call.actionRecordStart.id))
            return rc.str(UCMobileRCBase.IDS_CALLMAN_ACT_RECSTART);
        else
        if (a.id.equals(a.call.actionRecordStop.id))
            return rc.str(UCMobileRCBase.IDS_CALLMAN_ACT_RECSTOP);
        else
        if (a.id.equals(a.call.actionRemove.id))
            return rc.str(UCMobileRCBase.IDS_CALLMAN_ACT_REMOVE);
        else
        if (a.id.equals(a.call.actionStopHold.id))
            return rc.str(UCMobileRCBase.IDS_CALLMAN_ACT_STOPHOLD);
        else
        if (a.id.equals(a.call.actionTakeMsg.id))
            return rc.str(UCMobileRCBase.IDS_CALLMAN_ACT_TAKEMSG);
        else
        if (a.id.equals(a.call.actionTransfer.id))
            return rc.str(UCMobileRCBase.IDS_CALLMAN_ACT_TRANSFER);
        else
            return "?";
    }
    /**
     * Only stores the call; the buttons keep their old images and visibility until updateUi runs.
     */
    public void setCall(CallMan.Call c)
    {
        call = c;
    }
    //satellite call is shown out of list not as a list item call
    public CallUiSatellite(ActivityMain activity_, UCScreen popOnCallRemove_)
    {
        activity = activity_;
        popOnCallRemove = popOnCallRemove_;
        buttonDefault = new UcImageButton(activity_);
        buttonDefault.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { onDefaultButton(); }
        });
        buttonMore = new UcImageButton(activity_);
        buttonMore.setImageResource(R.drawable.remotecontrol_50);
        buttonMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { onMoreButton(); }
        });
        buttonRemove = new UcImageButton(activity_);
        buttonRemove.setImageResource(R.drawable.delete2_50);
        buttonRemove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { onRemoveButton(); }
        });
    }
    /**
     * answerRec is stored so that doAction, run after the phone choice, picks the recording answer
     * variant. The dialog offers the default destination plus this device and configured phones,
     * but not the dialer or the address book.
     */
    private void doAnswer(boolean rec)
    {
        answerRec = rec;
        showPhonesDialog(DIALOGTARGET_ANSWER, activity.rt.rc.str(rec ? UCMobileRCBase.IDS_CALLMAN_ANSWERNREC_AT_TITLE : UCMobileRCBase.IDS_CALLMAN_ANSWER_AT_TITLE),
            rec ? R.drawable.answernrec_50 : R.drawable.answer_50, true, false);
    }
    //[default] button has been pressed: answer or hang up
    private void onDefaultButton()
    {
        if (call == null)
            return;
        // Records only when plain answer is disabled. For example, answer off and
        // answer-and-record on gives doAnswer(true); both on gives doAnswer(false). Hangup fires
        // directly, with no dialog.
        if (call.actionAnswer.enabled || call.actionAnswerAndRec.enabled)
            doAnswer(!call.actionAnswer.enabled);
        else
        if (call.actionHangup.enabled)
            call.actionHangup.fire();
    }
    //showing control UI
    public void updateUi()
    {
        // Priority is answer, then answer-and-record, then hangup. If none is enabled, the default
        // button is flagged and hidden below.
        boolean upDefaultUnknown = false;
        if (call != null)
        {
            if (call.actionAnswer.enabled)
                buttonDefault.setImageResource(getCallActionImageId(call.actionAnswer));
            else
            if (call.actionAnswerAndRec.enabled)
                buttonDefault.setImageResource(getCallActionImageId(call.actionAnswerAndRec));
            else
            if (call.actionHangup.enabled)
                buttonDefault.setImageResource(getCallActionImageId(call.actionHangup));
            else
            {
                upDefaultUnknown = true;
                buttonDefault.setImageResource(R.drawable.unknown_50);
            }
        }

        // INVISIBLE keeps the buttons' layout space, so hiding them does not shift neighbouring
        // views.
        buttonDefault.setVisibility(!upDefaultUnknown && !hidden && call != null ? View.VISIBLE : View.INVISIBLE);

        buttonMore.setVisibility(!hidden && call != null ? View.VISIBLE : View.INVISIBLE);
        buttonRemove.setVisibility(!hidden && call != null ? View.VISIBLE : View.INVISIBLE);
    }
    //[more] button has been pressed
    private void onMoreButton()
    {
        showActions(true);
    }
    /**
     * says_more is true for the more button. The default button already offers answer, so
     * answer-and-record is listed only when both answer variants are enabled. Remove is omitted
     * because it has its own button. With false, both answer variants and remove are listed when
     * enabled.
     */
    public void showActions(boolean says_more)
    {
        if (call == null)
            return;
        Vector<View> v = new Vector<View>();
        if (says_more)
        {
            if (call.actionAnswer.enabled && call.actionAnswerAndRec.enabled)
                v.add(newButton(getCallActionDescription(activity.rt.rc, call.actionAnswerAndRec), getCallActionImageId(call.actionAnswerAndRec), call.actionAnswerAndRec));
        }
        else
        {
            if (call.actionAnswer.enabled)
                v.add(newButton(getCallActionDescription(activity.rt.rc, call.actionAnswer), getCallActionImageId(call.actionAnswer), call.actionAnswer));
            if (call.actionAnswerAndRec.enabled)
                v.add(newButton(getCallActionDescription(activity.rt.rc, call.actionAnswerAndRec), getCallActionImageId(call.actionAnswerAndRec), call.actionAnswerAndRec));
        }
        if (call.actionHandover.enabled)
            v.add(newButton(getCallActionDescription(activity.rt.rc, call.actionHandover), getCallActionImageId(call.actionHandover), call.actionHandover));
        if (call.actionTransfer.enabled)
            v.add(newButton(getCallActionDescription(activity.rt.rc, call.actionTransfer), getCallActionImageId(call.actionTransfer), call.actionTransfer));
        if (call.actionHold.enabled)
            v.add(newButton(getCallActionDescription(activity.rt.rc, call.actionHold), getCallActionImageId(call.actionHold), call.actionHold));
        if (call.actionStopHold.enabled)
            v.add(newButton(getCallActionDescription(activity.rt.rc, call.actionStopHold), getCallActionImageId(call.actionStopHold), call.actionStopHold));
        if (call.actionTakeMsg.enabled)
            v.add(newButton(getCallActionDescription(activity.rt.rc, call.actionTakeMsg), getCallActionImageId(call.actionTakeMsg), call.actionTakeMsg));
        if (call.actionRecordStart.enabled)
            v.add(newButton(getCallActionDescription(activity.rt.rc, call.actionRecordStart), getCallActionImageId(call.actionRecordStart), call.actionRecordStart));
        if (call.actionRecordPause.enabled)
            v.add(newButton(getCallActionDescription(activity.rt.rc, call.actionRecordPause), getCallActionImageId(call.actionRecordPause), call.actionRecordPause));
        if (call.actionRecordContinue.enabled)
            v.add(newButton(getCallActionDescription(activity.rt.rc, call.actionRecordContinue), getCallActionImageId(call.actionRecordContinue), call.actionRecordContinue));
        if (call.actionRecordStop.enabled)
            v.add(newButton(getCallActionDescription(activity.rt.rc, call.actionRecordStop), getCallActionImageId(call.actionRecordStop), call.actionRecordStop));
        if (call.actionRecall.enabled)
            v.add(newButton(getCallActionDescription(activity.rt.rc, call.actionRecall), getCallActionImageId(call.actionRecall), call.actionRecall));
        if (call.actionCallback.enabled)
            v.add(newButton(getCallActionDescription(activity.rt.rc, call.actionCallback), getCallActionImageId(call.actionCallback), call.actionCallback));
        if (!says_more)
        {
            if (call.actionRemove.enabled)
                v.add(newButton(getCallActionDescription(activity.rt.rc, call.actionRemove), getCallActionImageId(call.actionRemove), call.actionRemove));
        }

        // An empty list opens no dialog and shows a warning toast instead.
        if (v.size() > 0)
        {
            dialogTarget = DIALOGTARGET_ACTIONS;
            //says_more = false - means than we show all actions: [answer] and [answer and record] are shown as different 2 actions
            // this is vice-versa: [more] is for showing extended actions
            showDialog(activity.rt.rc.str(UCMobileRCBase.IDS_ACTIONS), v);
        }
        else
            activity.rt.ntf().showToast(true, activity.rt.rc.str(UCMobileRCBase.IDS_NO_ACTIONS), R.drawable.warning_50);
    }
    //phone # dialog
    private void showPhonesDialog(int dialog_target, String title, int dialog_image_id, boolean show_custom_and_other_phones, boolean show_dial_targets)
    {
        // Each button's tag decides what doAction does. Double 0.0 opens the address book and
        // Float 0.0f opens the dialer. A null tag means no explicit destination. A String is this
        // device's formatted number, and each configured phone object is passed as is.
        dialogTarget = dialog_target;
        Vector<View> v = new Vector<View>();
        if (show_dial_targets)
        {
            v.add(newButton(activity.rt.rc.str(403), R.drawable.address_book2_50, 0.0));
            v.add(newButton(activity.rt.rc.str(396), R.drawable.view_50, 0.0f));
        }
        if (show_custom_and_other_phones)
            v.add(newButton(activity.rt.rc.str(UCMobileRCBase.IDS_CALLMAN_USE_DEFAULT), dialog_image_id, null));
        String mobile = activity.rt.ownPhoneNumberFormatted;
        if (mobile != null && mobile.length() > 0)
            v.add(newButton(activity.rt.rc.str(UCMobileRCBase.IDS_CALLMAN_THIS_DEVICE_NUMBER), R.drawable.mobilephone1_50, mobile));
        for (int i = 0; i < activity.rt.phones.size(); i++)
        {
            UCPhone up = activity.rt.phones.get(i);
            // Configured phones are listed in the runtime's order, labelled by extension, with an
            // icon chosen by extension type.
            v.add(newButton(up.Extension, Rt.imageIdForExtensionType(up.ExtType), up));
        }
        //Common place of dialog creation
        showDialog(title, v);
    }
    //one of the action buttons has been clicked
    @Override
    public void onClick(View view)
    {
        // The open dialog is dismissed and forgotten first, so a follow-up dialog from doAction
        // can be shown.
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
        if (call == null)
            return;
        doAction(view.getTag());
    }
    //after clicking on action button
    private void doAction(Object tag)
    {
        // Turns the clicked tag into a destination Phone. A Phone is used directly, a String is
        // converted with createPhone, and a location phone also copies its extension type and PBX
        // node. A null tag leaves extra null. For the action list, the tag is the Action itself
        // and extra also stays null.
        CallMan.Phone extra = null;
        if (tag != null)
        {
            if (tag instanceof CallMan.Phone)
                extra = (CallMan.Phone)tag;
            else
            if (tag instanceof Float || tag instanceof Double)// Float tag opens the dialer, Double tag opens the address book
            {
                //going to the dial screen
                if (dialogTarget == DIALOGTARGET_TRANSFER)
                    call.doTransferPrepare();
                // dialogTarget is left unchanged, so the number later returned through dialTarget
                // fires the same pending action. A transfer is prepared before leaving and rolled
                // back in dialTarget on cancel.
                if (tag instanceof Float)
                    activity.rt.uiStackPush(new ScrDial(activity.rt, this), true);
                else
                    activity.rt.uiStackPush(new ScrAddressBook(activity.rt, this), true);
                return;
            }
            else
            if (tag instanceof String)
                extra = activity.rt.callman.createPhone((String)tag);
            else
            if (tag instanceof UCLocationPhone)
            {
                UCLocationPhone up = (UCLocationPhone)tag;
                CallMan.Phone p = activity.rt.callman.createPhone(up.Extension);
                p.extType = up.ExtType;
                p.pbxId = up.PBXNodeID;
                extra = p;
            }
        }

        if (dialogTarget == DIALOGTARGET_ANSWER)
        {
            // Plain answer is preferred when both answer actions are enabled, unless recording was asked for.
            if (call.actionAnswer.enabled && !answerRec)
                call.actionAnswer.fire(extra);
            else
            if (call.actionAnswerAndRec.enabled)
                call.actionAnswerAndRec.fire(extra);
        }
        else
        if (dialogTarget == DIALOGTARGET_ACTIONS)
        {
            // Actions that need a destination open a phone dialog with a new dialogTarget. The
            // others fire at once with no destination.
            CallMan.Action a = (CallMan.Action)tag;
            if (a == call.actionAnswer)
                doAnswer(false);
            else
            if (a == call.actionAnswerAndRec)
                doAnswer(true);
            else
            if (a == call.actionHandover)
                showPhonesDialog(DIALOGTARGET_HANDOVER, getCallActionDescription(activity.rt.rc, a), getCallActionImageId(a), false, true);
            else
            if (a == call.actionTransfer)
                showPhonesDialog(DIALOGTARGET_TRANSFER, getCallActionDescription(activity.rt.rc, a), getCallActionImageId(a), false, true);
            else
            if (a == call.actionHold)
                call.actionHold.fire();
            else
            if (a == call.actionStopHold)
                showPhonesDialog(DIALOGTARGET_STOPHOLD, getCallActionDescription(activity.rt.rc, a), getCallActionImageId(a), true, true);
            else
            if (a == call.actionTakeMsg)
                call.actionTakeMsg.fire();
            else
            if (a == call.actionRecordStart)
                call.actionRecordStart.fire();
            else
            if (a == call.actionRecordPause)
                call.actionRecordPause.fire();
            else
            if (a == call.actionRecordContinue)
                call.actionRecordContinue.fire();
            else
            if (a == call.actionRecordStop)
                call.actionRecordStop.fire();
            else
            if (a == call.actionRecall)
                showPhonesDialog(DIALOGTARGET_RECALL, getCallActionDescription(activity.rt.rc, a), getCallActionImageId(a), true, true);
            else
            if (a == call.actionCallback)
                call.actionCallback.fire();
            else
            if (a == call.actionRemove)
                call.actionRemove.fire();
        }
        else
        if (dialogTarget == DIALOGTARGET_TRANSFER)
            call.actionTransfer.fire(extra);
        else
        if (dialogTarget == DIALOGTARGET_HANDOVER)
            call.actionHandover.fire(extra);
        else
        if (dialogTarget == DIALOGTARGET_STOPHOLD)
            call.actionStopHold.fire(extra);
        else
        if (dialogTarget == DIALOGTARGET_RECALL)
            call.actionRecall.fire(extra);
    } //doAction
    //Common place of dialog creation
    private void showDialog(String title, Vector<View> v)
    {
        if (iddMenu != 0)//previous menu is being processed - ignoring
            return;
        dialogTitle = title;
        dialogItems = v;
        // The id obtained here is the one dialogCreator compares against before building the
        // dialog.
        iddMenu = activity.acquireIdd("ScrCallManItem.showDialog", dialogCreator);
        activity.showDialog(iddMenu);
    }
    //common place of generation of buttons+labels for action dialogs
    private ButtonExt newButton(String text, int imageId, Object tag)
    {
        // Every button routes its click to this object's onClick, and the tag alone tells the
        // buttons apart.
        ButtonExt b = new ButtonExt(activity);
        b.setTag(tag);
        b.setText(text);
        b.setCompoundDrawablesWithIntrinsicBounds(Rt.image(activity, imageId), null, null, null);
        b.setOnClickListener(this);
        return b;
    }
    private void onRemoveButton()
    {
        if (call == null)
            return;
        CallMan.Call c = call;
        call = null;//the satellite is detached from the call before the call is removed
        c.actionRemove.fire();

        if (popOnCallRemove != null)
            activity.rt.uiStackPop(popOnCallRemove);
    }
    //called when the dial is dialed in the screen ScrDial
    @Override
    public void dialTarget(ScrDial dial, Dialer.DialDest dd, UCContactRuntime contact)
    {
        // A null contact together with a null destination is a cancel; only a pending transfer
        // needs undoing.
        if (contact==null && dd==null)//cancel
        {
            if (dialogTarget == DIALOGTARGET_TRANSFER)
                call.doTransferRollback();
            return;
        }
        CallMan.Phone p;
        // A dial destination without a known extension type gets its type detected from the
        // number. A contact becomes a mailbox phone with an empty PBX node.
        if (dd != null)
        {
            p = new CallMan.Phone(dd.ext, dd.extType, dd.pbxNodeId);
            if (p.extType == CallMan.Phone.EXTTYPE_NONE)
                p.extTypeDetect();
        }
        else
            p = new CallMan.Phone(contact.Mailbox, CallMan.Phone.EXTTYPE_MAILBOX, "");
        // A Phone tag reaches doAction's direct branch, so the stored dialogTarget decides which
        // action fires.
        doAction(p);
    }
    //number has been formatted
    @Override
    public void PhoneFormatResult(String original, String title, String formatted, boolean succeeded, Object tag)
    {
        Dialer.DialDest dd = new Dialer.DialDest();
        // The destination is taken from the formatted number with every '+' removed, so
        // "+4930123" becomes "4930123". Type 0 makes dialTarget detect the extension type.
        dd.ext = formatted.replace("+", "");
        dd.pbxNodeId = "";
        dd.extType = CallMan.Phone.EXTTYPE_NONE;
        dialTarget(null, dd, null);
    }
    //overriding - the phone number to be dialed has been selected in the address book
    @Override
    public void abTarget(Dialer.DialDest dd, ScrAddressBook saddr)
    {
        // A number picked in the address book takes the same path as one from the dial screen.
        dialTarget(null, dd, null);
    }
    //dialTargetNeedFormat - overriding - this object receives the formatting result
    @Override
    public PhoneFormatter dialTargetNeedFormat(ScrDial dial)
    {
        // Returning this routes the formatted number to PhoneFormatResult, which passes it on to
        // dialTarget.
        return this;
    }
}
