package com.ralvolio.UCMobile.messages;

import android.view.Menu;

// The options menu is being built; the top screen adds its items to menu.
public class MessageOptionMenu extends Message {
	// Asks the top screen whether the options menu may show; the screen sets hideMenu to hide it.
	public static class MessageOptionMenuShow extends Message {
		public boolean hideMenu = false;
	}

	public final Menu menu;

	public MessageOptionMenu(Menu menu) {
		this.menu = menu;
	}
}
