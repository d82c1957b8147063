/*
 * Shows the user's current location as a list with sections for locations, availability, schedule
 * and the phone in use, and turns a tapped row into a location update sent to the server.
 * refreshItems rebuilds the rows from rt.currentLocation, rt.locations and rt.phonesLocation, and
 * each row carries a tag object. onListItemClick hands that tag to processSelection, which picks a
 * builder by the tag's type; each builder copies or creates a UCCurrentLocation. A non-null result
 * shows the busy indicator and is sent with UCSetLocation, followed by UCGetCurrentLocation when
 * its getLocation flag is set. The until-date choice first pushes ScrNwLocationInterval and
 * resumes when a MessageTimeInterval tagged with this screen arrives.
 */
package com.ralvolio.UCMobile.screens;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.Dialer;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;

import java.util.Date;
import java.util.Vector;
import com.ralvolio.UCMobile.UCMobileRCBase;

public class ScrNwLocationMain extends ScrNwLocation {

    public ScrNwLocationMain(Rt rt) {
        super(rt);
    }

    @Override
    public void onMessage(Message msg) {
        // A pop from the UI stack means a pushed screen or dialog has closed, so any busy
        // indicator shown for it is cleared.
        if (msg instanceof MessageUiStackPop)  {
            hideBusy(null);
        }
        else if (msg instanceof MessageTimeInterval) {
            MessageTimeInterval trigger = (MessageTimeInterval)msg;
            // Only intervals requested by this instance are handled. The int is boxed to Integer,
            // so it takes the Integer branch of processSelection and reaches setSchedule unless it
            // equals LPT_UNTIL_DATE.
            if (trigger.tag != this) return;
            processSelection(trigger.timeInterval, null);
        }
        // The base class still receives every message, including the ones handled above.
        super.onMessage(msg);
    }

    @Override
    public String title() {
        return rt.rc.str(971);
    }

	/**
	 * Starts from a new record rather than a copy of the current one, so only the location id and
	 * default availability are taken from the chosen location. A temporary location also keeps the
	 * current extension, its id and the PBX node from rt.currentLocation.
	 */
	private UCCurrentLocation setLocation(UCLocation location) {
        UCCurrentLocation local = new UCCurrentLocation();
        local.prepareManual();
        local.LocationId = location.LocationId;
        local.Available = location.AvailableByDefault;
        if (location.LocationType == UCLocation.LOCT_TEMPORARY) {
            UCCurrentLocation cl = rt.currentLocation;
            local.Ext = cl.Ext;
            local.ExtId = cl.ExtId;
            local.PbxNodeId = cl.PbxNodeId;
        }
        return local;
	}

	/**
	 * Returns null when the request matches the current state, so nothing is sent. Otherwise it
	 * returns a copy with Available flipped, e.g. current true and the Unavailable row (false)
	 * gives a copy with false.
	 */
	private UCCurrentLocation setAvailability(boolean available) {
        UCCurrentLocation current = rt.currentLocation;
        if (current.Available && available)
            return null;
        if (!current.Available && !available)
            return null;
        UCCurrentLocation local = new UCCurrentLocation(current);
        local.prepareManual();
        local.Available = !local.Available;
        local.getLocation = true;
        return local;
	}

	/**
	 * Copies the current location and replaces only the extension fields with those of the chosen
	 * phone; getLocation asks for a re-read after the update.
	 */
	private UCCurrentLocation setExtension(UCLocationPhone phone) {
        UCCurrentLocation local = new UCCurrentLocation(rt.currentLocation);
        local.prepareManual();
        local.Ext = phone.Extension;
        local.ExtId = phone.PhoneAddrID;
        local.ExtType = phone.ExtType;
        local.getLocation = true;
        return local;
	}

	/**
	 * For until-change and until-scheduled, this returns null when that rule is already active and
	 * follow mode is off. Example: Till equals LPT_UNTIL_CHANGE, LocFollowCurrent is false, and
	 * the user taps until-change, so the result is null. Follow returns null when already
	 * following and otherwise starts from a blank record. Any other code goes through the
	 * copy-and-createScheduled path.
	 */
	private UCCurrentLocation setSchedule(int ruleCode) {
        UCCurrentLocation current = rt.currentLocation;
        UCCurrentLocation local = null;
        switch(ruleCode) {
			case UCCurrentLocation.LPT_UNTIL_CHANGE:
			case UCCurrentLocation.LPT_UNTIL_SCHEDULED: {
                if (!current.LocFollowCurrent && (current.Till == ruleCode))
                    return null;
                break;
			}
            case UCCurrentLocation.LPT_FOLLOW: {
                if (current.LocFollowCurrent)
                    return null;
                // A non-null local here skips the copy and createScheduled step below.
                local = new UCCurrentLocation();
                break;
            }
        }
        if (local == null) {
            local = new UCCurrentLocation(current);
            local.prepareManual();
            UCCurrentLocation.createScheduled(ruleCode, rt.umst, local);
        }
        local.getLocation = true;
        return local;
	}

