/*
 * Shows one Conversation as a chat and sends text or a location to it. The inner Ui is its own
 * ListAdapter over conversation.messages, and its run() refreshes the send button and tells the
 * list to redraw. A send goes out through rt.umst, is recorded on the timeline, is appended to
 * conversation.messages and is announced with MessageConversationUpdated. That message comes back
 * through Ui.onMessage and schedules run() on the UI thread. The screen also answers
 * MessageConversationUiLookup for its conversation, and keeps unsent text on the conversation
 * between views.
 */
package com.ralvolio.UCMobile.screens;

import android.content.Intent;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.location.Location;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.LocationPuller;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.chats.Conversation;
import com.ralvolio.UCMobile.chats.ConversationDestinationGroup;
import com.ralvolio.UCMobile.chats.ConversationDestinationMailbox;
import com.ralvolio.UCMobile.chats.ConversationMessage;
import com.ralvolio.UCMobile.chats.ConversationMessageLantalkOutgoing;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageConversationUiLookup;
import com.ralvolio.UCMobile.messages.MessageConversationUpdated;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ui.UiRef;
import com.ralvolio.UCMobile.ui.UniListItem;

import java.util.HashSet;
import java.util.Vector;
import com.ralvolio.UCMobile.UCMobileRCBase;

/**
 * The chat of one conversation (a mailbox, a group or the broadcast): its messages, a text field
 * and send. Group and broadcast messages go to each member.
 */
public class ScrNwChat extends ScrNw {
	/**
	 * Holds the messages, unread count and draft text that this screen both reads and writes; the
	 * adapter methods read its messages list directly.
	 */
	private final Conversation conversation;

	public ScrNwChat(Rt rt, Conversation conversation) {
		super(rt);
		this.conversation = conversation;
	}

	@Override
	public String title() {
		return conversation.toString();
	}

	/**
	 * Null unless the conversation is with a mailbox.
	 */
	private ConversationDestinationMailbox destMbx() {
		// Checked on each call, so callers test the result for null to tell mailbox chats from
		// group and broadcast ones.
		return conversation.dest instanceof ConversationDestinationMailbox ?
				(ConversationDestinationMailbox) conversation.dest : null;
	}

	@Override
	public void onMessage(Message message) {
		// ScrNw's handling, which adds the app-wide menu items, runs for every message; the lookup
		// below only sets mclu.screen and never clears it.
		super.onMessage(message);
		if (message instanceof MessageConversationUiLookup) {
			MessageConversationUiLookup mclu = (MessageConversationUiLookup) message;
			// Claims the lookup for this conversation object, or for this screen's mailbox number.
			ConversationDestinationMailbox d = destMbx();
			// Example: a lookup carrying a different Conversation object but a mailboxNo equal to
			// d.mbx.Mailbox still matches, so a new conversation with the same mailbox finds this
			// screen.
			if (mclu.conversation == conversation) {
				mclu.screen = this;
			} else if (mclu.mailboxNo != null && d != null && mclu.mailboxNo.equals(d.mbx.Mailbox)) {
				mclu.screen = this;
			}
		}
	}

