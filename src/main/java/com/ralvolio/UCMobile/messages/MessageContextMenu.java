package com.ralvolio.UCMobile.messages;

import android.view.ContextMenu;
import android.view.View;

// A context menu is being built for a view.
public class MessageContextMenu extends Message {

	public MessageContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	}
}
