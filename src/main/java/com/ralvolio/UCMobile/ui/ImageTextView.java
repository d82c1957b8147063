package com.ralvolio.UCMobile.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// One line of an icon and a text; callers fill the public image and text views.
public class ImageTextView extends LinearLayout {
	public final ImageView image;
	public final TextView text;

	public ImageTextView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		image = new ImageView(context);
		addView(image);
		text = new TextView(context);
		text.setPadding(dp(8), 0, 0, 0);
		addView(text);
	}

	// The icon is scaled to imageSize dp square.
	public ImageTextView(Context context, int imageSize) {
		this(context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setLayoutParams(new LinearLayout.LayoutParams(dp(imageSize), dp(imageSize)));
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
