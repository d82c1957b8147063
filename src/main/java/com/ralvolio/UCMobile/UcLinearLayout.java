package com.ralvolio.UCMobile;

import android.content.Context;
import android.widget.LinearLayout;

// Horizontal bar of the app's screens (a search field with its button).
public class UcLinearLayout extends LinearLayout {
	public UcLinearLayout(Context context) {
		super(context);
	}
}
