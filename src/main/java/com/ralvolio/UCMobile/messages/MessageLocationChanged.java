package com.ralvolio.UCMobile.messages;

// The user's own current location changed; carries nothing.
public class MessageLocationChanged extends Message {
}
