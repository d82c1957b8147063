package com.ralvolio.UCMobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.pict.UmPictureLoader;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

/**
 * List item of the section screens: a status colour bar, a picture, a title with an optional
 * timestamp, and a description. Mailbox items show the user's picture (loaded through
 * Rt.getImage, arriving later through onPicture), name, location and status colour.
 */
public class UniListItem extends LinearLayout implements UmPictureLoader.IUmPicureConsumer {
	private final View statusBar;
	private final ImageView picture;
	private final TextView title;
	private final TextView timestamp;
	private final TextView description;
	// Mailbox id whose picture this item waits for; a late picture of another id is dropped.
	private volatile String pictureId = null;

	private UniListItem(Context context, boolean large) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(0, dp(4), dp(8), dp(4));

		statusBar = new View(context);
		addView(statusBar, new LinearLayout.LayoutParams(dp(4), LayoutParams.MATCH_PARENT));

		int size = dp(large ? 64 : 40);
		picture = new ImageView(context);
		picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.setMargins(dp(6), 0, dp(8), 0);
		addView(picture, lp);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		addView(texts, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		LinearLayout top = new LinearLayout(context);
		top.setOrientation(HORIZONTAL);
		texts.addView(top);
		title = new TextView(context);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextSize(large ? 20 : 16);
		title.setSingleLine();
		top.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		timestamp = new TextView(context);
		timestamp.setTextSize(12);
		timestamp.setTextColor(Color.GRAY);
		top.addView(timestamp);

		description = new TextView(context);
		description.setTextSize(14);
		description.setTextColor(Color.GRAY);
		description.setGravity(Gravity.CENTER_VERTICAL);
		texts.addView(description);
		reset();
	}

	public static UniListItem create(Context context) {
		return new UniListItem(context, false);
	}

	// The bigger variant on top of a detail screen.
	public static UniListItem createLarge(LayoutInflater inflater) {
		return new UniListItem(inflater.getContext(), true);
	}

	// Reuses view when it is a UniListItem (reset first), else makes a new one.
	public static UniListItem recreate(View view, Context context) {
		if (view instanceof UniListItem) {
			((UniListItem) view).reset();
			return (UniListItem) view;
		}
		return create(context);
	}

	// Status colour of a mailbox: gray offline, orange on the phone, red unavailable, green
	// available; 0 (no status) for no mailbox.
	public static int translateMailboxColor(UCContactRuntime mbx) {
		if (mbx == null)
			return 0;
		if (!mbx.LoggedIn)
			return Color.GRAY;
		if (mbx.OnThePhone())
			return 0xFFFF9800;
		return mbx.Availability ? 0xFF43A047 : 0xFFE53935;
	}

	public void reset() {
		pictureId = null;
		setTag(null);
		title.setText("");
		description.setText("");
		description.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		timestamp.setText("");
		timestamp.setVisibility(GONE);
		picture.setImageDrawable(null);
		setStatus(0);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setDescription(String text) {
		description.setText(text);
	}

	public void setTimestamp(String text) {
		timestamp.setText(text);
		timestamp.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
	}

	// A drawable resource id (Integer) or a Bitmap.
	public void setImage(Object image) {
		pictureId = null;
		if (image instanceof Bitmap)
			picture.setImageBitmap((Bitmap) image);
		else
			picture.setImageResource((Integer) image);
	}

	// Colour of the status bar; 0 hides it.
	public void setStatus(int color) {
		statusBar.setBackgroundColor(color);
		statusBar.setVisibility(color == 0 ? INVISIBLE : VISIBLE);
	}

	public void setMailbox(UCContactRuntime mbx, Rt rt) {
		setTitle(mbx.getFullName());
		setMailboxImage(String.valueOf(mbx.MailboxID), mbx.getFullName(), rt);
		setMailboxLocation(mbx);
	}

	// Location line and status colour of the mailbox.
	public void setMailboxLocation(UCContactRuntime mbx) {
		setDescription(mbx.LocationName);
		description.setCompoundDrawablesWithIntrinsicBounds(Rt.newImageIdForLocationType(mbx.LocationType), 0, 0, 0);
		description.setCompoundDrawablePadding(dp(4));
		setStatus(translateMailboxColor(mbx));
	}

	// The picture of mailbox id (name: the text a drawn picture shows); the generic person until
	// it is loaded.
	public void setMailboxImage(String id, String name, Rt rt) {
		pictureId = id;
		Bitmap bmp = rt.getImage(1, id, name, 2, false, this, this, id);
		if (bmp != null)
			picture.setImageBitmap(bmp);
		else
			picture.setImageResource(R.drawable.nw_people32);
	}

	@Override
	public void onPicture(UmPictureLoader loader, int pictureType, String key, final Bitmap bmp, Object consumer, final Object id) {
		if (bmp == null || id == null || !id.equals(pictureId))
			return;
		post(new Runnable() {
			@Override
			public void run() {
				if (id.equals(pictureId))
					picture.setImageBitmap(bmp);
			}
		});
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
