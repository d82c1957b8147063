package com.ralvolio.UCMobile.messages;

import android.view.MenuItem;

// An options menu item was selected; a screen that acts on it sets consumed.
public class MessageOptionMenuItem extends Message {
	public boolean consumed = false;

	public MessageOptionMenuItem(MenuItem item) {
	}
}
