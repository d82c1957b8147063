package com.ralvolio.UCMobile;

import android.content.Context;
import android.widget.ImageView;

// Image view of the app's list cells.
public class ImageViewExt extends ImageView {
	public ImageViewExt(Context context) {
		super(context);
	}
}
