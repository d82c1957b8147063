/*
 * Shows a list of positions handed in by the caller, one UniListItem per Item with name, snippet,
 * coordinates and accuracy. The items list is kept by reference and read on each getView. Nothing
 * here changes it or refreshes the list, since onMessage ignores every message.
 */
package com.ralvolio.UCMobile.screens;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCMobileRC;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.ui.UniListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Lists geo positions (of mailboxes or saved locations): name, time, coordinates and accuracy.
 */
public class ScrNwMap extends ScrNw
{
	/** One position. mailboxId (0: none) shows that mailbox's picture, else picList (0: map icon). */
	public static class Item
	{
		public double latitude;
		public double longitude;
		public float accuracy;
		public float distance;
		public String title;
		public String snippet;
		public long mailboxId;
		/**
		 * Drawable id for the row picture; 0 falls back to the map icon.
		 */
		public int picList;

		/** When the position was taken, as the screens show dates; "" when unknown. */
		public static String getTimeDescription(UCMobileRC rc, Date timestamp)
		{
			if (timestamp == null)
				return "";
			return Rt.formatDate(rc, timestamp, true, true);
		}
	}

	/**
	 * The caller's list itself; getCount and getView read it on each call.
	 */
	private final ArrayList<Item> items;
	private final String title;

	public ScrNwMap(Rt rt, ArrayList<Item> items, String title)
	{
		super(rt);
		this.items = items;
		this.title = title;
	}

	@Override
	public String title()
	{
		return title;
	}

	@Override
	protected IView createView(ActivityMain activity)
	{
		return new Ui(activity);
	}

	protected class Ui extends UCScreen.Ui
	{
		private ViewGroup viewGroup;

		public Ui(ActivityMain activity)
		{
			super(activity);
			viewGroup = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.layout_list, null, false);
			ListView list = (ListView) viewGroup.findViewById(R.id.list);
			list.setAdapter(new BaseAdapter()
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
					// Rows have no ids of their own, so the position serves.
					return position;
				}

				public View getView(int position, View convertView, ViewGroup parent)
				{
					Item item = items.get(position);
					UniListItem uli = UniListItem.recreate(convertView, Ui.this.activity);
					uli.setTitle(item.title);
					// The snippet fills the timestamp slot of the row.
					uli.setTimestamp(item.snippet);
					// Locale.US keeps "." as the decimal separator; 48.1234567 and 11.5 give
					// "48.12346, 11.50000".
					String where = String.format(Locale.US, "%.5f, %.5f", item.latitude, item.longitude);
					// Zero or negative accuracy adds nothing; 12.4 appends " ±12 m".
					if (item.accuracy > 0)
						where += String.format(Locale.US, " \u00b1%.0f m", item.accuracy);
					uli.setDescription(where);
					// A mailbox id other than 0 takes precedence over picList.
					if (item.mailboxId != 0)
						uli.setMailboxImage(String.valueOf(item.mailboxId), item.title, rt);
					else
						uli.setImage(item.picList != 0 ? item.picList : R.drawable.nw_map32);
					return uli;
				}
			});
		}

		public View asView()
		{
			return viewGroup;
		}

		/**
		 * No message changes the list.
		 */
		public void onMessage(Message msg)
		{
		}
	}
}
