package com.ralvolio.UCMobile.messages;

// A conversation was removed from the conversation list.
public class MessageConversationRemoved extends MessageConversation {
}
