/*
 * Works out the day's six prayer times, Hijri dates, date strings, and a bearing and distance to a
 * fixed point, using stored preferences and a device or stored location. The prayer-time, Qibla
 * and distance methods each call loadPreferences first. That method picks automatic or stored
 * coordinates, reads the method and minute corrections, and writes location, timezone, coordinates
 * and Hijri correction back. Times come from a per-day resource table, a day-of-year series or a
 * solar-position formula. Each source returns six decimal hours, which fixTime formats as text or
 * getMillis turns into epoch milliseconds. The static coordinates are shared by every instance.
 */
package com.belvotia.mpt;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class Calculator {

	private SharedPreferences prefs;
	/**
	 * Twilight angles in degrees, indexed by calcMethod. Each array has seven entries, so the
	 * method preference has to parse to 0 through 6.
	 */
	public static final double[] fajrAngle = {18.5,15.0,18.0,18.0,19.5,17.7,16.0};
	/**
	 * Entry 0 never reaches a result, because method 0 replaces Isha with Maghrib plus 1.5 hours.
	 */
	public static final double[] ishaAngle = {0.0,15.0,18.0,17.0,17.5,14.0,14.0};
	/**
	 * Methods 0 to 4 use the same 0.833 as sunrise, so Maghrib mirrors sunrise about noon. Methods
	 * 5 and 6 use a larger angle, which puts Maghrib later.
	 */
	public static final double[] magribAngle = {0.833,0.833,0.833,0.833,0.833,4.5,4.0};

	private boolean hanafiAsr,londonTimes,timeFormat24;
	private int calcMethod,hijriCorrection,fajrCorrection,sunriseCorrection,zuhrCorrection,asrCorrection,maghribCorrection,ishaCorrection;
	/**
	 * The p-prefixed values hold what was last stored and serve as the fallback when no device
	 * location is found.
	 */
	private String location,timezone,locationSelection,plocation,ptimezone,timeMethod;
	/**
	 * Static, so every Calculator instance and the location callback read and write the same
	 * coordinates, and a value set earlier carries into the next load.
	 */
	private static double lng,lat;
	private double plng,plat;

	private Context context;

	private static final String PREFKEY_CALCULATION_METHOD = "pref_calculation_method";
	private static final String PREFKEY_HANAFI_ASR = "pref_asr";
	private static final String PREFKEY_LONDON = "pref_london";
	private static final String PREFKEY_WORLD_TIME = "pref_world_time";
	private static final String PREFKEY_LOCATION = "pref_location";
	private static final String PREFKEY_LOC_CHOICE = "pref_location_choice";
	private static final String PREFKEY_LATITIUDE = "pref_latitude";
	private static final String PREFKEY_LONGITUDE = "pref_longitude";
	private static final String PREFKEY_TIMEZONE = "pref_timezone";
	private static final String PREFKEY_HIJRI_CORRECTION = "pref_hijri_correction";
	private static final String PREFKEY_FAJR_CORRECTION = "pref_fajr_correction";
	private static final String PREFKEY_SUNRISE_CORRECTION = "pref_sunrise_correction";
	private static final String PREFKEY_ZUHR_CORRECTION = "pref_zuhr_correction";
	private static final String PREFKEY_ASR_CORRECTION = "pref_asr_correction";
	private static final String PREFKEY_MAGHRIB_CORRECTION = "pref_maghrib_correction";
	private static final String PREFKEY_ISHA_CORRECTION = "pref_isha_correction";
	private static final String PREFKEY_TIME_METHOD = "pref_time_method";

	/**
	 * Only keeps the context and preference handle; nothing is read until a method that calls
	 * loadPreferences runs.
	 */
	public Calculator(Context cxt){
		context = cxt;
		prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
	}


	/**
	 * With the automatic choice, the timezone is the device default and getLocation may replace
	 * lat and lng; otherwise all four come from stored values. The result is then committed, so
	 * the Hijri methods and inVicinity read it later. Coordinates pass through float storage,
	 * keeping about seven significant digits.
	 */
	private void loadPreferences(){

		plocation = prefs.getString(PREFKEY_LOCATION, "New York, New York");
		plat     = prefs.getFloat(PREFKEY_LATITIUDE, (float) 40.75);
		plng    = prefs.getFloat(PREFKEY_LONGITUDE, (float) -74.0);
		ptimezone    = prefs.getString(PREFKEY_TIMEZONE, "America/New_York");
		locationSelection = prefs.getString(PREFKEY_LOC_CHOICE,"automatic");
		if (locationSelection.equalsIgnoreCase("automatic")){
			timezone = TimeZone.getDefault().getID();
			// A fix moves only the coordinates; the stored name stays until it is looked up again.
			location = plocation;
			getLocation();	
		}
		else{
			location = plocation;
			lat=plat;
			lng = plng;
			timezone = ptimezone;
		}

		// Stored as a string; a value outside 0 to 6 makes the angle lookups throw.
		calcMethod = Integer.parseInt(prefs.getString(PREFKEY_CALCULATION_METHOD, "1"));
		hanafiAsr = prefs.getBoolean(PREFKEY_HANAFI_ASR,false);
		londonTimes = prefs.getBoolean (PREFKEY_LONDON,false);
		timeFormat24 = prefs.getBoolean (PREFKEY_WORLD_TIME,false);
		timeMethod = prefs.getString (PREFKEY_TIME_METHOD,"approximation");
		// Default 1 here, and the value is written back below, so the Hijri methods, which read
		// with default 0, see 1 once this has run.
		hijriCorrection = prefs.getInt(PREFKEY_HIJRI_CORRECTION,1);
		fajrCorrection = prefs.getInt(PREFKEY_FAJR_CORRECTION,0);
		sunriseCorrection = prefs.getInt(PREFKEY_SUNRISE_CORRECTION, 0);
		zuhrCorrection = prefs.getInt(PREFKEY_ZUHR_CORRECTION, 0);
		asrCorrection = prefs.getInt(PREFKEY_ASR_CORRECTION,0);
		maghribCorrection = prefs.getInt(PREFKEY_MAGHRIB_CORRECTION, 0);
		ishaCorrection = prefs.getInt(PREFKEY_ISHA_CORRECTION, 0);

		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(PREFKEY_LOCATION, location); 
		ed.putString(PREFKEY_TIMEZONE, timezone); 
		ed.putFloat(PREFKEY_LATITIUDE, (float) lat); 
		ed.putFloat(PREFKEY_LONGITUDE, (float) lng); 
		ed.putInt(PREFKEY_HIJRI_CORRECTION, hijriCorrection); 
		// commit writes synchronously, so the values are stored before this method returns.
		ed.commit();

		Log.i("mptpro.calculator","Location="+location);
		Log.i("mptpro.calculator","Lat="+lat);
		Log.i("mptpro.calculator","Lng="+lng);
		Log.i("mptpro.calculator","Timezone="+timezone);
	}


	/**
	 * Computes the six times from the full solar position; calculateApproximateTimes uses a shorter
	 * day-of-year series.
	 */
	private double[] calculatePreciseTimes (Calendar cal){

		//establish the timezone
		TimeZone tz = TimeZone.getTimeZone(timezone);
		// Offset starts in milliseconds: raw offset, plus DST savings when the date is in daylight
		// time, then divided by an hour. New York in summer gives -5 + 1 = -4 hours.
		double tzone = tz.getRawOffset();
		boolean inddst = tz.inDaylightTime(cal.getTime());

		if (inddst){
			tzone += tz.getDSTSavings();
		}
		tzone/= DateUtils.HOUR_IN_MILLIS;

		//1. Calculate the Julian Date. 
		double jd = calcJD(cal.get(Calendar.DATE),cal.get(Calendar.MONTH)+1,cal.get(Calendar.YEAR));

		//2. Calculate the parameter used in the equations. 
		// d=JD - 2451545, g=357.529+0.98560028d, 
		// q=280.459+0.98564736d, L=q+1.915*sin(g)+0.020*sin(2g) 
		double pi = Math.PI;
		// For 1 January 2000 calcJD returns 2451545, so d is 0. g, q and L are in degrees and are
		// converted with pi/180 at each use.
		double d = jd - 2451545;
		double g = 357.529+0.98560028*d;
		double q = 280.459+0.98564736*d;
		double L = q+(1.915*Math.sin(g*pi/180))+(0.020*Math.sin(2*g*pi/180));

		//3. Calculate the other parameters. 
		//e=23.439-3.6e-7*d, r=1.00014-0.01671*cos(g)-0.00014*cos(2g) 
		double e = 23.439-(3.6e-7*d);
		double R = 1.00014-(0.01671*Math.cos(g*pi/180))-(0.00014*Math.cos(2*g*pi/180));

		//4. Calculate coordinate parameters 
		//ra=180/pi*atan2(cos(e*pi/180)*sin(L*pi/180), cos(L*pi/180)), dec=180/pi*asin(sin(e*pi/180)*sin(L*pi/180)) 
		double RA = (180/pi*(Math.atan2(Math.cos(e*pi/180)*Math.sin(L*pi/180),Math.cos(L*pi/180)))+360);
		double dec = 180/pi*Math.asin(Math.sin(e*pi/180)*Math.sin(L*pi/180));

		//5. Calculate the equation of time 
		//eqt=(q mod 360)/15 - (ra mod 360)/15 
		double eqt = ((q - 360*Math.floor(q/360))/15) - ((RA - 360*Math.floor(RA/360))/15);
		// eqt is in hours. q and RA can fall either side of 0/360, so it is brought within half a day.
		eqt -= 24*Math.round(eqt/24);

		//7. Calculate the Universal time of noon 
		double uni = 12.0+((tzone*15 - lng)/15)-eqt;

		//8. Caculate Fajar ==> angle 
		//fajr=uni-tw(fa) 
		double fajr = (uni - tw(fajrAngle[calcMethod],dec));

		//9. Calculate Sunrise ==> angle  
		double sunrise = (uni - tw(0.833,dec));

		//11. Calculate the Maghrib ==> angle 
		double maghrib = uni + tw(magribAngle[calcMethod],dec);

		//12. Calculate the Isha ==> angle 
		double isha = uni + tw(ishaAngle[calcMethod],dec);
		if (calcMethod == 0){
			isha = maghrib+1.5;
		}

		//13. Calculate the asr 
		int j=0; 
		if (hanafiAsr){j=1;} 
		double qt=0.017; 
		// qt approximates pi/180. The shadow factor is 1 plus the noon shadow tan(|lat-dec|), or 2
		// plus it with hanafiAsr. atan(1/factor) is the sun's altitude at Asr, and the acos turns
		// that into an hour angle added to noon.
		double mizan = j+1+Math.tan(Math.abs(lat-dec)*qt); 
		double m=1/mizan; 
		double param=Math.atan(m); 
		double asr = 3.82*Math.acos((Math.sin(param)-(Math.sin(dec*qt)*Math.sin(lat*qt)))/(Math.cos(lat*qt)*Math.cos(dec*qt))); 
		asr +=uni;

		double[] times = new double[6];

		// Corrections are whole minutes turned into hours, so a Fajr correction of 5 adds 0.0833.
		// The order is Fajr, sunrise, Zuhr, Asr, Maghrib, Isha, as getLondonTimes also returns.
		times[0] = fajr+ (double) fajrCorrection/60;
		times[1] = sunrise+ (double) sunriseCorrection/60;
		times[2] = uni+ (double) zuhrCorrection/60;
		times[3] = asr+ (double) asrCorrection/60;
		times[4] = maghrib+ (double) maghribCorrection/60;
		times[5] = isha+ (double) ishaCorrection/60;

		return times;
	}



	/**
	 * Day-of-year series approximation for the equation of time and declination. The result has
	 * the same layout as calculatePreciseTimes.
	 */
	private double[] calculateApproximateTimes (Calendar cal){
		//Establish the timezone
		TimeZone tz = TimeZone.getTimeZone(timezone);
		double tzone = tz.getRawOffset();
		// DAY_OF_YEAR runs 1 to 365 or 366, so the day angle runs from just over 0 to about 2 pi.
		int dayofyear = cal.get(Calendar.DAY_OF_YEAR);
		boolean inddst = tz.inDaylightTime(cal.getTime());

		if (inddst){
			tzone += tz.getDSTSavings();
		}

		tzone/= DateUtils.HOUR_IN_MILLIS;

		//calculate day angle
		double dang = (2*Math.PI*dayofyear)/365; 
		//calculate equation of time
		double math1 = 7.5e-05+0.001868*Math.cos(dang)-0.032077*Math.sin(dang);
		double math2 = -0.014615*Math.cos(2*dang)-0.040849*Math.sin(2*dang);
		// matha is used as minutes: the noon formula divides it by 60.
		double matha = 229.18*(math1+math2);

		//calculate declination angle
		double math3 = 0.006918 - 0.399912*Math.cos(dang)+0.070257*Math.sin(dang); 
		double math4 = -0.006758*Math.cos(2*dang)+0.000907*Math.sin(2*dang); 
		double math5 = -0.002697*Math.cos(3*dang)+0.00148*Math.sin(3*dang);

		// The series gives declination in radians; converting it to degrees matches what tw and
		// the Asr formula take.
		double dec = 180/Math.PI*(math3 +math4+math5); 

		//Calculate the time of local noon in LC to solar time
		double uni = (12.+((tzone*15 - lng)/15)-(matha/60));

		//Calculate the hour angle for the Fajr twilight angle
		double sa = tw(fajrAngle[calcMethod],dec);

		// Calculate the fajr time
		double fajr = (uni - sa);

		//Calculate the hour angle for sunrise
		sa = tw(0.833,dec); 

		// Calculate the Sunrise time
		double sunrise = (uni-sa); 

		//calculate the Maghrib ==> angle 
		sa = tw(magribAngle[calcMethod],dec); 
		double maghrib = (uni+sa); 

		//calculate the Isha ==> angle 
		sa = tw(ishaAngle[calcMethod],dec); 
		double isha = (uni+sa); 
		if (calcMethod == 0){
			isha = maghrib+1.5;
		}

		//calculate the asr 
		int j=0; 
		if (hanafiAsr){j=1;} 
		double qt=0.017; 
		double mizan = j+1+Math.tan(Math.abs(lat-dec)*qt); 
		double m=1/mizan; 
		double param=Math.atan(m); 
		double asr = 3.82*Math.acos((Math.sin(param)-(Math.sin(dec*qt)*Math.sin(lat*qt)))/(Math.cos(lat*qt)*Math.cos(dec*qt))); 
		asr +=uni;

		double[] times = new double[6];

		// Same layout and minute corrections as the precise path, so callers can treat either
		// result alike.
		times[0] = fajr+ (double) fajrCorrection/60;
		times[1] = sunrise+ (double) sunriseCorrection/60;
		times[2] = uni+ (double) zuhrCorrection/60;
		times[3] = asr+ (double) asrCorrection/60;
		times[4] = maghrib+ (double) maghribCorrection/60;
		times[5] = isha+ (double) ishaCorrection/60;
		return times;
	}

	/**
	 * Returns an hour angle in hours: 3.82 is about 180/pi/15, turning radians into hours at 15
	 * degrees per hour. If the acos argument leaves [-1,1], the result is NaN.
	 */
	private double tw (double ang, double dec){
		double angRad = Math.toRadians(ang);
		double decRad = Math.toRadians(dec);
		double latRad = Math.toRadians(lat);
		return 3.82*Math.acos((-Math.sin(angRad) - (Math.sin(decRad)*Math.sin(latRad)))/(Math.cos(latRad)*Math.cos(decRad))); 
	}

	/**
	 * Julian day number by integer arithmetic. (14-month)/12 and the y divisions are int
	 * divisions, so Math.floor sees whole values. For 1 January 2000: a = 1, y = 6799, m = 10, and
	 * 1 + 306 + 2481635 + 1699 - 67 + 16 - 32045 = 2451545.
	 */
	private double calcJD (int day,int month,int year){
		int a = (int) Math.floor((14-month)/12);
		int y = (year+4800) - a;
		int m = (month + (12*a)-3);
		double jd = day + Math.floor((153*m+2)/5)+365*y+Math.floor(y/4)-Math.floor(y/100)+Math.floor(y/400)-32045;
		return jd;
	}

	/**
	 * Asks MyLocation for a fix with locationResult as the callback, then checks the shared
	 * coordinates straight away, seeing whatever the callback has set by then. If no network fix
	 * exists either, the NullPointerException restores stored coordinates, name and timezone. Any
	 * other exception shows a short toast.
	 */
	private void getLocation (){
		try{
			MyLocation myLocation = new MyLocation();
			myLocation.getLocation(context, locationResult);
			// Both exactly 0 marks no fix: the callback writes 0,0 for a null location, and the
			// static fields start at 0.
			if (lat == 0 && lng ==0){
				try{
					Log.i("mptpro.calculator","Cannot find location");
					LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					Location location1 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					lng = location1.getLongitude();
					lat = location1.getLatitude();
				}catch(NullPointerException e){
					Log.i("mptpro.calculator","Still cannot find location");
					lat = plat;
					lng = plng;
					location = plocation;
					timezone = ptimezone;
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			Toast.makeText(context, "Location cannot be determined", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Writes straight into the static coordinates; a null location becomes 0,0, which getLocation
	 * treats as no fix.
	 */
	private MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
		public void gotLocation(Location location){
			//Got the location!
			try{
				lng = location.getLongitude();
				lat = location.getLatitude();
			}catch(NullPointerException e){
				lng = 0;
				lat = 0;
			}
		}
	};


	/**
	 * Rounds decimal hours to the minute and uses the short time style: the German locale gives
	 * 24-hour text such as 18:05, the US locale gives 6:05 PM. Example: 5.9999 gives h 5 and m 60,
	 * rolled to 6:00.
	 */
	private String fixTime(double time){
		int h, m;

		// A time that does not occur that day (the sun never reaches the angle) is NaN.
		if (Double.isNaN(time)) return "--:--";
		h = (int) Math.floor(time);
		m = (int) Math.round((time-h)*60);
		if (m==60){
			h++;
			m = 0;
		}
		Locale tempLocale;
		if (timeFormat24){
			tempLocale = Locale.GERMANY;
		}
		else{ tempLocale = Locale.US;}

		return DateFormat.getTimeInstance(DateFormat.SHORT, tempLocale).format(
				new GregorianCalendar(0,0,1,h,m).getTime());

	}

	/**
	 * Same rounding as fixTime, on today's date moved by dayIncrement in the device time zone. A
	 * NaN time casts to h 0 and m 0, giving midnight.
	 */
	private long getMillis(double time,int dayIncrement){
		Calendar cal = Calendar.getInstance();
		int h,m;
		h = (int) Math.floor(time);
		m = (int) Math.round((time-h)*60);
		if (m==60){
			h++;
			m = 0;
		}
		cal.add(Calendar.DAY_OF_YEAR, dayIncrement);

		return new GregorianCalendar(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),h,m).getTimeInMillis();
	}

	/**
	 * Today's date at the given hour and minute; a minute of 60 moves into the next hour.
	 */
	public long getMillis (int hour, int minute){
		Calendar cal = Calendar.getInstance();
		int h = hour;
		int m = minute;
		if (m==60){
			h++;
			m = 0;
		}

		return new GregorianCalendar(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),h,m).getTimeInMillis();
	}

	/**
	 * DOY is 1-based, hence entry DOY-1. Each entry holds seven comma-separated values read as
	 * decimal hours: Fajr, sunrise, Zuhr, two Asr values, Maghrib and Isha. Both branches consume
	 * two Asr tokens and keep one. No minute corrections are added.
	 */
	private double[] getLondonTimes(int DOY){
		int index = DOY-1;
		double [] times = new double[6];
		String timeString = context.getResources().getStringArray(R.array.london_times)[index];
		StringTokenizer st = new StringTokenizer(timeString,",");
		times[0] = Double.parseDouble(st.nextToken());
		times[1] = Double.parseDouble(st.nextToken());
		times[2] = Double.parseDouble(st.nextToken());
		if (!hanafiAsr){
			times[3]=Double.parseDouble(st.nextToken());
			st.nextToken();
		}else{
			st.nextToken();
			times[3]=Double.parseDouble(st.nextToken());
		}
		times[4] = Double.parseDouble(st.nextToken());
		times[5] = Double.parseDouble(st.nextToken());
		return times;
	}

	/**
	 * Reloads preferences on every call so changed settings apply. The table is used only when
	 * londonTimes is set and the shifted date is in 2013. Otherwise any timeMethod other than
	 * approximation, in any letter case, selects the precise path.
	 */
	public String[] getPrayerTimes(int dayIncrement){

		loadPreferences();
		double[] times;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, dayIncrement);
		int DOY = cal.get(Calendar.DAY_OF_YEAR);
		System.out.println("DOY="+cal.get(Calendar.DAY_OF_YEAR));
		if (londonTimes && cal.get(Calendar.YEAR) == 2013){
			times = getLondonTimes(DOY);
		}
		else if(timeMethod.equalsIgnoreCase("approximation")){
			times = calculateApproximateTimes(cal);
		}
		else{
			times = calculatePreciseTimes (cal);
		}


		String [] prayerTimes = new String[6];

		for (int i=0;i<6;i++){
			prayerTimes[i] = fixTime(times[i]);
		}

		return prayerTimes;
	}


	/**
	 * month is 0-based as Calendar.set takes it. The time of day stays at the current time, which
	 * the calculators use for the daylight-time test.
	 */
	public String[] getPrayerTimes(int day,int month,int year){

		loadPreferences();
		double[] times;
		Calendar cal = Calendar.getInstance();
		cal.set(year,month,day);
		int DOY = cal.get(Calendar.DAY_OF_YEAR);
		System.out.println("DOY="+cal.get(Calendar.DAY_OF_YEAR));
		if (londonTimes && cal.get(Calendar.YEAR) == 2013){
			times = getLondonTimes(DOY);
		}
		else if(timeMethod.equalsIgnoreCase("approximation")){
			times = calculateApproximateTimes(cal);
		}
		else{
			times = calculatePreciseTimes (cal);
		}


		String [] prayerTimes = new String[6];

		for (int i=0;i<6;i++){
			prayerTimes[i] = fixTime(times[i]);
		}

		return prayerTimes;
	}


	/**
	 * Same source choice as getPrayerTimes, but each value becomes epoch milliseconds on the date
	 * shifted by the same dayIncrement.
	 */
	public long[] getPrayerTimesMillis(int dayIncrement){

		loadPreferences();
		double[] times;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, dayIncrement);
		int DOY = cal.get(Calendar.DAY_OF_YEAR);
		System.out.println("DOY="+cal.get(Calendar.DAY_OF_YEAR));

		if (londonTimes && cal.get(Calendar.YEAR) == 2013){
			times = getLondonTimes(DOY);
		}
		else if(timeMethod.equalsIgnoreCase("approximation")){
			times = calculateApproximateTimes(cal);
		}
		else{
			times = calculatePreciseTimes (cal);
		}

		long [] prayerTimes = new long[6];

		for (int i=0;i<6;i++){
			prayerTimes[i] = getMillis(times[i],dayIncrement);
		}

		return prayerTimes;
	}

	/**
	 * 90 minutes gives 1.5, so h 1 and m 30, printed as 1:30 hours. 45 minutes gives h 0 and
	 * prints 45 minutes. Only the hours form pads minutes below 10.
	 */
	public String getTimeDifference(long start, long end){

		double difference  =  (end-start)/(double) DateUtils.HOUR_IN_MILLIS;

		int h = (int) Math.floor(difference);
		int m = (int) Math.round((difference-h)*60);
		if (m==60){
			h++;
			m = 0;
		}

		String diff = "";
		if (h > 0){
			diff = "" + h+":"+(m<10?"0":"")+m+" hours";
		}

		else {diff = ""+m+" minutes";}

		return diff;

	}

	/**
	 * Month name in the default locale, day of month and year, as separate strings.
	 */
	public String [] getDate(int dayIncrement){
		String month ="";
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, dayIncrement);
		month = String.format("%tB", cal);
		String today = ""+cal.get(Calendar.DAY_OF_MONTH);
		String todayYr = "" + cal.get(Calendar.YEAR);

		String date[] = {month,today,todayYr};
		return date;
	}

	/**
	 * The stored correction shifts the Gregorian date by whole days first. The Hijri year is the
	 * count of 10631-day cycles scaled by 30. The month is estimated in 29.5-day steps from the
	 * year's start and capped at 12, and the day counts from that month's start via i2jd. The
	 * month and year methods repeat these steps.
	 */
	public int getHijriDay(int day, int month, int year){
		double CJD, CGJD;
		int correction = prefs.getInt(PREFKEY_HIJRI_CORRECTION,0);
		//Calculate the julian day
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day);
		cal.add(Calendar.DAY_OF_YEAR, correction);
		day = cal.get(Calendar.DATE);
		month = cal.get(Calendar.MONTH)+1;
		year = cal.get(Calendar.YEAR);

		int a = (int) Math.floor((14-month)/12);
		int y = year + 4800 - a;
		int m = month + (12*a) - 3;

		CJD = day + Math.floor((153*m + 2)/5) + 365*y + Math.floor(y/4)
				- Math.floor(y/100) + Math.floor(y/400) - 32045;
		CJD = Math.floor(CJD)+.5;
		//Covert Gregorian Date to Hijri and dividing it into year,month and day
		CGJD = (30*(CJD-1948439.5)+10646);
		year = (int) Math.floor(CGJD/10631);
		month = (int) Math.min(12,Math.ceil((CJD-(29+i2jd(year,1,1)))/29.5)+1);

		day = (int) (CJD - i2jd(year,month,1) + 1) ;

		return day;
	}

	/**
	 * The incoming month is 0-based; the returned Hijri month is 1 to 12.
	 */
	public int getHijriMonth(int day, int month, int year){
		double CJD, CGJD;
		int correction = prefs.getInt(PREFKEY_HIJRI_CORRECTION,0);
		//Calculate the julian day
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day);
		cal.add(Calendar.DAY_OF_YEAR, correction);
		day = cal.get(Calendar.DATE);
		month = cal.get(Calendar.MONTH)+1;
		year = cal.get(Calendar.YEAR);


		int a = (int) Math.floor((14-month)/12);
		int y = year + 4800 - a;
		int m = month + (12*a) - 3;

		CJD = day + Math.floor((153*m + 2)/5) + 365*y + Math.floor(y/4)
				- Math.floor(y/100) + Math.floor(y/400) - 32045;
		CJD = Math.floor(CJD)+.5;
		//Covert Gregorian Date to Hijri and dividing it into year,month and day
		CGJD = (30*(CJD-1948439.5)+10646);
		year = (int) Math.floor(CGJD/10631);
		month = (int) Math.min(12,Math.ceil((CJD-(29+i2jd(year,1,1)))/29.5)+1);

		day = (int) (CJD - i2jd(year,month,1) + 1) ;

		return month;
	}

	/**
	 * month is 1-based, so 1 reads the first entry of the English names.
	 */
	public String getHijriMonthName(int month){

		String[] months = context.getResources().getStringArray(R.array.hijrimonths_english);
		return months[month-1];

	}

	public int getHijriYear(int day, int month, int year){
		double CJD, CGJD;
		int correction = prefs.getInt(PREFKEY_HIJRI_CORRECTION,0);
		//Calculate the julian day
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day);
		cal.add(Calendar.DAY_OF_YEAR, correction);
		day = cal.get(Calendar.DATE);
		month = cal.get(Calendar.MONTH)+1;
		year = cal.get(Calendar.YEAR);
		int a = (int) Math.floor((14-month)/12);
		int y = year + 4800 - a;
		int m = month + (12*a) - 3;

		CJD = day + Math.floor((153*m + 2)/5) + 365*y + Math.floor(y/4)
				- Math.floor(y/100) + Math.floor(y/400) - 32045;
		CJD = Math.floor(CJD)+.5;
		//Covert Gregorian Date to Hijri and dividing it into year,month and day
		CGJD = (30*(CJD-1948439.5)+10646);
		year = (int) Math.floor(CGJD/10631);
		month = (int) Math.min(12,Math.ceil((CJD-(29+i2jd(year,1,1)))/29.5)+1);

		day = (int) (CJD - i2jd(year,month,1) + 1) ;


		return year;
	}


	/**
	 * Adds the correction to dayIncrement in one shift of today's date, then runs the same Hijri
	 * steps. Arabic text is day, month, year; English is year, month, day. Any exception falls
	 * back to the Gregorian long date.
	 */
	public String getFullHijriDate(int dayIncrement,boolean isArabic){


		double CJD, CGJD, SHDate;
		int day,month,year;
		String dateString = "";
		int correction = prefs.getInt(PREFKEY_HIJRI_CORRECTION,0);
		//Calculate the julian day
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, dayIncrement+ correction);
		day = cal.get(Calendar.DATE);
		month = cal.get(Calendar.MONTH)+1;
		year = cal.get(Calendar.YEAR);
		int a = (int) Math.floor((14-month)/12);
		int y = year + 4800 - a;
		int m = month + (12*a) - 3;

		CJD = day + Math.floor((153*m + 2)/5) + 365*y + Math.floor(y/4)
				- Math.floor(y/100) + Math.floor(y/400) - 32045;
		CJD = Math.floor(CJD)+.5;
		//Covert Gregorian Date to Hijri and dividing it into year,month and day
		CGJD = (30*(CJD-1948439.5)+10646);
		year = (int) Math.floor(CGJD/10631);
		month = (int) Math.min(12,Math.ceil((CJD-(29+i2jd(year,1,1)))/29.5)+1);

		//Calculate Julian Date of Start of the current month. 
		SHDate = i2jd(year,month,1);

		try{
			day = (int) (CJD - SHDate + 1) ;

			if (isArabic){
				String[] month_array = context.getResources().getStringArray(R.array.hijrimonths_arabic);
				dateString = " " + day + " " + month_array[month-1] + " " + year + " ";
			}
			else{
				String[] month_array = context.getResources().getStringArray(R.array.hijrimonths_english);
				dateString = "" + year + " " + month_array[month-1] + " " + day;
			}
		}catch(Exception e){
			e.printStackTrace();
			dateString = getFullDate(dayIncrement);
		}

		return dateString;
	}

	/**
	 * 354 days per year plus the int division (3 + 11*year)/30, and ceil(29.5*(month-1)) for
	 * months. Year 1, month 1, day 1 gives 1 + 0 + 0 + 0 + 1948439.5 - 1 = 1948439.5, the same
	 * constant the Hijri methods subtract.
	 */
	private double i2jd(int year, int month, int day){
		double jd = 0;
		jd = day+Math.ceil(29.5*(month-1))+((year-1)*354)+ Math.floor((3+(11*year))/30)+1948439.5-1;
		return jd;
	}

	/**
	 * Long style in the default locale for today moved by dayIncrement.
	 */
	public String getFullDate(int dayIncrement){
		DateFormat df;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, dayIncrement);
		df = DateFormat.getDateInstance(DateFormat.LONG);
		return df.format(cal.getTime());
	}

	/**
	 * LLLL is the stand-alone full month name, as in 5 March; if formatting throws, the medium
	 * default style is used.
	 */
	public String getHalfDate(){
		Date currentDate;
		SimpleDateFormat simpleDateFormat;
		String dateString ="";
		try{
			// get current date and time
			currentDate = new Date();
			//create SimpleDateFormat object with date time format
			simpleDateFormat = new SimpleDateFormat("d LLLL");
			// formatting current date as per above SimpleDateFormat object
			dateString = simpleDateFormat.format(currentDate);
		}catch (Exception e){
			dateString = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
		}
		return dateString;
	}

	/**
	 * LLL is the abbreviated stand-alone month, as in 5 Mar, with the short default style as
	 * fallback.
	 */
	public String getShortDate(){
		Date currentDate;
		SimpleDateFormat simpleDateFormat;
		String dateString ="";
		try{
			// get current date and time
			currentDate = new Date();
			//create SimpleDateFormat object with date time format
			simpleDateFormat = new SimpleDateFormat("d LLL");
			// formatting current date as per above SimpleDateFormat object
			dateString = simpleDateFormat.format(currentDate);
		}catch (Exception e){
			dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());
		}
		return dateString;
	}

	public int getQibla() {
		loadPreferences();
		Location location1 = new Location("network");
		Location location2 = new Location("network");

		location1.setLatitude(lat);
		location1.setLongitude(lng);
		location2.setLatitude(21.42);
		location2.setLongitude(39.83);
		// bearingTo returns degrees from -180 to 180; negatives get 360 added, so -60 becomes 300.
		// A bearing just under 360 rounds to 360.
		double qiblaBearing = location1.bearingTo(location2);
		if (qiblaBearing < 0){
			qiblaBearing += 360;
		}
		Log.i("mptpro.calculator","Qibla2="+(int)Math.round(qiblaBearing)); 
		return (int)Math.round(qiblaBearing);
	}

	public String getDistance(boolean kmOrMiles) {
		loadPreferences();
		Location location1 = new Location("network");
		Location location2 = new Location("network");

		location1.setLatitude(lat);
		location1.setLongitude(lng);
		location2.setLatitude(21.42);
		location2.setLongitude(39.83);
		double qiblaDist;
		//The distance between point1 and point2 is returned in meters. 
		if (!kmOrMiles){
			// distanceTo is in metres, so /1000 gives km; true for kmOrMiles further divides by
			// 1.60934 km per mile.
			qiblaDist = location1.distanceTo(location2)/1000;
		}
		else{
			qiblaDist = location1.distanceTo(location2)/1000/1.60934;
		}
		Log.i("mptpro.calculator","QiblaDist="+(Math.round(qiblaDist)));

		return ""+(int)Math.round(qiblaDist);
	}

	/**
	 * Compares the last known network location with stored coordinates, using loadPreferences'
	 * defaults. It is true only for the automatic choice with both axes within 0.2 degrees. It
	 * loads nothing and changes no field.
	 */
	public boolean inVicinity(){
		//Testing location
		String prefLocationSel;
		double prefLat, prefLng;
		//First grab the preferences
		prefLocationSel = prefs.getString(PREFKEY_LOC_CHOICE,"automatic");
		prefLat = prefs.getFloat(PREFKEY_LATITIUDE,(float) 40.75);	
		prefLng = prefs.getFloat(PREFKEY_LONGITUDE,(float) -74.0);

		//If the user prefers automatic location, challenge it
		if (prefLocationSel.equalsIgnoreCase("automatic")){
			//Grab the location
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// No last known network location
			if (location == null){
				return false;
			}
			double newLng = location.getLongitude();
			double newLat = location.getLatitude();
			if (Math.abs(prefLat - newLat) <=.2 && Math.abs(prefLng-newLng) <=.2){
				return true;
			}
		}

		return false;
	}

}
