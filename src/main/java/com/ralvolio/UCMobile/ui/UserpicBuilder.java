package com.ralvolio.UCMobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.ralvolio.UCMobile.R;

/**
 * Renders a user picture for entities without one: the initials of the name on a circle whose
 * colour follows the entity id (the same id always gets the same colour). A name without letters
 * or digits gets the generic person icon instead of initials.
 */
public class UserpicBuilder {
	private static final int[] COLORS = {
		0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B, 0xFF6D4C41, 0xFF3949AB
	};

	private final Context context;

	private UserpicBuilder(Context context) {
		this.context = context;
	}

	public static UserpicBuilder create(Context context) {
		return new UserpicBuilder(context);
	}

	// id: the entity id (colour); name: the display name (initials); size in pixels.
	public Bitmap build(String id, String name, int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		String key = id != null ? id : (name != null ? name : "");
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(COLORS[(key.hashCode() & 0x7FFFFFFF) % COLORS.length]);
		float radius = Math.min(width, height) / 2f;
		canvas.drawCircle(width / 2f, height / 2f, radius, paint);

		String initials = initials(name);
		if (initials.length() == 0) {
			Drawable icon = context.getResources().getDrawable(R.drawable.nw_people32);
			int inset = (int) (radius / 2);
			icon.setBounds(width / 2 - inset, height / 2 - inset, width / 2 + inset, height / 2 + inset);
			icon.draw(canvas);
			return bmp;
		}
		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(radius * (initials.length() > 1 ? 0.8f : 1f));
		paint.setTextAlign(Paint.Align.CENTER);
		Rect bounds = new Rect();
		paint.getTextBounds(initials, 0, initials.length(), bounds);
		canvas.drawText(initials, width / 2f, height / 2f - bounds.exactCenterY(), paint);
		return bmp;
	}

	// "John Smith" gives "JS", "john" gives "J"; only letters and digits count.
	static String initials(String name) {
		StringBuilder sb = new StringBuilder();
		if (name == null)
			return "";
		String[] words = name.trim().split("\\s+");
		char first = firstLetterOrDigit(words[0]);
		if (first != 0)
			sb.append(Character.toUpperCase(first));
		if (words.length > 1) {
			char last = firstLetterOrDigit(words[words.length - 1]);
			if (last != 0)
				sb.append(Character.toUpperCase(last));
		}
		return sb.toString();
	}

	private static char firstLetterOrDigit(String word) {
		for (int i = 0; i < word.length(); i++)
			if (Character.isLetterOrDigit(word.charAt(i)))
				return word.charAt(i);
		return 0;
	}
}
