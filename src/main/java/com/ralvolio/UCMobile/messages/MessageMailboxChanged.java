package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

// A mailbox's data or state changed; carries the cached mailbox.
public class MessageMailboxChanged extends Message {
	public final UCContactRuntime mailbox;

	public MessageMailboxChanged(UCContactRuntime mailbox) {
		this.mailbox = mailbox;
	}
}
