/*
 * Opens the Preferences activity and edits it as the framework would, by calling each entry's
 * change and click listeners directly. It then checks what the screen stored in the shared
 * preferences and shows in the summaries. Place lookups run on a background thread through the
 * Geocoder, which is shadowed here to return a list the test sets. Results therefore arrive only
 * after the thread posts back, so awaitSummary polls the main looper. The default place, when none
 * resolves, is 40.75, -74.0 named "New York, New York".
 */
package com.belvotia.mpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreferencesTest.GeocoderAnswer.class)
public class PreferencesTest {

	/** Test stand-in for the platform geocoder: every lookup answers with the addresses set here. */
	@Implements(Geocoder.class)
	public static class GeocoderAnswer {
		/**
		 * Static and shared by every lookup. setUp replaces it before each test, and a test may
		 * set it to null to get a null answer.
		 */
		static List<Address> addresses = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			return addresses;
		}
	}

	private static final long MINUTE = 60000L;
	private Application app;
	private SharedPreferences prefs;
	private Preferences screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		GeocoderAnswer.addresses = new ArrayList<Address>();
	}

	private void open() {
		screen = Robolectric.buildActivity(Preferences.class).setup().get();
	}

	private Preference pref(String key) {
		return screen.findPreference(key);
	}

	private String summary(String key) {
		return String.valueOf(pref(key).getSummary());
	}

	/** Hands a new value to the screen as the framework does when an entry is edited. */
	private void change(String key, Object value) {
		Preference p = pref(key);
		// The screen stores every value itself and tells the framework not to.
		assertFalse(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
	}

	private void click(String key) {
		Preference p = pref(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		// Clicks may post dialogs or other work to the main looper, which is run before the test
		// reads the results.
		ShadowLooper.idleMainLooper();
	}

	/** Waits for a geocoding thread to hand its result to the screen. */
	private void awaitSummary(String key, String expected) throws InterruptedException {
		// Polls for up to 250 × 20 ms = 5 seconds, running the looper so the geocoding thread's
		// post is handled.
		for (int i = 0; i < 250 && !expected.equals(summary(key)); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(expected, summary(key));
	}

	private static Address address(String locality, String adminArea, double lat, double lng) {
		Address a = new Address(Locale.US);
		a.setLocality(locality);
		a.setAdminArea(adminArea);
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}

	@Test
	public void opensAfterCalculatorStoredItsSettings() {
		// Calculator stores its default settings on first use, so the screen opens with the
		// default place, method and times.
		new Calculator(app).getPrayerTimes(0);
		open();
		assertEquals("New York, New York", summary("pref_location"));
		assertEquals("40.75 deg.", summary("pref_latitude"));
		assertEquals("GMT/UTC -5.0 hours", summary("pref_timezone"));
		assertEquals("Islamic Society of North America", summary("pref_calculation_method"));
		assertEquals("1:30 PM", summary("pref_start_time"));
		// The latitude entry is disabled because the location choice defaults to automatic.
		assertFalse(pref("pref_location_latitude").isEnabled());
	}

	@Test
	public void manualLocationTakesCoordinatesInRangeElseTheDefaults() {
		open();
		change("pref_location_choice", "manual");
		assertTrue(pref("pref_location_latitude").isEnabled());
		// Manual mode enables the coordinate entries and disables the city search. Search mode
		// does the reverse.
		assertFalse(pref("pref_location_city").isEnabled());
		change("pref_location_latitude", "21.42");
		change("pref_location_longitude", "39.83");
		assertEquals(21.42f, prefs.getFloat("pref_latitude", 0), 0);
		// At 21.42, 39.83 the distance to the Qibla point reads "0".
		assertEquals("0", new Calculator(app).getDistance(false));

		change("pref_location_latitude", "-90");
		change("pref_location_longitude", "180");
		assertEquals(40.75f, prefs.getFloat("pref_latitude", 0), 0);
		// These values are refused, and latitude and longitude fall back to the default place, so
		// the bearing is 58 again.
		assertEquals(-74.0f, prefs.getFloat("pref_longitude", 0), 0);
		assertEquals("58", String.valueOf(new Calculator(app).getQibla()));

		change("pref_location_latitude", "21.42");
		change("pref_location_latitude", "north");
		// Text that is not a number also resets latitude to the default, even after a valid value
		// was stored.
		assertEquals(40.75f, prefs.getFloat("pref_latitude", 0), 0);
	}

	@Test
	public void searchGeocodesTheTypedCity() throws InterruptedException {
		open();
		change("pref_location_choice", "search");
		assertTrue(pref("pref_location_city").isEnabled());
		assertFalse(pref("pref_location_latitude").isEnabled());

		GeocoderAnswer.addresses.add(address("London", "England", 51.5, -0.13));
		change("pref_location_city", "London");
		awaitSummary("pref_location", "London, England");
		assertEquals("51.5 deg.", summary("pref_latitude"));
		assertEquals(119, new Calculator(app).getQibla());

		GeocoderAnswer.addresses.clear();
		change("pref_location_city", "Atlantis");
		// An empty answer leaves the place unresolved, so the default place name and bearing
		// return.
		awaitSummary("pref_location", "New York, New York");
		assertEquals(58, new Calculator(app).getQibla());

		// A geocoder that answers with no list at all also gives the default place.
		GeocoderAnswer.addresses.add(address("London", "England", 51.5, -0.13));
		change("pref_location_city", "London");
		awaitSummary("pref_location", "London, England");
		GeocoderAnswer.addresses = null;
		// The list is set to null while the city search still reads it, so a null answer is
		// handled the same way.
		change("pref_location_city", "Atlantis");
		awaitSummary("pref_location", "New York, New York");
		assertEquals(58, new Calculator(app).getQibla());
	}

	@Test
	public void openingTheLocationScreenNamesTheStoredPlace() throws InterruptedException {
		GeocoderAnswer.addresses.add(address("Newark", "New Jersey", 40.73, -74.17));
		open();
		click("pref_location_screen");
		// Opening the location screen looks up the stored coordinates and stores the place name it
		// finds, not only shows it.
		awaitSummary("pref_location", "Newark, New Jersey");
		assertEquals("Newark, New Jersey", prefs.getString("pref_location", null));
	}

	@Test
	public void calculationSettingsChangeTheTimes() {
		open();
		change("pref_location_choice", "manual");
		Calculator calc = new Calculator(app);
		long[] before = calc.getPrayerTimesMillis(0);

		change("pref_fajr_correction", "5");
		// The same Calculator instance sees the new correction, because it rereads the preferences
		// on each call.
		assertEquals(5 * MINUTE, calc.getPrayerTimesMillis(0)[0] - before[0]);
		change("pref_calculation_method", "0");
		change("pref_asr", true);
		long[] after = calc.getPrayerTimesMillis(0);
		assertEquals("Umm al-Qura, Makkah", summary("pref_calculation_method"));
		assertEquals(90 * MINUTE, after[5] - after[4]);
		// Method "0" spaces Isha 90 minutes after Maghrib, and the later Asr moves Asr by more
		// than half an hour.
		assertTrue(after[3] - before[3] > 30 * MINUTE);

		change("pref_location_timezone", "Asia/Kolkata");
		assertEquals("GMT/UTC +5.5 hours", summary("pref_timezone"));
		long now = System.currentTimeMillis();
		long shift = TimeZone.getTimeZone("Asia/Kolkata").getOffset(now) - TimeZone.getTimeZone("America/New_York").getOffset(now);
		// Zuhr moves by the difference between the two zones' offsets now. In January that is +5.5
		// - (-5) = 10.5 hours.
		assertEquals(shift, calc.getPrayerTimesMillis(0)[2] - after[2]);

		change("pref_time_method", "precise");
		change("pref_world_time", true);
		change("pref_london", true);
		change("pref_hijri_correction", "2");
		assertEquals("precise", prefs.getString("pref_time_method", null));
		// With world time on, Isha is shown as a two-digit 24-hour time.
		assertTrue(calc.getPrayerTimes(0)[5].matches("\\d\\d:\\d\\d"));
		assertTrue(prefs.getBoolean("pref_london", false));
		assertEquals(2, prefs.getInt("pref_hijri_correction", 0));
	}

	@Test
	public void namesAreStoredAndResetToTheDefaultLabels() {
		open();
		change("pref_name_fajr", "Dawn");
		change("pref_name_isha", "Night");
		assertEquals("Dawn", prefs.getString("pref_name_fajr", null));
		assertEquals("Night", summary("pref_name_isha"));
		click("pref_name_reset");
		// Reset restores both the stored names and the summaries to the default labels.
		assertEquals("Fajr", prefs.getString("pref_name_fajr", null));
		assertEquals("Isha", summary("pref_name_isha"));
	}

	private static int indexOf(AlertDialog dialog, String name) {
		ListAdapter items = (ListAdapter) shadowOf(dialog).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(name)) {
				return i;
			}
		}
		// Returns -1 when the open dialog lists no item with that label.
		return -1;
	}

	private static void choose(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Chooses an entry in the most recent list dialog. A folder opens a new dialog, which then
		// becomes the latest.
		shadowOf(dialog).clickOnItem(indexOf(dialog, name));
	}

	@Test
	public void customAdhanPickerBrowsesFoldersAndStoresOnlySoundFiles() throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		for (String name : new String[] {"adhan.mp3", "fajr.ogg", "notes.txt"}) {
			new File(music, name).createNewFile();
		}
		open();
		assertTrue(pref("pref_custom_adhan").isEnabled());
		change("pref_ringtone", "none");
		// The ringtone "none" disables the custom adhan entries, and "adhan" enables them again.
		assertFalse(pref("pref_custom_adhan").isEnabled());
		change("pref_ringtone", "adhan");
		assertTrue(pref("pref_use_custom_adhan").isEnabled());

		click("pref_custom_adhan");
		// The first listing has no "Up" entry. Inside a folder "Up" is the first item.
		assertEquals(-1, indexOf(ShadowAlertDialog.getLatestAlertDialog(), "Up"));
		choose("Music");
		assertEquals(0, indexOf(ShadowAlertDialog.getLatestAlertDialog(), "Up"));
		choose("notes.txt");
		// Choosing a file that is not a sound stores nothing and leaves the key absent.
		assertFalse(prefs.contains("pref_custom_adhan"));
		choose("adhan.mp3");
		String adhan = new File(music, "adhan.mp3").getAbsolutePath();
		assertEquals(adhan, prefs.getString("pref_custom_adhan", null));
		assertEquals(adhan, summary("pref_custom_adhan"));
		choose("Up");
		// "Up" lists the parent folder again, where "Music" appears.
		assertTrue(indexOf(ShadowAlertDialog.getLatestAlertDialog(), "Music") >= 0);

		click("pref_custom_adhan_fajr");
		choose("Music");
		choose("fajr.ogg");
		assertEquals(new File(music, "fajr.ogg").getAbsolutePath(), prefs.getString("pref_custom_adhan_fajr", null));
		// The Fajr picker writes only its own key and leaves the general adhan path as it was.
		assertEquals(adhan, prefs.getString("pref_custom_adhan", null));
	}

	private static void setTime(int hour, int minute) {
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		// The positive button stores the time, just as the user's confirmation would.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void silencerTimePickersStoreTheTimeAndShowIt() {
		open();
		click("pref_start_time");
		setTime(18, 5);
		assertEquals(18, prefs.getInt("pref_start_hour", 0));
		assertEquals(5, prefs.getInt("pref_start_minute", 0));
		assertEquals("6:05 PM", summary("pref_start_time"));

		change("pref_world_time", true);
		click("pref_end_time");
		setTime(7, 45);
		assertEquals(7, prefs.getInt("pref_end_hour", 0));
		// With world time on, the summary is a zero-padded 24-hour time instead of "7:45 AM".
		assertEquals("07:45", summary("pref_end_time"));
	}
}
