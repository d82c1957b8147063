package com.ralvolio.UCMobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.esna.log.UcLog;

import java.util.Date;

/**
 * Draws the contact widgets (Large, Small, Resize) and keeps the last data drawn, so a later run
 * can show it again at once. As a receiver it runs the update scheduler (an alarm that starts
 * UCAppWidgetUpdateService, also sent by a tap on a widget's status line) and the start on boot.
 */
public class BroadcastReceiverWidget extends BroadcastReceiver
{
	private static final String strIdentity = "UC.WidgetReceiver";
	private static final String ACT_UPDATE = "com.ralvolio.UCMobile.ACT_WDG_UPDATE";

	private static boolean schedulerSet = false;

	// The last data drawn; lastUpdate 0 means none yet.
	private static long lastUpdate = 0;
	private static String lastLocation, lastTitle;
	private static boolean lastLocationUnavailable;
	private static int lastLocationImageId, lastTitleImageId;
	private static long[] lastMailboxIds;
	private static int[] lastImageIds;
	private static String[] lastItemTitles;
	private static boolean[] lastUnavailable;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		UcLog.l(strIdentity, "onReceive() Action: " + action);

		if (Intent.ACTION_BOOT_COMPLETED.equals(action))
		{
			if (UCWidgetService.getCfg(context).startOnBoot) Rt.serviceStart(context, Rt.ACT_DEVICEBOOT);
		}
		else if (ACT_UPDATE.equals(action))
		{
			// The scheduler lives only while widgets exist.
			if (UCAppWidgetUpdateService.hasWidgets(context, AppWidgetManager.getInstance(context)))
				UCAppWidgetUpdateService.start(context, "scheduler", true);
			else
			{
				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(updateIntent(context));
				schedulerSet = false;
			}
		}
	}

	private static PendingIntent updateIntent(Context context)
	{
		return PendingIntent.getBroadcast(context, 0, new Intent(ACT_UPDATE, null, context, BroadcastReceiverWidget.class), 0);
	}

	/** Sets the repeating widget update once per process; setting it again would postpone it. */
	public static void ensureScheduler(Context context)
	{
		if (schedulerSet) return;
		UcLog.l(strIdentity, "ensureScheduler() setting the alarm");

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, updateIntent(context));
		schedulerSet = true;
	}

	/** True when data of an earlier update is kept and can be drawn again. */
	public static boolean canUseLastUpdate()
	{
		return lastUpdate != 0;
	}

	/** Draws the last data again, its contacts from firstItem on, with its update time. */
	public static void setupWidget(int appWidgetId, AppWidgetManager appWidgetManager, Context context, UCMobileRC rc, int firstItem)
	{
		draw(appWidgetId, appWidgetManager, context, rc, firstItem, rc.str(UCMobileRCBase.IDS_WIDGET_LAST_UPDATE) + " " + Rt.formatDate(rc, new Date(lastUpdate)));
	}

	/** Draws the last data with the error in the status line; with no data, only the error. */
	public static void setupWidget(int appWidgetId, AppWidgetManager appWidgetManager, Context context, UCMobileRC rc, String error)
	{
		if (canUseLastUpdate())
			draw(appWidgetId, appWidgetManager, context, rc, 0, error);
		else
			setupWidgetError(appWidgetId, appWidgetManager, context, error);
	}

	/**
	 * Keeps the fetched data as the last update and draws it. The arrays run in parallel, one
	 * entry a contact; unavailable[i] and locationUnavailable show in Rt.ColorUnavailable.
	 * titleImageId 0 gives the app icon; error, if not null, replaces the update time.
	 */
	public static void setupWidget(int appWidgetId, AppWidgetManager appWidgetManager, Context context, UCMobileRC rc,
			String location, boolean locationUnavailable, int locationImageId, int firstItem, String title, int titleImageId,
			long[] mailboxIds, String[] mailboxNames, int[] imageIds, String[] itemTitles, boolean[] unavailable, String error)
	{
		lastLocation = location;
		lastLocationUnavailable = locationUnavailable;
		lastLocationImageId = locationImageId;
		lastTitle = title;
		lastTitleImageId = titleImageId;
		lastMailboxIds = mailboxIds;
		lastImageIds = imageIds;
		lastItemTitles = itemTitles;
		lastUnavailable = unavailable;
		lastUpdate = System.currentTimeMillis();

		if (error == null)
			setupWidget(appWidgetId, appWidgetManager, context, rc, firstItem);
		else
			draw(appWidgetId, appWidgetManager, context, rc, firstItem, error);
	}

	/** Shows only the error; a tap opens the app. */
	public static void setupWidgetError(int appWidgetId, AppWidgetManager appWidgetManager, Context context, String error)
	{
		RemoteViews v = new RemoteViews(context.getPackageName(), layout(context, appWidgetManager, appWidgetId));
		v.setViewVisibility(R.id.widget_info, View.GONE);
		v.setTextViewText(R.id.widget_status, error);
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, ActivityMain.class), 0);
		v.setOnClickPendingIntent(R.id.widget_root, open);
		v.setOnClickPendingIntent(R.id.widget_status, open);
		appWidgetManager.updateAppWidget(appWidgetId, v);
	}

	// The small widget has its own layout; Large and Resize share one.
	private static int layout(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
	{
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderSmall.class));
		if (ids != null)
			for (int id : ids)
				if (id == appWidgetId) return R.layout.widget_contacts_small;
		return R.layout.widget_contacts;
	}

	private static PendingIntent rtIntent(Context context, String action, int requestCode, Long mailboxId)
	{
		Intent i = new Intent(action, null, context, Rt.class);
		if (mailboxId != null) i.putExtra(Rt.PARCEL_MAILBOXID_LONG, mailboxId.longValue());
		return PendingIntent.getService(context, requestCode, i, 0);
	}

	private static void draw(int appWidgetId, AppWidgetManager appWidgetManager, Context context, UCMobileRC rc, int firstItem, String status)
	{
		String pkg = context.getPackageName();
		RemoteViews v = new RemoteViews(pkg, layout(context, appWidgetManager, appWidgetId));

		// A host may apply these views onto the ones it shows, so what an error view hid is shown.
		v.setViewVisibility(R.id.widget_info, View.VISIBLE);
		v.setImageViewResource(R.id.widget_title_icon, lastTitleImageId != 0 ? lastTitleImageId : R.drawable.uccm_32);
		v.setTextViewText(R.id.widget_title, lastTitle);
		v.setOnClickPendingIntent(R.id.widget_title_row, PendingIntent.getActivity(context, 0, new Intent(context, ActivityMain.class), 0));

		v.setImageViewResource(R.id.widget_location_icon, lastLocationImageId);
		v.setTextViewText(R.id.widget_location, lastLocation);
		v.setTextColor(R.id.widget_location, lastLocationUnavailable ? Rt.ColorUnavailable : Rt.ColorAvailable);
		v.setOnClickPendingIntent(R.id.widget_location_row, rtIntent(context, Rt.ACT_LOCATION, 0, null));

		// Each contact opens its card; the mailbox id as request code keeps the intents apart.
		v.removeAllViews(R.id.widget_contacts);
		for (int i = firstItem; i < lastMailboxIds.length; i++)
		{
			RemoteViews item = new RemoteViews(pkg, R.layout.widget_contact);
			item.setImageViewResource(R.id.widget_contact_icon, lastImageIds[i]);
			item.setTextViewText(R.id.widget_contact_name, lastItemTitles[i]);
			item.setTextColor(R.id.widget_contact_name, lastUnavailable[i] ? Rt.ColorUnavailable : Rt.ColorAvailable);
			item.setOnClickPendingIntent(R.id.widget_contact, rtIntent(context, Rt.ACT_MAILBOX, (int) lastMailboxIds[i], lastMailboxIds[i]));
			v.addView(R.id.widget_contacts, item);
		}

		// No contacts: how to add some, and a way to the groups.
		v.setViewVisibility(R.id.widget_empty, lastMailboxIds.length == 0 ? View.VISIBLE : View.GONE);
		if (lastMailboxIds.length == 0)
		{
			v.setTextViewText(R.id.widget_empty_header, rc.str(UCMobileRCBase.IDS_WIDGET_HELP_CONTACTS_HEADER));
			v.setTextViewText(R.id.widget_empty_help, rc.str(UCMobileRCBase.IDS_WIDGET_HELP_CONTACTS));
			v.setTextViewText(R.id.widget_empty_groups, rc.str(UCMobileRCBase.IDS_WIDGET_HELP_ACT_SHOW_GROUPS));
			v.setOnClickPendingIntent(R.id.widget_empty, rtIntent(context, Rt.ACT_GROUPS, 0, null));
		}

		v.setTextViewText(R.id.widget_status, status);
		v.setOnClickPendingIntent(R.id.widget_status, updateIntent(context));

		appWidgetManager.updateAppWidget(appWidgetId, v);
	}
}
