/*
 * Every update pass starts UpdateWidgetService, which redraws all placed widgets of every size, so
 * the widget ids passed in are not used.
 */
package com.belvotia.mpt;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Home-screen widget. UpdateWidgetService fills every placed widget of each kind.
 */
public class LargePrayerWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, UpdateWidgetService.class));
	}
}
