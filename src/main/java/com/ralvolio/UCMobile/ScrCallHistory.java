/*
 * Shows the call history as pages of at most CHUNK_SIZE entries, fetched by rt.umst.UCListCalls
 * and answered through three message types: a total, zero or more items, then a finish. The inner
 * Ui view tracks the load stage and a count of pending requests, so replies to a request that a
 * newer one replaced are skipped. It rebuilds its title and toolbar buttons from pageNo and
 * pagesTotal. Each action that changes the page, the call-type filter (a bit mask saved in rt.cfg)
 * or the stored history calls tryRefreshCalls, which starts a new load. Tapping a row opens
 * ScrCall for that entry.
 */
package com.ralvolio.UCMobile;

import android.app.Dialog;
import android.database.DataSetObserver;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageCallHistoryUpdate;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.ucobjects.UCCallHistory;

import java.lang.reflect.Method;
import java.util.Vector;

public class ScrCallHistory extends UCScreen {

	/**
	 * Serves both as the page size sent with each list request and as the divisor when the
	 * reported total is turned into a page count.
	 */
	public static final int CHUNK_SIZE = 25;
	private String title;
	private static final String strIdentity = "UC.ScrCallHistory";
	
	/**
	 * Stages of the load protocol described at setCallsTotal. Only Loaded enables the toolbar
	 * buttons and the option-menu filter entries.
	 */
	enum eLoadStage {
		None, Requested, Started, Loaded
	}
	
	/**
	 * Common base for load replies, so onMessage can route them and return before the list or the
	 * option menu sees them.
	 */
	public static abstract class CHMessage extends Message {
	}
	
	public final static class MessageTotal extends CHMessage {
		public long total;
		private final static MessageTotal message = new MessageTotal();
		/**
		 * Returns one shared instance after overwriting its field, so a receiver must read total
		 * before the next get call replaces it.
		 */
		public final static MessageTotal get(long total) {
			message.total = total;
			return message;
		}
		private MessageTotal() {}
	}

	public final static class MessageItem extends CHMessage {
		public UCCallHistory callItem;
		private final static MessageItem message = new MessageItem();
		/**
		 * Same shared-instance pattern as MessageTotal: each call overwrites callItem on the
		 * single object it returns.
		 */
		public final static MessageItem get(UCCallHistory callItem) {
			message.callItem = callItem;
			return message;
		}
		private MessageItem() {}
	}
	
	public final static class MessageFinish extends CHMessage {
		private final static MessageFinish message = new MessageFinish();
		public final static MessageFinish get() {
			return message;
		}
		private MessageFinish() {}
	}
	
	
	public ScrCallHistory(Rt rt) {
		super(rt);
		title = rt.rc.str(UCMobileRCBase.IDS_SCR_CALLHISTORY);
	}

	public String title() {
		return title;
	}
	

