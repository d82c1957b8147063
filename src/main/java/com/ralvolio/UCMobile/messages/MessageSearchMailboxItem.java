package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

// One mailbox found by a mailbox search.
public class MessageSearchMailboxItem extends MessageSearchMailbox {
	public final UCContactRuntime item;

	public MessageSearchMailboxItem(UCContactRuntime item) {
		this.item = item;
	}
}
