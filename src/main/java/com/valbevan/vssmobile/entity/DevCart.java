package com.valbevan.vssmobile.entity;

import java.io.Serializable;

// One chosen channel of a device (channel numbers start at 1)
public class DevCart implements Serializable
{
	private static final long serialVersionUID = 1L;

	DeviceInfo deviceInfo = null;
	int channelNum = 0;

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	public int getChannelNum() {
		return channelNum;
	}
	public void setChannelNum(int channelNum) {
		this.channelNum = channelNum;
	}
}
