/*
 * Lists all work groups in two modes chosen by the constructor's mailbox argument. With no
 * mailbox, tapping a group opens its detail screen. With a mailbox, each row shows a check mark if
 * the mailbox belongs to that group, and tapping toggles that membership through add/remove
 * requests. The adapter works on a snapshot of rt.groups that is re-taken, with observers notified
 * on the UI thread, whenever group membership, creation, removal or rename messages arrive. An
 * option-menu entry opens a dialog that sends a new group's name.
 */
package com.ralvolio.UCMobile.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageGroupCreation;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxAdded;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRenamed;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;

import java.util.Vector;
import com.ralvolio.UCMobile.UCMobileRCBase;

public class ScrNwGroups extends ScrNw {

	/**
	 * The screen's view and its own ListAdapter; run() re-snapshots the groups and notifies the
	 * list.
	 */
	protected class Ui extends UCScreen.Ui implements ListAdapter, Runnable {
		/**
		 * Copy of rt.groups taken by prepareGroups, so the list sees changes only when it is
		 * notified.
		 */
		private Vector<UCGroup> groups;
		private final DataSetObservable dataSetObservable = new DataSetObservable();
		private ViewGroup viewGroup;
		private ListView list;
		/**
		 * Dialog currently built by createDlg, cleared when its Create button closes it.
		 */
		private Dialog dlgActive = null;
		/**
		 * Dialog id from acquireIdd while a create request is pending, 0 otherwise; it blocks a
		 * second request.
		 */
		private int iddGroupCreate = 0;
		private LayoutInflater factory;

