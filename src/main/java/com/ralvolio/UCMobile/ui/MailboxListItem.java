package com.ralvolio.UCMobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

/**
 * Mailbox row of the older list screens (root of layout mailbox_list_item): picture, name and a
 * second line with the mailbox number and location. set() tags the row with its mailbox, so a
 * picture arriving later can be matched to the row.
 */
public class MailboxListItem extends LinearLayout {
	private final ImageView picture;
	private final TextView title;
	private final TextView subtitle;

	public MailboxListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int pad = dp(6);
		setPadding(pad, pad, pad, pad);

		picture = new ImageView(context);
		picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
		lp.setMargins(0, 0, dp(10), 0);
		addView(picture, lp);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		addView(texts, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		title = new TextView(context);
		title.setTextSize(18);
		title.setSingleLine();
		texts.addView(title);
		subtitle = new TextView(context);
		subtitle.setTextSize(14);
		subtitle.setTextColor(Color.GRAY);
		subtitle.setSingleLine();
		texts.addView(subtitle);
	}

	// mbx may be null (empty row); offline mailboxes get offlineSuffix after the name; even rows
	// get the alternate background.
	public void set(UCContactRuntime mbx, Bitmap image, boolean even, String offlineSuffix) {
		setTag(mbx);
		if (mbx == null) {
			show("", "", image, even);
			return;
		}
		String second = mbx.Mailbox;
		if (mbx.LocationName.length() > 0)
			second += ", " + mbx.LocationName;
		show(mbx.LoggedIn ? mbx.getFullName() : mbx.getFullName() + offlineSuffix, second, image, even);
	}

	// A row that is no mailbox (e.g. a recent entry).
	public void setSimple(String title, String subtitle, Bitmap image, boolean even) {
		setTag(null);
		show(title, subtitle, image, even);
	}

	private void show(String titleText, String subtitleText, Bitmap image, boolean even) {
		title.setText(titleText);
		subtitle.setText(subtitleText);
		subtitle.setVisibility(subtitleText.length() > 0 ? VISIBLE : GONE);
		setBackgroundColor(even ? 0x14808080 : Color.TRANSPARENT);
		setImage(image, false);
	}

	// null shows the generic user picture; dimmed draws the picture half transparent.
	public void setImage(Bitmap image, boolean dimmed) {
		if (image != null)
			picture.setImageBitmap(image);
		else
			picture.setImageResource(R.drawable.user1_50);
		picture.setAlpha(dimmed ? 0.5f : 1f);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
