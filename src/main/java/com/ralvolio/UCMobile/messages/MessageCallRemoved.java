package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.CallMan;

// A server call was removed from the call list; carries the call.
public class MessageCallRemoved extends Message {
	public final CallMan.Call call;

	public MessageCallRemoved(CallMan.Call call) {
		this.call = call;
	}
}
