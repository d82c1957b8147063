package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.ucobjects.UCGroup;

// A group was renamed; carries its id.
public class MessageGroupRenamed extends Message {
	public final long groupId;

	public MessageGroupRenamed(long groupId, String groupName, UCGroup group) {
		this.groupId = groupId;
	}
}
