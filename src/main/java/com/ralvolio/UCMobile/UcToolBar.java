package com.ralvolio.UCMobile;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

// Row of action buttons on top of a screen (call history, call manager).
public class UcToolBar extends LinearLayout {
	public UcToolBar(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}
}
