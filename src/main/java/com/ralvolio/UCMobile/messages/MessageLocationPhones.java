package com.ralvolio.UCMobile.messages;

// The phones of the current location have been received; carries nothing.
public class MessageLocationPhones extends Message {
}