	/**
	 * The messages are seen once the screen shows.
	 */
	@Override
	protected void onShow() {
		// Runs on each show, not only on the first, so messages that arrive while the screen is
		// hidden count as unread until it shows again.
		conversation.unread = 0;
	}

	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	protected class Ui extends UCScreen.Ui implements ListAdapter, Runnable, LocationPuller.IResult {
		private final DataSetObservable dataSetObservable = new DataSetObservable();
		private ViewGroup viewGroup;
		private ListView list;
		private EditText text;
		private Button buttonSend;
		private LayoutInflater factory;

		public Ui(ActivityMain activity) {
			super(activity);
			factory = LayoutInflater.from(activity);
			viewGroup = (ViewGroup) factory.inflate(R.layout.lantalk_conv_, null, false);
			conversation.updateRecentItem();

			list = (ListView) viewGroup.findViewById(R.id.listMessageView);
			// The Ui itself is the adapter and getCount reads conversation.messages live, so any
			// change to that list must be followed by dataSetObservable.notifyChanged().
			list.setAdapter(this);
			// Newest messages sit at the bottom, and the list scrolls there on each change.
			list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			list.setStackFromBottom(true);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only messages with hasGeo react to a click, opening their geo URI in another
					// app; the others do nothing.
					ConversationMessage msg = (ConversationMessage) getItem(position);
					if (msg.hasGeo)
						Ui.this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(msg.getGeoUri())));
				}
			});

			text = (EditText) viewGroup.findViewById(R.id.textToSend);
			text.setHint(rt.rc.str(988));
			// Restores the draft saved by onReleaseView.
			text.setText(conversation.inputText);
			text.setImeOptions(EditorInfo.IME_ACTION_SEND);
			text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
					// IME_NULL is the action id Android passes when Enter triggers the editor
					// action; returning true consumes the event.
					if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL) {
						doSend();
						return true;
					}
					return false;
				}
			});

			// Enter sends; acting on ACTION_DOWN only sends once per press.
			text.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
						doSend();
						return true;
					}
					return false;
				}
			});

			buttonSend = (Button) viewGroup.findViewById(R.id.btnSend);
			buttonSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doSend();
				}
			});
			// Sets the send button state before the view is first shown.
			setUi();
			UiRef.startEdit(text);
		}

		/**
		 * A mailbox can only be sent to while it is logged in or has SMS.
		 */
		void setUi() {
			ConversationDestinationMailbox d = destMbx();
			// Group and broadcast chats can always send; a mailbox chat depends on CanLanTalk.
			buttonSend.setEnabled(d == null || d.mbx.CanLanTalk());
		}

		/**
		 * Whitespace-only input sends nothing; otherwise the trimmed text is sent.
		 */
		void doSend() {
			String msg = text.getText().toString().trim();
			if (msg.length() == 0)
				return;

			ConversationMessageLantalkOutgoing cm = new ConversationMessageLantalkOutgoing(rt);
			ConversationDestinationMailbox d = destMbx();
			// SMS is used only in a mailbox chat, and only after the user has switched it on
			// through the SMS menu item.
			cm.smsUsed = d != null && d.userSwitchSms;
			cm.text = msg;
			send(cm, cm.text);

			// Cleared after sending, so the draft saved on release is empty.
			text.setText("");
		}

		/**
		 * Sends wireText to the mailbox, or to each member of the group or of all groups
		 * (leaving out this user and mailboxes hidden on send lists), then stores cm.
		 */
		private void send(ConversationMessageLantalkOutgoing cm, String wireText) {
			// The same flag is passed to every UCSendLanTalk call made by this send.
			boolean utf8 = !rt.isSendingGlobalUtf8();
			ConversationDestinationMailbox d = destMbx();
			if (d != null) {
				cm.otherParty = d.mbx.getFriendlyName();
				// A mailbox chat makes a single send, and the timeline entry carries the mailbox's
				// color, id, number and full name.
				rt.umst.UCSendLanTalk(d.mbx.Mailbox, wireText, cm.smsUsed, false, utf8);
				rt.getTimeline().addChatMessage(UniListItem.translateMailboxColor(d.mbx), d.mbx.MailboxID, d.mbx.Mailbox, d.mbx.getFullName(), false, cm.text);
			} else {
				cm.otherParty = conversation.toString();
				Vector<UCGroup> groups = new Vector<UCGroup>();
				if (conversation.dest instanceof ConversationDestinationGroup) {
					// The group as loaded now: a conversation kept over a reconnect holds the old
					// object, which no longer keys rt.mailboxesInGroups.
					UCGroup group = rt.getGroupById(((ConversationDestinationGroup) conversation.dest).group.Id);
					if (group != null)
						groups.add(group);
				} else if (rt.groups != null) {
					// A broadcast uses every loaded group; when rt.groups is null nothing is sent,
					// but the message is still stored and put on the timeline.
					groups.addAll(rt.groups);
				}
				// Mailbox numbers already sent to: a member of both group A and group B gets one
				// copy, because the second add returns false.
				HashSet<String> sent = new HashSet<String>();
				for (int i = 0; i < groups.size(); i++) {
					Vector<UCContactRuntime> members = rt.mailboxesInGroups == null ? null : rt.mailboxesInGroups.get(groups.get(i));
					if (members == null)
						continue;
					for (int j = 0; j < members.size(); j++) {
						UCContactRuntime m = members.get(j);
						// sent.add runs only when the first two checks pass, so skipped mailboxes
						// are never recorded as sent.
						if (m.MailboxID == rt.umst.mailboxId || m.HideOnSendList || !sent.add(m.Mailbox))
							continue;
						rt.umst.UCSendLanTalk(m.Mailbox, wireText, false, false, utf8);
					}
				}
				if (conversation.dest instanceof ConversationDestinationGroup) {
					// The timeline reads only Id and Name, taken from the group object the
					// conversation holds.
					UCGroup group = ((ConversationDestinationGroup) conversation.dest).group;
					rt.getTimeline().addChatMessageGroup(cm.text, group.Id, group.Name);
				} else {
					rt.getTimeline().addChatMessageBroadcast(cm.text);
				}
			}

			// Stored whatever the sends did; the update message comes back to Ui.onMessage, which
			// redraws the list.
			conversation.messages.add(cm);
			rt.uiStackSendMessage(MessageConversationUpdated.create(conversation));
		}

		/**
		 * A fix older than 70 s is dropped and a fresh one is requested; it then arrives through
		 * onLocationPullerResult.
		 */
		private void prepareLocation() {
			// Example: a fix 60 s old is sent at once; one 80 s old gives 80000 > 70000, is
			// dropped, and a new fix is requested.
			Location loc = rt.locLastAccured;
			if (loc != null && System.currentTimeMillis() - rt.locLastAccuredTime > 70000)
				loc = null;
			if (loc != null) {
				doSendLocation(loc);
				return;
			}
			try {
				// A true start means the result arrives later; on false both error toasts show,
				// while an exception shows only the details toast.
				if (new LocationPuller(activity, rt, this).start())
					return;
				rt.ntf().showToast(false, rt.rc.str(UCMobileRCBase.IDS_GEO_DETECT_ERR), R.drawable.error_48);
			} catch (Exception ex) {}
			rt.ntf().showToast(false, rt.rc.str(UCMobileRCBase.IDS_GEO_DETECT_ERR_DETAILS), R.drawable.error_48);
		}

		/**
		 * Location messages never use SMS.
		 */
		private void doSendLocation(Location loc) {
			ConversationMessageLantalkOutgoing cm = new ConversationMessageLantalkOutgoing(rt);
			cm.smsUsed = false;
			cm.setGeo(loc.getLatitude(), loc.getLongitude());
			cm.text = rt.rc.str(UCMobileRCBase.IDS_GEO_SENT);
			// The wire carries getGeoMessage(), while cm.text, shown in the chat and on the
			// timeline, is the IDS_GEO_SENT string.
			send(cm, cm.getGeoMessage());
		}

		@Override
		public void onLocationPullerResult(LocationPuller puller, Location result, boolean success) {
			// The success flag is not read: any non-null fix is sent, and a null one sends
			// nothing.
			if (result != null)
				doSendLocation(result);
		}

		@Override public boolean areAllItemsEnabled() { return true; }
		@Override public boolean isEnabled(int position) { return true; }
		@Override public int getCount() { return conversation.messages.size(); }
		@Override public Object getItem(int position) { return conversation.messages.get(position); }
		/**
		 * Ids come from each message's own id, which hasStableIds reports as stable.
		 */
		@Override public long getItemId(int position) { return conversation.messages.get(position).id; }
		@Override public boolean hasStableIds() { return true; }
		@Override public int getItemViewType(int position) { return 0; }
		@Override public int getViewTypeCount() { return 1; }
		@Override public boolean isEmpty() { return getCount() == 0; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConversationMessage msg = (ConversationMessage) getItem(position);
			// With a single view type, any recycled view has this layout and is filled again
			// rather than inflated.
			View cell = convertView != null ? convertView : factory.inflate(R.layout.simple_list_item, null, false);
			((ImageView) cell.findViewById(R.id.picture)).setImageDrawable(msg.getImage(activity));
			((TextView) cell.findViewById(R.id.description)).setText(msg.toString());
			return cell;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			dataSetObservable.registerObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			dataSetObservable.unregisterObserver(observer);
		}

		/**
		 * Keeps the unsent text for the next view of this conversation.
		 */
		@Override
		public void onReleaseView() {
			// Read when the view is released; the Ui constructor puts it back in the text field.
			conversation.inputText = text.getText().toString();
		}

		@Override
		public View asView() {
			return viewGroup;
		}

		/**
		 * Redraws the messages and the send button state.
		 */
		@Override
		public void run() {
			setUi();
			// notifyChanged makes the ListView read getCount and getView again.
			dataSetObservable.notifyChanged();
		}

		/**
		 * Messages may arrive off the UI thread, so view changes go through runOnUiThread.
		 */
		@Override
		public void onMessage(Message message) {
			if (message instanceof MessageConversationUpdated) {
				// Matched by reference, so updates to other conversations are ignored.
				if (((MessageConversationUpdated) message).conversation == conversation)
					activity.runOnUiThread(this);
			} else if (message instanceof MessageMailboxChanged) {
				ConversationDestinationMailbox d = destMbx();
				// Matched by reference to the cached mailbox; the redraw re-checks CanLanTalk, so
				// the send button follows the mailbox's state.
				if (d != null && d.mbx == ((MessageMailboxChanged) message).mailbox)
					activity.runOnUiThread(this);
			} else if (message instanceof MessageOptionMenu) {
				MessageOptionMenu mom = (MessageOptionMenu) message;
				// Clears only the local message list of this conversation; nothing is sent.
				mom.menu.add(rt.rc.str(UCMobileRCBase.IDS_MNU_LOGCLEAR))
					.setIcon(R.drawable.eraser)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							conversation.messages.clear();
							dataSetObservable.notifyChanged();
							return true;
						}
					});
				final ConversationDestinationMailbox d = destMbx();
				// Group and broadcast chats get only the clear item from this screen.
				if (d == null)
					return;
				mom.menu.add(rt.rc.str(UCMobileRCBase.IDS_GEO_SHARE_TITLE))
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							ScrNwDialog.Task actionShare = new ScrNwDialog.Task(rt.rc.str(UCMobileRCBase.IDS_GEO_SHARE)) {
								@Override
								public void run() {
									prepareLocation();
								}
							};
							ScrNwDialog.Task actionCancel = new ScrNwDialog.Task(rt.rc.str(UCMobileRCBase.IDS_MNU_CANCEL));
							// Only the share task runs prepareLocation; the cancel task has no run
							// of its own.
							rt.uiStackPush(ScrNwDialog.createButtons(rt, activity, rt.rc.str(UCMobileRCBase.IDS_GEO_SHARE_TITLE),
									rt.rc.str(UCMobileRCBase.IDS_GEO_SHARE_CONFIRM), new ScrNwDialog.Task[] { actionShare, actionCancel }));
							return true;
						}
					});
				// Checkable items do not toggle themselves; the SMS item is off for a mailbox
				// without SMS.
				mom.menu.add(rt.rc.str(UCMobileRCBase.IDS_SMS)).setCheckable(true).setChecked(d.userSwitchSms)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							// The flipped check is stored on the destination, so the next send and
							// the next build of this menu both read it.
							item.setChecked(!item.isChecked());
							d.userSwitchSms = item.isChecked();
							return true;
						}
					}).setEnabled(d.mbx.SMS);
			}
		}
	}
}
