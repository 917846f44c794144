/*
 * Drives the real MainActivity through its launcher intent and checks each tab's fragment against
 * the values a fresh Calculator computes from the same preferences. Tab switches and menu clicks
 * run fragment transactions, so the main looper is idled before views are read. The Options round
 * trip stands for returning from Preferences: the fragment recomputes on the activity result. The
 * calendar tests move the fragment's own month Calendar and refresh it, because the adapter shares
 * that Calendar.
 */
package com.belvotia.mpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;
	private SharedPreferences prefs;
	private MainActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private void start() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.belvotia.mpt");
		// Resolving the launch intent also checks that the manifest's launcher entry points at
		// MainActivity. setup() runs create, start, resume and the first layout.
		activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	private void selectTab(int index) {
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(index));
		// Tab selection commits its fragment transaction, which only runs once the looper is
		// idled.
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Opens Preferences through the Options item and comes back, as the user would. */
	private void optionsRoundTrip() {
		shadowOf(activity).clickMenuItem(R.id.options);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
		// A cancelled result with no data still reaches the fragment, which recomputes whatever
		// the preferences now hold.
		shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void launcherShowsTodayQiblaAndCalendarTabs() {
		start();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		String[] labels = {"Today", "Qibla", "Calendar"};
		Class<?>[] fragments = {PrayerTimesFragment.class, CompassFragment.class, CalendarFragment.class};
		for (int i = 0; i < 3; i++) {
			assertEquals(labels[i], bar.getTabAt(i).getText());
			selectTab(i);
			for (int j = 0; j < 3; j++) {
				android.support.v4.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag(fragments[j].getName());
				// Only the selected tab's fragment is attached. The others are detached or not yet
				// created.
				assertEquals(i == j, f != null && !f.isDetached());
			}
		}
	}

	@Test
	public void todayShowsTheTimesNamesAndCountdownAndArmsTheDailyAlarm() {
		prefs.edit().putString("pref_name_fajr", "Dawn").commit();
		start();
		Calculator calc = new Calculator(app);
		assertEquals(calc.getFullDate(0), text(activity, R.id.Date));
		String[] times = calc.getPrayerTimes(0);
		int[] timeIds = {R.id.FajrTime, R.id.SunriseTime, R.id.ZuhrTime, R.id.AsrTime, R.id.MaghribTime, R.id.IshaTime};
		for (int i = 0; i < 6; i++) {
			assertEquals(times[i], text(activity, timeIds[i]));
		}
		// The custom name set for Fajr replaces the label, and names left unset keep their
		// defaults.
		assertEquals("Dawn", text(activity, R.id.FajrLabel));
		assertEquals("Maghrib", text(activity, R.id.MaghribLabel));

		String[] names = {"Dawn", "Sunrise", "Zuhr", "Asr", "Maghrib", "Isha"};
		long[] millis = calc.getPrayerTimesMillis(0);
		long now = System.currentTimeMillis();
		int next = 0;
		while (next < 6 && now >= millis[next]) {
			next++;
		}
		// next is the first time still ahead of now. When all six have passed it reaches 6, and
		// next % 6 wraps to Fajr's name.
		assertEquals(" until " + names[next % 6], text(activity, R.id.PrayerLabel));
		// The countdown uses the format from getTimeDifference: "H:MM hours" from one hour up,
		// otherwise "N minutes".
		assertTrue(text(activity, R.id.PrayerMinutes).matches("\\d+:\\d\\d hours|\\d+ minutes"));

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(2, shadowOf(alarm.operation).getSavedIntent().getIntExtra("purpose", 0));
		assertEquals(UpdateWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void refreshAndOptionsRecomputeTheToday() {
		start();
		RoboMenu menu = new RoboMenu(activity);
		// The options menu is built by hand here, so the fragment's menu items can be found and
		// clicked.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertNotNull(menu.findItem(R.id.refresh));
		assertNotNull(menu.findItem(R.id.options));

		prefs.edit().putString("pref_name_zuhr", "Dhuhr").commit();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// Refresh rereads the preferences, so a name changed after start shows at once.
		assertEquals("Dhuhr", text(activity, R.id.ZuhrLabel));

		prefs.edit().putString("pref_name_zuhr", "Noon").commit();
		optionsRoundTrip();
		assertEquals("Noon", text(activity, R.id.ZuhrLabel));
	}

	@Test
	public void qiblaShowsBearingDistanceAndTurnedNeedle() {
		start();
		selectTab(1);
		assertEquals("58 degrees", text(activity, R.id.QiblaDirection));
		// The bearing and distance come from the default place, and 6414 miles is the same
		// distance as 10322 km.
		assertEquals("6414 miles", text(activity, R.id.QiblaDistance));
		Bitmap needle = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.CompassNeedle)).getDrawable()).getBitmap();
		assertEquals(12, needle.getWidth());
		assertEquals(96, needle.getHeight());
		// Robolectric's legacy graphics record the drawing: the needle turned by the bearing about its centre.
		assertTrue(shadowOf(needle).getDescription().contains("needle transformed by Matrix[pre=[], set={rotate=58.0 6.0 48.0}"));

		prefs.edit().putBoolean("pref_distance", false).commit();
		optionsRoundTrip();
		// Turning pref_distance off switches the distance to kilometres.
		assertEquals("10322 km", text(activity, R.id.QiblaDistance));
	}

	private CalendarFragment calendarAt(int year, int month) {
		start();
		selectTab(2);
		CalendarFragment f = (CalendarFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(CalendarFragment.class.getName());
		// The title first shows the current month. Only after that check is the shared Calendar
		// moved to the month under test.
		assertEquals(DateFormat.format("MMMM yyyy", Calendar.getInstance()), text(activity, R.id.title));
		f.month.set(year, month, 1);
		f.refreshCalendar();
		return f;
	}

	@Test
	public void calendarShowsTheMonthGrid() {
		CalendarFragment f = calendarAt(2026, Calendar.DECEMBER);
		assertEquals("December 2026", text(activity, R.id.title));
		// 1 December 2026 is a Tuesday: two blank cells, then the 31 days.
		ListAdapter cells = ((GridView) activity.findViewById(R.id.gridview)).getAdapter();
		// Dec 2026 starts on a Tuesday, so there are 2 blanks and 31 days: cell 2 holds "1" and
		// cell 32 holds "31".
		assertEquals(33, cells.getCount());
		assertEquals("", cells.getItem(1));
		assertEquals("1", cells.getItem(2));
		assertEquals("31", cells.getItem(32));
	}

	@Test
	public void tappingADayShowsItsTimesAndABlankCellNothing() {
		prefs.edit().putString("pref_name_isha", "Night").commit();
		calendarAt(2026, Calendar.DECEMBER);
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// A blank cell opens no dialog.
		assertNull(ShadowDialog.getLatestDialog());

		// Position 6 is day 6 - 2 + 1 = 5, so the dialog shows 5 December 2026 with that day's
		// times and the custom Isha name.
		grid.performItemClick(grid.getAdapter().getView(6, null, grid), 6, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("December 5, 2026", text(dialog, R.id.Date));
		String[] times = new Calculator(app).getPrayerTimes(5, Calendar.DECEMBER, 2026);
		assertEquals(times[0], text(dialog, R.id.FajrTime));
		assertEquals(times[5], text(dialog, R.id.IshaTime));
		assertEquals("Night", text(dialog, R.id.IshaLabel));
	}
}
