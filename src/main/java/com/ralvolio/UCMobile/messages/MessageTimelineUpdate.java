package com.ralvolio.UCMobile.messages;

// The timeline store changed; one shared instance, carries nothing.
public class MessageTimelineUpdate extends Message {
	public static final MessageTimelineUpdate message = new MessageTimelineUpdate();

	private MessageTimelineUpdate() {}
}
