package com.ralvolio.UCMobile.messages;

import android.view.ContextMenu;
import android.view.View;

// A context menu is being built for a view; the top screen adds its items to menu.
public class MessageContextMenu extends Message {
	public final ContextMenu menu;
	public final View view;
	public final ContextMenu.ContextMenuInfo menuInfo;

	public MessageContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		this.menu = menu;
		this.view = view;
		this.menuInfo = menuInfo;
	}
}
