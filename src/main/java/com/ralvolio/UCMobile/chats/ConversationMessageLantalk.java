/*
 * Lantalk message shown as sender, time and text, with a message icon unless it has coordinates.
 */
package com.ralvolio.UCMobile.chats;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCMobileRCBase;

public abstract class ConversationMessageLantalk extends ConversationMessage {
	
	public ConversationMessageLantalk(Rt rt) {
		super(rt);
	}
	
	public String toString() {
		// Outgoing messages show the localized "me" string in place of otherParty.
		return (outgoing? rt.rc.str(UCMobileRCBase.IDS_ME) : otherParty) + " " + 
				timestamp() + ": " + text;
	}
	
	public Drawable getImage(Context ctx) {
		Drawable geo = getGeoImage(ctx);
		if (geo != null)
			return geo;
		
		return Rt.image(ctx, R.drawable.message);
	}
}