		public Ui(ActivityMain activity) {
			super(activity);
			factory = LayoutInflater.from(activity);
			viewGroup = (ViewGroup) factory.inflate(R.layout.layout_list, null,
					false);
			list = (ListView) viewGroup.findViewById(R.id.list);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View v,
						int position, long id) {
					// Rows carry their UCGroup as the view tag set in getView; a tap on a row
					// without one is ignored.
					UCGroup group = Convert.tryCast(v.getTag(), UCGroup.class);
					if (group == null)
						return;
					if (mailbox == null) {
						rt.uiStackPush(new ScrNwGroup(rt, group));
					} else {
						Vector<UCContactRuntime> groupMailboxes = rt.mailboxesInGroups
								.get(group);
						// A group with no member list can't be toggled, so the tap does nothing.
						if (groupMailboxes == null)
							return;
						// Membership is checked by reference, not equals.
						boolean add = true;
						for (int i = 0; i < groupMailboxes.size(); i++) {
							if (groupMailboxes.get(i) == mailbox) {
								add = false;
								break;
							}
						}
						if (add) {
							// The mailbox is recorded in rt.mailboxesToAdd before the add request
							// is sent.
							rt.mailboxesToAdd.add(mailbox);
							rt.umst.UCAddContact(group.Id, mailbox.MailboxID);
						} else {
							rt.umst.UCDelContact(group.Id, mailbox.MailboxID);
						}
					}
				}
			});
			prepareGroups(true);
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the group Id, which is why hasStableIds returns true.
			return groups.get(position).Id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UCGroup group = groups.get(position);
			// A recycled view is reused only if it is a RelativeLayout; otherwise a new group row
			// is inflated.
			View view = convertView instanceof RelativeLayout ? convertView
				: factory.inflate(R.layout.item_group, null, false);
			view.setTag(group);
			TextView labelName = (TextView) view.findViewById(R.id.item_title);
			View checked = view.findViewById(R.id.checked);
			labelName.setText(group.Name);
			// Check marks appear only in mailbox mode, and only for groups whose member list
			// contains this mailbox.
			boolean isChecked = mailbox != null;
			if (isChecked) {
				Vector<UCContactRuntime> mailboxes = rt.mailboxesInGroups
						.get(group);
				isChecked = mailboxes != null && mailboxes.contains(mailbox);
			}
			checked.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			dataSetObservable.unregisterObserver(observer);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			dataSetObservable.registerObserver(observer);
		}

		@Override
		public void onReleaseView() {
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
		public void run() {
			prepareGroups(false);
		}

		/**
		 * On the first call groups must be set before setAdapter, since getCount reads it. Later
		 * calls only notify the observers the list registered.
		 */
		void prepareGroups(boolean force) {
			groups = new Vector<UCGroup>(rt.groups);
			if (force)
				list.setAdapter(this);
			else
				dataSetObservable.notifyChanged();
		}

		@Override
		public View asView() {
			return viewGroup;
		}

		@Override
		public void onMessage(final Message message) {
			// Membership changes refresh the list only when they concern this screen's mailbox.
			if (message instanceof MessageGroupMailboxRemoved) {
				MessageGroupMailboxRemoved msg = (MessageGroupMailboxRemoved) message;
				if (msg.mailbox == mailbox)
					activity.runOnUiThread(this);
			} else if (message instanceof MessageGroupMailboxAdded) {
				MessageGroupMailboxAdded msg = (MessageGroupMailboxAdded) message;
				if (msg.mailbox == mailbox)
					activity.runOnUiThread(this);
			} else if (message instanceof MessageOptionMenu) {
				// Adds the create-group entry to the option menu each time this message arrives.
				MessageOptionMenu menuMessage = (MessageOptionMenu) message;
				MenuItem menuItem = menuMessage.menu.add(rt.rc.str(UCMobileRCBase.IDS_MNU_GRP_ADD));
				menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						createGroup();
						return true;
					}
				});
			} else if (message instanceof MessageGroupCreation) {
				MessageGroupCreation msg = (MessageGroupCreation) message;
				// A null group marks a failed creation, so an alert is shown instead of a refresh.
				if (msg.group == null) { // fail
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage(rt.rc.str(UCMobileRCBase.IDS_CANT_ADD_WORKGROUP))
									.setPositiveButton(rt.rc.str(UCMobileRCBase.IDS_OK), null);
							builder.show();
						}
					});
				} else {
					activity.runOnUiThread(this);
				}
			} else if (message instanceof MessageGroupRemoved ||
					   message instanceof MessageGroupRenamed) {
				activity.runOnUiThread(this);
			}
		}

		/**
		 * Ignores the request while an earlier dialog id is still pending.
		 */
		private void createGroup() {
			if (iddGroupCreate != 0) {
				return;
			}
			iddGroupCreate = activity.acquireIdd("ScrGroups.createGroup", dlgCreator);
			activity.showDialog(iddGroupCreate);
		}

		/**
		 * Builds the dialog only for the pending id and then clears it, so a later createGroup
		 * call can get a new id.
		 */
		public Dialog createDlg(int id) {
			if (id != iddGroupCreate) {
				return null;
			}
			iddGroupCreate = 0;
			dlgActive = new Dialog(activity);
			dlgActive.setTitle(rt.rc.str(UCMobileRCBase.IDS_WORKGROUP_ADD));
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			// Side padding is one twentieth of screen width, e.g. 36 px on a 720 px screen; the
			// text field is at least four fifths wide, 576 px.
			layout.setPadding(activity.screenWidth / 20, 8,
					activity.screenWidth / 20, 8);

			TextView label = new TextView(activity);
			label.setText(rt.rc.str(UCMobileRCBase.IDS_NAME));
			layout.addView(label);

			final EditText text = new EditText(activity);
			text.setMinimumWidth(activity.screenWidth * 4 / 5);
			layout.addView(text);

			TextView strut = new TextView(activity);
			strut.setMinimumHeight(20);
			layout.addView(strut);

			Button button = new Button(activity);
			button.setText(rt.rc.str(UCMobileRCBase.IDS_CREATE));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String name = text.getText().toString().trim();
					// The dialog closes before the name check, so an empty name just dismisses it.
					// A non-empty one requests a group under a new number from
					// rt.acquireGroupNumber().
					dlgActive.cancel();
					dlgActive = null;
					if (name.length() > 0) {
						rt.umst.UCGroupAdd(rt.acquireGroupNumber(), name, true);
					}
				}
			});
			layout.addView(button);

			ScrollView scroll = new ScrollView(activity);
			scroll.addView(layout);
			dlgActive.setContentView(scroll);

			return dlgActive;
		}

		/**
		 * Passed to acquireIdd so the activity can call back into createDlg for this screen's
		 * dialog id.
		 */
		private final ActivityMain.IDialogCreator dlgCreator = new ActivityMain.IDialogCreator() {
			@Override
			public Dialog dialogCreatorCreate(int id) {
				return createDlg(id);
			}
		};
	}

	/**
	 * Null in browse mode; otherwise the mailbox whose group membership this screen shows and
	 * toggles.
	 */
	private UCContactRuntime mailbox = null;

	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	public ScrNwGroups(Rt runtime, UCContactRuntime mailbox) {
		super(runtime);
		this.mailbox = mailbox;
	}

	/**
	 * Opens the list in browse mode, where taps open group details.
	 */
	public ScrNwGroups(Rt runtime) {
		this(runtime, null);
	}
}
