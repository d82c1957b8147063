package com.ralvolio.UCMobile;

import android.content.Context;
import android.widget.ImageButton;

// Image button of the app's tool and search bars.
public class UcImageButton extends ImageButton {
	public UcImageButton(Context context) {
		super(context);
	}
}
