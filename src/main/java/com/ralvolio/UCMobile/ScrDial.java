/*
 * A dial screen that turns typed input into either a direct phone call or a mailbox search, and
 * otherwise offers a list of recent dials. The inner Ui class is both the view and its own list
 * adapter; its searchParams, searchStarted, foundItems and phoneNoParsed fields decide which rows
 * the list shows and what a tap does. A search is sent through rt.umst, and its results come back
 * through onMessage as a count message, then item messages, then a finished message. Each path
 * ends by dialing through rt.dialer or handing the choice to customCaller, and then popping the
 * screen.
 */
package com.ralvolio.UCMobile;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageNewMetrics;
import com.ralvolio.UCMobile.messages.MessageSearchMailbox;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxCount;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxFinished;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxItem;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ui.UiRef;
import com.ralvolio.UCMobile.umst.PhoneFormatter;

import java.util.Vector;

public class ScrDial extends UCScreen {

	/**
	 * Passed unchanged as the last argument of PhoneFormat for typed numbers and for numbers
	 * tapped in search results; numbers picked from recent dials pass null instead.
	 */
	public Object tag = null;

	/**
	 * Receiver used in place of the built-in dialer; dialTargetNeedFormat supplies the formatter
	 * for phone numbers, and dialTarget receives a chosen destination or mailbox contact.
	 */
	public interface IDialTarget {
		public PhoneFormatter dialTargetNeedFormat(ScrDial sender);

		public void dialTarget(ScrDial sender, Dialer.DialDest dest, UCContactRuntime contact);
	}

	/**
	 * When non-null, choices go here instead of to rt.dialer; every path clears it after one use,
	 * so it is notified at most once.
	 */
	IDialTarget customCaller;

	public ScrDial(Rt rt, IDialTarget customCaller) {
		super(rt);
		this.customCaller = customCaller;
	}

	@Override
	protected void onRemove() {
		super.onRemove();
		// A caller still set at removal means nothing was chosen, so it is told with two nulls;
		// paths that chose something clear customCaller first, so this only fires on cancellation.
		if (customCaller != null)
			customCaller.dialTarget(this, null, null);
	}

