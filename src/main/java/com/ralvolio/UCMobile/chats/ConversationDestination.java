package com.ralvolio.UCMobile.chats;

import android.graphics.drawable.Drawable;

import com.ralvolio.UCMobile.Rt;

/**
 * Where a conversation's messages go: a mailbox, a group or the broadcast. getId() is the data of
 * the conversation's recent item, which each subclass's recover() reads back.
 */
public abstract class ConversationDestination {

	protected Rt rt;

	public ConversationDestination(Rt rt) {
		this.rt = rt;
	}

	public abstract String getId();

	public abstract int getImageId();

	public Drawable getImage() {
		return Rt.image(rt, getImageId());
	}

	/**
	 * Records the destination as the latest recent chat; only a mailbox has a mailbox id.
	 */
	public void updateRecentItem() {
		rt.cfg.recentMailboxes.updateRecentItem(getId(), toString(), 0);
	}
}
