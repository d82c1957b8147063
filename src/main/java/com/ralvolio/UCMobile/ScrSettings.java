/*
 * Builds a scrollable settings screen whose sections are picked by a bit mask. Each widget starts
 * from the shared configuration in rt.cfg and writes edits straight back to it. The inner Ui
 * constructor adds one titled section per set flag. Most checkboxes share Ui.onCheckedChanged,
 * while the callback, positioning and spatial-tracking widgets have their own listeners.
 * OptionsSet markers adjust behaviour: one forces positioning on when the screen is shown and
 * pushes a location screen on back, the other changes the bound button caption. Back press is the
 * close path: it saves the configuration and pops the screen, and a MessageUiStackPop triggers
 * poll-period and own-number follow-ups.
 */
package com.ralvolio.UCMobile;

import android.Manifest;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageBackPressed;
import com.ralvolio.UCMobile.messages.MessageGpsLocationControl;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageSpatialTrackingNotificationsControl;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;

import java.util.List;
import java.util.Vector;

public class ScrSettings extends UCScreen
{
	/**
	 * Bit mask choosing which sections Ui builds; each section is tested as (value & flag) > 0.
	 */
	SettingsSet settings;
	/**
	 * Option markers matched by identity through List.contains; the two-argument constructor
	 * supplies an empty list, so no option is set there.
	 */
	List<OptionsSet> options;
	/**
	 * Opaque black ARGB value, used as the text color of every section title.
	 */
	static final int HIGHLIGHT = 0xff000000;

	// settings set flags can be OR'ed
	public static class SettingsSet
	{
		/**
		 * Holds the combined bits; the private constructor means masks exist only as the constants
		 * declared below.
		 */
		private final int val;
		private SettingsSet(int val) { this.val = val; }
		public int value() { return val; }

		/**
		 * Each flag is a distinct single bit, from 1 for connectivity up to 128 for debug, so
		 * flags combine with | without overlap.
		 */
		public static final SettingsSet Flag_Connectivity = new SettingsSet(1 << 0);
		public static final SettingsSet Flag_Proto = new SettingsSet(1 << 1);
		public static final SettingsSet Flag_Phone = new SettingsSet(1 << 2);
		public static final SettingsSet Flag_Ntf = new SettingsSet(1 << 3);
		public static final SettingsSet Flag_Aa = new SettingsSet(1 << 4);
		public static final SettingsSet Flag_Dial = new SettingsSet(1 << 5);
		public static final SettingsSet Flag_Positioning = new SettingsSet(1 << 6);
		public static final SettingsSet Flag_Debug = new SettingsSet(1 << 7);

		/**
		 * Combines connectivity, phone and debug: 1 | 4 | 128 = 133, so only those three sections
		 * pass the mask tests.
		 */
		public static final SettingsSet StartScreen = new SettingsSet(Flag_Connectivity.value() | Flag_Phone.value() | Flag_Debug.value());
		/**
		 * Integer.MAX_VALUE sets every bit except the sign bit, so each of the eight flag tests
		 * passes and every section is built.
		 */
		public static final SettingsSet All = new SettingsSet(Integer.MAX_VALUE);
	}

	public static class OptionsSet
	{
		/**
		 * Instances carry no data and are compared by identity, so each constant below is a
		 * distinct marker.
		 */
		private OptionsSet() { }
		
		/** Optional parameter.
		 * If set, the screen turns positioning on when shown and, on close, transits to the
		 * positioning settings screen if positioning is enabled.
		 */
		public static final OptionsSet Opt_TransitToPositioningScreen = new OptionsSet();
		
		/** Optional parameter.
		 * If set, the screen reports an empty bound button caption.
		 */
		public static final OptionsSet Opt_BoundedScreen = new OptionsSet();
	}

	public ScrSettings(Rt rt, SettingsSet flags)
	{
		// Delegates with an empty list rather than null, because boundButton calls contains on
		// options directly.
		this(rt, flags, new Vector<OptionsSet>(0));
	}
	
	
	/**
	 * Keeps the given references; boundButton reads options without a null check, so callers of
	 * this constructor should pass a list.
	 */
	public ScrSettings(Rt rt, SettingsSet settings, List<OptionsSet> options)
	{
		super(rt);
		this.settings = settings;
		this.options = options;
	}

	@Override
	public String title()
	{ return rt.rc.str(UCMobileRCBase.IDS_SETTINGS); }

