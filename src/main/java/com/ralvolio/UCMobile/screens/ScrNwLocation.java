package com.ralvolio.UCMobile.screens;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.ScrLocationServices;
import com.ralvolio.UCMobile.ScrSettings;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageLocationChanged;
import com.ralvolio.UCMobile.messages.MessageLocationPhones;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;

import java.util.Vector;
import com.ralvolio.UCMobile.UCMobileRCBase;

/**
 * Base of the location section screens: a list of header strings and Description rows that
 * refreshItems builds. A tap on a row goes to onListItemClick with the row's Description as the
 * view's tag. A new current location refreshes the list, or closes the screen when
 * keepWorkingOnNewLocation is false.
 */
public abstract class ScrNwLocation extends ScrNw {

	/**
	 * One row: id (its adapter id), picture, availability it stands for (1 available, -1
	 * unavailable, 0 none), text, whether it is the current choice, and the object a tap acts on.
	 */
	public static class Description {
		public final long id;
		public final int image;
		public final int status;
		public final String text;
		public final boolean selected;
		public final Object tag;

		public Description(long id, int image, int status, String text, boolean selected, Object tag) {
			this.id = id;
			this.image = image;
			this.status = status;
			this.text = text;
			this.selected = selected;
			this.tag = tag;
		}
	}

	/**
	 * Header strings and Description rows in list order. refreshItems runs on the UI thread, so
	 * the adapter never sees it half built.
	 */
	protected final Vector<Object> items = new Vector<Object>();

	public ScrNwLocation(Rt rt) {
		super(rt);
	}

	@Override
	public String boundButton() {
		return "location";
	}

	protected abstract void refreshItems();

	protected abstract void onListItemClick(View item, int position);

	// Adds the positioning entry to the options menu.
	protected boolean canShowGps() {
		return false;
	}

	// False closes the screen once the new current location arrives.
	protected boolean keepWorkingOnNewLocation() {
		return false;
	}

	// A null activity means the current one.
	protected void showBusy(ActivityMain activity) {
		rt.showBusy(true, activity);
	}

	protected void hideBusy(ActivityMain activity) {
		rt.showBusy(false, activity);
	}

	@Override
	public void onMessage(Message msg) {
		if (msg instanceof MessageLocationChanged) {
			// The answer to a location request ends the busy indicator shown when it was sent.
			hideBusy(null);
			if (!keepWorkingOnNewLocation()) {
				rt.uiStackPop(this);
				return;
			}
		}
		super.onMessage(msg);
	}

	/**
	 * Positioning on goes straight to the location services; off first asks to turn it on, then
	 * opens the positioning settings, which move on to the location services once it is on.
	 */
	private void showPositioning(ActivityMain activity) {
		if (rt.cfg.gps) {
			rt.uiStackPush(new ScrLocationServices(rt), true);
			return;
		}
		ScrNwDialog.Task actionOn = new ScrNwDialog.Task(rt.rc.str(650)) {
			@Override
			public void run() {
				Vector<ScrSettings.OptionsSet> options = new Vector<ScrSettings.OptionsSet>(1);
				options.add(ScrSettings.OptionsSet.Opt_TransitToPositioningScreen);
				rt.uiStackPush(new ScrSettings(rt, ScrSettings.SettingsSet.Flag_Positioning, options), true);
			}
		};
		rt.uiStackPush(ScrNwDialog.createButtons(rt, activity, rt.rc.str(440), rt.rc.str(UCMobileRCBase.IDS_LOCSVC_ON_QUESTION),
				new ScrNwDialog.Task[] { actionOn, new ScrNwDialog.Task(rt.rc.str(647)) }));
	}

	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	protected class Ui extends UCScreen.Ui implements Runnable {
		private ViewGroup viewGroup;
		private ListView list;

		/**
		 * Headers (view type 0) are the layout_locations_header text and are not clickable;
		 * Description rows (view type 1) are simple_list_item, with the availability icon after
		 * the text and the check mark on the current choice.
		 */
		private final BaseAdapter adapter = new BaseAdapter() {
			@Override public int getCount() { return items.size(); }
			@Override public Object getItem(int position) { return items.get(position); }
			@Override public int getViewTypeCount() { return 2; }
			@Override public int getItemViewType(int position) { return items.get(position) instanceof Description ? 1 : 0; }
			@Override public boolean areAllItemsEnabled() { return false; }
			@Override public boolean isEnabled(int position) { return items.get(position) instanceof Description; }
			@Override public boolean hasStableIds() { return true; }

			// Header ids carry bit 60, which no row id of the location screens uses.
			@Override
			public long getItemId(int position) {
				Object item = items.get(position);
				if (item instanceof Description)
					return ((Description) item).id;
				return 0x1000000000000000L | (item.hashCode() & 0xFFFFFFFFL);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Object item = items.get(position);
				LayoutInflater inflater = LayoutInflater.from(activity);
				if (!(item instanceof Description)) {
					TextView header = convertView != null ? (TextView) convertView
							: (TextView) inflater.inflate(R.layout.layout_locations_header, null, false);
					header.setText(item.toString());
					return header;
				}
				Description row = (Description) item;
				View cell = convertView != null ? convertView : inflater.inflate(R.layout.simple_list_item, null, false);
				((ImageView) cell.findViewById(R.id.picture)).setImageResource(row.image);
				TextView text = (TextView) cell.findViewById(R.id.description);
				text.setText(row.text);
				int statusImage = row.status > 0 ? R.drawable.nw_locations_available16
						: row.status < 0 ? R.drawable.nw_locations_unavailable16 : 0;
				text.setCompoundDrawablesWithIntrinsicBounds(0, 0, statusImage, 0);
				text.setCompoundDrawablePadding(8);
				cell.findViewById(R.id.checked).setVisibility(row.selected ? View.VISIBLE : View.GONE);
				cell.setTag(row);
				return cell;
			}
		};

		public Ui(ActivityMain activity) {
			super(activity);
			viewGroup = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.layout_list, null, false);
			list = (ListView) viewGroup.findViewById(R.id.list);
			refreshItems();
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onListItemClick(view, position);
				}
			});
		}

		/**
		 * Rebuilds the rows; posted to the UI thread.
		 */
		@Override
		public void run() {
			refreshItems();
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onMessage(Message msg) {
			// The phones of a new location come after the location itself, so both rebuild.
			if (msg instanceof MessageLocationChanged || msg instanceof MessageLocationPhones) {
				activity.runOnUiThread(this);
			} else if (msg instanceof MessageOptionMenu && canShowGps()) {
				((MessageOptionMenu) msg).menu.add(rt.rc.str(UCMobileRCBase.IDS_POSITIONING)).setIcon(R.drawable.environment_network)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								showPositioning(activity);
								return true;
							}
						});
			}
		}

		@Override
		public View asView() {
			return viewGroup;
		}
	}
}
