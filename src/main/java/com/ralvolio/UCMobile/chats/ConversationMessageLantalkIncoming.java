package com.ralvolio.UCMobile.chats;

import com.ralvolio.UCMobile.Rt;

/**
 * A chat message received from another mailbox (LANMSG).
 */
public class ConversationMessageLantalkIncoming extends ConversationMessageLantalk {

	public ConversationMessageLantalkIncoming(Rt rt) {
		super(rt);
	}
}
