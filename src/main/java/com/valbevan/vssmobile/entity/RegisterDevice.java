package com.valbevan.vssmobile.entity;

// A push registration of devices for one account and push token
public class RegisterDevice
{
	String token = "";
	String pushtoken = "";
	int pushtype = 0;
	String server = "gcm";

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getPushtoken() {
		return pushtoken;
	}
	public void setPushtoken(String pushtoken) {
		this.pushtoken = pushtoken;
	}
	public int getPushtype() {
		return pushtype;
	}
	public void setPushtype(int pushtype) {
		this.pushtype = pushtype;
	}
	public String getServer() {
		return server;
	}
}
