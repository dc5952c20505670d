package com.valbevan.vssmobile.entity;

// Push time settings of the account ("HH:mm:ss" local times)
public class PushConfig
{
	String bsleeptime = "";
	String esleeptime = "";
	boolean pushenable = false;
	boolean sleepenable = false;

	public String getBsleeptime() {
		return bsleeptime;
	}
	public void setBsleeptime(String bsleeptime) {
		this.bsleeptime = bsleeptime;
	}
	public String getEsleeptime() {
		return esleeptime;
	}
	public void setEsleeptime(String esleeptime) {
		this.esleeptime = esleeptime;
	}
	public boolean getPushenable() {
		return pushenable;
	}
	public void setPushenable(boolean pushenable) {
		this.pushenable = pushenable;
	}
	public boolean getSleepenable() {
		return sleepenable;
	}
	public void setSleepenable(boolean sleepenable) {
		this.sleepenable = sleepenable;
	}
}
