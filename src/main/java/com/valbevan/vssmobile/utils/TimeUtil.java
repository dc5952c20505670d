package com.valbevan.vssmobile.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

// Times shown to the user are local; the cloud keeps them in UTC
public class TimeUtil {
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String HOUR = "HH:mm:ss";

	public static String getCurrentTime(){
		// A new SimpleDateFormat on each call, since the class is not thread-safe. The time is in
		// the device's zone.
		return new SimpleDateFormat(DATE_TIME).format(new Date());
	}

	public static String getCurrentDate(){
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	// local "yyyy-MM-dd HH:mm:ss" to UTC
	public static String transUTC(String localTime){
		return convert(localTime, DATE_TIME, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
	}

	// UTC "yyyy-MM-dd HH:mm:ss" to local
	public static String transTime(String utcTime){
		return convert(utcTime, DATE_TIME, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
	}

	// local "HH:mm:ss" of today to UTC
	public static String transUTCHour(String localHour){
		// Uses today's local date, so today's offset applies. substring(11) drops the 11
		// characters "yyyy-MM-dd ", even when the UTC time falls on another day.
		return transUTC(getCurrentDate() + " " + localHour).substring(11);
	}

	// UTC "HH:mm:ss" of today to local
	public static String transHour(String utcHour){
		// The date is taken in UTC because the given hour is a UTC hour.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		return transTime(day.format(new Date()) + " " + utcHour).substring(11);
	}

	// "HH:mm": is begin before end
	public static boolean compareTime(String begin, String end){
		// A plain string comparison. It only works for zero-padded times: "09:30" sorts before
		// "10:00", but "9:30" sorts after it.
		return begin.compareTo(end) < 0;
	}

	// "HH:mm:ss": is begin before end
	public static boolean compareTimeWithS(String begin, String end){
		return begin.compareTo(end) < 0;
	}

	// "HH:mm:ss" to {hour, minute, second}
	public static int[] parseFromText(String time){
		String[] parts = time.split(":");
		int[] result = new int[3];
		// Missing parts stay 0, so "12:30" gives {12, 30, 0}. A non-numeric part throws
		// NumberFormatException.
		for (int i = 0; i < parts.length && i < 3; i++) {
			result[i] = Integer.parseInt(parts[i].trim());
		}
		return result;
	}

	private static String convert(String time, String pattern, TimeZone from, TimeZone to){
		SimpleDateFormat in = new SimpleDateFormat(pattern);
		in.setTimeZone(from);
		SimpleDateFormat out = new SimpleDateFormat(pattern);
		out.setTimeZone(to);
		try {
			return out.format(in.parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
			return time;
		}
	}
}
