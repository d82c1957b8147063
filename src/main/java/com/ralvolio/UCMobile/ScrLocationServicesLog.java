/*
 * Shows the GPS logger's lines as a list, newest first, with one placeholder row when there are
 * none. The view is its own list adapter: refreshLogs fetches a dump from rt only when
 * rt.gpsLoggerState changes, then sets the adapter again so the list rebuilds. When the screen is
 * shown, a one-second task on rt's shared timer starts posting an update to the UI thread through
 * a Handler, and each update refreshes only while the configuration's auto-refresh flag is on. A
 * stack pop or view release cancels the task. The option menu offers a manual refresh and a toggle
 * of the saved flag.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;

import java.util.ArrayList;
import java.util.TimerTask;

public class ScrLocationServicesLog extends UCScreen {
	
	
	public ScrLocationServicesLog(Rt rt) {
		super(rt);
	}
	
	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	class Ui extends ListView implements IView, ListAdapter
	{
		private static final String strIdentity = "UC.LocSvcLog";
		/**
		 * Bound to the looper of the thread that builds the view, so runnables posted from the
		 * timer thread run there.
		 */
		private final Handler handler = new Handler();
		/**
		 * Starts at -1 so the first refresh fetches, unless the logger state is also -1.
		 */
		private long lastLogs = -1;
		private ArrayList<String> logs = null;
		private ActivityMain activity; 
		
		protected boolean needAutoremove = false;
		private TimerTask timerTask = null;
		
		private void schedule(boolean start)
		{
			// Any running task is cancelled first, so two schedule(true) calls leave only one
			// task, and schedule(false) just stops it.
			if ( timerTask != null )
			{
				try { timerTask.cancel(); } catch ( Exception e ) {};
				timerTask = null;
			}
			if ( start )
			{
				timerTask = new TimerTask() {
					public void run() {
			            ScrLocationServicesLog.Ui.this.handler.post(ScrLocationServicesLog.Ui.this.runnableUpdate);
					}
				};
				// The task runs on the timer's thread and only posts runnableUpdate, so
				// refreshLogs and the list changes happen on the Handler's thread.
				rt.timerShared.schedule(timerTask, 1000/* initial delay */, 1000/* repeat period */);
			}
		}
		
		public boolean getAutoremove()
		{
			return needAutoremove;
		}
		public void setAutoremove(boolean value)
		{
			needAutoremove = value;
		}
		
		// Posted to the UI thread by the timer; refreshes the logs when auto-refresh is on.
		private final Runnable runnableUpdate = new Runnable()
		{
            public void run() {
    			try {
    				// The timer keeps ticking while auto-refresh is off; each tick just returns
    				// here.
    				if ( !rt.cfg.gpsLogAutorefresh ) return;
    				refreshLogs();
    			} catch ( Exception e) {	}
            }
		};
		private void switchAutorefresh() {
			try {
				// The new value is read by the next tick and by the next menu build for its label
				// and icon.
				rt.cfg.gpsLogAutorefresh = !rt.cfg.gpsLogAutorefresh;
				rt.cfg.save();
			} catch (Exception e) {}
		}

		@Override
		public void onMessage(Message message) {
			if ( 	(message instanceof MessageUiStackPop) ) {
				schedule(false);
				return;
			}
			else if ( 	(message instanceof MessageScreenShown) ) {
				Log.i(strIdentity, "Shown");
				// Starts the ticks and loads the logs at once instead of waiting for the first
				// second.
				schedule(true);
				refreshLogs();
				return;
			}
			else if ( 	(message instanceof MessageOptionMenu) )  {
				MessageOptionMenu mom = (MessageOptionMenu)message;
				boolean autorefresh = rt.cfg.gpsLogAutorefresh;
				// manual refresh
				mom.menu.add("Refresh").setIcon(R.drawable.refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						refreshLogs();
						return true;
					}
				});
				mom.menu.add(autorefresh ? "Stop auto-refresh" : "Auto-refresh").setIcon(autorefresh ? R.drawable.scroll : R.drawable.scroll_refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						switchAutorefresh();
						return true;
					}
				});
			}
		}

		@Override
		public void onReleaseView() {
			schedule(false);
		}
		
		public Ui(ActivityMain activity) {
			super(activity);
			this.activity = activity;
			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
		}
		
		/**
		 * Observers are not kept; the list is refreshed by setting the adapter again in
		 * refreshLogs.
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
		public boolean isEnabled(int position) {
			return true;
		}
		
		private int getCountLogLines()
		{
			if ( logs == null ) return 0;
			return logs.size();
		}

		@Override
		public int getCount() {
			int cnt = getCountLogLines();
			// A missing or empty dump still yields one row, which getView fills with the
			// placeholder.
			if ( cnt == 0 ) return 1;
			return cnt;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
		private void refreshLogs() {
			try {
				// look if needed (version of the log should be changing)
				long logState = rt.gpsLoggerState();
				// Returning here also skips the setAdapter call below, so an unchanged state
				// leaves the list as it is.
				if ( logState == lastLogs ) return; // nothing has changed
				lastLogs = logState;
				// update
				logs = rt.gpsLoggerDump();
				if ( logs == null ) {
					Log.d(strIdentity, "refreshLogs(): No array object (null)");
				}
				else
				{
					Log.d(strIdentity, "refreshLogs(): Items: "+Integer.toString(logs.size()));
				}
			}
			catch ( Exception e ) { 
				Log.e(strIdentity, "refreshLogs() "+e.toString());
			}

			// Reached after a fetch or after an exception; setting this adapter again makes the
			// list rebuild its rows from the current logs.
			setAdapter(this);
		}
		

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * Never empty, so the list shows the placeholder row instead of an empty view.
		 */
		public boolean isEmpty() { return false; }

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// newest log lines first
			TextView txt = new TextView(getContext());
			// Any exception leaves the row's text empty.
			try {
				if ( position==0 && getCountLogLines() == 0 ) {
					txt.setText("No data");
					txt.setGravity(Gravity.CENTER);
					txt.setMinimumHeight(100);
				}
				else {
					// Reverses the order: with 5 lines, position 0 shows index 4 and position 4
					// shows index 0.
					int index = logs.size()-position-1;
					txt.setText(logs.get(index));
				}
			}
			catch ( Exception e ) {
			}

			return txt;
		}

		@Override
		public Activity getActivity() {
			return activity;
		}

		/**
		 * No item objects or ids are exposed; hasStableIds returns false to match.
		 */
		@Override public Object getItem(int position) { return null; }
		@Override public long getItemId(int position) { return 0; }

		@Override
		public View asView() {
			return this;
		}
		
	}
}
