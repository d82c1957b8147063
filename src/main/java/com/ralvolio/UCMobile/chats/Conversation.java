/*
 * Holds one chat thread: its destination, unsent input text, message list and unread count. Name,
 * image and recent-item updates are passed to the destination, with an empty name and no image
 * when it is null.
 */
package com.ralvolio.UCMobile.chats;

import android.graphics.drawable.Drawable;

import java.util.Vector;

public class Conversation {
	public ConversationDestination dest;
	public String inputText = "";
	public Vector<ConversationMessage> messages = new Vector<ConversationMessage>();

	public int unread = 0;

	public Conversation(ConversationDestination dest) {
		this.dest = dest;
	}
	
	public void updateRecentItem() {
		if (dest != null) {
			dest.updateRecentItem();
		}
	}
	
	public String toString() {
		if (dest != null)
			return dest.toString();
		else
			return "";
	}
	
	public Drawable getImage() {
		if (dest != null)
			return dest.getImage();
		else
			return null;
	}
}
