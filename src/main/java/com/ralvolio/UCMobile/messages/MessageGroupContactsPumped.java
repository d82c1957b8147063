package com.ralvolio.UCMobile.messages;

// The member list of a group has been received; carries the group id.
public class MessageGroupContactsPumped extends Message {
	public final long groupId;

	public MessageGroupContactsPumped(long groupId) {
		this.groupId = groupId;
	}
}
