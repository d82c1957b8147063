package com.ralvolio.UCMobile.messages;

// Base of every message sent through the UI stack; handled is set by a handler that has dealt with it.
public class Message {
	/** Low-memory notice from the activity; one shared instance. */
	public static final Message messageLowMemory = new Message();

	public boolean handled = false;
}