	// returns the number without leading zeroes if it consists of digits only, otherwise an empty string
	public static String numberStripZeroes(String number) {
		if (number == null) return null;
		if (number.length() == 0) return "";
		String result = "";
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (c < '0' || c > '9')
				return "";
			// Leading zeroes are skipped until the first non-zero digit, e.g. "00120" gives "120".
			if (c != '0' || result.length() > 0)
				result += c;
		}
		// An all-zero input such as "000" leaves result empty and maps to "0".
		if (result.length() == 0)
			return "0";
		return result;
	}

	// default: drop a leading plus, keep brackets
	public static String parsePhoneNo(String number) {
		return parsePhoneNo(number, false, true);
	}

	// perform simple parsing of phone number
	public static String parsePhoneNo(String number, boolean allowPlus, boolean allowBrackets) {
		if (number == null) return null;
		number = number.trim();
		if (number.length() == 0)
			return null;
		// With allowPlus false a leading plus is removed before the character scan, so "+44 20"
		// becomes "4420".
		if (number.charAt(0) == '+') {
			if (!allowPlus) {
				number = number.substring(1);
			}
		}
		StringBuilder result = new StringBuilder();
		char c;
		boolean bracketOpen = false;
		boolean bracketClose = false;
		for (int i = 0; i < number.length(); i++) {
			c = number.charAt(i);
			switch (c) {
				case ' ':
				case '-':
				case '.':
					break;

				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					result.append(c);
					break;

				// Only one bracket pair is accepted; a second '(' or a nested pair returns null.
				case '(':
					if (bracketOpen)
						return null;
					bracketOpen = true;
					result.append(c);
					break;

				// A ')' with no earlier '(' or a second ')' returns null.
				case ')':
					if (!bracketOpen)
						return null;
					if (bracketClose)
						return null;
					bracketClose = true;
					result.append(c);
					break;

				default:
					return null;
			}
		}

		number = result.toString();
		if (number.length() == 0)
			return null;

		// After the scan, a bracket pair must be closed, non-empty and followed by digits, so
		// "1()2" and "123(45)" return null while "1(555)123" passes.
		if (bracketOpen) {
			if (!bracketClose)
				return null;
			if (number.contains("()"))
				return null;
			if (number.endsWith(")"))
				return null;
			// Brackets are only checked for balance here; with allowBrackets false they are then
			// removed, e.g. "1(555)123" becomes "1555123".
			if (!allowBrackets) {
				number = number.replace("(", "");
				number = number.replace(")", "");
			}
		}

		return number;
	}

	@Override
	public String title() {
		return rt.rc.str(UCMobileRCBase.IDS_DIAL);
	}

	@Override
	protected IView createView(ActivityMain a) {
		return new Ui(a);
	}

	/**
	 * Acts as its own ListAdapter; registerDataSetObserver keeps no observers, so setList
	 * refreshes the list by setting the adapter again.
	 */
	class Ui extends ScrLinearLayout implements ListAdapter, AdapterView.OnItemClickListener, View.OnKeyListener {

		/**
		 * Page size requested from the mailbox search; also the limit named in the toast shown
		 * when more matches exist.
		 */
		private static final int SEARCH_CHUNK = 25;

		// UI

		// search
		UcLinearLayout searchBar;
		UcImageButton buttonSearch;
		UcEditText inputSearch;

		// list
		TextViewExt textNotes;
		UcListView list;

		// ------------------------------------------------------------------
		// data

		MbxSearch.MbxSearchParams searchParams = null;
		/**
		 * Set by startSearch from the trimmed input; phoneNoParsed being non-null adds a
		 * dial-this-number row at position 0 of the result list.
		 */
		String phoneNoParsed = null;
		String phoneNoOriginal = null;

		/**
		 * foundItems stays null until a count message arrives, so null after the finished message
		 * means the search failed.
		 */
		long foundCount = 0;
		Vector<UCContactRuntime> foundItems = null;

		/**
		 * True from sending a search until its finished message runs on the UI thread; it blocks
		 * new searches and taps and hides the list.
		 */
		boolean searchStarted = false;

		// ------------------------------------------------------------------

		public Ui(ActivityMain a) {
			super(a);

			// Recent dials are sorted and truncated before getCount and getView index into them.
			rt.cfg.recentDials.sortRecentItems();
			rt.cfg.recentDials.truncate(10);

			searchBar = new UcLinearLayout(a);
			addView(searchBar);

			buttonSearch = new UcImageButton(a) {
				@Override
				public boolean performClick() {
					startSearch();
					return super.performClick();
				}
			};
			buttonSearch.setImageResource(R.drawable.receiver2);
			buttonSearch.setMinimumWidth(40);
			buttonSearch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			inputSearch = new UcEditText(a);
			inputSearch.setOnKeyListener(this);
			inputSearch.setSingleLine();
			inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH)
						startSearch();
					return false;
				}
			});
			inputSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			inputSearch.setHint(rt.rc.str(UCMobileRCBase.IDS_NUMBER_OR_MAILBOX_HINT));
			inputSearch.setMinimumWidth(a.screenWidth - 50);
			// accept any characters while keeping the digits key listener
			inputSearch.setKeyListener(new DigitsKeyListener() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

					return source;
				}
			});
			searchBar.addView(inputSearch);
			searchBar.addView(buttonSearch);

			addView(textNotes = new TextViewExt(a));
			textNotes.setTextColor(Color.GRAY);
			textNotes.setPadding(20, 10, 20, 0);
			addView(list = new UcListView(a));
			list.setOnItemClickListener(this);
			setList();
		}

		/**
		 * The address book row is shown only when no customCaller is set.
		 */
		private boolean hasAddressBookRow() {
			return customCaller == null;
		}

		private void updateMailbox(UCContactRuntime ent) {
			// Mailbox entries are stored with a trailing colon; onItemClick uses that colon to
			// tell them from phone numbers.
			rt.cfg.recentDials.updateRecentItem(ent.Mailbox + ":", ent.toString(), ent.MailboxID);
			rt.cfg.save();
		}

		private void updatePhoneNo(String phoneNo) {
			rt.cfg.recentDials.updateRecentItem(phoneNo, phoneNo, 0);
			rt.cfg.save();
		}

		/**
		 * searchParams null selects the recent-dials list, searchStarted selects the empty
		 * "searching" state, and otherwise the search results are shown.
		 */
		private void setList() {
			if (searchParams == null) {
				textNotes.setText(rt.rc.str(UCMobileRCBase.IDS_SPEED_DIAL));
				list.setAdapter(this);
			} else if (searchStarted) {
				textNotes.setText(rt.rc.str(UCMobileRCBase.IDS_SEARCHING));
				list.setAdapter(null);
			} else {
				textNotes.setText(rt.rc.str(UCMobileRCBase.IDS_SELECT_ITEM));
				list.setAdapter(this);
			}
		}

		private void startSearch() {

			// Guards against a second search from the button, Enter and the IME action while one
			// is pending.
			if (searchStarted) return;

			String input = inputSearch.getText().toString();
			input = input.trim();
			phoneNoOriginal = input;
			phoneNoParsed = parsePhoneNo(input);

			searchParams = MbxSearch.parseInput(input);

			// Input that is neither a mailbox query nor a phone number only shows an error on the
			// field.
			if (searchParams == null && phoneNoParsed == null) {
				inputSearch.setError(rt.rc.str(UCMobileRCBase.IDS_NUMBER_OR_MAILBOX_HINT));
				return;
			}

			// Input that is a number but not a mailbox query is dialed at once with no search.
			if (searchParams == null) {
				updatePhoneNo(phoneNoOriginal);
				rt.umst.PhoneFormat(customCaller == null ? rt.dialer(activity) : customCaller.dialTargetNeedFormat(ScrDial.this), phoneNoOriginal, null, tag);
				// Cleared before the pop so onRemove does not report a cancellation.
				customCaller = null;
				rt.uiStackPop(ScrDial.this);
				return;
			}

			searchStarted = true;
			searchParams.chunkSize = SEARCH_CHUNK;

			// Reset so the count message, not a previous result, decides success.
			foundCount = 0;
			foundItems = null;

			setList();
			UiRef.hideKeyboard(inputSearch);

			rt.umst.UCSearchMailbox(
					"",
					UCConst.SortBy.MailboxNumber,
					true,
					searchParams.page,
					searchParams.chunkSize,
					searchParams.mbxFrom,
					searchParams.mbxTo,
					searchParams.fname,
					searchParams.lname,
					true
			);

		}

		@Override
		public void onMessage(Message msg) {
			super.onMessage(msg);

			// change width of the search input when metrics are changed
			if (msg instanceof MessageNewMetrics) {
				inputSearch.setMinimumWidth(activity.screenWidth - 50);
				inputSearch.setWidth(activity.screenWidth - 50);
				return;
			}

			// search
			if (msg instanceof MessageSearchMailbox) {
				if (msg instanceof MessageSearchMailboxCount) {
					MessageSearchMailboxCount mmc = (MessageSearchMailboxCount) msg;
					foundCount = mmc.count;
					// Items that arrive before this message are dropped, because foundItems is
					// still null.
					foundItems = new Vector<UCContactRuntime>(SEARCH_CHUNK);
					return;
				}
				if (msg instanceof MessageSearchMailboxItem) {
					if (foundItems == null)
						return;
					MessageSearchMailboxItem mmi = (MessageSearchMailboxItem) msg;
					foundItems.add(mmi.item);
					return;
				}
				if (msg instanceof MessageSearchMailboxFinished) {
					// The state change and list update are posted to the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							searchStarted = false;
							onSearchDoneInt();
						}
					});
					return;
				}
			}
		}

		void onSearchDoneInt() {
			// No count message arrived, so the search is treated as failed and the screen returns
			// to recent dials on the next setList.
			if (foundItems == null) {
				searchParams = null;
				textNotes.setText(rt.rc.str(UCMobileRCBase.IDS_ERR_SEARCH_FAILED));
				return;
			}
			if (foundCount == 0) {
				// Input that was both a mailbox query and a phone number falls back to dialing the
				// number when no mailbox matched.
				if (phoneNoParsed != null) {
					updatePhoneNo(phoneNoOriginal);
					rt.umst.PhoneFormat(customCaller == null ? rt.dialer(activity) : customCaller.dialTargetNeedFormat(ScrDial.this), phoneNoOriginal, null, tag);
					customCaller = null;
					rt.uiStackPop(ScrDial.this);
					return;
				}
				rt.ntf().showToast(false, rt.rc.str(427), Rt.image(getContext(), R.drawable.view_50));
				foundItems = null;
				searchParams = null;
				setList();
				return;
			}
			// A single match is used directly only when the input was not also a phone number;
			// otherwise the list lets the user choose between the two.
			if (foundCount == 1 && phoneNoParsed == null) {
				updateMailbox(foundItems.get(0));
				if (customCaller != null) {
					customCaller.dialTarget(ScrDial.this, null, foundItems.get(0));
					customCaller = null;
				} else {
					rt.dialer(activity).showDialFrom(foundItems.get(0));
				}
				rt.uiStackPop(ScrDial.this);
				return;
			}
			// For example, a count of 40 is more than the 25 requested, so the toast is shown with
			// the chunk size substituted for "%s".
			boolean hasMore = foundCount > SEARCH_CHUNK;
			setList();
			if (hasMore) {
				String msg = rt.rc.str(428).replace("%s", Integer.toString(SEARCH_CHUNK));
				rt.ntf().showToast(false, msg, Rt.image(getContext(), R.drawable.view_50));
			}
		}

		@Override
		public boolean isEmpty() {
			return getCount() < 1;
		}

		@Override
		public int getCount() {
			// In recent-dials mode the count is recentDials.size(5), plus one for the address book
			// row when it is shown.
			if (searchParams == null)
				return rt.cfg.recentDials.size(5) + (hasAddressBookRow() ? 1 : 0);
			int r = foundItems == null ? 0 : foundItems.size();
			// The extra row for the typed number appears only after the search has finished.
			if (!searchStarted && phoneNoParsed != null)
				r++;
			return r;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is built for every row; convertView is not reused.
			TextViewExt v = new TextViewExt(getContext());
			v.setGravity(Gravity.CENTER_VERTICAL);
			if (searchParams == null) {
				// The address book row carries a null tag, which onItemClick maps to opening the
				// address book.
				if (position == 0 && hasAddressBookRow()) {
					v.setText(rt.rc.str(403));
					v.setTag(null);
				} else {
					// Shifts past the address book row, so list position 1 reads recent item 0.
					if (hasAddressBookRow())
						position--;
					Cfg.RecentItem r = rt.cfg.recentDials.items.get(position);
					v.setText(r.title);
					v.setTag(r);
				}
				return v;
			}
			if (foundItems == null)
				return v;
			// The typed number takes position 0 with a String tag, and search results follow from
			// position 1.
			if (phoneNoParsed != null) {
				if (position == 0) {
					v.setText(phoneNoOriginal);
					v.setTag(phoneNoOriginal);
					return v;
				}
				position--;
			}
			UCContactRuntime item = foundItems.get(position);
			v.setText(item.toString());
			v.setTextColor(item.Availability ? Rt.ColorAvailable : Rt.ColorUnavailable);
			v.setTag(item);
			return v;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			list.rememberPressed(view);

			if (searchStarted)
				return;

			// The action is chosen by the tag type set in getView: null opens the address book,
			// String dials a number, UCContactRuntime dials a mailbox contact, and RecentItem
			// repeats a recent dial.
			Object t = view.getTag();
			if (t == null) {
				// The address book is pushed before this screen is popped.
				rt.uiStackPush(new ScrAddressBook(rt, null), true);
				rt.uiStackPop(ScrDial.this);
			} else if (t instanceof String) {
				String s = (String) t;
				updatePhoneNo(s);
				rt.umst.PhoneFormat(customCaller == null ? rt.dialer(activity) : customCaller.dialTargetNeedFormat(ScrDial.this), s, null, tag);
				customCaller = null;
				rt.uiStackPop(ScrDial.this);
			} else if (t instanceof UCContactRuntime) {
				UCContactRuntime ent = (UCContactRuntime) t;
				updateMailbox(ent);
				if (customCaller == null) {
					rt.dialer(activity).showDialFrom(ent);
				} else {
					customCaller.dialTarget(ScrDial.this, null, ent);
					customCaller = null;
				}
				rt.uiStackPop(ScrDial.this);
			} else if (t instanceof Cfg.RecentItem) {
				Cfg.RecentItem r = (Cfg.RecentItem) t;
				// Re-saving the tapped item presumably moves it up in the recent list, since the
				// list is sorted when the screen opens.
				rt.cfg.recentDials.updateRecentItem(r.data, r.title, r.mbxId);
				rt.cfg.save();
				// The trailing colon added by updateMailbox marks a mailbox; it is stripped, e.g.
				// "123:" gives extension "123", and the result is dialed as a mailbox extension.
				if (r.data.endsWith(":")) {
					String mbx = r.data.substring(0, r.data.length() - 1);
					Dialer.DialDest dest = new Dialer.DialDest();
					dest.title = r.toString();
					dest.ext = mbx;
					dest.extType = CallMan.Phone.EXTTYPE_MAILBOX;
					if (customCaller == null) {
						rt.dialer(activity).showDialFrom(dest);
					} else {
						customCaller.dialTarget(ScrDial.this, dest, null);
						customCaller = null;
					}
					rt.uiStackPop(ScrDial.this);
				} else {
					// A recent phone number keeps its stored title and passes null where typed
					// numbers pass tag.
					rt.umst.PhoneFormat(customCaller == null ? rt.dialer(activity) : customCaller.dialTargetNeedFormat(ScrDial.this), r.data, r.title, null);
					customCaller = null;
					rt.uiStackPop(ScrDial.this);
				}
			}
		}

		/**
		 * Observers are not kept, because the adapter is replaced instead of notified.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only key-down of Enter or D-pad centre starts a search and consumes the event, so
			// key-up and other keys reach the text field.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					startSearch();
					return true;
				}
			}
			return false;
		}

	}
}
