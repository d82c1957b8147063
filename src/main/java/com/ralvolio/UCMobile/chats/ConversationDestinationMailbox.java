package com.ralvolio.UCMobile.chats;

import com.ralvolio.UCMobile.Cfg;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

/**
 * A conversation with one mailbox. Its recent item holds the bare mailbox number, as the chat
 * screens have always stored it.
 */
public class ConversationDestinationMailbox extends ConversationDestination {

	/**
	 * @return the mailbox number, or null for an item without data
	 */
	public static final String recover(Cfg.RecentItem ri) {
		return (ri.data != null && ri.data.length() > 0) ? ri.data : null;
	}

	public UCContactRuntime mbx;
	/**
	 * The user's SMS choice for this conversation (option menu); off at first.
	 */
	public boolean userSwitchSms = false;

	public ConversationDestinationMailbox(Rt rt, UCContactRuntime mbx) {
		super(rt);
		this.mbx = mbx;
	}

	@Override
	public String getId() {
		return mbx.Mailbox;
	}

	public String toString() {
		return mbx.toString();
	}

	@Override
	public int getImageId() {
		return R.drawable.nw_people32;
	}

	@Override
	public void updateRecentItem() {
		rt.cfg.recentMailboxes.updateRecentItem(getId(), toString(), mbx.MailboxID);
	}
}
