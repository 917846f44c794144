/*
 * Supplies the cells of a month grid: blank cells up to the weekday of the month's 1st, then one
 * cell per day. The day labels are built once into an array by refreshDays(). The caller must call
 * refreshDays() again after moving the Calendar it shares, or the grid keeps the old month.
 * getView only copies a label into a reused or new cell view.
 */
package com.belvotia.mpt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Cells of the month grid: blank cells before the weekday of the month's 1st, then the days
 * "1".."N". The Calendar is the fragment's own, so refreshDays() follows its current month.
 */
public class CalendarAdapter extends BaseAdapter {

	private Context context;
	private Calendar month;
	private String[] days;

	public CalendarAdapter(Context c, Calendar monthCalendar) {
		context = c;
		month = monthCalendar;
		refreshDays();
	}

	public void refreshDays() {
		// The Calendar is cloned so that setting the day to 1 does not move the caller's Calendar.
		Calendar first = (Calendar) month.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Assumes Sunday is the grid's first column. For December 2026 the 1st is a Tuesday (3),
		// so 3 - 1 gives 2 blanks, and 2 + 31 days gives 33 cells.
		int blanks = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int lastDay = first.getActualMaximum(Calendar.DAY_OF_MONTH);
		days = new String[blanks + lastDay];
		for (int i = 0; i < days.length; i++) {
			days[i] = i < blanks ? "" : String.valueOf(i - blanks + 1);
		}
	}

	public int getCount() {
		return days.length;
	}

	public Object getItem(int position) {
		return days[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// A recycled view is reused as it is. A new one is inflated with attachToRoot false,
			// because the GridView adds it itself.
			v = LayoutInflater.from(context).inflate(R.layout.calendar_item, parent, false);
		}
		((TextView) v.findViewById(R.id.date)).setText(days[position]);
		return v;
	}
}
