package com.ralvolio.UCMobile;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Base of the contact widget providers (Large, Small, Resize): an update of any of them runs
 * UCAppWidgetUpdateService, which draws them all. Also tells the user the outcome of a widget tap.
 */
public class UCAppWidgetProvider extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		UCAppWidgetUpdateService.start(context, "provider", true);
	}

	/** A toast with icon and text; short for a success, long for an error. Call on the main thread. */
	public static void ntfUser(String text, int imageId, boolean shortToast, Context context)
	{
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setBackgroundResource(android.R.drawable.toast_frame);

		ImageView img = new ImageView(context);
		img.setImageResource(imageId);
		ll.addView(img);

		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setPadding(8, 0, 0, 0);
		ll.addView(tv);

		Toast toast = new Toast(context);
		toast.setView(ll);
		toast.setDuration(shortToast ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		toast.show();
	}
}
