/*
 * Shows the mailboxes of the latest mailbox list as a list screen. The screen's onMessage collects
 * them: a list-started message empties the collection, and each list-item message appends one
 * mailbox. The view keeps its own copy and replaces it only when it gets the list-finished
 * message, doing the swap on the UI thread, so its rows never show a half-filled list. Clicking a
 * row opens the card of that row's mailbox.
 */
package com.ralvolio.UCMobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageMbxListFinished;
import com.ralvolio.UCMobile.messages.MessageMbxListItem;
import com.ralvolio.UCMobile.messages.MessageMbxListStarted;
import com.ralvolio.UCMobile.screens.ScrNwMailbox;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ui.MailboxListItem;

import java.util.Vector;

/**
 * Directory of the main menu: the mailboxes of the latest mailbox list (LISTMBX) the server sent.
 * A mailbox opens its card.
 */
class ScrDirectory extends UCScreen
{
	// Filled while a list transfer runs; a new transfer starts it over.
	private final Vector<UCContactRuntime> mailboxes = new Vector<UCContactRuntime>();

	public ScrDirectory(Rt rt)
	{
		super(rt);
	}

	@Override
	public String title()
	{
		return rt.rc.str(UCMobileRCBase.IDS_SCR_DIRECTORY);
	}

	@Override
	protected IView createView(ActivityMain activity)
	{
		return new Ui(activity);
	}

	@Override
	protected void onMessage(Message msg)
	{
		if (msg instanceof MessageMbxListStarted)
			mailboxes.clear();
		else if (msg instanceof MessageMbxListItem)
			mailboxes.add(((MessageMbxListItem) msg).mailbox);
		super.onMessage(msg);
	}

	class Ui extends ScrListView implements Runnable
	{
		/**
		 * The copy is taken when the view is built, so a view created during a transfer shows what
		 * had arrived by then until the finished message.
		 */
		private Vector<UCContactRuntime> items = new Vector<UCContactRuntime>(mailboxes);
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
				return items.get(position).MailboxID;
			}

			public View getView(int position, View view, ViewGroup parent)
			{
				MailboxListItem item = view instanceof MailboxListItem ? (MailboxListItem) view
					: (MailboxListItem) LayoutInflater.from(getContext()).inflate(R.layout.mailbox_list_item, parent, false);
				// Passes true for even positions (0, 2, 4…) and false for odd ones.
				item.set(items.get(position), null, (position & 1) == 0, "");
				return item;
			}
		};

		public Ui(ActivityMain activity)
		{
			super(activity);
			setAdapter(adapter);
			setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					rememberPressed(view);
					rt.uiStackPush(new ScrNwMailbox(rt, items.get(position)), true);
				}
			});
		}

		@Override
		public void onMessage(Message msg)
		{
			super.onMessage(msg);
			if (msg instanceof MessageMbxListFinished)
				activity.runOnUiThread(this);
		}

		public void run()
		{
			// Copies again rather than sharing mailboxes, so a later transfer that clears the
			// collection doesn't change the rows shown until its own finished message.
			items = new Vector<UCContactRuntime>(mailboxes);
			adapter.notifyDataSetChanged();
		}
	}
}
