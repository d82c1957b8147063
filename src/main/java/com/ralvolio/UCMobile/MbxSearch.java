/*
 * Lets the user find mailboxes by number, number range or name and hands the chosen entries to an
 * ICaller. parseInput turns the typed line into MbxSearchParams, and Ui sends the query through
 * rt.umst.UCSearchMailbox. Ui then gathers the replies, which arrive as messages: a count message
 * creates the result vector, item messages fill it, and a finished message runs onSearchDoneInt on
 * the UI thread. While no query is set, Ui acts as the adapter for its own list of recent
 * mailboxes; once results are in, it shows those instead. putResult lets the caller validate the
 * result, delivers it and pops the screen.
 */
package com.ralvolio.UCMobile;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageNewMetrics;
import com.ralvolio.UCMobile.messages.MessageSearchMailbox;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxCount;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxFinished;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxItem;
import com.ralvolio.UCMobile.pict.UmPictureLoader;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ui.MailboxListItem;
import com.ralvolio.UCMobile.ui.UiRef;

import java.util.Vector;

public class MbxSearch extends UCScreen {

	/**
	 * Each search asks for at most this many entries. When the server count is larger,
	 * onSearchDoneInt warns that only this many are shown.
	 */
	private static final int SEARCH_CHUNK = 25;
	
	/**
	 * A non-null string from mailboxSearchValidate rejects the result: it is shown as a toast and
	 * the screen stays open. Otherwise mailboxSearchResult receives the entries and the screen is
	 * popped.
	 */
	public interface ICaller {
		void mailboxSearchResult(Vector<UCContactRuntime> result,
									MbxSearch search,
									Object tag,
									long total,
									int chunkSize);
		String mailboxSearchValidate(Vector<UCContactRuntime> result,
									MbxSearch search,
									Object tag,
									long total,
									int chunkSize);
	}
	
	// Constants
	public static final int TARGET_ONE = 1;
	/**
	 * With TARGET_MULTIPLE, every found item is delivered at once. Any other value makes
	 * onSearchDoneInt pick a single entry.
	 */
	public static final int TARGET_MULTIPLE = 2;
	
	/**
	 * Returns null for null, and "" for empty input or input with any non-digit character. Any
	 * other input comes back without leading zeroes, e.g. "0042" gives "42", "000" gives "0" and
	 * "12a" gives "".
	 */
	static public String numberStripZeroes(String number) {
		if (number == null) return null;
		if (number.length() == 0) return "";
		String number2 = "";		
		for (int i=0; i<number.length(); i++) {
			char c = number.charAt(i);
			// Zeroes are skipped until the first nonzero digit has been kept.
			if ((c >= '0') && (c <= '9')) { if ((c != '0') || (number2.length() > 0)) number2 += c; }
			else return "";
		}
		// Reached only when every character was '0'.
		if (number2.length() == 0) return "0";
		return number2;
	}
	
	// Define search parameters
	public static class MbxSearchParams {
		/**
		 * An empty string leaves that criterion unset. parseInput fills either the number pair or
		 * the name pair, never both.
		 */
		public String mbxFrom = "";
		public String mbxTo = "";
		public String fname = "";
		public String lname = "";
		public long depId = -1;
		public int page = 1;
		public int chunkSize = SEARCH_CHUNK;
	};
	
	static public boolean isNumber(String g)
	{
		// True only for a non-empty string made entirely of ASCII digits.
		if ((g == null) || (g.length()==0)) return false;
		for (int i=0; i<g.length(); i++)
		{
			char c = g.charAt(i);
			if ((c<'0')||(c>'9')) return false;
		}
		return true;
	}