	@Override
	public String boundButton()
	{
		// An empty string with Opt_BoundedScreen present, null otherwise.
		return options.contains(OptionsSet.Opt_BoundedScreen) ? "" : null;
	}

	@Override
	protected IView createView(ActivityMain a)
	{ return new Ui(a); }

	/**
	 * The screen's view: builds widgets once in its constructor, handles shared checkbox changes
	 * and key events from the own-number field, and reacts to UI stack messages.
	 */
	class Ui extends ScrScrollView implements CompoundButton.OnCheckedChangeListener, View.OnKeyListener
	{
		// set by Opt_TransitToPositioningScreen
		private boolean pushPositioningScreenIfEnabled = false, forcePositioningOn = false;
		/**
		 * True only after the protocol section is built; it gates both the write-back of protocol
		 * checkboxes and the request sent on close.
		 */
		boolean setupProto = false;

		UcEditText  editNumber = null; // phone number
		CheckBox chkCallbackAA = null;
		UcEditText	editCallbackAA = null; // callback autoanswer number
		CheckBox chkStartOnBoot, chkNtfPopup, chkOutboundCallControl;
		CheckBox chkGps = null;
		CheckBox chkSuppressWarn = null;
		// positioning mode (and description)
		TextView captionPosMode = null;
		RadioGroup groupPos = null;
		RadioButton radioPosGps = null, radioPosNet = null, radioPosAll = null;
		TextViewExt textPosNotes = null;

		
		// Extended positioning settings
		SeekBar seekPosAccuracy = null;				 // gps accuracy threshold
		TextViewExt textPosAccuracy = null;			// threshold description
		TextView captionPosAccuracy = null;		// threshold caption

		
		SeekBar seekGpsPollPeriod = null;	// poll period setting
		TextViewExt textGpsPollPeriod = null; // poll period description
		TextView captionGpsPollPeriod = null; // poll period caption
		/**
		 * Read on MessageUiStackPop to decide whether rt.updateGpsPollPeriod runs.
		 */
		boolean gpsPollPeriodChanged = false;
		
		// flags for extended positioning settings
		
		private static final boolean gpsPollingPeriod = false;	// polling period setting & hint
		private static final boolean gpsAccuracyLimit = false;
		private static final boolean gpsSimpleModes = true;
		
		CheckBox chkProtoMwi, chkProtoNtfOnline, chkProtoNtfPhone, chkProtoNtfLocation, chkProtoNtfTyping, chkProtoCallman;
		CheckBox chkNtfLanMsg, chkNtfNewCall, chkNtfMwi, chkAppIco;
		CheckBox chkAaAskPassword, chkAaShowScreen;
		CheckBox chkSaveLogs;
		
		/**
		 * Keeps the caption's current typeface family and only switches its style to bold.
		 */
		private void prepareCaption(TextView caption)
		{
			caption.setTypeface(caption.getTypeface(), android.graphics.Typeface.BOLD);
		}
		
		/**
		 * Enables GPS in the runtime first, then sends MessageGpsLocationControl through the UI
		 * stack so the message follows the updated state.
		 */
		private void updateGpsCfg()
		{
			rt.enableGps();
			rt.uiStackSendMessage(new MessageGpsLocationControl());
		}
		
		private void doClose()
		{
			// Sends the mobile-extensions request only if the protocol section exists and its
			// settings changed; the false argument is passed as given.
			if (setupProto && rt.cfg.protoMobileExtensions.isChanged()) {
				// force to update immediately current status of Mobile Extensions.
				rt.umst.UCRequestSend(rt.cfg.protoMobileExtensions.umstGetCmd(), false);
			} // if
    	
			// Saving before the pop means the configuration is stored before the screen leaves the
			// stack.
			rt.cfg.save();
		
			rt.uiStackPop(ScrSettings.this);
		}
		
