package com.ralvolio.UCMobile.messages;

// A mailbox search started; carries the total number of matches.
public class MessageSearchMailboxCount extends MessageSearchMailbox {
	public final long count;

	public MessageSearchMailboxCount(long count) {
		this.count = count;
	}
}
