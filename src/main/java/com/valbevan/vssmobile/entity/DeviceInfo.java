/*
 * Holds one device's record as a serializable bean: a row id, a state code and fourteen string
 * fields covering connection type, name, address or domain, port, login, channel count, online
 * flag, photo path and remark. The no-argument constructor fills every string with "" so callers
 * can compare fields without null checks, while the full constructor stores its arguments as
 * given. Equality and hashing rest on djLsh alone.
 */
package com.valbevan.vssmobile.entity;

import java.io.Serializable;

public class DeviceInfo implements Serializable
{
	/**
	 * A fixed version id keeps objects serialized by one build readable by another while the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = 2838790099397564806L;
	
	/**
	 * Neither constructor sets the two int fields, so they start at 0 until their setters run.
	 */
	int _id;
	int devstate;
	String djLsh = null;
	String isP2P = null;
	String pushType = null;
	String devname = null;
	String uuid = null;
	String ipaddr = null;
	String domain = null;
	String userName = null;
	String passwd = null;
	String nPort = null;
	String nChnNum = null;
	String online = null;
	String photoPath = null;
	String remark = null;
	
	public DeviceInfo()
	{
		// Starts at "0", which parses as the integer 0; every other string starts empty.
		djLsh = "0";
		isP2P = "";
		pushType = "";
		devname = "";
		uuid = "";
		ipaddr = "";
		domain = "";
		userName = "";
		passwd = "";
		nPort = "";
		nChnNum = "";
		online = "";
		photoPath = "";
		remark = "";
	}
	
	/**
	 * Strings are taken in the order of the fields above and stored as passed, nulls included; _id
	 * and devstate stay 0.
	 */
	public DeviceInfo(String djLsh_,String isP2P_,String pushType_,String devname_,
			String uuid_,String ipaddr_,String domain_,String userName_,
			String passwd_,String nPort_,String nChnNum_,String online_,String photoPath_,String remark_) {
		djLsh = djLsh_;
		isP2P = isP2P_;
		pushType = pushType_;
		devname = devname_;
		uuid = uuid_;
		ipaddr = ipaddr_;
		domain = domain_;
		userName = userName_;
		passwd = passwd_;
		nPort = nPort_;
		nChnNum = nChnNum_;
		online = online_;
		photoPath = photoPath_;
		remark = remark_;
	}
	
	public int get_id() {
		return _id;
	}
	
	public void set_id(int _id) {
		this._id = _id;
	}
	
	public int getDevstate() {
		return devstate;
	}

	public void setDevstate(int devstate) {
		this.devstate = devstate;
	}

	public String getDjLsh() {
		return djLsh;
	}
	public void setDjLsh(String djLsh) {
		this.djLsh = djLsh;
	}
	public String getIsP2P() {
		return isP2P;
	}
	public void setIsP2P(String isP2P) {
		this.isP2P = isP2P;
	}
	public String getPushType() {
		return pushType;
	}
	public void setPushType(String pushType) {
		this.pushType = pushType;
	}
	public String getDevname() {
		return devname;
	}
	public void setDevname(String devname) {
		this.devname = devname;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getIpaddr() {
		return ipaddr;
	}
	public void setIpaddr(String ipaddr) {
		this.ipaddr = ipaddr;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPasswd() {
		return passwd;
	}
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
	public String getnPort() {
		return nPort;
	}
	public void setnPort(String nPort) {
		this.nPort = nPort;
	}
	public String getnChnNum() {
		return nChnNum;
	}
	public void setnChnNum(String nChnNum) {
		this.nChnNum = nChnNum;
	}
	public String getOnline() {
		return online;
	}
	public void setOnline(String online) {
		this.online = online;
	}
	public String getPhotoPath() {
		return photoPath;
	}
	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if(o instanceof DeviceInfo)
		{
			DeviceInfo deviceInfo = (DeviceInfo)o;
			// Only djLsh decides equality, so list lookups and removals treat records sharing
			// djLsh as one device even if every other field differs.
			result = djLsh.equals(deviceInfo.djLsh);
		}
		else
		{
			// For an argument that is not a DeviceInfo this is Object identity, which cannot
			// match, so the result is false.
			result = super.equals(o);
		}
		return result;
	}
	@Override
	public int hashCode()
	{
		// Hashes the same field that equals compares, so equal records get equal hash codes; a
		// null djLsh hashes to 0.
		return djLsh == null ? 0 : djLsh.hashCode();
	}
	
}
