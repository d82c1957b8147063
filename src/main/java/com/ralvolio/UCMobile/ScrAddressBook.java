/*
 * Lets the user pick a phone number from the device contacts, once the READ_CONTACTS permission is
 * granted. A quick-search field re-runs the contact query on each edit. Ui is its own ListAdapter
 * and reads each row straight from the ClsContactAccessLvl5 cursor by moving it to the row's
 * position. The list has two modes: the contacts list, and the phone numbers of one contact, which
 * has a ".." back entry at position 0. A chosen number goes to customCaller once if one was given;
 * otherwise it is stored as a recent dial and handed to the dialer. A caller that never got a
 * number receives null when the screen is removed.
 */
package com.ralvolio.UCMobile;

import android.Manifest;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * The class represents the address book screen.
 */
public class ScrAddressBook extends UCScreen {
	
	public int tagInt;

	// allows single use only
	IAddressBookTarget customCaller;

	/**
	 * The class constructor.
	 * @param rt Run-time environment object. 
	 */
	public ScrAddressBook(Rt rt, IAddressBookTarget customCaller) {
		super(rt);
		// Single use: it is set to null once it has received a number, so onRemove does not later
		// send it a null.
		this.customCaller=customCaller;
	}

	@Override
	protected void onRemove() {
		super.onRemove();
		// Still non-null means no number was delivered, so the caller is told the selection ended
		// empty-handed.
		if(customCaller!=null) {
			// meaning the caller still waits for something
			customCaller.abTarget(null,this);
		}
	}
	
	public interface IAddressBookTarget {
		void abTarget(Dialer.DialDest dest, ScrAddressBook sender);
	}
	
	@Override
	public String title() {
		return rt.rc.str(403);
	}

	/**
	 * The class provides user interface to the address book screen.
	 */
	class Ui extends ScrLinearLayout implements ListAdapter {
		
		// view elements and controls
		private UcEditText lookup; 
		private TableLayout tableQuickSearch;
		private UcListView list;
		private ClsContactAccessLvl5 contactAccess;
		private boolean phoneListMode=false;

		/**
		 * The class constructor.
		 * @param activity User interface context.
		 */
		public Ui(ActivityMain activity) {
			
			super(activity);

			final ActivityMain m_activity=activity;
			
			// The list, search field and contact access are all built inside ctor, which runs only
			// once the permission is granted, so no adapter method can touch contactAccess before
			// it exists.
			activity.runOnPermissions(
				new String[]{Manifest.permission.READ_CONTACTS},
				new App.IPermissionCallbackSimple() {
					@Override
					public void onPermissionResult(boolean allGranted) {
						if(allGranted) {
							ctor();
						} else {
							// stay rather silent about it -
							// just get out of this screen
							m_activity.rt.uiStackPop(ScrAddressBook.this);
						}
					}
				});
		}

		private void ctor()
		{
			// create the contact access instance
			contactAccess=new ClsContactAccessLvl5(activity.getContentResolver());
			
			tableQuickSearch=new TableLayout(activity);
			tableQuickSearch.setColumnStretchable(1, true);
			addView(tableQuickSearch);
			
			TableRow q_row=new TableRow(activity);
			ImageView q_icon=new ImageView(activity);
			q_icon.setImageResource(R.drawable.nw_address32);
			lookup=new UcEditText(activity);
			lookup.setHint(rt.rc.str(UCMobileRCBase.IDS_QUICK_SEARCH));
			lookup.setGravity(Gravity.FILL_HORIZONTAL);
			lookup.setInputType(InputType.TYPE_CLASS_TEXT);
			// Detaching the adapter, switching mode, re-querying and then re-attaching is the only
			// refresh path, because registerDataSetObserver ignores its observers.
			lookup.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
					// update the list of contacts
		    		list.setAdapter(null);
		    		phoneListMode=false;
		    		cursorAddressBookUpdate(lookup.getText().toString());
					list.setAdapter(Ui.this);
					list.invalidate();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
				
			});
			q_row.addView(q_icon);
			q_row.addView(lookup);
			tableQuickSearch.addView(q_row);

			// contacts list
			list=new UcListView(activity);
			
			// The quick-search field starts empty, so the first query is made with a null filter.
			cursorAddressBookUpdate(null);
			list.setAdapter(this);
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
					