    @Override
    protected void onListItemClick(View item, int position) {
        if (item == null) return;
        Object obj = item.getTag();
        try {
            // Any exception raised while building or sending the update is logged, and this screen
            // is popped from the UI stack.
            processSelection(obj, item.getContext());
        }
        catch(Exception err) {
            UcLog.ex(err);
            rt.uiStackPop(this);
        }
    }

    private void processSelection(Object obj, Context context) {
        // Rows wrap their payload in Description.tag, so it is unwrapped before the type dispatch.
        if (obj instanceof Description) obj = ((Description)obj).tag;
        UCCurrentLocation local = null;
        if (obj instanceof UCLocation) {
            local = setLocation((UCLocation)obj);
        } else if (obj instanceof Boolean) {
            local = setAvailability((Boolean) obj);
        } else if (obj instanceof UCLocationPhone) {
            local = setExtension((UCLocationPhone) obj);
        } else if (String.class.isInstance(obj)) {
            // A String tag comes from the temporary-extension row, whose tag is "". local stays
            // null, so only the editor dialog opens.
            tempExtension(context);
        } else if (Integer.class.isInstance(obj)) {
            int code = (int) obj;
            // An until-date schedule needs an end time first. The interval screen gets this screen
            // as its owner and the flow continues in onMessage.
            if (code == UCCurrentLocation.LPT_UNTIL_DATE) {
                ScrNwLocationInterval scrInterval = new ScrNwLocationInterval(rt, this);
                rt.uiStackPush(scrInterval);
                return;
            }
            local = setSchedule(code);
        }
        // Null means either nothing changed or a dialog took over.
        if (local == null) return;
        showBusy(null);
        rt.umst.UCSetLocation(local);
        if (local.getLocation)
            rt.umst.UCGetCurrentLocation();
    }

