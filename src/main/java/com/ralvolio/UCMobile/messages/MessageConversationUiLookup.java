package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.chats.Conversation;

// Asks the UI stack for the chat screen of a conversation or of a mailbox number; that screen puts itself in screen.
public class MessageConversationUiLookup extends Message {
	public Conversation conversation;
	public String mailboxNo;
	public UCScreen screen = null;

	public static MessageConversationUiLookup create(Conversation conversation) {
		MessageConversationUiLookup m = new MessageConversationUiLookup();
		m.conversation = conversation;
		return m;
	}

	public static MessageConversationUiLookup create(String mailboxNo) {
		MessageConversationUiLookup m = new MessageConversationUiLookup();
		m.mailboxNo = mailboxNo;
		return m;
	}
}
