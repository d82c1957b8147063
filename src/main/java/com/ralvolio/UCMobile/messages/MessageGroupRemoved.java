package com.ralvolio.UCMobile.messages;

// A group is being deleted.
public class MessageGroupRemoved extends Message {

	public MessageGroupRemoved(long groupId) {
	}
}