	@Override 
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}
	
	
	class Ui extends ScrLinearLayout implements IPageNavigation, ActivityMain.IDialogCreator, AdapterView.OnItemClickListener {
		private LayoutInflater factory;
		private UcToolBar toolbar;
		private UcListView list;
		private UcImageButton buttonNavigation;
		private UcImageButton buttonRefresh;
		private UcImageButton buttonNavFirst;
		private UcImageButton buttonNavPrev;
		private UcImageButton buttonNavNext;
		private UcImageButton buttonNavLast;
		private ListAdapter adapter;
		
		/**
		 * Shared with the message handlers; tryRefreshCalls sets it to Requested and the replies
		 * advance it.
		 */
		eLoadStage loadStage = eLoadStage.None;
		/**
		 * Counts list requests whose finish has not yet arrived; a value above 1 means an older
		 * request's replies are still coming and must be skipped.
		 */
		int loadsPending = 0;
		long callsTotal;
		/**
		 * Working copy of the filter mask, reloaded from rt.cfg through translateCallHistoryMask
		 * before the filter dialog or menu is built, and written back only by applyFilter.
		 */
		int callHistoryMaskWork; 
		
		int pageNo = 1;
		int pagesTotal = 0;
		/**
		 * Dialog ids stay non-zero from the show request until dialogCreatorCreate builds the
		 * dialog, which keeps a second request from being issued in between.
		 */
		int iddNavigator = 0;
		int iddFilter = 0;
		private int iddConfirmation = 0;
    	
		/**
		 * Looked up at runtime so setButton can dim buttons where View.setAlpha exists; it stays
		 * null otherwise and buttons then only change their enabled state.
		 */
		private Method methodAlpha = null;
		
		/**
		 * Holds only the rows of the current page; it is cleared on each request and filled by
		 * setCallsItem.
		 */
		Vector<UCCallHistory> calls = new Vector<UCCallHistory>(CHUNK_SIZE);
		
		public Ui(ActivityMain _activity) {
			super(_activity);
			try {
				methodAlpha = View.class.getMethod("setAlpha", float.class);
			}
			catch (NoSuchMethodException ex) {
				;
			}
			factory = LayoutInflater.from(activity);
			toolbar = new UcToolBar(activity);
			addView(toolbar);
			
			list = new UcListView(activity);
			addView(list);
			list.setOnItemClickListener(this);
			
			buttonNavigation = new UcImageButton(activity);
			buttonNavigation.setImageResource(R.drawable.remotecontrol);
			buttonNavigation.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {showNavigator();}
			});
			buttonNavigation.setEnabled(false);
			
			buttonRefresh = new UcImageButton(activity);
			buttonRefresh.setImageResource(R.drawable.refresh);
			buttonRefresh.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {	navRelative(0);}
			});
			
			buttonNavFirst = new UcImageButton(activity);
			buttonNavFirst.setImageResource(R.drawable.navigate_beginning);
			buttonNavFirst.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {navAbsolute(0);}
			});
			buttonNavFirst.setEnabled(false);
			
			buttonNavPrev = new UcImageButton(activity);
			buttonNavPrev.setImageResource(R.drawable.navigate_left);
			buttonNavPrev.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {navRelative(-1);}
			});
			buttonNavPrev.setEnabled(false);
			
			buttonNavNext = new UcImageButton(activity);
			buttonNavNext.setImageResource(R.drawable.navigate_right);
			buttonNavNext.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {navRelative(1);}
			});
			buttonNavNext.setEnabled(false);
			
			buttonNavLast = new UcImageButton(activity);
			buttonNavLast.setImageResource(R.drawable.navigate_end);
			buttonNavLast.setOnClickListener(new OnClickListener() {
				// Adding pagesTotal to pageNo always overshoots the last page, and checkPageNo
				// then clamps it down to pagesTotal.
				@Override
				public void onClick(View v) {navRelative(pagesTotal);}
			});
			buttonNavLast.setEnabled(false);
			
			toolbar.addView(buttonNavFirst);
			toolbar.addView(buttonNavPrev);
			toolbar.addView(buttonNavNext);
			toolbar.addView(buttonNavLast);
			toolbar.addView(buttonRefresh);
			toolbar.addView(buttonNavigation);
			
			// Observers are not stored, so the list learns of new data only when the adapter is
			// set again: refreshCallsUi detaches it and setCallsFinished reattaches it.
			adapter = new ListAdapter() {
                public boolean areAllItemsEnabled() {
					return true;
				}

				public boolean isEnabled(int position) {
					return true;
				}

				public int getCount() {
					return calls.size();
				}

				public Object getItem(int position) {
					return calls.get(position);
				}

				public long getItemId(int position) {
					// Ids come from CallId, which is why hasStableIds reports true.
					return calls.get(position).CallId;
				}

				public boolean hasStableIds() {
					return true;
				}

				public View getView(int position, View convertView,
						ViewGroup parent) {
					UCCallHistory ch = calls.get(position);
					// Example: a call with Duration 0 shows only the description and date, while a
					// positive Duration appends the formatted duration in parentheses.
					String desc = ch.FriendlyDescription() + ", " + ch.getDate();
					if (ch.Duration > 0) {
						desc += " (" + ch.getDuration() + ")";
					}
					// Reusing convertView is valid because getViewTypeCount reports a single row
					// type built from the same layout.
					View view = (convertView != null? convertView : factory.inflate(R.layout.simple_list_item, null, false));
					ImageView picture = (ImageView)view.findViewById(R.id.picture);
					picture.setImageResource(Rt.imageIdForCall(ch));
					TextView desc_text = (TextView)view.findViewById(R.id.description);
					desc_text.setText(desc);
					// onItemClick reads the call back from this tag, not from the position.
					view.setTag(ch);
					return view;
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
					return calls.isEmpty();
				}

				public void registerDataSetObserver(DataSetObserver observer) {}
				public void unregisterDataSetObserver(DataSetObserver observer) {}      
			};
			
			tryRefreshCalls();
			setTitle();
			setButtons();
		}
		
		private void setCallsTotal(long totalCnt) {
			// Load protocol: tryRefreshCalls sets Requested, then a total moves it to Started,
			// items append only while Started, and finish moves it to Loaded. Any message arriving
			// out of this order resets the stage to None and ignores the rest of that load. Replies
			// to a load that a later request replaced are skipped until that load's finish.
			if (loadsPending > 1)
				return;
			if (loadStage != eLoadStage.Requested) {
				loadStage = eLoadStage.None;
				return;
			}
			loadStage = eLoadStage.Started;
			callsTotal = totalCnt;
			// Ceiling division: a total of 51 gives (51 + 24) / 25 = 3 pages, and a total of 50
			// gives 2.
			pagesTotal = (int) ((totalCnt + CHUNK_SIZE - 1) / CHUNK_SIZE);
			// An empty history still counts as one page, so pageNo 1 stays valid and the title
			// reads 1/1.
			if (pagesTotal == 0)
				pagesTotal = 1;
		}
		
		/**
		 * Items are appended only between a total and a finish of the current request; an item in
		 * any other stage resets the stage to None.
		 */
		private void setCallsItem(UCCallHistory callItem) {
			if (loadsPending > 1)
				return;
			if (loadStage != eLoadStage.Started) {
				loadStage = eLoadStage.None;
				return;
			}
			calls.add(callItem);
		}
		
		private void setCallsFinished() {
			// Each finish of a replaced request consumes one pending count. Example: two quick
			// requests give 2; the first finish drops it to 1, and the second request's replies
			// are then accepted.
			if (loadsPending > 1) {
				loadsPending--;
				return;
			}
			// Clearing the count here means a finish for the current request leaves no pending
			// requests, even if the stage check below rejects this load.
			loadsPending = 0;
			if (loadStage != eLoadStage.Started) {
				loadStage = eLoadStage.None;
				return;
			}
			loadStage = eLoadStage.Loaded;
			// The busy indicator turned on in tryRefreshCalls is cleared only on a successful
			// finish.
			rt.showBusy(false, activity);
			// Adapter, buttons, title and option menu are updated inside runOnUiThread, which runs
			// them on the activity's UI thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {					
					list.setAdapter(adapter);
					setButtons();
					setTitle();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						activity.invalidateOptionsMenu();
				}
			});
		}
		
		void setTitle() {
			genPageNoText();
			activity.setTitle(title);
		}
		
		/**
		 * Detaches the adapter while calls is being refilled and redraws the title and buttons for
		 * the non-Loaded stage, which disables every toolbar button.
		 */
		public void refreshCallsUi() {
			list.setAdapter(null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				activity.invalidateOptionsMenu();
			setTitle();
			setButtons();
		}
		
		/**
		 * Disabled buttons are drawn at 0.2 alpha and enabled ones at full alpha; any failure of
		 * the reflective call is ignored and only the enabled state is kept.
		 */
		void setButton(View view, boolean enabled) {
			view.setEnabled(enabled);
			try {
				if (methodAlpha != null)
					methodAlpha.invoke(view, enabled? 1.0f : 0.2f);
			}
			catch (Exception ex) {
				;
			}
		}
		
		/**
		 * Clamps pageNo first, so the First/Prev and Next/Last pairs are judged against a page
		 * inside 1..pagesTotal.
		 */
		void setButtons() {
			if (loadStage != eLoadStage.Loaded) {
				setButton(buttonRefresh, false);
				setButton(buttonNavigation, false);
				setButton(buttonNavFirst, false);
				setButton(buttonNavPrev, false);
				setButton(buttonNavNext, false);
				setButton(buttonNavLast, false);
				return;
			}
			checkPageNo();
			setButton(buttonRefresh, true);
			// The navigator is offered only when there is more than one page to choose from.
			setButton(buttonNavigation, (pagesTotal > 1));
			setButton(buttonNavFirst, (pageNo > 1));
			setButton(buttonNavPrev, (pageNo > 1));
			setButton(buttonNavNext, (pageNo < pagesTotal));
			setButton(buttonNavLast, (pageNo < pagesTotal));
		}
		
		@Override
		public void pageNavigationSelected(int _pageNo) {
			// Page numbers below 1 are ignored, and values above pagesTotal are clamped later in
			// checkPageNo.
			if (_pageNo < 1)
				return;
			navAbsolute(_pageNo);
		}
		
		// mask bits: 1 answered, 2 missed, 4 dialed
		void switchCallFilterFlag(int callFilterFlag) {
			callHistoryMaskWork ^= callFilterFlag;
		}
		
		/**
		 * Only the three known bits count: a mask of 8 alone gives false, which keeps Accept
		 * disabled.
		 */
		boolean canApplyHistoryMask() {
			return ((callHistoryMaskWork & 7) > 0);
		}
		
		void setCallFilterImage(ButtonExt button, int flag, int activeIconId, int passiveIconId) {
			boolean active = ((flag & callHistoryMaskWork) > 0);
			int iconId = (active? activeIconId : passiveIconId);
			button.setCompoundDrawablesWithIntrinsicBounds(Rt.image(activity, iconId), null, null, null);
		}

		@Override
		public Dialog dialogCreatorCreate(int id) {
			// Each branch clears its stored id before building, so the matching show method can
			// request the dialog again later.
			if (id == iddFilter) {
				iddFilter = 0;
				// Starts from the saved mask, where an empty saved mask is shown with all three
				// types active.
				callHistoryMaskWork = translateCallHistoryMask();
				dlgActive = new Dialog(activity);
		        dlgActive.setOnDismissListener(this);
		        rt.uiDialogRegister(dlgActive);
		        // The click handler holds this dialog through a final local, because the dlgActive
		        // field is reassigned whenever another dialog is created.
		        final Dialog dlgTmp = dlgActive;
		        final ButtonExt buttonAccept = new ButtonExt(activity); 
		        dlgActive.setTitle(rt.rc.str(UCMobileRCBase.IDS_MNU_FILTER));
		        LinearLayout content = new LinearLayout(activity);
		        content.setOrientation(LinearLayout.VERTICAL);
		        content.setPadding(activity.screenWidth/20, 8, activity.screenWidth/20, 8);
		        content.setMinimumWidth(activity.screenWidth*4/5);
		        ScrollView scrollView = new ScrollView(activity);
		        scrollView.addView(content);
		        dlgActive.setContentView(scrollView);
		        
		        ButtonExt buttonMissed = new ButtonExt(activity);
		        buttonMissed.setText(rt.rc.str(UCMobileRCBase.IDS_MNU_HIST_MISSE));
		        buttonMissed.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggling flips one bit: with mask 7, a tap gives 5, and a second tap
						// gives 7 again.
						switchCallFilterFlag(2);
						buttonAccept.setEnabled(canApplyHistoryMask());
						setCallFilterImage((ButtonExt)v, 2, 
								R.drawable.missed_50, R.drawable.empty_50);
					}
				});
		        setCallFilterImage(buttonMissed, 2, 
						R.drawable.missed_50, R.drawable.empty_50);
		        content.addView(buttonMissed);
		        
		        ButtonExt buttonAnswered = new ButtonExt(activity);
		        buttonAnswered.setText(rt.rc.str(UCMobileRCBase.IDS_MNU_HIST_ANSWE));
		        buttonAnswered.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switchCallFilterFlag(1);
						buttonAccept.setEnabled(canApplyHistoryMask());
						setCallFilterImage((ButtonExt)v, 1, 
								R.drawable.answered_50, R.drawable.empty_50);
					}
				});
		        setCallFilterImage(buttonAnswered, 1, 
						R.drawable.answered_50, R.drawable.empty_50);
		        content.addView(buttonAnswered);
		        
		        ButtonExt buttonDialed = new ButtonExt(activity);
		        buttonDialed.setText(rt.rc.str(UCMobileRCBase.IDS_MNU_HIST_OUTGO));
		        buttonDialed.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switchCallFilterFlag(4);
						buttonAccept.setEnabled(canApplyHistoryMask());
						setCallFilterImage((ButtonExt)v, 4, 
								R.drawable.dialed_50, R.drawable.empty_50);
					}
				});
		        setCallFilterImage(buttonDialed, 4, 
						R.drawable.dialed_50, R.drawable.empty_50);
		        content.addView(buttonDialed);
		        
		        TextView spaceText = new TextView(activity);
		        spaceText.setMinimumHeight(30);
		        content.addView(spaceText);
		        
		        // Accept starts disabled and becomes enabled only after a toggle leaves at least
		        // one of the three bits set.
		        buttonAccept.setEnabled(false);
		        buttonAccept.setText(rt.rc.str(UCMobileRCBase.IDS_MNU_ACCEPT));
		        buttonAccept.setOnClickListener(new View.OnClickListener() {		        	
					@Override
					public void onClick(View v) {
						applyFilter();
						dlgTmp.cancel();
					}
				});
		        content.addView(buttonAccept);
		         
		        return dlgActive;
			}
			else if (id == iddNavigator) {
				iddNavigator = 0;
				// The navigator receives the current page and page count and reports the chosen
				// page back through pageNavigationSelected.
				dlgActive = new DialogNavigator(activity, rt.rc.str(UCMobileRCBase.IDS_SCR_CALLHISTORY), pageNo, pagesTotal, this);
		        dlgActive.setOnDismissListener(this);
		        rt.uiDialogRegister(dlgActive);
		        return dlgActive;
			}
			else if (id == iddConfirmation) {
				// Builds the clear-history dialog; each delete choice reloads from page 1 and then
				// cancels the dialog.
				iddConfirmation = 0;
				dlgActive = new Dialog(activity);
		        rt.uiDialogRegister(dlgActive);
		        dlgActive.setOnDismissListener(this);
		        dlgActive.setTitle(rt.rc.str(UCMobileRCBase.IDS_MNU_CLEARHISTORY));
		        LinearLayout content = new LinearLayout(activity);
		        content.setOrientation(LinearLayout.VERTICAL);
		        content.setPadding(activity.screenWidth/20, 8, activity.screenWidth/20, 8);
		        ButtonExt buttonFirstLine = new ButtonExt(activity);		        
		        buttonFirstLine.setMinimumWidth(activity.screenWidth*4/5);
		        buttonFirstLine.setText(rt.rc.str(UCMobileRCBase.IDS_STR_INCOMING));
		        buttonFirstLine.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
	                    // The first argument selects which call list is cleared; the other delete
	                    // buttons pass false, or both values in turn.
	                    rt.umst.UCDeleteCall(true, -1);
	                    navAbsolute(1);	      
						dlgActive.cancel();
					}
				});
		        content.addView(buttonFirstLine);
		        ButtonExt buttonSecondLine = new ButtonExt(activity);
		        buttonSecondLine.setText(rt.rc.str(UCMobileRCBase.IDS_OUTGOING));
		        buttonSecondLine.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						rt.umst.UCDeleteCall(false, -1);		
	                    navAbsolute(1);	         
						dlgActive.cancel();
					}
				});
		        content.addView(buttonSecondLine);
		        ButtonExt buttonBothLines = new ButtonExt(activity);
		        buttonBothLines.setText(rt.rc.str(438));
		        buttonBothLines.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						// Issues both deletions before the reload, so the refreshed first page
						// reflects both.
						rt.umst.UCDeleteCall(true, -1);
						rt.umst.UCDeleteCall(false, -1);		
	                    navAbsolute(1);	         
						dlgActive.cancel();
					}
				});
		        content.addView(buttonBothLines);
		       
		        TextView spaceText = new TextView(activity);
		        spaceText.setMinHeight(20);
		        content.addView(spaceText);
		        
		        ButtonExt buttonCancel = new ButtonExt(activity);
		        buttonCancel.setText(rt.rc.str(UCMobileRCBase.IDS_MNU_CANCEL));
		        buttonCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dlgActive.cancel();
					}
				});
		        content.addView(buttonCancel);
		        
		        ScrollView scrollView = new ScrollView(activity);
		        scrollView.addView(content);
		        dlgActive.setContentView(scrollView);
		        return dlgActive;
			}
			else 
				return null;
		}
		
		void onDeleteReq() {
			// Ignores repeated requests while a confirmation dialog id is still pending.
			if (iddConfirmation != 0)
				return;
			activity.showDialog(iddConfirmation = activity.acquireIdd("ScrCallHistory.onDeleteReq", this));
		}
		
		@Override
		public void onMessage(Message message) {
			super.onMessage(message);
			
			// A history change reloads the current page with the current filter, because a delta
			// of 0 keeps pageNo unchanged.
			if (message instanceof MessageCallHistoryUpdate) {
				navRelative(0);
				return;
			}
						
			if (message instanceof CHMessage) {
				if (message instanceof MessageItem) {
					MessageItem messageItem = (MessageItem)message;
					setCallsItem(messageItem.callItem);
				}
				else if (message instanceof MessageTotal) {
					MessageTotal messageTotal = (MessageTotal)message;
					setCallsTotal(messageTotal.total);
				}
				// MessageItem, MessageTotal and MessageFinish are distinct final classes, so at
				// most one branch runs per message.
				if (message instanceof MessageFinish) {
					setCallsFinished();
				}
				return;
			}
			
			// The list gets the next chance to handle the message, and a message it marks handled
			// goes no further.
			list.handleMessage(message);
			if (message.handled)
				return;
			
			if (message instanceof MessageOptionMenu) {
			    MessageOptionMenu messageOptionMenu = (MessageOptionMenu)message;
			    // Refreshes the working mask from rt.cfg so the check marks match the saved
			    // filter; no items are added until a load has finished.
			    callHistoryMaskWork = translateCallHistoryMask();
			    if (loadStage == eLoadStage.Loaded) {
					{
						messageOptionMenu.menu.add(rt.rc.str(UCMobileRCBase.IDS_MNU_HIST_MISSE))
						.setCheckable(true)
						.setChecked((callHistoryMaskWork & 2) > 0)
			        	.setIcon(R.drawable.nw_calls_missed)
			        	.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
				        		// Menu toggles are applied and saved at once. Example: with only
				        		// missed selected (mask 2), unticking it saves 0, which
				        		// translateCallHistoryMask turns back into 7, showing all types.
				        		switchCallFilterFlag(2);
				    			applyFilter();
								return true;
							}
						});
					}
			        {
						messageOptionMenu.menu.add(rt.rc.str(UCMobileRCBase.IDS_MNU_HIST_ANSWE))
						.setCheckable(true)
			        	.setChecked((callHistoryMaskWork & 1) > 0)
			        	.setIcon(R.drawable.nw_calls_incoming)
			        	.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
				        		switchCallFilterFlag(1);
				    			applyFilter();
								return true;
							}
						});
					}
			        {
						messageOptionMenu.menu.add(rt.rc.str(UCMobileRCBase.IDS_MNU_HIST_OUTGO))
						.setCheckable(true)
			        	.setChecked((callHistoryMaskWork & 4) > 0)
			        	.setIcon(R.drawable.nw_calls_outgoing)
			        	.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
				        		switchCallFilterFlag(4);
				    			applyFilter();
								return true;
							}
						});
					}
			        {
			        	messageOptionMenu.menu.add(rt.rc.str(UCMobileRCBase.IDS_MNU_CLEARHISTORY))
						.setIcon(R.drawable.garbage)
			        	.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								onDeleteReq();
								return true;
							}
						});
			        }
				}
				return;
			}	
			
		}
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			list.rememberPressed(view);
			// The row's tag is the UCCallHistory set in getView.
			UCCallHistory ch = (UCCallHistory)view.getTag();
			rt.uiStackPush(new ScrCall(rt, ch), true);
		}
		
		void checkPageNo() {
			// The upper bound is applied before the lower one, so with pagesTotal 0 pageNo first
			// becomes 0 and then 1.
			if (pageNo > pagesTotal)
				pageNo = pagesTotal;
			if (pageNo < 1)
				pageNo = 1;
		}
		
		void navAbsolute(int _pageNo) {
			pageNo = _pageNo;
			navFinalize();
		}
		
		void navRelative(int pageDelta) {
			// Moves by any delta, including overshooting ones such as pagesTotal from the Last
			// button, because navFinalize clamps the result.
			pageNo += pageDelta;
			navFinalize();
		}
		
		void navFinalize() {
			checkPageNo();
			tryRefreshCalls();
		}
		
		void applyFilter() {
			// Saves the working mask as the new filter, then reloads from the first page, since
			// the page count under the new filter is not yet known.
			rt.cfg.callHistoryMask = callHistoryMaskWork;
			rt.cfg.save();
			pageNo = 1;
			// Resetting to 0 keeps the title on the loading text until the next total sets the
			// page count again.
			pagesTotal = 0;
			tryRefreshCalls();
		}
		
		void showNavigator() {
			if (iddNavigator != 0)
				return;
			// The id is stored before showDialog so dialogCreatorCreate can match it.
			activity.showDialog(iddNavigator = activity.acquireIdd("ScrCallHistory.showNavigator", this));
		}
		
		void showFilter() {
			if (iddFilter != 0)
				return;
			// If acquiring the id or showing the dialog throws, the exception is logged and
			// iddFilter may stay non-zero, which blocks later calls.
			try {
				iddFilter = activity.acquireIdd("ScrCallHistory.showFilter", this);
				activity.showDialog(iddFilter);
			}
			catch (RuntimeException ex) {
				UcLog.e(strIdentity, "showFilter() ex: " + ex.toString());
			}
		}
				
		// an empty mask means all call types
		int translateCallHistoryMask() {
			final int mask = rt.cfg.callHistoryMask;
			// Example: a saved mask of 0 or 8 gives 7, while 5 is passed through as 5.
			return ((mask & 7) == 0? 7 : mask);
		}
		
		private void tryRefreshCalls() {
			// The stage and pending count are set before the request is sent, so a reply that
			// follows can be matched against this load.
			loadStage = eLoadStage.Requested;
			loadsPending++;
			calls.clear();
			rt.showBusy(true, null);
			// Asks for CHUNK_SIZE calls of page pageNo under the current filter; replies come back
			// as MessageTotal, MessageItem and MessageFinish.
			rt.umst.UCListCalls(CHUNK_SIZE, pageNo, translateCallHistoryMask());
			this.refreshCallsUi();
		}
		
		private void genPageNoText() {
			// The loading text (once loaded, this "1/1") is kept until both a total and a valid page
			// are known. Example: page 2 of 3 gives a title ending in ": 2/3".
			String rs = "1/1";
			
			switch (loadStage) {
			case Loaded:
				break;
			default:
				rs = rt.rc.str(412);
				break;
			}
			
			// Once a total has set pagesTotal, this replaces the loading text even while the stage
			// is not Loaded.
			if (pagesTotal >= 1 && pageNo >= 1)
				rs = Integer.toString(pageNo) + "/" + Integer.toString(pagesTotal);
			
			title = rt.rc.str(UCMobileRCBase.IDS_SCR_CALLHISTORY) + ": " + rs;
		}
	}

}
