package com.ralvolio.UCMobile.messages;

// A group is being deleted; carries the group id.
public class MessageGroupRemoved extends Message {
	public final long groupId;

	public MessageGroupRemoved(long groupId) {
		this.groupId = groupId;
	}
}
