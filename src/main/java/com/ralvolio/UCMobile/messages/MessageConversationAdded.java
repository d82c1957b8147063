package com.ralvolio.UCMobile.messages;

// A conversation was added to the conversation list.
public class MessageConversationAdded extends MessageConversation {
}
