/*
 * Send-error message shown as time and text only, with an error icon unless it carries
 * coordinates.
 */
package com.ralvolio.UCMobile.chats;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;

public class ConversationMessageLantalkSendError extends ConversationMessage {

	public ConversationMessageLantalkSendError(Rt rt) {
		super(rt);		
	}

	@Override
	public String toString() {
		return timestamp() + ": " + text;
	}

	@Override
	public Drawable getImage(Context ctx) {
		Drawable geo = getGeoImage(ctx);
		if (geo != null)
			return geo;
		
		return Rt.image(ctx, R.drawable.error);
	}
}
