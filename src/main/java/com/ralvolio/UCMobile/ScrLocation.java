/*
 * Shows a list screen for choosing the user's current location, availability, extension and how
 * long the choice lasts. In normal use a choice becomes a UCCurrentLocation that is sent through
 * rt.umst, after which the screen pops itself. When configurationModeCallback is set, the same
 * list builds a Cfg.LocationSetBase instead, asks for a name and hands the result to the callback.
 * The inner Ui class is the list view, its adapter, its click handler and its dialog creator at
 * once. It keeps prebuilt cells that setMode rebuilds when switching between the main list and the
 * duration list.
 */
package com.ralvolio.UCMobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.ralvolio.UCMobile.base.UCCallback;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageBackPressed;
import com.ralvolio.UCMobile.messages.MessageGpsLocationControl;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

final public class ScrLocation extends UCScreen
{
	/**
	 * A non-null value switches the whole screen into configuration mode. askForNameAndReport
	 * calls it with false and the built location when the user confirms.
	 */
	public UCCallback configurationModeCallback = null; // if ScrLocation is used for location configuration (enabled availability states)
	public boolean isConfigurationMode() { return configurationModeCallback != null; }

	public ScrLocation(Rt rt) { super(rt);}
	/**
	 * Picks one of two resource strings by mode.
	 */
	@Override	
	public String title() { return rt.rc.str(isConfigurationMode() ? 919 : 174);}

	@Override
	protected IView createView(ActivityMain activity) {return new Ui(activity);}

	/**
	 * Owns the cell list that both the adapter methods and onItemClick read, plus the selection
	 * state that is carried from the main list into the schedule list.
	 */
	class Ui extends ScrListView implements AdapterView.OnItemClickListener, ListAdapter, ActivityMain.IDialogCreator
	{
		/**
		 * MODE_MAIN lists availability, extensions, locations and positioning. MODE_SCHEDULE lists
		 * how long a chosen location or availability stays in force.
		 */
		private final int MODE_NONE = 0;
		private final int MODE_MAIN = 1;
		private final int MODE_SCHEDULE = 2;
		int currentMode = MODE_NONE;						

		/**
		 * Each cell carries one of these in tagInt, and onItemClick dispatches on it.
		 * TAG_AVAILABLE and TAG_UNAVAILABLE cells are built only in configuration mode, and
		 * TAG_HEADER cells are disabled by isEnabled.
		 */
		private final int TAG_HEADER = 0;
		private final int TAG_FOLLOWCURRENT = 1;
		private final int TAG_AVAILABILITY = 2;
		private final int TAG_LOCATION = 3;
		private final int TAG_EXTENSION = 4;
		private final int TAG_EXTENSION_TMP = 5;
		private final int TAG_BACK = 6;
		private final int TAG_SCHEDULE = 7;
		private final int TAG_LOCSRV = 8;
		private final int TAG_AVAILABLE = 101;
		private final int TAG_UNAVAILABLE = 102;

		/**
		 * getView returns these views directly and ignores convertView, so every row is a distinct
		 * prebuilt view that lives until setMode clears the list.
		 */
		ArrayList<View> cells = new ArrayList<View>();
		/**
		 * Set when the main list is left for the schedule list. setMode clears it on any return to
		 * another mode.
		 */
		UCLocation locSelected = null;
		/**
		 * Null means no availability was picked. It is only set in configuration mode, from the
		 * Available/Unavailable cells.
		 */
		Boolean avSelected = null;
		String locnameSelected = null;
		/**
		 * Non-zero while the temporary-number editor has been requested and not yet created. This
		 * stops editTmpNumber from asking the activity for a second dialog.
		 */
		private int iddEdit = 0;
		UcListView list;

