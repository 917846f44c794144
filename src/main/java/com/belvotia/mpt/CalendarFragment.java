/*
 * Shows a month grid of days and, when a day cell is tapped, opens a dialog with that day's six
 * prayer times and the user's names for them. onCreateView builds one Calendar, month, and passes
 * the same reference to the CalendarAdapter that fills the GridView. The title, the dialog heading
 * and the prayer-time lookup all read their month and year from that object. The options menu
 * either opens the preferences screen, whose return calls refreshCalendar, or refreshes at once.
 * setTitle reads tv, so it works only after onCreateView has inflated the layout.
 */
package com.belvotia.mpt;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

public class CalendarFragment extends SherlockFragment {

	/**
	 * Bundle key under which mContent is written in onSaveInstanceState and read back in
	 * onCreateView.
	 */
	private static final String KEY_CONTENT = "CalendarFragment:Content";
	/**
	 * Request code given to startActivityForResult for the preferences screen; onActivityResult
	 * refreshes the grid only when this code comes back.
	 */
	private static final int REQUEST_CODE_PREFERENCES = 1;
	private String mContent = "3";
	private Calculator ptCalc;

	/**
	 * Its month and year drive the title and every dialog; the same reference is handed to the
	 * adapter.
	 */
	public Calendar month;
	public CalendarAdapter adapter;
	/**
	 * Root view inflated in onCreateView; setTitle looks the title view up inside it.
	 */
	public View tv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}

		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);

		tv = inflater.inflate(R.layout.calendar_fragment, container, false);

		ptCalc = new Calculator(getActivity().getApplicationContext());

		// Final so the click listener can capture it; labels are read at each tap, so a renamed
		// prayer shows in the next dialog opened.
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getSherlockActivity().getBaseContext());

		// Starts at the current month; nothing in this class moves it to another month.
		month = Calendar.getInstance();
		adapter = new CalendarAdapter(getActivity().getApplicationContext(), month);

		GridView gridview = (GridView) tv.findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		// Must come after the inflate, since setTitle reads the title view from tv.
		this.setTitle();
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				TextView date = (TextView) v.findViewById(R.id.date);

				// instanceof is false for null, so a cell without a date view is ignored, and
				// blank cells with empty text open no dialog.
				if (date instanceof TextView && !date.getText().equals("")) {

					// The cell text is the day of the month; it is later parsed with
					// Integer.parseInt for the prayer-time lookup.
					String day = date.getText().toString();

					final Dialog dialog = new Dialog(getSherlockActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.calendar_dialog);

					LinearLayout layout = (LinearLayout) dialog
							.findViewById(R.id.CalDialogLayout);

					TextView tvDate = (TextView) dialog.findViewById(R.id.Date);
					TextView tvFajr = (TextView) dialog.findViewById(R.id.FajrTime);
					TextView tvSunrise = (TextView) dialog
							.findViewById(R.id.SunriseTime);
					TextView tvZuhr = (TextView) dialog.findViewById(R.id.ZuhrTime);
					TextView tvAsr = (TextView) dialog.findViewById(R.id.AsrTime);
					TextView tvMaghrib = (TextView) dialog
							.findViewById(R.id.MaghribTime);
					TextView tvIsha = (TextView) dialog.findViewById(R.id.IshaTime);

					TextView tvFajrLabel = (TextView) dialog
							.findViewById(R.id.FajrLabel);
					TextView tvSunriseLabel = (TextView) dialog
							.findViewById(R.id.SunriseLabel);
					TextView tvZuhrLabel = (TextView) dialog
							.findViewById(R.id.ZuhrLabel);
					TextView tvAsrLabel = (TextView) dialog.findViewById(R.id.AsrLabel);
					TextView tvMaghribLabel = (TextView) dialog
							.findViewById(R.id.MaghribLabel);
					TextView tvIshaLabel = (TextView) dialog
							.findViewById(R.id.IshaLabel);

					// Light face for all times and labels; the date heading gets the regular face
					// instead.
					Typeface tf = Typefaces.get(getSherlockActivity().getBaseContext(),
							"fonts/roboto_light.ttf");

					tvDate.setTypeface(Typefaces.get(
							getSherlockActivity().getBaseContext(), "fonts/roboto.ttf"));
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

					// Heading is the full month name, the tapped day and the four-digit year,
					// combining month with the cell text.
					tvDate.setText(DateFormat.format("MMMM", month) + " " + day + ", "
							+ DateFormat.format("yyyy", month));

					// Each label falls back to its string resource when no custom name is stored.
					String fajrLabel = prefs.getString("pref_name_fajr",
							getString(R.string.fajrLabel));
					String sunriseLabel = prefs.getString("pref_name_sunrise",
							getString(R.string.sunriseLabel));
					String zuhrLabel = prefs.getString("pref_name_zuhr",
							getString(R.string.zuhrLabel));
					String asrLabel = prefs.getString("pref_name_asr",
							getString(R.string.asrLabel));
					String maghribLabel = prefs.getString("pref_name_maghrib",
							getString(R.string.maghribLabel));
					String ishaLabel = prefs.getString("pref_name_isha",
							getString(R.string.ishaLabel));

					tvFajrLabel.setText(fajrLabel);
					tvSunriseLabel.setText(sunriseLabel);
					tvZuhrLabel.setText(zuhrLabel);
					tvAsrLabel.setText(asrLabel);
					tvMaghribLabel.setText(maghribLabel);
					tvIshaLabel.setText(ishaLabel);

					// Calendar.MONTH is zero-based (January is 0) and is passed to getPrayerTimes
					// as is; the six results are read in Fajr, Sunrise, Zuhr, Asr, Maghrib, Isha
					// order.
					String[] times = ptCalc.getPrayerTimes(Integer.parseInt(day), month.get(Calendar.MONTH), month.get(Calendar.YEAR));

					tvFajr.setText(times[0]);
					tvSunrise.setText(times[1]);
					tvZuhr.setText(times[2]);
					tvAsr.setText(times[3]);
					tvMaghrib.setText(times[4]);
					tvIsha.setText(times[5]);

					// A touch outside the dialog dismisses it.
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();

					// The dialog is sized after show(), with larger screens getting a smaller
					// fraction. A 480x800 display gives 480*3/4 = 360 wide and 800*2/3 = 533 high
					// (integer division); a 320x480 display fails both tests and gives 320*6/7 =
					// 274 and 480*4/5 = 384.
					int mWidth,mHeight;
					Display display = ((WindowManager) getActivity().getApplicationContext().getSystemService(
							Context.WINDOW_SERVICE)).getDefaultDisplay();
					if(display.getWidth() > 320)
						mWidth = display.getWidth()*3/4;
					else
						mWidth = display.getWidth()*6/7;
					if(display.getHeight() > 480)
						mHeight = display.getHeight()*2/3;
					else
						mHeight = display.getHeight()*4/5;
					dialog.getWindow().setLayout(mWidth, mHeight);

					// Writes the tapped day, the zero-based month and the year to standard output.
					System.out.println("Day=" + day);
					System.out.println("Month=" + month.get(Calendar.MONTH));
					System.out.println("Year=" + month.get(Calendar.YEAR));

				}
			}
		});

		return tv;
	}

	/**
	 * Rebuilds the adapter's day list, notifies the GridView so it redraws, then re-renders the
	 * title from month.
	 */
	public void refreshCalendar() {
		adapter.refreshDays();
		adapter.notifyDataSetChanged();
		setTitle();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only mContent survives recreation; month is rebuilt from the current date in
		// onCreateView.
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
		// Options opens preferences for a result, refresh rebuilds the grid at once, and any other
		// item goes to the superclass.
		switch (item.getItemId()) {
		case R.id.options:
			Intent launchPreferencesIntent = new Intent().setClass(
					getSherlockActivity(), Preferences.class);
			startActivityForResult(launchPreferencesIntent,
					REQUEST_CODE_PREFERENCES);
			handled = true;
			break;
		case R.id.refresh:
			refreshCalendar();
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
		// Any return from preferences refreshes, whatever resultCode is, so changed settings reach
		// the grid and title.
		switch (requestCode) {
		case REQUEST_CODE_PREFERENCES:
			this.refreshCalendar();
			break;
		default:
			break;
		}
	}

	private void setTitle() {
		TextView title = (TextView) tv.findViewById(R.id.title);
		Typeface tf = Typefaces.get(getSherlockActivity().getBaseContext(),
				"fonts/roboto_light.ttf");
		title.setTypeface(tf);
		// Full month name followed by the four-digit year.
		String gregMonthYear = (String) DateFormat.format("MMMM yyyy", month);
		title.setText(gregMonthYear);
	}

}
