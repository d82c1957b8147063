/*
 * Edits one location definition from the configuration in a scrolling form and, when the form
 * closes, writes the edits back into that definition, saves the configuration and notifies the UI
 * stack. The configuration's undefined location gets only explanatory text and the location
 * picker. Any other definition also gets a name field and a three-step distance spinner. The
 * picker dialog comes from the inner creator: each button's Long tag becomes the definition's
 * location id, with -1 for unset, 0 for following the schedule, and otherwise a location id. Back,
 * a stack pop and a confirmed delete all go through finishEdit, which runs once.
 */
package com.ralvolio.UCMobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageBackPressed;
import com.ralvolio.UCMobile.messages.MessageLocationDefinitionUpdate;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.screens.ScrNwMap;
import com.ralvolio.UCMobile.ucobjects.UCLocation;

import java.util.ArrayList;

// Edit single location definition
class ScrLocationServicesEdit extends UCScreen {
	/**
	 * The definition being edited. The form writes into it directly, and it is compared by
	 * reference with rt.cfg.locationUndefined to pick the form mode.
	 */
	Cfg.LocationDefinition loc;

	public ScrLocationServicesEdit(Rt rt, Cfg.LocationDefinition loc) {
		super(rt);
		this.loc = loc;
	}

	@Override
	public String title() {
		return rt.rc.str(443);
	}

	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	/**
	 * Builds the location selection dialog on request and turns each button click into a location
	 * choice for the form.
	 */
	class MyDialogCreator implements ActivityMain.IDialogCreator, View.OnClickListener
	{
		Ui ui;
		public MyDialogCreator(Ui ui) {
			this.ui = ui;
		}
		private ButtonExt newButton(String text, int drawable, Object tag) {
			ButtonExt button = new ButtonExt(ui.activity);
			button.setTag(tag);
			button.setText(text);
			button.setCompoundDrawablesWithIntrinsicBounds(Rt.image(ui.activity, drawable),null,null,null);
			button.setOnClickListener(this);
			return button;
		}
		/**
		 * Dialog most recently built by dialogCreatorCreate; onClick cancels it after passing the
		 * choice on.
		 */
		Dialog dialog;
		@Override
		public Dialog dialogCreatorCreate(int idd) {
			// Answers only the id acquired in browseLocation; resetting iddLocationSelect to 0
			// lets browseLocation open a new dialog later.
			if ( idd != ui.iddLocationSelect ) return null;
			ui.iddLocationSelect = 0;
			
			// Registered with rt while shown. The dismiss listener unregisters the same instance
			// through a final local, because the dialog field is reassigned on each build.
			final Dialog dialogLocal = dialog = new Dialog(ui.activity); rt.uiDialogRegister(dialog);
			dialog.setOnDismissListener(new Dialog.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					rt.uiDialogUnregister(dialogLocal);
				}
			});
		    dialog.setTitle(rt.rc.str(452));
		    LinearLayout layout = new LinearLayout(ui.activity);
		    // Width is 90% of the screen with 5% side padding; for example, a 1080-pixel screen
		    // gives a 972 minimum width and 54-pixel padding.
		    layout.setMinimumWidth((ui.activity.screenWidth*9)/10);
		    layout.setOrientation(LinearLayout.VERTICAL);
		    layout.setPadding(ui.activity.screenWidth/20, 8, ui.activity.screenWidth/20, 8);
		    
