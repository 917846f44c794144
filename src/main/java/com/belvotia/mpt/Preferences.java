/*
 * Runs the app's settings screen. onCreate loads the preference XML, fills each summary from
 * SharedPreferences and registers this activity as the change listener for most entries, while
 * click listeners open time pickers, a file browser and geocoding lookups. onPreferenceChange
 * matches the key, applies side effects such as enabling dependent entries, writes the value
 * itself through the shared editor ed, and returns false. Geocoding runs on plain threads that
 * write lat, lng and location and commit, then message a Handler that dismisses pd and refreshes
 * summaries on the UI thread. The file browser keeps path, dirStack and firstLvl between calls to
 * loadFileList and onCreateDialog.
 */
package com.belvotia.mpt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as the OnPreferenceChangeListener for every entry registered in onCreate, so one method
 * handles all of them by key.
 */
public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * Ids passed to showDialog. onCreateDialog switches on them together with DIALOG_LOAD_FILE, so
	 * all three values must stay distinct.
	 */
	private static final int START_TIME_DIALOG_ID = 1002;
	private static final int END_TIME_DIALOG_ID = 1003;

	/**
	 * Keys into the default SharedPreferences. The PREFKEY_LOC_ entries hold what the user typed
	 * or picked on the location screen. PREFKEY_LATITIUDE, PREFKEY_LONGITUDE and PREFKEY_TIMEZONE
	 * hold the values derived from them, which onCreate shows as summaries.
	 */
	private static final String PREFKEY_LOCATION = "pref_location";
	private static final String PREFKEY_LATITIUDE = "pref_latitude";
	private static final String PREFKEY_LONGITUDE = "pref_longitude";
	private static final String PREFKEY_TIMEZONE = "pref_timezone";
	private static final String PREFKEY_LOC_LATITUDE = "pref_location_latitude";
	private static final String PREFKEY_LOC_LONGITUDE = "pref_location_longitude";
	private static final String PREFKEY_LOC_TIMEZONE = "pref_location_timezone";
	private static final String PREFKEY_LOC_CITY = "pref_location_city";
	private static final String PREFKEY_LOC_CHOICE = "pref_location_choice";
	private static final String PREFKEY_CALCULATION_METHOD = "pref_calculation_method";
	private static final String PREFKEY_HANAFI_ASR = "pref_asr";
	private static final String PREFKEY_LONDON = "pref_london";
	private static final String PREFKEY_WORLD_TIME = "pref_world_time";
	private static final String PREFKEY_RINGTONE = "pref_ringtone";
	private static final String PREFKEY_VIBRATION = "pref_vibration";
	private static final String PREFKEY_NOTIFICATIONS = "pref_notifications";
	private static final String PREFKEY_FAJR_ADHAN = "pref_fajr_adhan";
	private static final String PREFKEY_CUSTOM_ADHAN = "pref_custom_adhan";
	private static final String PREFKEY_CUSTOM_ADHAN_FAJR = "pref_custom_adhan_fajr";
	private static final String PREFKEY_USE_CUSTOM_ADHAN = "pref_use_custom_adhan";
	private static final String PREFKEY_ARABIC_TITLES = "pref_arabic_titles";
	private static final String PREFKEY_FAJR_CORRECTION = "pref_fajr_correction";
	private static final String PREFKEY_MAGHRIB_CORRECTION = "pref_maghrib_correction";
	private static final String PREFKEY_ISHA_CORRECTION = "pref_isha_correction";
	private static final String PREFKEY_SUNRISE_CORRECTION = "pref_sunrise_correction";
	private static final String PREFKEY_ZUHR_CORRECTION = "pref_zuhr_correction";
	private static final String PREFKEY_ASR_CORRECTION = "pref_asr_correction";
	private static final String PREFKEY_START_TIME = "pref_start_time";
	private static final String PREFKEY_START_HOUR = "pref_start_hour";
	private static final String PREFKEY_START_MINUTE = "pref_start_minute";
	private static final String PREFKEY_END_TIME = "pref_end_time";
	private static final String PREFKEY_END_HOUR = "pref_end_hour";
	private static final String PREFKEY_END_MINUTE = "pref_end_minute";
	private static final String PREFKEY_FAJR_NAME = "pref_name_fajr";
	private static final String PREFKEY_SUNRISE_NAME = "pref_name_sunrise";
	private static final String PREFKEY_ZUHR_NAME = "pref_name_zuhr";
	private static final String PREFKEY_ASR_NAME = "pref_name_asr";
	private static final String PREFKEY_MAGHRIB_NAME = "pref_name_maghrib";
	private static final String PREFKEY_ISHA_NAME = "pref_name_isha";
	private static final String PREFKEY_RESET_NAMES = "pref_name_reset";
	private static final String PREFKEY_SILENCER = "pref_silencer";
	private static final String PREFKEY_LOC_SCREEN = "pref_location_screen";
	private static final String PREFKEY_COMPASS = "pref_compass";
	private static final String PREFKEY_COMPASS_ENABLE = "pref_compass_enable";
	private static final String PREFKEY_DISTANCE = "pref_distance";
	private static final String PREFKEY_TIME_METHOD = "pref_time_method";
	private static final String PREFKEY_HIJRI_DATE = "pref_hijri_date";
	private static final String PREFKEY_HIJRI_CORRECTION = "pref_hijri_correction";
	private static final String PREFKEY_FAJR_ALARM = "pref_alarm_fajr";
	private static final String PREFKEY_ZUHR_ALARM = "pref_alarm_zuhr";
	private static final String PREFKEY_ASR_ALARM = "pref_alarm_asr";
	private static final String PREFKEY_MAGHRIB_ALARM = "pref_alarm_maghrib";
	private static final String PREFKEY_ISHA_ALARM = "pref_alarm_isha";

	/**
	 * Dialog id for the file browser. It must differ from the two time picker ids.
	 */
	private static final int DIALOG_LOAD_FILE = 1000;
	/**
	 * Place name, latitude and longitude. The geocoding threads write them, and the Handlers read
	 * them once the message arrives, so these fields are shared between the worker and UI threads.
	 */
	private String location;
	private double lat;
	private double lng;
	/**
	 * True only in search location mode. locationSelectionChanger sets it, and the location screen
	 * click listener reads it to skip the reverse lookup.
	 */
	private boolean searchLocation;
	/**
	 * Choose where a file picked in the browser is saved. A true fajrAdhan selects
	 * PREFKEY_CUSTOM_ADHAN_FAJR, otherwise PREFKEY_CUSTOM_ADHAN is used. adhanSel must be true for
	 * a pick to be stored, and both custom adhan click listeners set it.
	 */
	private boolean fajrAdhan;
	private boolean adhanSel;
	/**
	 * Shared editor, replaced by a fresh prefs.edit() at the start of each UI handler that writes.
	 * The geocoding methods use their own local editors instead.
	 */
	SharedPreferences.Editor ed;
	private ProgressDialog pd;
	private SharedPreferences prefs;
	private String findLocation;
	/**
	 * File browser state. dirStack holds the folder names entered below the starting folder, and
	 * firstLvl stays true while nothing has been entered, which hides the Up row. Each
	 * loadFileList call rebuilds fileList and adapter.
	 */
	private ArrayList<String> dirStack = new ArrayList<String>();
	private ListAdapter adapter;
	private Item[] fileList;
	private Boolean firstLvl = true;
	private static final String TAG = "F_PATH";
	/**
	 * Starts at the external storage root and is not reset when the browser closes, so a later
	 * opening resumes in the last folder shown.
	 */
	private File path = new File(Environment.getExternalStorageDirectory() + "");
	/**
	 * Name of the row last tapped in the browser, relative to path.
	 */
	private String chosenFile;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// addPreferencesFromResource must run before any findPreference call. prefs must be
		// assigned before fixTime runs, because fixTime reads it.
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// When nothing has been saved yet, the summaries fall back to New York: the place name,
		// 40.75 and -74.00, and America/New_York.
		findPreference(PREFKEY_LOCATION).setSummary(
				prefs.getString(PREFKEY_LOCATION, "New York, New York"));

		// Coordinates are stored as floats, so a value such as 40.7128 comes back widened from
		// float and may show extra digits in the summary.
		lat = prefs.getFloat(PREFKEY_LATITIUDE, (float) 40.75);
		lng = prefs.getFloat(PREFKEY_LONGITUDE, (float) -74.00);
		findPreference(PREFKEY_LATITIUDE).setSummary(lat + " deg.");
		findPreference(PREFKEY_LONGITUDE).setSummary(lng + " deg.");

		displayTimezone(prefs.getString(PREFKEY_TIMEZONE, "America/New_York"));

		// Runs before any click can happen, so searchLocation and the enabled state of the
		// location entries match the stored mode from the start.
		findLocation = prefs.getString(PREFKEY_LOC_CHOICE, "automatic");
		locationSelectionChanger(findLocation);

		// getEntry gives the label shown for the stored value, not the value itself.
		findPreference(PREFKEY_CALCULATION_METHOD).setSummary(
				((ListPreference) findPreference(PREFKEY_CALCULATION_METHOD))
						.getEntry());

		((CheckBoxPreference) findPreference(PREFKEY_HANAFI_ASR))
				.setChecked(prefs.getBoolean(PREFKEY_HANAFI_ASR, false));

		// ringtoneChanger is given the list's shown entry here, not its stored value.
		// notificationChanger then runs it again, or disables all four adhan entries when
		// notifications are off, so the second call decides the final state.
		ringtoneChanger((String) ((ListPreference) findPreference(PREFKEY_RINGTONE))
				.getEntry());
		notificationChanger(prefs.getBoolean(PREFKEY_NOTIFICATIONS, true));
		findPreference(PREFKEY_RINGTONE).setSummary(
				((ListPreference) findPreference(PREFKEY_RINGTONE)).getEntry());

		// With no stored path the default is null, which leaves the summary empty.
		findPreference(PREFKEY_CUSTOM_ADHAN).setSummary(
				prefs.getString(PREFKEY_CUSTOM_ADHAN, null));
		findPreference(PREFKEY_CUSTOM_ADHAN_FAJR).setSummary(
				prefs.getString(PREFKEY_CUSTOM_ADHAN_FAJR, null));

		// The silencer window defaults to 13:30 to 14:30. fixTime turns 13 and 30 into a 12-hour
		// form such as 1:30 PM, or into 13:30 when world time is on.
		findPreference(PREFKEY_START_TIME).setSummary(
				fixTime(prefs.getInt(PREFKEY_START_HOUR, 13),
						prefs.getInt(PREFKEY_START_MINUTE, 30)));

		findPreference(PREFKEY_END_TIME).setSummary(
				fixTime(prefs.getInt(PREFKEY_END_HOUR, 14),
						prefs.getInt(PREFKEY_END_MINUTE, 30)));

		// Each prayer name summary shows the stored custom name, or the built-in label from string
		// resources.
		findPreference(PREFKEY_FAJR_NAME).setSummary(
				prefs.getString(PREFKEY_FAJR_NAME,
						getString(R.string.fajrLabel)));

		findPreference(PREFKEY_SUNRISE_NAME).setSummary(
				prefs.getString(PREFKEY_SUNRISE_NAME,
						getString(R.string.sunriseLabel)));

		findPreference(PREFKEY_ZUHR_NAME).setSummary(
				prefs.getString(PREFKEY_ZUHR_NAME, getString(R.string.zuhrLabel)));

		findPreference(PREFKEY_ASR_NAME).setSummary(
				prefs.getString(PREFKEY_ASR_NAME, getString(R.string.asrLabel)));

		findPreference(PREFKEY_MAGHRIB_NAME).setSummary(
				prefs.getString(PREFKEY_MAGHRIB_NAME,
						getString(R.string.maghribLabel)));

		findPreference(PREFKEY_ISHA_NAME).setSummary(
				prefs.getString(PREFKEY_ISHA_NAME, getString(R.string.ishaLabel)));

		// Registering this activity routes changes for all these keys into onPreferenceChange. A
		// key left off this list would be saved by the framework, with no summary or enabled-state
		// update from this class.
		findPreference(PREFKEY_LOC_CHOICE).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_LOC_CITY).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_LOC_TIMEZONE).setOnPreferenceChangeListener(
				this);
		findPreference(PREFKEY_LOC_LATITUDE).setOnPreferenceChangeListener(
				this);
		findPreference(PREFKEY_LOC_LONGITUDE).setOnPreferenceChangeListener(
				this);
		findPreference(PREFKEY_CALCULATION_METHOD)
				.setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_HANAFI_ASR).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_LONDON).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_WORLD_TIME).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_NOTIFICATIONS)
				.setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_RINGTONE).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_VIBRATION).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_FAJR_ADHAN).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_USE_CUSTOM_ADHAN).setOnPreferenceChangeListener(
				this);
		findPreference(PREFKEY_ARABIC_TITLES).setOnPreferenceChangeListener(
				this);
		findPreference(PREFKEY_HIJRI_DATE).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_HIJRI_CORRECTION)
				.setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_FAJR_CORRECTION).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_SUNRISE_CORRECTION).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_ZUHR_CORRECTION).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_ASR_CORRECTION).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_MAGHRIB_CORRECTION).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_ISHA_CORRECTION).setOnPreferenceChangeListener(this);

		findPreference(PREFKEY_SILENCER).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_FAJR_NAME).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_SUNRISE_NAME).setOnPreferenceChangeListener(
				this);
		findPreference(PREFKEY_ZUHR_NAME).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_ASR_NAME).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_MAGHRIB_NAME)
				.setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_ISHA_NAME).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_TIME_METHOD).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_COMPASS).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_COMPASS_ENABLE).setOnPreferenceChangeListener(
				this);
		findPreference(PREFKEY_DISTANCE).setOnPreferenceChangeListener(this);

		findPreference(PREFKEY_FAJR_ALARM).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_ZUHR_ALARM).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_ASR_ALARM).setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_MAGHRIB_ALARM)
				.setOnPreferenceChangeListener(this);
		findPreference(PREFKEY_ISHA_ALARM).setOnPreferenceChangeListener(this);

		findPreference(PREFKEY_LOC_SCREEN)
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference)
							{
								// Only the automatic and manual modes run the reverse lookup. In
								// search mode the place comes from the forward lookup started in
								// onPreferenceChange.
								if (!searchLocation) {
									// The dialog cannot be cancelled, because the last argument is
									// false. It stays until revGeocodeHandler dismisses it.
									pd = ProgressDialog.show(
											Preferences.this,
											"",
											"Loading location...",
											true,
											false);
									// Geocoder calls can block on the network, so they run off the
									// UI thread. The message is sent only after the lookup and its
									// commit have finished.
									new Thread(new Runnable() {
										public void run()
										{
											revGeocodeLocation(lat, lng);
											revGeocodeHandler.sendEmptyMessage(0);
										}
									}).start();
								}
								// Returning false leaves the click to the framework, so the nested
								// screen still opens while the lookup runs.
								return false;
							}
						});

		findPreference(PREFKEY_CUSTOM_ADHAN).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						// Any exception from listing storage or showing the dialog ends in a short
						// toast instead of reaching the framework.
						try {
							// Picks made in the browser after this click go to
							// PREFKEY_CUSTOM_ADHAN.
							fajrAdhan = false;
							adhanSel = true;
							loadFileList();
							showDialog(DIALOG_LOAD_FILE);
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									"Unable to load files", Toast.LENGTH_SHORT)
									.show();
						}
						return false;
					}
				});

		findPreference(PREFKEY_CUSTOM_ADHAN_FAJR).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						try {
							// Same as the general adhan entry, except that the pick is stored
							// under the Fajr key.
							fajrAdhan = true;
							adhanSel = true;
							loadFileList();
							showDialog(DIALOG_LOAD_FILE);
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									"Unable to load files", Toast.LENGTH_SHORT)
									.show();
						}
						return false;
					}
				});

		findPreference(PREFKEY_START_TIME).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0)
					{
						// onCreateDialog builds this picker from the stored start time.
						showDialog(START_TIME_DIALOG_ID);
						return false;
					}
				});

		findPreference(PREFKEY_END_TIME).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0)
					{
						showDialog(END_TIME_DIALOG_ID);
						return false;
					}
				});

		findPreference(PREFKEY_RESET_NAMES).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0)
					{
						// Writes every built-in label back and commits, then rereads prefs so each
						// summary shows what was stored.
						ed = prefs.edit();
						ed.putString(PREFKEY_FAJR_NAME,
								getString(R.string.fajrLabel));
						ed.putString(PREFKEY_SUNRISE_NAME,
								getString(R.string.sunriseLabel));
						ed.putString(PREFKEY_ZUHR_NAME,
								getString(R.string.zuhrLabel));
						ed.putString(PREFKEY_ASR_NAME,
								getString(R.string.asrLabel));
						ed.putString(PREFKEY_MAGHRIB_NAME,
								getString(R.string.maghribLabel));
						ed.putString(PREFKEY_ISHA_NAME,
								getString(R.string.ishaLabel));
						ed.commit();

						findPreference(PREFKEY_FAJR_NAME).setSummary(
								prefs.getString(PREFKEY_FAJR_NAME,
										getString(R.string.fajrLabel)));

						findPreference(PREFKEY_SUNRISE_NAME).setSummary(
								prefs.getString(PREFKEY_SUNRISE_NAME,
										getString(R.string.sunriseLabel)));

						findPreference(PREFKEY_ZUHR_NAME).setSummary(
								prefs.getString(PREFKEY_ZUHR_NAME,
										getString(R.string.zuhrLabel)));

						findPreference(PREFKEY_ASR_NAME).setSummary(
								prefs.getString(PREFKEY_ASR_NAME,
										getString(R.string.asrLabel)));

						findPreference(PREFKEY_MAGHRIB_NAME).setSummary(
								prefs.getString(PREFKEY_MAGHRIB_NAME,
										getString(R.string.maghribLabel)));

						findPreference(PREFKEY_ISHA_NAME).setSummary(
								prefs.getString(PREFKEY_ISHA_NAME,
										getString(R.string.ishaLabel)));

						return false;
					}
				});
	}

	/**
	 * Created as a field while the activity is constructed on the UI thread, so handleMessage runs
	 * there and may touch pd and the preference views.
	 */
	private Handler revGeocodeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			// pd was shown by the click listener before the worker thread started.
			pd.dismiss();
			findPreference(PREFKEY_LOCATION).setSummary(location);
		}
	};

	/**
	 * This one follows a forward lookup, which can also change lat and lng, so it refreshes all
	 * three summaries. revGeocodeHandler follows a reverse lookup, which only changes the place
	 * name.
	 */
	private Handler fwdGeocodeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			pd.dismiss();
			findPreference(PREFKEY_LOCATION).setSummary(location);
			findPreference(PREFKEY_LATITIUDE).setSummary(lat + " deg.");
			findPreference(PREFKEY_LONGITUDE).setSummary(lng + " deg.");
		}
	};

	/**
	 * Runs on a worker thread. Only the first address is used, and it is read as locality then
	 * admin area, such as a city and its state. An empty result or any exception gives Unknown.
	 */
	private void revGeocodeLocation(double glat, double glng)
	{
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		try {
			List<Address> addresses = geocoder
					.getFromLocation(glat, glng, 1);
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				location = (address.getLocality() + ", " + address
						.getAdminArea());
			} else {
				location = "Unknown";
			}
		} catch (Exception e) {
			location = "Unknown";
			e.printStackTrace();
		}
		// This commit runs on the worker thread, so the new name is stored before revGeocodeHandler
		// shows it. The editor is its own, so edits made meanwhile on the UI thread stay apart.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(PREFKEY_LOCATION, location);
		ed.commit();
	}

	/**
	 * Runs on a worker thread. It resolves the typed text to one address and overwrites location,
	 * lat and lng. An empty result or an IOException falls back to New York at 40.75 and -74.00.
	 */
	private void fwdGeocodeLocation(String address)
	{
		Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
		try {
			List<Address> result = geocoder.getFromLocationName(
					address, 1);
			if (result != null && result.size() > 0) {
				Address newLoc = result.get(0);
				location = (newLoc.getLocality() + ", " + newLoc
						.getAdminArea());
				lat = newLoc.getLatitude();
				lng = newLoc.getLongitude();
				// The coordinates are kept even when the locality is missing, and only the label
				// changes. For example, a typed postcode becomes that text followed by "or
				// Unknown".
				if (newLoc.getLocality() == null) {
					location = (address + " or Unknown");
				}
			} else {
				location = "New York, New York";
				lat = 40.75;
				lng = -74.00;
			}
		} catch (IOException e) {
			location = "New York, New York";
			lat = 40.75;
			lng = -74.00;
			e.printStackTrace();
		}
		// Committed on the worker thread before fwdGeocodeHandler is messaged, so the stored and
		// shown values agree. Floats are stored, so lat and lng lose double precision here.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(PREFKEY_LOCATION, location);
		ed.putFloat(PREFKEY_LATITIUDE, (float) lat);
		ed.putFloat(PREFKEY_LONGITUDE, (float) lng);
		ed.commit();

		Log.i("mptpro.preferences", "Location=" + location);
		Log.i("mptpro.preferences", "Latitude=" + lat);
		Log.i("mptpro.preferences", "Longitude=" + lng);
	}

	/**
	 * Picks one of three modes by a case-insensitive match. automatic disables all four manual
	 * entries, search enables only city and time zone, and any other value enables time zone,
	 * latitude and longitude.
	 */
	private void locationSelectionChanger(String selection)
	{
		if (selection.equalsIgnoreCase("automatic")) {
			searchLocation = false;
			findPreference(PREFKEY_LOC_CITY).setEnabled(false);
			findPreference(PREFKEY_LOC_TIMEZONE).setEnabled(false);
			findPreference(PREFKEY_LOC_LATITUDE).setEnabled(false);
			findPreference(PREFKEY_LOC_LONGITUDE).setEnabled(false);
		} else if (selection.equalsIgnoreCase("search")) {
			searchLocation = true;
			findPreference(PREFKEY_LOC_CITY).setEnabled(true);
			findPreference(PREFKEY_LOC_TIMEZONE).setEnabled(true);
			findPreference(PREFKEY_LOC_LATITUDE).setEnabled(false);
			findPreference(PREFKEY_LOC_LONGITUDE).setEnabled(false);
		} else {
			searchLocation = false;
			findPreference(PREFKEY_LOC_CITY).setEnabled(false);
			findPreference(PREFKEY_LOC_TIMEZONE).setEnabled(true);
			findPreference(PREFKEY_LOC_LATITUDE).setEnabled(true);
			findPreference(PREFKEY_LOC_LONGITUDE).setEnabled(true);
		}
	}

	private void ringtoneChanger(String selection)
	{
		// The match ignores case, and only "adhan" enables the Fajr and custom adhan options.
		// Every other choice leaves all adhan options disabled.
		if (selection.equalsIgnoreCase("adhan")) {
			findPreference(PREFKEY_FAJR_ADHAN).setEnabled(true);
			findPreference(PREFKEY_USE_CUSTOM_ADHAN).setEnabled(true);
			findPreference(PREFKEY_CUSTOM_ADHAN).setEnabled(true);
			findPreference(PREFKEY_CUSTOM_ADHAN_FAJR).setEnabled(true);
		} else {
			findPreference(PREFKEY_FAJR_ADHAN).setEnabled(false);
			findPreference(PREFKEY_USE_CUSTOM_ADHAN).setEnabled(false);
			findPreference(PREFKEY_CUSTOM_ADHAN).setEnabled(false);
			findPreference(PREFKEY_CUSTOM_ADHAN_FAJR).setEnabled(false);
		}
	}

	/**
	 * When notifications are on, the ringtone list decides which adhan entries are enabled. When
	 * they are off, all four are disabled whatever the ringtone.
	 */
	private void notificationChanger(boolean enabled)
	{
		if (enabled == true) {
			ringtoneChanger((String) ((ListPreference) findPreference(PREFKEY_RINGTONE))
					.getEntry());
		} else {
			findPreference(PREFKEY_FAJR_ADHAN).setEnabled(false);
			findPreference(PREFKEY_USE_CUSTOM_ADHAN).setEnabled(false);
			findPreference(PREFKEY_CUSTOM_ADHAN).setEnabled(false);
			findPreference(PREFKEY_CUSTOM_ADHAN_FAJR).setEnabled(false);
		}
	}

	private void displayTimezone(String selection)
	{
		// Uses the raw offset, which leaves out daylight saving, and divides milliseconds by 1000,
		// 60 and 60 to get hours. America/New_York gives -18000000 ms, shown as GMT/UTC -5.0
		// hours. An offset of 19800000 shows as +5.5. An unknown id resolves to GMT and shows as
		// 0.0, with no sign.
		TimeZone tz = TimeZone.getTimeZone(selection);
		int tzone = tz.getRawOffset();
		String header = "GMT/UTC ";
		if (tzone > 0) { // add + sign for positives
			header = "GMT/UTC +";
		}
		findPreference(PREFKEY_TIMEZONE).setSummary(
				header + (tzone / 1000f / 60f / 60f) + " hours");
	}

	private String fixTime(int hours, int minutes)
	{
		// 24-hour (German) or 12-hour (US) time format
		Locale userLocale;
		// The world time flag is read on each call, so a summary follows its stored value at the
		// moment the summary is built.
		if (prefs.getBoolean(PREFKEY_WORLD_TIME, false) == true) {
			userLocale = Locale.GERMANY;
		} else {
			userLocale = Locale.US;
		}
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT,
				userLocale);

		// The date parts are arbitrary, because only hour and minute are formatted. For example,
		// hours 14 and minutes 30 give 14:30 or 2:30 PM.
		return timeFormat.format(new GregorianCalendar(0, 0, 1, hours, minutes).getTime());
	}

	/**
	 * Returning false tells the framework not to store newValue or update the widget itself. So
	 * every branch sets its widget's value, writes through ed and relies on the single commit at
	 * the end. Keys are matched ignoring case, and a key that matches nothing still commits an
	 * empty editor.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		final String key = preference.getKey();
		ed = prefs.edit();
		if (key.equalsIgnoreCase(PREFKEY_LOC_CHOICE)) {
			String selection = newValue.toString();
			((ListPreference) preference).setValue(newValue.toString());
			// Enables or disables the manual location entries and sets searchLocation to match the
			// new mode.
			locationSelectionChanger(selection);
			ed.putString(key, selection);
			Log.i("mptpro.preferences", "Location automatic=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_LOC_CITY)) {
			final String address = newValue.toString();
			// The lookup finishes after this method has returned. The summaries are refreshed
			// later by fwdGeocodeHandler, not by the commit at the end of this method.
			pd = ProgressDialog.show(this, "", "Finding location...", true, false);
			new Thread(new Runnable() {
				public void run()
				{
					fwdGeocodeLocation(address);
					fwdGeocodeHandler.sendEmptyMessage(0);
				}
			}).start();
			((EditTextPreference) preference).setText(address);
			// The typed text is stored under the city key right away. The resolved place and
			// coordinates are committed later by fwdGeocodeLocation on its own editor.
			ed.putString(key, address);
		} else if (key.equalsIgnoreCase(PREFKEY_LOC_TIMEZONE)) {
			String selection = newValue.toString();
			((ListPreference) preference).setValue(selection);
			displayTimezone(selection);
			ed.putString(key, selection);
			// Both keys get the same id. PREFKEY_TIMEZONE is the one onCreate reads for the
			// summary.
			ed.putString(PREFKEY_TIMEZONE, selection);
			Log.i("mptpro.preferences", "Timezone=" + selection);
		} else if (key.equalsIgnoreCase(PREFKEY_LOC_LATITUDE)) {
			// The text is stored as typed under the key, while the checked number goes to
			// PREFKEY_LATITIUDE. Values with an absolute value under 90, such as -33.9, are kept.
			// 95 sets only latitude back to 40.75, and text that is not a number resets both
			// coordinates and refreshes the longitude too.
			String selection = newValue.toString();
			((EditTextPreference) preference).setText(selection);
			try {
				float newLat = Float.parseFloat(selection);
				if (Math.abs(newLat) < 90) {
					lat = newLat;
				} else
					lat = 40.75;
			} catch (Exception e) {
				lat = 40.75;
				lng = -74.00;
				findPreference(PREFKEY_LONGITUDE).setSummary(lng + " deg.");
				ed.putFloat(PREFKEY_LONGITUDE, (float) lng);
			}
			findPreference(PREFKEY_LATITIUDE).setSummary(lat + " deg.");
			ed.putString(key, selection);
			ed.putFloat(PREFKEY_LATITIUDE, (float) lat);
		} else if (key.equalsIgnoreCase(PREFKEY_LOC_LONGITUDE)) {
			// Same pattern with a bound of 180. 151.2 is kept, 200 sets only longitude back to
			// -74.00, and unparsable text resets both coordinates.
			String selection = newValue.toString();
			((EditTextPreference) preference).setText(selection);
			try {
				float newLng = Float.parseFloat(selection);
				if (Math.abs(newLng) < 180) {
					lng = newLng;
				} else
					lng = -74.00;
			} catch (Exception e) {
				lat = 40.75;
				lng = -74.00;
				findPreference(PREFKEY_LATITIUDE).setSummary(lat + " deg.");
				ed.putFloat(PREFKEY_LATITIUDE, (float) lat);
			}
			findPreference(PREFKEY_LONGITUDE).setSummary(lng + " deg.");
			ed.putString(key, selection);
			ed.putFloat(PREFKEY_LONGITUDE, (float) lng);
		} else if (key.equalsIgnoreCase(PREFKEY_CALCULATION_METHOD)) {
			((ListPreference) preference).setValue(newValue.toString());
			// getEntry is read after setValue, so the summary shows the label for the new value.
			findPreference(key).setSummary(
					((ListPreference) preference).getEntry());
			ed.putString(key, newValue.toString());
			Log.i("mptpro.preferences", "Calc Method=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_TIME_METHOD)) {
			String selection = newValue.toString();
			((ListPreference) preference).setValue(newValue.toString());
			ed.putString(key, selection);
			Log.i("mptpro.preferences", "Time Calc method=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_HANAFI_ASR)) {
			// Checkbox values arrive as Boolean and are turned back with toString and
			// parseBoolean. The checkbox is set by hand because returning false stops the
			// framework from doing it.
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean
					.parseBoolean(newValue.toString()));
			Log.i("mptpro.preferences", "Hanafi Asr=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_LONDON)) {
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean
					.parseBoolean(newValue.toString()));
			Log.i("mptpro.preferences", "London=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_WORLD_TIME)) {
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean
					.parseBoolean(newValue.toString()));
			Log.i("mptpro.preferences", "World Time=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_NOTIFICATIONS)) {
			// notificationChanger reads the ringtone list entry, not prefs, so running it before
			// the commit does not change its result.
			boolean selection = Boolean.parseBoolean(newValue.toString());
			notificationChanger(selection);
			ed.putBoolean(key, selection);
			((CheckBoxPreference) preference).setChecked(selection);
			Log.i("mptpro.preferences", "Notifications=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_RINGTONE)) {
			ed.putString(key, newValue.toString());
			((ListPreference) preference).setValue(newValue.toString());
			// Here ringtoneChanger receives the stored value rather than the shown entry, and it
			// matches adhan ignoring case.
			ringtoneChanger(newValue.toString());
			findPreference(key).setSummary(
					((ListPreference) preference).getEntry());
			Log.i("mptpro.preferences", "Ringtone=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_VIBRATION)) {
			ed.putString(key, newValue.toString());
			((ListPreference) preference).setValue(newValue.toString());
			Log.i("mptpro.preferences", "Vibration=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_FAJR_ADHAN)) {
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean
					.parseBoolean(newValue.toString()));
			Log.i("mptpro.preferences", "Fajr Adhan=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_USE_CUSTOM_ADHAN)) {
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean
					.parseBoolean(newValue.toString()));
			Log.i("mptpro.preferences", "Use Custom Adhan=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_ARABIC_TITLES)) {
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean
					.parseBoolean(newValue.toString()));
			Log.i("mptpro.preferences", "Arabic titles=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_HIJRI_DATE)) {
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean
					.parseBoolean(newValue.toString()));
			Log.i("mptpro.preferences", "Hijri display=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_HIJRI_CORRECTION)) {
			// parseInt needs a whole number such as -1. Other text throws before the commit at the
			// end, so nothing from this call is stored.
			ed.putInt(key, Integer.parseInt(newValue.toString()));
			Log.i("mptpro.preferences", "Hijri display=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_FAJR_CORRECTION)) {
			// Each correction is parsed as a whole number and stored as an int, under the same
			// parse rule as the Hijri correction.
			ed.putInt(key, Integer.parseInt(newValue.toString()));
			Log.i("mptpro.preferences", "Fajr correction=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_SUNRISE_CORRECTION)) {
			ed.putInt(key, Integer.parseInt(newValue.toString()));
			Log.i("mptpro.preferences", "Sunrise correction=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_ZUHR_CORRECTION)) {
			ed.putInt(key, Integer.parseInt(newValue.toString()));
			Log.i("mptpro.preferences", "Zuhr correction=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_ASR_CORRECTION)) {
			ed.putInt(key, Integer.parseInt(newValue.toString()));
			Log.i("mptpro.preferences", "Asr correction=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_MAGHRIB_CORRECTION)) {
			ed.putInt(key, Integer.parseInt(newValue.toString()));
			Log.i("mptpro.preferences", "Maghrib correction=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_ISHA_CORRECTION)) {
			ed.putInt(key, Integer.parseInt(newValue.toString()));
			Log.i("mptpro.preferences", "Isha correction=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_SILENCER)) {
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(newValue
					.toString()));
			Log.i("mptpro.preferences", "Silencer=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_FAJR_NAME)) {
			// Each name is stored as typed and shown at once as the summary, without waiting for
			// the commit.
			final String selection = newValue.toString();
			((EditTextPreference) preference).setText(selection);
			findPreference(key).setSummary(selection);
			ed.putString(key, selection);
			Log.i("mptpro.preferences", "Fajr Name=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_SUNRISE_NAME)) {
			final String selection = newValue.toString();
			((EditTextPreference) preference).setText(selection);
			findPreference(key).setSummary(selection);
			ed.putString(key, selection);
			Log.i("mptpro.preferences", "Sunrise Name=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_ZUHR_NAME)) {
			final String selection = newValue.toString();
			((EditTextPreference) preference).setText(selection);
			findPreference(key).setSummary(selection);
			ed.putString(key, selection);
			Log.i("mptpro.preferences", "Zuhr Name=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_ASR_NAME)) {
			final String selection = newValue.toString();
			((EditTextPreference) preference).setText(selection);
			findPreference(key).setSummary(selection);
			ed.putString(key, selection);
			Log.i("mptpro.preferences", "Asr Name=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_MAGHRIB_NAME)) {
			final String selection = newValue.toString();
			((EditTextPreference) preference).setText(selection);
			findPreference(key).setSummary(selection);
			ed.putString(key, selection);
			Log.i("mptpro.preferences", "Maghrib Name=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_ISHA_NAME)) {
			final String selection = newValue.toString();
			((EditTextPreference) preference).setText(selection);
			findPreference(key).setSummary(selection);
			ed.putString(key, selection);
			Log.i("mptpro.preferences", "Isha Name=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_COMPASS)) {
			// The compass, distance and alarm flags follow the same checkbox pattern: parse,
			// store, then set the box by hand.
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean
					.parseBoolean(newValue.toString()));
			Log.i("mptpro.preferences", "Compass adv=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_COMPASS_ENABLE)) {
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean
					.parseBoolean(newValue.toString()));
			Log.i("mptpro.preferences", "Compass on=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_DISTANCE)) {
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean
					.parseBoolean(newValue.toString()));
			Log.i("mptpro.preferences", "Miles=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_FAJR_ALARM)) {
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean
					.parseBoolean(newValue.toString()));
			Log.i("mptpro.preferences", "Fajr alarm=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_ZUHR_ALARM)) {
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean
					.parseBoolean(newValue.toString()));
			Log.i("mptpro.preferences", "Zuhr alarm=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_ASR_ALARM)) {
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean
					.parseBoolean(newValue.toString()));
			Log.i("mptpro.preferences", "Asr alarm=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_MAGHRIB_ALARM)) {
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean
					.parseBoolean(newValue.toString()));
			Log.i("mptpro.preferences", "Maghrib alarm=" + newValue.toString());
		} else if (key.equalsIgnoreCase(PREFKEY_ISHA_ALARM)) {
			ed.putBoolean(key, Boolean.parseBoolean(newValue.toString()));
			((CheckBoxPreference) preference).setChecked(Boolean
					.parseBoolean(newValue.toString()));
			Log.i("mptpro.preferences", "Isha alarm=" + newValue.toString());
		}
		// One commit covers whichever branch ran. An exception inside a branch skips it.
		ed.commit();
		return false;
	}

	/**
	 * Lists path into fileList and builds adapter over it. mkdirs creates the folder if it is
	 * missing. If path still does not exist, fileList is not rebuilt, and the adapter wraps
	 * whatever it already holds.
	 */
	private void loadFileList()
	{
		try {
			path.mkdirs();
		} catch (SecurityException e) {
			Log.e(TAG, "unable to write on the sd card ");
		}
		if (path.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename)
				{
					File sel = new File(dir, filename);
					// Keeps visible files and folders. Hidden names, such as those starting with a
					// dot, are left out.
					return ((sel.isFile() || sel.isDirectory()) && !sel.isHidden());
				}
			};
			String[] fList = path.list(filter);
			// A folder that cannot be read lists as empty, so below the top only "Up" is offered.
			if (fList == null) fList = new String[0];
			this.fileList = new Item[fList.length];
			// Every row starts with the file icon, and folders switch to the archive icon. That
			// icon is the only thing getView uses to tell the two apart.
			for (int i = 0; i < fList.length; i++) {
				fileList[i] = new Item(fList[i], R.drawable.ic_menu_file);
				File sel = new File(path, fList[i]);
				if (sel.isDirectory()) {
					fileList[i].icon = R.drawable.ic_menu_archive;
				}
			}
			// Below the first level the array is rebuilt one longer, with Up at index 0, which
			// shifts every name by one. For example, three names become four rows with Up first.
			if (!firstLvl) {
				Item temp[] = new Item[fileList.length + 1];
				for (int i = 0; i < fileList.length; i++) {
					temp[i + 1] = fileList[i];
				}
				temp[0] = new Item("Up", R.drawable.ic_menu_revert);
				fileList = temp;
			}
		} else {
			Log.e(TAG, "path does not exist");
		}
		// getView puts each Item's icon to the left of its text, looking it up by the same
		// position in fileList.
		adapter = new ArrayAdapter<Item>(this,
				android.R.layout.select_dialog_item, android.R.id.text1,
				fileList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// creates view
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view
						.findViewById(android.R.id.text1);
				// put the image on the text view
				textView.setCompoundDrawablesWithIntrinsicBounds(
						fileList[position].icon, 0, 0, 0);

				// add margin between image and text (support various screen
				// densities)
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				// dp5 is 5 dp converted to pixels and rounded. Density 1.5 gives 5 × 1.5 + 0.5 =
				// 8, and density 2 gives 10.5, cut to 10.
				textView.setCompoundDrawablePadding(dp5);

				return view;
			}
		};
	}

	/**
	 * showDialog keeps each dialog by id after its first creation. That is why the browser removes
	 * and reshows DIALOG_LOAD_FILE to rebuild it over the new list.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// If no list has been loaded, an empty dialog is returned instead of the browser.
		if (fileList == null && id == DIALOG_LOAD_FILE) {
			Log.e(TAG, "No files loaded");
			dialog = builder.create();
			return dialog;
		}
		switch (id) {
		case DIALOG_LOAD_FILE:
			builder.setTitle("Choose your file");
			builder.setAdapter(adapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{

							// which indexes fileList directly, so the Up row at index 0 lines up
							// with its entry.
							chosenFile = fileList[which].file;
							File sel = new File(path + "/" + chosenFile);
							// Tapping a folder pushes its name, moves path into it, leaves the
							// first level and rebuilds the dialog.
							if (sel.isDirectory()) {
								firstLvl = false;

								// Adds chosen directory to list
								dirStack.add(chosenFile);
								fileList = null;
								path = new File(sel + "");
								loadFileList();

								removeDialog(DIALOG_LOAD_FILE);
								showDialog(DIALOG_LOAD_FILE);
								Log.d(TAG, path.getAbsolutePath());

							}

							// "Up" entry clicked: go back one directory level
							else
								if (chosenFile.equalsIgnoreCase("up")
										&& !sel.exists()) {
									// Up is taken only when no real entry by that name exists, and
									// a folder named Up is entered by the branch above. Cutting
									// path before the last occurrence of the popped name steps up
									// one level. For example, /sdcard/Music/Adhan with Adhan
									// popped becomes /sdcard/Music/.
									String s = dirStack.remove(dirStack.size() - 1);
									path = new File(path.toString().substring(
											0,
											path.toString().lastIndexOf(s)));
									fileList = null;
									// Back at the start folder, firstLvl hides the Up row again.
									if (dirStack.isEmpty()) {
										firstLvl = true;
									}
									loadFileList();

									removeDialog(DIALOG_LOAD_FILE);
									showDialog(DIALOG_LOAD_FILE);
									Log.d(TAG, path.getAbsolutePath());

								}

							// Perform action with file picked
								else {
									// A plain file was tapped. Only names ending in mp3 or ogg are
									// stored, under the key that fajrAdhan picks, and the summary
									// shows the full path. Any other file is only logged.
									ed = prefs.edit();
									String selection = sel.getAbsolutePath();
									try {
										if (adhanSel == true) {
											if ((selection.endsWith("mp3")) || (selection.endsWith("ogg"))) {
												if (fajrAdhan == true) {
													ed.putString(
															PREFKEY_CUSTOM_ADHAN_FAJR,
															sel.getAbsolutePath());
													findPreference(
															PREFKEY_CUSTOM_ADHAN_FAJR)
															.setSummary(
																	sel.getAbsolutePath());
												} else {
													ed.putString(
															PREFKEY_CUSTOM_ADHAN,
															sel.getAbsolutePath());
													findPreference(
															PREFKEY_CUSTOM_ADHAN)
															.setSummary(
																	sel.getAbsolutePath());
												}
												ed.commit();
												Log.i("mptpro.preferences", "adhan="
														+ sel.getAbsolutePath());
											} else
												Log.i("mptpro.preferences", "adhan=bad selection");
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
						}
					});
			dialog = builder.show();
			return dialog;
		case START_TIME_DIALOG_ID:
			// The 24-hour view follows PREFKEY_WORLD_TIME, the same flag fixTime uses for the
			// summary. The defaults match the 13:30 that onCreate shows.
			TimePickerDialog sDialog = new TimePickerDialog(this,
					startTimeSetListener, prefs.getInt(PREFKEY_START_HOUR, 13),
					prefs.getInt(PREFKEY_START_MINUTE, 30),
					prefs.getBoolean(PREFKEY_WORLD_TIME, false));
			dialog = sDialog;
			return dialog;
		case END_TIME_DIALOG_ID:
			// The end picker defaults to 14:30, the same default onCreate shows.
			TimePickerDialog eDialog = new TimePickerDialog(this,
					endTimeSetListener, prefs.getInt(PREFKEY_END_HOUR, 14),
					prefs.getInt(PREFKEY_END_MINUTE, 30),
					prefs.getBoolean(PREFKEY_WORLD_TIME, false));
			dialog = eDialog;
			return dialog;
		default:
			break;
		}
		// Ids not handled above get no dialog.
		return null;
	}

	/**
	 * Commits the chosen start time, then rereads it so the summary is formatted by fixTime from
	 * the stored values.
	 */
	private TimePickerDialog.OnTimeSetListener startTimeSetListener =
			new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay, int minute)
				{
					ed = prefs.edit();
					ed.putInt(PREFKEY_START_HOUR, hourOfDay);
					ed.putInt(PREFKEY_START_MINUTE, minute);
					ed.commit();

					findPreference(PREFKEY_START_TIME).setSummary(
							fixTime(prefs.getInt(PREFKEY_START_HOUR, 13),
									prefs.getInt(PREFKEY_START_MINUTE, 30)));
					
					Log.i("mptpro.preferences", "Silencer starttime=" + hourOfDay
							+ ":" + minute);
				}
			};

	/**
	 * Same as the start listener, for the end hour and minute.
	 */
	private TimePickerDialog.OnTimeSetListener endTimeSetListener =
			new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay, int minute)
				{
					ed = prefs.edit();
					ed.putInt(PREFKEY_END_HOUR, hourOfDay);
					ed.putInt(PREFKEY_END_MINUTE, minute);
					ed.commit();

					findPreference(PREFKEY_END_TIME).setSummary(
							fixTime(prefs.getInt(PREFKEY_END_HOUR, 14),
									prefs.getInt(PREFKEY_END_MINUTE, 30)));
					
					Log.i("mptpro.preferences", "Silencer endtime=" + hourOfDay
							+ ":" + minute);
				}
			};

	/**
	 * One row in the browser: the name relative to path and the drawable id for its icon. toString
	 * returns the name, which ArrayAdapter shows in text1.
	 */
	private class Item
	{
		public String file;
		public int icon;

		public Item(String file, Integer icon) {
			this.file = file;
			this.icon = icon;
		}

		public String toString()
		{
			return file;
		}
	}
}
