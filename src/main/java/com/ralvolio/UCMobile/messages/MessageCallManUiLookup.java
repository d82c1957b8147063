package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.UCScreen;

// Asks the UI stack for the call manager screen; that screen puts itself in screen.
public class MessageCallManUiLookup extends Message {
	public UCScreen screen = null;
}
