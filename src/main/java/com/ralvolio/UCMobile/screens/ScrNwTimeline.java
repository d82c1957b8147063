/*
 * Lists timeline events for a filter, with date header rows, and opens whatever a tapped event
 * points to. The Ui fetches events from rt's timeline through getFilter and keeps them in items,
 * which a hand-written ListAdapter reads directly. A refresh swaps items and sets the adapter
 * again on the UI thread. A tap is resolved to a local mailbox, then a server lookup answered in
 * onSearchMailbox, then a group, then a phone to dial. Filter updates for this screen's filter
 * object and general timeline updates trigger refreshes, and the option menu opens a filter editor
 * on that same filter object.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.Timeline;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageTimelineFilterUpdate;
import com.ralvolio.UCMobile.messages.MessageTimelineUpdate;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ucobjects.UCPhoneBase;
import com.ralvolio.UCMobile.ui.UniListItem;
import com.ralvolio.UCMobile.umst.Umst;

import java.util.Date;
import java.util.Vector;
import com.ralvolio.UCMobile.UCMobileRCBase;

public class ScrNwTimeline extends ScrNw {
	private Timeline.Filter filter;
	
	public ScrNwTimeline(Rt rt) {
		this(rt, null);
	}
	
	public ScrNwTimeline(Rt rt, Timeline.Filter filter) {
		super(rt);
		
		// A null filter becomes an empty one, so filter is set from construction on; getFilter
		// still guards against null.
		this.filter = filter != null ? filter : Timeline.Filter.createEmpty();
	}

	public Timeline.Filter getFilter() {
		return filter != null ? filter : Timeline.Filter.createEmpty();
	}
	
	/**
	 * These three checks delegate to the current filter's own comparison methods.
	 */
	public boolean sameFilter(Timeline.Filter filter) { return getFilter().sameFilter(filter); }
	public boolean sameMailbox(long MailboxID, String number) { return getFilter().sameMailbox(MailboxID, number); }
	public boolean sameGroup(long GroupID) { return getFilter().sameGroup(GroupID); }
	
	@Override
	public String title() {
		return rt.rc.str(969);		
	}

	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}
	
	@Override
	public String boundButton() {
		return "timeline";
	}
	
	protected class Ui 
		extends UCScreen.Ui 
		implements Umst.IUCSearchMailbox {
		protected ViewGroup viewGroup; 
		protected ListView list = null;
		protected ListAdapter adapter = null;
		protected Handler handler = new Handler();
		/**
		 * Holds a mix of Timeline.EventEnv rows and Date header rows; the adapter reads it on
		 * every call.
		 */
		protected Vector<Object> items = new Vector<Object>();
		
		public Ui(ActivityMain activity) {
			super(activity);
			
			LayoutInflater inflater = LayoutInflater.from(activity); 
			viewGroup = (ViewGroup)inflater.inflate(R.layout.layout_list, null, false);
			// refreshItems runs before bind while list is still null, so items are assigned
			// directly without posting.
			refreshItems();			
			bind(viewGroup);
		}

		private void refreshItems() {
			// Events are fetched on the calling thread. Only the swap and adapter reset are
			// posted, because the adapter ignores DataSetObserver registration and setting it
			// again is what makes the list re-read items.
			final Vector events = rt.getTimeline().getEventsEx(true, getFilter());
			
			if (list == null) {
				items = events;
				return;
			}
				
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					items = events;
					list.setAdapter(adapter);
				}
			});
		}
		
		private void pushScreen(final UCContactRuntime mbx) {
			// Reuses a stacked mailbox screen for the same mailbox object, matched by reference,
			// or creates one. Either way it is pushed to the top.
			ScrNwMailbox screen = rt.uiStackPullSingle(ScrNwMailbox.class, new ISearchMatch<ScrNwMailbox>() {
				
				@Override public boolean ucScreenMatch(ScrNwMailbox screen) { return screen.getMbx() == mbx; }});
			
			if (screen == null)
				screen = new ScrNwMailbox(rt, mbx);
			
			rt.uiStackPush(screen);			
		}
		
		/**
		 * Tags that are not EventEnv, such as header rows, are ignored.
		 */
		private void onListItemClick(Object tag, int position) {
			Timeline.EventEnv event = Convert.tryCast(tag, Timeline.EventEnv.class);
			if (event == null)
				return;
			
			String number = event.getEvent().mailboxNo;
			// Lookup by id comes first, with the event's number as a fallback.
			UCContactRuntime mbx = rt.getMailboxById(event.getEvent().mailboxId);
			
			if (mbx == null) 
				mbx = rt.getMailboxByNumber(number);
			
			if (mbx != null) {
				pushScreen(mbx);
				return;
			}

			// mailbox not known locally: look it up on the server
			if (number != null && number.length() > 0) {
				// The lookup is asynchronous; a found mailbox arrives later in onSearchMailbox.
				rt.umst.UCGetMailbox(number, this, null);
				return;
			}

			// A nonzero group id ends handling even when no local group matches, so the phone
			// fallback is not tried in that case.
			if (event.getEvent().groupId != 0) {
				UCGroup group = rt.getGroupById(event.getEvent().groupId);
				if (group != null)
					rt.uiStackPush(new ScrNwGroup(rt, group));
				return;
			}
				
			UCPhoneBase phone = event.getPhoneDestination();
			if (phone != null)
				rt.dialer(activity).showDialFrom(phone);
		}
		
		private void bind(ViewGroup viewGroup) {
			// bind runs only once per Ui, because list is set on the first call.
			if (list != null)
				return;
			
			list = (ListView)viewGroup.findViewById(R.id.list);
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
					// The click is handled 200 ms later on the handler's thread. The view's tag is
					// read at click time, before a scroll or refresh can give the view another row.
					final Object tag = view.getTag();
					handler.postDelayed(new Runnable() {

							@Override public void run() {
								onListItemClick(tag, position);
							}}, 
							200);
				}
			});
			
			adapter = new ListAdapter() {
				
				@Override public int getCount() { return items.size(); }
				@Override public int getItemViewType(int position) { return items.get(position) instanceof ScrNwLocation.Description ? 1 : 0; }
				@Override public int getViewTypeCount() { return 2; }
				@Override public boolean isEmpty() { return items.size() == 0; }
				@Override public void registerDataSetObserver(DataSetObserver observer) {}
				@Override public void unregisterDataSetObserver(DataSetObserver observer) {}
				@Override public Object getItem(int position) { return items.get(position); }
				// Ids are just positions, which matches hasStableIds returning false.
				@Override public long getItemId(int position) { return position; }
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View result = null;
					Object item = items.get(position);

					if (item instanceof Timeline.EventEnv) {
						Timeline.EventEnv event = (Timeline.EventEnv)item;
						
						{
							// A recycled UniListItem is reset and filled again; any other
							// convertView is replaced by a new item.
							UniListItem uli = (UniListItem)(result = Convert.tryCast(convertView, UniListItem.class));
							
							if (uli == null)
								result = uli = UniListItem.create(activity);
							else
								uli.reset();			
						
							uli.setTimestamp(event.getTime(false));
							uli.setTitle(event.getTitle(rt));
							uli.setDescription(event.getDescription(rt));		
							// The event is stored as the row's tag, which the click listener
							// reads.
							uli.setTag(event);
							
							if (event.hasSpecialImage()) {
								uli.setImage(event.getSpecialImage());
								uli.setStatus(0);
								
							} else {
								// Name for the mailbox picture: mailboxName if present, else the
								// event title. Exceptions from either are swallowed, so text may
								// stay null.
								String text = null;
								
								try {
									text = event.getEvent().mailboxName;
								} catch (Exception e) { } 
								if (text == null) {
									try {
										text = event.getTitle(rt);
									} catch (Exception e) { }
								}
								
								uli.setMailboxImage(event.getMailboxIdString(rt), text, rt);
								uli.setStatus(event.getEvent().statusColor);
							}
						}
					} else {
						{
							TextView tv = (TextView)(result = Convert.tryCast(convertView, TextView.class));

							// Only a recycled TextView tagged "layout_loc_header" is reused;
							// anything else is replaced by a freshly inflated header.
							if (result != null && !"layout_loc_header".equals(result.getTag()))
								result = null;
							
							if (result == null)
								tv = (TextView)(result = LayoutInflater.from(activity).inflate(R.layout.layout_locations_header, null, false));
							
							// Every non-event item is treated as a Date for the header text.
							Date dt = (Date)item; 
							
							tv.setText(Rt.formatSimpleDate(rt.rc, dt, true));
						}
					}
					
					return result;
				}

				@Override
				public boolean areAllItemsEnabled() { return true; }

				@Override public boolean hasStableIds() { return false; }
				@Override public boolean isEnabled(int position) { return true; }
			};
			
			list.setAdapter(adapter);
		}
		
		@Override
		public void onMessage(Message msg) {
			if (msg instanceof MessageTimelineFilterUpdate) {
				// Only an update carrying this screen's own filter object, compared by reference,
				// triggers a refresh.
				if (((MessageTimelineFilterUpdate) msg).filter == filter)
					refreshItems();
				
				return;
			}
			
			if (msg instanceof MessageOptionMenu) {
				MessageOptionMenu optMsg = (MessageOptionMenu)msg;
				
				optMsg.menu.add(rt.rc.str(UCMobileRCBase.IDS_SETTINGS)).setIcon(R.drawable.preferences).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// The editor gets the same filter object, so its changes apply to this
						// screen's filter directly.
						rt.uiStackPush(new ScrNwTimelineFilter(rt, filter), false);
						return true;
					}
				});
				
				return;
			}
			
			if (msg instanceof MessageTimelineUpdate) {
				refreshItems();
				return;
			}
		}
		
		@Override
		public void onReleaseView() {
			
		}

		@Override 
		public View asView() { return viewGroup; }

		@Override
		public void onSearchMailbox(final Vector<UCContactRuntime> items, Object tag) {
			// Only the first match is opened; an empty result does nothing.
			if (items.size() > 0) 
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						pushScreen(items.get(0));
					}
				});
		}
	}
}
