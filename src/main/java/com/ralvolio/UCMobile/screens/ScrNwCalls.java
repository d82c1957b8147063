/*
 * Shows a calls screen whose list joins up to three sections: phone-number search results, current
 * calls and recent dials, each led by a header string row when non-empty. Above the list, a top
 * item shows the call count and the callback destination, and tapping it opens the dial settings
 * screen. Edits in the search field start an asynchronous search tagged with a sequence number, so
 * results from older queries are dropped. Incoming messages and search results all refresh the
 * screen through run(), which re-snapshots the data, notifies the list and rewrites the top item.
 * Static helpers turn a call's state into text and icons, and other screens can use them too.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.CallMan;
import com.ralvolio.UCMobile.Cfg;
import com.ralvolio.UCMobile.Dialer;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.ScrAddressBook;
import com.ralvolio.UCMobile.ScrCallHistory;
import com.ralvolio.UCMobile.ScrSettingsDial;
import com.ralvolio.UCMobile.UCMobileRC;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageCallRemoved;
import com.ralvolio.UCMobile.messages.MessageCallUpdate;
import com.ralvolio.UCMobile.messages.MessageDialConfigChanged;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageRecentDialsUpdate;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;
import com.ralvolio.UCMobile.ucobjects.UCPhoneBase;
import com.ralvolio.UCMobile.ui.UiRef;
import com.ralvolio.UCMobile.ui.UniListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import com.ralvolio.UCMobile.UCMobileRCBase;

/**
 * Screen whose view is the inner Ui. The static helpers below take no screen state, so they can be
 * called without an instance.
 */
public class ScrNwCalls extends ScrNw
{
	/**
	 * Builds a new Ui tree for the given activity on every call.
	 */
	protected IView createView(ActivityMain am)
	{
		return new Ui(am);
	}
	
	@Override
	public String boundButton()
	{
		return "call";
	}
	
