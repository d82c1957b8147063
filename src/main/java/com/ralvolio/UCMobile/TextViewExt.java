package com.ralvolio.UCMobile;

import android.content.Context;
import android.widget.TextView;

// Text view of the app's screens (notes, labels and simple list rows).
public class TextViewExt extends TextView {
	public TextViewExt(Context context) {
		super(context);
	}
}
