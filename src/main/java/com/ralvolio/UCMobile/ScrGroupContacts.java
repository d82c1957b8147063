/*
 * Shows the members of one contact group as a list and lets the user add members, rename the group
 * or delete it. The inner Ui view is its own list adapter and reads rows straight from
 * rt.mailboxesInGroups, keyed by the group. If the group has no entry there yet, it asks the
 * server for the group's contacts through rt.umst. Messages about this group rebuild the list by
 * setting the adapter again on the UI thread. Menu actions send requests through rt.umst and open
 * dialogs that are registered with rt. Row pictures load asynchronously and are applied only if
 * the row's tag still matches the cookie sent with the request.
 */
package com.ralvolio.UCMobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageGroupContactsPumped;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxAdded;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRenamed;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.pict.UmPictureLoader;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ui.MailboxListItem;

import java.util.Vector;

class ScrGroupContacts extends UCScreen
{
	/**
	 * The group whose members are shown; its Id is matched against incoming message ids and passed
	 * to every server request.
	 */
	final UCGroup	group;
	
	public ScrGroupContacts(Rt rt_, UCGroup group_)
	{
		super(rt_);
		group= group_;
	}
	
	public String title()
	{
		return rt.rc.str(UCMobileRCBase.IDS_CONTACTS);
	}

	protected UCScreen.IView createView(ActivityMain activity)
	{
		return new Ui(activity);
	}
	
	class Ui extends ScrListView implements ListAdapter, MbxSearch.ICaller, AdapterView.OnItemClickListener, UmPictureLoader.IUmPicureConsumer
	{
		/**
		 * The dialog id acquired for the rename dialog, where zero means none is pending. The menu
		 * handler opens no second dialog while it is non-zero, and createDlg resets it to zero
		 * once the dialog is built.
		 */
		int	iddGroupRename= 0;
		final ActivityMain.IDialogCreator dlgCreator= new ActivityMain.IDialogCreator()
		{
			public Dialog dialogCreatorCreate(int id)
			{
				return createDlg(id);
			}
		};
		/**
		 * Built once per view and handed to every row.
		 */
		String	offlineSuffix= ", "+rt.rc.str(UCMobileRCBase.IDS_STA_CNT_OFFLINE);
		UcListView	list= this;
		
		public Ui(ActivityMain activity)
		{
			super(activity);
			
			list.setAdapter(this);
			list.setOnItemClickListener(this);

			// The request is sent only when nothing is cached for the group. Until a
			// MessageGroupContactsPumped for this group arrives and resets the adapter, getCount
			// reports 0.
			if(rt.mailboxesInGroups.containsKey(group)==false)
				rt.umst.UCGetContactsInGroup(group.Id, UCConst.SortBy.MailboxNumber, true, 1, 2000);
		}
		
