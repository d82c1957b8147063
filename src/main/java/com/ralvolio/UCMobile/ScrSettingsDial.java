/*
 * Builds the call-back settings screen, where the user picks where a call-back should ring: the
 * current location, a registered phone from rt.phones, a typed number, or the device's own number
 * when it can place calls. Each control writes straight into rt.cfg as it changes. The radio group
 * listener puts the matching input into one shared work area and records callBackKind (0
 * registered, 1 manual, 2 own phone, 4 current location). The listeners are attached before the
 * stored kind is checked, so that first check fills the work area. When the screen is popped, the
 * config is saved and a dial-config-changed message is sent.
 */
package com.ralvolio.UCMobile;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageDialConfigChanged;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;

public class ScrSettingsDial extends UCScreen {


	public ScrSettingsDial(Rt rt) {
		super(rt);
	}

	@Override
	protected UCScreen.IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	class Ui extends ScrScrollView {
		private static final String strIdentity = "UC.ScrSettingsDial";

		public Ui(ActivityMain activity) {
			super(activity, true);

			// "Show each time" checkbox
			CheckBox chkShow = new CheckBox(activity);
			chkShow.setText(rt.rc.str(461));
			chkShow.setChecked(rt.cfg.callBackShowEachTime);
			chkShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					rt.cfg.callBackShowEachTime = chkShow.isChecked();
				}
			});
			layout.addView(chkShow);
			// An empty text of height 15 serves as a spacer below the checkbox.
			addText("", 15);

			// The direct-calls checkbox and, further down, the own-phone option appear only when
			// the device can place and receive calls.
			if (rt.tel.canPlaceAndReceiveCalls()) {
				// "Allow direct calls" checkbox
				CheckBox chkDirectCalls = new CheckBox(activity);
				chkDirectCalls.setText(rt.rc.str(463));
				chkDirectCalls.setChecked(rt.cfg.callBackAllowDirect);
				chkDirectCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						rt.cfg.callBackAllowDirect = chkDirectCalls.isChecked();
					}
				});
				layout.addView(chkDirectCalls);

				addText(rt.rc.str(399), 0);
			}

			// Radio group created
			RadioGroup group = new RadioGroup(activity);
			layout.addView(group);

			// This is where the input for the selected option is placed after the radio group
			final LinearLayout layoutWorkArea = new LinearLayout(activity);
			layoutWorkArea.setOrientation(LinearLayout.VERTICAL);
			layout.addView(layoutWorkArea);

			// Radio Button: Callback to current location
			final RadioButton radioCurrent = new RadioButton(activity);
			radioCurrent.setText(rt.rc.str(1031));
			group.addView(radioCurrent);
			final UcEditText textCurrent = new UcEditText(activity);
			textCurrent.setInputType(InputType.TYPE_CLASS_PHONE);
			// This field is display only: it can't take focus or input, and the group listener
			// fills it from rt.currentLocation.Ext.
			textCurrent.setFocusable(false);
			textCurrent.setEnabled(false);

			// Radio Button: Callback to a registered number
			final RadioButton radioRegistered = new RadioButton(activity);
			radioRegistered.setText(rt.rc.str(400));
			group.addView(radioRegistered);
			final Spinner extensions = new android.widget.Spinner(activity);
			// The adapter lists rt.phones in order, so a spinner position is also an index into
			// rt.phones, which both the restore loop and the selection listener rely on.
			final ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(activity,
					android.R.layout.simple_spinner_item, rt.phones.toArray());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			extensions.setAdapter(adapter);

			// Restore the previous selection
			try {
				// Linear search for the phone whose PhoneAddrID equals the stored id; if none
				// matches, the spinner keeps its default first item.
				long longRegisteredId = rt.cfg.callBackRegistered;
				for (int i = 0; i < rt.phones.size(); ++i) {
					UCLocationPhone iphone = rt.phones.elementAt(i);
					if (iphone.PhoneAddrID == longRegisteredId) {
						extensions.setSelection(i);
						break;
					}
				}
			} catch (Exception e) {
				Log.e(strIdentity, ".ctor()");
			}

			extensions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						// An out-of-range position throws, and the empty catch leaves
						// callBackRegistered as it was.
						UCLocationPhone phone = rt.phones.elementAt(position);
						rt.cfg.callBackRegistered = phone.PhoneAddrID;
					} catch (Exception e) {
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// 0 is stored to mean no registered phone is chosen.
					rt.cfg.callBackRegistered = 0;
				}
			});

			// Manual number
			
			final RadioButton radioManual = new RadioButton(activity);
			radioManual.setText(rt.rc.str(396));
			group.addView(radioManual);
			final UcEditText textManual = new UcEditText(activity);
			textManual.setInputType(InputType.TYPE_CLASS_PHONE);
			textManual.setHint(rt.rc.str(UCMobileRCBase.IDS_PHONENUMBER));
			textManual.setText(rt.cfg.callBackSpecified);
			textManual.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// Copies the text on every change, typed with keys or an on-screen keyboard.
					rt.cfg.callBackSpecified = textManual.getText().toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			
			// Own phone
			final RadioButton radioSelf = rt.tel.canPlaceAndReceiveCalls() ? new RadioButton(activity) : null;
			final UcEditText textSelf = new UcEditText(activity);
			if (null != radioSelf) {
				radioSelf.setText(rt.rc.str(397));
				group.addView(radioSelf);
				textSelf.setText(rt.cfg.ownPhone);
				textSelf.setHint(rt.rc.str(UCMobileRCBase.IDS_PHONENUMBER));
				textSelf.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						// The number is stored trimmed, and the formatted copy is cleared so
						// onMessage knows to reformat it when the screen closes.
						rt.cfg.ownPhone = textSelf.getText().toString().trim();
						rt.ownPhoneNumberFormatted = "";
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
			}

			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The work area holds only the input of the checked option, so it is emptied
					// before the new one is added.
					layoutWorkArea.removeAllViews();

					if (radioRegistered.isChecked()) {
						layoutWorkArea.addView(extensions);
						rt.cfg.callBackKind = 0;
					} else if (null != radioSelf && radioSelf.isChecked()) {
						layoutWorkArea.addView(textSelf);
						rt.cfg.callBackKind = 2;
					} else if (radioManual.isChecked()) {
						layoutWorkArea.addView(textManual);
						rt.cfg.callBackKind = 1;
					} else if (radioCurrent.isChecked()) {
						layoutWorkArea.addView(textCurrent);
						// The current extension is reread each time this option is checked, not
						// only when the screen opens.
						textCurrent.setText(rt.currentLocation.Ext);
						rt.cfg.callBackKind = 4;
					}
				}
			});

			// Check buttons according to settings
			switch (rt.cfg.callBackKind) {
			default:
				radioCurrent.setChecked(true);
				break;
			case 2:
				if (null != radioSelf) {
					radioSelf.setChecked(true);
				}
				break;
			case 1:
				radioManual.setChecked(true);
				break;
			case 0:
				radioRegistered.setChecked(true);
				break;
			}
		}

		/**
		 * A height of 0 or less keeps the natural height; addText("", 15) gives a blank 15-pixel
		 * gap.
		 */
		TextView addText(String text, int height) {
			TextView tv = new TextView(getContext());
			if (0 < height)
				tv.setHeight(height);
			tv.setText(text);
			layout.addView(tv);
			return tv;
		}

		@Override
		public void onMessage(Message m) {
			super.onMessage(m);

			if (m instanceof MessageUiStackPop) {
				// Reformats only when the formatted copy was cleared and a number is set, e.g.
				// after the own-phone field was edited.
				if (0 == rt.ownPhoneNumberFormatted.length() && 0 < rt.cfg.ownPhone.length()) {
					rt.reformatOwnPhoneNumber();
				}
				// The settings are saved first, then the screens on the UI stack are told the dial
				// configuration changed.
				rt.cfg.save();
				rt.uiStackSendMessage(new MessageDialConfigChanged());
			}
		}

	}
}
