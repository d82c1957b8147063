package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.ucobjects.UCGroup;

// Result of a group creation: the new group, or null when the server refused it.
public class MessageGroupCreation extends Message {
	public final UCGroup group;

	public MessageGroupCreation(UCGroup group) {
		this.group = group;
	}
}
