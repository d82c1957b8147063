package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

// One mailbox of a mailbox list transfer.
public class MessageMbxListItem extends Message {
	public final UCContactRuntime mailbox;

	public MessageMbxListItem(UCContactRuntime mailbox) {
		this.mailbox = mailbox;
	}
}
