/*
 * Refreshes four home-screen prayer-time widgets each time the service is started, then stops
 * itself. onStart builds a Calculator and caches today's time strings and millisecond timestamps
 * in fields. Each update method inflates its own layout, fills it through the shared
 * updateRemoteViews, and pushes it to its widget provider through AppWidgetManager. The fields
 * must be set before any update method runs, because updateRemoteViews reads them.
 */
package com.belvotia.mpt;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

public class UpdateWidgetService extends Service {
	private Calculator ptCalc;
	/**
	 * Display strings for the six times, indexed 0 to 5 as Fajr, Sunrise, Zuhr, Asr, Maghrib,
	 * Isha, matching the order updateRemoteViews reads them.
	 */
	String[] times;
	/**
	 * Epoch-millisecond timestamps in the same index order as times, compared against the current
	 * clock to pick which row is highlighted.
	 */
	long[] mTimes;

	@Override
	public void onStart(Intent intent, int startId) {
		// Every start recomputes both arrays from a new Calculator, so nothing from an earlier
		// start is reused.
		ptCalc = new Calculator(this.getBaseContext());
		times = ptCalc.getPrayerTimes(0);
		mTimes = ptCalc.getPrayerTimesMillis(0);
		
		updateMediumWidget();
		updateLargeWidget();
		updateSmallWidget();
		updateSmallWidget2();
		// The service does all its work inside onStart and holds nothing afterwards, so it ends as
		// soon as the four widgets have been pushed.
		stopSelf();
	}

	public void updateLargeWidget() {
		RemoteViews updateViews = new RemoteViews(this.getPackageName(), R.layout.large_widget);
		updateViews = updateRemoteViews(updateViews);

		// Push update for this widget to the home screen
		// ComponentName class is required to locate the Widget's data.
		ComponentName thisWidget = new ComponentName(this, LargePrayerWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(thisWidget, updateViews);
	}
	public void updateMediumWidget() {
		RemoteViews updateViews = new RemoteViews(this.getPackageName(), R.layout.medium_widget);
		updateViews = updateRemoteViews(updateViews);
		// Push update for this widget to the home screen
		ComponentName thisWidget = new ComponentName(this, MediumPrayerWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(thisWidget, updateViews);
	}
	public void updateSmallWidget() {
		RemoteViews updateViews = new RemoteViews(this.getPackageName(), R.layout.small_widget);
		updateViews = updateRemoteViews(updateViews);
		// This runs after updateRemoteViews, replacing the full date it set; reversing the order
		// would leave the full date showing.
		updateViews.setTextViewText(R.id.Date, ptCalc.getHalfDate());
		// Push update for this widget to the home screen
		ComponentName thisWidget = new ComponentName(this, SmallPrayerWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(thisWidget, updateViews);
	}
	public void updateSmallWidget2() {
		RemoteViews updateViews = new RemoteViews(this.getPackageName(), R.layout.small_widget2);
		updateViews = updateRemoteViews(updateViews);
		// Same override as the other small widget, but with the short date form.
		updateViews.setTextViewText(R.id.Date, ptCalc.getShortDate());
		// Push update for this widget to the home screen
		ComponentName thisWidget = new ComponentName(this, SmallPrayerWidget2.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(thisWidget, updateViews);
	}
	
	/**
	 * Fills all six time fields, resets every label and time to gray, then turns the current
	 * period's pair white; it changes and returns the same RemoteViews it was given.
	 */
	public RemoteViews updateRemoteViews(RemoteViews updateViews) {
		updateViews.setTextViewText(R.id.Date, ptCalc.getFullDate(0));
		updateViews.setTextViewText(R.id.FajrTime, times[0]);
		updateViews.setTextViewText(R.id.SunriseTime, times[1]);
		updateViews.setTextViewText(R.id.ZuhrTime, times[2]);
		updateViews.setTextViewText(R.id.AsrTime, times[3]);
		updateViews.setTextViewText(R.id.MaghribTime, times[4]);
		updateViews.setTextViewText(R.id.IshaTime, times[5]);
		
		updateViews.setTextColor(R.id.FajrLabel, Color.GRAY);   
		updateViews.setTextColor(R.id.FajrTime, Color.GRAY);   
		updateViews.setTextColor(R.id.SunriseLabel, Color.GRAY);
		updateViews.setTextColor(R.id.SunriseTime, Color.GRAY);
		updateViews.setTextColor(R.id.ZuhrLabel, Color.GRAY);   
		updateViews.setTextColor(R.id.ZuhrTime, Color.GRAY);   
		updateViews.setTextColor(R.id.AsrLabel, Color.GRAY);    
		updateViews.setTextColor(R.id.AsrTime, Color.GRAY);    
		updateViews.setTextColor(R.id.MaghribLabel, Color.GRAY);
		updateViews.setTextColor(R.id.MaghribTime, Color.GRAY);
		updateViews.setTextColor(R.id.IshaLabel, Color.GRAY);   
		updateViews.setTextColor(R.id.IshaTime, Color.GRAY);

		// Each branch tests the start of the next period, so the first boundary not yet reached
		// decides the row. For example, a time after mTimes[1] but before mTimes[2] highlights
		// Sunrise. mTimes[0] is never tested, so a time before Fajr still highlights Fajr, and any
		// time from mTimes[5] onward falls through to Isha.
		long currentTime = System.currentTimeMillis();
		if(currentTime < mTimes[1]) {
			Log.i("mpt.PrayerWidget", "Fajr");
			updateViews.setTextColor(R.id.FajrLabel, Color.WHITE);   
			updateViews.setTextColor(R.id.FajrTime, Color.WHITE);
		}else if(currentTime < mTimes[2]) {
			Log.i("mpt.PrayerWidget", "Sunrise");
			updateViews.setTextColor(R.id.SunriseLabel, Color.WHITE);
			updateViews.setTextColor(R.id.SunriseTime, Color.WHITE);
		}else if(currentTime < mTimes[3]) {
			Log.i("mpt.PrayerWidget", "Zuhr");
			updateViews.setTextColor(R.id.ZuhrLabel, Color.WHITE);   
			updateViews.setTextColor(R.id.ZuhrTime, Color.WHITE);   
		}else if(currentTime < mTimes[4]) {
			Log.i("mpt.PrayerWidget", "Asr");
			updateViews.setTextColor(R.id.AsrLabel, Color.WHITE);    
			updateViews.setTextColor(R.id.AsrTime, Color.WHITE);    
		}else if(currentTime < mTimes[5]) {
			Log.i("mpt.PrayerWidget", "Maghrib");
			updateViews.setTextColor(R.id.MaghribLabel, Color.WHITE);
			updateViews.setTextColor(R.id.MaghribTime, Color.WHITE);
		}else {
			Log.i("mpt.PrayerWidget", "Isha");
			updateViews.setTextColor(R.id.IshaLabel, Color.WHITE);   
			updateViews.setTextColor(R.id.IshaTime, Color.WHITE);
		}
		
		//Add Activity Intent
		Intent mainIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingMainIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);
		// Tapping the widget's WidgetArea view opens MainActivity.
		updateViews.setOnClickPendingIntent(R.id.WidgetArea, pendingMainIntent);
		
		return updateViews;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service; it only runs when started.
		return null;
	}
}
