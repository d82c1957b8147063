package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.smartcalls.SmartCalls;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

// A smart call event: message is the event code, with the call it concerns.
public class MessageSmartCall extends Message {
	public final int message;
	public SmartCalls.UcSmartCall call;

	private MessageSmartCall(int message) {
		this.message = message;
	}

	public static MessageSmartCall create(int message) {
		return new MessageSmartCall(message);
	}

	public MessageSmartCall setCall(SmartCalls.UcSmartCall call) {
		this.call = call;
		return this;
	}

	public MessageSmartCall setMailbox(UCContactRuntime mailbox) {
		return this;
	}
}
