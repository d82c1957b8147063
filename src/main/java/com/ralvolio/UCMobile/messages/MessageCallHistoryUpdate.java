package com.ralvolio.UCMobile.messages;

// Call history changed (a history entry was edited); carries nothing.
public class MessageCallHistoryUpdate extends Message {
}