		@SuppressWarnings("deprecation")
		public Ui(final ActivityMain a)
		{
			super(a, true);
			
			
			// Tolerates a null options list here; both positioning flags are set together from the
			// one option.
			if(options != null && options.contains(OptionsSet.Opt_TransitToPositioningScreen)) {
				pushPositioningScreenIfEnabled = true;
				// Consumed once in onMessage on MessageScreenShown, where it is cleared.
				forcePositioningOn = true;
			} // if
			
		
		// connectivity
		if( (settings.value() & SettingsSet.Flag_Connectivity.value()) > 0)
		{
			// Each section adds a bold, centered title in HIGHLIGHT first, then its widgets, so
			// the on-screen order follows the order of these if blocks.
			TextView my_title = new TextView(a);
			my_title.setText(rt.rc.str(UCMobileRCBase.IDS_OPT_NET));
			my_title.setTextColor(HIGHLIGHT);
			my_title.setGravity(Gravity.CENTER);
			prepareCaption(my_title);
			layout.addView(my_title);
			
			chkStartOnBoot = new CheckBox(a);
			chkStartOnBoot.setText(rt.rc.str(UCMobileRCBase.IDS_OPT_START_ON_BOOT));
			// The initial state is set before the listener is attached, so filling the widget does
			// not fire onCheckedChanged.
			chkStartOnBoot.setChecked(rt.cfg.startOnBoot);
			chkStartOnBoot.setOnCheckedChangeListener(this);
			layout.addView(chkStartOnBoot);
			
		} /// flag_Connectivity
		 

		
		// Own extension
		if( (settings.value() & SettingsSet.Flag_Phone.value()) > 0)
		{
			TextView my_title = new TextView(a);
			my_title.setText(rt.rc.str(UCMobileRCBase.IDS_CFG_SECTION_TELEPHONY));
			my_title.setTextColor(HIGHLIGHT);
			my_title.setGravity(Gravity.CENTER);
			prepareCaption(my_title);
			layout.addView(my_title);
			
			TextView my_hint = new TextView(a);
			my_hint.setText(rt.rc.str(UCMobileRCBase.IDS_CFG_TELEPHONY_OWNNUMBER));
			my_hint.setGravity(Gravity.LEFT);
			layout.addView(my_hint);
			
			editNumber = new UcEditText(a);
			editNumber.setSingleLine();
			editNumber.setInputType(InputType.TYPE_CLASS_PHONE);
			editNumber.setText(rt.cfg.ownPhone);
			// Ui.onKey copies the trimmed text into rt.cfg.ownPhone on every key event.
			editNumber.setOnKeyListener(this);
			editNumber.setGravity(Gravity.RIGHT |
					Gravity.CENTER_HORIZONTAL);
			layout.addView(editNumber);
				
			chkOutboundCallControl = new CheckBox(a);
			chkOutboundCallControl.setText(rt.rc.str(UCMobileRCBase.IDS_OUTBOUND_CALL_CONTROL));
			chkOutboundCallControl.setChecked(rt.cfg.callOutboundControl);
			chkOutboundCallControl.setOnCheckedChangeListener(this);
			layout.addView(chkOutboundCallControl);
		
			// autoanswer callback settings are shown only on supporting devices
			if(rt.tel.canAutoAnswer()) { 
				// Declared final and created early so the checkbox listener below can toggle their
				// enabled state.
				final TextView lblCallbackAANumber = new TextView(a);
				final TextView   lblCallbackAANumberDesc = new TextView(a);
				
				chkCallbackAA = new CheckBox(a);
				chkCallbackAA.setText(rt.rc.str(UCMobileRCBase.IDS_CALLBACK_AA));
				chkCallbackAA.setChecked(rt.cfg.callBackAutoanswer);

				// A dedicated listener rather than the shared one, because it also enables or
				// disables the number label, description and field; editCallbackAA is assigned
				// before the user can toggle the box.
				chkCallbackAA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						rt.cfg.callBackAutoanswer = isChecked;
						lblCallbackAANumber.setEnabled(isChecked);
						lblCallbackAANumberDesc.setEnabled(isChecked);
						editCallbackAA.setEnabled(isChecked);
					}
					});
				
				layout.addView(chkCallbackAA);
							
				// Dependent widgets start enabled only when callback auto-answer is already on.
				lblCallbackAANumber.setEnabled(rt.cfg.callBackAutoanswer);
				lblCallbackAANumber.setText(rt.rc.str(UCMobileRCBase.IDS_CALLBACK_SRV_NUM));
				lblCallbackAANumber.setGravity(Gravity.LEFT);
				layout.addView(lblCallbackAANumber);

				editCallbackAA = new UcEditText(a);
				editCallbackAA.setEnabled(rt.cfg.callBackAutoanswer);
				editCallbackAA.setSingleLine();
				editCallbackAA.setInputType(InputType.TYPE_CLASS_PHONE);
				editCallbackAA.setText(rt.cfg.callBackAutoanswerFrom);
				editCallbackAA.setOnKeyListener(new View.OnKeyListener()
				{
					
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						// Stores the raw, untrimmed text on each key event; returning false lets
						// the field still handle the key.
						rt.cfg.callBackAutoanswerFrom = editCallbackAA.getText().toString();
						return false;
					}
				});
				editCallbackAA.setGravity(Gravity.RIGHT |
						Gravity.CENTER_HORIZONTAL );
				layout.addView(editCallbackAA);
				
