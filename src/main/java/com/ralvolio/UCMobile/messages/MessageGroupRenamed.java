package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.ucobjects.UCGroup;

// A group was renamed; carries its id, new name and the cached group (null if not known).
public class MessageGroupRenamed extends Message {
	public final long groupId;
	public final String groupName;
	public final UCGroup group;

	public MessageGroupRenamed(long groupId, String groupName, UCGroup group) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.group = group;
	}
}
