package com.ralvolio.UCMobile.chats;

import com.ralvolio.UCMobile.Rt;

/**
 * A chat message sent by this user, from this device or echoed from another one (LANMSGECHO).
 */
public class ConversationMessageLantalkOutgoing extends ConversationMessageLantalk {

	public boolean smsUsed = false;

	public ConversationMessageLantalkOutgoing(Rt rt) {
		super(rt);
		outgoing = true;
	}
}
