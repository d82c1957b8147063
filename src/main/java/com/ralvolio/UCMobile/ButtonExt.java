package com.ralvolio.UCMobile;

import android.content.Context;
import android.widget.Button;

// Button of the app's screens and dialogs; callers give it a text and, as a compound drawable, an icon.
public class ButtonExt extends Button {
	public ButtonExt(Context context) {
		super(context);
	}
}
