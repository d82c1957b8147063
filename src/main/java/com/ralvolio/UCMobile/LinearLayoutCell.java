package com.ralvolio.UCMobile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// List row of the older screens: an icon and a text in one line; the view tag carries the row's
// object, tagInt a kind the screen assigns. Header cells hold only a caption.
public class LinearLayoutCell extends LinearLayout {
	public ImageView imageview = null;
	public TextView textview = null;
	public int tagInt = 0;

	// An empty cell; the caller adds what it needs (see addTextView).
	public LinearLayoutCell(ActivityMain activity) {
		super(activity);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	}

	public LinearLayoutCell(ActivityMain activity, Drawable icon, String text, Object tag) {
		this(activity);
		setMinimumHeight(activity.getSize(48));
		setPadding(activity.getSize(6), activity.getSize(4), activity.getSize(6), activity.getSize(4));
		imageview = new ImageView(activity);
		imageview.setImageDrawable(icon);
		imageview.setPadding(0, 0, activity.getSize(10), 0);
		addView(imageview);
		addTextView();
		textview.setTextSize(18);
		if (text != null)
			textview.setText(text);
		setTag(tag);
	}

	// icon 0: no icon until the caller sets one.
	public LinearLayoutCell(ActivityMain activity, int icon, String text, Object tag) {
		this(activity, icon == 0 ? null : Rt.image(activity, icon), text, tag);
	}

	// The text is string textId of the app's resources.
	public LinearLayoutCell(ActivityMain activity, int icon, int textId, Object tag) {
		this(activity, icon, activity.rt.rc.str(textId), tag);
	}

	// A cell whose kind is given as tagInt; it has no tag object.
	public LinearLayoutCell(ActivityMain activity, int icon, String text, int tagInt) {
		this(activity, icon, text, null);
		this.tagInt = tagInt;
	}

	public void addTextView() {
		textview = new TextView(getContext());
		textview.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		addView(textview, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
	}

	public static LinearLayoutCell createHeaderCell(ActivityMain activity, String title) {
		return createHeaderCell(activity, title, false);
	}

	// A caption row; subtract leaves out the space above the caption.
	public static LinearLayoutCell createHeaderCell(ActivityMain activity, String title, boolean subtract) {
		LinearLayoutCell cell = new LinearLayoutCell(activity);
		cell.addTextView();
		cell.textview.setText(title);
		cell.textview.setTypeface(Typeface.DEFAULT_BOLD);
		cell.textview.setTextColor(Color.GRAY);
		cell.setPadding(activity.getSize(6), subtract ? 0 : activity.getSize(12), activity.getSize(6), activity.getSize(2));
		return cell;
	}
}
