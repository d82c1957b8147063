package com.ralvolio.UCMobile.messages;

// Sent to a screen when it stops being the top of the UI stack; one shared instance, carries nothing.
public class MessageScreenHidden extends Message {
	public static final MessageScreenHidden message = new MessageScreenHidden();

	private MessageScreenHidden() {}
}
