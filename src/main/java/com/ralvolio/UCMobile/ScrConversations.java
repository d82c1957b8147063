/*
 * Lists the conversations in rt.conversations below a first row that starts a new one, with Ui
 * acting as list adapter, click handler, mailbox-search caller and picture consumer. Starting a
 * conversation pushes an MbxSearch for one mailbox. Its validate callback rejects a mailbox that
 * is neither logged in nor SMS-capable, and its result callback opens the chosen mailbox through
 * ConversationUiFactory. Mailbox conversations get MailboxListItem rows whose pictures arrive
 * later through onPicture, while conversation and mailbox messages refresh the list on the UI
 * thread by setting the adapter again.
 */
package com.ralvolio.UCMobile;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.chats.Conversation;
import com.ralvolio.UCMobile.chats.ConversationDestinationMailbox;
import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageConversation;
import com.ralvolio.UCMobile.messages.MessageConversationAdded;
import com.ralvolio.UCMobile.messages.MessageConversationRemoved;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.pict.UmPictureLoader;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ui.MailboxListItem;

import java.util.Vector;

class ScrConversations extends UCScreen
{
    public ScrConversations(Rt rt)
    {
	super(rt);
    }

    public String title()
    {
	return rt.rc.str(420);
    }

    protected IView createView(ActivityMain activity)
    {
	return new Ui(activity);
    }

    class Ui extends ScrListView implements AdapterView.OnItemClickListener, ListAdapter, MbxSearch.ICaller, UmPictureLoader.IUmPicureConsumer
    {
	ButtonExt btnCreate;
	/**
	 * The create search opens automatically only the first time the screen is shown, and only if
	 * there are no conversations at that moment.
	 */
	boolean shownFirstTime = true;
	/**
	 * Built once at construction and handed to each mailbox row.
	 */
	String offlineSuffix = ", " + rt.rc.str(UCMobileRCBase.IDS_STA_CNT_OFFLINE);
	UcListView list = this;

