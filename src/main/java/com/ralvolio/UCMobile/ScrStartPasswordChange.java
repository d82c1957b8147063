/*
 * Shows a password change form with a caption, the reported user name when one was given, a
 * show-password checkbox, a field for the new password, and Login and Exit buttons. Login sends
 * the stored password from rt.cfg as the old one, together with the typed new one and the user
 * name, to rt.connectChangePassword. Exit and the back key both return to ScrStart.
 * userNameReported is fixed in the constructor before createView builds Ui, so whether the name
 * block appears is decided once per screen.
 */
package com.ralvolio.UCMobile;

import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageBackPressed;

/**
 * Password change screen
 */

class ScrStartPasswordChange extends UCScreen
{
	/**
	 * Null when no user name was given; this hides the name labels and is passed on as null at
	 * login.
	 */
	private String userNameReported;

	class Ui extends ScrScrollView
	{
		// Old password is not asked for; the stored one is used
		private static final boolean askOldPwd = false;

		private UcEditText editNewPassword;
		private UcEditText editOldPassword;
		private CheckBox chkShowPassword;
		private ButtonExt btnLogin;

		public Ui(ActivityMain a)
		{
			super(a, true);
			setPadding(10, 10, 10, 10);

			// 3 mm converted to pixels for this display, used as vertical spacing.
			int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 3,
					getResources().getDisplayMetrics());

			TextView caption = label(rt.rc.str(UCMobileRCBase.IDS_PASSWORD_CHANGE_NOTES));
			// getTextSize returns pixels, so the new size is also set in pixels: 20% larger than
			// the default.
			caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, caption.getTextSize() * 1.2f);
			caption.setTypeface(null, Typeface.BOLD);
			caption.setGravity(Gravity.CENTER_HORIZONTAL);
			caption.setPadding(0, 0, 0, gap);
			layout.addView(caption);

			// The name block appears only when the constructor got a non-empty user name.
			if (userNameReported != null)
			{
				TextView msg1 = label(rt.rc.str(1060));
				layout.addView(msg1);

				TextView subh = label(userNameReported);
				subh.setTextSize(TypedValue.COMPLEX_UNIT_PX, subh.getTextSize() * 1.3f);
				subh.setGravity(Gravity.CENTER_HORIZONTAL);
				subh.setPadding(0, gap, 0, gap);
				layout.addView(subh);

				TextView subh2 = label(rt.rc.str(1059));
				subh2.setPadding(0, 0, 0, gap);
				layout.addView(subh2);
			}

			chkShowPassword = new CheckBox (getContext());
			// The listener runs only on later changes, so starting checked means the first uncheck
			// switches the field to hidden text.
			chkShowPassword.setChecked(true);
			chkShowPassword.setText(rt.rc.str(UCMobileRCBase.IDS_SHOW_PASSWORD));
			chkShowPassword.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// If the checkbox is checked, show the password. Otherwise, hide
					// it.
					int m = isChecked ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD;
					editNewPassword.setInputType(m);
				}
	
			});
			layout.addView(chkShowPassword);
	
			layout.addView(label(rt.rc.str (750)));
	
			editNewPassword = new UcEditText(getContext());
			editNewPassword.setSingleLine();
			editNewPassword.setGravity(Gravity.RIGHT);
			layout.addView(editNewPassword);
	
			btnLogin = new ButtonExt(a);
			btnLogin.setText(" " + rt.rc.str(UCMobileRCBase.IDS_MNU_LOGIN)  + " ");
			btnLogin.setMinimumWidth(80);
			btnLogin.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Clears the Rt flag that the ScrStartErrBanner countdown also reads, then
					// connects.
					rt.reconnectionPossible = false;
					doLogin();
				}
			});
			btnLogin.setGravity(Gravity.CENTER);
			layout.addView(btnLogin);

			ButtonExt btnExit = new ButtonExt(a);
			btnExit.setText(" " + rt.rc.str (71) + " ");
			btnExit.setMinimumWidth(80);
			btnExit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					rt.uiStackInitPush(new ScrStart(rt));
				}
			});
			btnExit.setGravity(Gravity.CENTER);
			layout.addView(btnExit);
		}

		/**
		 * The old password is not typed but taken from rt.cfg.userPassword; the new one is the
		 * field text as it stands, even when empty.
		 */
		void doLogin()
		{
			String strOldPwd = rt.cfg.userPassword;

			rt.connectChangePassword(strOldPwd, editNewPassword.getText().toString(), userNameReported);
		}

		/**
		 * Plain TextView with the given text; the caller adds it to the layout.
		 */
		TextView label(String text)
		{
			TextView result = new TextView(getContext());
			result.setText(text);
			return result;
		}
		
		/**
		 * The back key returns to ScrStart like Exit and is marked handled; other messages are
		 * left alone.
		 */
		@Override
		public void onMessage(Message message)
		{
			if (message instanceof MessageBackPressed)
			{
				((MessageBackPressed) message).ignore = true;
				message.handled = true;
				rt.uiStackInitPush(new ScrStart(rt));
			}
		}
	}

	public ScrStartPasswordChange(Rt irt, String username)
	{
		super(irt);
		// Empty string and null both become null, e.g. "" hides the name block.
		userNameReported = (username == null || username.length() <= 0) ? null : username;
	}

	@Override
	protected IView createView(ActivityMain activity)
	{
		return new Ui(activity);
	}

	@Override
	public String boundButton()
	{
		return null;
	}
}
