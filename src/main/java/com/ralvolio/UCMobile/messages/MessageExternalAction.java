package com.ralvolio.UCMobile.messages;

// An external action (intent) is pending for the screens to check; carries nothing.
public class MessageExternalAction extends Message {
}
