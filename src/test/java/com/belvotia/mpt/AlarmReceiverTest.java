/*
 * Drives AlarmReceiver directly with intents whose "purpose" extra picks the job. It then checks
 * the alarms, notifications and ringer changes left behind, through Robolectric shadows of the
 * system services. Purpose 2 is the daily reschedule, 1 a prayer notification, and 3 and 4 silence
 * and restore the ringer. Purpose 0 is an alarm at the sunrise time. Preferences start empty for
 * each test, so the defaults apply unless a test writes its own. Most jobs also start
 * UpdateWidgetService.
 */
package com.belvotia.mpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	private Application app;
	private SharedPreferences prefs;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;
	private AudioManager audio;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	}

	private void receive(Intent intent) {
		new AlarmReceiver().onReceive(app, intent);
	}

	private Intent purpose(int purpose) {
		return new Intent(app, AlarmReceiver.class).putExtra("purpose", purpose);
	}

	private void assertWidgetUpdateStarted() {
		// Reads the next service in the shadow's started-service queue, so each call consumes one
		// entry.
		assertEquals(UpdateWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** Scheduled alarms by the purpose and prayer name their intents carry. */
	private Map<String, ShadowAlarmManager.ScheduledAlarm> scheduled() {
		Map<String, ShadowAlarmManager.ScheduledAlarm> byName = new HashMap<String, ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// The key is "purpose:prayerName". A missing name concatenates as "null" and a missing
			// purpose reads -1. Two alarms with the same key collapse into one map entry.
			byName.put(intent.getIntExtra("purpose", -1) + ":" + intent.getStringExtra("prayer_name"), alarm);
		}
		return byName;
	}

	private static long nextMidnight() {
		Calendar midnight = Calendar.getInstance();
		// The day is added before the time fields are zeroed. At 23:59 this still gives the coming
		// midnight, and on 31 December the year rolls over as well.
		midnight.add(Calendar.DAY_OF_YEAR, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		return midnight.getTimeInMillis();
	}

	@Test
	public void bootBroadcastSetsTheDailyAlarm() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast goes to the receiver registered for boot only once the main looper runs
		// its queue.
		ShadowLooper.idleMainLooper();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(nextMidnight(), alarm.triggerAtTime);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(2, shadowOf(alarm.operation).getSavedIntent().getIntExtra("purpose", 0));
	}

	@Test
	public void dailyRescheduleSetsAlarmsForComingPrayersThatAreOn() {
		// A manual place on the equator whose Zuhr fell an hour ago: Fajr and Zuhr have passed,
		// Asr, Maghrib and Isha are ahead.
		TimeZone tz = TimeZone.getDefault();
		Calendar now = Calendar.getInstance();
		double nowHours = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0;
		// Offset milliseconds / 240000 turns the zone offset into degrees (one hour = 15 degrees).
		// Subtracting 15 degrees per hour past 13:00 puts solar noon one hour before now. Example:
		// UTC at 15:00 gives lng = 0 - (15 - 13) * 15 = -30, and noon at 30 degrees west is 14:00
		// UTC.
		float lng = (float) (tz.getOffset(now.getTimeInMillis()) / 240000.0 - (nowHours - 1 - 12) * 15);
		prefs.edit().putString("pref_location_choice", "manual").putFloat("pref_latitude", 0).putFloat("pref_longitude", lng)
				.putString("pref_timezone", tz.getID()).putBoolean("pref_alarm_maghrib", false)
				.putBoolean("pref_silencer", true).putInt("pref_start_hour", 12).putInt("pref_start_minute", 15).commit();
		long[] times = new Calculator(app).getPrayerTimesMillis(0);

		receive(purpose(2));
		Map<String, ShadowAlarmManager.ScheduledAlarm> set = scheduled();
		assertEquals(times[3], set.get("1:Asr").triggerAtTime);
		assertEquals(times[3], shadowOf(set.get("1:Asr").operation).getSavedIntent().getLongExtra("prayer_time", 0));
		assertEquals(times[5], set.get("1:Isha").triggerAtTime);
		// times[1] is the sunrise entry of the six daily times, and its alarm carries no prayer
		// name.
		assertEquals(times[1], set.get("0:null").triggerAtTime);
		// The daily alarm is re-armed for the coming local midnight.
		assertEquals(nextMidnight(), set.get("2:null").triggerAtTime);
		// Only on a Friday, by the device's calendar, are the silencer alarms set.
		boolean friday = now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
		// There are four alarms on other days: Asr, Isha, the sunrise alarm and the daily one.
		// Maghrib is switched off and Fajr and Zuhr have passed. Friday adds the silence alarm at
		// 12:15 and the restore alarm.
		assertEquals(friday ? 6 : 4, set.size());
		if (friday) {
			assertEquals(new Calculator(app).getMillis(12, 15), set.get("3:null").triggerAtTime);
			// The restore alarm carries the ringer mode that was current when it was scheduled.
			assertEquals(audio.getRingerMode(), shadowOf(set.get("4:null").operation).getSavedIntent().getIntExtra("ringer_setting", -1));
		}
		assertWidgetUpdateStarted();
	}

	private Notification fire(String name, long lateBy) {
		long now = System.currentTimeMillis();
		// prayer_time is now and notif_time is lateBy milliseconds earlier, which lets a test make
		// a notification arrive late.
		receive(purpose(1).putExtra("prayer_name", name).putExtra("prayer_time", now).putExtra("notif_time", now - lateBy));
		// Returns notification 0 from the shadow manager, or null when nothing has been posted.
		return notifications.size() == 0 ? null : notifications.getNotification(0);
	}

	@Test
	public void prayerNotificationPlaysTheAdhanAndOpensTheApp() {
		// The resource ids are pinned so that the literal android.resource URIs below name the
		// adhan and Fajr adhan sounds.
		assertEquals(2131034112, R.raw.adhan);
		assertEquals(2131034113, R.raw.adhan_fajr);
		Notification n = fire("Zuhr", 0);
		assertEquals("Time to pray Zuhr", n.tickerText.toString());
		assertEquals("Time to pray Zuhr", shadowOf(n).getContentTitle().toString());
		assertEquals(Uri.parse("android.resource://com.belvotia.mpt/2131034112"), n.sound);
		assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Fajr uses its own adhan resource, and the other prayers share the general one.
		assertEquals(Uri.parse("android.resource://com.belvotia.mpt/2131034113"), fire("Fajr", 0).sound);
		assertWidgetUpdateStarted();
	}

	@Test
	public void soundAndVibrationFollowTheSettings() throws Exception {
		prefs.edit().putString("pref_vibration", "silent").commit();
		// With "silent" the notification vibrates only while the ringer is in vibrate mode, and
		// with "never" it does not vibrate at all.
		assertEquals(0, fire("Asr", 0).defaults & Notification.DEFAULT_VIBRATE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertTrue((fire("Asr", 0).defaults & Notification.DEFAULT_VIBRATE) != 0);
		prefs.edit().putString("pref_vibration", "never").commit();
		assertEquals(0, fire("Asr", 0).defaults & Notification.DEFAULT_VIBRATE);

		File custom = File.createTempFile("adhan", ".mp3");
		prefs.edit().putBoolean("pref_use_custom_adhan", true).putString("pref_custom_adhan", custom.getPath())
				.putString("pref_custom_adhan_fajr", custom.getPath() + ".gone").commit();
		assertEquals(Uri.fromFile(custom), fire("Isha", 0).sound);
		// The Fajr path points at a file that does not exist, so no sound URI is set rather than a
		// broken one. Isha's file exists and is used.
		assertNull(fire("Fajr", 0).sound);

		prefs.edit().putString("pref_ringtone", "default").commit();
		Notification n = fire("Isha", 0);
		assertNull(n.sound);
		// "default" leaves sound null and sets DEFAULT_SOUND, so the system sound plays. "none"
		// sets neither.
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		prefs.edit().putString("pref_ringtone", "none").commit();
		n = fire("Isha", 0);
		assertNull(n.sound);
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
	}

	@Test
	public void noNotificationWhenOffOrLate() {
		// A notification 5 seconds later than its time is dropped.
		assertNull(fire("Asr", 5000));
		prefs.edit().putBoolean("pref_notifications", false).commit();
		assertNull(fire("Asr", 0));
	}

	@Test
	public void silencerSilencesOnTimeAndRestoresTheSavedMode() {
		long now = System.currentTimeMillis();
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// A silence alarm whose time is 5 seconds past is ignored, and the ringer stays normal.
		receive(purpose(3).putExtra("time", now - 5000));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		receive(purpose(3).putExtra("time", now));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertWidgetUpdateStarted();
		// Purpose 4 sets the ringer to the mode carried in the intent, not to a fixed mode.
		receive(purpose(4).putExtra("time", System.currentTimeMillis()).putExtra("ringer_setting", AudioManager.RINGER_MODE_VIBRATE));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}
}