					// In phone mode, row 0 is the ".." entry, so row pos maps to cursor index
					// pos-1; for example, tapping row 2 reads the phone number at cursor index 1.
					if(phoneListMode) {
						if(pos==0) {
							// go back one level
							list.setAdapter(null);
				    		phoneListMode=false;
				    		cursorAddressBookUpdate(lookup.getText().toString());
							list.setAdapter(Ui.this);
							list.invalidate();
						} else {
							contactAccess.moveToPosition(pos-1);
							final String numToDial=contactAccess.getPhoneNumber();
							// An empty number only shows a toast; the screen stays in the phone
							// list.
							if(numToDial==null || numToDial.length()==0) {
								rt.ntf().showToast(true,
										rt.rc.str(UCMobileRCBase.IDS_CONTACT_WITH_NO_NUMBER),
										Rt.image(activity, R.drawable.nw_address32));
								return;
							} else {
								// let the number selection take place

								if(customCaller!=null) {
									customCaller.abTarget(
											new Dialer.DialDest(numToDial),
											ScrAddressBook.this);
									customCaller=null;
									rt.uiStackPop(ScrAddressBook.this);
								} else {
									// continue as now
									rt.uiStackPop(ScrAddressBook.this);
									rt.cfg.recentDials.updateRecentItem(numToDial, numToDial, 0);
									rt.cfg.save();
									rt.umst.PhoneFormat(rt.dialer(activity), numToDial,
										contactAccess.contactGetName(), null);
								}
							}
						}
					} else {
						// not in phones view
						if(pos==0 && contactAccess.getCount()==0)
							// this is the *dummy* list entry
							return; // no reaction
						
						contactAccess.moveToPosition(pos);
						// After this switch, getCount counts the contact's numbers. With 0, the
						// list goes back to contacts and a toast is shown; with 1, that number is
						// used at once; with more than one, phone mode starts.
						contactAccess.switchToPhonesView();

						if(contactAccess.getCount()==0) {
							// no phone numbers for this here contact!
							// switch back to displaying contacts
							contactAccess.switchToContactsView();
							
							rt.ntf().showToast(true,
									rt.rc.str(UCMobileRCBase.IDS_CONTACT_WITH_NO_NUMBER),
									Rt.image(activity, R.drawable.nw_address32));
							
							return;
						} else if(contactAccess.getCount()==1) {
							// only has one phone number?
							contactAccess.moveToPosition(0);
							final String numToDial=contactAccess.getPhoneNumber();

							if(customCaller!=null) {
								customCaller.abTarget(new Dialer.DialDest(numToDial),
										ScrAddressBook.this);
								customCaller=null;
								rt.uiStackPop(ScrAddressBook.this);
							} else {
								// one number only - proceed straight away
								rt.uiStackPop(ScrAddressBook.this);
								rt.cfg.recentDials.updateRecentItem(numToDial, numToDial, 0);
								rt.cfg.save();
								rt.umst.PhoneFormat(rt.dialer(activity), numToDial,
									contactAccess.contactGetName(), null);
							}
							return;
						} else {
							// more than one - continue as normally

							// go deeper to the phones list
							list.setAdapter(null);
				    		phoneListMode=true;
							list.setAdapter(Ui.this);
							list.invalidate();
						}
					}
				}
			});

			addView(list);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Row 0 is disabled only when the cursor is empty, which in contacts mode is the "no
			// contacts" placeholder row.
			if(position>0)
				return true;
			
			// the "dummy" entry shown when there are no contacts stays disabled
			if(contactAccess.getCount()>0)
				return true;
			
			return false;
		}

		@Override
		public int getCount() {
			// Phone mode adds one row for ".." (3 numbers give 4 rows). Contacts mode never
			// reports fewer than 1 row, so the placeholder can show (0 contacts give 1 row).
			int cnt=contactAccess.getCount();

			if(phoneListMode) {
				return cnt+1;
			} else {
				if(cnt==0)
					return 1;
				return cnt;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int pos, View lv, ViewGroup parent) {
			// creating the view for this 
			
			if(!(lv instanceof RelativeLayout)) {
				// only a RelativeLayout instance can be reused; otherwise create a new one
				lv=LayoutInflater.from(activity).inflate(R.layout.simple_list_item, null, false);
			}
			
			TextView tv1 = (TextView)lv.findViewById(R.id.description);
			ImageView iv1 = (ImageView)lv.findViewById(R.id.picture);
			
			if(phoneListMode) {
				if(pos==0) {
					// back one level, original view
					iv1.setImageResource(R.drawable.nw_back32);						
					tv1.setText("..");
				} else {
					contactAccess.moveToPosition(pos-1);
					final String numToDial=contactAccess.getPhoneNumber();
					// The number's type is refreshed before the checks. The icon is taken from the
					// first type that matches, tested in the order fax, home, mobile, work, with a
					// generic call icon as the fallback.
					contactAccess.phoneRefreshType();
					
					if(contactAccess.phoneIsFaxNumber()) {
						iv1.setImageResource(R.drawable.nw_fax32);
					} else if(contactAccess.phoneIsHomeNumber()) {
						iv1.setImageResource(R.drawable.nw_home32);
					} else if(contactAccess.phoneIsMobileNumber()) {
						iv1.setImageResource(R.drawable.nw_locations_mobile32);
					} else if(contactAccess.phoneIsWorkNumber()) {
						iv1.setImageResource(R.drawable.nw_locations_office32);
					} else {
						iv1.setImageResource(R.drawable.nw_call32);
					}
					
					tv1.setText(numToDial);
				}
			} else {
				// in contacts view
				if(pos==0 && contactAccess.getCount()==0) {
					// the dummy one, meaning "no contacts"
					iv1.setImageResource(R.drawable.nw_calls_unknown);
					tv1.setText(rt.rc.str(645));
					return lv;
				} else {
					// A contact row shows the name, plus the cursor's phone number on an indented
					// second line when there is one.
					contactAccess.moveToPosition(pos);
					iv1.setImageResource(R.drawable.nw_people32);
					
					String contName=contactAccess.contactGetName();
					String numToDisp=contactAccess.getPhoneNumber();

					if(numToDisp==null || numToDisp.length()==0)
						tv1.setText(contName);
					else
						tv1.setText(contName+"\n  "+numToDisp);
				}
			}
			
			return lv;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			// Always false because at least one row, the placeholder or the ".." entry, is always
			// present.
			return false;
		}

		@Override
		public void registerDataSetObserver(
				DataSetObserver observer) {
			
		}

		@Override
		public void unregisterDataSetObserver(
				DataSetObserver observer) {
			
		}
		
		/**
		 * Re-runs the contact query with the given filter; callers reset phoneListMode alongside
		 * it so the adapter reads contacts again.
		 */
		private void cursorAddressBookUpdate(final String custFilter) {
			contactAccess.queryContacts(custFilter);
		}
	}

	@Override
	protected IView createView(ActivityMain activity) { return new Ui(activity); }
}
