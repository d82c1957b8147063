package com.ralvolio.UCMobile.messages;

// The message-waiting indicator changed; carries its new state.
public class MessageMwiChanged extends Message {
	public final boolean mwi;

	public MessageMwiChanged(boolean mwi) {
		this.mwi = mwi;
	}
}
