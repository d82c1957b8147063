package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.chats.Conversation;

// The messages of a conversation changed (sent, received or failed).
public class MessageConversationUpdated extends MessageConversation {
	public static MessageConversationUpdated create(Conversation conversation) {
		MessageConversationUpdated m = new MessageConversationUpdated();
		m.conversation = conversation;
		return m;
	}
}
