package com.valbevan.vssmobile.entity;

// One live view in the history (time is "yyyy-MM-dd HH:mm:ss")
public class HistoryInfo
{
	int id = 0;
	int devID = 0;
	int chnNum = 0;
	String time = "";

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getDevID() {
		return devID;
	}
	public void setDevID(int devID) {
		this.devID = devID;
	}
	public int getChnNum() {
		return chnNum;
	}
	public void setChnNum(int chnNum) {
		this.chnNum = chnNum;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
}
