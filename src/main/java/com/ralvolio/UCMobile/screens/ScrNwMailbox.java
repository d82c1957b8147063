/*
 * Shows one mailbox as a screen: a large mailbox tile on top and, below it, a list of action rows.
 * The inner Ui builds every row view in advance and acts as its own ListAdapter, handing those
 * stored views to the list. A click position is compared with per-action index fields to choose
 * what to do. Replies to requests made here (pinning, group membership, location) and smart-call
 * updates come back through onMessage. onMessage then updates the pin check mark or the tile,
 * opens a map screen, or rebuilds the rows and notifies the list.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.Timeline;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageGeoMailbox;
import com.ralvolio.UCMobile.messages.MessageGroupCreation;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxAdded;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxRemoved;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageSmartCall;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ui.UniListItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import com.ralvolio.UCMobile.UCMobileRCBase;

public class ScrNwMailbox extends ScrNw
{
	/**
	 * Mailbox shown by this screen; set once in the constructor and read by every action and
	 * message check.
	 */
	private UCContactRuntime mbx;

	public ScrNwMailbox(Rt _rt, UCContactRuntime _mbx)
	{
		super(_rt);
		mbx = _mbx;
		// Endpoints are refreshed when the screen is built and again on each MessageScreenShown.
		rt.refreshSmartCallEndpoints(mbx);
	}

	/**
	 * Instance of the currently displayed mailbox
	 */
	public UCContactRuntime getMbx()
	{
		return mbx;
	}

	/*********************************************
	 * Override methods
	 */

	@Override public String title()
	{
		return mbx.toString();
	}

	@Override protected IView createView(ActivityMain act)
	{
		return new Ui(act);
	}

	/**
	 * UI
	 */
	protected class Ui extends UCScreen.Ui implements ListAdapter
	{
		/**
		 * Holds the observers the ListView registers; notifyChanged after a rebuild makes the list
		 * ask again for getCount and getView.
		 */
		private final DataSetObservable dataSetObservable = new DataSetObservable();
		/**
		 * Row views in display order, so a vector position equals a list position and the value
		 * kept in an index field.
		 */
		private Vector<View> cells;
		private UniListItem mbiTop;
		private ViewGroup viewGroup;
		private ListView list;

		/**
		 * Each index holds its row's list position, or -1 when that row was not added. Example:
		 * chat not allowed, canVoip true, svcWeLink false gives call 0, smart call 1, group
		 * membership 2, pin 3, timeline 4.
		 */
		int indexCallUsing = -1;
		int indexSmartCall = -1;
		int indexChat = -1;
		int indexWeLinkConf = -1;
		int indexGroupMembership = -1;
		int indexPinToTop = -1;
		int indexTimeline = -1;
		int indexShowOnMap = -1;
		int indexNotifications = -1;
		int indexSwitchWidget = -1;

		/**
		 * Set when doPin has to request a new pinned group; onMessage uses it to continue pinning
		 * once that group exists.
		 */
		boolean waitingForPinnedGroup = false;

		public Ui(ActivityMain act)
		{
			super(act);
			cells = new Vector<View>(10);

			// Mailbox tile on top, list of actions below.
			LayoutInflater li = LayoutInflater.from(activity);
			viewGroup = (ViewGroup) li.inflate(R.layout.layout_list, null, false);
			list = (ListView) viewGroup.findViewById(R.id.list);

			RelativeLayout rl = (RelativeLayout) viewGroup.findViewById(R.id.top_section);
			mbiTop = UniListItem.createLarge(li);
			rl.addView(mbiTop);
			rl.setVisibility(View.VISIBLE);
			mbiTop.setMailbox(mbx, rt);

			// Rows are built before the adapter is set, so the list's first getCount already sees
			// them.
			reloadCells();

			list.setAdapter(this);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Rows that were not added keep index -1, which no click position equals, so
					// their branches cannot run.
					if (position == indexCallUsing)
					{
						// Open dial-from dialog
						rt.dialer(activity).showDialFrom(mbx);
					}
					else if (position == indexSmartCall)
					{
						// When canSmartCall is false, an unreachable toast is shown instead of
						// starting the call.
						if (mbx.canSmartCall())
							rt.showSmartCall(mbx);
						else
							rt.ntf().showToast(false, rc.str(UCMobileRCBase.IDS_MSG_USER_UNREACHABLE), R.drawable.nw_capture32);
					}
					else if (position == indexChat)
					{
						// Open chat dialog
						ConversationUiFactory.tryToShow(mbx, rt, false, true);
					}
					else if (position == indexWeLinkConf)
					{
						rt.umst.UCJoinConference(0, String.valueOf(mbx.MailboxID));
					}
					else if (position == indexGroupMembership)
					{
						rt.uiStackPush(new ScrNwGroups(rt, mbx), false);
					}
					else if (position == indexPinToTop)
					{
						// Toggles the pin: if a pinned group holds the mailbox, the mailbox is
						// removed from it, otherwise it is pinned. The check mark is not changed
						// here; it follows the later added or removed message.
						UCGroup group = isMailboxPinned();
						if (group != null)
							rt.umst.UCDelContact(group.Id, mbx.MailboxID);
						else
							doPin(null);
					}
					else if (position == indexTimeline)
					{
						// Pops timeline screens that match this mailbox's id and name before a new
						// timeline filtered to this mailbox is pushed.
						rt.uiStackPop(ScrNwTimeline.class,
						new ISearchMatch<ScrNwTimeline>()
						{
							public boolean ucScreenMatch(ScrNwTimeline p)
							{
								return p.sameMailbox(mbx.MailboxID, mbx.Mailbox);
							}
						});
						ScrNwTimeline stream = new ScrNwTimeline(rt,
						        Timeline.Filter.createMailbox(mbx.MailboxID, mbx.Mailbox));
						rt.uiStackPush(stream, false);
					}
					else if (position == indexShowOnMap)
					{
						// Only sends the request; the answer arrives as MessageGeoMailbox and is
						// handled in onMessage.
						rt.umst.UCGetGeoMailbox(mbx.MailboxID);
					}
					else if (position == indexNotifications)
					{
						// The switch call returns the new setting, which is saved and then shown
						// as the row's check mark.
						boolean n = rt.cfg.mailboxSwitchNotifications(mbx.MailboxID);
						rt.cfg.save();
						checkCell(indexNotifications, n);
					}
					else if (position == indexSwitchWidget)
					{
						boolean n = rt.cfg.mailboxSwitchWidget(mbx.MailboxID);
						rt.cfg.save();
						checkCell(indexSwitchWidget, n);
					}
				}
			});
		}

		/**
		 * Appends rows in a fixed order and adds optional rows only when their condition holds, so
		 * positions shift with the conditions. Check marks are applied at the end.
		 */
		private void reloadCells()
		{
			// Every index is reset because rows are rebuilt on smart-call messages; without this,
			// a row no longer added would keep its old position.
			indexCallUsing = -1;
			indexSmartCall = -1;
			indexChat = -1;
			indexWeLinkConf = -1;
			indexGroupMembership = -1;
			indexPinToTop = -1;
			indexTimeline = -1;
			indexShowOnMap = -1;
			indexNotifications = -1;
			indexSwitchWidget = -1;
			cells.removeAllElements();

			LayoutInflater li = LayoutInflater.from(activity);

			indexCallUsing = createCell(li, R.drawable.nw_call32, rt.rc.str(476));

			if (mbx.AllowLantalk && rt.allowLantalk)
				indexChat = createCell(li, R.drawable.nw_chat32, rt.rc.str(UCMobileRCBase.IDS_LANTALK));

			if (rt.canVoip())
				indexSmartCall = createCell(li, R.drawable.nw_capture32, rt.rc.str(UCMobileRCBase.IDS_ACT_VIDEO_CHAT));

			if (rt.svcWeLink)
				indexWeLinkConf = createCell(li, R.drawable.nw_actions_join, rt.rc.str(UCMobileRCBase.IDS_WELINK_CONF));

			indexGroupMembership = createCell(li, R.drawable.nw_group32, rt.rc.str(982));
			indexPinToTop = createCell(li, R.drawable.nw_pin32, rt.rc.str(983));
			indexTimeline = createCell(li, R.drawable.nw_timeline32, rt.rc.str(969));

			if (activity.canGooglePlay())
				indexShowOnMap = createCell(li, R.drawable.nw_map32, rt.rc.str(984));

			indexNotifications = createCell(li, R.drawable.nw_events32, rt.rc.str(UCMobileRCBase.IDS_NTFS));
			indexSwitchWidget = createCell(li, R.drawable.nw_popout32, rt.rc.str(UCMobileRCBase.IDS_SWITCH_WIDGET));

			// Check marks are set only after all rows exist, because checkCell looks rows up by
			// position.
			checkCell(indexPinToTop, isMailboxPinned() != null);
			checkCell(indexNotifications, rt.cfg.mailboxShouldNotify(mbx.MailboxID));
			checkCell(indexSwitchWidget, rt.cfg.mailboxCanWorkWithWidget(mbx.MailboxID));
		}

		// Return pinned group or null
		private UCGroup getPinnedGroup()
		{
			// Returns the first group with Pinned set, in rt.groups order, or null when no group
			// is pinned.
			Vector<UCGroup> groups = rt.groups;
			for (int i = 0; i < groups.size(); i++)
			{
				UCGroup group = groups.get(i);
				if (group.Pinned)
					return group;
			}
			return null;
		}

		/**
		 * Pins mailbox to the pinned group. If there is none, its creation
		 * is requested and pinning continues once the group is created.
		 * @param group group to pin to, or null to use the existing pinned group
		 */
		private void doPin(UCGroup group)
		{
			// The mailbox is listed in rt.mailboxesToAdd before the add request is sent. Without a
			// pinned group, the flag is set and group creation is requested; onMessage resumes
			// with the created group.
			if (group == null)
				group = getPinnedGroup();
			if (group != null)
			{
				rt.mailboxesToAdd.add(mbx);
				rt.umst.UCAddContact(group.Id, mbx.MailboxID);
			}
			else
			{
				waitingForPinnedGroup = true;
				rt.umst.UCGroupAdd(rt.acquireGroupNumber(), "###", true);
			}
		}

		// Return pinned group containing the mailbox or null
		private UCGroup isMailboxPinned()
		{
			// Returns null when either collection is null or an exception is thrown. Only the
			// first pinned group in rt.groups order is examined, and its member list alone decides
			// the result.
			try
			{
				Vector<UCGroup> groups = rt.groups;
				Hashtable<UCGroup, Vector<UCContactRuntime>> m = rt.mailboxesInGroups;
				if (groups == null)
					return null;
				if (m == null)
					return null;

				for (int i = 0; i < groups.size(); i++)
				{
					UCGroup group = groups.get(i);
					if (!group.Pinned)
						continue;
					Vector<UCContactRuntime> members = m.get(group);
					if (members.contains(mbx))
						return group;
					else
						return null;
				}
			}
			catch (Exception e)
			{}
			return null;
		}

		private void checkCell(int idx, boolean checked)
		{
			// idx must be a valid row position; the row's view with id checked is shown or hidden
			// to act as its check mark.
			View v = cells.get(idx).findViewById(R.id.checked);
			v.setVisibility(checked ? View.VISIBLE : View.GONE);
		}

		private int createCell(LayoutInflater _li, int imageResourceId, String text)
		{
			return createCell(_li, imageResourceId, text, true);
		}

		/**
		 * Inflates one row and appends it to cells, returning its position; enabled false only
		 * greys the text. Example: the third call on an empty vector returns 2.
		 */
		private int createCell(LayoutInflater _li, int imageResourceId, String text, boolean enabled)
		{
			View cell = _li.inflate(R.layout.simple_list_item, null, false);
			TextView tv = (TextView) cell.findViewById(R.id.description);
			tv.setText(text);
			if (!enabled)
				tv.setTextColor(Color.GRAY);
			((ImageView) cell.findViewById(R.id.picture)).setImageResource(imageResourceId);
			cells.add(cell);
			return cells.size() - 1;
		}

		/****************************************
		 * ListAdapter
		 */

		public boolean areAllItemsEnabled()
		{
			return true;
		}

		public boolean isEnabled(int position)
		{
			return true;
		}

		public int getCount()
		{
			return cells.size();
		}

		public Object getItem(int position)
		{
			return cells.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public boolean hasStableIds()
		{
			// Ids are plain positions, which change when a rebuild adds or drops rows.
			return false;
		}

		public View getView(int position, View cell, ViewGroup parent)
		{
			// The recycled view is ignored and the stored cell returned, so each row always keeps
			// its own view; one view type covers all rows.
			return cells.get(position);
		}

		public int getItemViewType(int position)
		{
			return 0;
		}

		public int getViewTypeCount()
		{
			return 1;
		}

		public boolean isEmpty()
		{
			// The call row is always added, so the list is never empty.
			return false;
		}

		@Override public void registerDataSetObserver(DataSetObserver observer)
		{
			dataSetObservable.registerObserver(observer);
		}

		@Override public void unregisterDataSetObserver(DataSetObserver observer)
		{
			dataSetObservable.unregisterObserver(observer);
		}



		/******************************************
		 * Standard UI methods
		 */

		@Override public void onReleaseView()
		{
		}

		public View asView()
		{
			return viewGroup;
		}

		@Override public void onMessage(Message msg)
		{
			// Set when a pinned group gains or loses this mailbox, so that the pin check mark is
			// recomputed.
			boolean pinChange = false;

			if (msg instanceof MessageGroupCreation)
			{
				MessageGroupCreation p = (MessageGroupCreation) msg;
				// Pinning resumes only if this screen requested the group. The flag is cleared
				// first so a second creation message does not pin twice. A refused creation has no group.
				if (p.group != null && p.group.Pinned && waitingForPinnedGroup)
				{
					waitingForPinnedGroup = false;
					doPin(p.group);
				}
			}
			else if (msg instanceof MessageGroupMailboxRemoved)
			{
				MessageGroupMailboxRemoved p = (MessageGroupMailboxRemoved) msg;
				// Messages about other mailboxes are ignored; mailboxes are compared by reference.
				if (p.mailbox != mbx)
					;
				else if (p.group.Pinned)
					pinChange = true;
			}
			else if (msg instanceof MessageGroupMailboxAdded)
			{
				MessageGroupMailboxAdded p = (MessageGroupMailboxAdded) msg;
				if (p.mailbox != mbx)
					;
				else if (p.group.Pinned)
					pinChange = true;
			}

			if (pinChange)
			{
				// The check mark is changed through runOnUiThread because it touches a view.
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						checkCell(indexPinToTop, isMailboxPinned() != null);
					}
				});
			}

			// Handled separately from the group messages above, so a message can pass through both
			// checks.
			if (msg instanceof MessageMailboxChanged)
			{
				if (((MessageMailboxChanged) msg).mailbox == mbx)
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							mbiTop.setMailboxLocation(mbx);
						}
					});
				}
			}
			else if (msg instanceof MessageGeoMailbox)
			{
				final MessageGeoMailbox m = (MessageGeoMailbox) msg;
				// Location answers are matched by MailboxID, so answers for other mailboxes are
				// ignored.
				if (m.mailboxId == mbx.MailboxID)
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							// On error only a toast is shown; otherwise a single map item named
							// after the mailbox is pushed on a new map screen.
							if (m.error)
							{
								rt.ntf().showToast(false, rt.rc.str(1009), R.drawable.warning_50);
							}
							else
							{
								ScrNwMap.Item mi = new ScrNwMap.Item();
								mi.latitude = m.latitude;
								mi.longitude = m.longitude;
								mi.accuracy = m.accuracy;
								mi.title = mbx.toString();
								mi.snippet = ScrNwMap.Item.getTimeDescription(rc, m.timestamp);
								mi.mailboxId = mbx.MailboxID;
								ArrayList<ScrNwMap.Item> mil = new ArrayList<ScrNwMap.Item>(1);
								mil.add(mi);
								rt.uiStackPush(new ScrNwMap(rt, mil, mi.title));
							}
						}
					});
				}
			}
			else if (msg instanceof MessageScreenShown)
			{
				rt.refreshSmartCallEndpoints(mbx);
			}
			else if (msg instanceof MessageSmartCall)
			{
				// Only a message value of 1 rebuilds the rows; other values are ignored here.
				if (((MessageSmartCall) msg).message == 1)
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							reloadCells();
							// The list is notified after the rebuild because the row count and
							// positions may have changed.
							dataSetObservable.notifyChanged();
						}
					});
				}
			}
		}
	}
}
