package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;

// A mailbox was added to a group; carries the group and the mailbox.
public class MessageGroupMailboxAdded extends Message {
	public final UCGroup group;
	public final UCContactRuntime mailbox;

	public MessageGroupMailboxAdded(UCGroup group, UCContactRuntime mailbox) {
		this.group = group;
		this.mailbox = mailbox;
	}
}
