/*
 * Shows the start screen, where the user enters login details and connects to the server. The
 * inner Ui builds either a read-only summary of the stored login and server or an editable form.
 * Which one is chosen by the readonly flag, and construct() rebuilds the whole layout from rt.cfg
 * each time that flag is switched. The login button runs doLogin, which in form mode copies the
 * fields back into rt.cfg and saves them, then requests a banner check and connects. The screen
 * also connects at once when it is shown and a reconnection was requested, and it fills the
 * options menu with about, change, settings and language entries.
 */
package com.ralvolio.UCMobile;

import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.ui.UiRef;

import java.util.Vector;

class ScrStart extends UCScreen {

	private static final String strIdentity = "UC.ScrStart";

	public ScrStart(Rt rt) {
		super(rt);
	}

	@Override
	public void onMessage(Message m) {
		super.onMessage(m);

		if (m instanceof MessageScreenShown && rt.reconnectionRequested) {
			// The flag is cleared before connecting, so a later shown message does not trigger a
			// second connect.
			rt.reconnectionRequested = false;
			Log.w(strIdentity, "Instant reconnection");
			rt.connect();
		}
	}

	@Override
	protected UCScreen.IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	/**
	 * No button is bound to this screen.
	 */
	@Override
	public String boundButton() {
		return null;
	}

	class Ui extends ScrScrollView {
		TextView labelAccounts;
		Spinner spinnerAccounts;

		TextView labelMailbox;
		UcEditText editMailbox;
		TextView labelPassword;
		UcEditText editPassword;

		TextView labelServer;
		UcEditText editServer;

		TextView labelPort;
		UcEditText editPort;

		ButtonExt btnLogin;
		ButtonExt btnDiscover;

		/**
		 * readonly selects which layout construct builds; in read-only mode doLogin also skips
		 * copying fields into rt.cfg.
		 */
		boolean readonly;

		public Ui(ActivityMain activity) {
			super(activity, true);

			// 20 units are scaled by display density for the left, top and right padding; the
			// bottom stays 0.
			int scaledPadding = (int) (activity.density() * 20);
			layout.setPadding(scaledPadding, scaledPadding, scaledPadding, 0);

			readonly = false;
			construct();
		}

		/**
		 * An empty horizontal row whose minimum height makes a vertical gap between groups of
		 * controls.
		 */
		private LinearLayout addPlaceholder(int height) {
			LinearLayout placeholder = new LinearLayout(activity);
			placeholder.setOrientation(LinearLayout.HORIZONTAL);
			placeholder.setMinimumHeight(height);
			layout.addView(placeholder);

			return placeholder;
		}

		private void construct() {
			// All views are removed, so every rebuild starts from an empty layout; btnLogin is
			// recreated below and added last in either branch.
			layout.removeAllViews();

			btnLogin = new ButtonExt(activity);

			if (readonly) {
				TextViewExt version = new TextViewExt(activity);
				version.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 50));
				version.setMinimumHeight(50);
				version.setText(rt.rc.str(UCMobileRCBase.IDS_ANDROID_START_SCREEN_TIP));
				version.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				layout.addView(version);

				addPlaceholder(20);

				View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tag tells the cells apart: 1 is the server cell, which focuses the
						// server field after switching to the form, and anything else focuses the
						// mailbox field if it is visible (it is hidden under SSO).
						int iItem = ((Integer) v.getTag()).intValue();

						readonly = false;
						construct();

						boolean bFocusServer = (iItem == 1);

