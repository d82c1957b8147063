package com.ralvolio.UCMobile.messages;

// Sent to a screen when it becomes the top of the UI stack; one shared instance, carries nothing.
public class MessageScreenShown extends Message {
	public static final MessageScreenShown message = new MessageScreenShown();

	private MessageScreenShown() {}
}
