package com.valbevan.vssmobile.entity;

// One favourite channel: row id, device (DeviceInfo.djLsh) and channel (from 1)
public class FavorChnListInfo
{
	int djLsh;
	int dev_id;
	int selectChnNum;

	public FavorChnListInfo(int djLsh, int dev_id, int selectChnNum) {
		this.djLsh = djLsh;
		this.dev_id = dev_id;
		this.selectChnNum = selectChnNum;
	}

	public int getDjLsh() {
		return djLsh;
	}
	public int getDev_id() {
		return dev_id;
	}
	public int getSelectChnNum() {
		return selectChnNum;
	}
}
