package com.ralvolio.UCMobile.messages;

// The message counters (new voice, fax and text messages) changed.
public class MessageMessageCountersChanged extends Message {

	public MessageMessageCountersChanged(int newVoice, int newFax, int newText) {
	}
}
