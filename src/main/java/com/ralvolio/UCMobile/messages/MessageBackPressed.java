package com.ralvolio.UCMobile.messages;

// Back key pressed; a screen sets ignore to keep the UI stack from popping it.
public class MessageBackPressed extends Message {
	public boolean ignore = false;

	/** Clears the flags so the one cached instance can be sent again. */
	public MessageBackPressed reset() {
		handled = false;
		ignore = false;
		return this;
	}
}
