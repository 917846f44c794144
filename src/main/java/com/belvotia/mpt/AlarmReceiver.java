/*
 * Schedules and handles the app's alarms: a repeating midnight broadcast recomputes the day's
 * prayer alarms, each prayer alarm posts a notification, and optional Friday alarms silence the
 * ringer and later restore it. Every alarm is a broadcast back to this receiver, and onReceive
 * dispatches on the integer "purpose" extra: 0 starts UpdateWidgetService only, 1 notifies, 2
 * reschedules, 3 silences and 4 restores. onReceive stores the context and preferences in fields
 * before any branch runs, and displayNotification, setAlarms and setMidnightAlarm read them from
 * there. Each alarm kind has its own request code, so rescheduling updates that one PendingIntent
 * instead of adding another.
 */
package com.belvotia.mpt;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Instance fields are filled anew for each broadcast, so the private helpers only work after
 * onReceive has assigned them.
 */
public class AlarmReceiver extends BroadcastReceiver{
	/**
	 * Context of the current broadcast, used for system services, string resources and building
	 * intents.
	 */
	private Context context;
	/**
	 * Default shared preferences, read by every helper for the user's settings.
	 */
	private SharedPreferences prefs;
	
    /**
     * Request codes keep the PendingIntents apart: broadcasts to this receiver that differ only in
     * extras would otherwise match, and FLAG_UPDATE_CURRENT would overwrite one alarm's extras
     * with another's.
     */
    private static final int REQUEST_CODE_SETALARM = 110;
	private static final int REQUEST_CODE_FAJRPI = 111;
    private static final int REQUEST_CODE_ZUHRPI = 112;
    private static final int REQUEST_CODE_ASRPI = 113;
    private static final int REQUEST_CODE_MAGHRIBPI = 114;
    private static final int REQUEST_CODE_ISHAPI = 115;
    private static final int REQUEST_CODE_SUNRISEPI = 116;
    
    /**
     * Codes for the purpose-0 alarms at the exact prayer times, armed only when the reminder
     * offset is positive.
     */
    private static final int REQUEST_CODE_REMFAJRPI = 121;
    private static final int REQUEST_CODE_REMZUHRPI = 122;
    private static final int REQUEST_CODE_REMASRPI = 123;
    private static final int REQUEST_CODE_REMMAGHRIBPI = 124;
    private static final int REQUEST_CODE_REMISHAPI = 125;
    
    /**
     * Codes for the Friday silencer start (purpose 3) and end (purpose 4) alarms.
     */
    private static final int REQUEST_CODE_SILENCERSTART = 131;
    private static final int REQUEST_CODE_SILENCEREND = 132;
    
