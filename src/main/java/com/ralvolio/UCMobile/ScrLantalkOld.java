/*
 * A chat screen for one mailbox conversation: the inner Ui binds a text field, a send button and a
 * message list to the conversation's message list, acting as the list's own adapter. Text and
 * location messages are sent through rt.umst.UCSendLanTalk, appended to the conversation and
 * announced with MessageConversationUpdated. That message, like the others routed into
 * Ui.onMessage, makes the list re-bind, so the list only refreshes through this message flow.
 * Mailbox state changes enable or disable sending, and a confirmation dialog guards location
 * sharing.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Location;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvolio.UCMobile.chats.Conversation;
import com.ralvolio.UCMobile.chats.ConversationDestinationMailbox;
import com.ralvolio.UCMobile.chats.ConversationMessage;
import com.ralvolio.UCMobile.chats.ConversationMessageLantalkOutgoing;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageConversationUiLookup;
import com.ralvolio.UCMobile.messages.MessageConversationUpdated;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ui.UiRef;

class ScrLantalkOld extends UCScreen {
	Conversation conversation;
	public ScrLantalkOld(Rt rt, Conversation conversation) {
		super(rt);
		this.conversation = conversation;
	}
	
	@Override
	public String title() {
		return conversation.dest.toString();
	}
	
	@Override
	public void onMessage(Message message) {
		super.onMessage(message);
		// Claims the lookup for this screen when it asks for this exact conversation object, or
		// when it carries a mailbox number equal to this conversation's mailbox.
		if (message instanceof MessageConversationUiLookup) {
			MessageConversationUiLookup mclu = (MessageConversationUiLookup) message;
			if (mclu.conversation == conversation ) {
				mclu.screen = this;
			} else if (mclu.mailboxNo!=null && mclu.mailboxNo.equals(mbx().Mailbox)) {
				mclu.screen = this;
			}
		}
	}
	
	/**
	 * Packs the two flags that affect the UI into one number: LoggedIn adds 1 and SMS adds 4, so a
	 * logged-in mailbox with SMS gives 5 and one with neither gives 0.
	 */
	long getStateHash(UCContactRuntime mbx) {
		return (mbx.LoggedIn ? 0x01 : 0) +
				(mbx.SMS ? 0x04 : 0 ) ;
	}
	
	Conversation conv() {
		return conversation;
	}
	
	/**
	 * Casts without a check, so the conversation's destination is expected to be a mailbox
	 * destination.
	 */
	ConversationDestinationMailbox destMbx() {
		return (ConversationDestinationMailbox) conv().dest;
	}
	
	UCContactRuntime mbx() {
		return destMbx().mbx;
	}
	
	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}
	
	class Ui implements DialogInterface.OnDismissListener, ListAdapter, TextView.OnEditorActionListener, View.OnClickListener, View.OnKeyListener, IViewXml, IView, AdapterView.OnItemClickListener, LocationPuller.IResult {
		EditText text;
		ListView list;
		Button buttonSend;
		ActivityMain activity;
		

		public Ui(ActivityMain activity) {
			this.activity = activity;
		}

		public void setView(ActivityMain activity) {
			activity.setContentView(R.layout.lantalk_conv_);
			// Records this mailbox in the recent list each time the view is built, using its
			// number, display string and ID.
			rt.cfg.recentMailboxes.updateRecentItem(destMbx().mbx.Mailbox, destMbx().mbx.toString(), destMbx().mbx.MailboxID);
			
			text = (EditText) activity.findViewById(R.id.textToSend);
			// Restores any draft text kept on the conversation.
			text.setText(conversation.inputText);
			text.setOnKeyListener(this);
			text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEND)
						doSend();
					// Returning false lets the editor go on with its default handling after the
					// send.
					return false;
				}
			});
			text.setImeOptions(EditorInfo.IME_ACTION_SEND);
			
			
			
			list = (ListView) activity.findViewById(R.id.listMessageView);
			list.setAdapter(this);
			list.setOnItemClickListener(this);
			// Always-scroll transcript mode together with stacking from the bottom keeps the
			// newest message in view as items are added.
			list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			list.setStackFromBottom(true);
			
			buttonSend = (Button) activity.findViewById(R.id.btnSend);
			buttonSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doSend();
				}
			});
			setUi();
			
			text.requestFocus();
			UiRef.startEdit(text); 
		}

		@Override
		public void onClick(View v) {
			if (v == buttonSend)
				doSend();
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction()==KeyEvent.ACTION_DOWN && (keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_ENTER)) {
				doSend();
				return true;
			}
			return false;
		}
		
		private void prepareLocation() {
			long timeLastKnown = rt.locLastAccuredTime;
			Location loc = rt.locLastAccured;
			// A cached fix older than 70000 ms (70 s) is discarded: a fix taken at T and read at
			// T+80000 is dropped and a fresh one is requested.
			if (loc != null && System.currentTimeMillis() - timeLastKnown > 70000)
				loc = null; //too old!
			if (loc!=null) {
				doSendLocation(loc);
			} else {
				try {
					LocationPuller pull = new LocationPuller(activity, rt, this);
					// On a successful start the result arrives later in onLocationPullerResult, so
					// nothing more is done here.
					if (pull.start())
						return;
					//failed to handle it
					rt.ntf().showToast(false, rt.rc.str(UCMobileRCBase.IDS_GEO_DETECT_ERR), R.drawable.error_48);
				} catch (Exception ex) {}
			}
			// Reached with loc still null when the puller did not start or threw, so the details
			// toast follows any earlier error toast.
			if (loc==null) {
				rt.ntf().showToast(false, rt.rc.str(UCMobileRCBase.IDS_GEO_DETECT_ERR_DETAILS), R.drawable.error_48);
				return;
			}
		}

		private void doSendLocation(Location loc) {
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();

			Conversation curConv = conv();
			ConversationMessageLantalkOutgoing cm = new ConversationMessageLantalkOutgoing(rt);
			cm.otherParty = mbx().getFriendlyName(); 
			cm.smsUsed = false;
			// Location messages never go over SMS, whatever the user's SMS switch says.
			cm.setGeo(latitude, longitude);
			// The locally stored message shows a fixed resource text, while the wire payload is
			// built by getGeoMessage.
			cm.text = rt.rc.str(UCMobileRCBase.IDS_GEO_SENT);

			//ok all set - let's send this to the outside world
			rt.umst.UCSendLanTalk(mbx().Mailbox, cm.getGeoMessage(), cm.smsUsed, false, !rt.isSendingGlobalUtf8());

			//store
			curConv.messages.add(cm);
			//update our UI
			rt.uiStackSendMessage(MessageConversationUpdated.create(curConv));
		}
		
		private void doLocationShare() {
			AlertDialog.Builder bld = new AlertDialog.Builder(activity)
			.setTitle(rt.rc.str(UCMobileRCBase.IDS_GEO_SHARE_TITLE))
			.setIcon(Rt.image(activity, R.drawable.earth_location))
			.setMessage(rt.rc.str(UCMobileRCBase.IDS_GEO_SHARE_CONFIRM))
			.setPositiveButton(rt.rc.str(UCMobileRCBase.IDS_GEO_SHARE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prepareLocation();
					// Clears the field here because the dialog is closing, and onDismiss then
					// still unregisters it.
					dlgActive = null;
				}
			})
			.setNegativeButton(rt.rc.str(UCMobileRCBase.IDS_MNU_CANCEL), null);

			// The shown dialog is kept so a stack pop can dismiss it, and it is registered with rt
			// until onDismiss unregisters it.
			dlgActive = bld.show();
			dlgActive.setOnDismissListener(this);
			rt.uiDialogRegister(dlgActive);
		}

		Dialog dlgActive = null;
		@Override
		public void onDismiss(DialogInterface dialog) {
			// The dismissed dialog itself is unregistered, also when dlgActive was already cleared
			// (the share button, a stack pop).
			rt.uiDialogUnregister(dialog);
			if (dlgActive==dialog) dlgActive = null;
		}

		/**
		 * Trims the input and does nothing on empty or whitespace-only text, leaving the field as
		 * it was.
		 */
		void doSend() {
			String msg = text.getText().toString().trim();
			if (msg.length() == 0)
				return;
			
			Conversation curConv = conv();
			ConversationMessageLantalkOutgoing cm = new ConversationMessageLantalkOutgoing(rt);
			cm.otherParty = mbx().getFriendlyName(); 
			// The SMS choice comes from the per-destination switch toggled in the option menu.
			cm.smsUsed = destMbx().userSwitchSms;
			cm.text = msg;

			//ok all set - let's send this to the outside world
			rt.umst.UCSendLanTalk(mbx().Mailbox, cm.text, cm.smsUsed, false, !rt.isSendingGlobalUtf8());

			//store
			curConv.messages.add(cm);
			//update our UI
			rt.uiStackSendMessage(MessageConversationUpdated.create(curConv));

			//clear the text since we sent some stuff
			text.setText("");
		}
		
		/**
		 * Stores the current state hash so that later mailbox-change messages can skip redundant
		 * refreshes.
		 */
		void setUi() {
			UCContactRuntime mbx=mbx();
			stateHash = getStateHash(mbx);
			// Uses the non-short-circuit or, which for two booleans gives the same result as ||.
			buttonSend.setEnabled(mbx.LoggedIn | mbx.SMS); //only allow send when logged in or SMS is available
		}

		/**
		 * Nothing really is done there. 
		 */
		@Override
		public void onReleaseView() {
			
		}
		
		@Override public boolean isEmpty() { return getCount()==0; }
		@Override public int getCount() { return conv().messages.size(); }
		@Override public Object getItem(int position) { return conv().messages.get(position); }
		/**
		 * Ids come from the message's hashCode and are declared unstable, so the list does not
		 * rely on them across refreshes.
		 */
		@Override public long getItemId(int position) { return getItem(position).hashCode(); }
		@Override public int getViewTypeCount() { return 1; }
		@Override public boolean hasStableIds() { return false; }
		@Override public int getItemViewType(int position) { return 0; }
		@Override public boolean areAllItemsEnabled() { return true; }
		@Override public boolean isEnabled(int position) { return true; }
		/**
		 * Observers are ignored, so data changes never reach the list this way; refreshes happen
		 * by setting the adapter again.
		 */
		@Override public void registerDataSetObserver(DataSetObserver observer) {}
		@Override public void unregisterDataSetObserver(DataSetObserver observer) {}


		/**
		 * Builds a new TextView for every row and ignores convertView, so rows are never reused.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConversationMessage curItem = (ConversationMessage) getItem(position);
			
			TextView res = new TextView(activity);
			res.setCompoundDrawablesWithIntrinsicBounds(curItem.getImage(activity), null, null, null);
			res.setText(curItem.toString());

			//keep the message for the click handler
			res.setTag(curItem);

			return res;
		}

		long stateHash = 0;

		public void onMessage(Message message) {
			if (message instanceof MessageUiStackPop) {
				// Dismissal errors are swallowed, and the field is cleared here because the
				// dismiss listener may not run first.
				if (dlgActive!=null) {
					try { dlgActive.dismiss(); } catch (Exception ex) {}
					dlgActive = null;
				}
			} else if (message instanceof MessageOptionMenu) {
				MessageOptionMenu mom = (MessageOptionMenu) message;
				mom.menu.add(rt.rc.str(UCMobileRCBase.IDS_MNU_LOGCLEAR))
					.setIcon(R.drawable.eraser)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							// Empties the stored log and re-binds the adapter so the empty list is
							// shown at once.
							conv().messages.clear();
							list.setAdapter(Ui.this);
							return true;
						}
					});
				mom.menu.add(rt.rc.str(UCMobileRCBase.IDS_GEO_SHARE_TITLE))
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								doLocationShare();
								return true;
							}
						});
				UCContactRuntime mbx = mbx();
				// The SMS toggle is greyed out when the mailbox does not offer SMS, and it
				// reflects the destination's current switch.
				mom.menu.add(rt.rc.str(UCMobileRCBase.IDS_SMS)).setCheckable(true).setChecked(destMbx().userSwitchSms)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						item.setChecked(!item.isChecked());
						destMbx().userSwitchSms = item.isChecked();
						return true;
					}
				}).setEnabled(mbx.SMS);
			}
			else if (message instanceof MessageConversationUpdated) {
				// Posted to the UI thread since the message may arrive on another thread, and
				// re-binding the adapter is what redraws the list.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						list.setAdapter(Ui.this);
					}
				});
			} else if (message instanceof MessageMailboxChanged) {
				MessageMailboxChanged mmc = (MessageMailboxChanged) message;
				// Compares mailbox objects by identity, then refreshes only when the LoggedIn or
				// SMS flag changed.
				if (mbx() == mmc.mailbox) {
					long newStateHash = getStateHash(mmc.mailbox);
					if (stateHash != newStateHash)
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setUi();
							}
						});
				}
			}
		}


		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Sends on IME_NULL and consumes the action; any other action id is left to default
			// handling.
			if (actionId == EditorInfo.IME_NULL) {
				doSend();
				return true;
			}
			return false;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tag set in getView carries the message, and only messages with a location open a
			// viewer for their geo URI.
			if (view.getTag() instanceof ConversationMessage) {
				ConversationMessage msg = (ConversationMessage) view.getTag();
				if (msg.hasGeo) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.getGeoUri()));
					activity.startActivity(intent);
				}
			}
		}
		
		@Override
		public void onLocationPullerResult(LocationPuller puller, Location location, boolean success) {
			// A null location sends nothing and shows no message.
			if (location != null)
				doSendLocation(location);
		}
		
		@Override public View asView() { return null; }
		@Override public Activity getActivity() { return	activity; }
	}
}
