package com.ralvolio.UCMobile.messages;

import android.view.MenuItem;

// A context menu item was selected; a screen that acts on it sets consumed.
public class MessageContextMenuItem extends Message {
	public boolean consumed = false;

	public MessageContextMenuItem(MenuItem item) {
	}
}
