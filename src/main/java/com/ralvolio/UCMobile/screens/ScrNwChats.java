/*
 * Builds the chat list by acting as its own ListAdapter over the rows vector, whose index 0 is
 * always the broadcast cell, then the non-broadcast conversations of rt.conversations, then the
 * recent mailboxes with no listed conversation. refreshRows fills rows in the constructor and
 * again in run(). onMessage sends run() to the UI thread, and run() then notifies the observers
 * the ListView registered, so the list asks for counts and views again. A tap picks the rows entry
 * at the tapped position and hands it to ConversationUiFactory by type.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.Cfg;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.chats.Conversation;
import com.ralvolio.UCMobile.chats.ConversationDestinationBroadcast;
import com.ralvolio.UCMobile.chats.ConversationDestinationGroup;
import com.ralvolio.UCMobile.chats.ConversationDestinationMailbox;
import com.ralvolio.UCMobile.chats.ConversationMessage;
import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageConversation;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ui.UniListItem;

import java.util.Vector;

/**
 * The chat section: the broadcast row, the conversations (an unread count after the name, the
 * last message below it), then the recent chats that have no conversation in this session.
 */
public class ScrNwChats extends ScrNw {

	public ScrNwChats(Rt rt) {
		super(rt);
	}

	@Override
	public String title() {
		return rt.rc.str(987);
	}

	@Override
	public String boundButton() {
		return "chat";
	}

	@Override
	protected UCScreen.IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	/**
	 * Its own list adapter over rows: the broadcast cell, then Conversation and Cfg.RecentItem
	 * objects. rows is rebuilt on the UI thread only.
	 */
	protected class Ui extends UCScreen.Ui implements ListAdapter, Runnable {
		/**
		 * Holds the observers the ListView registers through registerDataSetObserver; without
		 * notifyChanged on it, rebuilt rows would not be redrawn.
		 */
		private final DataSetObservable dataSetObservable = new DataSetObservable();
		/**
		 * Mixed entries: the broadcast View at index 0, then Conversation objects, then
		 * Cfg.RecentItem objects; getView and the click listener both tell them apart by position
		 * and type.
		 */
		private final Vector<Object> rows = new Vector<Object>();
		private ViewGroup viewGroup;
		private ListView list;
		/**
		 * Inflated once here and returned as is for position 0, so its text and picture are set
		 * only in this constructor.
		 */
		private View cellBroadcast;

