/*
 * Shows one work group's detail screen: a header with the group name and member count, and a fixed
 * list of action rows built once. Which rows exist depends on runtime flags, on Google Play
 * availability and on whether the group is pinned. A row's position is matched against stored
 * indexes to start a chat, join a conference, open a timeline, request member locations, rename or
 * delete. Replies come back through onMessage: a rename refreshes the header, and a location reply
 * opens a map screen built from the reported mailboxes.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.Timeline;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageGeoGroup;
import com.ralvolio.UCMobile.messages.MessageGroupRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRenamed;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ui.UniListItem;

import java.util.ArrayList;
import java.util.Vector;
import com.ralvolio.UCMobile.UCMobileRCBase;

public class ScrNwGroup extends ScrNw {
	/**
	 * The group this screen acts on; the header, every action and every message filter use its
	 * Name and Id.
	 */
	private UCGroup group;

	public ScrNwGroup(Rt rt, UCGroup group) {
		super(rt);
		this.group = group;
	}

	public UCGroup getGroup() {
		return group;
	}

	@Override
	public String title() {
		return rt.rc.str(UCMobileRCBase.IDS_WORKGROUP);
	}

	/**
	 * The screen's view and also its own ListAdapter over prebuilt row views; as a Runnable it
	 * refreshes the header when a rename arrives.
	 */
	protected class Ui extends UCScreen.Ui implements ListAdapter, Runnable {
		private ViewGroup viewGroup;
		private ListView list;
		/**
		 * Row views in display order, so a row's list position equals its index here.
		 */
		private Vector<View> cells = new Vector<View>(10);
		private UniListItem mbiTop;
		/**
		 * Each index stays -1 when its row is not created, and -1 never equals a list position.
		 * For example, without Lantalk but with WeLink, Google Play and an unpinned group, the
		 * rows are WeLink 0, Timeline 1, Map 2, Rename 3, Delete 4.
		 */
		int indexChat = -1, indexWeLinkConf = -1, indexTimeline = -1,
				indexShowOnMap = -1;
		int indexRename = -1, indexDelete = -1;

		public Ui(ActivityMain activity) {
			super(activity);
			LayoutInflater factory = LayoutInflater.from(activity);
			viewGroup = (ViewGroup) factory.inflate(R.layout.layout_list, null,
					false);
			list = (ListView) viewGroup.findViewById(R.id.list);
			RelativeLayout layout = (RelativeLayout) viewGroup
					.findViewById(R.id.top_section);
			mbiTop = UniListItem.createLarge(factory);
			layout.addView(mbiTop);
			layout.setVisibility(View.VISIBLE);

			mbiTop.setTitle(group.Name);
			mbiTop.setDescription(getDetails());
			mbiTop.setImage(R.drawable.nw_group32);

			// Rows are added in this fixed order, and each createCell call returns the position
			// its row will have.
			if (rt.allowLantalk)
				indexChat = createCell(factory, R.drawable.nw_chat32,
						rt.rc.str(UCMobileRCBase.IDS_LANTALK));
			if (rt.svcWeLink)
				indexWeLinkConf = createCell(factory, R.drawable.nw_actions_join,
						rt.rc.str(UCMobileRCBase.IDS_WELINK_CONF));
			indexTimeline = createCell(factory, R.drawable.nw_timeline32,
					rt.rc.str(969));
			if (activity.canGooglePlay())
				indexShowOnMap = createCell(factory, R.drawable.nw_map32,
						rt.rc.str(984));
			// Pinned groups get no rename or delete rows, so those indexes stay -1 for them.
			if (!group.Pinned) {
				indexRename = createCell(factory, R.drawable.nw_modify32,
						rt.rc.str(1010));
				indexDelete = createCell(factory, R.drawable.nw_delete32,
						rt.rc.str(UCMobileRCBase.IDS_DELETE));
			}

			// The adapter is set only after every row exists, because this adapter is never told
			// of later changes.
			list.setAdapter(this);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					if (position == indexChat) {
						ConversationUiFactory.show(group, rt);
					} else if (position == indexWeLinkConf) {
						Vector<UCContactRuntime> mailboxes = rt.mailboxesInGroups
								.get(group);
						// A group with no entry in mailboxesInGroups counts as 0 members, and the
						// join is skipped.
						int countItems = mailboxes == null ? 0 : mailboxes
								.size();
						if (countItems == 0)
							return;
						// With 1 or 2 members the join starts at once. With 3 or more a
						// confirmation dialog shows the count, e.g. 5 members puts "5" in place of
						// %n.
						if (countItems < 3) {
							rt.umst.UCJoinConference(1, String.valueOf(group.Id));
						} else {
							ScrNwDialog.Task actionJoin = new ScrNwDialog.Task(
								rt.rc.str(UCMobileRCBase.IDS_WELINK_CONF)) {
								@Override
								public void run() {
									rt.umst.UCJoinConference(1, String.valueOf(group.Id));
								}
							};
							ScrNwDialog.Task actionCancel = new ScrNwDialog.Task(
								rt.rc.str(UCMobileRCBase.IDS_MNU_CANCEL));
							ScrNwDialog dlgMailboxes = ScrNwDialog.createButtons(
								rt, activity, rt.rc.str(UCMobileRCBase.IDS_WELINK_CONF),
								rt.rc.str(UCMobileRCBase.IDS_WELINK_CONF_CONFIRM).replace("%n",
									String.valueOf(countItems)),
								new ScrNwDialog.Task[] { actionJoin, actionCancel });
							rt.uiStackPush(dlgMailboxes);
						}
					} else if (position == indexTimeline) {
						UCScreen.ISearchMatch<ScrNwTimeline> matcher = new UCScreen.ISearchMatch<ScrNwTimeline>() {
							@Override
							public boolean ucScreenMatch(ScrNwTimeline screen) {
								return screen.sameGroup(group.Id);
							}
						};
						// Any timeline screen already on the stack for this group's Id is popped
						// before a new one is pushed for the same group.
						rt.uiStackPop(ScrNwTimeline.class, matcher);
						rt.uiStackPush(new ScrNwTimeline(rt, Timeline.Filter
								.createGroup(group.Id, rt.mailboxesInGroups
										.get(group))), false);
					} else if (position == indexShowOnMap) {
						// Only sends the request; the map opens when the matching MessageGeoGroup
						// reaches onMessage.
						rt.umst.UCGetGeoGroup(group.Id);
					} else if (position == indexRename) {
						final ScrNwDialog screen = new ScrNwDialog(rt);
						screen.setTitle(rt.rc.str(UCMobileRCBase.IDS_WORKGROUP_MODIFY));
						LinearLayout layout = new LinearLayout(activity);
						layout.setOrientation(LinearLayout.VERTICAL);
						// Converts 20 dip to pixels for this display, e.g. 40 px at density 2.0,
						// and uses it for both padding and the spacer height.
						int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
						layout.setPadding(padding, padding, padding, padding);

						TextView label = new TextView(activity);
						label.setText(rt.rc.str(UCMobileRCBase.IDS_NAME));
						layout.addView(label);

						final EditText text = new EditText(activity);
						text.setText(group.Name);
						layout.addView(text);
						screen.setFocus(text);
						screen.attachKeyboard(text);

						View strut = new View(activity);
						strut.setMinimumHeight(padding);
						layout.addView(strut);

						Button button = new Button(activity);
						button.setText(rt.rc.str(UCMobileRCBase.IDS_SAVE));
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// A blank or all-space name sends no change but still closes the
								// dialog. The header updates only when MessageGroupRenamed comes
								// back.
								String name = text.getText().toString().trim();
								if (name.length() > 0) {
									rt.umst.UCGroupChangeName(group.Id, name);
								}
								screen.dismiss();
							}
						});
						layout.addView(button);
						layout.addView(screen.createCancelButton(activity));

						ScrollView scroll = new ScrollView(activity);
						scroll.addView(layout);
						screen.setContentView(scroll);

						rt.uiStackPush(screen, true);
					} else if (position == indexDelete) {
						ScrNwDialog.Task actionDelete = new ScrNwDialog.Task(
									rt.rc.str(UCMobileRCBase.IDS_DELETE)) {
							@Override
							public void run() {
								deleteGroup();
							}
						};
						ScrNwDialog.Task actionCancel = new ScrNwDialog.Task(
								rt.rc.str(UCMobileRCBase.IDS_MNU_CANCEL));
						ScrNwDialog dlgDelete = ScrNwDialog.createButtons(rt,
								activity, group.Name, rt.rc.str(UCMobileRCBase.IDS_GRP_DELETE_CONFIRM),
								new ScrNwDialog.Task[] { actionDelete,
										actionCancel });
						rt.uiStackPush(dlgDelete);
					}
				}
			});
		}

		/**
		 * Drops the group locally, asks for the delete, tells other screens such as the group list
		 * so they refresh, then closes this screen.
		 */
		private void deleteGroup() {
			rt.groups.remove(group);
			rt.umst.UCGroupDelete(group.Id);
			rt.uiStackSendMessage(new MessageGroupRemoved(group.Id));
			rt.uiStackPop(ScrNwGroup.this);
		}

		/**
		 * Fills the %n placeholder of a resource string with the group's member count, 0 when the
		 * group has no entry in mailboxesInGroups.
		 */
		private String getDetails() {
			Vector<UCContactRuntime> mailboxes = rt.mailboxesInGroups
				.get(group);
			int countItems = mailboxes == null ? 0 : mailboxes.size();
			return rt.rc.str(986).replace("%n", String.valueOf(countItems));
		}

		/**
		 * Inflates one row, appends it to cells and returns its index, which is also its list
		 * position.
		 */
		private int createCell(LayoutInflater factory, int drawable,
				String title) {
			View view = factory.inflate(R.layout.simple_list_item, null, false);
			((TextView)view.findViewById(R.id.description)).setText(title);
			((ImageView)view.findViewById(R.id.picture)).setImageResource(drawable);
			cells.add(view);
			return cells.size() - 1;
		}

		@Override
		public int getCount() {
			return cells.size();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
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
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are prebuilt, so convertView is ignored and the stored view for that position
			// is returned.
			return cells.get(position);
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * Item ids are just positions.
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * The timeline row is always created, so the list is never empty.
		 */
		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void onReleaseView() {
		}

		@Override
		public View asView() {
			return viewGroup;
		}

		/**
		 * createCell runs only in the constructor, so the rows never change and observers need not
		 * be kept.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		/**
		 * Messages may arrive off the UI thread, so the rename refresh is posted through
		 * runOnUiThread.
		 */
		@Override
		public void onMessage(final Message message) {
			if (message instanceof MessageGroupRenamed) {
				MessageGroupRenamed msg = (MessageGroupRenamed) message;
				if (msg.groupId == group.Id)
					activity.runOnUiThread(this);
			}
			else if (message instanceof MessageGeoGroup) {
				MessageGeoGroup msg = (MessageGeoGroup) message;
				if (msg.groupId != group.Id)
					return;
				// Builds one map item per usable mailbox. Entries flagged as errors, or whose
				// mailbox id is unknown locally, are skipped. For example, 3 entries with one
				// error and one unknown id give 1 item.
				ArrayList<ScrNwMap.Item> items = new ArrayList<ScrNwMap.Item>(msg.mailboxes.size());
				for (int i = 0; i < msg.mailboxes.size(); i++) {
					MessageGeoGroup.Mbx mbx = msg.mailboxes.get(i);
					if (mbx.error)
						continue;
					UCContactRuntime ucContact = rt.getMailboxById(mbx.mailboxId);
					if (ucContact == null)
						continue;
					ScrNwMap.Item item = new ScrNwMap.Item();
					item.latitude = mbx.latitude;
					item.longitude = mbx.longitude;
					item.accuracy = mbx.accuracy;
					item.title = ucContact.toString();
					item.snippet = ScrNwMap.Item.getTimeDescription(rc, mbx.timestamp);
					item.mailboxId = ucContact.MailboxID;
					items.add(item);
				}
				// With no usable location the map is not opened, and a toast is shown instead.
				if (items.size() > 0)
					rt.uiStackPush(new ScrNwMap(rt, items, group.Name));
				else
					rt.ntf().showToast(false, rt.rc.str(1009), R.drawable.nw_map32);
			}
		}

		/**
		 * Re-reads the group's name and member count into the header, then pushes this screen
		 * again.
		 */
		@Override
		public void run() {
			mbiTop.setTitle(group.Name);
			mbiTop.setDescription(getDetails());
			rt.uiStackPush(ScrNwGroup.this, true);
		}
	}

	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}
}
