package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.CallMan;

// A server call was added to the call list; carries the call.
public class MessageCallAdded extends Message {
	public final CallMan.Call call;

	public MessageCallAdded(CallMan.Call call) {
		this.call = call;
	}
}
