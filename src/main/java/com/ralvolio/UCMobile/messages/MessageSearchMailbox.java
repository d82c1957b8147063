package com.ralvolio.UCMobile.messages;

// Base of the mailbox search results sent to the UI stack (count, items, finish).
public abstract class MessageSearchMailbox extends Message {
}
