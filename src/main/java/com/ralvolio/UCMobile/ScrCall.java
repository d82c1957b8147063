/*
 * Shows one call-history entry as a fixed list of prebuilt cells: info rows for caller, number,
 * direction, date and duration, then a header and two action cells. Ui is its own ListAdapter and
 * hands out those same views by position. Tapping the callback cell opens the dialer for the
 * entry's number. Tapping remove asks for confirmation, then deletes the entry, broadcasts
 * MessageCallHistoryUpdate and pops this screen.
 */
package com.ralvolio.UCMobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.ralvolio.UCMobile.messages.MessageCallHistoryUpdate;
import com.ralvolio.UCMobile.ucobjects.UCCallHistory;

import java.util.Vector;

class ScrCall extends UCScreen {

	/**
	 * The entry shown; set once by the constructor and read by every row and action.
	 */
	UCCallHistory call;
	
	public ScrCall(Rt startRt,UCCallHistory callParm) {
		super(startRt);
		call = callParm;
	}

	@Override
	public String title() {
		return rt.rc.str(UCMobileRCBase.IDS_SCR_CALLHISTORY_DTL);
	}

	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}
	
	class Ui extends ScrListView implements ListAdapter,AdapterView.OnItemClickListener {

		public Ui(ActivityMain activity) {
			super(activity);
			int padLR = activity.getSize(14);
			
			list = this;
			list.setPadding(10,10,10,10);
			list.setOnItemClickListener(this);
			
			// Caller and number rows are added only when the string is non-empty, and a null
			// string would throw here.
			if (call.CallerId.length()>0) {
				items.add(new LinearLayoutCell(activity,R.drawable.nw_people32,call.CallerId,null));
				// items.size()-1 is the cell just added, so each row gets the same padding and
				// minimum height.
				items.get(items.size()-1).setPadding(padLR,0,padLR,0);
				items.get(items.size()-1).setMinimumHeight(32);
			}
			if (call.Number.length()>0) {
				items.add(new LinearLayoutCell(activity,R.drawable.nw_address32,call.Number,null));
				items.get(items.size()-1).setPadding(padLR,0,padLR,0);
				items.get(items.size()-1).setMinimumHeight(32);
			}
			{
				// direction of the call: missed, incoming or outgoing
				int icon=0;
				int strid=0;
				if (call.Incoming) {
					icon = call.Missed?R.drawable.nw_calls_missed:R.drawable.nw_calls_incoming;
					// A missed incoming call gets its own icon and text, separate from an answered
					// one.
					strid = call.Missed?168:167;
				}
				else {
					icon = R.drawable.nw_calls_outgoing;
					strid = 166;
				}
				items.add(new LinearLayoutCell(activity,icon,rt.rc.str(strid),null));
				items.get(items.size()-1).setPadding(padLR,0,padLR,0);
				items.get(items.size()-1).setMinimumHeight(32);
			}
			{
				items.add(new LinearLayoutCell(activity,R.drawable.nw_calendar32,call.getDate(),null));
				items.get(items.size()-1).setPadding(padLR,0,padLR,0);
				items.get(items.size()-1).setMinimumHeight(32);
			}
			// A duration of zero or less adds no row.
			if (call.Duration>0) {
				items.add(new LinearLayoutCell(activity,R.drawable.nw_timeline32,call.getDuration(),null));
				items.get(items.size()-1).setPadding(padLR,0,padLR,0);
				items.get(items.size()-1).setMinimumHeight(32);
			}

			
			items.add(LinearLayoutCell.createHeaderCell(activity, rt.rc.str(UCMobileRCBase.IDS_ACTIONS)));
			
			// Action cells get a non-null tag and info cells a null one, which is what isEnabled
			// checks. The callback label's string id depends on Incoming.
			items.add(cellCallback = new LinearLayoutCell(activity,R.drawable.nw_actions_answer,rt.rc.str(call.Incoming?479:480),new Object()));
			setActionCell(cellCallback);
			items.add(cellRemove = new LinearLayoutCell(activity,R.drawable.nw_actions_remove,rt.rc.str(481),new Object()));
			setActionCell(cellRemove);
			
			// The adapter is attached only after items is complete, since it never notifies
			// observers of later changes.
			list.setAdapter(this);
		}

		/**
		 * Gives an action cell a larger square icon and left-only padding, unlike the symmetric
		 * padding of info rows.
		 */
		private void setActionCell(LinearLayoutCell cell) {
			int action_curve_size = activity.getSize(45);
			int action_curve_pad = activity.getSize(10);
			cell.imageview.setMinimumHeight(action_curve_size);
			cell.imageview.setMinimumWidth(action_curve_size);
			cell.setPadding(action_curve_pad, 0, 0, 0);
		}
		
		
		UcListView list;
		Vector<View> items = new Vector<View>();
		LinearLayoutCell cellCallback;
		LinearLayoutCell cellRemove;
		

		
	    @Override
	    public void onItemClick(AdapterView<?> av, View v, int position, long id){
	    	// The pressed view is remembered before the type check, so it is recorded even for
	    	// non-cell views.
	    	list.rememberPressed(v);
	    	if (!(v instanceof LinearLayoutCell)) return;
	    	LinearLayoutCell llc = (LinearLayoutCell) v;
	    	
	    	// Cells are matched by identity against the two stored action cells.
	    	if (llc==cellCallback) {
	    		Dialer.DialDest dest = new Dialer.DialDest();
	    		dest.title = call.FriendlyDescription();
	    		dest.ext = call.Number;
	    		dest.extTypeDetect();
	    		rt.dialer(activity).showDialFrom(dest);
	    	}
	    	else if (llc==cellRemove) {
	    		removeItem();
	    	}	    	
	    }
		
		private void removeItem() {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(rt.rc.str(UCMobileRCBase.IDS_MNU_ITM_DELETE))
				.setIcon(Rt.image(activity, R.drawable.nw_actions_remove))
				.setMessage(rt.rc.str(UCMobileRCBase.IDS_STR_R_U_SURE))
				.setPositiveButton(rt.rc.str(UCMobileRCBase.IDS_DELETE), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletion is keyed by direction and CallId. The update message goes out
						// before the pop, so other screens on the UI stack can refresh first.
						rt.umst.UCDeleteCall(call.Incoming, call.CallId);
						rt.uiStackSendMessage(new MessageCallHistoryUpdate());
						rt.uiStackPop(ScrCall.this);
						
					}
				})
				.setNegativeButton(rt.rc.str(UCMobileRCBase.IDS_MNU_CANCEL), null);
			Dialog dialog = builder.show();
			dialog.setOnDismissListener(this);
			// The dialog's dismissal is reported to this view, and the dialog is registered with
			// rt.
			rt.uiDialogRegister(dialog);
		}


		
		

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		// only cells carrying a tag (the action cells) are clickable
		@Override
		public boolean isEnabled(int position) {
			// This works because getView ignores its other arguments and returns the stored cell.
			return getView(position,null,null).getTag()!=null;
		}

		@Override
		public int getCount() {
			return items.size();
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
			// convertView is never reused, and each position always maps to the same view, so
			// there is a single view type.
			return items.get(position);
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
		public boolean isEmpty() {
			// The list always holds at least the direction, date, header and two action cells.
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {}
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {}
		
	}


	
	
}
