/*
 * Builds the app's main menu screen: a list of cells for voice messages/autoattendant, current
 * location, groups, directory, chats, call history, the call manager and, when enabled, a spatial
 * tracking notice, whose order and look follow state held in rt. Each time the screen is shown, it
 * runs a queued dial request if there is one, or else any externally posted action, and opens the
 * screen or dialer that action names. The inner Ui view is its own ListAdapter over the items
 * vector: sortCells rebuilds that vector and resets the adapter, and the message handlers redraw
 * cells on the UI thread when calls, voicemail, location or spatial tracking state change. Tapping
 * a cell opens its matching screen or dialer.
 */
package com.ralvolio.UCMobile;

import android.app.Dialog;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.base.UCCallback;
import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageCallAdded;
import com.ralvolio.UCMobile.messages.MessageCallRemoved;
import com.ralvolio.UCMobile.messages.MessageExternalAction;
import com.ralvolio.UCMobile.messages.MessageLocationChanged;
import com.ralvolio.UCMobile.messages.MessageMwiChanged;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageSpatialTrackingNotificationsControl;
import com.ralvolio.UCMobile.screens.ScrNwLocationMain;
import com.ralvolio.UCMobile.screens.ScrNwMailbox;
import com.ralvolio.UCMobile.screens.ScrNwPeople;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;

import java.util.Date;
import java.util.Vector;