    /**
     * Keys into the default shared preferences; the default passed at each read applies when a key
     * has never been stored.
     */
    private static final String PREFKEY_NOTIFICATIONS = "pref_notifications";
    private static final String PREFKEY_VIBRATION = "pref_vibration";
	private static final String PREFKEY_RINGTONE = "pref_ringtone";
	private static final String PREFKEY_CUSTOM_ADHAN = "pref_custom_adhan";
	private static final String PREFKEY_CUSTOM_ADHAN_FAJR = "pref_custom_adhan_fajr";
	private static final String PREFKEY_USE_CUSTOM_ADHAN = "pref_use_custom_adhan";
	private static final String PREFKEY_SILENCER = "pref_silencer";
	private static final String PREFKEY_START_HOUR = "pref_start_hour";
	private static final String PREFKEY_START_MINUTE = "pref_start_minute";
	private static final String PREFKEY_END_HOUR = "pref_end_hour";
	private static final String PREFKEY_END_MINUTE = "pref_end_minute";
	private static final String PREFKEY_REMINDER = "pref_reminder";

    
    /**
     * Per-prayer switches; each read defaults to true, so a prayer alarm is armed unless its key
     * holds false.
     */
    private static final String PREFKEY_FAJR_ALARM = "pref_alarm_fajr";
    private static final String PREFKEY_ZUHR_ALARM = "pref_alarm_zuhr";
    private static final String PREFKEY_ASR_ALARM = "pref_alarm_asr";
    private static final String PREFKEY_MAGHRIB_ALARM = "pref_alarm_maghrib";
    private static final String PREFKEY_ISHA_ALARM = "pref_alarm_isha";
	private static final String PREFKEY_FAJR_ADHAN = "pref_fajr_adhan";

    	
    @Override
    public void onReceive(Context cxt, Intent intent) {
    	
    	//get default shared preferences
    	context = cxt;
		// Both fields must be set before any branch below, because the helpers read context and
		// prefs from them.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		try {
			// An intent without extras gives a null bundle, so getInt throws NullPointerException
			// and control jumps to the catch below; if extras exist but lack "purpose", getInt
			// returns 0.
			Bundle bundle = intent.getExtras();
			int purpose = bundle.getInt("purpose");

			if (purpose == 1){
				// check if we should display the notifications
				boolean enableNotifications = prefs.getBoolean(PREFKEY_NOTIFICATIONS, true);
				
				// do not fire notifications whose time has already passed
				long notifTime = bundle.getLong("notif_time");
				// The test below passes any alarm delivered before or up to 999 ms after
				// notif_time; one delivered 2000 ms late gives a difference of 2000 and is dropped
				// without a notification.
				long currentMillis = System.currentTimeMillis();
				
				// Add a 1 sec offset for any alarm discrepency
				if (enableNotifications && ((currentMillis - notifTime) < 1000)){
					// prayer_time becomes the notification's timestamp; it differs from notif_time
					// only when a reminder offset is subtracted in setAlarms.
					long prayerTime = bundle.getLong("prayer_time");
					String prayerName = bundle.getString("prayer_name");
					Log.i("mptpro.AlarmReceiver", prayerName+  " alarm fired");
					displayNotification(prayerName, prayerTime);
				}
			} else if (purpose == 2) { // reset alarms for the prayers
				// The daily purpose-2 broadcast lands here and recomputes today's prayer alarms.
				setAlarms();
				// Re-arming at each run keeps the daily alarm on local midnight across daylight saving.
				setMidnightAlarm();
			} else if (purpose == 3) { // silence my phone
				long time = bundle.getLong("time");
				long currentMillis = System.currentTimeMillis();
				
				// Same lateness window as purpose 1: a start alarm armed at 15:00 for 13:30 fires
				// at once, is 5,400,000 ms late, and leaves the ringer untouched.
				if ((currentMillis - time) < 1000){
					AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					Toast toast = Toast.makeText(context, "Ringer set to silent", Toast.LENGTH_SHORT);
					toast.show();
					Log.i("mptpro.AlarmReceiver", "Ringer set to silent");
				}
			} else if (purpose == 4) { // reset my phone
				long time = bundle.getLong("time");
				// Ringer mode captured when setAlarms armed this alarm, so the phone returns to
				// its mode at scheduling time, not its mode just before silencing.
				int ringerMode = bundle.getInt("ringer_setting");
				long currentMillis = System.currentTimeMillis();
				
				if ((currentMillis - time) < 1000){
					AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					audioManager.setRingerMode(ringerMode);
					Log.i("mptpro.AlarmReceiver", "Ringer reset");
				}
			}
			// Runs after every purpose that finishes without an exception, including 0 and any
			// unrecognized value, so each alarm ends by starting UpdateWidgetService.
			context.startService(new Intent(context, UpdateWidgetService.class));
		} catch(NullPointerException e) {
			// intents without extras only schedule the daily alarm
			Log.i("mptpro.AlarmReceiver", "Midnight alarm set");
			// Any NullPointerException thrown inside the try, not only one from a missing bundle,
			// lands here; it arms the midnight alarm but skips the service start.
			setMidnightAlarm();
		} catch(Exception e){
			e.printStackTrace();
		}
    }
    
    
    /**
     * Settings for vibration and sound are read when the notification is posted, so a changed
     * preference applies to the next alarm without rescheduling.
     */
    private void displayNotification(String prayerName, long prayerTime){
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		
		int iconResId = R.drawable.stat_prayertime;
		CharSequence tickerText = "Time to pray " + prayerName;
		long when = prayerTime; 
		Notification notification = new Notification();
		notification.icon = iconResId;
		notification.tickerText = tickerText;
		notification.when = when;
		
		// check when to vibrate (always, never, silent)
		String vibrateWhen = prefs.getString(PREFKEY_VIBRATION, "always");
		// Any other stored value, such as "never", sets neither flag and leaves vibration off.
		boolean vibrateAlways = vibrateWhen.equals("always");
		boolean vibrateSilent = vibrateWhen.equals("silent");

		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean isSilent = false;
		// isSilent is true only in vibrate mode; RINGER_MODE_SILENT leaves it false, so the
		// "silent" choice vibrates only when the ringer is set to vibrate.
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
			isSilent = true;
		}
		
		if (vibrateAlways || (vibrateSilent && isSilent)){
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
	
		
		// check what sound to play (adhan, default or none)
		String ringtone = prefs.getString(PREFKEY_RINGTONE, "adhan");
		// fajrAdhan defaults to true and customAdhan to false, so with no stored settings the
		// bundled Fajr adhan plays for a prayer named fajr.
		boolean fajrAdhan = prefs.getBoolean(PREFKEY_FAJR_ADHAN, true);
		boolean customAdhan = prefs.getBoolean(PREFKEY_USE_CUSTOM_ADHAN, false);
		try{
			// A ringtone value other than "default" or "adhan" sets no sound at all.
			if (ringtone.equals("default")){
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			else if (ringtone.equals("adhan")){
				// if use custom adhan is selected
				if (customAdhan){
					// check if user wants the fajr adhan played for fajr
					if (fajrAdhan && prayerName.equalsIgnoreCase("fajr")){
						// get the location of custom adhan file
						File ringFile = new File(prefs.getString(PREFKEY_CUSTOM_ADHAN_FAJR, null));
						// If the stored path does not exist the sound stays unset; a missing key
						// gives new File(null), which throws NullPointerException and is caught
						// below with the same silent result.
						if (ringFile.exists()){
							notification.sound = Uri.fromFile(ringFile);
						}
					} else {
						File ringFile = new File(prefs.getString(PREFKEY_CUSTOM_ADHAN, null));
						if (ringFile.exists()){
							notification.sound = Uri.fromFile(ringFile);
						}
					}
				// if user doesn't have a personal selection
				} else {
					// check if user wants the fajr adhan played for fajr
					if (fajrAdhan && prayerName.equalsIgnoreCase("fajr")){
						// The fajr match is a case-insensitive compare with the name passed in, so
						// it depends on the label put into the intent by setAlarms.
						notification.sound = Uri.parse("android.resource://com.belvotia.mpt/" + R.raw.adhan_fajr);
					} else {
						notification.sound = Uri.parse("android.resource://com.belvotia.mpt/" + R.raw.adhan);
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		
		//Notification set AutoCancel
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
	
		//Notification set to show lights
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	
		//Notification set to blink
		notification.defaults |= Notification.DEFAULT_LIGHTS;
	
		CharSequence contentTitle = "Time to pray " + prayerName;
		CharSequence contentText = "Select to launch app";
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// Tapping opens MainActivity; request code 0 and no flags mean every prayer notification
		// shares the same PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	
		int HELLO_ID = 0;
		// The fixed id 0 makes each new prayer notification replace the one before it rather than
		// stacking.
		mNotificationManager.notify(HELLO_ID, notification);		
	}
	
	/**
	 * Builds a PendingIntent for every prayer, then arms only those whose trigger time is still
	 * ahead and whose switch is on, plus sunrise, the optional reminder alarms and the Friday
	 * silencer.
	 */
	private void setAlarms(){
		Calculator ptCalc = new Calculator(context);
		
		// Calculate times for prayers and reminders
		long[] times = ptCalc.getPrayerTimesMillis(0);
		// The array is read in the order fajr, sunrise, zuhr, asr, maghrib, isha.
		long fajr_time = times[0];
		long sunrise_time = times[1];
		long zuhr_time = times[2];
		long asr_time = times[3];
		long maghrib_time = times[4];
		long isha_time = times[5];
		
		// Offset subtracted from each prayer time to get notif_time and the trigger time; at 0
		// both equal the prayer time. With 600000 a 05:00 Fajr would notify at 04:50.
		long reminder_time = 0;

		// Create the Fajr Intent
		Intent fajrIntent = new Intent(context, AlarmReceiver.class);
		fajrIntent.putExtra("purpose", 1);
		fajrIntent.putExtra("prayer_name", context.getString(R.string.fajrLabel));
		fajrIntent.putExtra("prayer_time", fajr_time);
		// notif_time must equal the trigger time given to am.set below, because onReceive measures
		// lateness against it.
		fajrIntent.putExtra("notif_time", fajr_time - reminder_time);

		// FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent with this request
		// code, so each day's run carries the new times.
		PendingIntent fajrPI = PendingIntent.getBroadcast(context, REQUEST_CODE_FAJRPI, fajrIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Create the Zuhr Intent
		Intent zuhrIntent = new Intent(context, AlarmReceiver.class);
		zuhrIntent.putExtra("purpose", 1);
		zuhrIntent.putExtra("prayer_name", context.getString(R.string.zuhrLabel));
		zuhrIntent.putExtra("prayer_time", zuhr_time);
		zuhrIntent.putExtra("notif_time", zuhr_time - reminder_time);
		PendingIntent zuhrPI = PendingIntent.getBroadcast(context, REQUEST_CODE_ZUHRPI, zuhrIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Create the Asr Intent
		Intent asrIntent = new Intent(context, AlarmReceiver.class);
		asrIntent.putExtra("purpose", 1);
		asrIntent.putExtra("prayer_name", context.getString(R.string.asrLabel));
		asrIntent.putExtra("prayer_time", asr_time);
		asrIntent.putExtra("notif_time", asr_time - reminder_time);
		PendingIntent asrPI = PendingIntent.getBroadcast(context, REQUEST_CODE_ASRPI, asrIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Create the Maghrib Intent
		Intent maghribIntent = new Intent(context, AlarmReceiver.class);
		maghribIntent.putExtra("purpose", 1);
		maghribIntent.putExtra("prayer_name", context.getString(R.string.maghribLabel));
		maghribIntent.putExtra("prayer_time", maghrib_time);
		maghribIntent.putExtra("notif_time", maghrib_time - reminder_time);
		PendingIntent maghribPI = PendingIntent.getBroadcast(context, REQUEST_CODE_MAGHRIBPI, maghribIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Create the Isha Intent
		Intent ishaIntent = new Intent(context, AlarmReceiver.class);
		ishaIntent.putExtra("purpose", 1);
		ishaIntent.putExtra("prayer_name", context.getString(R.string.ishaLabel));
		ishaIntent.putExtra("prayer_time", isha_time);
		ishaIntent.putExtra("notif_time", isha_time - reminder_time);
		PendingIntent ishaPI = PendingIntent.getBroadcast(context, REQUEST_CODE_ISHAPI, ishaIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The sunrise alarm carries no notification; it only refreshes the widget
		Intent sunriseIntent = new Intent(context, AlarmReceiver.class);
		// Purpose 0 matches none of onReceive's branches, so this broadcast only reaches the
		// UpdateWidgetService start.
		sunriseIntent.putExtra("purpose", 0);
		PendingIntent sunrisePI = PendingIntent.getBroadcast(context, REQUEST_CODE_SUNRISEPI, sunriseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// currentMillis is read once, so every prayer is compared with the same instant.
		long currentMillis = System.currentTimeMillis();
		GregorianCalendar cal = new GregorianCalendar();
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		// The if statments ensure that alarms are only trigged for future times
		if (currentMillis < (fajr_time - reminder_time) && prefs.getBoolean(PREFKEY_FAJR_ALARM,true)){
			// Setting an alarm with a PendingIntent that matches an armed one replaces that alarm,
			// so a second run in a day does not fire Fajr twice.
			am.set(AlarmManager.RTC_WAKEUP, fajr_time - reminder_time, fajrPI);
			cal.setTimeInMillis(fajr_time - reminder_time);
			Log.i("mptpro.AlarmReceiver", "Fajr alarm set for " + String.format("%tB", cal) + " " + cal.get(Calendar.DAY_OF_MONTH) + " at " + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(cal.getTime()));
		}
		
		if (currentMillis < (zuhr_time - reminder_time) && prefs.getBoolean(PREFKEY_ZUHR_ALARM, true)){
			am.set(AlarmManager.RTC_WAKEUP, zuhr_time - reminder_time, zuhrPI);
			cal.setTimeInMillis(zuhr_time - reminder_time);
			Log.i("mptpro.AlarmReceiver", "Zuhr alarm set for " + String.format("%tB", cal) + " " + cal.get(Calendar.DAY_OF_MONTH) + " at " + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(cal.getTime()));
		}
		
		if (currentMillis < (asr_time - reminder_time) && prefs.getBoolean(PREFKEY_ASR_ALARM, true)){
			am.set(AlarmManager.RTC_WAKEUP, asr_time - reminder_time, asrPI);
			cal.setTimeInMillis(asr_time - reminder_time);
			Log.i("mptpro.AlarmReceiver", "Asr alarm set for " + String.format("%tB", cal) + " " + cal.get(Calendar.DAY_OF_MONTH) + " at " + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(cal.getTime()));
		}
		
		if (currentMillis < (maghrib_time - reminder_time) && prefs.getBoolean(PREFKEY_MAGHRIB_ALARM, true)){
			am.set(AlarmManager.RTC_WAKEUP, maghrib_time - reminder_time, maghribPI);
			cal.setTimeInMillis(maghrib_time - reminder_time);
			Log.i("mptpro.AlarmReceiver", "Maghrib alarm set for " + String.format("%tB", cal) + " " + cal.get(Calendar.DAY_OF_MONTH) + " at " + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(cal.getTime()));
		}
		
		if (currentMillis < (isha_time - reminder_time) && prefs.getBoolean(PREFKEY_ISHA_ALARM, true)){
			am.set(AlarmManager.RTC_WAKEUP, isha_time - reminder_time, ishaPI);
			cal.setTimeInMillis(isha_time - reminder_time);
			Log.i("mptpro.AlarmReceiver", "Isha alarm set for " + String.format("%tB", cal) + " " + cal.get(Calendar.DAY_OF_MONTH) + " at " + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(cal.getTime()));
		}	
			
		// Sunrise is armed with no future check; AlarmManager delivers a past trigger time at
		// once, which leads only to the service start in onReceive.
		am.set(AlarmManager.RTC_WAKEUP, sunrise_time, sunrisePI);
		
		// If a reminder is set, also set alarms at the prayer times themselves
		if (reminder_time > 0){
			Intent remFajrIntent = new Intent(context, AlarmReceiver.class);
			Intent remZuhrIntent = new Intent(context, AlarmReceiver.class);
			Intent remAsrIntent = new Intent(context, AlarmReceiver.class);
			Intent remMaghribIntent = new Intent(context, AlarmReceiver.class);
			Intent remIshaIntent = new Intent(context, AlarmReceiver.class);
			
			// These fire at the prayer time itself with purpose 0, so no second notification is
			// posted.
			remFajrIntent.putExtra("purpose", 0);
			remZuhrIntent.putExtra("purpose", 0);
			remAsrIntent.putExtra("purpose", 0);
			remMaghribIntent.putExtra("purpose", 0);
			remIshaIntent.putExtra("purpose", 0);
			
			PendingIntent remFajrPI = PendingIntent.getBroadcast(context, REQUEST_CODE_REMFAJRPI, remFajrIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent remZuhrPI = PendingIntent.getBroadcast(context, REQUEST_CODE_REMZUHRPI, remZuhrIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent remAsrPI = PendingIntent.getBroadcast(context, REQUEST_CODE_REMASRPI, remAsrIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent remMaghribPI = PendingIntent.getBroadcast(context, REQUEST_CODE_REMMAGHRIBPI, remMaghribIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent remIshaPI = PendingIntent.getBroadcast(context, REQUEST_CODE_REMISHAPI, remIshaIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			am.set(AlarmManager.RTC_WAKEUP, fajr_time, remFajrPI);
			am.set(AlarmManager.RTC_WAKEUP, zuhr_time, remZuhrPI);
			am.set(AlarmManager.RTC_WAKEUP, asr_time, remAsrPI);
			am.set(AlarmManager.RTC_WAKEUP, maghrib_time, remMaghribPI);
			am.set(AlarmManager.RTC_WAKEUP, isha_time, remIshaPI);
		}
		
		// Create an intent to silence my phone
		GregorianCalendar silencerCal = new GregorianCalendar();
		// The weekday comes from the clock when setAlarms runs, so the silencer is armed only by
		// runs that happen on a Friday.
		boolean isFriday = false;
		if (silencerCal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
			isFriday = true;
		// The silencer switch defaults to off.
		if (prefs.getBoolean(PREFKEY_SILENCER, false) && isFriday){
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// get times to start and stop silencer
			long startMillis = ptCalc.getMillis(prefs.getInt(PREFKEY_START_HOUR, 13), prefs.getInt(PREFKEY_START_MINUTE, 30));
			// Defaults give 13:30 to 14:30; getMillis turns each hour and minute into a trigger
			// time, and nothing here checks that the end comes after the start.
			long endMillis = ptCalc.getMillis(prefs.getInt(PREFKEY_END_HOUR, 14), prefs.getInt(PREFKEY_END_MINUTE, 30));
			
			// create intents for start and stop silencer
			Intent silencerStartIntent = new Intent(context, AlarmReceiver.class);
			Intent silencerEndIntent = new Intent(context, AlarmReceiver.class);
			
			// bundle data to send to alarm
			silencerStartIntent.putExtra("purpose", 3);
			silencerStartIntent.putExtra("time", startMillis);
			silencerEndIntent.putExtra("purpose", 4);
			silencerEndIntent.putExtra("time", endMillis);
			// The ringer mode is read now, while scheduling, and purpose 4 restores exactly this
			// value.
			silencerEndIntent.putExtra("ringer_setting", audioManager.getRingerMode());
			
			// create the pending intents
			PendingIntent silencerStartPI = PendingIntent.getBroadcast(context, REQUEST_CODE_SILENCERSTART, silencerStartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent silencerEndPI = PendingIntent.getBroadcast(context, REQUEST_CODE_SILENCEREND, silencerEndIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// set alarms
			am.set(AlarmManager.RTC_WAKEUP, startMillis, silencerStartPI);
			am.set(AlarmManager.RTC_WAKEUP, endMillis, silencerEndPI);
			
			// silencerCal is reused here only to format the log text.
			silencerCal.setTimeInMillis(startMillis);
			Log.i("mptpro.AlarmReceiver", "Silencer start alarm set for " + String.format("%tB", silencerCal) + " " + silencerCal.get(Calendar.DAY_OF_MONTH) + " at " + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(silencerCal.getTime()));
			
			silencerCal.setTimeInMillis(endMillis);
			Log.i("mptpro.AlarmReceiver", "Silencer end alarm set for " + String.format("%tB", silencerCal) + " " + silencerCal.get(Calendar.DAY_OF_MONTH) + " at " + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(silencerCal.getTime()));
		}
	}
	
	/**
	 * Creates a PendingIntent that triggers 'setAlarms()'
	 * Has the intent repeat every 24 hours, first alarm goes off at midnight
	 */
	private void setMidnightAlarm(){
		// Get the system service for alarms
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		// Create the Intent
		Intent midIntent = new Intent(context, AlarmReceiver.class);
		// Purpose 2 makes onReceive call setAlarms and then this method again; setRepeating with
		// INTERVAL_DAY repeats every 24 hours from the first trigger, and each call replaces the
		// earlier repeating alarm because the request code and intent match.
		midIntent.putExtra("purpose", 2);
		
		// Create PendingIntent to delegate task to system 
		PendingIntent setAlarmPI = PendingIntent.getBroadcast(context, REQUEST_CODE_SETALARM, midIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// setAlarm to run app at 12 am: hour 24 of today is the coming local midnight
		am.setRepeating(AlarmManager.RTC_WAKEUP, new Calculator(context).getMillis(24, 0), AlarmManager.INTERVAL_DAY, setAlarmPI);
		Log.i("mptpro.AlarmReceiver", "Midnight alarm set");
	}

}