    /**
     * The dialog is pre-filled from rt.cfg.tmpPhone and uses a phone keyboard. On Apply, the text
     * is stored and saved before it is checked, so even empty or short input is kept. Empty input
     * sends nothing and leaves the dialog open.
     */
    private void tempExtension(Context context) {
        ScrNwDialog dlgActive = new ScrNwDialog(rt);
        dlgActive.setTitle(rt.rc.str(UCMobileRCBase.IDS_TEMP_LOC_NUMBER_EDIT_TITLE));
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(20,8,20,8);
        final EditText phone = new EditText(context);
        phone.setText(rt.cfg.tmpPhone);
        phone.setHint(rt.rc.str(UCMobileRCBase.IDS_PHONENUMBER));
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        panel.addView(phone);
		dlgActive.setFocus(phone);
		dlgActive.attachKeyboard(phone);
        Button apply = new Button(context);
        apply.setText(rt.rc.str(UCMobileRCBase.IDS_MNU_APPLY));
        apply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                rt.cfg.tmpPhone = phone.getText().toString();
                rt.cfg.save();
                if (rt.cfg.tmpPhone == null) return;
                if (rt.cfg.tmpPhone.length() == 0) return;
                // For example, "12" has length 2 and only shows the too-short toast, while "123"
                // is sent.
                if (rt.cfg.tmpPhone.length() < 3) {
                    rt.ntf().showToast(false, rt.rc.str(UCMobileRCBase.IDS_EXTENSION_TOO_SHORT), R.drawable.error);
                    return;
                }
                showBusy(null);
                UCCurrentLocation local = new UCCurrentLocation(rt.currentLocation);
                local.prepareManual();
                local.Ext = rt.cfg.tmpPhone ;
                // ExtId is 0 because the number was typed rather than picked from the phone list,
                // and its type is detected from the text itself.
                local.ExtId = 0;
                local.ExtType = Dialer.extTypeDetect(local.Ext);
                rt.umst.UCSetLocation(local);
                rt.umst.UCGetCurrentLocation();
                dlgActive.dismiss();
            }
        });
        panel.addView(apply);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(panel);
        dlgActive.setContentView(scroll);
        rt.uiStackPush(dlgActive);
    }

    @Override
    protected void refreshItems() {
        // Plain strings added to items act as section headers. Description rows are selectable,
        // and their last argument is the tag passed to processSelection. With no current location
        // the list stays empty.
        items.clear();
        UCCurrentLocation current = rt.currentLocation;
        if (current == null) return;
        rt.locationsSort();

        items.add(rt.rc.str(UCMobileRCBase.IDS_LOCATION));
        for (int ix = 0; ix < rt.locations.size(); ix++) {
            UCLocation location = rt.locations.get(ix);
            boolean sel = current.LocationId == location.LocationId;
            // The flag bit ORed into the id keeps location item ids apart from phone item ids and
            // from the fixed ids 1 to 6. The state argument is 1 or -1 from AvailableByDefault.
            items.add(new Description(0x2000000000000000L | location.LocationId, Rt.newImageIdForLocationType(location.LocationType), location.AvailableByDefault ? 1 : -1, location.LocationName, sel, location));
        }
        items.add(rt.rc.str(UCMobileRCBase.IDS_AVAILABILITY));
        int state = current.Available? 1 : -1;
        items.add(new Description(1L, R.drawable.nw_user24, 1, rt.rc.str(UCMobileRCBase.IDS_AVAILABLE), state > 0, Boolean.TRUE));
        items.add(new Description(2L, R.drawable.nw_user24, -1, rt.rc.str(UCMobileRCBase.IDS_UNAVAILABLE), state < 0, Boolean.FALSE));
        items.add(rt.rc.str(UCMobileRCBase.IDS_SCHEDULE));
        // Follow mode overrides Till, so in that case only the follow row is checked.
        state = current.Till;
        if (current.LocFollowCurrent)
            state = UCCurrentLocation.LPT_FOLLOW;
        items.add(new Description(3L, R.drawable.nw_calendar32, 0, rt.rc.str(407), state == UCCurrentLocation.LPT_FOLLOW, Integer.valueOf(UCCurrentLocation.LPT_FOLLOW)));
        items.add(new Description(4L, R.drawable.nw_calendar32, 0, rt.rc.str(558), state == UCCurrentLocation.LPT_UNTIL_SCHEDULED, Integer.valueOf(UCCurrentLocation.LPT_UNTIL_SCHEDULED)));
        String otherSched = rt.rc.str(UCMobileRCBase.IDS_TILLTIME);
        // Only an active until-date schedule shows its end, converted from the UC date string to
        // local time and appended in parentheses.
        if (!current.LocFollowCurrent && (state == UCCurrentLocation.LPT_UNTIL_DATE)) {
            Date dEnd = StringExt.UCDateToDate(current.Time, false);
            dEnd = rt.umst.timeLocal(dEnd);
            otherSched += " (" + Rt.formatDate(rt.rc, dEnd) + ")";
        }
        items.add(new Description(5L, R.drawable.nw_calendar32, 0, otherSched, state == UCCurrentLocation.LPT_UNTIL_DATE, Integer.valueOf(UCCurrentLocation.LPT_UNTIL_DATE)));
        items.add(new Description(6L, R.drawable.nw_calendar32, 0, rt.rc.str(UCMobileRCBase.IDS_LOC_UNTILCHANGE), state == UCCurrentLocation.LPT_UNTIL_CHANGE, Integer.valueOf(UCCurrentLocation.LPT_UNTIL_CHANGE)));
        // A temporary location shows one checked row with the current extension put in place of
        // "%s", and its "" tag leads to tempExtension. Otherwise there is one row per phone,
        // checked when its PhoneAddrID equals the current ExtId, and no section at all when the
        // list is null.
        if (current.LocationType == UCLocation.LOCT_TEMPORARY) {
            items.add(rt.rc.str(561));
            String devAsPath = rt.rc.str(1032).replace("%s", current.Ext);
            items.add(new Description(0x4000000000000000L, R.drawable.nw_call32, 0, devAsPath, true, ""));
        } else {
            Vector<UCLocationPhone> phones = rt.phonesLocation;
            if (phones != null) {
                items.add(rt.rc.str(561));
                for (int ix = 0; ix < phones.size(); ix++) {
                    UCLocationPhone phone = phones.get(ix);
                    items.add(new Description(0x4000000000000000L | phone.PhoneAddrID, R.drawable.nw_call32, 0, phone.toString(), current.ExtId == phone.PhoneAddrID, phone));
                }
            }
        }
    }

    @Override
    protected boolean canShowGps() {
        return true;
    }

    @Override
    protected boolean keepWorkingOnNewLocation() {
        return true;
    }

    /**
     * Carries the chosen interval back to the screen named by tag, so other instances ignore it.
     */
    public static class MessageTimeInterval extends Message {
        public int timeInterval;
        public Object tag;
    }

}
