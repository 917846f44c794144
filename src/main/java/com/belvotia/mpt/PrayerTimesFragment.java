/*
 * Shows today's date and six prayer times under the user's names, a countdown to the next one, and
 * schedules a daily alarm. onCreateView looks up and styles every view, then calls refreshLayout.
 * refreshLayout fills the views from the Calculator and preferences, reschedules the midnight
 * alarm and starts UpdateWidgetService. It runs again from the refresh menu item and whenever the
 * preferences screen returns, and it reads view fields set in onCreateView, so it must not run
 * before that.
 */
package com.belvotia.mpt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class PrayerTimesFragment extends SherlockFragment {

	private static final String KEY_CONTENT = "PrayerTimesFragment:Content";
	private static final int REQUEST_CODE_PREFERENCES = 1;
	/**
	 * Request code of the midnight broadcast. Reusing it with the same target Intent makes every
	 * setAlarm call replace the earlier alarm instead of adding another.
	 */
	private static final int REQUEST_CODE_SETALARM = 110;
	private static final String PREFKEY_HIJRI_DATE = "pref_hijri_date";

	private String mContent = "1";
	private SharedPreferences prefs;
	private Calculator ptCalc;
	/**
	 * timeUntil gates the countdown in refreshLayout; onCreateView sets it to true.
	 */
	private boolean hijri,timeUntil;
	private TextView tvFajr,tvSunrise,tvZuhr,tvAsr,tvMaghrib,tvIsha,tvDate;
	private TextView tvFajrLabel,tvSunriseLabel,tvZuhrLabel,tvAsrLabel,tvMaghribLabel,tvIshaLabel,tvPrayerLabel,tvPrayerMinutes;
	private LinearLayout llDateLabel,llPrayerMinLabel;
	private Typeface tf;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}

		setHasOptionsMenu(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getBaseContext());

		ptCalc = new Calculator(getSherlockActivity().getBaseContext());
		View v = inflater.inflate(R.layout.prayertimes_fragment, container, false);
		// Light face shared by the date, times and labels; the countdown number gets the regular
		// face.
		tf = Typefaces.get(getSherlockActivity().getBaseContext(), "fonts/roboto_light.ttf");

		tvDate = (TextView) v.findViewById(R.id.Date);
		tvFajr = (TextView) v.findViewById(R.id.FajrTime);
		tvSunrise = (TextView) v.findViewById(R.id.SunriseTime);
		tvZuhr = (TextView) v.findViewById(R.id.ZuhrTime);
		tvAsr = (TextView) v.findViewById(R.id.AsrTime);
		tvMaghrib = (TextView) v.findViewById(R.id.MaghribTime);
		tvIsha = (TextView) v.findViewById(R.id.IshaTime);

		tvFajrLabel = (TextView) v.findViewById(R.id.FajrLabel);
		tvSunriseLabel = (TextView) v.findViewById(R.id.SunriseLabel);
		tvZuhrLabel = (TextView) v.findViewById(R.id.ZuhrLabel);
		tvAsrLabel = (TextView) v.findViewById(R.id.AsrLabel);
		tvMaghribLabel = (TextView) v.findViewById(R.id.MaghribLabel);
		tvIshaLabel = (TextView) v.findViewById(R.id.IshaLabel);

		tvPrayerMinutes = (TextView) v.findViewById(R.id.PrayerMinutes);
		tvPrayerLabel = (TextView) v.findViewById(R.id.PrayerLabel);

		llPrayerMinLabel = (LinearLayout) v.findViewById(R.id.PrayerMinLabel);
		llDateLabel = (LinearLayout) v.findViewById(R.id.DateLabel);

		tvDate.setTypeface(tf);
		tvFajr.setTypeface(tf);
		tvSunrise.setTypeface(tf);
		tvZuhr.setTypeface(tf);
		tvAsr.setTypeface(tf);
		tvMaghrib.setTypeface(tf);
		tvIsha.setTypeface(tf);

		tvFajrLabel.setTypeface(tf);
		tvSunriseLabel.setTypeface(tf);
		tvZuhrLabel.setTypeface(tf);
		tvAsrLabel.setTypeface(tf);
		tvMaghribLabel.setTypeface(tf);
		tvIshaLabel.setTypeface(tf);

		tvPrayerMinutes.setTypeface(Typefaces.get(getSherlockActivity().getBaseContext(), "fonts/roboto.ttf"));
		tvPrayerLabel.setTypeface(tf);

		hijri = false;
		timeUntil = true;

		// Fills the views before returning them, so the first display already has data.
		refreshLayout();
		return v;
	}

	public void refreshLayout() {
		// Offset 0 selects today for the date and the time strings, the same argument used for
		// today's millis below.
		tvDate.setText(ptCalc.getFullDate(0));
		String[] times = ptCalc.getPrayerTimes(0);

		// Each name falls back to its string resource when no custom one is stored; the same
		// strings feed both the labels and the countdown text.
		String fajr = prefs.getString("pref_name_fajr", getString(R.string.fajrLabel));
		String sunrise = prefs.getString("pref_name_sunrise",getString(R.string.sunriseLabel));
		String zuhr = prefs.getString("pref_name_zuhr", getString(R.string.zuhrLabel));
		String asr = prefs.getString("pref_name_asr", getString(R.string.asrLabel));
		String maghrib = prefs.getString("pref_name_maghrib",getString(R.string.maghribLabel));
		String isha = prefs.getString("pref_name_isha", getString(R.string.ishaLabel));

		tvFajrLabel.setText(fajr);
		tvSunriseLabel.setText(sunrise);
		tvZuhrLabel.setText(zuhr);
		tvAsrLabel.setText(asr);
		tvMaghribLabel.setText(maghrib);
		tvIshaLabel.setText(isha);

		// times is read in Fajr, Sunrise, Zuhr, Asr, Maghrib, Isha order.
		tvFajr.setText(times[0]);
		tvSunrise.setText(times[1]);
		tvZuhr.setText(times[2]);
		tvAsr.setText(times[3]);
		tvMaghrib.setText(times[4]);
		tvIsha.setText(times[5]);

		//Time until the next prayer
		long[] mTimes = ptCalc.getPrayerTimesMillis(0);
		long currentMillis = System.currentTimeMillis();
		// The chain picks the first time still ahead of now, so it relies on mTimes being
		// ascending. For example, a now between mTimes[2] and mTimes[3] fails the first three
		// tests and counts down to Asr. Any time at or after Maghrib falls into the final else and
		// targets Isha.
		if(timeUntil)
		{
			tvPrayerMinutes.setTextColor(getSherlockActivity().getResources().getColor(R.color.blue));
			if(currentMillis < mTimes[0])
			{
				System.out.println("Fajr");
				tvPrayerMinutes.setText(ptCalc.getTimeDifference(currentMillis, mTimes[0]));
				tvPrayerLabel.setText(" until " + fajr);
			}
			else if(currentMillis < mTimes[1])
			{
				System.out.println("Sunrise");
				tvPrayerMinutes.setText(ptCalc.getTimeDifference(currentMillis, mTimes[1]));
				tvPrayerLabel.setText(" until " + sunrise);
			}
			else if(currentMillis < mTimes[2])
			{
				System.out.println("Zuhr");
				tvPrayerMinutes.setText(ptCalc.getTimeDifference(currentMillis, mTimes[2]));
				tvPrayerLabel.setText(" until " + zuhr);
			}
			else if(currentMillis < mTimes[3])
			{
				System.out.println("Asr");
				tvPrayerMinutes.setText(ptCalc.getTimeDifference(currentMillis, mTimes[3]));
				tvPrayerLabel.setText(" until " + asr);
			}
			else if(currentMillis < mTimes[4])
			{
				System.out.println("Magrhib");
				tvPrayerMinutes.setText(ptCalc.getTimeDifference(currentMillis, mTimes[4]));
				tvPrayerLabel.setText(" until " + maghrib);
			}
			else
			{
				System.out.println("Isha");
				tvPrayerMinutes.setText(ptCalc.getTimeDifference(currentMillis, mTimes[5]));
				tvPrayerLabel.setText(" until " + isha);
			}
			//After Isha.
			if(currentMillis > mTimes[5])
			{
				tvPrayerMinutes.setText(ptCalc.getTimeDifference(currentMillis, ptCalc.getPrayerTimesMillis(1)[0]));
				tvPrayerLabel.setText(" until " + fajr);
			}
		}

		// Runs on every refresh; because the PendingIntent matches, the midnight alarm is replaced
		// rather than stacked.
		this.setAlarm();

		//Update the widget
		this.getSherlockActivity().getBaseContext().startService(new Intent(this.getSherlockActivity().getBaseContext(), UpdateWidgetService.class));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only mContent is saved; every displayed value is recomputed by refreshLayout.
		outState.putString(KEY_CONTENT, mContent);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.options:
			Intent launchPreferencesIntent = new Intent().setClass(getSherlockActivity(), Preferences.class);
			startActivityForResult(launchPreferencesIntent, REQUEST_CODE_PREFERENCES);
			// Opens preferences for a result; refresh immediately recomputes the screen,
			// countdown, alarm and widget.
			handled = true;
			break;
		case R.id.refresh:
			refreshLayout();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from preferences refreshes whatever resultCode is, so renamed labels appear.
		switch (requestCode) {
		case REQUEST_CODE_PREFERENCES:
			this.refreshLayout();
			break;
		default:
			break;
		}
	}

	/**
	 * Schedules a broadcast to AlarmReceiver carrying purpose 2, first at the coming midnight and
	 * then every INTERVAL_DAY; RTC_WAKEUP fires it even while the device sleeps.
	 */
	public void setAlarm() 
	{
		AlarmManager am = (AlarmManager) getSherlockActivity().getSystemService(Context.ALARM_SERVICE);

		Intent midIntent = new Intent(getSherlockActivity().getBaseContext(), AlarmReceiver.class);
		midIntent.putExtra("purpose", 2);
		// FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and updates its extras with
		// this Intent's.
		PendingIntent setAlarmPI = PendingIntent.getBroadcast(getSherlockActivity().getBaseContext(), REQUEST_CODE_SETALARM, midIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		//Set repeating alarm at midnight: hour 24 of today is the coming local midnight
		am.setRepeating(AlarmManager.RTC_WAKEUP,
							ptCalc.getMillis(24, 0),
							AlarmManager.INTERVAL_DAY, setAlarmPI);

		Log.i("mpt.PrayerTimes","Midnight alarm set");
	}

}
