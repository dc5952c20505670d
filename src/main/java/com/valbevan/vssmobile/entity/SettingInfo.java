package com.valbevan.vssmobile.entity;

// The app's settings, each 1 (on) or 0 (off)
public class SettingInfo
{
	int alarmContent = 0;
	int monitorAudio = 0;
	int alarmAudio = 0;
	int remote = 0;
	int stream = 0;
	int saveAlbum = 0;

	public int getAlarmContent() {
		return alarmContent;
	}
	public void setAlarmContent(int alarmContent) {
		this.alarmContent = alarmContent;
	}
	public int getMonitorAudio() {
		return monitorAudio;
	}
	public void setMonitorAudio(int monitorAudio) {
		this.monitorAudio = monitorAudio;
	}
	public int getAlarmAudio() {
		return alarmAudio;
	}
	public void setAlarmAudio(int alarmAudio) {
		this.alarmAudio = alarmAudio;
	}
	public int getRemote() {
		return remote;
	}
	public void setRemote(int remote) {
		this.remote = remote;
	}
	public int getStream() {
		return stream;
	}
	public void setStream(int stream) {
		this.stream = stream;
	}
	public int getSaveAlbum() {
		return saveAlbum;
	}
	public void setSaveAlbum(int saveAlbum) {
		this.saveAlbum = saveAlbum;
	}
}