		public Ui(ActivityMain activity) {
			super(activity);
			LayoutInflater factory = LayoutInflater.from(activity);
			viewGroup = (ViewGroup) factory.inflate(R.layout.layout_list, null, false);
			list = (ListView) viewGroup.findViewById(R.id.list);

			cellBroadcast = factory.inflate(R.layout.simple_list_item, null, false);
			((TextView) cellBroadcast.findViewById(R.id.description)).setText(rt.rc.str(990));
			((ImageView) cellBroadcast.findViewById(R.id.picture)).setImageResource(ConversationDestinationBroadcast.IMAGE);

			// Rows are filled before setAdapter, so the first getCount already includes the
			// broadcast row and the current conversations.
			refreshRows();
			list.setAdapter(this);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes rows directly, matching getItem and getItemId.
					Object row = rows.get(position);
					// The broadcast cell at index 0 is a View, neither Conversation nor
					// RecentItem, so it falls through to showBroadcast.
					if (row instanceof Conversation)
						ConversationUiFactory.tryToShow((Conversation) row, rt);
					else if (row instanceof Cfg.RecentItem)
						ConversationUiFactory.tryToShow((Cfg.RecentItem) row, rt);
					else
						ConversationUiFactory.showBroadcast(rt);
				}
			});
		}

		/**
		 * The broadcast has its fixed row, so its conversation and recent item are not listed.
		 */
		private void refreshRows() {
			// Rows are rebuilt in place, so this runs where getView also reads them: in the
			// constructor and in run() on the UI thread.
			rows.clear();
			rows.add(cellBroadcast);
			Vector<Conversation> conversations = rt.conversations;
			// Destination ids of the listed conversations; a recent item whose data equals one of
			// them (by equals) is dropped, so a mailbox with id "42" and an open conversation
			// appears only once.
			Vector<String> ids = new Vector<String>();
			for (int i = 0; i < conversations.size(); i++) {
				Conversation conv = conversations.get(i);
				if (conv.dest instanceof ConversationDestinationBroadcast)
					continue;
				rows.add(conv);
				ids.add(conv.dest.getId());
			}
			Vector<Cfg.RecentItem> recent = rt.cfg.recentMailboxes.items;
			for (int i = 0; i < recent.size(); i++) {
				Cfg.RecentItem ri = recent.get(i);
				// A recent item is listed only if it is not the broadcast one and has no
				// conversation row already.
				if (!ConversationDestinationBroadcast.recover(ri) && !ids.contains(ri.data))
					rows.add(ri);
			}
		}

		@Override public boolean areAllItemsEnabled() { return true; }
		@Override public boolean isEnabled(int position) { return true; }
		@Override public int getCount() { return rows.size(); }
		@Override public Object getItem(int position) { return rows.get(position); }
		@Override public long getItemId(int position) { return position; }
		/**
		 * Ids are positions, which change whenever rows is rebuilt, so they are not stable.
		 */
		@Override public boolean hasStableIds() { return false; }
		/**
		 * The broadcast row is 0, conversations and recent items share UniListItem rows (1).
		 */
		@Override public int getItemViewType(int position) { return position == 0 ? 0 : 1; }
		/**
		 * Two types, matching getItemViewType, so the ListView never passes a UniListItem as
		 * convertView for the broadcast row or the other way round.
		 */
		@Override public int getViewTypeCount() { return 2; }
		/**
		 * The broadcast row is always there.
		 */
		@Override public boolean isEmpty() { return false; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = rows.get(position);
			// The one broadcast cell is returned whatever convertView holds.
			if (position == 0)
				return cellBroadcast;
			// Here convertView can only be a type 1 view, a UniListItem from an earlier call.
			UniListItem item = UniListItem.recreate(convertView, activity);
			if (row instanceof Conversation) {
				Conversation conv = (Conversation) row;
				// A conversation named "Sales" with 3 unread shows "Sales (3)"; with 0 unread just
				// "Sales".
				item.setTitle(conv.unread > 0 ? conv.toString() + " (" + conv.unread + ")" : conv.toString());
				Vector<ConversationMessage> messages = conv.messages;
				// Description and timestamp are set only when the conversation has at least one
				// message.
				if (messages.size() > 0) {
					ConversationMessage last = messages.lastElement();
					item.setDescription(last.text);
					item.setTimestamp(last.timestamp());
				}
				// Mailbox conversations show the mailbox picture and its status colour; other
				// destinations show their own image id.
				if (conv.dest instanceof ConversationDestinationMailbox) {
					UCContactRuntime mbx = ((ConversationDestinationMailbox) conv.dest).mbx;
					item.setMailboxImage(String.valueOf(mbx.MailboxID), mbx.getFullName(), rt);
					item.setStatus(UniListItem.translateMailboxColor(mbx));
				} else {
					item.setImage(conv.dest.getImageId());
				}
			} else {
				// Past index 0 only conversations and recent items are added, so anything else
				// here is a RecentItem.
				Cfg.RecentItem ri = (Cfg.RecentItem) row;
				item.setTitle(ri.title);
				// An mbxId of 0 means the recent item is not a mailbox, and it gets the group
				// image.
				if (ri.mbxId != 0)
					item.setMailboxImage(String.valueOf(ri.mbxId), ri.title, rt);
				else
					item.setImage(ConversationDestinationGroup.IMAGE);
			}
			return item;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			dataSetObservable.registerObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			dataSetObservable.unregisterObserver(observer);
		}

		@Override
		public View asView() {
			return viewGroup;
		}

		@Override
		public void run() {
			// Rows are rebuilt before the notification so the observers read the new contents.
			refreshRows();
			dataSetObservable.notifyChanged();
		}

		/**
		 * Conversation changes, mailbox changes (names, status) and showing the screen (unread
		 * counts cleared meanwhile) rebuild the rows on the UI thread.
		 */
		@Override
		public void onMessage(Message msg) {
			// runOnUiThread runs this at once when already on the UI thread, otherwise it posts it
			// there.
			if (msg instanceof MessageConversation || msg instanceof MessageMailboxChanged || msg instanceof MessageScreenShown)
				activity.runOnUiThread(this);
		}
	}
}
