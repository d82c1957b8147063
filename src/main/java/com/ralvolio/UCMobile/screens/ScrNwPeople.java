/*
 * Builds a flat list in which each group of rt.groups is followed by a copy of its members from
 * rt.mailboxesInGroups. prepareItems makes that snapshot and swaps it into items in one
 * assignment, in the constructor and in run(). onMessage sends run() to the UI thread for group
 * and mailbox changes, and adds an options menu entry that opens ScrNwGroups. getView stores each
 * row's object as the view tag; a tap reads it back and opens or reuses the group or mailbox
 * screen.
 */
package com.ralvolio.UCMobile.screens;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageGroupContactsPumped;
import com.ralvolio.UCMobile.messages.MessageGroupCreation;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxAdded;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRenamed;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ui.UniListItem;

import java.util.Vector;

/**
 * The people section: each group (pinned first, as rt.groups holds them) followed by its
 * contacts. A group opens ScrNwGroup, a contact ScrNwMailbox.
 */
public class ScrNwPeople extends ScrNw
{
	public ScrNwPeople(Rt rt)
	{
		super(rt);
	}

	@Override
	public String title()
	{
		return rt.rc.str(970);
	}

	@Override
	public String boundButton()
	{
		return "people";
	}

	@Override
	protected IView createView(ActivityMain activity)
	{
		return new Ui(activity);
	}

	protected class Ui extends UCScreen.Ui implements Runnable
	{
		private ViewGroup viewGroup;
		// Snapshot of groups (UCGroup) and their contacts (UCContactRuntime), rebuilt by run().
		private Vector<Object> items = new Vector<Object>();
		/**
		 * Every row, group or contact, is a UniListItem, so one view type is enough.
		 */
		private final BaseAdapter adapter = new BaseAdapter()
		{
			public int getCount()
			{
				return items.size();
			}

			public Object getItem(int position)
			{
				return items.get(position);
			}

			public long getItemId(int position)
			{
				// The position serves as id; it shifts when items is rebuilt.
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent)
			{
				Object o = items.get(position);
				UniListItem item = UniListItem.recreate(convertView, activity);
				if (o instanceof UCGroup)
				{
					UCGroup group = (UCGroup) o;
					// Read from rt at draw time, so the count can differ from the contacts listed
					// below until the next run().
					Vector<UCContactRuntime> mailboxes = members(group);
					item.setTitle(group.Name);
					// The string's "%n" is replaced literally: a group with 5 members puts "5" in
					// its place.
					item.setDescription(rt.rc.str(986).replace("%n", String.valueOf(mailboxes.size())));
					// Pinned groups get the pin icon instead of the group icon.
					item.setImage(group.Pinned ? R.drawable.nw_pin32 : R.drawable.nw_group32);
				}
				else
				{
					item.setMailbox((UCContactRuntime) o, rt);
				}
				// The click listener reads this tag, not the position, to know what was tapped.
				item.setTag(o);
				return item;
			}
		};

		public Ui(ActivityMain activity)
		{
			super(activity);
			viewGroup = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.layout_list, null, false);
			ListView list = (ListView) viewGroup.findViewById(R.id.list);
			// Items are ready before setAdapter, so the first layout shows the current groups.
			prepareItems();
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// A tag that is neither a group nor a contact is ignored.
					Object o = view.getTag();
					if (o instanceof UCGroup)
						showGroup((UCGroup) o);
					else if (o instanceof UCContactRuntime)
						showMailbox((UCContactRuntime) o);
				}
			});
		}

		private Vector<UCContactRuntime> members(UCGroup group)
		{
			// No map or no entry for the group gives an empty list; a found list is copied, so
			// later changes to rt's vector do not alter the snapshot.
			Vector<UCContactRuntime> mailboxes = rt.mailboxesInGroups != null ? rt.mailboxesInGroups.get(group) : null;
			return mailboxes != null ? new Vector<UCContactRuntime>(mailboxes) : new Vector<UCContactRuntime>();
		}

		private void prepareItems()
		{
			Vector<Object> result = new Vector<Object>();
			// Iterates a copy, so changes to rt.groups during the loop do not affect it; null
			// groups give an empty list.
			Vector<UCGroup> groups = rt.groups != null ? new Vector<UCGroup>(rt.groups) : new Vector<UCGroup>();
			for (UCGroup group : groups)
			{
				result.add(group);
				result.addAll(members(group));
			}
			// The new vector replaces items whole, so the adapter never sees a half-built list.
			items = result;
		}

		// Screens already on the stack for the same group or mailbox are brought up again.
		private void showGroup(final UCGroup group)
		{
			// Matches by identity of the group object; a matching screen already on the stack is
			// reused.
			ScrNwGroup screen = rt.uiStackPullSingle(ScrNwGroup.class, new ISearchMatch<ScrNwGroup>()
			{
				public boolean ucScreenMatch(ScrNwGroup screen)
				{
					return screen.getGroup() == group;
				}
			});
			// The reused screen if found, otherwise a new one for this group.
			rt.uiStackPush(screen != null ? screen : new ScrNwGroup(rt, group));
		}

		private void showMailbox(final UCContactRuntime mbx)
		{
			// Matches by identity of the mailbox object, as for groups.
			ScrNwMailbox screen = rt.uiStackPullSingle(ScrNwMailbox.class, new ISearchMatch<ScrNwMailbox>()
			{
				public boolean ucScreenMatch(ScrNwMailbox screen)
				{
					return screen.getMbx() == mbx;
				}
			});
			rt.uiStackPush(screen != null ? screen : new ScrNwMailbox(rt, mbx));
		}

		@Override
		public void run()
		{
			prepareItems();
			// Notifies after the rebuild so the ListView reads the new items.
			adapter.notifyDataSetChanged();
		}

		public View asView()
		{
			return viewGroup;
		}

		public void onMessage(Message msg)
		{
			if (msg instanceof MessageOptionMenu)
			{
				((MessageOptionMenu) msg).menu.add(rt.rc.str(1000)).setIcon(R.drawable.nw_group32)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
						{
							public boolean onMenuItemClick(MenuItem item)
							{
								rt.uiStackPush(new ScrNwGroups(rt), false);
								return true;
							}
						});
			}
			else if (msg instanceof MessageGroupCreation
					|| msg instanceof MessageGroupRenamed
					|| msg instanceof MessageGroupRemoved
					|| msg instanceof MessageGroupMailboxAdded
					|| msg instanceof MessageGroupMailboxRemoved
					|| msg instanceof MessageGroupContactsPumped
					|| msg instanceof MessageMailboxChanged)
			{
				// Messages come from the connection thread; the list changes on the UI thread.
				activity.runOnUiThread(this);
			}
		}
	}
}
