package com.ralvolio.UCMobile.messages;

// The callback dialing settings changed; carries nothing.
public class MessageDialConfigChanged extends Message {
}
