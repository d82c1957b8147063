package com.ralvolio.UCMobile.messages;

// New message counters: new voice, fax and text messages.
public class MessageMessageCountersChanged extends Message {
	public final int newVoice;
	public final int newFax;
	public final int newText;

	public MessageMessageCountersChanged(int newVoice, int newFax, int newText) {
		this.newVoice = newVoice;
		this.newFax = newFax;
		this.newText = newText;
	}
}
