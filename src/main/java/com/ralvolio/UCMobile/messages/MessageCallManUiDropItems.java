package com.ralvolio.UCMobile.messages;

// Asks call item screens to drop their call and close; carries nothing.
public class MessageCallManUiDropItems extends Message {
}
