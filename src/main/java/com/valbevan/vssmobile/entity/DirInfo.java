package com.valbevan.vssmobile.entity;

import java.io.Serializable;

// One recording found on a device by playback_searchVideoFile_devID
public class DirInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	int dirStartTime_year, dirStartTime_month, dirStartTime_day;
	int dirStartTime_hour, dirStartTime_minute, dirStartTime_second;
	int dirEndTime_year, dirEndTime_month, dirEndTime_day;
	int dirEndTime_hour, dirEndTime_minute, dirEndTime_second;

	public DirInfo(int[] start, int[] end) {
		dirStartTime_year = start[0];
		dirStartTime_month = start[1];
		dirStartTime_day = start[2];
		dirStartTime_hour = start[3];
		dirStartTime_minute = start[4];
		dirStartTime_second = start[5];
		dirEndTime_year = end[0];
		dirEndTime_month = end[1];
		dirEndTime_day = end[2];
		dirEndTime_hour = end[3];
		dirEndTime_minute = end[4];
		dirEndTime_second = end[5];
	}

	public int getDirStartTime_year() { return dirStartTime_year; }
	public int getDirStartTime_month() { return dirStartTime_month; }
	public int getDirStartTime_day() { return dirStartTime_day; }
	public int getDirStartTime_hour() { return dirStartTime_hour; }
	public int getDirStartTime_minute() { return dirStartTime_minute; }
	public int getDirStartTime_second() { return dirStartTime_second; }
	public int getDirEndTime_year() { return dirEndTime_year; }
	public int getDirEndTime_month() { return dirEndTime_month; }
	public int getDirEndTime_day() { return dirEndTime_day; }
	public int getDirEndTime_hour() { return dirEndTime_hour; }
	public int getDirEndTime_minute() { return dirEndTime_minute; }
	public int getDirEndTime_second() { return dirEndTime_second; }
}