		    // unset value
		    layout.addView(newButton(rt.rc.str(453), R.drawable.empty, new Long(-1)));
		    // follow current schedule value
		    layout.addView(newButton(rt.rc.str(UCMobileRCBase.IDS_LOC_USECALENDAR), Rt.imageIdForScheduleFollow(), new Long(0)));
		    // list all locations
		    rt.locationsSort();
		    // Locations are sorted first, so the buttons follow the order rt.locationsSort leaves
		    // in rt.locations.
		    for ( int i = 0; i < rt.locations.size(); i++ )
		    {
		    	UCLocation loc = rt.locations.get(i); 
		    	layout.addView(newButton(loc.LocationName, Rt.imageIdForLocationType(loc.LocationType), new Long(loc.LocationId)));
		    }
		    TextView margin; layout.addView(margin = new TextView(ui.activity)); margin.setMinHeight(20);
		    // Cancel carries a null tag, which setLocationRequested ignores, so the current choice
		    // stays.
		    layout.addView(newButton(rt.rc.str(UCMobileRCBase.IDS_MNU_CANCEL), R.drawable.nw_delete32, null));
		    ScrollView scroll = new ScrollView(ui.activity);
		    scroll.addView(layout);
			dialog.setContentView(scroll);
		    return dialog;
		}
		@Override
		public void onClick(View view)	{
			// The tag is the Long or null set in newButton. Cancelling the dialog afterwards fires
			// the dismiss listener that unregisters it.
			ui.setLocationRequested(view.getTag());
			dialog.cancel();
		}
	}
	
	class Ui extends ScrScrollView	 {
		private static final String strIdentity = "UC.ScrLocationServicesEdit";
		
		int iddLocationSelect = 0; // dialog identifier (0 means not currently selecting)
		boolean finished = false; // UI is already done
		MyDialogCreator dialogCreator = null; // dialog creator (used for selecting locations)
		boolean undefinedLocation; // true for undefined location editor
		
		// undefinedLocation == false
		TextView labelName = null; // label: name
		TextView labelDistance = null; // label: distance
		UcEditText txtName = null; // field: name
		Spinner spinDistance = null; // select distance

		// both modes
		TextView labelLocation, textLocation; // image+location
		UcImageButton buttonLocation; 

		public Ui(ActivityMain activity) {
			super(activity,true);
			
			// Reference comparison: only the configuration's own undefined-location object gets
			// the reduced form, in which labelName, txtName, labelDistance and spinDistance stay
			// null.
			undefinedLocation = loc == rt.cfg.locationUndefined;
			if ( undefinedLocation ) {
				// The case of editing the undefined location
				TextView txt; 
				
				txt = new TextView(activity);
				txt.setGravity(Gravity.CENTER);
				txt.setText(rt.rc.str(UCMobileRCBase.IDS_GPS_LOC_OUTSIDE));
				layout.addView(txt);
				
				txt = new TextView(getContext());
				txt.setMinimumHeight(10);
				layout.addView(txt);

				txt = new TextView(activity);
				txt.setText(rt.rc.str(UCMobileRCBase.IDS_GPS_LOC_OUTSIDE_DESC));
				layout.addView(txt);

				txt = new TextView(getContext());
				txt.setMinimumHeight(20);
				layout.addView(txt);
			}
			else 
			{

				labelName = new TextView(activity); 
				labelName.setGravity(Gravity.CENTER);
				labelName.setText(rt.rc.str(447));
				layout.addView(labelName);

				txtName = new UcEditText(activity);
				txtName.setText(loc.name);
				layout.addView(txtName);


				labelDistance = new TextView(activity);
				labelDistance.setGravity(Gravity.CENTER);
				labelDistance.setText(rt.rc.str(448));
				layout.addView(labelDistance);

				spinDistance = new Spinner(activity);
				String[] plcesOnEarth = new String[]{rt.rc.str(449), rt.rc.str(450), rt.rc.str(451)};
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, plcesOnEarth);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinDistance.setAdapter(adapter);
				spinDistance.setPrompt(rt.rc.str(448));
				// Maps the stored distance to a spinner step: up to 400 selects 0, up to 4000
				// selects 1, above that 2; for example, 800 selects 1 and 300 selects 0, which
				// finishEdit then saves as 150.
				if (loc.distance<=400) spinDistance.setSelection(0); else
					if (loc.distance<=4000) spinDistance.setSelection(1); else
						spinDistance.setSelection(2);
				layout.addView(spinDistance);


			}

			labelLocation = new TextView(activity); 
			labelLocation.setGravity(Gravity.CENTER);
			labelLocation.setText(rt.rc.str(452));
			layout.addView(labelLocation);

			// location browse button
			TableLayout table = new TableLayout(activity); table.setColumnStretchable(0, true);
			TableRow row = new TableRow(activity); table.addView(row);
			layout.addView(table);
			
			
			textLocation = new TextView(activity);
			textLocation.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
			row.addView(textLocation);
			
			buttonLocation	= new UcImageButton(activity);
			buttonLocation.setImageResource(R.drawable.nw_map32);
			buttonLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					browseLocation();
				}
			});
			row.addView(buttonLocation);
			
			// Shows the definition's current locationId before any choice is made.
			updateLocationToSetRepresentation();
			

		}

		// Ask for deletion of location - if accepted, finishEdit(true) to delete the item
		void deleteLocation()
		{
			AlertDialog.Builder  b = new AlertDialog.Builder(activity);
			b.setTitle(rt.rc.str(UCMobileRCBase.IDS_MNU_ITM_DELETE))
			 .setIcon(Rt.image(activity, R.drawable.nw_delete32))
			 .setMessage(rt.rc.str(UCMobileRCBase.IDS_STR_R_U_SURE)) 
			 .setPositiveButton(rt.rc.str(UCMobileRCBase.IDS_DELETE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishEdit(true);
				}
			 })
			 .setNegativeButton(rt.rc.str(UCMobileRCBase.IDS_MNU_CANCEL), null)
			 ;
			
			// Keeps the shown dialog in dlgActive and registers it with rt; this view is set as
			// its dismiss listener.
			rt.uiDialogRegister(dlgActive = b.show());
			dlgActive.setOnDismissListener(this);
		}
		
		// Apply the location id chosen in the selection dialog (null means cancelled)
		void setLocationRequested(Object objectLocationId)
		{
			if ( objectLocationId == null ) return; 
			// Every button made by newButton carries a Long or null, so the cast holds for the
			// dialog's clicks.
			Long locationid = (Long)objectLocationId;
			loc.locationId = locationid.longValue();
			updateLocationToSetRepresentation();
		}
		void browseLocation() 
		{
			// A non-zero id means a selection dialog is already requested, so repeated taps open
			// only one.
			if ( iddLocationSelect != 0 ) return;
			if ( dialogCreator == null ) dialogCreator = new MyDialogCreator(this);
			// The acquired id is stored so dialogCreatorCreate can recognise it; the creator is
			// built once and reused.
			activity.showDialog(iddLocationSelect = activity.acquireIdd("ScrLocationServices.browseLocation",dialogCreator));
		}
		private void updateLocationToSetRepresentation()
		{
			String representing = "?";
			int icon;
			// -1 and 0 are the ids of the dialog's first two buttons. Any other id is looked up in
			// rt.locations, and if none matches, the text stays "?" with the unknown-calls icon.
			if ( loc.locationId == (-1) ) {
				representing = rt.rc.str(453);
				icon = R.drawable.empty;
			}
			else if ( loc.locationId == 0 ) {
				representing = rt.rc.str(UCMobileRCBase.IDS_LOC_USECALENDAR);
				icon = Rt.imageIdForScheduleFollow();
			}
			else {
				icon = R.drawable.nw_calls_unknown;
				for ( int i = 0; i < rt.locations.size(); i++ ) {
					UCLocation location = rt.locations.get(i);
					if ( location.LocationId != loc.locationId ) continue;
					representing = location.LocationName;
					icon = Rt.imageIdForLocationType(location.LocationType);
					break;
				}
			}
			textLocation.setText(representing);
			textLocation.setCompoundDrawablesWithIntrinsicBounds(Rt.image(activity, icon), null, null, null);
			// Leaves room for the map button; while the constructor runs, the button may not be
			// laid out yet, so its width can still be 0.
			textLocation.setMaxWidth(activity.screenWidth - this.buttonLocation.getWidth());
		}

		// finish this process
		private void finishEdit(boolean delete) {
			// prevent multiple calls
			if ( finished) return; else finished = true;
			
			// Back, a stack pop and a confirmed delete can each reach this point, so the guard
			// above keeps the definition from being saved and announced twice.
			if ( delete ) {
				// delete location in case it's set to be deleted
				try { Log.d(strIdentity, "Removing location: "+loc.name); } catch ( Exception e ) {}
				// Removed by reference from rt.cfg.locations; the configuration is still saved
				// below.
				rt.cfg.locations.removeElement(loc);
			}
			else {
				// in case of UndefinedLocation, only save it.
				if ( !undefinedLocation ) {
					// setup distance from distance spinner
					if ( spinDistance != null ) {
						// Reverse of the constructor's mapping, writing a fixed distance per step:
						// 150, 800 or 7000.
						switch ( spinDistance.getSelectedItemPosition() ) {
						case 0: loc.distance = 150; break;
						case 1: loc.distance = 800; break;
						default: loc.distance = 7000; break;
						}
					}
					// get name 
					if ( txtName != null ) 	loc.name = txtName.getText().toString().trim();
				}
				try { Log.d(strIdentity, "Saving location: "+loc.name); } catch ( Exception e ) {}
			}
			
			// Save, then notify, then pop: receivers of the update message find the configuration
			// already saved.
			rt.cfg.save();
			// notify Ui stack about the updated definition
			rt.uiStackSendMessage(new MessageLocationDefinitionUpdate(loc, delete));
			rt.uiStackPop(ScrLocationServicesEdit.this);
		}
		
		@Override
		public void onMessage(Message message) {
			if ( message instanceof MessageBackPressed ) {
				// Closing goes through finishEdit, which pops this screen itself.
				message.handled = true;
				((MessageBackPressed)message).ignore = true; //  instruct to skip this back-button event
				finishEdit(false);
			}
			else if ( message instanceof MessageUiStackPop ) {
				// register typed data
				finishEdit(false);
			}
			else if ( message instanceof MessageOptionMenu && !undefinedLocation ) {
				// Menu entries are added only for ordinary definitions, not for the undefined one.
				MessageOptionMenu mom = (MessageOptionMenu)message;
				// add menu option
				mom.menu.add(rt.rc.str(UCMobileRCBase.IDS_DELETE)).setIcon(R.drawable.nw_delete32).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						deleteLocation();
						return true;
					}
				});

				// add 'open on map' menu item 
				if ( activity.canGooglePlay() )
				{	mom.menu.add(rt.rc.str(984)).setIcon(R.drawable.nw_map32).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							// Builds one map item from the definition's stored coordinates,
							// accuracy and distance and opens a map screen titled with the stored
							// name.
							ScrNwMap.Item mapItem = new ScrNwMap.Item();
							mapItem.latitude = loc.latitude;
							mapItem.longitude = loc.longitude;
							mapItem.accuracy = loc.accuracy;
							mapItem.distance = loc.distance;
							mapItem.title = loc.name;
							mapItem.picList = R.drawable.nw_map32;
							ArrayList<ScrNwMap.Item> list = new ArrayList<ScrNwMap.Item>(1);
							list.add(mapItem);
							rt.uiStackPush(new ScrNwMap(rt, list, mapItem.title));
							return true;
						}
					});
				}
			}
			// pass on to the common handler
			super.onMessage(message);
		}
	}
}
