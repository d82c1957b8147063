package com.ralvolio.UCMobile.messages;

// A mailbox search has finished; carries nothing.
public class MessageSearchMailboxFinished extends MessageSearchMailbox {
}
