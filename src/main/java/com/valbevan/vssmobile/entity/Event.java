package com.valbevan.vssmobile.entity;

// One alarm event of the cloud's events table (every value as stored, a string)
public class Event
{
	String status = "";
	String mediakey = "";
	String devicesn = "";
	String expiretime = "";
	String alarmtime = "";
	String alarmtype = "";
	String alarmlevel = "";
	String medianum = "";
	String channel = "";
	String mediaext = "";
	String alarmdata = "";

	public void setStatus(String status) {
		this.status = status;
	}
	public String getMediakey() {
		return mediakey;
	}
	public void setMediakey(String mediakey) {
		this.mediakey = mediakey;
	}
	public String getDevicesn() {
		return devicesn;
	}
	public void setDevicesn(String devicesn) {
		this.devicesn = devicesn;
	}
	public void setExpiretime(String expiretime) {
		this.expiretime = expiretime;
	}
	public String getAlarmtime() {
		return alarmtime;
	}
	public void setAlarmtime(String alarmtime) {
		this.alarmtime = alarmtime;
	}
	public String getAlarmtype() {
		return alarmtype;
	}
	public void setAlarmtype(String alarmtype) {
		this.alarmtype = alarmtype;
	}
	public void setAlarmlevel(String alarmlevel) {
		this.alarmlevel = alarmlevel;
	}
	public String getMedianum() {
		return medianum;
	}
	public void setMedianum(String medianum) {
		this.medianum = medianum;
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public String getMediaext() {
		return mediaext;
	}
	public void setMediaext(String mediaext) {
		this.mediaext = mediaext;
	}
	public String getAlarmdata() {
		return alarmdata;
	}
	public void setAlarmdata(String alarmdata) {
		this.alarmdata = alarmdata;
	}
}