						if (bFocusServer) {
							editServer.requestFocus();
						} else {
							if (editMailbox.getVisibility() == View.VISIBLE) {
								editMailbox.requestFocus();
							}
						}
					}
				};

				// SSO shows fixed resource text 909; otherwise the mailbox and company are joined
				// with "@" when a company is set, e.g. "100" and "5" give "100@5", else the
				// mailbox is shown alone.
				String loginText = rt.cfg.useSso ? rt.rc.str(909) : ((rt.cfg.userCompany != null && rt.cfg.userCompany
						.length() > 0) ? rt.cfg.userMailbox + "@" + rt.cfg.userCompany : rt.cfg.userMailbox);

				LinearLayoutCell llcLogin = new LinearLayoutCell(activity, R.drawable.user1_50, loginText, null);
				llcLogin.setTag(Integer.valueOf(0));
				llcLogin.textview.setTypeface(llcLogin.textview.getTypeface(), Typeface.BOLD);
				llcLogin.setOnClickListener(listener);
				layout.addView(llcLogin);

				// The server is shown as host:port from the stored config.
				String serverText = rt.cfg.umstServer + ":" + Integer.toString(rt.cfg.umstPort);
				LinearLayoutCell llcServer = new LinearLayoutCell(activity, R.drawable.server_50, serverText, null);
				llcServer.setTag(Integer.valueOf(1));
				llcServer.textview.setTypeface(llcServer.textview.getTypeface(), Typeface.BOLD);
				llcServer.setOnClickListener(listener);
				layout.addView(llcServer);

				addPlaceholder(20);
				layout.addView(btnLogin);
			} else {
				setupAccountSpinner();

				labelMailbox = createLabel(rt.rc.str(UCMobileRCBase.IDS_CFG_MAILBOX));
				// Mailbox and company share one field as mailbox@company; doLogin splits them back
				// with splitMailboxAndCompany.
				editMailbox = createEdit(combineCompanyAndMailbox(), false, false);

				labelPassword = createLabel(rt.rc.str(UCMobileRCBase.IDS_CFG_PASSWORD));
				editPassword = createEdit(rt.cfg.userPassword, true, false);

				addPlaceholder(20);

				labelServer = createLabel(rt.rc.str(UCMobileRCBase.IDS_CFG_SERVER));

				RelativeLayout relativeLayout = new RelativeLayout(activity);
				relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				layout.addView(relativeLayout);

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The server field sits on the left and stretches up to the discover button, which
				// is pinned to the right.
				layoutParams.alignWithParent = true;
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams.addRule(RelativeLayout.ALIGN_BASELINE);
				layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.btnSend);
				editServer = createEdit(relativeLayout, rt.cfg.umstServer, false, false);
				editServer.setLayoutParams(layoutParams);

				btnDiscover = new ButtonExt(activity);
				layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_BASELINE);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				btnDiscover.setLayoutParams(layoutParams);
				// This id must be set because the server field's LEFT_OF rule refers to it.
				btnDiscover.setId(R.id.btnSend);
				btnDiscover.setText(rt.rc.str(1057));
				relativeLayout.addView(btnDiscover);

				labelPort = createLabel(rt.rc.str(UCMobileRCBase.IDS_CFG_PORT));
				editPort = createEdit(Integer.toString(rt.cfg.umstPort), false, true);

				addPlaceholder(20);
				layout.addView(btnLogin);
			}

			btnLogin.setText(rt.rc.str(UCMobileRCBase.IDS_MNU_LOGIN));
			btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rt.reconnectionPossible = false;
					doLogin();
				}
			});
		}

		/**
		 * True only when the server is non-empty, the port is positive, and the mailbox and
		 * password are non-empty.
		 */
		boolean configured() {
			return rt.cfg.umstServer != null && rt.cfg.umstServer.length() > 0 && rt.cfg.umstPort > 0
					&& rt.cfg.userMailbox != null && rt.cfg.userMailbox.length() > 0 && rt.cfg.userPassword != null
					&& rt.cfg.userPassword.length() > 0;
		}

		private void setupAccountSpinner() {
			// built is true only while labelAccounts is null; later calls reuse the existing
			// spinner and only replace its adapter and selection.
			boolean built = labelAccounts == null;
			if (built) {
				labelAccounts = createLabel(rt.rc.str(907));
				spinnerAccounts = createSpinner();
			}

			// Option 0 (text 908) is mailbox and password sign-in, and option 1 (text 909) is SSO,
			// matching cfg.useSso and doLogin's position > 0 test.
			Vector<String> strings = new Vector<String>();
			strings.add(rt.rc.str(908));
			strings.add(rt.rc.str(909));

			String[] listSignInOptions = new String[strings.size()];
			strings.toArray(listSignInOptions);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
					listSignInOptions);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAccounts.setAdapter(adapter);

			if (built) {
				spinnerAccounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Position 0 shows the mailbox and password inputs and SSO hides them; the
						// discover button is hidden in both cases.
						boolean showInput = position <= 0;
						labelMailbox.setVisibility(showInput ? View.VISIBLE : View.GONE);
						editMailbox.setVisibility(showInput ? View.VISIBLE : View.GONE);
						btnDiscover.setVisibility(View.GONE);
						labelPassword.setVisibility(showInput ? View.VISIBLE : View.GONE);
						editPassword.setVisibility(showInput ? View.VISIBLE : View.GONE);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						try {
							((Spinner) parent).setSelection(0);
						} catch (Exception e) {
						}
					}
				});
			}

			// Selecting the stored option lets the selection listener show or hide the inputs to
			// match.
			spinnerAccounts.setSelection(rt.cfg.useSso ? 1 : 0);
		}

		private void doLogin() {
			UiRef.hideKeyboard(this);

			// In read-only mode the stored config is used unchanged for the connection.
			if (!readonly) {
				if (editServer != null && editPort != null) {
					rt.cfg.umstServer = editServer.getText().toString().trim();
					try {
						// An unparsable port is ignored, and the previous umstPort is kept.
						rt.cfg.umstPort = Integer.parseInt(editPort.getText().toString().trim());
					} catch (Exception e) {
						// bad port?
					}
				}
				rt.cfg.useSso = spinnerAccounts.getSelectedItemPosition() > 0;

				String[] mbxAndCompany = splitMailboxAndCompany();
				rt.cfg.userMailbox = mbxAndCompany[0];
				rt.cfg.userCompany = mbxAndCompany[1];
				Log.d(strIdentity, "Mbx/company: " + rt.cfg.userMailbox + "/" + rt.cfg.userCompany);
				rt.cfg.userPassword = editPassword.getText().toString().trim();

				// The edited values are saved before connecting.
				rt.cfg.save();
			}

			rt.requestBannerCheck(true);
			rt.connect();
		}

		private String combineCompanyAndMailbox() {
			// Nulls count as empty, e.g. mailbox "100" with company "" gives "100", and with
			// company "7" gives "100@7".
			String company = rt.cfg.userCompany == null ? "" : rt.cfg.userCompany;
			String mailbox = rt.cfg.userMailbox == null ? "" : rt.cfg.userMailbox;
			return company.length() == 0 ? mailbox : mailbox + "@" + company;
		}

		private String[] splitMailboxAndCompany() {
			String value = editMailbox.getText().toString().trim();
			Log.d(strIdentity, "splitMailboxAndCompany() Value: " + value);
			// The split is at the first '@'. The text after it becomes the company only when
			// Convert.tryParseInt returns non-null for it; otherwise the whole value is kept as
			// the mailbox and the company is left empty.
			int atIndex = value.indexOf('@');
			Log.d(strIdentity, "splitMailboxAndCompany() Index: " + String.valueOf(atIndex));
			if (atIndex >= 0) {
				String company = value.substring(atIndex + 1);
				String mbx = value.substring(0, atIndex);
				Log.d(strIdentity, "splitMailboxAndCompany() Mbx/cmp " + mbx + "/" + company);
				Integer tmp = Convert.tryParseInt(company, null);
				if (tmp != null) {
					return new String[] { mbx, company };
				} else {
					Log.d(strIdentity, "splitMailboxAndCompany() Company is not a number, so mailbox is: " + value);
				}
			}

			return new String[] { value, "" };
		}

		private TextView createLabel(String text) {
			TextView label = new TextView(activity);
			label.setText(text);
			layout.addView(label);
			return label;
		}

		private Spinner createSpinner() {
			Spinner spinner = new Spinner(activity);
			layout.addView(spinner);
			return spinner;
		}

		private UcEditText createEdit(String text, boolean isPassword, boolean isNumeric) {
			return createEdit(layout, text, isPassword, isNumeric);
		}

		/**
		 * A password field hides its text and, when numeric too, accepts only digits. A plain
		 * numeric field gets a number keyboard, and all other fields get an email-address
		 * keyboard. Every field is single-line and right-aligned.
		 */
		private UcEditText createEdit(ViewGroup layout, String text, boolean isPassword, boolean isNumeric) {
			UcEditText edit = new UcEditText(activity);
			edit.setSingleLine();
			if (isPassword) {
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				if (isNumeric) {
					edit.setKeyListener(new DigitsKeyListener());
				}
			} else {
				if (isNumeric)
					edit.setInputType(InputType.TYPE_CLASS_NUMBER);
				else
					edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}
			edit.setText(text);
			edit.setGravity(Gravity.RIGHT);
			layout.addView(edit);
			return edit;
		}

		@Override
		public void onMessage(Message m) {
			super.onMessage(m);

			// A message already handled by the base class is not processed again here.
			if (m.handled) {
				return;
			}

			if (m instanceof MessageScreenShown) {
				// nothing to do when the screen is shown
			} else if (m instanceof MessageOptionMenu) {
				MessageOptionMenu mom = (MessageOptionMenu) m;
				mom.menu.add(rt.rc.str(UCMobileRCBase.IDS_MNU_ABOUT)).setIcon(R.drawable.about)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(android.view.MenuItem item) {
								rt.uiStackPush(new ScrAbout(rt), false);
								return true;
							}
						});
				// The change entry appears only in read-only mode, and it switches the screen to
				// the editable form.
				if (readonly) {
					mom.menu.add(rt.rc.str(UCMobileRCBase.IDS_CHANGE)).setIcon(R.drawable.edit)
							.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(android.view.MenuItem item) {
									readonly = false;
									construct();
									return true;
								}
							});
				}
				mom.menu.add(rt.rc.str(UCMobileRCBase.IDS_SETTINGS)).setIcon(R.drawable.preferences)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								rt.uiStackPush(new ScrSettings(rt, ScrSettings.SettingsSet.StartScreen), false);
								return true;
							}
						});
				mom.menu.add(rt.rc.str(UCMobileRCBase.IDS_LANGUAGE)).setIcon(R.drawable.earth)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								rt.uiStackPush(new ScrLanguage(rt), false);
								return true;
							}
						});
			}
		}
	}
}
