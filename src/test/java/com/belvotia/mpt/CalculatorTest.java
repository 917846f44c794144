/*
 * Checks Calculator's outputs under Robolectric by writing preferences and reading back times,
 * dates, Qibla bearing and vicinity. Calculator reads the shared preferences on each call, so one
 * instance follows the edits made within a test. Times come as display strings from getPrayerTimes
 * and as epoch milliseconds from getPrayerTimesMillis. Both use the order Fajr, Sunrise, Zuhr,
 * Asr, Maghrib, Isha. Location tests feed last-known fixes through the shadow LocationManager.
 */
package com.belvotia.mpt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

	private static final long MINUTE = 60000L;
	private Application app;
	private SharedPreferences prefs;
	private Calculator calc;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		calc = new Calculator(app);
	}

	private void manualPlace(float lat, float lng, String timezone) {
		// Stores a manual place: fixed coordinates and a time-zone id, which replace device
		// location.
		prefs.edit().putString("pref_location_choice", "manual").putFloat("pref_latitude", lat)
				.putFloat("pref_longitude", lng).putString("pref_timezone", timezone).commit();
	}

	private static int minutes(String usTime) {
		String[] hm = usTime.split("[: ]");
		// "1:04 PM" splits on ':' and space into 1, 04, PM: (1 % 12 + 12) * 60 + 4 = 784. The
		// modulo maps 12 to 0, so "12:04 PM" gives 724 and "12:15 AM" gives 15.
		return (Integer.parseInt(hm[0]) % 12 + (hm[2].equals("PM") ? 12 : 0)) * 60 + Integer.parseInt(hm[1]);
	}

	@Test
	public void londonTableServes2013OnlyAndHanafiTakesTheSecondAsr() {
		prefs.edit().putBoolean("pref_london", true).commit();
		assertArrayEquals(new String[] {"6:23 AM", "8:06 AM", "12:04 PM", "1:55 PM", "4:02 PM", "5:46 PM"},
				calc.getPrayerTimes(1, Calendar.JANUARY, 2013));
		// 1 July is day 182; BST is in force.
		assertEquals("1:04 PM", calc.getPrayerTimes(1, Calendar.JULY, 2013)[2]);
		// Another year falls back to the computed times, so the table row for 1 January is not
		// reused.
		assertNotEquals("6:23 AM", calc.getPrayerTimes(1, Calendar.JANUARY, 2014)[0]);

		prefs.edit().putBoolean("pref_asr", true).commit();
		// pref_asr switches to the later Asr, moving it from 1:55 PM to 2:26 PM on the same day.
		assertEquals("2:26 PM", calc.getPrayerTimes(1, Calendar.JANUARY, 2013)[3]);
	}

	@Test
	public void halfHourTimeZoneKeepsItsFraction() {
		manualPlace(28.61f, 77.21f, "Asia/Kolkata");
		for (String method : new String[] {"approximation", "precise"}) {
			prefs.edit().putString("pref_time_method", method).commit();
			for (int month = 0; month < 12; month++) {
				int zuhr = minutes(calc.getPrayerTimes(1, month, 2025)[2]);
				// Delhi's solar noon is about 12 + 5.5 - 77.21 / 15 ≈ 12:21, varying by about a
				// quarter hour across the year. A zone cut to +5 would push it near 11:51, and +6
				// near 12:51, and both fail the 12:00–12:45 window.
				assertTrue(method + " month " + month + ": " + zuhr, zuhr >= 12 * 60 && zuhr <= 12 * 60 + 45);
			}
		}
	}

	@Test
	public void twilightThatNeverComesIsNotShownAsMidnight() {
		// At 60 degrees north in late June the sun never sinks 15 degrees below the horizon.
		manualPlace(60f, 10.75f, "Europe/Oslo");
		String[] times = calc.getPrayerTimes(21, Calendar.JUNE, 2025);
		assertEquals("--:--", times[0]);
		assertEquals("--:--", times[5]);
		// Sunrise is still computed on that day, since the sun does rise.
		assertTrue(times[1], times[1].endsWith("AM"));
	}

	@Test
	public void methodsAsrAndCorrectionsMoveTheTimes() {
		manualPlace(40.75f, -74.0f, "America/New_York");
		long[] isna = calc.getPrayerTimesMillis(0);

		prefs.edit().putString("pref_calculation_method", "0").commit();
		long[] ummAlQura = calc.getPrayerTimesMillis(0);
		// The method stored as "0" puts Isha exactly 90 minutes after Maghrib and Fajr earlier
		// than the default method.
		assertEquals(90 * MINUTE, ummAlQura[5] - ummAlQura[4]);
		assertTrue(ummAlQura[0] < isna[0]);

		prefs.edit().putString("pref_calculation_method", "1").putBoolean("pref_asr", true)
				.putInt("pref_fajr_correction", 5).putInt("pref_isha_correction", -3).commit();
		long[] moved = calc.getPrayerTimesMillis(0);
		// With method "1", Fajr and Isha differ from the default by exactly the +5 and -3 minute
		// corrections, so method "1" gives the default times. The later Asr moves Asr by more than
		// half an hour, and Zuhr does not change.
		assertEquals(5 * MINUTE, moved[0] - isna[0]);
		assertEquals(-3 * MINUTE, moved[5] - isna[5]);
		assertTrue(moved[3] - isna[3] > 30 * MINUTE);
		assertEquals(isna[2], moved[2]);

		prefs.edit().putString("pref_time_method", "precise").commit();
		long zuhrPrecise = calc.getPrayerTimesMillis(0)[2];
		// The "precise" method changes Zuhr by no more than two minutes from the default
		// approximation.
		assertTrue(Math.abs(zuhrPrecise - isna[2]) <= 2 * MINUTE);
	}

	@Test
	public void worldTimeGivesTwentyFourHourTimes() {
		assertTrue(calc.getPrayerTimes(0)[5].endsWith("PM"));
		prefs.edit().putBoolean("pref_world_time", true).commit();
		String isha = calc.getPrayerTimes(0)[5];
		// The default Isha is a 12-hour time ending in PM. With world time it becomes a 24-hour
		// time between 17:00 and 23:59.
		assertTrue(isha, isha.matches("(1[7-9]|2[0-3]):\\d\\d"));
	}

	@Test
	public void hijriDateIsTabularAndMovedByTheCorrection() {
		prefs.edit().putInt("pref_hijri_correction", 0).commit();
		assertEquals(1, calc.getHijriDay(4, Calendar.NOVEMBER, 2013));
		assertEquals(1, calc.getHijriMonth(4, Calendar.NOVEMBER, 2013));
		// With no correction, 4 November 2013 is 1 Muharram 1435 (month 1).
		assertEquals(1435, calc.getHijriYear(4, Calendar.NOVEMBER, 2013));
		// 1434 is a leap year, so Dhu al-Hijjah has 30 days.
		assertEquals(30, calc.getHijriDay(3, Calendar.NOVEMBER, 2013));
		assertEquals(12, calc.getHijriMonth(3, Calendar.NOVEMBER, 2013));
		assertEquals("Dhu al-Hijjah", calc.getHijriMonthName(12));

		prefs.edit().putInt("pref_hijri_correction", 1).commit();
		// A correction of +1 moves each Hijri date one day forward, so 3 November becomes 1
		// Muharram 1435.
		assertEquals(1, calc.getHijriDay(3, Calendar.NOVEMBER, 2013));
		assertEquals(1435, calc.getHijriYear(3, Calendar.NOVEMBER, 2013));
	}

	@Test
	public void fullHijriDateInEnglishAndArabic() {
		prefs.edit().putInt("pref_hijri_correction", 1).commit();
		Calendar now = Calendar.getInstance();
		int d = now.get(Calendar.DATE), m = now.get(Calendar.MONTH), y = now.get(Calendar.YEAR);
		int hDay = calc.getHijriDay(d, m, y), hMonth = calc.getHijriMonth(d, m, y), hYear = calc.getHijriYear(d, m, y);
		assertEquals(hYear + " " + calc.getHijriMonthName(hMonth) + " " + hDay, calc.getFullHijriDate(0, false));
		String arabicMonth = app.getResources().getStringArray(R.array.hijrimonths_arabic)[hMonth - 1];
		// The English form is year, month name, day. The Arabic form uses the resource month names
		// in the order day, month, year, with a space at each end.
		assertEquals(" " + hDay + " " + arabicMonth + " " + hYear + " ", calc.getFullHijriDate(0, true));
	}

	@Test
	public void gregorianDates() {
		String[] tomorrow = calc.getDate(1);
		// getDate returns the month name, day and year, which getFullDate joins as "December 5,
		// 2026". The half and short dates put the day first, and the short one keeps three letters
		// of the month.
		assertEquals(tomorrow[0] + " " + tomorrow[1] + ", " + tomorrow[2], calc.getFullDate(1));
		String[] today = calc.getDate(0);
		assertEquals(today[1] + " " + today[0], calc.getHalfDate());
		assertEquals(today[1] + " " + today[0].substring(0, 3), calc.getShortDate());
	}

	@Test
	public void timesAsInstants() {
		manualPlace(40.75f, -74.0f, "America/New_York");
		long[] times = calc.getPrayerTimesMillis(0);
		Calendar day = Calendar.getInstance();
		for (int i = 1; i < 6; i++) {
			assertTrue(times[i - 1] < times[i]);
		}
		day.setTimeInMillis(times[2]);
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
		// A day later, give or take a daylight-saving change.
		assertEquals(24 * 60 * MINUTE, calc.getPrayerTimesMillis(1)[2] - times[2], 65 * MINUTE);

		day.setTimeInMillis(calc.getMillis(13, 30));
		assertEquals(13, day.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, day.get(Calendar.MINUTE));

		assertEquals("1:30 hours", calc.getTimeDifference(0, 90 * MINUTE));
		assertEquals("45 minutes", calc.getTimeDifference(0, 45 * MINUTE));
		// Fifty-nine minutes and 59 seconds reads "1:00 hours", so leftover seconds are not
		// dropped down to 59 minutes.
		assertEquals("1:00 hours", calc.getTimeDifference(0, 60 * MINUTE - 1000));
	}

	private ShadowLocationManager locationManager() {
		// Both providers are switched on, so whichever fix the test sets is read.
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return lm;
	}

	private static Location fix(String provider, double lat, double lng, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(time);
		return l;
	}

	@Test
	public void automaticLocationTakesTheNewestFixElseTheStoredPlace() {
		// Automatic location with no fix uses the stored default place, which gives a bearing of
		// 58 degrees.
		assertEquals(58, calc.getQibla());
		ShadowLocationManager lm = locationManager();
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 51.5, -0.13, 1000));
		assertEquals(119, calc.getQibla());
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, -33.87, 151.21, 2000));
		// The network fix is newer (2000 after 1000), so it replaces the GPS fix and the bearing
		// moves from London's 119 to 277.
		assertEquals(277, calc.getQibla());
	}

	@Test
	public void inVicinityOnlyForAutomaticWithANearbyNetworkFix() {
		assertFalse(calc.inVicinity());
		ShadowLocationManager lm = locationManager();
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 40.8, -74.1, 1));
		assertTrue(calc.inVicinity());
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 41.0, -74.0, 1));
		// A fix about a quarter degree north of the stored place is no longer near it, while one
		// 0.05 degree and 0.1 degree away is.
		assertFalse(calc.inVicinity());
		prefs.edit().putString("pref_location_choice", "manual").commit();
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 40.8, -74.1, 1));
		// Manual mode answers false even when a nearby network fix exists.
		assertFalse(calc.inVicinity());
	}
}