				lblCallbackAANumberDesc.setEnabled(rt.cfg.callBackAutoanswer);
				lblCallbackAANumberDesc.setText(rt.rc.str(UCMobileRCBase.IDS_CALLBACK_SRV_NUM_DESC));
				lblCallbackAANumberDesc.setGravity(Gravity.LEFT);
				layout.addView(lblCallbackAANumberDesc);
			} // if can handle auto-answer
		} // Flag_Phone
		
		// Dialing button
        if( (settings.value() & SettingsSet.Flag_Dial.value()) > 0)
        {
			ButtonExt btn = new ButtonExt(a);
			btn.setText(rt.rc.str(UCMobileRCBase.IDS_DIAL_OPTIONS));
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the dialing settings screen on top of this one.
					rt.uiStackPush(new ScrSettingsDial(rt), false);
				}
			});
			layout.addView(btn);
        } // dial
		
		// Positioning
        if( (settings.value() & SettingsSet.Flag_Positioning.value()) > 0)
        {
        	TextView my_title = new TextView(a);
        	my_title.setPadding(0, 10, 0, 0);
			my_title.setText(rt.rc.str(UCMobileRCBase.IDS_POSITIONING_SETTINGS));
			my_title.setTextColor(HIGHLIGHT);
			my_title.setGravity(Gravity.CENTER);
			prepareCaption(my_title);
			layout.addView(my_title);
			
			// This checkbox exists only when spatial tracking is on and the runtime is logged in
			// and initialized; otherwise chkSuppressWarn stays null, which the positioning enable
			// logic below tests.
			if(rt.spatialTracking && rt.loggedIn && rt.initialized)
			{
				chkSuppressWarn = new CheckBox(a);
				chkSuppressWarn.setText(rt.rc.str(UCMobileRCBase.IDS_SPATIALTRACKING_OPTION));
				chkSuppressWarn.setChecked(rt.cfg.suppressSpatialTrackingNotice);
				chkSuppressWarn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
						{
							rt.cfg.suppressSpatialTrackingNotice = isChecked;
							// Configuration is updated before the message is sent, so receivers
							// see the new value.
							rt.uiStackSendMessage(new MessageSpatialTrackingNotificationsControl());
						}
					});
				layout.addView(chkSuppressWarn);
				TextView note = new TextView(a);
				note.setText(rt.rc.str(UCMobileRCBase.IDS_SPATIALTRACKING_OPTION_NOTES));
				layout.addView(note);
			} // if spatialTracking

    
			chkGps = new CheckBox(a);
			chkGps.setText(rt.rc.str(UCMobileRCBase.IDS_GPS_POSITIONING_ENABLE));
			chkGps.setChecked(rt.cfg.gps);
			chkGps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,	final boolean isChecked) {

						// Enabling first requests coarse and fine location permissions; disabling
						// calls this callback directly with granted true, so turning GPS off never
						// waits on a prompt.
						App.IPermissionCallbackSimple permissionCallback = new App.IPermissionCallbackSimple() {
							// Called with the result of the permission request
							@Override
							public void onPermissionResult(boolean granted) {
								// A denied request returns without changing rt.cfg.gps.
								if(!granted) 
									return; // cancel operation
								rt.cfg.gps = isChecked;

								// Mode widgets and the GPS refresh are updated only when the
								// spatial-tracking checkbox was not built; inside this branch
								// rt.cfg.gps || chkSuppressWarn != null reduces to rt.cfg.gps.
								if (chkSuppressWarn == null)
								{
									if (groupPos != null)
									{
										groupPos.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
										captionPosMode.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
										if (textPosNotes != null)
											textPosNotes.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
										if (radioPosGps != null)
											radioPosGps.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
										radioPosNet.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
										radioPosAll.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
									} // if

									updateGpsCfg();
								} // if
							}
						};

						// location permissions are only requested when enabling
						if (isChecked)
							a.runOnPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, permissionCallback);
						else
							permissionCallback.onPermissionResult(true);
					} // onCheckedChanged
				});
			
			layout.addView(chkGps);

			// The mode selector appears only when the positioning services offer a choice;
			// otherwise groupPos and the radios stay null.
			if (rt.positioningServices.hasChoice())
			{
				groupPos = new RadioGroup(a);
				captionPosMode = new TextView(a);
				radioPosNet = new RadioButton(a);
				radioPosAll = new RadioButton(a);
	
				// The group follows rt.cfg.gps or the presence of the spatial-tracking checkbox,
				// while the caption follows rt.cfg.gps alone.
				groupPos.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
				captionPosMode.setEnabled(rt.cfg.gps);
				
				// textPosNotes and radioPosGps are touched only behind null checks throughout this
				// section.
				if (textPosNotes != null)
					textPosNotes.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
				if (radioPosGps != null)
					radioPosGps.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
				radioPosNet.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
				radioPosAll.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
	
				captionPosMode.setPadding(0, 15, 0, 0);
				captionPosMode.setText(rt.rc.str(UCMobileRCBase.IDS_POSITIONING_MODE));
				captionPosMode.setGravity(Gravity.LEFT);
				layout.addView(captionPosMode);
				layout.addView(groupPos);
				
				if (textPosNotes != null)
				{
					layout.addView(textPosNotes);
					textPosNotes.setTextColor(Color.GRAY);
					textPosNotes.setPadding(20, 0, 0, 0);
				} // if
				
				// Radio order is network, then GPS if present, then mixed.
				groupPos.addView(radioPosNet);
				if (radioPosGps != null)
					groupPos.addView(radioPosGps);
				groupPos.addView(radioPosAll);
				
				radioPosNet.setText(rt.rc.str(UCMobileRCBase.IDS_POSITIONING_MODESIMPLE_NETWORK));
				radioPosAll.setText(rt.rc.str(UCMobileRCBase.IDS_POSITIONING_MODESIMPLE_MIXED));
	
				// gpsProviders is a mask with 1 for GPS and 2 for network. For example, 1 with no
				// GPS radio gives 1 & 2 = 0 and falls to the last branch; 0 does the same.
				if((rt.cfg.gpsProviders & 3) == 3) // both GPS (1) and network (2)
				{
					radioPosAll.setChecked(true);
					if (textPosNotes != null)
						textPosNotes.setText(rt.rc.str(UCMobileRCBase.IDS_POSITIONING_MODE_MIXED_DESC));
				} // if
				else if (radioPosGps != null && (rt.cfg.gpsProviders & 1) > 0) // gps is selected
				{
					radioPosGps.setChecked(true);
					if (textPosNotes != null)
						textPosNotes.setText(rt.rc.str(UCMobileRCBase.IDS_POSITIONING_MODE_GPS_DESC));
				} // if
				else if((rt.cfg.gpsProviders & 2) > 0) // network
				{
					radioPosNet.setChecked(true);
					if (textPosNotes != null)
						textPosNotes.setText(rt.rc.str(UCMobileRCBase.IDS_POSITIONING_MODE_NETWORK_DESC));
				} // if
				else // no usable provider selected, fall back to network
				{
					radioPosNet.setChecked(true);
					// The fallback also rewrites the stored mask, so the configuration matches the
					// checked network radio.
					rt.cfg.gpsProviders = 2;
				} // else
	
				// The listener is attached after the initial selection, so filling the group does
				// not write rt.cfg.gpsProviders or call updateGpsCfg.
				groupPos.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId)
						{
							// Maps the checked radio to mask 1, 2 or 3, updates the help text if
							// present, and then refreshes GPS for any change.
							if ((radioPosGps != null) && radioPosGps.isChecked())
							{
								rt.cfg.gpsProviders = 1; // GPS only
								if (textPosNotes != null)
									textPosNotes.setText(rt.rc.str(UCMobileRCBase.IDS_POSITIONING_MODE_GPS_DESC)); // make the help text reflecting the choice
							}
							else if(radioPosNet.isChecked())
							{
								rt.cfg.gpsProviders = 2; // network only
								if (textPosNotes != null)
									textPosNotes.setText(rt.rc.str(UCMobileRCBase.IDS_POSITIONING_MODE_NETWORK_DESC)); // make the help text reflecting the choice
							}
							else if(radioPosAll.isChecked())
							{
								rt.cfg.gpsProviders = 3; // both GPS and network
								if (textPosNotes != null)
									textPosNotes.setText(rt.rc.str(UCMobileRCBase.IDS_POSITIONING_MODE_MIXED_DESC));
							}
							
							updateGpsCfg();
						} // onCheckedChanged
					}); // setOnCheckedChangeListener
			} // hasChoice
			
			// Whenever the positioning section is built, accuracy is reset to Float.MAX_VALUE and
			// the poll period to 1; doClose later saves these with the rest.
			rt.cfg.gpsAccuracy = Float.MAX_VALUE;
			rt.cfg.gpsPollPeriod = 1;
		}		

	        
        // Requires both the flag and rt.protoMobileExtensionsSetup; otherwise setupProto stays
        // false.
        if(	(settings.value() & SettingsSet.Flag_Proto.value()) > 0 && rt.protoMobileExtensionsSetup)
        {
			TextView my_title = new TextView(a);
			my_title.setText("Protocol features");
			my_title.setTextColor(HIGHLIGHT);
			my_title.setGravity(Gravity.CENTER);
			prepareCaption(my_title);
			layout.addView(my_title);

				chkProtoMwi = new CheckBox(a);		
				chkProtoMwi.setText("MWI indication");
				// Each checkbox mirrors the value of one protoMobileExtensions entry and is
				// written back by the shared onCheckedChanged.
				chkProtoMwi.setChecked(rt.cfg.protoMobileExtensions.mwi.value);
				chkProtoMwi.setOnCheckedChangeListener(this);
				layout.addView(chkProtoMwi);

				chkProtoNtfOnline = new CheckBox(a);		
				chkProtoNtfOnline.setText("Track online presence");
				chkProtoNtfOnline.setChecked(rt.cfg.protoMobileExtensions.ntfOnline.value);
				chkProtoNtfOnline.setOnCheckedChangeListener(this);
				layout.addView(chkProtoNtfOnline);

				chkProtoNtfPhone = new CheckBox(a);		
				chkProtoNtfPhone.setText("Track phone status");
				chkProtoNtfPhone.setChecked(rt.cfg.protoMobileExtensions.ntfPhone.value);
				chkProtoNtfPhone.setOnCheckedChangeListener(this);
				layout.addView(chkProtoNtfPhone);


				chkProtoNtfLocation = new CheckBox(a);		
				chkProtoNtfLocation.setText("Track location");
				chkProtoNtfLocation.setChecked(rt.cfg.protoMobileExtensions.ntfLocation.value);
				chkProtoNtfLocation.setOnCheckedChangeListener(this);
				layout.addView(chkProtoNtfLocation);

				chkProtoNtfTyping = new CheckBox(a);		
				chkProtoNtfTyping.setText("Lantalk typing");
				chkProtoNtfTyping.setChecked(rt.cfg.protoMobileExtensions.ntfTyping.value);
				chkProtoNtfTyping.setOnCheckedChangeListener(this);
				layout.addView(chkProtoNtfTyping);

				chkProtoCallman = new CheckBox(a);		
				chkProtoCallman.setText("Call management");
				chkProtoCallman.setChecked(rt.cfg.protoMobileExtensions.callman.value);
				chkProtoCallman.setOnCheckedChangeListener(this);
				layout.addView(chkProtoCallman);

			// Set only after every protocol checkbox exists, so the shared handler never reads a
			// partly built section.
			setupProto = true;
        } // Flag_Proto
			

		
      // notifications
		if( (settings.value() & SettingsSet.Flag_Ntf.value()) > 0)
		{
	        TextView my_title = new TextView(a);
	        my_title.setPadding(0, 15, 0, 0);
			my_title.setText(rt.rc.str(735));
			my_title.setTextColor(HIGHLIGHT);
			my_title.setGravity(Gravity.CENTER);
			prepareCaption(my_title);
			layout.addView(my_title);

			
			TextView note = new TextView(a);
			note.setText(rt.rc.str(736));
			layout.addView(note);
			  {
				chkNtfLanMsg = new CheckBox(a);
				chkNtfLanMsg.setText(rt.rc.str(737));
				// The four notification checkboxes start from rt.cfg and use the shared handler.
				chkNtfLanMsg.setChecked(rt.cfg.ntfLantalk);
				chkNtfLanMsg.setOnCheckedChangeListener(this);
				layout.addView(chkNtfLanMsg);

				chkNtfNewCall = new CheckBox(a);
				chkNtfNewCall.setText(rt.rc.str(738));
				chkNtfNewCall.setChecked(rt.cfg.ntfNewCall);
				chkNtfNewCall.setOnCheckedChangeListener(this);
				layout.addView(chkNtfNewCall);
		        
				chkNtfMwi = new CheckBox(a);
				chkNtfMwi.setText(rt.rc.str(840));
				chkNtfMwi.setChecked(rt.cfg.ntfMwi);
				chkNtfMwi.setOnCheckedChangeListener(this);
				layout.addView(chkNtfMwi);
				
				chkAppIco = new CheckBox(a);
				chkAppIco.setText(rt.rc.str(841));
				chkAppIco.setChecked(rt.cfg.statusBarIcon);
				chkAppIco.setOnCheckedChangeListener(this);
				layout.addView(chkAppIco);
			  }
		
		} // Flag_Ntf
		
		
		// Auto-answer
        if( (settings.value() & SettingsSet.Flag_Aa.value()) > 0)
        {	
        	TextView my_title = new TextView(a);
			my_title.setText(rt.rc.str(UCMobileRCBase.IDS_AA));
			my_title.setTextColor(HIGHLIGHT);
			my_title.setGravity(Gravity.CENTER);
			prepareCaption(my_title);
			layout.addView(my_title);
			
			chkAaAskPassword = new CheckBox(a);
			chkAaAskPassword.setText(rt.rc.str(UCMobileRCBase.IDS_AA_ASK_PASSWORD));
			chkAaAskPassword.setChecked(rt.cfg.aaAskPassword);
			chkAaAskPassword.setOnCheckedChangeListener(this);
			layout.addView(chkAaAskPassword);
			
			chkAaShowScreen = new CheckBox(a);
			chkAaShowScreen.setText(rt.rc.str(UCMobileRCBase.IDS_SHOW_SETTINGS));
			chkAaShowScreen.setChecked(rt.cfg.aaShowSettings);
			chkAaShowScreen.setOnCheckedChangeListener(this);
			layout.addView(chkAaShowScreen);
			
	        TextView note = new TextView(a);
			note.setText(rt.rc.str(UCMobileRCBase.IDS_SHOW_AA_SETTINGS_NOTES));
			layout.addView(note);
        } // Flag_Aa

		if( (settings.value() & SettingsSet.Flag_Debug.value()) > 0)
		{
			final UcLog.Backend diskLog = UcLog.getDiskBackend();
			// The debug section appears only when a disk log backend exists and reports it can be
			// controlled.
			if (diskLog != null && diskLog.canControl())
			{
				TextView myTitle = new TextView(a);
				myTitle.setText(rt.rc.str(1037));
				myTitle.setTextColor(HIGHLIGHT);
				myTitle.setGravity(Gravity.CENTER);
				prepareCaption(myTitle);
				layout.addView(myTitle);

				chkSaveLogs = new CheckBox(a);
				chkSaveLogs.setText(rt.rc.str(1038));
				// State comes from the log backend rather than rt.cfg; toggles go straight to the
				// backend in onCheckedChanged.
				chkSaveLogs.setChecked(diskLog.isActive());
				chkSaveLogs.setOnCheckedChangeListener(this);
				layout.addView(chkSaveLogs);

				ButtonExt btnEmail = new ButtonExt(a);
				btnEmail.setText(rt.rc.str(1039));
				btnEmail.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View clicked)
					{
						// The report result picks the toast text: one string when prepareReport
						// succeeds, another when it fails.
						boolean ok = diskLog.prepareReport(rt, rt);
						rt.ntf().showToast(false, rt.rc.str(ok ? 1044 : 1043), R.drawable.nw_events32);
					}
				});
				layout.addView(btnEmail);
			} // if
		} // Flag_Debug

		} // construct and init widgets
				
		
		@Override
		public void onMessage(Message m)
		{		
			// Computed once because it is needed both before and after super.onMessage.
			boolean isClose = m instanceof MessageUiStackPop;
			
			if (isClose)
			{
				if(gpsPollPeriodChanged)
					rt.updateGpsPollPeriod(); // polling period was explicitly changed by user
			}
			else if (m instanceof MessageScreenShown)
			{
				if (forcePositioningOn)
				{
					if (chkGps != null)
					{
						// The flag is cleared before setChecked, so only the first show forces GPS
						// on; setChecked(true) runs chkGps's listener and its permission request.
						// Without a GPS checkbox the flag stays set.
						forcePositioningOn = false;
						chkGps.setChecked(true);
					} // if
				} // if
			} 
			else if (m instanceof MessageBackPressed)
			{
				// Marks the event as handled and ignored so the default back action does not also
				// run.
				m.handled = true;
				((MessageBackPressed)m).ignore = true;
			
				// The location screen is pushed before doClose pops this screen.
				if (pushPositioningScreenIfEnabled && rt.cfg.gps) {
					rt.uiStackPush(new ScrLocationServices(rt), true);
				} // if
			
				doClose();
			
				// Returning skips super.onMessage, so the base class never sees the back press.
				return;
			} // if

			// The base class handles the message before the close follow-up runs.
			super.onMessage(m);
			
			if (isClose)
			{
			
				// onKey clears ownPhoneNumberFormatted on every edit, so a non-empty number with
				// an empty formatted value means it needs formatting; for example, typing a number
				// gives a length above 0 with formatted "" and triggers reformatting.
				if(rt.cfg.ownPhone.length() > 0 && rt.ownPhoneNumberFormatted.length() == 0) // force update of own phone formatted if number was just specified
		        	rt.reformatOwnPhoneNumber();
			
			} // if
			
		} // onMessage
		
		/**
		 * Apart from the log checkbox, any change rewrites every built checkbox's current state
		 * into rt.cfg, not just the one clicked; repeating the writes leaves values unchanged.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{

			// The log checkbox is handled on its own and returns early, so toggling it writes
			// nothing to rt.cfg.
			if (buttonView == chkSaveLogs) {
				UcLog.Backend diskLog = UcLog.getDiskBackend();
				if (diskLog != null) {
					diskLog.setActive(isChecked);
				}
				return;
			} // if 

			if(chkStartOnBoot != null)
			{
				rt.cfg.startOnBoot = chkStartOnBoot.isChecked();
			}
			
			if(chkNtfPopup != null)
			{
				rt.cfg.notificationPopup = chkNtfPopup.isChecked();
			}
			
			if(chkNtfLanMsg != null)
			{
				rt.cfg.ntfLantalk = chkNtfLanMsg.isChecked();
			}
			
			if(chkNtfNewCall != null)
			{
				rt.cfg.ntfNewCall = chkNtfNewCall.isChecked();
			}
			
			if(chkNtfMwi != null)
			{
				rt.cfg.ntfMwi = chkNtfMwi.isChecked();
			}
					
			if(chkAppIco != null)
			{
				boolean newval = chkAppIco.isChecked();
				// The icon is refreshed only on a real change, so unrelated checkbox changes do
				// not call updateAppIcon.
				if (rt.cfg.statusBarIcon != newval)
				{
					rt.cfg.statusBarIcon = newval;
					rt.updateAppIcon(true);
				}
			}
					
			if(chkAaAskPassword != null)
				rt.cfg.aaAskPassword = chkAaAskPassword.isChecked();
			
			if(chkAaShowScreen != null)
				rt.cfg.aaShowSettings = chkAaShowScreen.isChecked();
		    
		    if(chkOutboundCallControl != null)
		    	rt.cfg.callOutboundControl = chkOutboundCallControl.isChecked();
			
			// Protocol fields are written only when their section exists.
			if (setupProto)
			{
				if (chkProtoMwi != null)
					rt.cfg.protoMobileExtensions.mwi.value = chkProtoMwi.isChecked();
				if (chkProtoNtfOnline != null)
					rt.cfg.protoMobileExtensions.ntfOnline.value = chkProtoNtfOnline.isChecked();
				if (chkProtoNtfPhone != null)
					rt.cfg.protoMobileExtensions.ntfPhone.value = chkProtoNtfPhone.isChecked();
				if (chkProtoNtfLocation != null)
					rt.cfg.protoMobileExtensions.ntfLocation.value = chkProtoNtfLocation.isChecked();
				if (chkProtoNtfTyping != null)
					rt.cfg.protoMobileExtensions.ntfTyping.value = chkProtoNtfTyping.isChecked();
				if (chkProtoCallman != null)
					rt.cfg.protoMobileExtensions.callman.value = chkProtoCallman.isChecked();
			}

		} // onCheckedChanged
		
     	@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// Stores the trimmed number and clears the formatted copy, which makes the pop handler
			// reformat it; returning false leaves the key to the edit field.
			rt.cfg.ownPhone = editNumber.getText().toString().trim();
			rt.ownPhoneNumberFormatted = "";
			
			return false;
		}

	} // class Ui
	
} // ScrSettings
