package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.chats.Conversation;

// Base of the conversation list changes; carries the conversation concerned.
public abstract class MessageConversation extends Message {
	public Conversation conversation;
}
