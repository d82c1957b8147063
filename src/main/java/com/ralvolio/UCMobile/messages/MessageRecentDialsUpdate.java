package com.ralvolio.UCMobile.messages;

// The recent dials list changed; carries nothing.
public class MessageRecentDialsUpdate extends Message {
}