		public Ui(ActivityMain activity) {
			super(activity);
			setPadding(10,10,10,10);
			// list must point at this before setMode runs, because setMode ends by calling
			// list.setAdapter.
			list = this;
			list.setOnItemClickListener(this);
			setMode(MODE_MAIN);
			list.setAdapter(this);
			list.setDividerHeight(1);
			list.setDivider(Rt.image(activity, R.drawable.empty_dot)); // removes divider
		}
		@Override
		public void onMessage(Message message) {
			if (message instanceof MessageBackPressed){ // intercept BACK button before UCListView handles it
				if (currentMode == MODE_SCHEDULE) {
					message.handled = true;
					((MessageBackPressed)message).ignore = true;
					setMode(MODE_MAIN);
					return;
				}
			}else if (message instanceof MessageGpsLocationControl) {
				// Only the positioning cell's compass icon depends on the GPS setting, so only
				// that cell is refreshed.
				if (!isConfigurationMode()) cellLocSvcUpdate();
			}else if (message instanceof MessageOptionMenu) if (!isConfigurationMode()) {
				((MessageOptionMenu)message).menu.add(rt.rc.str(UCMobileRCBase.IDS_POSITIONING)).setIcon(R.drawable.environment_network).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						onLocSvcUserRequest();
						return true;
					}
				});
			}
			super.onMessage(message);
		}
		/**
		 * Pushes the new screen before popping this one, which replaces the location screen on the
		 * stack.
		 */
		private void showLocationServices() {
			if (isConfigurationMode()) return;
			rt.uiStackPush(new ScrLocationServices(rt),true);
			rt.uiStackPop(ScrLocation.this);
		}
		private void showLocationServicesCfg() {
			if (isConfigurationMode()) return;
			// Restricts the settings screen to its positioning group with a single grid option.
			List<ScrSettings.OptionsSet> onlyGridItems = new Vector<ScrSettings.OptionsSet>(1);
			onlyGridItems.add(ScrSettings.OptionsSet.Opt_TransitToPositioningScreen);
			ScrSettings s = new ScrSettings(rt,ScrSettings.SettingsSet.Flag_Positioning,onlyGridItems);
			rt.uiStackPush(s, true);
			rt.uiStackPop(ScrLocation.this);
		}
		private void onLocSvcUserRequest() {
			// When GPS is off in the configuration, the user is first asked to enable it instead
			// of being taken straight to location services.
			if (!rt.cfg.gps) promptGpsOn(); else showLocationServices();
		}
		/**
		 * Used only in configuration mode. The default name is tried in order: follow-current text
		 * when locationId is 0, then the chosen location's name, then Available/Unavailable when
		 * availability was set, otherwise the shortcut label.
		 */
		private void askForNameAndReport(final Cfg.LocationSetBase location)
		{
			final UcEditText e = new UcEditText(activity);
			e.setSingleLine(); e.setInputType(InputType.TYPE_CLASS_TEXT);
			String defaultName = rt.rc.str(UCMobileRCBase.IDS_LOCATION_SHORTCUT);
			if (location.locationId == 0) defaultName = rt.rc.str(640);
				else if (location.runtimeLocation != null) defaultName = location.runtimeLocation.LocationName;
				else if (location.availability != -1) defaultName = rt.rc.str(location.availability > 0 ? UCMobileRCBase.IDS_SET_AVAILABLE : UCMobileRCBase.IDS_SET_UNAVAILABLE); // "Available"/"Unavailable"
			e.setText(defaultName);
			e.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.WRAP_CONTENT ));
			LinearLayout ll =new LinearLayout(activity);
			ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.WRAP_CONTENT ));
			ll.setPadding(8, 0, 8, 0);
			ll.addView(e);
			AlertDialog.Builder alert_box = new AlertDialog.Builder(activity);
			// dlgActive is cleared in both button handlers so a stale reference to a closed dialog
			// is not kept.
			dlgActive = alert_box.setTitle(rt.rc.str(UCMobileRCBase.IDS_LOCATION_SHORTCUT)).setIcon(Rt.image(activity,R.drawable.bookmark_50))
					.setView(ll)
					.setMessage(rt.rc.str(UCMobileRCBase.IDS_NAME))
					.setPositiveButton(rt.rc.str(UCMobileRCBase.IDS_CAP_OK),new DialogInterface.OnClickListener()
					{public void onClick(DialogInterface dialog, int whichButton) // OK
						{								
						dlgActive = null;
						// Confirming trims the typed name, reports the location with false and
						// closes the screen. Cancelling only closes the dialog and leaves the
						// screen open for another pick.
						location.name = e.getText().toString().trim();
						configurationModeCallback.ucCallback(false,location);
						rt.uiStackPop(ScrLocation.this);
						}})
						.setNegativeButton(rt.rc.str( UCMobileRCBase.IDS_MNU_CANCEL ),new DialogInterface.OnClickListener()
						{public void onClick(DialogInterface dialog, int whichButton) // Cancel
							{
							dlgActive = null;
							/* User clicked Cancel */
							}}).show();
			rt.uiDialogRegister(dlgActive);
			dlgActive.setOnDismissListener(this);
			// following code is to activate entry field for editing because it does not activate automaticly
			new Thread(){public void run(){ try { Thread.sleep(500);} catch (Exception e){} activity.runOnUiThread(new Runnable(){@Override public void run() {
				e.requestFocus(); }});}}.start();
		}
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,long id)
		{
			// Casting to LinearLayoutCell holds because every row comes from the cells list, which
			// only holds LinearLayoutCell instances.
			list.rememberPressed(view);			
			LinearLayoutCell cell  = (LinearLayoutCell)view;
			if (cell.tagInt == TAG_BACK) {setMode(MODE_MAIN); return;}

			// In configuration mode only follow-current and schedule cells finish the flow here.
			// Location and Available/Unavailable cells fall through to the switch, which records
			// the choice and opens the schedule list.
			if (isConfigurationMode())
			{ // Leave by binding node
				final Cfg.LocationSetBase location = new Cfg.LocationSetBase();
				if (cell.tagInt == TAG_FOLLOWCURRENT)
				{ // follow current
					location.locationId = 0;
					askForNameAndReport(location); return;
				}else if (cell.tagInt == TAG_SCHEDULE){
					// Schedule cells carry their duration constant as an Integer tag.
					location.timeOption = (Integer)cell.getTag();
					// true becomes 1 and false becomes 0. When nothing was picked, the field keeps
					// its default.
					if (avSelected != null) location.availability = avSelected ? 1 : 0;
					if (locSelected != null) { location.locationId = locSelected.LocationId; location.runtimeLocation = locSelected; }
					askForNameAndReport(location); return;
				}
			}
			// Any exception raised while handling the click is caught and dropped, so the screen
			// simply stays as it is.
			try {
				UCCurrentLocation loc = null;
				// report sends loc and pops the screen. refresh additionally asks for the current
				// location afterwards, for choices that change the current one.
				boolean refresh = false;
				boolean report = false;
				switch (cell.tagInt)
				{
				case TAG_HEADER: break;
				case TAG_FOLLOWCURRENT: loc = new UCCurrentLocation(); report = true; break;
				// Starts from a copy of the current location and flips its availability, so the
				// label shown on the cell is the action that gets taken.
				case TAG_AVAILABILITY: loc = new UCCurrentLocation(rt.currentLocation); loc.prepareManual(); loc.Available = !loc.Available; report = true; refresh = true; break;
				case TAG_LOCATION: locSelected = (UCLocation)cell.getTag(); setMode(MODE_SCHEDULE); break;
				// With no stored temporary number the editor opens at once. Otherwise the user is
				// asked whether to apply the stored number or edit it.
				case TAG_EXTENSION_TMP: if (rt.cfg.tmpPhone == null || rt.cfg.tmpPhone.length() == 0) editTmpNumber(); else promptTempNumber(); break;
				case TAG_EXTENSION:{
					UCLocationPhone ext = (UCLocationPhone) cell.getTag();
					loc = new UCCurrentLocation(rt.currentLocation); loc.prepareManual();
					loc.Ext = ext.Extension; loc.ExtId = ext.PhoneAddrID; loc.ExtType = ext.ExtType; 
					report = true; refresh = true; break;
				}case TAG_SCHEDULE: {
					// Example: if the chosen location has id 7 and the current location also has
					// id 7, refresh is true and the current location is fetched again after
					// reporting.
					loc = UCCurrentLocation.createScheduled((Integer)cell.getTag(),rt.umst);
					loc.LocationId = locSelected.LocationId;
					refresh = locSelected.LocationId == rt.currentLocation.LocationId;
					loc.Available = locSelected.AvailableByDefault;
					// A temporary location takes no extension of its own here, so the current
					// extension is copied onto it.
					if (locSelected.LocationType == UCLocation.LOCT_TEMPORARY) {
						loc.ExtId = rt.currentLocation.ExtId;					
						loc.Ext = rt.currentLocation.Ext;					
						loc.ExtType = rt.currentLocation.ExtType;					
					}
					report = true; break;
				}
				case TAG_LOCSRV: onLocSvcUserRequest(); break;
				case TAG_AVAILABLE:
				// Both tags share one branch, and avSelected becomes true only for TAG_AVAILABLE.
				case TAG_UNAVAILABLE:avSelected = cell.tagInt == TAG_AVAILABLE; setMode(MODE_SCHEDULE); break;
				}
				// Header, location, temporary-extension and positioning clicks leave loc null, so
				// nothing is reported and the screen stays open.
				if (report && loc != null)
				{
					rt.umst.UCSetLocation(loc); // report
					if (refresh) rt.umst.UCGetCurrentLocation();
					rt.uiStackPop(ScrLocation.this);
				}
			}catch (Exception e) {};
		}
		private void promptGpsOn()
		{
			AlertDialog.Builder alert_box = new AlertDialog.Builder(activity);
			// Agreeing opens the positioning settings screen, which replaces this one. Declining
			// just closes the dialog.
			dlgActive = alert_box.setTitle(rt.rc.str(440)).setIcon(Rt.image(activity,R.drawable.compass_50))
					.setMessage(rt.rc.str(UCMobileRCBase.IDS_LOCSVC_ON_QUESTION))
					.setPositiveButton(rt.rc.str(650),new DialogInterface.OnClickListener()
					{public void onClick(DialogInterface dialog, int whichButton) // OK
						{								
						dlgActive = null;
						showLocationServicesCfg();								
						}})
						.setNegativeButton(rt.rc.str( 647 ),new DialogInterface.OnClickListener()
						{public void onClick(DialogInterface dialog, int whichButton) // Cancel
							{
							dlgActive = null;
							/* User clicked Cancel */
							}}).show();
			dlgActive.setOnDismissListener(this);
			rt.uiDialogRegister(dlgActive);
		}
		private void promptTempNumber()
		{
			AlertDialog.Builder alert_box = new AlertDialog.Builder(activity);
			// The positive button applies the stored number, and the negative button opens the
			// editor.
			dlgActive = alert_box.setTitle(rt.rc.str(561)).setIcon(Rt.image(activity,R.drawable.extension_internal_50))
					.setMessage(rt.rc.str(UCMobileRCBase.IDS_EXTENSION_EDIT_QUESTION))
					.setPositiveButton(rt.rc.str(UCMobileRCBase.IDS_EXTENSION_EDIT_ANSWER_SET),new DialogInterface.OnClickListener()
					{public void onClick(DialogInterface dialog, int whichButton) // OK
						{								
						dlgActive = null;
						setTmpNumber();
						}})
						.setNegativeButton(rt.rc.str(UCMobileRCBase.IDS_EXTENSION_EDIT_ANSWER_EDIT),new DialogInterface.OnClickListener()
						{public void onClick(DialogInterface dialog, int whichButton)
							{
							dlgActive = null;
							editTmpNumber();
							}}).show();
			rt.uiDialogRegister(dlgActive);
			dlgActive.setOnDismissListener(this);
		}
		private void setTmpNumber()
		{
			// A null or empty number returns without any message.
			if (rt.cfg.tmpPhone == null) return;
			if (rt.cfg.tmpPhone.length() == 0) return;
			// Example: "12" has length 2, so it shows the too-short toast and nothing is sent,
			// while "123" is reported.
			if (rt.cfg.tmpPhone.length() < 3) {  rt.ntf().showToast(false, rt.rc.str(UCMobileRCBase.IDS_EXTENSION_TOO_SHORT), R.drawable.error);  return; }
			UCCurrentLocation loc = new UCCurrentLocation(rt.currentLocation);
			loc.prepareManual();
			// ExtId 0 marks a typed number rather than one from the phone list, and the extension
			// type is detected from the text.
			loc.Ext = rt.cfg.tmpPhone; loc.ExtId = 0; loc.ExtType = Dialer.extTypeDetect(loc.Ext);
			rt.umst.UCSetLocation(loc); // report
			rt.umst.UCGetCurrentLocation();
			rt.uiStackPop(ScrLocation.this);
		}
		private UcEditText phone = null;
		@Override
		public Dialog dialogCreatorCreate(int id) {
			if (id != iddEdit) return null;
			iddEdit = 0;
			phone = new UcEditText(activity);
			dlgActive = new Dialog(activity);
			dlgActive.setTitle(rt.rc.str(UCMobileRCBase.IDS_TEMP_LOC_NUMBER_EDIT_TITLE));
			dlgActive.setOnDismissListener(this);
			rt.uiDialogRegister(dlgActive);
			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.VERTICAL);
			// Example: on a 720-pixel-wide screen, each side gets 36 pixels of padding and the
			// content is at least 576 pixels wide.
			ll.setPadding(activity.screenWidth / 20, 8, activity.screenWidth / 20, 8);
			ll.setMinimumWidth(activity.screenWidth * 4 / 5);
			phone.setText(rt.cfg.tmpPhone);
			phone.setInputType(InputType.TYPE_CLASS_PHONE);
			ll.addView(phone);
			ButtonExt setButton = new ButtonExt(activity); setButton.setText(rt.rc.str(UCMobileRCBase.IDS_TEMP_LOC_NUMBER_EDIT_ACT_SAVE) );
			setButton.setOnClickListener(new View.OnClickListener()
			{public void onClick(View v) {
				// Save stores the number, persists the configuration and updates the cell label,
				// but stays on the screen without reporting.
				rt.cfg.tmpPhone = phone.getText().toString(); rt.cfg.save();
				cellExtTmpUpdate(); dlgActive.dismiss();
				}});
			ll.addView(setButton);
			ButtonExt setButton2 = new ButtonExt(activity); setButton2.setText(rt.rc.str(UCMobileRCBase.IDS_TEMP_LOC_NUMBER_EDIT_ACT_APPLY) );
			setButton2.setOnClickListener(new View.OnClickListener()
			{public void onClick(View v)
				{
				// Apply changes the number in memory without calling cfg.save, then reports it
				// through setTmpNumber, which also closes the screen when the number is long
				// enough.
				rt.cfg.tmpPhone = phone.getText().toString();
				dlgActive.dismiss(); setTmpNumber();
				}
			});
			ll.addView(setButton2);
			ScrollView sv = new ScrollView(activity);	sv.addView(ll);
			dlgActive.setContentView(sv);
			dlgActive.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND ,WindowManager.LayoutParams.FLAG_BLUR_BEHIND );
			return dlgActive;
		}
		private void editTmpNumber()
		{
			if (iddEdit != 0) return;
			// The id is acquired with this as its creator, and dialogCreatorCreate accepts only
			// that id.
			activity.showDialog(iddEdit = activity.acquireIdd("ScrLocation.editTmpNumber",this));
		}
		@Override public boolean areAllItemsEnabled() {return false;}
		/**
		 * getView returns a prebuilt cell, so building a row is not needed here. An out-of-range
		 * position throws, and that is reported as disabled.
		 */
		@Override public boolean isEnabled(int position) {
			try {
				return ((LinearLayoutCell)getView(position, null, null)).tagInt != TAG_HEADER; // header is not enabled
			}catch (Exception e) { return false;}
		}
		/**
		 * Observers are not kept. setMode signals new data by calling setAdapter(this) again.
		 */
		@Override public void registerDataSetObserver(DataSetObserver observer) {}
		@Override public void unregisterDataSetObserver(DataSetObserver observer) {}
		@Override public int getCount() {return cells.size();}
		@Override public Object getItem(int position) {	return null;	}
		@Override public long getItemId(int position) {return 0;}
		@Override public int getItemViewType(int position) {return 0;}
		@Override public View getView(int position, View convertView, ViewGroup parent) {return cells.get(position);}
		@Override public int getViewTypeCount() {return 1;}
		@Override public boolean hasStableIds() {	return false;}
		/**
		 * Reports non-empty even when no cells were built, as happens when rt.currentLocation is
		 * null.
		 */
		@Override public boolean isEmpty() {	return false;}

		private LinearLayoutCell headerCell(String title, boolean subtract) {LinearLayoutCell cell = LinearLayoutCell.createHeaderCell(activity, title, subtract); cell.tagInt = TAG_HEADER; return cell;}
		LinearLayoutCell cellLocSvc;
		/**
		 * cellLocSvc is set only when main mode is built outside configuration mode with a current
		 * location known, so it may be null.
		 */
		private void cellLocSvcUpdate() {if (cellLocSvc != null) {
			// The grey compass marks GPS as disabled in the configuration.
			int ic = rt.cfg.gps ? R.drawable.compass_50 : R.drawable.compass_gray_50;
			cellLocSvc.imageview.setImageResource(ic); }
		}
		/**
		 * Set only when the main list is built for a temporary location outside configuration
		 * mode. cellExtTmpUpdate does nothing while it is null.
		 */
		LinearLayoutCell cellExtTmp;
		private void cellExtTmpUpdate() {if (cellExtTmp != null) {
			String ext = rt.rc.str(465);
			// Example: with a stored number of 1234, the label becomes the resource text followed
			// by " 1234".
			if (rt.cfg.tmpPhone != null && rt.cfg.tmpPhone.length() > 0) ext += " "+rt.cfg.tmpPhone;
			cellExtTmp.textview.setText(ext); }
		}
		private void setMode(int newMode)
		{
			// Entering the schedule list keeps the selection that led there. Any other mode
			// discards it.
			if (newMode != MODE_SCHEDULE){
				avSelected = null;
				locSelected = null;
			}
			currentMode = newMode;
			cells.clear();
			// Without a current location, no cells are built and the list shows nothing.
			if (rt.currentLocation != null)
			switch (currentMode)
			{
			case MODE_MAIN:
				{
					if (isConfigurationMode()) {
						LinearLayoutCell cell = new LinearLayoutCell(activity);
						cell.setOrientation(LinearLayout.VERTICAL);
						cell.addTextView(); cell.textview.setText(rt.rc.str(UCMobileRCBase.IDS_WIDGET_LOC_SHORTCUT_DESC));
						cell.textview.setGravity(Gravity.CENTER);
						cell.setPadding(10, 4, 10, 0);
						// Tagged as a header so that isEnabled makes the description row
						// unclickable.
						cell.tagInt=TAG_HEADER;
						cells.add(cell);
					}
					boolean availCellFirst = true;
					// The follow-current option is hidden when the user already follows the
					// calendar, except in configuration mode, where it is always offered.
					if (!rt.currentLocation.LocFollowCurrent || isConfigurationMode()){
						cells.add(headerCell(rt.rc.str(UCMobileRCBase.IDS_LOC_USECALENDAR),false));
						cells.add(new LinearLayoutCell(activity,R.drawable.nw_calendar32,rt.rc.str(640),TAG_FOLLOWCURRENT));
						availCellFirst = false;
					}
					cells.add(headerCell(rt.rc.str(UCMobileRCBase.IDS_AVAILABILITY),availCellFirst));
					if (isConfigurationMode())
					{ // availability is defined by options
						cells.add(new LinearLayoutCell(activity,R.drawable.bullet_ball_glass_green,rt.rc.str( UCMobileRCBase.IDS_SET_AVAILABLE ),TAG_AVAILABLE));
						cells.add(new LinearLayoutCell(activity,R.drawable.bullet_ball_glass_red,rt.rc.str( UCMobileRCBase.IDS_SET_UNAVAILABLE ),TAG_UNAVAILABLE));
					}else{					
						// Both icon and label show the opposite of the current state, because
						// clicking toggles availability.
						int icon = rt.currentLocation.Available ? R.drawable.switch2unavail_50 : R.drawable.switch2avail_50;
						String label = rt.rc.str(rt.currentLocation.Available ? UCMobileRCBase.IDS_SET_UNAVAILABLE : UCMobileRCBase.IDS_SET_AVAILABLE);
						cells.add(new LinearLayoutCell(activity,icon,label,TAG_AVAILABILITY));
					}
					// add extensions						
					if (!isConfigurationMode())
					{
						// A temporary location lists every phone in rt.phones plus an editable
						// temporary number. Any other location lists only rt.phonesLocation.
						boolean addTmpExt = rt.currentLocation.LocationType  == UCLocation.LOCT_TEMPORARY;
						Vector<UCLocationPhone> phones = addTmpExt ? rt.phones : rt.phonesLocation;
						if (phones != null)
						{
							cells.add(headerCell(rt.rc.str(522),true)); // extensions
							for (int i=0;i<phones.size(); i++) {
								UCLocationPhone phone = phones.get(i);
								int extIcon = Rt.imageIdForExtensionType(phone.ExtType);
								LinearLayoutCell cell = new LinearLayoutCell(activity,extIcon,phone.toString(),phone);
								cells.add(cell);
								cell.tagInt=TAG_EXTENSION;
								// The extension currently in use is highlighted in yellow.
								if (phone.PhoneAddrID == rt.currentLocation.ExtId) cell.textview.setTextColor(Color.YELLOW);
							}
							if (addTmpExt){
								LinearLayoutCell cell = new LinearLayoutCell(activity,R.drawable.edit_50, null, rt.cfg.tmpPhone);
								cells.add(cell); cell.tagInt=TAG_EXTENSION_TMP; cellExtTmp = cell;
								cellExtTmpUpdate();
							}
						}
					}
					// add locations (nodes)
					cells.add(headerCell(rt.rc.str(521),true));
					// The locations are sorted in place before listing, so row order follows
					// rt.locationsSort.
					rt.locationsSort();
					for (int i=0;i<rt.locations.size(); i++) {
						UCLocation location= rt.locations.get(i);
						int icon = Rt.imageIdForLocationType(location.LocationType);
						LinearLayoutCell cell = new LinearLayoutCell(activity,icon, location.LocationName, location);
						cells.add(cell);
						cell.tagInt=TAG_LOCATION;
						// The current location is highlighted only outside configuration mode.
						if (location.LocationId == rt.currentLocation.LocationId && !isConfigurationMode()) cell.textview.setTextColor(Color.YELLOW);
					}
					if (!isConfigurationMode()){
						cells.add(headerCell(rt.rc.str(440),true));
						LinearLayoutCell cell = new LinearLayoutCell(activity,R.drawable.environment_network_50,rt.rc.str(UCMobileRCBase.IDS_POSITIONING),TAG_LOCSRV);
						// Kept so that a GPS change message can update this cell's icon without
						// rebuilding the list.
						cells.add(cell); this.cellLocSvc = cell;
						cellLocSvcUpdate();
					}
			}break;
			// The schedule list is a back row, a header and nine duration rows, each tagged
			// TAG_SCHEDULE with its duration constant as the view tag.
			case MODE_SCHEDULE:
				cells.add(new LinearLayoutCell(activity,R.drawable.nw_back32,rt.rc.str(UCMobileRCBase.IDS_MNU_BACK),TAG_BACK));
				// Leave at...
				cells.add(headerCell(rt.rc.str(560),false));
				LinearLayoutCell cell;
				cell = new LinearLayoutCell(activity,R.drawable.nw_calendar32,rt.rc.str(UCMobileRCBase.IDS_LOC_UNTILSCHED),Integer.valueOf(UCCurrentLocation.LPT_UNTIL_SCHEDULED));
				cells.add(cell); cell.tagInt=TAG_SCHEDULE;
				cell = new  LinearLayoutCell(activity,R.drawable.nw_actions_hold,rt.rc.str(UCMobileRCBase.IDS_LOC_UNTILCHANGE),Integer.valueOf(UCCurrentLocation.LPT_UNTIL_CHANGE));
				cells.add(cell); cell.tagInt=TAG_SCHEDULE;
				// The resource string's %s is filled with the count, here 5, and later rows do the
				// same with 10, 15, 30, 2 and 4.
				cell = new LinearLayoutCell(activity,R.drawable.nw_timeline32,rt.rc.str(413).replace("%s", "5"),Integer.valueOf(UCCurrentLocation.LPT_EXT_NEXT_05_MIN));
				cells.add(cell); cell.tagInt=TAG_SCHEDULE;
				cell = new LinearLayoutCell(activity,R.drawable.nw_timeline32,rt.rc.str(413).replace("%s", "10"),Integer.valueOf(UCCurrentLocation.LPT_EXT_NEXT_10_MIN));
				cells.add(cell); cell.tagInt=TAG_SCHEDULE;
				cell = new LinearLayoutCell(activity,R.drawable.nw_timeline32,rt.rc.str(413).replace("%s", "15"),Integer.valueOf(UCCurrentLocation.LPT_EXT_NEXT_15_MIN));
				cells.add(cell); cell.tagInt=TAG_SCHEDULE;
				cell = new LinearLayoutCell(activity,R.drawable.nw_timeline32,rt.rc.str(413).replace("%s", "30"),Integer.valueOf(UCCurrentLocation.LPT_EXT_NEXT_30_MIN));
				cells.add(cell); cell.tagInt=TAG_SCHEDULE;
				cell = new LinearLayoutCell(activity,R.drawable.nw_timeline32,rt.rc.str(414),Integer.valueOf(UCCurrentLocation.LPT_EXT_NEXT_1_HOUR));
				cells.add(cell); cell.tagInt=TAG_SCHEDULE;
				cell = new LinearLayoutCell(activity,R.drawable.nw_timeline32,rt.rc.str(415).replace("%s", "2"),Integer.valueOf(UCCurrentLocation.LPT_EXT_NEXT_2_HOUR));
				cells.add(cell); cell.tagInt=TAG_SCHEDULE;
				cell = new LinearLayoutCell(activity,R.drawable.nw_timeline32,rt.rc.str(415).replace("%s", "4"),Integer.valueOf(UCCurrentLocation.LPT_EXT_NEXT_4_HOUR));
				cells.add(cell); cell.tagInt=TAG_SCHEDULE;					
				cell = new LinearLayoutCell(activity,R.drawable.nw_timeline32,rt.rc.str(416),Integer.valueOf(UCCurrentLocation.LPT_EXT_TILL_TOMORROW));
				cells.add(cell); cell.tagInt=TAG_SCHEDULE;
				break;
			}
			// Setting the adapter again makes the list drop its old rows and read the rebuilt
			// cells.
			list.setAdapter(this);
		}
	}
}
