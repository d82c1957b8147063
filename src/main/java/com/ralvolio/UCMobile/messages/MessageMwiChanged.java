package com.ralvolio.UCMobile.messages;

// The message-waiting indicator changed.
public class MessageMwiChanged extends Message {

	public MessageMwiChanged(boolean mwi) {
	}
}
