package com.ralvolio.UCMobile.screens;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.CallMan;
import com.ralvolio.UCMobile.CallUiSatellite;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageCallRemoved;
import com.ralvolio.UCMobile.messages.MessageCallUpdate;

import java.util.Vector;
import com.ralvolio.UCMobile.UCMobileRCBase;

/**
 * Call control of one server call: the CallUiSatellite buttons (answer or hang up, more actions,
 * remove) on top, the call's name, number, direction, state and recording below. It follows the
 * call's updates and closes when the call is removed.
 */
public class ScrNwCall extends ScrNw {
	private CallMan.Call call;

	public ScrNwCall(Rt rt, CallMan.Call call) {
		super(rt);
		this.call = call;
	}

	@Override
	public String title() {
		return rt.rc.str(UCMobileRCBase.IDS_CALLMAN_TITLE);
	}

	@Override
	protected void onMessage(Message msg) {
		// Matched by reference: only the removal of this call closes the screen.
		if (msg instanceof MessageCallRemoved && call != null && ((MessageCallRemoved) msg).call == call) {
			call = null;
			rt.uiStackPop(this);
			return;
		}
		super.onMessage(msg);
	}

	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	protected class Ui extends UCScreen.Ui implements Runnable {
		private ViewGroup viewGroup;
		private CallUiSatellite satellite;
		private Vector<View> cells = new Vector<View>(5);

		private final BaseAdapter adapter = new BaseAdapter() {
			@Override public int getCount() { return cells.size(); }
			@Override public Object getItem(int position) { return cells.get(position); }
			@Override public long getItemId(int position) { return position; }
			@Override public View getView(int position, View convertView, ViewGroup parent) { return cells.get(position); }
		};

		public Ui(ActivityMain activity) {
			super(activity);
			viewGroup = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.layout_list, null, false);

			// Removing the call through the satellite pops this screen.
			satellite = new CallUiSatellite(activity, ScrNwCall.this);
			satellite.setCall(call);
			LinearLayout toolbar = new LinearLayout(activity);
			toolbar.setOrientation(LinearLayout.HORIZONTAL);
			toolbar.addView(satellite.buttonDefault);
			toolbar.addView(satellite.buttonMore);
			toolbar.addView(satellite.buttonRemove);
			RelativeLayout top = (RelativeLayout) viewGroup.findViewById(R.id.top_section);
			top.addView(toolbar);
			top.setVisibility(View.VISIBLE);

			run();
			((ListView) viewGroup.findViewById(R.id.list)).setAdapter(adapter);
		}

		/**
		 * Rebuilds the rows: name and number when known, the direction of outgoing calls, the
		 * state, and the recording state while it is not idle. Runs on the UI thread, where a removal
		 * may already have cleared the call.
		 */
		@Override
		public void run() {
			if (call == null)
				return;
			satellite.updateUi();
			cells.clear();
			if (call.remoteName.length() > 0)
				addCell(R.drawable.nw_people32, call.remoteName);
			if (call.remotePhone.ext.length() > 0)
				addCell(R.drawable.nw_address32, call.remotePhone.ext);
			if (call.outgoing)
				addCell(R.drawable.nw_calls_outgoing, rt.rc.str(UCMobileRCBase.IDS_OUTGOING));
			addCell(ScrNwCalls.getCallImageId(call), ScrNwCalls.getCallStatusText(rc, call));
			if (call.recordStateGet() != CallMan.Call.RECSTATE_IDLE)
				addCell(ScrNwCalls.getCallRecordingImageId(call), ScrNwCalls.getCallRecordStatus(rc, call));
			adapter.notifyDataSetChanged();
		}

		private void addCell(int image, String text) {
			View cell = LayoutInflater.from(activity).inflate(R.layout.simple_list_item, null, false);
			((ImageView) cell.findViewById(R.id.picture)).setImageResource(image);
			((TextView) cell.findViewById(R.id.description)).setText(text);
			cells.add(cell);
		}

		@Override
		public void onMessage(Message msg) {
			if (msg instanceof MessageCallUpdate && ((MessageCallUpdate) msg).call == call)
				activity.runOnUiThread(this);
		}

		@Override
		public View asView() {
			return viewGroup;
		}
	}
}