	public Ui(final ActivityMain activity)
	{
	    super(activity);
	    list.setOnItemClickListener(this);
	    list.setAdapter(this);
	}
	public void createNew(){
	    rt.uiStackPush(new MbxSearch(rt, this, rt.rc.str(409), MbxSearch.TARGET_ONE, null, true), true);
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    list.rememberPressed(view);
	    // Rows carry their conversation under R.id.tag2; the create row has none, so a null tag
	    // starts a new conversation.
	    Conversation conv = (Conversation) view.getTag(R.id.tag2);
	    if(conv == null)
		createNew();
	    else
		rt.uiStackPush(new ScrLantalkOld(rt, conv), true);
	}
	public void onMessage(Message msg){
	    super.onMessage(msg);
	    // Only these message types schedule work. The list is refreshed by setting the adapter
	    // again, since observer registration is ignored. A mailbox change refreshes only when some
	    // mailbox conversation uses that mailbox, and the search stops at the first match.
	    if(msg instanceof MessageScreenShown || msg instanceof MessageConversation || msg instanceof MessageMailboxChanged)
		this.activity.runOnUiThread(new Runnable(){ public void run() {
		    if(msg instanceof MessageScreenShown){
			if(shownFirstTime){
			    shownFirstTime = false;
			    if(rt.conversations.size() == 0)
				createNew();
			}
		    }else if(msg instanceof MessageConversation){
			if(msg instanceof MessageConversationAdded)
			    list.setAdapter(Ui.this);
			else if(msg instanceof MessageConversationRemoved)
			    list.setAdapter(Ui.this);
		    }else if(msg instanceof MessageMailboxChanged){
			MessageMailboxChanged msgMailboxChanged = (MessageMailboxChanged) msg;
			for(int i = 0; i < rt.conversations.size(); ++i){
			    Conversation conv = rt.conversations.get(i);
			    if(!(conv.dest instanceof ConversationDestinationMailbox))
				continue;
			    ConversationDestinationMailbox cdmb = (ConversationDestinationMailbox) conv.dest;
			    if(cdmb.mbx == msgMailboxChanged.mailbox){
				list.setAdapter(Ui.this);
				break;
			    }
			}
		    }
		}});
	}
	public boolean areAllItemsEnabled() { return true; }
	public boolean isEnabled(int position) { return true; }
	/**
	 * There is always at least one row, the create row, which is also why isEmpty returns false.
	 */
	public int getCount() { return rt.conversations.size() + 1; }
	// position 0 is the "create" row, conversations start at 1
	public Object getItem(int position) { return position > 0 ? rt.conversations.get(position - 1) : null; }
	public View getView(int position, View convertView, ViewGroup parent) {
	    if(position == 0)
		return new LinearLayoutCell(activity, R.drawable.view_50, rt.rc.str(408), null);
	    else{
		Conversation conv = rt.conversations.get(position - 1);
		if(!(conv.dest instanceof ConversationDestinationMailbox))
		    return new LinearLayoutCell(activity, conv.getImage(), conv.toString(), conv);
		UCContactRuntime mbx = ((ConversationDestinationMailbox) conv.dest).mbx;
		MailboxListItem view = null;
		// A recycled MailboxListItem is reused; otherwise a new one is inflated without attaching
		// it to the parent.
		if(convertView != null && convertView instanceof MailboxListItem)
		    view = (MailboxListItem) convertView;
		if(view == null)
		    view = (MailboxListItem) LayoutInflater.from(getContext()).inflate(R.layout.mailbox_list_item, parent, false);
		
		// No picture is requested for a conversation without a mailbox, so that row gets a null
		// bitmap; the boolean passed to set is true for odd positions 1, 3 and so on, that is, for
		// the first, third and later alternate conversations.
		Bitmap bitmap = mbx != null ? rt.getImage(1, String.valueOf(mbx.MailboxID), 2, false, this, view, mbx) : null;
		view.set(mbx, bitmap, ((position - 1) & 1) == 0, offlineSuffix);
		view.setTag(R.id.tag2, conv);
		return view;
	    }
	}
	public long getItemId(int position) { return position; }
	public int getViewTypeCount() { return 1; }
	public int getItemViewType(int position) { return 0; }
	public boolean hasStableIds() { return false; }
	public boolean isEmpty() { return false; }
	public void registerDataSetObserver(DataSetObserver observer) {}
	public void unregisterDataSetObserver(DataSetObserver observer) {}
	/**
	 * Only the first mailbox of the result is used; an empty result does nothing.
	 */
	public void mailboxSearchResult(Vector<UCContactRuntime> mailboxes, MbxSearch search, Object tag, long total, int chunkSize){
	    if(mailboxes.size() > 0){
		UCContactRuntime mbx = mailboxes.get(0);
		ConversationUiFactory.tryToShow(mbx, rt, false, true);
	    }
	}
	/**
	 * A non-null return rejects the first mailbox with that text; null accepts it, and also
	 * accepts an empty selection.
	 */
	public String mailboxSearchValidate(Vector<UCContactRuntime> mailboxes, MbxSearch search, Object tag, long total, int chunkSize){
	    if(mailboxes.size() > 0){
		UCContactRuntime mbx = mailboxes.get(0);
		if(!(mbx.LoggedIn || mbx.SMS))
		    return rt.rc.str(597);
	    }
	    return null;
	}
	/**
	 * Skips null bitmaps and views whose tag is no longer the given context object. The tag is
	 * checked again on the UI thread because a recycled row can be rebound between the two checks.
	 * Failures while setting the image are logged, not thrown.
	 */
	public void onPicture(final UmPictureLoader loader, final int category, final String id, final Bitmap bmp, final Object _viewRef, final Object contextRef) {
	    if(bmp == null)
		return;
	    MailboxListItem tempView = (MailboxListItem) _viewRef;
	    if(tempView.getTag() != contextRef)
		return;
	    this.activity.runOnUiThread(new Runnable() {
		    public void run() {
			try{
			    MailboxListItem view = (MailboxListItem) _viewRef;
			    if(view.getTag() != contextRef)
				return;
			    view.setImage(bmp, false);
			}catch(Exception ex){ UcLog.e("ScrListView", ex.toString()); }
		    }
		});
	}
    }
}
