/*
 * Mutable static fields share session state across the process: login token, device serial, date
 * and a daily time window.
 */
package com.valbevan.vssmobile.utils;

public class Constants {
	public static String token ="";
    public static boolean isInit = true;
    public static String begin_time = "00:00";
    public static String end_time = "23:59";
    public static String date  ="";
    public static String devicesn = "";

    public static boolean isLoaded = false;
}
