package com.ralvolio.UCMobile.messages;

// Sent to a screen when it is removed from the UI stack; one shared instance, carries nothing.
public class MessageUiStackPop extends Message {
	public static final MessageUiStackPop message = new MessageUiStackPop();

	private MessageUiStackPop() {}
}