		public Dialog createDlg(int id)
		{
			// The activity routes dialog creation here by id, so any id other than the pending
			// rename id gets null.
			if(id!=iddGroupRename)
				return null;
			iddGroupRename= 0;
			
			dlgActive= new Dialog(getContext());
			dlgActive.setOnDismissListener(this);
			dlgActive.setTitle(rt.rc.str(UCMobileRCBase.IDS_WORKGROUP_MODIFY));
			rt.uiDialogRegister(dlgActive);
			
			LinearLayout verticalLayout= new LinearLayout(getContext());
			verticalLayout.setOrientation(LinearLayout.VERTICAL);
			verticalLayout.setPadding(activity.screenWidth/20, 8, activity.screenWidth/20, 8);
			
			TextView	title= new TextView(getContext());
			title.setText(rt.rc.str(UCMobileRCBase.IDS_NAME));
			verticalLayout.addView(title);							
			
			final UcEditText text= new UcEditText(getContext());
			text.setText(group.Name);
			text.setMinimumWidth(activity.screenWidth*4/5);
			verticalLayout.addView(text);
			
			TextView spacer= new TextView(getContext());
			spacer.setMinimumHeight(20);
			verticalLayout.addView(spacer);

			ButtonExt	button= new ButtonExt(getContext());
			button.setText(rt.rc.str(UCMobileRCBase.IDS_SAVE));
			button.setCompoundDrawablesWithIntrinsicBounds(Rt.image(getContext(), R.drawable.check2), null, null, null);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// The name is read and trimmed before the dialog is cancelled. A blank or
					// all-space name just closes the dialog and sends no rename request.
					String name= text.getText().toString().trim();
					dlgActive.cancel();
					dlgActive= null;

					if(name.length()>0)
						rt.umst.UCGroupChangeName(group.Id, name);
				}
			});
			verticalLayout.addView(button);
			
			ScrollView sv= new ScrollView(getContext());
			sv.addView(verticalLayout);
			
			dlgActive.setContentView(sv);
			
			return dlgActive;
		}
		
		public int getCount()
		{
			// With no cache entry the list is empty rather than failing. getItem and getItemId
			// skip this check, so they are only valid for positions below getCount.
			if(rt.mailboxesInGroups.containsKey(group)==false)
				return 0;
			
			return rt.mailboxesInGroups.get(group).size();
		}

		public Object getItem(int position)
		{
			return rt.mailboxesInGroups.get(group).get(position);
		}

		public long getItemId(int position)
		{
			return rt.mailboxesInGroups.get(group).get(position).MailboxID;
		}

		public View getView(int position, View view, ViewGroup parent)
		{
			// A recycled view that is not a MailboxListItem is returned untouched and not filled
			// in.
			if(view==null)
				view= LayoutInflater.from(getContext()).inflate(R.layout.mailbox_list_item, parent, false);
			else if(view instanceof MailboxListItem)
			/*ok*/;
			else
				return view;

			UCContactRuntime mb= (UCContactRuntime)getItem(position);

			MailboxListItem item= (MailboxListItem)view;
			
			// (position&1)==0 is true for rows 0, 2, 4… and false for 1, 3, 5…. A picture is
			// requested only for a non-null contact, with this Ui as the consumer and the row as
			// the target.
			item.set(
				mb, 
				mb==null? null: rt.getImage(1, String.valueOf(mb.MailboxID), 2, false, this, item, mb), 
				(position&1)==0, 
				offlineSuffix);
			
			return view;
		}

		public boolean areAllItemsEnabled()
		{
			return true;
		}

		public int getItemViewType(int position)
		{
			return 0;
		}

		public int getViewTypeCount()
		{
			return 1;
		}

		public boolean hasStableIds()
		{
			// Ids are the rows' MailboxID values from getItemId.
			return true;
		}

		public boolean isEmpty()
		{
			return getCount()==0;
		}
		
		/**
		 * Observers are not kept, so the adapter cannot notify the list of changes. Every refresh
		 * is done by calling setAdapter again, as onMessage does.
		 */
		public void registerDataSetObserver(DataSetObserver observer)
		{}
		
		public void unregisterDataSetObserver(DataSetObserver observer)
		{}
	
		@Override
		public void onMessage(Message msg)
		{
			// The base screen handles the message first, and a message it marks handled goes no
			// further.
			super.onMessage(msg);
			if(msg.handled)
				return;
			
			if(msg instanceof MessageOptionMenu)
			{
				MessageOptionMenu message= (MessageOptionMenu)msg;
				
				message.menu.add(rt.rc.str(426)).setIcon(R.drawable.user1_add).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						rt.uiStackPush(new MbxSearch(rt, Ui.this, rt.rc.str(426), MbxSearch.TARGET_ONE, null, true), true);
						return true;
					}
				});
				
				message.menu.add(rt.rc.str(UCMobileRCBase.IDS_SCR_WORKGROUP)).setIcon(R.drawable.users4_edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						// While a rename dialog is pending, a second tap does nothing.
						if(iddGroupRename!=0)
							return true;
	
						activity.showDialog(iddGroupRename= activity.acquireIdd("ScrGroupContacts.edit", dlgCreator));
						return true;
					}
				});
				
				message.menu.add(rt.rc.str(UCMobileRCBase.IDS_MNU_GRP_DELETE)).setIcon(R.drawable.users4_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						AlertDialog.Builder dialogBuilder= new AlertDialog.Builder(activity);
						
						dialogBuilder.setTitle(rt.rc.str(UCMobileRCBase.IDS_MNU_GRP_DELETE)).setIcon(Rt.image(activity, R.drawable.delete_50)).setMessage(rt.rc.str(UCMobileRCBase.IDS_STR_R_U_SURE)).
							setPositiveButton(rt.rc.str(UCMobileRCBase.IDS_DELETE), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// On confirm, the group is dropped locally, the other screens
									// are told, and the server delete is requested. This screen is
									// popped last.
									dlgActive= null;
									
									rt.groups.remove(group);
									rt.uiStackSendMessage(new MessageGroupRemoved(group.Id));
									rt.umst.UCGroupDelete(group.Id);
									rt.uiStackPop(ScrGroupContacts.this);
								}
							}
						).setNegativeButton(rt.rc.str(UCMobileRCBase.IDS_MNU_CANCEL), null);
						
						dlgActive= dialogBuilder.show();
						// Closing the dialog in any way reaches Ui's dismiss handling.
						dlgActive.setOnDismissListener(Ui.this);
						rt.uiDialogRegister(dlgActive);
						
						return true;
					}
				});
			}
			else if(msg instanceof MessageGroupMailboxAdded)
			{
				if(((MessageGroupMailboxAdded)msg).group.Id==group.Id)
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							list.setAdapter(Ui.this);
						}
					});
				}
			}
			else if(msg instanceof MessageGroupMailboxRemoved)
			{
				if(((MessageGroupMailboxRemoved)msg).group.Id==group.Id)
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							list.setAdapter(Ui.this);
						}
					});
				}
			}
			else if(msg instanceof MessageGroupContactsPumped)
			{
				if(((MessageGroupContactsPumped)msg).groupId==group.Id)
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							list.setAdapter(Ui.this);
						}
					});
				}
			}
			else if(msg instanceof MessageGroupRenamed)
			{
				// nothing to refresh in the contact list
			}
			else if(msg instanceof MessageMailboxChanged)
			{
				MessageMailboxChanged message= (MessageMailboxChanged)msg;
				// A row matches only the very same contact object, not an equal one. The break
				// limits a change to one refresh even if the contact appears twice.
				for(int i=0; i<getCount(); i++)
				{
					UCContactRuntime user= (UCContactRuntime)getItem(i);
					if(message.mailbox==user)
					{
						activity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								list.setAdapter(Ui.this);
							}
						});
						
						break;
					}
				}
			}
		}
		
		public boolean isEnabled(int position)
		{
			return true;
		}
		
		public void mailboxSearchResult(Vector<UCContactRuntime> result, MbxSearch sender, Object tag, long total, int chunkSize)
		{
			// Each chosen contact is queued in rt.mailboxesToAdd and an add request is sent. The
			// list itself is redrawn later, when MessageGroupMailboxAdded for this group arrives.
			for(int i=0; i<result.size(); i++)
			{
				UCContactRuntime newContact= result.get(i);
				rt.mailboxesToAdd.add(newContact);
				rt.umst.UCAddContact(group.Id, newContact.MailboxID);
			}
		}
		
		public String mailboxSearchValidate(Vector<UCContactRuntime> result, MbxSearch sender, Object tag, long total, int chunkSize)
		{
			// Returns null for every selection, whatever its size.
			return null;
		}

		// OnItemClickListener
		
		public void onItemClick(AdapterView<?> parentView, View view, int position, long id)
		{
			list.rememberPressed(view);
			// The row's tag is taken as its contact, and that contact's screen opens for this
			// group.
			rt.uiStackPush(new ScrMailbox(rt, (UCContactRuntime)view.getTag(), group), true);
		}

		// UmPictureLoader.IUmPicureConsumer:
		
		public void onPicture(UmPictureLoader pictureLoader, int pictureType, String pictureKey, final Bitmap image, Object consumer, final Object linkCookie)
		{
			// A failed load leaves the row's current picture as it is.
			if(image==null)
				return;
			
			final MailboxListItem listItem= (MailboxListItem)consumer;
			// This first check skips posting work for a row that was already reused for another
			// contact.
			if(listItem.getTag()!=linkCookie)
				return;
			
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						// The check is repeated on the UI thread because the row may have been
						// rebound between posting and running. Any error while setting the image
						// is logged and ignored.
						if(listItem.getTag()!=linkCookie)
							return;
						listItem.setImage(image, false);
					}
					catch(Exception ex)
					{
						UcLog.e("ScrGroupContacts", ex.toString());
					}
				}
			});
		}
	}
}
