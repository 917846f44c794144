/*
 * Robolectric tests of the widget update path. One checks that an update broadcast to a provider
 * starts UpdateWidgetService. The other places one widget from each of four providers, runs the
 * service once and checks each rendered view. The WidgetHost shadow, registered through @Config,
 * passes provider-wide updates on to each placed id, so getViewFor can read them. Expected dates,
 * times and the highlighted row come from a fresh Calculator, so the test does not depend on the
 * time of day.
 */
package com.belvotia.mpt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest {

	/**
	 * Test stand-in for the home screen: an update sent by provider reaches every placed widget of
	 * that provider, as the launcher does.
	 */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Sends the update to every id the shadow holds for this provider, including those
			// made by createWidget.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Assumes the id exists and belongs to a TextView; otherwise the call throws.
	 */
	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void updateBroadcastStartsTheService() {
		Application app = RuntimeEnvironment.getApplication();
		// Calls onReceive directly; id 1 need not belong to a placed widget.
		new SmallPrayerWidget2().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
		// Checks only the class of the first queued service start.
		assertEquals(UpdateWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void serviceFillsEveryPlacedWidget() {
		Application app = RuntimeEnvironment.getApplication();
		WidgetHost host = Shadow.extract(AppWidgetManager.getInstance(app));
		// providers and layouts are parallel arrays; the same order indexes dates and ids below.
		Class<?>[] providers = {LargePrayerWidget.class, MediumPrayerWidget.class, SmallPrayerWidget.class, SmallPrayerWidget2.class};
		int[] layouts = {R.layout.large_widget, R.layout.medium_widget, R.layout.small_widget, R.layout.small_widget2};
		int[] ids = new int[4];
		for (int i = 0; i < 4; i++) {
			@SuppressWarnings("unchecked")
			Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) providers[i];
			ids[i] = host.createWidget(provider, layouts[i]);
		}
		// Runs onStartCommand synchronously with flags 0 and start id 1, so every widget is
		// updated before the checks.
		Robolectric.buildService(UpdateWidgetService.class).create().startCommand(0, 1);

		Calculator calc = new Calculator(app);
		// Large and medium widgets expect the full date, SmallPrayerWidget the half date and
		// SmallPrayerWidget2 the short date.
		String[] dates = {calc.getFullDate(0), calc.getFullDate(0), calc.getHalfDate(), calc.getShortDate()};
		String[] times = calc.getPrayerTimes(0);
		long[] millis = calc.getPrayerTimesMillis(0);
		// The current prayer runs until the next one starts; before Sunrise it is Fajr.
		int current = 0;
		// Stops at 5, so current stays within the six rows. For example, a time between millis[2]
		// and millis[3] gives current 2 (Zuhr).
		while (current < 5 && System.currentTimeMillis() >= millis[current + 1]) {
			current++;
		}
		int[] timeIds = {R.id.FajrTime, R.id.SunriseTime, R.id.ZuhrTime, R.id.AsrTime, R.id.MaghribTime, R.id.IshaTime};
		int[] labelIds = {R.id.FajrLabel, R.id.SunriseLabel, R.id.ZuhrLabel, R.id.AsrLabel, R.id.MaghribLabel, R.id.IshaLabel};
		for (int w = 0; w < 4; w++) {
			View widget = host.getViewFor(ids[w]);
			assertEquals(dates[w], text(widget, R.id.Date));
			for (int i = 0; i < 6; i++) {
				assertEquals(times[i], text(widget, timeIds[i]));
				// Only the current prayer's time and label are white; every other row is gray.
				int colour = i == current ? Color.WHITE : Color.GRAY;
				assertEquals(colour, ((TextView) widget.findViewById(timeIds[i])).getCurrentTextColor());
				assertEquals(colour, ((TextView) widget.findViewById(labelIds[i])).getCurrentTextColor());
			}
			assertEquals("Fajr", text(widget, R.id.FajrLabel));
			// The click fires the widget's pending intent, and each loop pass takes one started
			// activity from the queue.
			widget.findViewById(R.id.WidgetArea).performClick();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		}
	}
}
