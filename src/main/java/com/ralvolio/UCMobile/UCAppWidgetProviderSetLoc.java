package com.ralvolio.UCMobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;

/**
 * Set-location widget: shows the location change stored for it (Cfg.LocationWidget), marked while
 * it matches the current location. A tap on a configured widget runs UCAppWidgetSetLocService
 * (ACT_WDG_SETLOC_RUN); the corner button, or a tap on an unconfigured one, configures it in Rt
 * (ACT_WDG_SETLOC_CFG).
 */
public class UCAppWidgetProviderSetLoc extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Cfg cfg = UCWidgetService.getCfg(context);
		for (int id : appWidgetIds)
			setupWidgetSetLoc(context, appWidgetManager, id, cfg, false, null, null);

		// Fetches the current location and draws all of them again with it.
		UCAppWidgetSetLocService.refreshWidgets(context);
	}

	/**
	 * Draws widget widgetId, or every set-location widget when it is 0. wait shows the widget as
	 * busy; loc is the current location (may be null); err, if set, replaces the name.
	 */
	public static void setupWidgetSetLoc(Context context, AppWidgetManager appWidgetManager, int widgetId, Cfg cfg, boolean wait, UCCurrentLocation loc, String err)
	{
		if (appWidgetManager == null) appWidgetManager = AppWidgetManager.getInstance(context);

		if (widgetId == 0)
		{
			int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderSetLoc.class));
			if (ids != null)
				for (int id : ids)
					setupWidgetSetLoc(context, appWidgetManager, id, cfg, wait, loc, err);
			return;
		}

		UCMobileRC rc = UCWidgetService.getRc(cfg);
		Cfg.LocationWidget w = cfg.getWidgetLocation(widgetId);

		RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_setloc);
		v.setImageViewResource(R.id.widget_setloc_icon, w.configured ? w.imageId : R.drawable.uccm_32);
		v.setTextViewText(R.id.widget_setloc_name, (err != null) ? err : wait ? rc.str(UCMobileRCBase.IDS_WIDGET_UPDATING) : w.configured ? w.name : rc.str(UCMobileRCBase.IDS_WIDGET_NOT_CONFIGURED));
		v.setViewVisibility(R.id.widget_setloc_active, (!wait && isCurrent(w, loc)) ? View.VISIBLE : View.GONE);

		// The widget id as request code keeps each widget's intents apart.
		PendingIntent configure = PendingIntent.getService(context, widgetId,
				new Intent(Rt.ACT_WIDGET_SET_LOC_CFG, null, context, Rt.class).putExtra(Rt.PARCEL_WIDGETID_INT, widgetId), 0);
		PendingIntent run = !w.configured ? configure : PendingIntent.getService(context, widgetId,
				new Intent(Rt.ACT_WIDGET_SET_LOC_RUN, null, context, UCAppWidgetSetLocService.class).putExtra(Rt.PARCEL_WIDGETID_INT, widgetId), 0);
		v.setOnClickPendingIntent(R.id.widget_setloc_cfg, configure);
		v.setOnClickPendingIntent(R.id.widget_setloc, run);

		appWidgetManager.updateAppWidget(widgetId, v);
	}

	// Matches the modes UCAppWidgetSetLocService sets: follow the schedule (locationId 0), a
	// location (> 0), or the availability of the current location.
	private static boolean isCurrent(Cfg.LocationWidget w, UCCurrentLocation loc)
	{
		if (loc == null || !w.configured) return false;
		if (w.locationId == 0) return loc.LocFollowCurrent;
		if (w.locationId > 0) return loc.LocationId == w.locationId;
		return w.availability >= 0 && loc.Available == (w.availability > 0);
	}
}
