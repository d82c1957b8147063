package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.CallMan;

// A server call changed state; carries the call.
public class MessageCallUpdate extends Message {
	public final CallMan.Call call;

	public MessageCallUpdate(CallMan.Call call) {
		this.call = call;
	}
}