	/**
	 * The Ui is its own list adapter. It is also the Runnable that refreshes the list and the top
	 * item, and the target that receives the address book's chosen destination.
	 */
	protected class Ui extends UCScreen.Ui implements 
		ListAdapter, 
		Runnable,
		ScrAddressBook.IAddressBookTarget
	{
		/**
		 * The ListView registers here once it takes this adapter, and notifyChanged in run() makes
		 * it read the counts and rows again.
		 */
		private final DataSetObservable dataSetObservable = new DataSetObservable();
		private ViewGroup viewGroup;
		private ListView list;
		UniListItem mbiTop;
		/**
		 * calls and recentDials are copies taken in updateItems, so the adapter reads fixed lists
		 * between two refreshes.
		 */
		ArrayList<CallMan.Call> calls;
		ArrayList<Cfg.RecentItem> recentDials;
		
		private EditText searchField;
		private ImageButton searchButton;
		
		/**
		 * Raised by one for each non-empty query; the new value becomes that query's tag.
		 */
		private int searchNumberSeed = 0;
		/**
		 * Tag of the query whose results are still accepted; 0 means none is outstanding. run()
		 * also reads it to pick the top title.
		 */
		private volatile int searchNumber = 0;
		/**
		 * Null means no search section at all; getCount and getItem then count it as zero rows.
		 */
		private List<Object> searchResults = null;
		
		private void updateItems()
		{
			recentDials = new ArrayList<Cfg.RecentItem>(rt.cfg.recentDials.items);
			// With no call manager the calls section is simply empty.
			calls = rt.callman != null ? new ArrayList<CallMan.Call>(rt.callman.callsBrunch()) : new ArrayList<CallMan.Call>();
		}
		
		public Ui(ActivityMain a)
		{
			super(a);
			
			LayoutInflater inflater = LayoutInflater.from(activity);
			try {
				viewGroup = (ViewGroup)inflater.inflate(R.layout.layout_list_n_search, null, false);
			} catch (Exception e) {
				// On failure the exception is only logged and construction goes on.
				UcLog.ex(e);
			}
			
			ViewGroup ccMyMailbox = (ViewGroup) viewGroup.findViewById(R.id.my_mailbox);
			ccMyMailbox.setVisibility(View.VISIBLE);
			
			mbiTop = UniListItem.create(this.activity);
			mbiTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					rt.uiStackPush(new ScrSettingsDial(rt), false);
				}
			});
			mbiTop.setImage(R.drawable.nw_call32);
			// Called once mbiTop exists, so its title and description are filled. It also fills
			// calls and recentDials before the list has any observers.
			run();
			
			// -1 is MATCH_PARENT for both width and height.
			ccMyMailbox.addView(mbiTop, -1, -1);
			
			list = (ListView)viewGroup.findViewById(R.id.list);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			    {
			    	// getView puts each row's item object in the view tag, so the click dispatches
			    	// on that object's type.
			    	activateObject(view.getTag());
			    }
			 });
			
			searchButton = (ImageButton) viewGroup.findViewById(R.id.button_search);
			// Hidden; the search runs from text changes instead of this button.
			searchButton.setVisibility(View.GONE);
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					UiRef.hideKeyboard(searchField);
					doSearch(searchField.getText().toString());
				}
			});
			
			// Also hidden, but it stays in the layout as the LEFT_OF anchor for the search field.
			viewGroup.findViewById(R.id.button_clear).setVisibility(View.GONE);
			((ImageButton)viewGroup.findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					searchField.setText("");
					doSearch("");
				}
			});
			
			RelativeLayout searchSection = (RelativeLayout) viewGroup.findViewById(R.id.search_section);
			// The field is built in a posted runnable on the UI thread, so searchField stays null
			// until that runnable has run.
			searchSection.post(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						searchField = new EditText(activity);
						
					} catch (Exception e)
					{
						UcLog.ex(e);
					}
					// Width 0 together with ALIGN_PARENT_LEFT and LEFT_OF stretches the field from
					// the parent's left edge up to the clear button; -1 is RelativeLayout.TRUE.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
					lp.alignWithParent = true;
					lp.addRule(RelativeLayout.LEFT_OF, R.id.button_clear);
					searchSection.addView(searchField, lp);
					
					searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent ev)
						{
							// The Done action only hides the keyboard, since every text edit has
							// already started a search.
							UiRef.hideKeyboard(searchField);
							return true;
						}
					});

					searchField.setHint(rt.rc.str(979));
					searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
					searchField.setInputType(InputType.TYPE_CLASS_PHONE);
					searchField.setSingleLine();
					searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.nw_clear24, 0);
					// A touch on the trailing clear icon empties the field
					searchField.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							// Index 2 is the right-hand compound drawable. The hit band runs from
							// viewWidth - paddingRight - iconWidth - 5 to viewWidth + 5; for
							// example, right 400, padding 10 and icon 24 give x from 361 to 405. A
							// touch inside the band is consumed even when it does not clear the
							// field, and touches outside it go to the EditText.
							Drawable d = searchField.getCompoundDrawables()[2];
							int eventX = (int) event.getX();
							int intrinsicWidth = d.getBounds().width();
							int paddingRight = v.getPaddingRight();
							int viewWidth = v.getRight();
							if (eventX >= (viewWidth - paddingRight - intrinsicWidth - 5)
									&& eventX <= (viewWidth + 5))
							{
								if (event.getAction() == MotionEvent.ACTION_DOWN)
								{
									if (searchField.getText().toString().length() > 0)
									{
										// Setting empty text fires afterTextChanged, which calls
										// doSearch("") and so drops the search section.
										searchField.setText("");
									}
								}
								return true;
							}
							return false;
						}
					});
					
					searchField.addTextChangedListener(new TextWatcher()
					{
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
						}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{
						}
						@Override
						public void afterTextChanged(Editable v)
						{
							// Every change, deletions included, starts a new search or clears it.
							String newText = searchField.getText().toString();
							doSearch(newText);
						}
					});
				}
			});

			// The config's recent list is sorted and cut to 10 entries before the first snapshot,
			// so the list shows at most 10 recent dials.
			rt.cfg.recentDials.sortRecentItems();
			rt.cfg.recentDials.truncate(10);
			updateItems();
			list.setAdapter(this);
			
		}
		
		/**
		 * Acts on a tapped row by its tag type. Header strings match no branch, and isEnabled
		 * already makes those rows unclickable.
		 */
		private void activateObject(Object tag)
		{
			if (tag instanceof UCContactRuntime)
			{
				UCContactRuntime mb = (UCContactRuntime) tag;
				rt.dialer(activity).showDialFrom(mb);
			}
			else if (tag instanceof CallMan.Call)
			{
				CallMan.Call call = (CallMan.Call) tag;
				rt.uiStackPush(new ScrNwCall(rt, call), true);
			}
			else if (tag instanceof Cfg.RecentItem)
			{
				Cfg.RecentItem el = (Cfg.RecentItem) tag;
				// A trailing colon marks a mailbox number; "1234:" gives dest "1234". If that
				// number names no known mailbox, a DialDest is built from the title and number
				// instead.
				if (el.data.endsWith(":"))
				{
					String dest = el.data.substring(0, el.data.length() - 1);
					UCContactRuntime mailbox = rt.getMailboxByNumber(dest);
					if (mailbox != null)
					{
						rt.dialer(activity).showDialFrom(mailbox);
					}
					else
					{
						Dialer.DialDest disDest = new Dialer.DialDest();
						{
							disDest.title = el.title;
							disDest.ext = dest;
							disDest.extType = 8;
						}
						rt.dialer(activity).showDialFrom(disDest);
					}
				}
				else
				{
					rt.dialer(activity).showDialFrom(el);
				}
			}
			else if (tag instanceof UCPhoneBase)
			{
				UCPhoneBase phone = (UCPhoneBase) tag;
				rt.dialer(activity).showDialFrom(phone);
			}
		}

		/**
		 * An empty query sets searchNumber to 0, so any late result fails the tag check and is
		 * dropped. A non-empty query takes the next seed, for example 3, and only results tagged 3
		 * are shown. Both paths then call run() to redraw the list and the top title.
		 */
		private void doSearch(String s)
		{
			if (s == null || s.length() == 0)
			{
				searchNumber = 0;
				searchResults = null;
				rt.showBusy(false, activity);
			}
			else
			{
				searchNumber = ++searchNumberSeed;
				rt.showBusy(true, activity);
				// searchNumber is passed as the object tag that onSearchResults casts back to
				// Integer and compares.
				rt.search(s, Rt.SearchFlags.all, searcher, searchNumber, null);
			}
			run();
		}
		
		private Rt.ISearcher searcher = new Rt.ISearcher() {
			@Override
			public void rtOnSearchResults(boolean done, Rt.SearchResults rs, Object objectTag, Object tag)
			{
				onSearchResults(done, rs, objectTag);
			}
		};
		
		/**
		 * Work is posted to the UI thread, so searchNumber, searchResults and the adapter are
		 * changed there only. Partial results (done false) are shown at once, and each callback
		 * replaces the whole section with phones first, then mailboxes. When done is true,
		 * searchNumber is set to 0 and the busy indicator is hidden, so any later callback for
		 * that query is dropped.
		 */
		private void onSearchResults(boolean done, Rt.SearchResults rs, final Object objectTag)
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					final int searchTag = ((Integer)objectTag).intValue();
					if (searchTag != searchNumber)
						return;
					if (done)
					{
						searchNumber = 0;
						rt.showBusy(false, activity);
					}
					searchResults = new Vector<Object>(rs.phones.size()+rs.mailboxes.size());
					searchResults.addAll(rs.phones);
					searchResults.addAll(rs.mailboxes);
					Ui.this.run();
				}
			});
		}
		
		@Override
		public int getViewTypeCount()
		{
			// Must cover every value getItemViewType returns, which is 0 to 3.
			return 4;
		}
		@Override
		public int getCount()
		{
			// Sums the same three sections as getItem, each plus one header row when non-empty.
			// The order of the sum does not matter, but the header rule must match.
			int n = 0;
			
			n += calls.size();
			if (n > 0)
				n++;

			int n2 = recentDials.size();
			if (n2 > 0)
				n2++;
			n += n2;

			int n3 = searchResults != null ? searchResults.size() : 0;
			if (n3 > 0)
				n3++;
			n += n3;
			
			return n;
		}
		// Sections in order: search results, calls, recent dials; each non-empty one starts with a header string
		@Override
		public Object getItem(int position)
		{
			// Worked case: 2 results, no calls and 3 recent dials give row 0 as the search header,
			// rows 1-2 as results, row 3 as the recent header and rows 4-6 as dials. That is 7
			// rows, matching getCount.
			int n = searchResults != null ? searchResults.size() : 0;
			if (n > 0)
				n++;
			if (position < n)
			{
				if (position == 0)
					return rt.rc.str(UCMobileRCBase.IDS_LANTALK_SEARCH_RESULTS);
				return searchResults.get(position - 1);
			}
			position -= n;
			int callCount = calls.size();
			if (callCount > 0)
				callCount++;
			if (position < callCount)
			{
				if (position == 0)
					return rt.rc.str(1012);
				return calls.get(position - 1);
			}
			position -= callCount;
			int recentCount = recentDials.size();
			if (recentCount > 0)
				recentCount++;
			if (position < recentCount)
			{
				if (position == 0)
					return rt.rc.str(1013);
				return recentDials.get(position - 1);
			}
			// Reached only for positions past the last section.
			return null;
		}
		@Override
		public int getItemViewType(int position)
		{
			// Phones and recent items share type 2 because both use the simple_list_item layout.
			// Mailboxes and calls fall to type 0 and are both drawn as UniListItem.
			Object o = getItem(position);
			if (o instanceof String)
				return 1;
			if (o instanceof UCPhoneBase)
				return 2;
			if (o instanceof Cfg.RecentItem)
				return 2;
			if (o instanceof UniListItem)
				return 3;
			return 0;
		}
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}
		@Override
		public boolean isEnabled(int position)
		{
			// Header rows cannot be clicked.
			return !(getItem(position) instanceof String);
		}
		@Override
		public long getItemId(int position)
		{
			// Each object type passes its own tag to the id: mailboxes put 7 in the top four bits
			// above MailboxID, and the other types pass a tag shifted left by 28 to
			// Convert.toLong. Header ids come from the string's hash, so a header keeps its id
			// while its text is the same.
			Object o = getItem(position);
			if (o instanceof UCContactRuntime)
			{
				UCContactRuntime mailbox = (UCContactRuntime) o;
				return 0x7L << 60 | mailbox.MailboxID;
			}
			if (o instanceof String)
			{
				return Convert.toLong(0x6 << 28, o.hashCode());
			}
			if (o instanceof Cfg.RecentItem)
			{
				return Convert.toLong(0x5 << 28, o.hashCode());
			}
			if (o instanceof CallMan.Call)
			{
				return Convert.toLong(0x4 << 28, o.hashCode());
			}
			if (o instanceof UCPhoneBase)
			{
				return Convert.toLong(0x3 << 28, ((UCPhoneBase)o).syntheticId);
			}
			return Convert.toLong(0, o.hashCode());
		}
		@Override
		public boolean hasStableIds()
		{
			// Returning true lets the ListView keep rows matched to their items by getItemId
			// across refreshes.
			return true;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The recycled view is reused only when it has the right class: a TextView for
			// headers, or a RelativeLayout for the simple rows. For mailboxes and calls it is
			// passed to UniListItem.recreate.
			View view = convertView;
			
			Object o = getItem(position);
			if (o instanceof String)
			{
				TextView tv = view instanceof TextView ? (TextView) view : (TextView) LayoutInflater.from(activity).inflate(R.layout.layout_locations_header, null, false);
				tv.setText(o.toString());
				view = tv;
			}
			else if (o instanceof UCContactRuntime)
			{
				UCContactRuntime mailbox = (UCContactRuntime) o;
				UniListItem item = UniListItem.recreate(view, activity);
				view = item;
				item.setMailbox(mailbox, rt);
			}
			else if (o instanceof CallMan.Call)
			{
				CallMan.Call call = (CallMan.Call) o;
				UniListItem item = UniListItem.recreate(view, activity);
				view = item;
				item.setTitle(getCallDescription(call));
				item.setDescription(getCallComplexStatus(rc, call));
				item.setImage(getCallImageId(call));
			}
			else
			{
				if (!(view instanceof RelativeLayout))
				{
					view = LayoutInflater.from(activity).inflate(R.layout.simple_list_item, null, false);
				}
				TextView mdv = (TextView)view.findViewById(R.id.description);
				ImageView iv = (ImageView)view.findViewById(R.id.picture);
				
				if (o instanceof Cfg.RecentItem)
				{
					Cfg.RecentItem item = (Cfg.RecentItem)o;

					iv.setImageResource(R.drawable.nw_events32);
					mdv.setText(item.toString());
				}
				else if (o instanceof UCPhoneBase)
				{
					UCPhoneBase phone = (UCPhoneBase)o;

					iv.setImageResource(R.drawable.nw_call32);
					// String 1014 is a template whose "%s" is replaced by the phone's text.
					mdv.setText(rt.rc.str(1014).replace("%s", phone.toString()));
				}
			}
			
			// activateObject reads this tag on click.
			view.setTag(o);
			return view;
		}
		@Override
		public boolean isEmpty()
		{
			return getCount() == 0;
		}
		@Override
		public void registerDataSetObserver(DataSetObserver observer)
		{
			dataSetObservable.registerObserver(observer);
		}
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{
			dataSetObservable.unregisterObserver(observer);
		}
		@Override
		public void onMessage(Message msg)
		{
			if (msg instanceof MessageScreenShown)
			{
			}
			else if (msg instanceof MessageOptionMenu)
			{
				MessageOptionMenu mom = (MessageOptionMenu) msg;
				// Adds two menu entries: one opens call history, and the other opens the address
				// book with this Ui as the target that receives the chosen destination.
				mom.menu.add(rt.rc.str(456)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						rt.uiStackPush(new ScrCallHistory(rt));
						return true;
					}
				});
				mom.menu.add(rt.rc.str(403)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						rt.uiStackPush(new ScrAddressBook(rt, Ui.this), true);
						return true;
					}
				});
			}
			else if (msg instanceof MessageUiStackPop)
			{
				// searchField is null until the posted setup has run.
				UiRef.hideKeyboard(searchField);
			}
			else if (msg instanceof MessageRecentDialsUpdate)
			{
				// Clears the search section while searchNumber stays as it is, so a search still
				// outstanding can fill the section again. The refresh is posted because the
				// message may arrive off the UI thread.
				searchResults = null;
				activity.runOnUiThread(this);
			}
			else if (msg instanceof MessageCallUpdate || msg instanceof MessageCallRemoved)
			{
				searchResults = null;
				activity.runOnUiThread(this);
			}
			else if (msg instanceof MessageDialConfigChanged)
			{
				// Only the top item's texts depend on the dial config, but run() also re-snapshots
				// the list.
				activity.runOnUiThread(this);
			}
		}
		@Override
		public View asView()
		{
			return viewGroup;
		}
		@Override
		public void onReleaseView()
		{
		}
		
		/**
		 * Main refresh, run on the UI thread. It re-snapshots the lists, notifies the ListView and
		 * rewrites the top item's texts.
		 */
		@Override
		public void run()
		{
			updateItems();
			dataSetObservable.notifyChanged();
			
			int nc = calls.size();
			// With 3 calls, "%i" in string 1029 becomes "3". With no calls, the title is 1028
			// while a search is outstanding and 1027 otherwise.
			if (nc > 0)
				mbiTop.setTitle(rc.str(1029).replace("%i", String.valueOf(nc)));
			else
				mbiTop.setTitle(rc.str(searchNumber > 0 ? 1028 : 1027));
			
			String desc = null;
			try {
				// Picks the callback number shown under the title. Kind 4 uses the current
				// location's extension, 1 the specified number and 2 the own phone. Any other kind
				// looks up the registered phone id in rt.phones and uses the first match's
				// extension. If nothing is found, desc stays null.
				switch (rt.cfg.callBackKind)
				{
				case 4:
					if( rt.currentLocation.Ext != null)
					{
						desc = rt.currentLocation.Ext;
					}
					break;
				case 1:
					if( rt.cfg.callBackSpecified != null)
					{
						desc = rt.cfg.callBackSpecified;
					}
					break;
				case 2:
					if (rt.cfg.ownPhone != null)
					{
						desc = rt.cfg.ownPhone;
					}
					break;
				default:
					{
						long phoneId = rt.cfg.callBackRegistered;
						for (int i = 0 ;  i < rt.phones.size() ; ++ i)
						{
							UCLocationPhone phone = rt.phones.elementAt(i);
							if( phone.PhoneAddrID == phoneId )
							{
								desc = phone.Extension;
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				// On an exception the error is only logged, and desc keeps whatever value it had
				// reached.
				UcLog.ex(e);
			}
			// An empty callback string is replaced by str(UCMobileRCBase.IDS_WIDGET_NOT_CONFIGURED). A non-empty one is wrapped by
			// str(1030) only when the phone can place and receive calls and direct callback is
			// allowed. Null is passed through as is.
			if (desc != null && desc.length() == 0)
			{
				desc = rc.str(UCMobileRCBase.IDS_WIDGET_NOT_CONFIGURED);
			}
			else if( desc != null && rt.tel.canPlaceAndReceiveCalls() && rt.cfg.callBackAllowDirect)
				desc = rc.str(1030).replace("%s", desc);
			mbiTop.setDescription(desc);
		}
		@Override
		public void abTarget(Dialer.DialDest dest, ScrAddressBook scrAddressBook)
		{
			if (dest != null)
			{
				rt.dialer(null).showDialFromWithDestFormat(dest);
			}
		}
	}
	/**
	 * Gives "name, ext" when both are non-empty, the name alone when there is no extension, or the
	 * extension alone when there is no name. A null call gives "?".
	 */
	public static String getCallDescription(CallMan.Call call)
	{
		if (call == null)
			return "?";
		if( call.remoteName.length() > 0)
		{
			return call.remotePhone.ext.length() > 0 ? call.remoteName + ", " + call.remotePhone.ext : call.remoteName;
		}
		return call.remotePhone.ext;
	}
	/**
	 * Adds the recording status after a comma only when recording is not idle.
	 */
	public static String getCallComplexStatus(UCMobileRC rc, CallMan.Call call)
	{
		if (call == null)
			return "?";

		if (call.recordStateGet() == CallMan.Call.RECSTATE_IDLE)
			return getCallStatusText(rc, call);

		return getCallStatusText(rc, call) + ", " + getCallRecordStatus(rc, call);
	}
	/**
	 * Maps the three known recording states to their strings; any other state gives the unknown
	 * string.
	 */
	public static String getCallRecordStatus(UCMobileRC rc, CallMan.Call call)
	{
		if (call == null)
			return "?";

		switch (call.recordStateGet())
		{
		case CallMan.Call.RECSTATE_IDLE:
			return rc.str(UCMobileRCBase.IDS_CALLMAN_RECSTATE_IDLE);
		case CallMan.Call.RECSTATE_RECORDING:
			return rc.str(UCMobileRCBase.IDS_CALLMAN_RECSTATE_RECORDING);
		case CallMan.Call.RECSTATE_PAUSED:
			return rc.str(UCMobileRCBase.IDS_CALLMAN_RECSTATE_PAUSED);
		}
		return rc.str(UCMobileRCBase.IDS_CALLMAN_RECSTATE_UNKNOWN);
	}
	/**
	 * Adds " @ extension" to the base text. While calling, the ringing phone's extension is used,
	 * or the local one if that is empty. The listed states get no suffix. All other states, such
	 * as dialing or connected, use the local phone's extension.
	 */
	public static String getCallStatusText(UCMobileRC rc, CallMan.Call call)
	{
		String base = getCallStatusTextBase(rc, call);
		if (call != null)
		{
			String suffix = null;
			switch (call.callStateGet())
			{
			case CallMan.Call.STATE_CALLING:
				if (call.ringingPhone != null)
					suffix = call.ringingPhone.ext;
				if ((suffix == null || suffix.length() == 0) && call.localPhone != null)
					suffix = call.localPhone.ext;
				break;
			case CallMan.Call.STATE_ONHOLD:
			case CallMan.Call.STATE_PLAYINGPROMPT:
			case CallMan.Call.STATE_RECEIVINGFAX:
			case CallMan.Call.STATE_LEAVINGMESSAGE:
			case CallMan.Call.STATE_FINISHED:
			case CallMan.Call.STATE_ANSWERED:
			case CallMan.Call.STATE_MISSED:
			case CallMan.Call.STATE_DIALED:
				break;
			default:
				if (call.localPhone != null)
					suffix = call.localPhone.ext;
				break;
			}
			if(suffix != null && suffix.length() > 0)
			{
				base = base + " @ " + suffix;
			}
		}
		return base;
	}

	/**
	 * Maps a state to its string. For a fax being received, the page count is used once it is
	 * above 0. For a finished call, the fax result chooses a success or failure text before the
	 * plain finished text is used.
	 */
	public static String getCallStatusTextBase(UCMobileRC rc, CallMan.Call call)
	{
		if (call == null)
			return "?";
		switch (call.callStateGet())
		{
		case CallMan.Call.STATE_CALLING:
			return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_CALLING);
		case CallMan.Call.STATE_DIALING:
			return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_DIALING);
		case CallMan.Call.STATE_CONNECTED:
			return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_CONNECTED);
		case CallMan.Call.STATE_ONHOLD:
			return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_ONHOLD);
		case CallMan.Call.STATE_PLAYINGPROMPT:
			return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_PLAYINGPROMPT);
		case CallMan.Call.STATE_RECEIVINGFAX:
			if (call.faxPage > 0)
				return rc.str(864).replace("%i", Integer.toString(call.faxPage));
			return rc.str(863);
		case CallMan.Call.STATE_LEAVINGMESSAGE:
			return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_LEAVINGMESSAGE);
		case CallMan.Call.STATE_FINISHED:
			switch (call.faxResult)
			{
			case CallMan.Call.FAXRESULT_SUCCESS:
				if (call.faxPage > 0)
					return rc.str(865).replace("%i", Integer.toString(call.faxPage));
				return rc.str(862);
			case CallMan.Call.FAXRESULT_FAILURE:
				return rc.str(861);
			}
			return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_FINISHED);
		case CallMan.Call.STATE_ANSWERED:
			return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_ANSWERED);
		case CallMan.Call.STATE_MISSED:
			return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_MISSED);
		case CallMan.Call.STATE_DIALED:
			return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_DIALED);
		}
		return rc.str(UCMobileRCBase.IDS_CALLMAN_STATE_UNKNOWN);
	}

	/**
	 * Picks the icon for a call state; a null call or an unlisted state gives the unknown icon.
	 */
	public static int getCallImageId(CallMan.Call call)
	{
		if (call != null)
			switch (call.callStateGet())
			{
			case CallMan.Call.STATE_ANSWERED:
				return R.drawable.nw_calls_incoming;
			case CallMan.Call.STATE_MISSED:
				return R.drawable.nw_calls_missed;
			case CallMan.Call.STATE_DIALED:
				return R.drawable.nw_calls_outgoing;
			case CallMan.Call.STATE_DIALING:
				return R.drawable.nw_calls_dialing;
			case CallMan.Call.STATE_CONNECTED:
				return R.drawable.nw_calls_connected;
			case CallMan.Call.STATE_ONHOLD:
				return R.drawable.nw_calls_onhold;
			case CallMan.Call.STATE_PLAYINGPROMPT:
				return R.drawable.nw_calls_playingprompt;
			case CallMan.Call.STATE_RECEIVINGFAX:
				return R.drawable.nw_calls_receivingfax;
			case CallMan.Call.STATE_LEAVINGMESSAGE:
				return R.drawable.nw_calls_leavingmessage;
			case CallMan.Call.STATE_FINISHED:
				return R.drawable.nw_calls_finished;
			case CallMan.Call.STATE_CALLING:
				return R.drawable.nw_calls_calling;
			}
		return R.drawable.nw_calls_unknown;
	}
	/**
	 * Picks the icon for a recording state; a null call or an unlisted state gives the unknown
	 * call icon.
	 */
	public static int getCallRecordingImageId(CallMan.Call call)
	{
		if (call != null)
			switch (call.recordStateGet())
			{
			case CallMan.Call.RECSTATE_IDLE:
				return R.drawable.nw_actions_answer;
			case CallMan.Call.RECSTATE_RECORDING:
				return R.drawable.nw_actions_record_start;
			case CallMan.Call.RECSTATE_PAUSED:
				return R.drawable.nw_actions_record_pause;
			}
		return R.drawable.nw_calls_unknown;
	}

	@Override
	public String title()
	{
		return rt.rc.str(992);
	}

	public ScrNwCalls(Rt rt)
	{
		super(rt);
	}
}