//Main menu screen
public final class ScrMainMenu extends UCScreen implements MbxSearch.ICaller
	{
	/**
	 * Tag passed to both UcLog and Log for this screen's messages.
	 */
	private static final String strIdentity = "UC.ScrMainMenu";

	public ScrMainMenu(Rt rt)
		{
		super(rt);
		}
	
	/**
	 * Starts conversation when mailbox is selected
	 */
	@Override
	public void mailboxSearchResult(Vector<UCContactRuntime> mailboxList, MbxSearch mbxSearch, Object userObject, long total, int chunkSize)
		{
		// Only the first mailbox of the result is used; an empty result opens nothing.
		if (mailboxList.size() > 0)
			{
			ConversationUiFactory.tryToShow(mailboxList.get(0), rt, false, true);
			}
		}

	/**
	 * Returns an error string when the first mailbox is neither logged in nor SMS capable, and
	 * null to accept; an empty list is accepted.
	 */
	@Override
	public String mailboxSearchValidate(Vector<UCContactRuntime> mailboxList, MbxSearch mbxSearch, Object userObject, long total, int chunkSize)
		{
		if (mailboxList.size() > 0)
			{
			//Check, that mailbox is online or SMS capable
			UCContactRuntime contact = mailboxList.get(0);
			if (!contact.LoggedIn && !contact.SMS)
				{
				return rt.rc.str(597);
				}
			}
		return null;
		}
	
	@Override
	protected IView createView(ActivityMain activity)
		{
		return new Ui(activity);
		}
	
	/** Processes a command received externally (from Home screen widgets, for instance) */
	private void checkExternalActions()
		{
		// Every external action field is read into locals and cleared before dispatching, so an
		// action runs once even though this is reached from both MessageScreenShown and
		// MessageExternalAction; widgetId is also captured by the callback below.
		String action = rt.externalAction;
		if (action == null)
			{
			return;
			}
		long mailboxId = rt.externalActionParamLong;
		rt.externalActionParamLong = 0;
		int widgetId = rt.externalActionParamInt;
		rt.externalActionParamInt = 0;
		String paramString = rt.externalActionParamString;
		rt.externalActionParamString = null;
		rt.externalAction = null;
		// Each screen pushed for an external action is marked autoremove right after it is pushed.
		if ("com.ralvolio.UCMobile.ACT_GROUPS".equals(action))
			{
			ScrNwPeople scr = new ScrNwPeople(rt);
			rt.uiStackPush(scr, true);
			scr.autoremove = true;
			}
		else if ("com.ralvolio.UCMobile.ACT_WDG_SETLOC_CFG".equals(action))
			{
			ScrLocation scr = new ScrLocation(rt);
			rt.uiStackPush(scr, true);
			scr.autoremove = true;
			// Runs when the location screen returns a choice; a cancel or data that is not a
			// Cfg.LocationSetBase leaves the widget unconfigured.
			scr.configurationModeCallback = new UCCallback()
				{
				@Override
				public void ucCallback(boolean cancelled, Object pData)
					{
					if (cancelled || !(pData instanceof Cfg.LocationSetBase))
						{
						return;
						}
					Cfg.LocationWidget widget = new Cfg.LocationWidget();
					widget.copyFrom((Cfg.LocationSetBase)pData);
					// Image choice, checked in order: locationId 0 gives calendar31, a positive id
					// gives the icon of the matching location's type, a negative id with
					// availability >= 0 gives the availability icon, and otherwise a positive
					// extensionId gives its extension type icon; when nothing matches, uccm_32
					// stays. Example: locationId -1, availability 0 goes to
					// imageIdForAvailability(false).
					int imageId = R.drawable.uccm_32;
					try
						{
						if (widget.locationId == 0)
							{
							imageId = R.drawable.calendar31;
							}
						else if (widget.locationId > 0)
							{
							//Regular location
							for (int i = 0; i < rt.locations.size(); i++)
								{
								UCLocation loc = rt.locations.get(i);
								if (loc.LocationId == widget.locationId)
									{
									imageId = Rt.imageIdForLocationType(loc.LocationType);
									break;
									}
								}
							}
						else if (widget.availability >= 0)
							{
							//Availability mode
							imageId = Rt.imageIdForAvailability(widget.availability > 0);
							}
						else if (widget.extensionId > 0)
							{
							//Extension mode
							for (int i = 0; i < rt.phones.size(); i++)
								{
								UCLocationPhone phone = rt.phones.get(i);
								if (phone.PhoneAddrID == widget.extensionId)
									{
									imageId = Rt.imageIdForExtensionType(phone.ExtType);
									break;
									}
								}
							}
						}
					catch (Exception e)
						{
						//do nothing
						}
					// Any exception during the lookup keeps the image chosen so far; the widget is
					// then stored, the config saved and the home widget redrawn with the current
					// location.
					widget.imageId = imageId;
					widget.configured = true;
					rt.cfg.setWidgetLocation(widgetId, widget);
					rt.cfg.save();
					UCAppWidgetProviderSetLoc.setupWidgetSetLoc(rt, null, widgetId, rt.cfg, false, rt.currentLocation, null);
					}
				};
			}
		else if ("com.ralvolio.UCMobile.ACT_LANTALK".equals(action))
			{
			// Passing true marks the pushed chat screen autoremove.
			doLantalk(true);
			}
		else if ("com.ralvolio.UCMobile.ACT_LOCATION".equals(action))
			{
			ScrNwLocationMain scr = new ScrNwLocationMain(rt);
			rt.uiStackPush(scr, true);
			scr.autoremove = true;
			}
		else if (action.startsWith("com.ralvolio.UCMobile.ACT_MAILBOX"))
			{
			// A prefix match, so any suffix on the action is accepted; an unknown mailbox id opens
			// nothing.
			UCContactRuntime mailbox = rt.getMailboxById(mailboxId);
			if (mailbox != null)
				{
				ScrNwMailbox scr = new ScrNwMailbox(rt, mailbox);
				rt.uiStackPush(scr, true);
				scr.autoremove = true;
				}	
			}
		else if (action.startsWith("com.ralvolio.UCMobile.ACT_DIALER"))
			{
			// A non-empty parameter string becomes both the title and the extension, with extType
			// 2; otherwise the plain dial pad opens.
			if (paramString != null && paramString.length() > 0)
				{
				//Dialer destination is specified
				Dialer.DialDest dest = new Dialer.DialDest();
				dest.title = paramString;
				dest.ext = dest.title;
				dest.extType = 2;
				Dialer dlr = rt.dialer(null);
				dlr.showDialFromWithDestFormat(dest);
				}
			else
				{
				Dialer dlr = rt.dialer(null);
				dlr.showDial(true);
				}
			}
		else
			{
			// Unknown actions are only logged and, having already been cleared, are dropped.
			UcLog.i(strIdentity, "External action ignored: " + action);
			}
		}

	private void doLantalk()
		{
		doLantalk(false);
		}
	
	private void doLantalk(boolean removeAfter)
		{
		// With no conversations, a mailbox search is opened with this screen as caller, so the
		// pick returns through mailboxSearchValidate and mailboxSearchResult; otherwise the
		// conversation list opens.
		if (rt.conversations.size() == 0)
			{
			//No conversations - ask for new one
			MbxSearch scr = new MbxSearch(rt, this, rt.rc.str(409), 1, null, true);
			rt.uiStackPush(scr, true);
			if (removeAfter)
				{
				scr.autoremove = true;
				}
			}
		else
			{
			//Have conversations - show list
			ScrConversations scr = new ScrConversations(rt);
			rt.uiStackPush(scr, true);
			if (removeAfter)
				{
				scr.autoremove = true;
				}
			}
		}
		
	/** Processes messages that are posted to this screen */
	@Override
	protected void onMessage(Message pMessage)
		{
		// The base handler runs first.
		super.onMessage(pMessage);
		if (pMessage instanceof MessageScreenShown)
			{
			Dialer.DialDest dest = null;
			//If dialing was queued - perform dialing actions
			if (rt.delayedDial.size() > 0)
				{
				Log.d(strIdentity, "onMessage() Have a queued dialing");
				//Pick the first request
				synchronized (rt.delayedDial)
					{
					dest = rt.delayedDial.remove(0);
					}
				if (dest == null)
					{
					//No dial destination specified
					Log.d(strIdentity, "onMessage() Dialing: no destination specified");
					rt.dialer(null).showDial();
					}
				else
					{
					Log.d(strIdentity, "onMessage() Dialing: destination specified");
					rt.dialer(null).showDialFromWithDestFormat(dest);
					}
				}
			else
				{
				checkExternalActions();
				}
			}
		else if (pMessage instanceof MessageExternalAction)
			{
			checkExternalActions();
			}
		}

	/**
	 * The view is its own adapter over items; because the observer methods are empty, every change
	 * is applied by calling setAdapter(this) again.
	 */
	class Ui extends ScrListView implements ListAdapter, AdapterView.OnItemClickListener
		{
		LinearLayoutCell cellMwi;
		/**
		 * Null while the notice is hidden; onClickCell compares cells by reference.
		 */
		LinearLayoutCell cellSpatial = null;
		LinearLayoutCell cellLocation;
		LinearLayoutCell cellGroups;
		LinearLayoutCell cellDirectory;
		LinearLayoutCell cellLantalk;
		LinearLayoutCell cellCallHistory;
		LinearLayoutCell cellCallman;
		// List where all cells are located
		UcListView list = this;
		// Vector of cells
		Vector<LinearLayoutCell> items = new Vector<LinearLayoutCell>();
		// Dialog "idd" of the "state" one
		private int iddMwi = 0;

		public Ui(ActivityMain activity)
			{
			super(activity);

			// Padding is in pixels on all four sides.
			list.setPadding(10, 10, 10, 10);
			list.setOnItemClickListener(this);

			// fill array
			cellMwi = new LinearLayoutCell(activity, 0, rt.rc.str(UCMobileRCBase.IDS_AA), null);
			// The location and call manager cells start without text or image; setCellLocation and
			// setCellCallman fill them in from current state.
			cellLocation = new LinearLayoutCell(activity, 0, null, null);
			cellGroups = new LinearLayoutCell(activity, R.drawable.users1_50, rt.rc.str(494), null);
			cellDirectory = new LinearLayoutCell(activity, R.drawable.businessmen_50, rt.rc.str(UCMobileRCBase.IDS_SCR_DIRECTORY), null);
			cellLantalk = new LinearLayoutCell(activity, R.drawable.messages_50, rt.rc.str(UCMobileRCBase.IDS_LANTALK), null);
			cellCallHistory = new LinearLayoutCell(activity, R.drawable.scroll_dial_50, rt.rc.str(456), null);
			cellCallman = new LinearLayoutCell(activity, null, null, null);
			// Same test as in checkSpatialTrackingNotificationCell.
			if (rt.spatialTracking && !rt.cfg.suppressSpatialTrackingNotice)
				{
				cellSpatial = new LinearLayoutCell(activity, R.drawable.environment_network_50, rt.rc.str(UCMobileRCBase.IDS_SPATIALTRACKING_TITLE), null);
				}
			// Cell contents are set before sortCells builds the list and attaches the adapter.
			setCellMwi();
			setCellCallman();
			setCellLocation();
			sortCells();
			}
		
		/**
		 * Builds the state dialog for the id that showMwiInfo acquired: the dialog is registered
		 * with rt, Ui listens for its dismissal, and it holds checkboxes bound to
		 * cfg.aaAskPassword and cfg.aaShowSettings plus a dial button. Any other id gets null.
		 */
		private ActivityMain.IDialogCreator dlgCreator = new ActivityMain.IDialogCreator()
			{
			@Override
			public Dialog dialogCreatorCreate(int id)
				{
				if (id == iddMwi)
					{
					// MWI or AA state info
					dlgActive = new Dialog(getContext());
					rt.uiDialogRegister(dlgActive);
					dlgActive.setOnDismissListener(Ui.this);
					dlgActive.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
					ScrollView scroll = new ScrollView(getContext());
					LinearLayout layout = new LinearLayout(getContext());
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(activity.screenWidth / 20, 8, activity.screenWidth / 20, 8);
					if (id == iddMwi)
						{
						//Voice messages and autoattendant
						iddMwi = 0;
						// iddMwi was cleared just above as the dialog is built, so the next
						// showMwiInfo call acquires a fresh id.
						final CheckBox chkAaAskPassword = new CheckBox(getContext());
						final CheckBox chkAaShowScreen = new CheckBox(getContext());
						final UcEditText edtAaNumber = null;
						ButtonExt btnCall = new ButtonExt(getContext());
						//Top caption: voice messages
						if (rt.mwi)
							{
							// The voice message notes and a spacer line appear only while a
							// message is waiting.
							TextView txtNewVoicemail = new TextView(getContext());
							txtNewVoicemail.setText(rt.rc.str(UCMobileRCBase.IDS_MWI_NOTES));
							layout.addView(txtNewVoicemail);
							//Empty line
							TextView txtDontKnowHowToAddEmptyLineInAndroid = new TextView(getContext());
							txtDontKnowHowToAddEmptyLineInAndroid.setText(" ");
							layout.addView(txtDontKnowHowToAddEmptyLineInAndroid);
							}
						chkAaAskPassword.setText(rt.rc.str(UCMobileRCBase.IDS_AA_ASK_PASSWORD));
						chkAaAskPassword.setChecked(rt.cfg.aaAskPassword);
						layout.addView(chkAaAskPassword);
						TextView txtOr = new TextView(getContext());
						txtOr.setText(rt.rc.str(UCMobileRCBase.IDS_AA_ASK_PASSWORD_NOTES));
						layout.addView(txtOr);
						chkAaShowScreen.setText(rt.rc.str(UCMobileRCBase.IDS_SHOW_SETTINGS));
						chkAaShowScreen.setChecked(rt.cfg.aaShowSettings);
						layout.addView(chkAaShowScreen);
						TextView txtDontKnowHowToAddEmptyLineInAndroid = new TextView(getContext());
						txtDontKnowHowToAddEmptyLineInAndroid.setText(rt.rc.str(UCMobileRCBase.IDS_SHOW_AA_SETTINGS_NOTES));
						layout.addView(txtDontKnowHowToAddEmptyLineInAndroid);
						//Call button
						btnCall.setText(rt.rc.str(UCMobileRCBase.IDS_DIAL));
						btnCall.setOnClickListener(new android.view.View.OnClickListener()
							{
							@Override
							public void onClick(View v)
								{
								// The dialog is closed first, then both checkbox states are copied
								// into cfg and saved before dialing; when a number editor is
								// present, only a non-empty saved number is dialed.
								dlgActive.cancel();
								dlgActive = null;
								//Save parameters
								if (chkAaAskPassword != null)
									{
									rt.cfg.aaAskPassword = chkAaAskPassword.isChecked();
									}
								if (chkAaShowScreen != null)
									{
									rt.cfg.aaShowSettings = chkAaShowScreen.isChecked();
									}
								if (edtAaNumber != null)
									{
									rt.cfg.aaNumber = edtAaNumber.getText().toString().trim();
									}
								rt.cfg.save();
								if (edtAaNumber != null)
									{
									if (rt.cfg.aaNumber.length() > 0)
										{
										dialVoiceMail(rt.cfg.aaNumber);
										}
									}
								else
									{									
									dialVoiceMail(null);
									}
								}
							});
						layout.addView(btnCall);
						dlgActive.setContentView(scroll);
						scroll.addView(layout);
						// The title is str(421) while a message is waiting and str(UCMobileRCBase.IDS_AA) otherwise.
						dlgActive.setTitle(rt.rc.str(rt.mwi ? 421 : UCMobileRCBase.IDS_AA));
						return dlgActive;
						}
					return dlgActive;
					}
				return null;
				}
			};
		
		/**
		 * A non-empty argument dials the extension read from rt.cfg.aaNumber, with its type
		 * detected from it; otherwise the destination gets the fixed extType 99.
		 */
		private void dialVoiceMail(String autoattendantNumber)
			{
			Dialer.DialDest dest = new Dialer.DialDest();
			dest.title = rt.rc.str(UCMobileRCBase.IDS_AA);
			if (autoattendantNumber != null && autoattendantNumber.length() > 0)
				{
				dest.ext = rt.cfg.aaNumber;
				dest.extTypeDetect();
				}
			else
				{
				dest.extType = 99;
				}
			Dialer dialer = rt.dialer(activity);
			dialer.showDialFrom(dest);
			}
		
		/**
		 * The list is rebuilt from scratch and then reattached. Example: mwi true and location
		 * known gives Mwi, Location, Groups, Directory, Lantalk, CallHistory, Callman, then
		 * Spatial if present; mwi false and no location gives Groups, Directory, Lantalk,
		 * CallHistory, Callman, Mwi.
		 */
		private void sortCells()
			{
			/*
			 * Show things in that order: - Mailbox waiting (if waiting)
			 * - Location (if available) - Others
			 */
			items.removeAllElements();
			if (rt.mwi)
				{
				items.add(cellMwi);
				}
			if (Rt.rt != null && rt.currentLocation != null)
				{
				items.add(cellLocation);
				}
			items.add(cellGroups);
			items.add(cellDirectory);
			items.add(cellLantalk);
			items.add(cellCallHistory);
			items.add(cellCallman);
			//Add cellMwi to the end if it's not shown at the top
			if (!rt.mwi)
				{
				items.add(cellMwi);
				}
			if (cellSpatial != null)
				{
				items.add(cellSpatial);
				}
			// Refresh the list
			list.setAdapter(this);
			}

		/** Shows "state" dialog (mwi/aa) */
		private void showMwiInfo()
			{
			// With aaShowSettings off, the dialog is skipped and voice mail is dialed at once.
			if (rt.cfg.aaShowSettings)
				{
				// A non-zero id means a dialog is already pending, so a second tap is ignored.
				if (iddMwi != 0)
					{
					return;
					}
				// The acquired id links showDialog to dlgCreator, which compares it with iddMwi.
				iddMwi = activity.acquireIdd("ScrMainMenu.showMwiInfo", dlgCreator);
				activity.showDialog(iddMwi);
				}
			else
				{
				dialVoiceMail(null);
				}
			}
		
		// ListAdapter
		public boolean areAllItemsEnabled()
			{
			return true;
			}

		public boolean isEmpty()
			{
			// items always holds at least six cells, because the Mwi cell is added either first or
			// last.
			return false;
			}

		public boolean isEnabled(int position)
			{
			return true;
			}

		public int getCount()
			{
			// sortCells leaves the location cell out of items unless it is known
			return items.size();
			}

		/**
		 * Returns the cell view itself, the same object getView gives.
		 */
		public Object getItem(int position)
			{
			// This function is not called by getView(),
			// We'll return the fastest, most efficient solution in this case
			return getView(position, null, null);
			}

		/**
		 * Ids follow each cell object's hashCode, and hasStableIds reports false.
		 */
		public long getItemId(int position)
			{
			Object item = getItem(position);
			return item.hashCode();
			}

		public int getItemViewType(int position)
			{
			return 0;
			}

		/**
		 * convertView is ignored; each position always returns its one prebuilt cell.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
			{
			// Return the cell from the vectors. Most likely - that simple.
			View o = items.elementAt(position);
			return o;
			}

		public int getViewTypeCount()
			{
			return 1;
			}

		public boolean hasStableIds()
			{
			return false;
			}

		/**
		 * Never stores the observer, so refreshes rely on setAdapter(this).
		 */
		public void registerDataSetObserver(DataSetObserver observer)
			{
			}

		public void unregisterDataSetObserver(DataSetObserver observer)
			{
			}

		/**
		 * When the notice should show, a new cell is created and appended to the end; otherwise
		 * the current cell is removed and the field cleared, so it no longer matches in
		 * onClickCell. sortCells also appends cellSpatial last while it is non-null.
		 */
		private void checkSpatialTrackingNotificationCell()
			{
			if (rt.spatialTracking && !rt.cfg.suppressSpatialTrackingNotice)
				{
				cellSpatial = new LinearLayoutCell(activity, R.drawable.environment_network_50, rt.rc.str(UCMobileRCBase.IDS_SPATIALTRACKING_TITLE), null);
				
				items.add(cellSpatial);
				list.setAdapter(this);
				}
			else
				{
				items.removeElement(cellSpatial);
				cellSpatial = null;
				list.setAdapter(this);
				}
			}
		
		// Handles messages posted to this view
		@Override
		public void onMessage(Message pMessage)
			{
			super.onMessage(pMessage);
			// Messages already handled by the base view are skipped.
			if (pMessage.handled)
				{
				return;
				}
			// Call added
			if (pMessage instanceof MessageCallAdded)
				{
				// If first call is added (to empty list) or second call is
				// added - update cell
				int cnt = rt.callman.callsGetCount();
				// The call cell text differs only for 0, 1 and 2 or more calls, so only those
				// boundaries redraw it; a third call added gives 3 and keeps the same title.
				if (cnt == 1 || cnt == 2)
					{
					// Cell views are changed only through runOnUiThread.
					activity.runOnUiThread(new Runnable()
						{
						public void run()
							{
							setCellCallman();
							}
						});
					}
				}
			// Spatial tracking notification visibility changed
			else if (pMessage instanceof MessageSpatialTrackingNotificationsControl)
				{
				// Reset notification cell
				activity.runOnUiThread(new Runnable()
					{
					public void run()
						{
						checkSpatialTrackingNotificationCell();
						}
					});
				}
			else if (pMessage instanceof MessageCallRemoved)
				{
				// If last call was removed (list becomes empty or only one
				// remaining) - update cell
				int cnt = rt.callman.callsGetCount();
				if (cnt == 0 || cnt == 1)
					{
					activity.runOnUiThread(new Runnable()
						{
						public void run()
							{
							setCellCallman();
							}
						});
					}
				}
			// Mwi changed
			else if (pMessage instanceof MessageMwiChanged)
				{
				// Reload mwi cell
				activity.runOnUiThread(new Runnable()
					{
					public void run()
						{
						// A change in mwi moves the Mwi cell between top and bottom, so the list
						// is sorted again after the image is redrawn.
						setCellMwi();
						sortCells();
						}
					});
				}
			// Location changed
			else if (pMessage instanceof MessageLocationChanged)
				{
				// Reset my current location; the location cell is shown only while it is known, so
				// the list is re-sorted.
				activity.runOnUiThread(new Runnable()
					{
					public void run()
						{
						setCellLocation();
						sortCells();
						}
					});
				}
			// Option menu is requested
			else if (pMessage instanceof MessageOptionMenu)
				{
				// Adds About, Settings and Logout items; About and Settings push their screens
				// with false, and Logout disconnects rt.
				MessageOptionMenu mm = (MessageOptionMenu) pMessage;
				mm.menu.add(rt.rc.str(UCMobileRCBase.IDS_MNU_ABOUT)).setIcon(R.drawable.about)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
							{
							public boolean onMenuItemClick(MenuItem item)
								{
								rt.uiStackPush(new ScrAbout(rt), false);
								return true;
								}
							});
				mm.menu.add(rt.rc.str(UCMobileRCBase.IDS_SETTINGS)).setIcon(R.drawable.preferences)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
							{
							public boolean onMenuItemClick(MenuItem item)
								{
								// Run settings screen
								rt.uiStackPush(new ScrSettings(rt, ScrSettings.SettingsSet.All), false);
								return true;
								}
							});
				mm.menu.add(rt.rc.str(UCMobileRCBase.IDS_MNU_LOGOUT)).setIcon(R.drawable.plug_delete)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
							{
							public boolean onMenuItemClick(MenuItem item)
								{
								rt.disconnect();
								return true;
								}
							});
				}
			}

		// OnItemClickListener
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			//Remember, what is pressed
			list.rememberPressed(view);
			
			// The pressed view is remembered even when it is not a cell.
			if (!(view instanceof LinearLayoutCell))
				{
				return;
				}
			
			onClickCell((LinearLayoutCell)view);
			}

		private void onClickCell(LinearLayoutCell cell)
			{
			// Cells are matched by reference against the fields; a removed spatial cell matches
			// nothing.
			if (cell == cellMwi)
				{
				showMwiInfo();
				}
			else if (cell == cellSpatial)
				{
				rt.showSpatialTrackingNotice(true);
				}
			else if (cell == cellLocation)
				{
				rt.uiStackPush(new ScrLocation(rt), true);
				}
			else if (cell == cellGroups)
				{
				rt.uiStackPush(new ScrGroups(rt), true);
				}
			else if (cell == cellDirectory)
				{
				rt.uiStackPush(new ScrDirectory(rt), true);
				}
			else if (cell == cellLantalk)
				{
				doLantalk();
				}
			else if (cell == cellCallHistory)
				{
				rt.uiStackPush(new ScrCallHistory(rt), true);
				}
			else if (cell == cellCallman)
				{
				doCallman();
				}
			}
		
		private void doCallman()
			{
			// With no calls, the dial pad opens; otherwise the call manager screen opens.
			boolean noActiveCalls = rt.callman.callsGetCount() == 0;
			if (noActiveCalls)
				{
				rt.dialer(activity).showDial();
				}
			else
				{
				rt.uiStackPush(new ScrCallMan(rt), true);
				}
			}

		private void setCellLocation()
			{
			// An unknown location gets a placeholder image and text, though sortCells leaves the
			// cell out in that case.
			if (rt.currentLocation == null)
				{
				cellLocation.imageview.setImageResource(R.drawable.unknown_50);
				cellLocation.textview.setText("...");
				return;
				}
			// Text is "name (ext)" plus an optional suffix. Example: name Office, ext 201 and
			// LPT_UNTIL_CHANGE give "Office (201), " plus the until-change string, with the lock2
			// overlay.
			String cellLocationText = rt.currentLocation.LocationName + " (" + rt.currentLocation.Ext + ")";
			int overlayImage = 0;
			// In follow mode, only the plain current location image is set, with no overlay or
			// suffix.
			if (rt.currentLocation.LocFollowCurrent)
				{
				//In follow mode
				cellLocation.imageview.setImageResource(rt.imageIdForCurrentLocation());
				}
			else
				{
				switch (rt.currentLocation.Till)
					{
					case UCCurrentLocation.LPT_UNTIL_CHANGE:
						overlayImage = R.drawable.lock2;
						cellLocationText += ", " + rt.rc.str(UCMobileRCBase.IDS_LOC_UNTILCHANGE);
						break;
					case UCCurrentLocation.LPT_UNTIL_SCHEDULED:
						overlayImage = R.drawable.date_time;
						cellLocationText += ", " + rt.rc.str(UCMobileRCBase.IDS_LOC_UNTILSCHED);
						break;
					case UCCurrentLocation.LPT_UNTIL_DATE:
						// The stored UC date string is parsed, then shifted to local time by umst
						// before formatting.
						Date tillDate = StringExt.UCDateToDate(rt.currentLocation.Time, false);
						tillDate = rt.umst.timeLocal(tillDate);
						cellLocationText += ", " + rt.rc.str(UCMobileRCBase.IDS_LOC_TILLTIME) + " " + Rt.formatDate(rt.rc, tillDate);
						overlayImage = R.drawable.alarmclock;
						break;
					}
				// Any other Till value keeps overlayImage 0 and adds no suffix.
				Bitmap bmpOut = Rt.bitmapMerged(getContext(), rt.imageIdForCurrentLocation(), overlayImage);
				cellLocation.imageview.setImageBitmap(bmpOut);
				}
			cellLocation.textview.setText(cellLocationText);
			// Light gray marks an available location; Rt.ColorUnavailable marks the rest.
			cellLocation.textview.setTextColor(rt.currentLocation.Available ? Color.LTGRAY : Rt.ColorUnavailable);
			}

		//Redraw voice messages cell
		private void setCellMwi()
			{
			// Only the image changes here; the text was fixed in the constructor, and a red LED
			// overlay marks a waiting message.
			if (rt.mwi)
				{
				//There is a message
				Bitmap bmpOut = Rt.bitmapMerged(getContext(), R.drawable.autoattendant_50, R.drawable.led_red_24);
				cellMwi.imageview.setImageBitmap(bmpOut);
				}
			else
				{
				//No message waiting
				cellMwi.imageview.setImageResource(R.drawable.autoattendant_50);
				}
			}

		private void setCellCallman()
			{
			// Example: one call with an empty remoteName and ext 305 shows IDS_CALL_WITH followed
			// by 305. Any exception while reading the call falls back to the call manager title.
			int cnt = rt.callman.callsGetCount();
			String s = null;
			try
				{
				switch (cnt)
					{
					case 0:
						s = rt.rc.str(UCMobileRCBase.IDS_SCR_DIALNO);
						break;
					case 1:
						{
						CallMan.Call call = rt.callman.callsGetAt(0);
						String what = call.remoteName != null && call.remoteName.length() > 0 ? call.remoteName : call.remotePhone.ext;
						s = rt.rc.str(UCMobileRCBase.IDS_CALL_WITH) + what;
						break;
						}
					default:
						{
						s = rt.rc.str(UCMobileRCBase.IDS_CALLMAN_TITLE);
						break;
						}
					}
				cellCallman.textview.setText(s);
				}
			catch (Exception e)
				{
				cellCallman.textview.setText(rt.rc.str(UCMobileRCBase.IDS_CALLMAN_TITLE));
				}
			// The image depends only on whether any call exists.
			cellCallman.imageview.setImageResource(cnt == 0 ? R.drawable.mobilephone2_50 : R.drawable.remote_dial_50);
			}
		}
	}