	/**
	 * Ui is its own list adapter. Its shared state is p, where null means no query yet, foundCount
	 * from the server, foundItems, and searchStarted, which blocks new searches and item clicks
	 * while a reply is pending.
	 */
	class Ui extends ScrLinearLayout implements 
			ListAdapter,
			AdapterView.OnItemClickListener,
			View.OnKeyListener,
			UmPictureLoader.IUmPicureConsumer
		{
		
		// UI elements
		UcLinearLayout searchBar;
		UcImageButton buttonSearch;
		UcEditText inputSearch;
		TextViewExt textNotes;
		UcListView list;
		
		MbxSearchParams p = null;

		long foundCount = 0;
		Vector<UCContactRuntime> foundItems = null;
		boolean searchStarted = false;
		
		String offlineSuffix = ", " + rt.rc.str(UCMobileRCBase.IDS_STA_CNT_OFFLINE);
		
		public Ui(ActivityMain act) {
			super(act);
			
			// Prepare recent mailbox stuff, if supported
			if (allowRecent) {
				// Recent entries are sorted and cut to 10 before getCount and getView read them.
				rt.cfg.recentMailboxes.sortRecentItems();
				rt.cfg.recentMailboxes.truncate(10);
			}

			// set up the input field with the "search" button
			searchBar = new UcLinearLayout(act);
			searchBar.setWeightSum(1);
			addView(searchBar);
			
			// Overriding performClick makes taps on the button start the search.
			buttonSearch = new UcImageButton(act) {
				public boolean performClick() {
					Ui.this.startSearch();
					return super.performClick();
				}				
			};
			buttonSearch.setImageResource(R.drawable.view);
			buttonSearch.setMinimumWidth(40);
			buttonSearch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			inputSearch = new UcEditText(act);
			inputSearch.setOnKeyListener(this);
			inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) Ui.this.startSearch();
					// Returning false lets the editor's default action handling still run.
					return false;
				}
			});
			inputSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			inputSearch.setCompoundDrawablesWithIntrinsicBounds(Rt.image(act, R.drawable.user1), null, null, null);
			inputSearch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

			searchBar.addView(inputSearch);
			searchBar.addView(buttonSearch);
			
			// notes
			addView(textNotes = new TextViewExt(act));
			textNotes.setTextColor(Color.GRAY);
			textNotes.setPadding(20, 10, 20, 0);
			
			// list
			addView(list = new UcListView(act));
		
			list.setOnItemClickListener(this);

			// set list
			setList();
		}
		
		/**
		 * p null shows recent mailboxes, or an empty list if there are none or recents are off. A
		 * running search clears the list and shows a searching note. Otherwise the results are
		 * shown.
		 */
		private void setList() {
			if (p == null) {
				if ((allowRecent)&&(rt.cfg.recentMailboxes.items.size() > 0)) {
					textNotes.setText(rt.rc.str(UCMobileRCBase.IDS_RECENT));
					list.setAdapter(this);
				} else {
					list.setAdapter(null);
				}
			} else {
				if (searchStarted) {
					list.setAdapter(null);
					textNotes.setText(rt.rc.str(UCMobileRCBase.IDS_SEARCHING));
				} else {
					list.setAdapter(this);			
					textNotes.setText(rt.rc.str(UCMobileRCBase.IDS_LANTALK_SEARCH_RESULTS));
				}
			}
		}
		
		private void startSearch() {
			if (searchStarted) return;
			p = parseInput(inputSearch.getText().toString());
			// parseInput returns null only for empty input.
			if (p == null) {
				inputSearch.setError(rt.rc.str(UCMobileRCBase.IDS_NAME_OR_MAILBOXNO_HINT));
			} else {
				searchStarted = true;
				
				// set query
				p.chunkSize = SEARCH_CHUNK;
				
				// initiate new search
				foundCount = 0;
				foundItems = null;
				setList();
				UiRef.hideKeyboard(inputSearch);
				
				// The first page is fetched at SEARCH_CHUNK entries, sorted by mailbox number,
				// with the parsed range and name limits.
				rt.umst.UCSearchMailbox("", UCConst.SortBy.MailboxNumber, true, p.page, p.chunkSize, p.mbxFrom, p.mbxTo, p.fname, p.lname, true);
			}
		}
		
		@Override
		public void onMessage(Message message) {
			super.onMessage(message);
			if (message instanceof MessageNewMetrics) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						inputSearch.setMinimumWidth(activity.screenWidth - 50);
						inputSearch.setWidth(activity.screenWidth - 50);
					}
				});
				
			} else if (message instanceof MessageSearchMailbox) {
			
				// Count and item messages are handled on the delivering thread. Only the finished
				// step moves to the UI thread.
				if (message instanceof MessageSearchMailboxCount) {
					MessageSearchMailboxCount msg = (MessageSearchMailboxCount) message;
					foundCount = msg.count;
					foundItems = new Vector<UCContactRuntime>(SEARCH_CHUNK);
				
				} else if (message instanceof MessageSearchMailboxItem) {
					if (foundItems == null) return;
					MessageSearchMailboxItem msg = (MessageSearchMailboxItem) message;
					foundItems.add(msg.item);
				
				} else if (message instanceof MessageSearchMailboxFinished) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							searchStarted = false;
							// foundItems still null at finish means no count message arrived for
							// this search, which is shown as a failure.
							if (foundItems == null) textNotes.setText(rt.rc.str(UCMobileRCBase.IDS_ERR_SEARCH_FAILED));
								else onSearchDoneInt();
						}
					});
				}
				
			}
		}
		
		void putResult(Vector<UCContactRuntime> result) {
			
			// validate result if need be
			String error = searcher.mailboxSearchValidate(result, MbxSearch.this, tag, foundCount, SEARCH_CHUNK);
			if (error != null) {
				rt.ntf().showToast(false, error, Rt.image(activity, R.drawable.error_50));
				return;
			}
			
			searcher.mailboxSearchResult(result, MbxSearch.this, tag, foundCount, SEARCH_CHUNK);
			rt.uiStackPop(MbxSearch.this);
		}
		
		/**
		 * Single-target decisions use the server's foundCount, not the number of items received.
		 * For example, a count of 0 shows a toast and returns to the recent list, and a count of 1
		 * delivers the first item. A count of 40 lists the received entries and warns because 40 >
		 * 25.
		 */
		void onSearchDoneInt() {
			if (foundItems == null) return;
			if (targetCount == TARGET_MULTIPLE) {
				Vector<UCContactRuntime> v = new Vector<UCContactRuntime>(1);
				// The items are copied into a new vector, so the caller does not share Ui's
				// foundItems.
				for (int i=0; i<foundItems.size(); ++i) v.add(foundItems.get(i));
				putResult(v);
			} else { // One
				if (foundCount == 0) {
					rt.ntf().showToast(false,
									rt.rc.str(427),
									Rt.image(activity, R.drawable.view_50));
					foundItems = null;
					p = null;
					setList();
				} else if (foundCount == 1) {
					Vector<UCContactRuntime> v = new Vector<UCContactRuntime>(1);
					v.add(foundItems.get(0));
					putResult(v);
				} else {
					boolean truncated = foundCount > SEARCH_CHUNK;
					setList();
					if (truncated)
					{
						String msg = rt.rc.str(428).replace("%s", Integer.toString(SEARCH_CHUNK));
						rt.ntf().showToast(false, msg, Rt.image(activity, R.drawable.view_50));
					}
				}
			}
		}

		@Override
		public int getCount() {
			// Before any query, the recent list is counted; otherwise the received items are.
			if ((p == null) && (allowRecent)) return rt.cfg.recentMailboxes.size(5);
				else return (foundItems == null ? 0 : foundItems.size()); }

		@Override
		public Object getItem(int position) { return null; }

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public int getItemViewType(int position) { return 0; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MailboxListItem view = null;
			// A recycled row is reused only if it is a MailboxListItem; otherwise a new one is
			// inflated.
			if ((convertView != null) && (convertView instanceof MailboxListItem)) view = (MailboxListItem) convertView;
			if (view == null) view = (MailboxListItem)LayoutInflater.from(getContext()).inflate(R.layout.mailbox_list_item, parent, false);
			
			if ((p == null) && (allowRecent)) {
				Cfg.RecentItem si = rt.cfg.recentMailboxes.items.get(position);
				// Entries with mbxId 0 get no picture. The row and mbxId go to the loader and come
				// back to onPicture.
				Bitmap image = (si.mbxId != 0) ? rt.getImage(
						1, String.valueOf(si.mbxId),
						si.title, 2, false, Ui.this, view, si.mbxId) : null;

				// The last flag is true for even rows.
				view.setSimple(si.title, "", image, ((position & 1) == 0));
				// onItemClick reads this tag to tell a recent entry from a search result.
				view.setTag(R.id.tag2, si);
				
			} else if (foundItems != null) {
				UCContactRuntime item = foundItems.get(position);
				Bitmap image = item == null ? null : rt.getImage(
						1, String.valueOf(item.MailboxID),
						item.toString(), 2, false, this, view, item);
				
				view.set(item, image, ((position & 1) == 0), offlineSuffix);
				view.setTag(R.id.tag2, item);
			}
			
			return view;
		}

		@Override
		public int getViewTypeCount() { return 1; }

		@Override
		public boolean hasStableIds() { return false; }

		@Override
		public boolean isEmpty() { return (getCount() < 1); }

		/**
		 * Observers are ignored; setList refreshes the list by setting the adapter again.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {	}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) { }

		@Override
		public boolean areAllItemsEnabled() { return true; }

		@Override
		public boolean isEnabled(int position) { return true; }

		@Override
		public void onItemClick(AdapterView<?> a, View view, int position, long id) {
			
			list.rememberPressed(view);
			
			// The pressed row is remembered even while a search blocks the click.
			if (searchStarted) return;
			
			Object entry = view.getTag(R.id.tag2);
			if (entry instanceof UCContactRuntime) {
				UCContactRuntime obj = (UCContactRuntime) entry;
				// put result	
				Vector<UCContactRuntime> v = new Vector<UCContactRuntime>(1);
				v.add(obj);
				putResult(v);
			} else if (entry instanceof Cfg.RecentItem) {
				Cfg.RecentItem si = (Cfg.RecentItem) entry;
				// recent item selected: initiate new search
				foundCount = 0;
				foundItems = null;
				searchStarted = true;
				
				// A recent entry searches for exactly mailbox si.data, page 1, one item. p stays
				// null, so the finished message with a count of 1 delivers that entry directly.
				rt.umst.UCSearchMailbox("", UCConst.SortBy.MailboxNumber, true, 1, 1, si.data, si.data, "", "", true);
			}
			
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only key-down events start a search, so one press is not handled twice.
			if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
		    switch (keyCode) {
		        case KeyEvent.KEYCODE_DPAD_CENTER:
		        case KeyEvent.KEYCODE_ENTER:
		        	startSearch();
		            return true;
		        default:
		            return false;
		    }
		}

		@Override
		public void onPicture(UmPictureLoader q, int itemId, String fname, final Bitmap b, Object listViewTmp, final Object tagToCheck) {
			if (b == null) return;
			final MailboxListItem listItem = (MailboxListItem) listViewTmp;
			if (listItem.getTag() != tagToCheck) return;

			// Set picture on UI thread
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (listItem.getTag() != tagToCheck) return;
						listItem.setImage(b, false);
					} catch (Exception e) {
						UcLog.e("MbxSearch", e.toString());
					}
				}
			});			
		}
	}
	
	ICaller searcher;
	Object tag;
	int targetCount = 1;
	String title;
	boolean allowRecent;
	
	public MbxSearch(Rt rt, ICaller caller, String title, int targetCount, Object tag, boolean allowRecent) {
		super(rt);
		this.searcher = caller;
		this.tag = tag;
		this.targetCount = targetCount;
		this.title = title;
		this.allowRecent = allowRecent;
	}
	
	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}
	
	@Override
	public String title() {
		return title;
	}

	/**
	 * Parse user provided search line into MbxSearchParams structure
	 */
	public static MbxSearchParams parseInput(String input) {
		// Rules are tried in order. "Smith, John" gives last name Smith and first name John.
		// "200-100" gives the range 100 to 200. "0123" gives 123 to 123. "John Smith" splits at
		// the space. Anything else becomes a first name.
		if (input.length() == 0) return null;
		
		MbxSearchParams p = new MbxSearchParams();
		
		int ind = input.indexOf(',');
		if (ind >= 0) { // lastname, firstname
			p.mbxFrom = "";
			p.mbxTo = "";
			p.fname = input.substring(ind + 1).trim();
			p.lname = input.substring(0,ind).trim();
		} else {
			ind = input.indexOf('-');
			if (ind >= 0) { // number1-number2
				String n1 = input.substring(ind + 1).trim();
				String n0 = input.substring(0,ind).trim();
				boolean n1n = isNumber(n1);
				boolean n0n = isNumber(n0);
				// At least one side must be digits, and each side must be digits or empty. For
				// example, "-250" passes with from "" and to "250".
				if (((n1n)||(n0n))&&((n1n)||(n1.length()==0))&&((n0n)||(n0.length()==0))) {
					p.mbxFrom = numberStripZeroes(n0);
					p.mbxTo = numberStripZeroes(n1);
					
					// When both numbers are under 3 digits, as in "5-9", the range is discarded
					// and the later rules apply. In that case "5-9" becomes a first name.
					if ((p.mbxFrom.length() >= 3)||(p.mbxTo.length() >= 3))
					{
						// swap numbers if "to" is lesser than "from"
						boolean bSwap = false;
						// Zero-stripped digit strings order by length first and then by text,
						// which matches numeric order. For example, "200-100" swaps because "200"
						// compares greater than "100".
						if (p.mbxFrom.length() > p.mbxTo.length()) { bSwap = true; }
							else if ((p.mbxFrom.length() == p.mbxTo.length())&&(p.mbxFrom.compareTo(p.mbxTo) > 0)) { bSwap = true; }					
						if (bSwap) { String n = p.mbxFrom; p.mbxFrom = p.mbxTo; p.mbxTo = n; }
					
						p.fname = "";
						p.lname = "";
						return p;						
					}
				}
			}
			
		    if (isNumber(input))
		    {
		    	String n = numberStripZeroes(input);
		    	// "0042" strips to "42", which is too short, so it falls through and becomes the
		    	// first name "0042".
		    	if (n.length() >= 3) {
		    		p.mbxTo = n;
		    		p.mbxFrom = p.mbxTo;
		    		p.fname = "";
		    		p.lname = "";
		    		return p;
		    	}
		    }
			
			// Only the first space splits the input; everything after it, trimmed, is the last
			// name.
			ind = input.indexOf(' ');
			if (ind >= 0) { // firstname lastname
				p.lname = input.substring(ind + 1).trim();
				p.fname = input.substring(0,ind).trim();
				p.mbxFrom = "";
				p.mbxTo = "";
			} else { // First name only
				p.fname = input;
				p.lname = "";
				p.mbxFrom = "";
				p.mbxTo = "";
			}
		}
			
		return p;		
	}
	
}
