package com.ralvolio.UCMobile;

import android.content.Context;
import android.widget.EditText;

// Edit field of the app's screens and dialogs.
public class UcEditText extends EditText {
	public UcEditText(Context context) {
		super(context);
	}
}
