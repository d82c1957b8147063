/*
 * Shows message counters and the message-waiting indicator as list rows, and starts the voicemail
 * dialing flow when a row or the menu item is tapped. Ui inflates the list layout and acts as its
 * own ListAdapter, serving the views held in cells. refreshItems rebuilds those cells from
 * counters on rt, and counter or indicator change messages schedule it on the UI thread through
 * run(). Depending on rt.cfg.aaShowSettings, a tap either opens a settings dialog first or dials
 * at once through rt.dialer.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.Dialer;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageMessageCountersChanged;
import com.ralvolio.UCMobile.messages.MessageMwiChanged;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;

import java.util.List;
import java.util.Vector;
import com.ralvolio.UCMobile.UCMobileRCBase;

public class ScrNwMail extends ScrNw {

	public ScrNwMail(Rt rt) {
		super(rt);
	}

	@Override
	protected UCScreen.IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	@Override
	public String title() {
		return rt.rc.str(991);
	}

	@Override
	public String boundButton() {
		return "mail";
	}

	protected class Ui extends UCScreen.Ui implements ListAdapter, Runnable {

		/**
		 * Each cell field keeps the view for one kind of row and is passed back to setCell, so a
		 * refresh updates the icon and text in place instead of inflating again.
		 */
		List<View> cells = new Vector<View>();
		View cellMwi = null;
		View cellTotal = null;
		View cellText = null;
		View cellVoice = null;
		View cellFax = null;
		/**
		 * refreshItems sets this to null at its end, and setCell creates it again on demand.
		 */
		LayoutInflater factory;
		ListView list;
		ViewGroup viewGroup;

		public Ui(ActivityMain activity) {
			super(activity);

			factory = LayoutInflater.from(activity);
			viewGroup = (ViewGroup) factory.inflate(R.layout.layout_list, null, false);
			list = (ListView) viewGroup.findViewById(R.id.list);
			// Any row click, whatever its index, starts the same voicemail request.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                    onUserVoicemailRequest();
                }
            });

			refreshItems();
		}

        /**
         * When the settings flag is set, the dialog is shown first and dials from its button.
         * Otherwise dialing starts right away.
         */
        private void onUserVoicemailRequest() {
            if (rt.cfg.aaShowSettings) {
                showDialog();
            } else {
                dialVoiceMail(null);
            }
        }

        /**
         * With a null or empty argument, the destination carries only extType 99 and no extension.
         * Otherwise ext comes from rt.cfg.aaNumber and its type is detected from that text.
         */
        private void dialVoiceMail(String vmNumber) {
            Dialer.DialDest dest = new Dialer.DialDest();
            dest.title = rt.rc.str(UCMobileRCBase.IDS_AA);
            if ((vmNumber == null) || (vmNumber.length() <= 0)) {
                dest.extType = 99;
            }
            else {
                dest.ext = rt.cfg.aaNumber;
                dest.extTypeDetect();
            }
            rt.dialer(activity).showDialFrom(dest);
        }

		/**
		 * Reuses convertView when given, otherwise inflates simple_list_item, then sets the icon
		 * and text through their view ids.
		 */
		private View setCell(View convertView, int icon, String info) {
			View cell = convertView;
			if (cell == null) {
				if (factory == null) {
					factory = LayoutInflater.from(activity);
				}
				cell = factory.inflate(R.layout.simple_list_item, null, false);
			}
	        ImageView picture =  (ImageView) cell.findViewById(R.id.picture);
	        picture.setImageResource(icon);
	        TextView text = (TextView) cell.findViewById(R.id.description);
	        text.setText(info);
			return cell;
		}

		private void refreshItems() {
			cells.clear();
			// A non-negative newText means separate counts exist, so three rows show text, voice
			// and fax. Otherwise a single row shows rt.newMessages. Each count replaces "%n", e.g.
			// newText 2 turns "%n" into "2".
			if (rt.newText >= 0) {
				String info = rt.rc.str(974).replace("%n", String.valueOf(rt.newText));
				cellText = setCell(cellText, R.drawable.nw_mail32, info);
				cells.add(cellText);
				info = rt.rc.str(975).replace("%n", String.valueOf(rt.newVoice));
				cellVoice = setCell(cellVoice, R.drawable.nw_voice32, info);
				cells.add(cellVoice);
				info = rt.rc.str(976).replace("%n", String.valueOf(rt.newFax));
				cellFax = setCell(cellFax, R.drawable.nw_fax32, info);
				cells.add(cellFax);
			} else {
				String info = rt.rc.str(973).replace("%n", String.valueOf(rt.newMessages));
				cellTotal = setCell(cellTotal, R.drawable.nw_mail32, info);
				cells.add(cellTotal);
			}
			// The indicator row is added last, and only while rt.mwi is set.
			if (rt.mwi) {
				String mwi = rt.rc.str(421);
				cellMwi = setCell(cellMwi, R.drawable.nw_events32, mwi);
				cells.add(cellMwi);
			}
			// Setting the adapter again makes the list re-read cells, because observer
			// registration here does nothing.
			list.setAdapter(this);
			factory = null;
		}

		public View asView() {
			return viewGroup;
		}

		public void showDialog() {
	        final ScrNwDialog dlgActive = new ScrNwDialog(rt);
	        dlgActive.setTitle(rt.rc.str(UCMobileRCBase.IDS_AA));

	        ScrollView scroll = new ScrollView(activity);
	        LinearLayout panel = new LinearLayout(activity);
	        panel.setOrientation(LinearLayout.VERTICAL);
			int width = activity.screenWidth;
			// Side padding is one twentieth of the screen width, e.g. 720 px gives 36 px on each
			// side.
			panel.setPadding(width / 20, 8, width / 20, 8);

	        CheckBox chkAaAskPassword = new CheckBox(activity);
	        CheckBox chkAaShowScreen = new CheckBox(activity);
	        Button button = new Button(activity);

	        // The indicator notes and a blank spacer line appear only while the indicator is
	        // active.
	        if (rt.mwi) {
		        TextView text = new TextView(activity);
		        text.setText(rt.rc.str(UCMobileRCBase.IDS_MWI_NOTES));
		        panel.addView(text);
		        text = new TextView(activity);
		        text.setText(" ");
		        panel.addView(text);
	        }

	        chkAaAskPassword.setText(rt.rc.str(UCMobileRCBase.IDS_AA_ASK_PASSWORD));
	        chkAaAskPassword.setChecked(rt.cfg.aaAskPassword);
	        panel.addView(chkAaAskPassword);
	        TextView text = new TextView(activity);
	        text.setText(rt.rc.str(UCMobileRCBase.IDS_AA_ASK_PASSWORD_NOTES));
	        panel.addView(text);

	        chkAaShowScreen.setText(rt.rc.str(UCMobileRCBase.IDS_SHOW_SETTINGS));
	        chkAaShowScreen.setChecked(rt.cfg.aaShowSettings);
	        panel.addView(chkAaShowScreen);
	        text = new TextView(activity);
	        text.setText(rt.rc.str(UCMobileRCBase.IDS_SHOW_AA_SETTINGS_NOTES));
	        panel.addView(text);

	        final CheckBox dlgSetAa = chkAaShowScreen;
	        final CheckBox dlgAaAsk = chkAaAskPassword;
	        final EditText dlgNumber = null;

	        button.setText(rt.rc.str(UCMobileRCBase.IDS_DIAL));
	        button.setOnClickListener(new View.OnClickListener() {

	        	// Both checkbox states are written to rt.cfg and saved before dialing. The dialog
	        	// is popped from the UI stack after the dial request.
	        	public void onClick(View view) {

	        		if (dlgAaAsk != null) {
	        			rt.cfg.aaAskPassword = dlgAaAsk.isChecked();
	        		}

	        		if (dlgSetAa != null) {
	        			rt.cfg.aaShowSettings = dlgSetAa.isChecked();
	        		}

	       			if (dlgNumber != null) {
	       				rt.cfg.aaNumber = dlgNumber.getText().toString().trim();
	       			}

	        		rt.cfg.save();

	       			if (dlgNumber != null) {
	           			if (rt.cfg.aaNumber.length() > 0) {
	                        dialVoiceMail(rt.cfg.aaNumber);
	           			}
	        		} else {
	                    dialVoiceMail(null);
	        		}

	        		rt.uiStackPop(dlgActive);
	        	}
	        });
	        panel.addView(button);

	        dlgActive.setContentView(scroll);
	        scroll.addView(panel);
	        dlgActive.setTitle(rt.rc.str(UCMobileRCBase.IDS_AA));
	        rt.uiStackPush(dlgActive);
	    }

		@Override
		public void onMessage(Message msg) {
			// run() is posted with runOnUiThread, so refreshItems touches the views on the UI
			// thread.
			if (msg instanceof MessageMessageCountersChanged || msg instanceof MessageMwiChanged) {
				activity.runOnUiThread(this);
			}
			else if (msg instanceof MessageOptionMenu)  {
				Menu menu = ((MessageOptionMenu)msg).menu;
				menu.add(rt.rc.str(UCMobileRCBase.IDS_AA)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
                        onUserVoicemailRequest();
						return false;
					}
				});
			}
		}

		/**
		 * Observers are ignored; the list picks up changes through setAdapter in refreshItems.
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

		@Override
		public int getCount() {
			return cells.size();
		}

		@Override
		public Object getItem(int position) {
			return cells.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, because each position already owns a stored cell view.
			return cells.get(position);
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
			// refreshItems always adds at least one row, either the three counters or the total,
			// and the constructor calls it, so the list is never empty.
			return false;
		}

		@Override
		public void run() {
			// This is the UI-thread entry point that onMessage posts whenever the counters or the
			// indicator change.
			refreshItems();
		}

		@Override
		public void onReleaseView() {
		}

	}

}
