package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.CallMan;

// A server call was added to the call list.
public class MessageCallAdded extends Message {

	public MessageCallAdded(CallMan.Call call) {
	}
}
